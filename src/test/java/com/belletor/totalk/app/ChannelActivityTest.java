/*
 * Drives ChannelActivity through whole user flows: each test adds accounts, channels and contacts
 * on the server object, opens the channel screen logged in as one of them, then taps lists, header
 * popups and dialogs and checks both the views and the service's state. Peer opens further client
 * connections over SSL so that other users can create channels, send contact requests or be
 * invited, and it records the message types they receive. Helpers find rows by model id, pick
 * popup items by index and read the newest dialog or toast. Checks that depend on a server reply
 * go through waitFor, and every Peer opened in a test is closed after it.
 */
package com.belletor.totalk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belletor.pttlib.service.InterpttProtocolHandler.MessageType;
import com.belletor.pttlib.service.InterpttService.ConnState;
import com.belletor.pttlib.service.InterpttService.MicState;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.Contact;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.ServerProto;
import com.belletor.totalk.AppTestBase;
import com.belletor.totalk.R;
import com.belletor.totalk.utils.AppSettings;
import com.belletor.totalk.utils.AppUtils;
import com.google.protobuf.MessageLite;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.yzq.zxinglibrary.android.CaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class ChannelActivityTest extends AppTestBase {
    /**
     * Account id of the user logged in on the screen; each test sets it before calling
     * openChannelScreen.
     */
    private int me;
    private ChannelActivity activity;
    /**
     * Every Peer built during the current test, so closePeers can close their sockets afterwards.
     */
    private final List<Peer> peers = new ArrayList<Peer>();

    /** Another user's client: frames written straight to the stand-in, the types it gets kept. */
    class Peer {
        final Socket socket;
        final DataOutputStream out;
        /**
         * Types of the received frames in arrival order; the reader thread adds while the test
         * thread reads, so all access locks on the list.
         */
        final List<MessageType> got = new ArrayList<MessageType>();

        /**
         * Connects to the server's port and logs in as the account with this id; the password is
         * fixed to secret1, so peer accounts must be created with it.
         */
        Peer(int id) throws IOException {
            socket = SSLSocketFactory.getDefault().createSocket("127.0.0.1", server.getPort());
            out = new DataOutputStream(socket.getOutputStream());
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            // Each incoming frame is an unsigned 16-bit index into MessageType.values(), a 32-bit
            // payload length, then the payload.
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        MessageType t = MessageType.values()[in.readUnsignedShort()];
                        // The payload is read and dropped so the stream stays aligned on the next
                        // frame header; only the type is kept.
                        in.readFully(new byte[in.readInt()]);
                        synchronized (got) { got.add(t); }
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            // Daemon, so a reader blocked on the socket never keeps the JVM alive; the loop ends
            // when the socket is closed and the read throws.
            reader.setDaemon(true);
            reader.start();
            // Version is sent before Login, and the username is the account id as decimal text.
            send(MessageType.Version, ServerProto.Version.newBuilder().setClientType(0));
            send(MessageType.Login, ServerProto.Login.newBuilder().setUsername("" + id).setPassword("secret1"));
            // Registered once the connection is up, so closePeers closes it even when the test
            // fails later.
            peers.add(this);
        }

        void send(MessageType type, MessageLite.Builder m) throws IOException {
            writeFrame(out, type, m);
        }

        /**
         * True once any frame of this type has arrived; tests poll it inside waitFor because
         * frames arrive on the reader thread.
         */
        boolean got(MessageType t) {
            synchronized (got) { return got.contains(t); }
        }
    }

    @After
    public void closePeers() throws IOException {
        // Closing each socket makes its reader's blocking read fail, which ends that thread.
        for (Peer p : peers) p.socket.close();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /** The first row of the list whose item passes, or -1. */
    private int row(int list, Predicate<Object> test) {
        ListView view = (ListView) activity.findViewById(list);
        // Items are read from the adapter, not from laid-out children, so rows that are not on
        // screen also count; the first match wins.
        for (int i = 0; i < view.getAdapter().getCount(); i++) if (test.test(view.getAdapter().getItem(i))) return i;
        return -1;
    }

    private int channelRow(int id) {
        // The channel list may hold items that are not Channel objects, so the type is checked
        // before comparing ids.
        return row(R.id.lv_channels, o -> o instanceof Channel && ((Channel) o).id == id);
    }

    private int contactRow(int id, boolean pending) {
        // The same user can show up as a pending request and as an accepted contact; the pending
        // flag chooses which row is meant.
        return row(R.id.lv_contacts, o -> ((Contact) o).iId == id && ((Contact) o).pending == pending);
    }

    /**
     * Passes the row as both position and id, with no view.
     */
    private void tap(int list, int row) {
        ((ListView) activity.findViewById(list)).performItemClick(null, row, row);
    }

    /** Opens the popup of the header icon and picks its item. */
    private void popup(int icon, int item) {
        // The popup is found as the app's latest popup window, so the icon must be clicked first;
        // as used here, iv_add lists join, search channel, create, search contact and scan at 0 to
        // 4, and iv_app_option lists account, settings, about and quit at 0 to 3.
        activity.findViewById(icon).performClick();
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.title_list);
        list.performItemClick(null, item, item);
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void type(int id, String s) {
        ((EditText) dialog().findViewById(id)).setText(s);
    }

    private boolean toast(String s) throws Exception {
        // Compares only the newest toast, so the same text shown twice in a row needs
        // ShadowToast.reset in between, or the second check passes on the old toast.
        return waitFor(() -> s.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    private boolean hasChannel(String name) {
        // Looks in the service's channel list, not in the adapter, so it shows what the client has
        // received.
        for (Channel c : service.getChannelList()) if (c.name.equals(name)) return true;
        return false;
    }

    private void touch(View v, int action, float x) {
        // The gesture starts at time 0 with y fixed at 50; the short sleep makes each event's time
        // later than the one before, which gives the swipe a speed.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 50, 0));
        SystemClock.sleep(10);
    }

    /** A quick horizontal swipe over the view, in three 50 px steps. */
    private void swipe(View v, float from, float step) {
        // For example, swipe(v, 250, -50) sends x = 250, 200, 150 and 100, a leftward swipe, while
        // swipe(v, 100, 50) sends 100 up to 250.
        touch(v, MotionEvent.ACTION_DOWN, from);
        touch(v, MotionEvent.ACTION_MOVE, from + step);
        touch(v, MotionEvent.ACTION_MOVE, from + 2 * step);
        touch(v, MotionEvent.ACTION_UP, from + 3 * step);
    }

    @Test
    public void headerFollowsChannelAndTalkerTabsAndSwipeRecordScreen() throws Exception {
        me = server.addAccount("ann", "secret1", "Ann");
        int bob = server.addAccount("bob", "secret1", "Bob");
        int ops = server.addChannel("Ops", "", me);
        server.addMember(ops, bob);
        activity = openChannelScreen(me);
        // Before entering any channel the header shows id 0 and "Idle (0)" and keeps the talker
        // line invisible.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_connection_lost).getVisibility());
        assertEquals("0", text(R.id.tv_current_chan_id));
        assertEquals("Idle (0)", text(R.id.tv_current_chan_name));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_current_chan_talker).getVisibility());

        // Bob enters Ops before Ann taps it, so the header counts two members.
        new Peer(bob).send(MessageType.EnterChannel, ServerProto.EnterChannel.newBuilder().setChannelId(ops));
        tap(R.id.lv_channels, channelRow(ops));
        assertTrue(waitFor(() -> text(R.id.tv_current_chan_name).equals("Ops (2)"), 5000));
        assertEquals(String.valueOf(ops), text(R.id.tv_current_chan_id));
        User bobUser = null;
        for (User u : service.getUserList()) if (u.iId == bob) bobUser = u;
        // Reports Bob as talking through the service's audio host; the header then shows "Talking:
        // Bob".
        service.getmAudioHost().localUserTalkingChanged(bobUser, true);
        assertTrue(waitFor(() -> text(R.id.tv_current_chan_talker).equals("Talking: Bob"), 2000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_current_chan_talker).getVisibility());

        // The contact tab selects screen 0 and the channel tab screen 1; the swipes move between
        // the same two indexes.
        activity.findViewById(R.id.ll_tab_contact).performClick();
        assertEquals(0, service.getScreenIndex());
        View screens = activity.findViewById(R.id.scroll_screen);
        swipe(screens, 250, -50);
        assertEquals(1, service.getScreenIndex());
        swipe(screens, 100, 50);
        assertEquals(0, service.getScreenIndex());
        activity.findViewById(R.id.ll_tab_channel).performClick();
        assertEquals(1, service.getScreenIndex());
    }

    @Test
    public void channelsJoinCreateSearchEnterLeave() throws Exception {
        me = server.addAccount("ann", "secret1", "Ann");
        int bob = server.addAccount("bob", "secret1", "Bob");
        int den = server.addChannel("Den", "pw1", bob);
        activity = openChannelScreen(me);
        // Bob creates a searchable channel with no password, so Ann can find it by name and join
        // it without typing one.
        new Peer(bob).send(MessageType.CreateChannel, ServerProto.CreateChannel.newBuilder()
                .setChannelName("Pub").setChannelPwd("").setSearchable(true));

        popup(R.id.iv_add, 0);
        // An id containing a letter is refused with a toast; the next two tries show a wrong
        // password refused and the right one accepted.
        type(R.id.et_join_channel_id, "12x");
        dialog().findViewById(R.id.btn_join_custom_chan).performClick();
        assertTrue(toast("The channel ID must be digits"));
        popup(R.id.iv_add, 0);
        type(R.id.et_join_channel_id, "" + den);
        type(R.id.et_join_channel_pwd, "bad");
        dialog().findViewById(R.id.btn_join_custom_chan).performClick();
        assertTrue(toast("Wrong channel password"));
        popup(R.id.iv_add, 0);
        type(R.id.et_join_channel_id, "" + den);
        type(R.id.et_join_channel_pwd, "pw1");
        dialog().findViewById(R.id.btn_join_custom_chan).performClick();
        assertTrue(waitFor(() -> hasChannel("Den"), 5000));

        // Item 2 opens the create dialog; the channel shows up in the service's list once the
        // server confirms it.
        popup(R.id.iv_add, 2);
        type(R.id.et_channel_name, "Club");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> hasChannel("Club"), 5000));

        popup(R.id.iv_add, 1);
        // SearchChannel is built from the intent the popup started, since the launch is only
        // recorded.
        SearchChannel search = Robolectric.buildActivity(SearchChannel.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.et_search_channel)).setText("Pub");
        search.findViewById(R.id.ib_search_channel).performClick();
        ListView found = (ListView) search.findViewById(R.id.lv_searched_channels);
        assertTrue(waitFor(() -> found.getAdapter().getCount() == 1, 5000));
        // Tapping the single result joins that channel and finishes the search screen.
        found.performItemClick(null, 0, 0);
        assertTrue(search.isFinishing());
        assertTrue(waitFor(() -> hasChannel("Pub"), 5000));

        tap(R.id.lv_channels, channelRow(den));
        // Only Ann is in Den, so the header shows one member; leaving goes back to "Idle (0)".
        assertTrue(waitFor(() -> text(R.id.tv_current_chan_name).equals("Den (1)"), 5000));
        activity.findViewById(R.id.iv_leave).performClick();
        assertTrue(waitFor(() -> text(R.id.tv_current_chan_name).equals("Idle (0)"), 5000));
    }

    @Test
    public void contactRequestsAcceptDeclineDetailDeleteSearchAdd() throws Exception {
        me = server.addAccount("ann", "secret1", "Ann");
        int bob = server.addAccount("bob", "secret1", "Bob");
        int cat = server.addAccount("cat", "secret1", "Cat");
        int dan = server.addAccount("dan", "secret1", "Dan");
        activity = openChannelScreen(me);
        new Peer(bob).send(MessageType.ApplyContact, ServerProto.ApplyContact.newBuilder().setAdd(true).setToId(me));
        Peer catPeer = new Peer(cat);
        catPeer.send(MessageType.ApplyContact, ServerProto.ApplyContact.newBuilder().setAdd(true).setToId(me));
        // Requests from Bob and Cat arrive as pending rows and show the new-request badge on the
        // contact tab.
        assertTrue(waitFor(() -> contactRow(bob, true) > 0 && contactRow(cat, true) > 0, 5000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_tab_new_apply).getVisibility());

        tap(R.id.lv_contacts, contactRow(bob, true));
        // Confirming the request dialog turns Bob's pending row into a contact row.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> contactRow(bob, false) > 0 && contactRow(bob, true) < 0, 5000));
        tap(R.id.lv_contacts, contactRow(cat, true));
        // Declining removes Cat's pending row, sends Cat an ApplyContact reply and adds no contact
        // row for Cat.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(waitFor(() -> contactRow(cat, true) < 0 && catPeer.got(MessageType.ApplyContact), 5000));
        assertEquals(-1, contactRow(cat, false));
        // The badge hides once no request is left pending.
        assertEquals(View.GONE, activity.findViewById(R.id.iv_tab_new_apply).getVisibility());

        // A contact row opens the detail dialog; Bob's peer is still connected, so he shows as
        // Online.
        tap(R.id.lv_contacts, contactRow(bob, false));
        assertEquals("" + bob, dialogText(R.id.tv_contact_detail_id));
        assertEquals("Online", dialogText(R.id.tv_contact_detail_online));
        // The delete icon opens a confirmation whose positive button removes the contact.
        dialog().findViewById(R.id.iv_contact_detail_delete_contact).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> contactRow(bob, false) < 0, 5000));

        // Dan's peer connects before the request is sent, so he is online to receive it.
        Peer danPeer = new Peer(dan);
        popup(R.id.iv_add, 3);
        type(R.id.et_search_contact, "" + dan);
        dialog().findViewById(R.id.ib_search_contact).performClick();
        TextView nick = (TextView) dialog().findViewById(R.id.tv_searched_user_nick);
        assertTrue(waitFor(() -> nick.getText().toString().equals("Dan"), 5000));
        dialog().findViewById(R.id.btn_add_contact).performClick();
        assertTrue(toast("Contact request sent"));
        assertTrue(waitFor(() -> danPeer.got(MessageType.ApplyContact), 5000));
        // Searching for Ann's own id finds her, but adding herself is refused with a toast.
        type(R.id.et_search_contact, "" + me);
        dialog().findViewById(R.id.ib_search_contact).performClick();
        assertTrue(waitFor(() -> nick.getText().toString().equals("Ann"), 5000));
        dialog().findViewById(R.id.btn_add_contact).performClick();
        assertTrue(toast("You cannot add yourself as a contact"));
    }

    @Test
    public void selectedContactsStartTemporaryTalkAndFriendsAreInvited() throws Exception {
        me = server.addAccount("ann", "secret1", "Ann");
        int bob = server.addAccount("bob", "secret1", "Bob");
        int cat = server.addAccount("cat", "secret1", "Cat");
        int ops = server.addChannel("Ops", "", me);
        // Both contacts are made on the server and both peers are online before the screen opens,
        // so the list starts with two online contacts.
        server.addContact(me, bob);
        server.addContact(me, cat);
        Peer bobPeer = new Peer(bob);
        new Peer(cat);
        activity = openChannelScreen(me);
        assertTrue(waitFor(() -> service.getContacts() != null && service.getContacts().size() == 2
                && service.getContacts().get(bob).online && service.getContacts().get(cat).online, 5000));

        tap(R.id.lv_contacts, contactRow(bob, false));
        // Selecting Bob in the detail dialog shows the temporary-talk bar; while it is shown,
        // tapping Cat selects her too, so the temporary channel has 3 members: Ann, Bob and Cat.
        dialog().findViewById(R.id.btn_contact_detail_select).performClick();
        assertTrue(waitFor(() -> activity.findViewById(R.id.ll_tmp_talk).getVisibility() == View.VISIBLE, 2000));
        tap(R.id.lv_contacts, contactRow(cat, false));
        activity.findViewById(R.id.tv_tmp_talk).performClick();
        assertTrue(waitFor(() -> service.getCurrentChannel() != null && service.getCurrentChannel().isTemporary, 5000));
        assertEquals(3, service.getCurrentChannel().memberCount);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ll_tmp_talk).getVisibility());
        // Starting the temporary talk hides the bar and switches to screen 1, the channel screen.
        assertEquals(1, service.getScreenIndex());

        ListView list = (ListView) activity.findViewById(R.id.lv_channels);
        // The row view comes from the adapter's getView; item 1 of the option dialog is Invite
        // friends, and its intent carries the channel id as ChanId.
        list.getAdapter().getView(channelRow(ops), null, list).findViewById(R.id.iv_channel_option).performClick();
        dialog().getListView().performItemClick(null, 1, 1);
        Intent invite = shadowOf(app).getNextStartedActivity();
        assertEquals(ops, invite.getIntExtra("ChanId", 0));
        ActivityController<InviteFriends> screen = Robolectric.buildActivity(InviteFriends.class, invite).setup();
        InviteFriends friends = screen.get();
        ListView rows = (ListView) friends.findViewById(R.id.lv_invite_friends);
        assertTrue(waitFor(() -> rows.getAdapter().getCount() == 2, 2000));
        // The order of the two rows is not fixed, so Bob's row is found by its userId.
        int bobRow = ((InviteFriends.ContactItem) rows.getAdapter().getItem(0)).userId == bob ? 0 : 1;
        rows.performItemClick(null, bobRow, bobRow);
        friends.findViewById(R.id.btn_invite).performClick();
        assertTrue(toast("Invitation sent"));
        assertTrue(waitFor(() -> bobPeer.got(MessageType.InviteMember), 5000));

        ServiceConnection connection = lastBound();
        // While the connection is down, pressing invite must not throw; after reconnecting, the
        // list still holds both friends and destroying the screen unbinds the connection.
        connection.onServiceDisconnected(null); // the service's process dies
        friends.findViewById(R.id.btn_invite).performClick();
        connection.onServiceConnected(null, service.onBind(null)); // and runs again
        assertEquals(2, rows.getAdapter().getCount());
        screen.destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));

        // Only create() runs and the bound connection never receives onServiceConnected;
        // destroying the screen must still unbind it.
        ActivityController<InviteFriends> waiting = Robolectric.buildActivity(InviteFriends.class, invite).create();
        connection = lastBound(); // a service not running never connects
        waiting.destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
    }

    private ServiceConnection lastBound() {
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        // The newest connection, which belongs to the InviteFriends screen just created.
        return bound.get(bound.size() - 1);
    }

    private int ring() {
        // Resource id the ring's drawable was created from, which shows the mic state on screen.
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_ptt_circle)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void talkButtonAndHardwareKeyTakeTheMicAndGiveItBack() throws Exception {
        me = server.addAccount("ann", "secret1", "Ann");
        int ops = server.addChannel("Ops", "", me);
        activity = openChannelScreen(me);
        // RECORD_AUDIO is granted before entering the channel, so the mic can reach the ready
        // state.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap(R.id.lv_channels, channelRow(ops));
        assertTrue(waitFor(() -> service.getMicState() == MicState.MIC_READY, 5000));
        assertEquals(R.drawable.ic_ptt_circle_ready, ring());

        View ptt = activity.findViewById(R.id.fl_ptt);
        // Pressing the talk area takes the mic and releasing it gives the mic back; the ring
        // follows each state.
        touch(ptt, MotionEvent.ACTION_DOWN, 10);
        assertTrue(waitFor(() -> service.getMicState() == MicState.MIC_TALKING, 5000));
        assertEquals(R.drawable.ic_ptt_circle_talking, ring());
        touch(ptt, MotionEvent.ACTION_UP, 10);
        assertTrue(waitFor(() -> service.getMicState() == MicState.MIC_READY, 5000));
        assertEquals(R.drawable.ic_ptt_circle_ready, ring());

        // After F1 is set as the talk key, the activity consumes F1 down and up (both return true)
        // and switches the mic the same way.
        service.setPttKeycode(KeyEvent.KEYCODE_F1);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_F1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1)));
        assertTrue(waitFor(() -> service.getMicState() == MicState.MIC_TALKING, 5000));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_F1, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1)));
        assertTrue(waitFor(() -> service.getMicState() == MicState.MIC_READY, 5000));
    }

    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void voiceBusySettingsAboutAndQuit() throws Exception {
        me = server.addAccount("ann", "secret1", "Ann");
        activity = openChannelScreen(me);
        // One click turns voice off, and the icon switches to voice_off.
        activity.findViewById(R.id.iv_voice_switch).performClick();
        assertEquals(false, service.getVoiceOn());
        assertEquals(R.drawable.voice_off, icon(R.id.iv_voice_switch));
        activity.findViewById(R.id.iv_busy_state).performClick();
        // Busy state changes go through the server, so the icon is awaited; a second click returns
        // to online.
        assertTrue(waitFor(() -> icon(R.id.iv_busy_state) == R.drawable.state_busy, 5000));
        activity.findViewById(R.id.iv_busy_state).performClick();
        assertTrue(waitFor(() -> icon(R.id.iv_busy_state) == R.drawable.state_online, 5000));

        popup(R.id.iv_app_option, 1);
        // Float window and headset key are checked as flips of their previous value, so their
        // defaults are not assumed; auto-launch must be on after one click.
        boolean floatOn = service.getFloatWindow();
        dialog().findViewById(R.id.ll_float_btn).performClick();
        assertEquals(!floatOn, service.getFloatWindow());
        dialog().findViewById(R.id.ll_auto_launch).performClick();
        assertTrue(AppSettings.getInstance(app).isAutoLaunch());
        boolean headsetKey = service.getSupportHeadsetKey();
        dialog().findViewById(R.id.ll_headset_key).performClick();
        assertEquals(!headsetKey, service.getSupportHeadsetKey());
        ((SeekBar) dialog().findViewById(R.id.sb_volume)).setProgress(7);
        // The seek bar's progress becomes the volume boost unchanged: 7 gives 7.
        assertEquals(7, service.getVolumeBoost());
        dialog().dismiss();

        popup(R.id.iv_app_option, 2);
        // The about dialog shows the app's version name, and the update check reports that version
        // as the latest.
        assertEquals(AppUtils.getVersionName(), dialogText(R.id.tv_about_version));
        dialog().findViewById(R.id.tv_about_update).performClick();
        assertTrue(toast("Version " + AppUtils.getVersionName() + " is the latest version"));
        dialog().dismiss();

        popup(R.id.iv_app_option, 3);
        ((CheckBox) dialog().findViewById(R.id.cb_auto_login)).setChecked(false);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> activity.isFinishing(), 5000));
        assertEquals(false, AppSettings.getInstance(app).isAutoLogin());
        assertEquals(ConnState.CONNECTION_STATE_DISCONNECTED, service.getConnectionState());
    }

    /** The device's media store, as far as the camera and crop intents ask it: it knows no file. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A gallery whose images have no file path. */
    public static class PathlessGallery extends MediaStoreStandIn {
        /**
         * One row holding only an _id column with value 7, so a picked image has an id but no path
         * column.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id"});
            c.addRow(new Object[] {7});
            return c;
        }
    }

    /** Opens the account dialog, then its options, and picks one. */
    private void accountOption(int id) {
        // Item 0 opens the account dialog; ll_count opens its option list, and the given view
        // picks the option.
        popup(R.id.iv_app_option, 0);
        dialog().findViewById(R.id.ll_count).performClick();
        dialog().findViewById(id).performClick();
    }

    /** Takes a photo for the avatar; returns the crop it starts. */
    private Intent photoToCrop(byte[] jpg) throws IOException {
        accountOption(R.id.tv_set_avatar);
        dialog().findViewById(R.id.tv_from_camera).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera does not run, so the photo is written to the file in the storage directory
        // that the app reads after a RESULT_OK.
        Files.write(new File(AppUtils.getStorageDir() + "trueptt_tmp_avatar.jpg").toPath(), jpg);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        return crop;
    }

    private void changePassword(String old, String pwd) {
        accountOption(R.id.tv_change_password);
        type(R.id.et_change_pwd0, old);
        type(R.id.et_change_pwd1, pwd);
        type(R.id.et_change_pwd2, pwd);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void accountShowsOwnQrAndChangesNickAvatarPassword() throws Exception {
        me = server.addAccount("ann", "secret1", "Ann");
        activity = openChannelScreen(me);
        popup(R.id.iv_app_option, 0);
        assertEquals("My nickname: Ann", dialogText(R.id.tv_my_nick));
        // The QR bitmap's ARGB pixels are decoded with ZXing; the text is 1, the nickname and the
        // user id, joined by semicolons.
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog().findViewById(R.id.iv_my_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals("1;Ann;" + me, new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        dialog().dismiss();

        // Storage and camera permissions and mounted storage are set up before the avatar options
        // open the camera or the album.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(PathlessGallery.class, "gallery");
        // The first URI is answered by MediaStoreStandIn with a null cursor and the second by
        // PathlessGallery with no path; the album request is only peeked, so after the result it
        // can be taken off again.
        for (String picked : new String[] {"content://media/external/images/media/7", "content://gallery/7"}) {
            accountOption(R.id.tv_set_avatar);
            dialog().findViewById(R.id.tv_from_album).performClick();
            Intent album = shadowOf(activity).peekNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
            assertEquals(album, shadowOf(activity).getNextStartedActivityForResult().intent); // no file, no crop
        }
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // A black 90 by 90 JPEG encoded with ImageIO gives real image bytes for the photo.
        ImageIO.write(new BufferedImage(90, 90, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        byte[] jpg = photo.toByteArray();
        Intent crop = photoToCrop(jpg);
        // A crop file is already there, yet the cancelled crop must send no avatar, which the
        // check after the nickname change confirms.
        Files.write(new File(AppUtils.getStorageDir() + "trueptt_tmp_crop_avatar.jpg").toPath(), jpg); // as an earlier crop left it
        shadowOf(activity).receiveResult(crop, Activity.RESULT_CANCELED, null);

        accountOption(R.id.tv_set_nick);
        type(R.id.et_change_nick, "Annie");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> service.getCurrentUser().nick.equals("Annie"), 5000));
        assertNull(service.getCurrentUser().avatar); // the cancelled crop sent no avatar

        // A second photo crop returning RESULT_OK with no data makes the service's avatar equal to
        // the JPEG bytes.
        shadowOf(activity).receiveResult(photoToCrop(jpg), Activity.RESULT_OK, null);
        assertTrue(waitFor(() -> Arrays.equals(jpg, service.getCurrentUser().avatar), 5000));

        accountOption(R.id.tv_change_password);
        int[] eyes = {R.id.iv_show_pwd_change_pwd0, R.id.iv_show_pwd_change_pwd1, R.id.iv_show_pwd_change_pwd2};
        int[] fields = {R.id.et_change_pwd0, R.id.et_change_pwd1, R.id.et_change_pwd2};
        // Each of the three eye icons switches its own field's input class to plain text.
        for (int i = 0; i < 3; i++) {
            dialog().findViewById(eyes[i]).performClick(); // shows the password as text
            assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) dialog().findViewById(fields[i])).getInputType() & InputType.TYPE_MASK_CLASS);
        }
        dialog().dismiss();

        changePassword("wrong1", "secret2");
        assertTrue(toast("The old password is wrong"));
        // The right old password is accepted; the toast is reset because the next change shows the
        // same text, and changing from secret2 proves the new password took effect.
        changePassword("secret1", "secret2");
        assertTrue(toast("The password has been changed"));
        ShadowToast.reset();
        changePassword("secret2", "secret3");
        assertTrue(toast("The password has been changed"));
    }

    /** Picks "scan" and hands ChannelActivity what the scanner returns for the code. */
    private void scan(String code) {
        // Item 4 starts the scanner for a result; CaptureActivity is built from that intent plus a
        // codedContent extra, and the result it sets is handed back to ChannelActivity.
        popup(R.id.iv_add, 4);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class,
                new Intent(intent).putExtra("codedContent", code)).setup().get();
        shadowOf(activity).receiveResult(intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    @Test
    public void scannedCodesAddAContactOrJoinAChannel() throws Exception {
        me = server.addAccount("ann", "secret1", "Ann");
        int bob = server.addAccount("bob", "secret1", "Bob");
        int den = server.addChannel("Den", "pw1", bob);
        Peer bobPeer = new Peer(bob);
        activity = openChannelScreen(me);
        // A code whose last field is not a number opens no dialog, so the newest dialog stays
        // null.
        scan("1;Bob;Bobby"); // not a code of this app
        assertNull(dialog());
        // A code starting with 1 and ending in Bob's id asks whether to add him; confirming sends
        // the request.
        scan("1;Bob;" + bob);
        assertEquals("Add Bob as a contact?", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(toast("Contact request sent"));
        assertTrue(waitFor(() -> bobPeer.got(MessageType.ApplyContact), 5000));

        // A code starting with 0 opens the join dialog with the channel id filled in; the password
        // must still be typed.
        scan("0;Den;" + den);
        assertEquals("" + den, dialogText(R.id.et_join_channel_id));
        type(R.id.et_join_channel_pwd, "pw1");
        dialog().findViewById(R.id.btn_join_custom_chan).performClick();
        assertTrue(waitFor(() -> hasChannel("Den"), 5000));
    }
}
