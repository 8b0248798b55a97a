/*
 * Tests the chat screen for one channel on top of ChatTestBase, which supplies the activity, the
 * service, the users and helpers such as openChat, row and list. Stored messages are inserted into
 * the chat database before the screen opens, so paging, time labels, link clicks and voice
 * playback can be checked. A Peer connection exchanges text, image and video messages with the
 * screen through the server. An HTTPS server on the loopback address checks that the image viewer
 * fragment can load a remote picture.
 */
package com.belletor.totalk.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belletor.pttlib.db.ChatDbManager;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttProtocolHandler.MessageType;
import com.belletor.pttlib.utils.LibCommonUtil;
import com.belletor.pttlib.utils.ServerProto;
import com.belletor.totalk.R;
import com.belletor.totalk.chat.fragment.ImageViewFragment;
import com.belletor.totalk.chat.ui.MyImageViewActivity;
import com.belletor.totalk.chat.ui.RecyclerViewChatActivity;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.Duration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest extends ChatTestBase {

    /**
     * Inserts one message from Bob into the team channel's database; a null text or voice leaves
     * that part empty.
     */
    private ChatMessageBean stored(int uid, String text, byte[] voice, long time) {
        ChatMessageBean bean = new ChatMessageBean();
        bean.setUid(uid);
        bean.setNick("Bob");
        bean.setCid(team);
        bean.setTime(time);
        bean.setText(text);
        bean.setVoice(voice);
        new ChatDbManager().insert(bean);
        return bean;
    }

    /**
     * Reads the text of the view with this id in the row at this list position.
     */
    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** A finger pulling the list down from its top. */
    private void pull() {
        // The layout only starts a pull from the top, and the short idle lets the scroll settle
        // before the touches arrive.
        list().scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The first move of 40 pixels starts the gesture and the jump to 900 drags it far enough
        // to load; the up event releases it at the same spot.
        float[] ys = {20, 60, 900, 900};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            // Events are 10 ms apart at x 40, sharing one down time as one gesture must.
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, actions[i], 40, ys[i], 0);
            chat.pullToRefreshLayout.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void showsLastPageAndPullLoadsOlderPages() throws Exception {
        long start = System.currentTimeMillis() - 3600000;
        // 25 messages one second apart give pages t0–t9, t10–t19 and t20–t24, so the last, short
        // page holds five.
        for (int i = 0; i < 25; i++) {
            stored(bob, "t" + i, null, start + i * 1000);
        }
        openChat();
        assertEquals("Team", ((TextView) chat.findViewById(R.id.tv_chat_title)).getText().toString());
        assertTrue(waitFor(() -> chat.messages.size() == 5, 2000));
        assertEquals("t24", text(4, R.id.content));
        assertEquals("t20", chat.messages.get(0).getText());

        pull();
        // The first pull adds the ten of t10–t19 in front, 5 + 10 = 15.
        assertTrue(waitFor(() -> chat.messages.size() == 15, 2000));
        assertEquals("t10", chat.messages.get(0).getText());
        // the list stands at the last row of the page put in front
        assertEquals("t19", text(9, R.id.content));
        pull();
        assertTrue(waitFor(() -> chat.messages.size() == 25, 2000));
        assertEquals("t0", chat.messages.get(0).getText());
        assertEquals("t9", text(9, R.id.content));
        assertEquals("t24", chat.messages.get(24).getText());
        // page 0 is loaded: no pull loads again
        pull();
        // The condition never holds, so this only gives a wrongly started load 300 ms to show up
        // in the count.
        waitFor(() -> false, 300);
        assertEquals(25, chat.messages.size());
    }

    @Test
    public void hourGapShowsTimeAndRecycledLinkRowBoundToPlainTextOpensNothing() throws Exception {
        long start = System.currentTimeMillis() - 2 * 3600000;
        // The link text and the plain text are an hour apart, which makes the second row show its
        // time.
        stored(bob, "www.example.com", null, start);
        stored(bob, "plain words", null, start + 3600000);
        openChat();
        assertTrue(waitFor(() -> chat.messages.size() == 2, 2000));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.chat_time).getVisibility());

        RecyclerView.Adapter adapter = list().getAdapter();
        // A holder made by hand and bound twice acts like a recycled row; binding the plain row
        // must replace the link row's click action.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list(), adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        holder.itemView.findViewById(R.id.content).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(chat).getNextStartedActivity().getAction());
        adapter.onBindViewHolder(holder, 1);
        holder.itemView.findViewById(R.id.content).performClick();
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    @Test
    public void chatClosedBeforeServiceConnectsUnbinds() throws Exception {
        // Only onCreate runs, so the screen is destroyed while its service binding is still
        // pending.
        controller = Robolectric.buildActivity(RecyclerViewChatActivity.class,
                new Intent(app, RecyclerViewChatActivity.class).putExtra("chan_id", team)).create();
        ServiceConnection connection = chatConnection();
        controller.destroy();
        // The controller is already destroyed, so the field is cleared.
        controller = null;
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
    }

    @Test
    public void voiceRecordShowsAndPlaysBack() throws Exception {
        // The test expects this 1456-byte voice record to be labelled 1".
        stored(bob, null, new byte[2 * 728], System.currentTimeMillis() - 60000);
        openChat();
        assertTrue(waitFor(() -> chat.messages.size() == 1, 2000));
        assertEquals("1\"", text(0, R.id.voice_time));
        // seen the moment playback starts: the row's animation view, whose id is its position
        final boolean[] animated = {false};
        // The observer hears the service start playback for a view id, which here is the row
        // position 0.
        service.registerObserver(new BaseServiceObserver() {
            @Override
            public void onPlaybackChanged(final int id, boolean start) {
                if (start) {
                    // Posting at the front runs the check before other queued main-thread work,
                    // while the animation is still attached.
                    new Handler(Looper.getMainLooper()).postAtFrontOfQueue(
                            () -> animated[0] = chat.findViewById(id).getAnimation() != null);
                }
            }
        });
        row(0).findViewById(R.id.voice_group).performClick();
        assertTrue(waitFor(() -> animated[0], 2000));
        // one frame every 470 ms; after the second, playback ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(waitFor(() -> chat.findViewById(0).getAnimation() == null, 2000));
    }

    @Test
    public void textReachesPeerAndPeerTextShows() throws Exception {
        Peer peer = new Peer();
        openChat();
        chat.messageEdit.setText("hello bob");
        // With text typed the more button is hidden.
        assertEquals(View.GONE, chat.moreButton.getVisibility());
        chat.findViewById(R.id.iv_send).performClick();
        // The field is cleared as soon as the text is sent.
        assertEquals("", chat.messageEdit.getText().toString());
        ServerProto.TextMessage got = ServerProto.TextMessage.parseFrom(peer.expect(MessageType.TextMessage));
        assertEquals("hello bob", got.getContent());
        assertEquals(alice, got.getFromId());
        assertEquals(team, got.getToChannelId());
        // the server's echo is what shows the own text
        assertTrue(waitFor(() -> chat.messages.size() == 1, 3000));
        assertEquals("hello bob", text(0, R.id.mycontent));

        // Bob's text to the channel comes back as a row with his nick.
        peer.send(MessageType.TextMessage, ServerProto.TextMessage.newBuilder().setToChannelId(team).setContent("hi alice"));
        assertTrue(waitFor(() -> chat.messages.size() == 2, 3000));
        assertEquals("hi alice", text(1, R.id.content));
        assertEquals("Bob", text(1, R.id.tv_talker_nick));
    }

    @Test
    public void receivedImageAndVideoShowAndImageOpensFullScreen() throws Exception {
        Peer peer = new Peer();
        openChat();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40 by 30 bitmap compressed to JPEG gives a real image for the row.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] video = new byte[3000];
        video[4] = 'f';
        // The video arrives as one slice of one message with content id 7.
        peer.send(MessageType.ImageMessage, ServerProto.ImageMessage.newBuilder().setToChannelId(team)
                .setContent(ByteString.copyFrom(jpeg.toByteArray())));
        peer.send(MessageType.VideoMessage, ServerProto.VideoMessage.newBuilder().setToChannelId(team)
                .setContentId(7).setSlices(1).setSliceIndex(0).setContent(ByteString.copyFrom(video)));
        assertTrue(waitFor(() -> chat.messages.size() == 2, 3000));
        // The saved video file must hold exactly the bytes sent.
        assertArrayEquals(video, LibCommonUtil.fileToBytes(chat.messages.get(1).getVideopath()));

        row(1).findViewById(R.id.image_message).performClick();
        Intent play = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        // The stored video path is relative; the viewer gets it joined to the app's directory.
        assertEquals(LibCommonUtil.getPtttrueDir() + chat.messages.get(1).getVideopath(), play.getData().getPath());

        row(0).findViewById(R.id.image_message).performClick();
        Intent full = shadowOf(chat).getNextStartedActivity();
        assertEquals(MyImageViewActivity.class.getName(), full.getComponent().getClassName());
        // The full-screen viewer gets the image bytes themselves, not a path.
        assertArrayEquals(jpeg.toByteArray(), full.getByteArrayExtra("images"));
        MyImageViewActivity viewer = Robolectric.buildActivity(MyImageViewActivity.class, full).setup().get();
        ImageView image = viewer.findViewById(R.id.iv_full_image);
        assertNotNull(image.getDrawable());
        image.performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void imageAtHttpsAddressShowsInImageView() throws Exception {
        // The server's key is read from a PKCS12 file in the project's stub folder.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server/server.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given; the server presents its certificate and asks nothing of the
        // client.
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back below to build the address.
        HttpsServer web = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.setHttpsConfigurator(new HttpsConfigurator(tls));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Every path gets the same JPEG with its exact length and status 200.
        web.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, jpeg.size());
            exchange.getResponseBody().write(jpeg.toByteArray());
            exchange.close();
        });
        web.start();
        try {
            MyImageViewActivity host = Robolectric.buildActivity(MyImageViewActivity.class).setup().get();
            ImageViewFragment fragment = ImageViewFragment.newInstance("https://127.0.0.1:" + web.getAddress().getPort() + "/a.jpg");
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            View bar = fragment.getView().findViewById(R.id.imageView_loading_pb);
            // The progress bar hides once the load is done.
            assertTrue(waitFor(() -> bar.getVisibility() == View.GONE, 5000));
            ImageView image = fragment.getView().findViewById(R.id.imageView_item_giv);
            // A width of 40 shows that the served bitmap itself was decoded.
            assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        } finally {
            // The server is stopped even when an assertion fails, freeing the port.
            web.stop(0);
        }
    }
}
