/*
 * Tests sending media from the chat screen: camera photos, album images picked in
 * PhotoPickerActivity, and videos recorded in CameraActivity. MediaStoreStandIn is registered
 * under the media store authority so that the album query and file scans have answers. Peer reads
 * what the server forwards to Bob, which assertImageToPeer and the slice loop check. Video tests
 * also confirm the send dialog, cancel or resend through the row's option dialog, and hold the
 * server's monitor to keep an upload at its first slice.
 */
package com.belletor.totalk.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.belletor.pttlib.db.ChatDbManager;
import com.belletor.pttlib.service.InterpttProtocolHandler.MessageType;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.utils.ServerProto;
import com.belletor.totalk.R;
import com.belletor.totalk.chat.ui.CameraActivity;
import com.belletor.totalk.utils.photopicker.PhotoPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ChatSendMediaTest extends ChatTestBase {

    /** The device's media store, which Robolectric lacks: it lists the album and scans files. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static, so the test fills it before the picker queries; it is shared between tests and
         * cleared before use.
         */
        static final List<String> album = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the projection, selection or order, the cursor has one DATA column with a
            // row per album path, in list order.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : album) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        /** A scanned file keeps its own file:// uri. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // The path given as arg becomes a file uri under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Writes a plain bitmap of this size as a JPEG at quality 90.
     */
    private static void writeJpeg(String path, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Reads the next image Bob receives and checks that it comes from Alice, is sent to the team
     * channel and is not empty.
     */
    private void assertImageToPeer(Peer peer) throws IOException {
        ServerProto.ImageMessage m = ServerProto.ImageMessage.parseFrom(peer.expect(MessageType.ImageMessage));
        assertEquals(alice, m.getFromId());
        assertEquals(team, m.getToChannelId());
        assertTrue(m.getContent().size() > 0);
    }

    /** Bob's connection; Alice's chat opens on a device with a media store. */
    private Peer openChatWithMediaStore() throws Exception {
        // The provider must be registered before the chat opens so that the screen finds it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Peer peer = new Peer();
        openChat();
        return peer;
    }

    @Test
    public void cameraPhotoAndAlbumImagesAreSent() throws Exception {
        Peer peer = openChatWithMediaStore();
        // The more button opens the panel holding the camera, album and video buttons.
        chat.findViewById(R.id.mess_iv).performClick();
        assertEquals(View.VISIBLE, chat.bottomPanel.getVisibility());
        chat.findViewById(R.id.camera_group).performClick();
        IntentForResult capture = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // the camera app writes the photo where it was asked to
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(output.getPath(), 1280, 720);
        // A result with null data is what a camera app returns when it wrote to EXTRA_OUTPUT; the
        // chat reads the file itself.
        shadowOf(chat).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, chat.bottomPanel.getVisibility());
        assertImageToPeer(peer);
        assertTrue(waitFor(() -> chat.messages.size() == 1, 3000));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.image_group).getVisibility());

        chat.findViewById(R.id.album_group).performClick();
        IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(PhotoPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker is asked for at most 9 images, in mode 1, with no camera tile.
        assertEquals(9, pick.intent.getIntExtra("max_num", 0));
        assertEquals(1, pick.intent.getIntExtra("select_mode", 0));
        assertFalse(pick.intent.getBooleanExtra("is_show_camera", true));
        // Paths go into the list in index order, so album index 2 is album2.jpg.
        MediaStoreStandIn.album.clear();
        for (int i = 0; i < 3; i++) {
            File f = new File(app.getExternalFilesDir(null), "album" + i + ".jpg");
            writeJpeg(f.getPath(), 300, 400);
            MediaStoreStandIn.album.add(f.getPath());
        }
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick.intent).setup().get();
        GridView grid = picker.findViewById(R.id.picker_grid);
        shadowOf(grid).populateItems();
        // Item 2 is clicked before item 0, and the result keeps this click order, not the grid's.
        shadowOf(grid).performItemClick(2);
        shadowOf(grid).performItemClick(0);
        picker.findViewById(R.id.picker_done).performClick();
        assertTrue(picker.isFinishing());
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(Arrays.asList(MediaStoreStandIn.album.get(2), MediaStoreStandIn.album.get(0)),
                picked.getStringArrayListExtra("picker_result"));
        // The picker's own result code and intent go back to the chat as one result, giving one
        // image message each.
        shadowOf(chat).receiveResult(pick.intent, shadowOf(picker).getResultCode(), picked);
        assertImageToPeer(peer);
        assertImageToPeer(peer);
        assertTrue(waitFor(() -> chat.messages.size() == 3, 3000));
    }

    @Test
    public void detailedSquarePhotoIsSent() throws Exception {
        Peer peer = openChatWithMediaStore();
        chat.findViewById(R.id.camera_group).performClick();
        IntentForResult capture = shadowOf(chat).getNextStartedActivityForResult();
        // a square photo is sent unscaled; this one is still over 100 KB at JPEG quality 0
        int side = 1600;
        // A 1600 by 1600 bitmap, about 2.5 million pixels, each a random opaque colour.
        int[] pixels = new int[side * side];
        // A fixed seed gives the same pixels on every run.
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertImageToPeer(peer);
    }

    @Test
    public void afterServiceDisconnectPickedImagesShowOfflineAndChatUnbinds() throws Exception {
        openChat();
        chat.findViewById(R.id.album_group).performClick();
        IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        ServiceConnection connection = chatConnection();
        // Calling the callback directly makes the chat see its service as gone while the activity
        // lives on.
        connection.onServiceDisconnected(new ComponentName(app, InterpttService.class));
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("picker_result", new ArrayList<String>()));
        assertEquals(app.getString(R.string.offline), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        // The controller is already destroyed, so the field is cleared.
        controller = null;
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
    }

    /** Records in CameraActivity and returns its result; the device's recorder leaves the file. */
    private Intent recordVideo(byte[] video) throws Exception {
        chat.findViewById(R.id.video_group).performClick();
        IntentForResult record = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), record.intent.getComponent().getClassName());
        // Camera 0 faces back and gets a 480p profile, which the recorder needs before it can
        // start.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                10, 0, 2, 2, 2000000, 30, 720, 480, 3, 96000, 44100, 1));
        // Without the camera feature the screen would not open a camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, record.intent).setup().get();
        View button = camera.findViewById(R.id.button_capture);
        button.performClick();
        // The 50 ms pause lets the recording start before the timer's visibility is checked.
        waitFor(() -> false, 50);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.textChrono).getVisibility());
        button.performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        // The recorder writes nothing, so the test puts the video bytes at the path the result
        // names.
        try (FileOutputStream out = new FileOutputStream(result.getStringExtra("intent_extra_video_path"))) {
            out.write(video);
        }
        // The returned intent is also the caller's means of sending the same video again without
        // recording.
        shadowOf(chat).receiveResult(record.intent, Activity.RESULT_OK, result);
        return result;
    }

    /** Starts CameraActivity as on its first launch, on a device with cameras of these facings. */
    private ActivityController<CameraActivity> startCamera(int... facings) {
        // The static camera choice would otherwise carry over from an earlier launch and open a
        // different camera.
        ReflectionHelpers.setStaticField(CameraActivity.class, "usingFrontCamera", false);
        // Each facing is registered under its array index as camera id.
        for (int id = 0; id < facings.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[id];
            ShadowCamera.addCameraInfo(id, info);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        return Robolectric.buildActivity(CameraActivity.class, new Intent(app, CameraActivity.class)).setup();
    }

    @Test
    public void frontOnlyDeviceOpensItsCameraAndEdgeTapFocusesInsideArea() throws Exception {
        CameraActivity camera = startCamera(Camera.CameraInfo.CAMERA_FACING_FRONT).get();
        // With only a front camera, camera 0 is the one opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera.Parameters params = Camera.open(0).getParameters();
        // Focus areas are applied only when metering areas are allowed.
        shadowOf(params).setMaxNumMeteringAreas(1);
        View preview = camera.findViewById(R.id.camera_preview);
        // The tap is on the last pixel column, halfway down.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, preview.getWidth() - 1, preview.getHeight() / 2f, 0);
        preview.dispatchTouchEvent(tap);
        // In the camera's ±1000 space the tap maps to x near 1000 and y 0; the 500-wide area is
        // moved to end at 1000 instead of spilling past it.
        assertEquals(new Rect(500, -250, 1000, 250), params.getFocusAreas().get(0).rect);
    }

    @Test
    public void frontCameraRecordsWithItsOwnProfileAndLeavingTheScreenStopsTheRecording() throws Exception {
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                10, 0, 2, 2, 4000000, 30, 1280, 720, 3, 96000, 44100, 1));
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                10, 0, 2, 2, 2000000, 30, 720, 480, 3, 96000, 44100, 1));
        // Camera 0 faces back with a 720p profile; camera 1 faces front with only a 480p profile,
        // so recording there must use camera 1's own profile.
        ActivityController<CameraActivity> controller = startCamera(Camera.CameraInfo.CAMERA_FACING_BACK,
                Camera.CameraInfo.CAMERA_FACING_FRONT);
        CameraActivity camera = controller.get();
        // Switching opens camera 1.
        camera.findViewById(R.id.button_ChangeCamera).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        camera.findViewById(R.id.button_capture).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.textChrono).getVisibility());
        // Pausing while recording finishes the screen with RESULT_OK instead of losing the
        // recording.
        controller.pause();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    }

    /** Confirms the "send video" dialog; the new own row shows its send progress ring. */
    private void confirmAndSeeRow() throws Exception {
        // The positive button of the latest dialog sends the video; the row appears with its
        // progress ring shown.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> chat.messages.size() == 1, 2000));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.pb_recv_video).getVisibility());
    }

    /**
     * Opens the option dialog of the first row and picks an item; in these tests 0 cancels the
     * send and 1 resends it.
     */
    private void chooseOption(int which) {
        row(0).findViewById(R.id.image_message).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    @Test
    public void recordedVideoIsSentWithProgressAndCanBeCancelledOrResent() throws Exception {
        Peer peer = new Peer();
        openChat();
        byte[] video = new byte[50000];
        Arrays.fill(video, (byte) 7);
        // while the server holds back, the upload stays at its first slice
        synchronized (server) {
            Intent recorded = recordVideo(video);
            confirmAndSeeRow();
            // The id is kept to check that the database record is removed too.
            int cancelled = chat.messages.get(0).getContentid();
            chooseOption(0);
            assertTrue(waitFor(() -> chat.messages.isEmpty(), 2000));
            assertNull(new ChatDbManager().getRecord(cancelled));

            chat.findViewById(R.id.video_group).performClick();
            // The same recorded result is fed back without the camera, giving a fresh send.
            shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, recorded);
            confirmAndSeeRow();
            int first = chat.messages.get(0).getContentid();
            chooseOption(1);
            // A resend replaces the row with a new content id, so the list still has one row.
            assertTrue(waitFor(() -> chat.messages.size() == 1 && chat.messages.get(0).getContentid() != first, 2000));
        }
        int resent = chat.messages.get(0).getContentid();
        // The upload completes only after the server's monitor is released, and the percentage
        // reaches 100 in the list and in the database.
        assertTrue(waitFor(() -> chat.messages.get(0).getRecvpercent() == 100, 5000));
        assertEquals(View.GONE, row(0).findViewById(R.id.pb_recv_video).getVisibility());
        assertEquals(100, new ChatDbManager().getRecord(resent).getRecvpercent());
        // Bob gets the three slices of the resent video
        byte[] got = new byte[0];
        // Slices arrive in order and are appended until 50000 bytes are in hand; the three-slice
        // count is checked on each.
        while (got.length < video.length) {
            ServerProto.VideoMessage m = ServerProto.VideoMessage.parseFrom(peer.expect(MessageType.VideoMessage));
            // Slices of other ids, sent before the cancel or the resend, are passed over.
            if (m.getContentId() == resent) {
                assertEquals(3, m.getSlices());
                byte[] next = Arrays.copyOf(got, got.length + m.getContent().size());
                m.getContent().copyTo(next, got.length);
                got = next;
            }
        }
        assertArrayEquals(video, got);
    }

    @Test
    public void echoOfACancelledOneSliceVideoIsPassedOver() throws Exception {
        openChat();
        // The cancel happens while the server is held, so the single slice's echo is still on its
        // way.
        synchronized (server) {
            recordVideo(new byte[1000]);
            confirmAndSeeRow();
            chooseOption(0);
            assertTrue(waitFor(() -> chat.messages.isEmpty(), 2000));
        }
        // the echo of the video comes before the text's
        service.sendTextMessage(team, "after");
        // Exactly one row shows the text, so the echo of the cancelled video added none.
        assertTrue(waitFor(() -> chat.messages.size() == 1, 3000));
    }
}
