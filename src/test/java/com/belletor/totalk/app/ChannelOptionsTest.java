/*
 * Checks the option dialog of each channel row on ChannelActivity, for a channel Ann created and
 * one she only belongs to. Each test logs Ann in with both channels, opens a row's options by
 * building the row view from the adapter and clicking its option icon, then compares the listed
 * titles with string resources and picks items by title. Results are read from the service's
 * channel list and listen state, from started intents and from toasts, each awaited where the
 * server must reply.
 */
package com.belletor.totalk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.belletor.pttlib.service.model.Channel;
import com.belletor.totalk.AppTestBase;
import com.belletor.totalk.R;
import com.belletor.totalk.chat.ui.RecyclerViewChatActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The options ChannelListAdapter offers on each channel row, driven from the channel screen. */
@RunWith(RobolectricTestRunner.class)
public class ChannelOptionsTest extends AppTestBase {
    /**
     * Ids of Ann, Ops and Den, set by logInToOpsAndDen, which every test calls first.
     */
    private int me, ops, den;
    private ChannelActivity activity;

    /** Ann creates Ops and is a member of Bob's Den; she logs in on the channel screen and sees both. */
    private void logInToOpsAndDen() throws Exception {
        me = server.addAccount("ann", "secret1", "Ann");
        int bob = server.addAccount("bob", "secret1", "Bob");
        ops = server.addChannel("Ops", "", me);
        den = server.addChannel("Den", "", bob);
        server.addMember(den, me);
        activity = openChannelScreen(me);
        // Waits until both channels are in the service's list before any row is looked up.
        assertTrue(waitFor(() -> channel("Ops") != null && channel("Den") != null, 5000));
    }

    private Channel channel(String name) {
        // First channel with the name, or null; after a rename the new name finds the same id.
        for (Channel c : service.getChannelList()) if (c.name.equals(name)) return c;
        return null;
    }

    /**
     * Returns -1 when no Channel row has the id, which is how a deleted or quit channel is shown
     * to have left the list.
     */
    private int row(int id) {
        ListView list = (ListView) activity.findViewById(R.id.lv_channels);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof Channel && ((Channel) o).id == id) return i;
        }
        return -1;
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the row's option icon; returns the titles the option dialog lists. */
    private List<CharSequence> options(int id) {
        ListView list = (ListView) activity.findViewById(R.id.lv_channels);
        // The row view is built by the adapter's getView and its option icon clicked; the titles
        // are read from the newest dialog.
        list.getAdapter().getView(row(id), null, list).findViewById(R.id.iv_channel_option).performClick();
        return Arrays.asList(shadowOf(dialog()).getItems());
    }

    /** Opens the row's options and picks the one with this title. */
    private void pick(int id, int title) {
        // The option set depends on Ann's role and on whether she is in or listening to the
        // channel, so items are found by title and a missing title fails the test.
        int i = options(id).indexOf(activity.getString(title));
        assertTrue(i >= 0);
        dialog().getListView().performItemClick(null, i, i);
    }

    private void typeAndOk(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private boolean toast(String s) throws Exception {
        return waitFor(() -> s.equals(ShadowToast.getTextOfLatestToast()), 2000);
    }

    private List<String> titles(int... ids) {
        String[] s = new String[ids.length];
        // Titles are resolved through the activity so they match the strings the dialog shows.
        for (int i = 0; i < ids.length; i++) s[i] = activity.getString(ids[i]);
        return Arrays.asList(s);
    }

    @Test
    public void tapEntersAndOptionsOpenChatShowQrAndListen() throws Exception {
        logInToOpsAndDen();
        ((ListView) activity.findViewById(R.id.lv_channels)).performItemClick(null, row(ops), row(ops));
        assertTrue(waitFor(() -> service.getCurrentChannel() != null && service.getCurrentChannel().id == ops, 5000));

        // The channel the user is in offers no listening; the creator's own options follow.
        assertEquals(titles(R.string.chat, R.string.invite_friends, R.string.channel_qrcode,
                R.string.rename_channel, R.string.change_channel_pwd, R.string.delete_channel), options(ops));
        // Item 0, chat, starts RecyclerViewChatActivity with the channel id in chan_id.
        dialog().getListView().performItemClick(null, 0, 0);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(RecyclerViewChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ops, chat.getIntExtra("chan_id", 0));

        pick(ops, R.string.channel_qrcode);
        Bitmap qr = ((BitmapDrawable) ((ImageView) shadowOf(dialog()).getView()).getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The PURE_BARCODE hint tells ZXing the bitmap holds only the code; its text is 0, the
        // channel name and its id, joined by semicolons.
        assertEquals("0;Ops;" + ops, new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText());
        dialog().dismiss();

        assertEquals(titles(R.string.chat, R.string.invite_friends, R.string.channel_qrcode,
                R.string.listen, R.string.quit_channel), options(den));
        // Item 3 in Den's list is Listen; once listening is on, that option is titled
        // cancel_listen.
        dialog().getListView().performItemClick(null, 3, 3);
        assertTrue(waitFor(() -> service.isListen(service.getCurrentUser(), den), 5000));
        pick(den, R.string.cancel_listen);
        assertTrue(waitFor(() -> !service.isListen(service.getCurrentUser(), den), 5000));
    }

    @Test
    public void creatorRenamesChangesPasswordDeletesAndMemberQuits() throws Exception {
        logInToOpsAndDen();

        pick(ops, R.string.rename_channel);
        // A single space is refused by the name rule; "Crew" then renames the channel and keeps
        // its id.
        typeAndOk(" ");
        assertTrue(toast("The channel name must be 1 to 16 characters"));
        pick(ops, R.string.rename_channel);
        typeAndOk("Crew");
        assertTrue(waitFor(() -> channel("Crew") != null && channel("Crew").id == ops, 5000));

        pick(ops, R.string.change_channel_pwd);
        // A password with a space is refused; "pw2" then shows up as the channel's pwd.
        typeAndOk("with space");
        assertTrue(toast("The channel password must be 1 to 16 letters or digits"));
        pick(ops, R.string.change_channel_pwd);
        typeAndOk("pw2");
        assertTrue(waitFor(() -> "pw2".equals(channel("Crew").pwd), 5000));

        pick(ops, R.string.delete_channel);
        // The confirmation names the channel by its current name, Crew.
        assertEquals("Delete channel Crew?", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The deleted channel must leave both the service's list and the adapter's rows.
        assertTrue(waitFor(() -> channel("Crew") == null && row(ops) < 0, 5000));

        // Den was created by Bob, so Ann's options offer quitting instead of deleting.
        pick(den, R.string.quit_channel);
        assertEquals("Quit channel Den?", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> channel("Den") == null && row(den) < 0, 5000));
    }
}
