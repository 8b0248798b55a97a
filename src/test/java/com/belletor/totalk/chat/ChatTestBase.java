/*
 * Builds each chat test's starting state in a required order: the server's accounts and channel
 * come first, then faked storage, permissions and stored credentials, and only then LoginActivity,
 * whose auto-login reads those settings. Tests call openChat to fill controller and chat, and
 * list, row and chatConnection depend on it. Peer acts as Bob over the raw frame protocol against
 * the same server.
 */
package com.belletor.totalk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belletor.pttlib.service.InterpttProtocolHandler.MessageType;
import com.belletor.pttlib.service.InterpttService.ConnState;
import com.belletor.pttlib.utils.ServerProto;
import com.belletor.totalk.AppTestBase;
import com.belletor.totalk.app.ChannelActivity;
import com.belletor.totalk.app.LoginActivity;
import com.belletor.totalk.chat.ui.RecyclerViewChatActivity;
import com.belletor.totalk.utils.AppSettings;
import com.google.protobuf.MessageLite;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Alice logs in by the app's auto-login, enters channel "Team" (Bob is a member too), and her
 * chat for it opens as the channel list opens it. Bob is a plain client of the server.
 */
public abstract class ChatTestBase extends AppTestBase {
    /**
     * Ids the server returned; the account ids also serve as login usernames, written as text.
     */
    protected int alice, bob, team;
    protected ActivityController<RecyclerViewChatActivity> controller;
    protected RecyclerViewChatActivity chat;

    @Before
    public void logInAndEnterChannel() throws Exception {
        alice = server.addAccount("alice", "secret1", "Alice");
        bob = server.addAccount("bob", "secret2", "Bob");
        team = server.addChannel("Team", "", alice);
        server.addMember(team, bob);
        // Set before any activity is built, so no activity finds storage unmounted or these
        // permissions denied.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        AppSettings settings = AppSettings.getInstance(app);
        settings.setUsername(String.valueOf(alice));
        settings.setPassword("secret1");
        settings.setAutoLogin(true);
        // setup drives the activity to resumed, and the connection then comes up on its own; the
        // waits below allow it 10 s and the channel list 5 s more.
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(waitFor(() -> service.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED, 10000));
        assertNotNull(waitForStart(ChannelActivity.class, 5000));
        service.enterChannel(team);
        assertTrue(waitFor(() -> service.getCurrentChannel() != null && service.getCurrentChannel().id == team, 5000));
    }

    @After
    public void closeChat() {
        // Null unless the test called openChat; teardown then runs the chat's lifecycle down to
        // destroyed.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Opens the chat of the channel, as ChannelListAdapter's "chat" option does. */
    protected void openChat() throws Exception {
        Intent intent = new Intent(app, RecyclerViewChatActivity.class).putExtra("chan_id", team);
        controller = Robolectric.buildActivity(RecyclerViewChatActivity.class, intent).setup();
        chat = controller.get();
        // what the login screen started is not the chat's
        while (shadowOf(chat).getNextStartedActivityForResult() != null) {
        }
        assertTrue(waitFor(() -> chat.service != null, 5000));
    }

    /** The service connection bound last: the chat's, once it is created. */
    protected ServiceConnection chatConnection() {
        // Assumes the chat's bind was the last one made in the app; with nothing bound, get throws
        // IndexOutOfBoundsException.
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        return bound.get(bound.size() - 1);
    }

    protected RecyclerView list() {
        return (RecyclerView) chat.pullToRefreshLayout.getSlideView();
    }

    /** The shown row of the message at position, after a layout pass. */
    protected View row(int position) {
        // Lets the main looper run for 50 ms so pending adapter changes and layout finish before
        // the lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Null for a position with no laid-out holder, such as an off-screen row.
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** Bob on a plain TLS connection, sending and reading the server's frames. */
    protected class Peer {
        private final SSLSocket socket;
        private final DataInputStream in;
        private final DataOutputStream out;

        Peer() throws Exception {
            socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket("127.0.0.1", server.getPort());
            // Reads give up after 10 s, so a frame that never comes fails the test instead of
            // hanging it.
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            // Version must precede Login; a successful login is answered by a Reject frame of type
            // None.
            send(MessageType.Version, ServerProto.Version.newBuilder().setVersion("1").setClientType(0));
            send(MessageType.Login, ServerProto.Login.newBuilder().setUsername(String.valueOf(bob)).setPassword("secret2"));
            assertEquals(ServerProto.Reject.RejectType.None, ServerProto.Reject.parseFrom(expect(MessageType.Reject)).getType());
            send(MessageType.EnterChannel, ServerProto.EnterChannel.newBuilder().setChannelId(team));
            // Waits for the server's EnterChannel reply, so Bob is in Team once the constructor
            // returns.
            expect(MessageType.EnterChannel);
        }

        void send(MessageType type, MessageLite.Builder message) throws IOException {
            writeFrame(out, type, message);
        }

        /** The payload of the next frame of the type; frames of other types are skipped. */
        byte[] expect(MessageType type) throws IOException {
            while (true) {
                // A frame is an unsigned 16-bit type, a 32-bit length and that many payload bytes:
                // type 3 with length 10 takes 2 + 4 + 10 = 16 bytes.
                int t = in.readUnsignedShort();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                // Types are matched by MessageType ordinal; skipped frames are dropped, and only a
                // match or an exception from the stream ends the loop.
                if (t == type.ordinal()) {
                    return payload;
                }
            }
        }
    }
}
