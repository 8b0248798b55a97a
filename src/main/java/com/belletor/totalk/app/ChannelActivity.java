/*
 * Main screen of a push-to-talk client. It binds to a background voice service, shows that
 * service's state in a two-page contact and channel view, and sends user actions back to it.
 * onCreate builds the views, starts the service if it is not already running and binds to it. When
 * the binder arrives, onServiceConnected hands the service to the contact panel and channel
 * adapter, registers the observer and refreshes every indicator; from then on the observer
 * callbacks drive the UI. Many paths check the shared service field for null, because it stays
 * null until binding completes and is cleared again on disconnect and in onDestroy.
 */
package com.belletor.totalk.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.google.protobuf.ByteString;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttProtocolHandler.DisconnectReason;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.InterpttService.ConnState;
import com.belletor.pttlib.service.InterpttService.HandmicState;
import com.belletor.pttlib.service.InterpttService.HeadsetState;
import com.belletor.pttlib.service.InterpttService.LocalBinder;
import com.belletor.pttlib.service.InterpttService.MicState;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.Contact;
import com.belletor.pttlib.service.model.User;
import com.belletor.totalk.MainApp;
import com.belletor.totalk.R;
import com.belletor.totalk.utils.AppSettings;
import com.belletor.totalk.utils.AppUtils;
import com.belletor.totalk.view.CircleImageView;
import com.belletor.totalk.view.MyScrollScreen;
import com.belletor.totalk.view.MyScrollScreen.OnScreenChangedListener;
import com.belletor.totalk.view.PopupItem;
import com.belletor.totalk.view.TitlePopup;
import com.belletor.totalk.view.TitlePopup.OnItemSelectListener;
import com.yzq.zxinglibrary.android.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the click listener for its own views and the screen-change listener of the scrolling
 * container. A single onClick switch on view id therefore serves the tab bar, toolbar icons, the
 * connection hint and the account dialog's row, and onScreenChanged keeps the tab indicator in
 * step with page swipes.
 */
public class ChannelActivity extends Activity implements OnClickListener, OnScreenChangedListener {
    /**
     * Request codes passed to startActivityForResult. onActivityResult dispatches on them to chain
     * an album pick or camera capture into the crop step, the crop result into the avatar upload,
     * and the scanner result into a contact request or a join dialog.
     */
    private static final int REQUEST_SET_AVATAR_FROM_CAMERA = 1;
    private static final int REQUEST_PICK_IMAGE_FROM_ALBUM = 2;
    private static final int REQUEST_CROP_AVATAR = 3;
    private static final int REQUEST_SCAN_QRCODE = 4;
    /**
     * Shared by every runtime permission request in this activity (startup, album, camera and
     * push-to-talk). onRequestPermissionsResult therefore handles all of them in one branch.
     */
    private static final int REQUEST_CODE_STARTUP = 127;
    /**
     * Extra key under which the scanner activity returns its decoded text; onActivityResult reads
     * it only when the scan request finished with RESULT_OK.
     */
    private static final String DECODED_CONTENT_KEY = "codedContent";

    /**
     * Bound service instance. It is null until onServiceConnected runs and is set back to null by
     * onServiceDisconnected and onDestroy, which is why most callers test it before use.
     */
    private InterpttService service;
    /**
     * One intent serves startService, both bindService calls and stopService, so all of them
     * address the same service component.
     */
    private Intent serviceIntent = null;
    /**
     * Created in a field initializer while the activity is constructed, so runnables posted to it
     * run on that thread's looper, the UI thread, where the views may be touched.
     */
    private Handler handler = new Handler();
    /**
     * Set by quitApp before it disconnects. While true, a DISCONNECTED callback ends the service
     * and activity instead of only clearing the lists, and onPause stops reporting the activity as
     * hidden.
     */
    private boolean exiting = false;
    /**
     * Holds whichever of the account-options and set-avatar dialogs was shown last. The item
     * handlers in both dialogs dismiss it through this field, so each must be assigned before any
     * of its items can be tapped.
     */
    private AlertDialog optionsDialog = null;
    private AlertDialog accountDialog;
    /**
     * Kept so the join button's handler can dismiss the join dialog it belongs to; it is replaced
     * every time showJoinChannel builds a new dialog.
     */
    private AlertDialog joinDialog = null;
    private ImageView voiceSwitchIcon;
    private TextView connectionLostView;
    private LinearLayout tabBackground;
    private TextView currentChannelIdView;
    private TextView currentChannelNameView;
    private TextView currentTalkerView;
    /**
     * Views of the add-contact dialog. They are looked up again each time that dialog opens, and
     * onUserSearched fills them, so they stay null until the dialog has been shown once.
     */
    private CircleImageView searchedAvatarView;
    private TextView searchedNickView;
    private TextView searchedIdView;
    private Button addContactButton;
    /**
     * Last user returned by a search. It is cleared before each new search, so the add button does
     * nothing until a result arrives.
     */
    private User searchedUser;
    private TextView debugView;
    private ImageView pttIcon;
    private ImageView pttCircleIcon;
    private TextView pttTimerView;
    private TextView tmpTalkView;
    private TextView cancelTmpView;
    private LinearLayout tmpTalkLayout;
    private ImageView volumeIcon;
    private ImageView headsetIcon;
    private ImageView handmicIcon;
    private ImageView busyStateIcon;
    /**
     * Views of the account dialog. They stay null until that dialog is first opened, which
     * refreshMyAvatar checks before updating them.
     */
    private ImageView myAvatarView;
    private TextView myNickView;
    private MyScrollScreen screenScroll;
    LinearLayout contactTab;
    LinearLayout channelTab;
    /**
     * Searchable choice for the create-channel dialog. Each opening resets it to false, and the
     * row's click handler flips it.
     */
    private boolean searchableFlag = false;

    /**
     * Index of the visible page: 0 is the contact panel and 1 is the channel list, matching the
     * order in which initScreens adds them.
     */
    private int currentScreen;
    /**
     * Horizontal offsets for the tab indicator animation: 0 for the contact tab and half the
     * screen width for the channel tab, both set in initTabBar.
     */
    private int tabIndicatorStart;
    private int tabIndicatorEnd;

    /**
     * Result of the bindService call in onCreate; unbindService runs only when this is true.
     */
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = null;
    /**
     * Receives the service's events. Connection changes post their UI work through the handler,
     * while the other callbacks update adapters and views directly.
     */
    private BaseServiceObserver serviceObserver = new BaseServiceObserver() {
        // Refreshes the lists on connect and clears them on disconnect. When the activity is
        // quitting, disconnect instead ends everything through finishService. After any state, the
        // mic icon, channel header and connection hint are refreshed, and push-to-talk is
        // released.
        @Override
        public void onConnectionStateChanged(final ConnState state) {
            switch (state) {
                case CONNECTION_STATE_CONNECTED:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectionLostView.setVisibility(View.GONE);
                            // Adapters are rebuilt only once connected; before that the service
                            // has no synced contact or channel data for them to show.
                            contactPanel.setupAdapter();
                            channelAdapter.setupAdapter();
                        }
                    });
                    break;

                case CONNECTION_STATE_DISCONNECTED:
                    // quitApp set this flag and then started the disconnect, so reaching
                    // DISCONNECTED completes the quit by unbinding, stopping the service and
                    // finishing.
                    if (exiting) {
                        finishService();
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Detaching the adapter and the channel select listener keeps
                                // stale entries from being shown or tapped while offline; a volume
                                // of 0 resets the level meter to its lowest image.
                                contactPanel.setAdapter(null);
                                channelAdapter.setOnChannelSelectListener(null);
                                updateVolume((short)0);
                            }
                        });
                    }
                    break;
            }

            // Posted for every state, including ones the switch ignores, so the header stays
            // correct during connecting and synchronizing as well.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service != null) {
                        updateMicState(service.getMicState());
                        updateCurrentChannel();
                        updateConnectionHint();
                    }
                }
            });

            // Every connection change releases push-to-talk, so a press held across a reconnect
            // does not leave the mic open.
            if (service != null) {
                service.userPressUp();
            }
        }

        @Override
        public void onImageMessageReceived(final ChatMessageBean message) {
        }

        // A change in the local user's talking refreshes the list and the talker line in the
        // header; the callback arguments are not used.
        @Override
        public void onLocalUserTalkingChanged(final User user, final boolean on) {
            channelAdapter.refreshList();
            updateCurrentTalker();
        }

        @Override
        public void onMicStateChanged(final MicState state) {
            updateMicState(state);
        }

        @Override
        public void onNewVolumeData(final short volume) {
            updateVolume(volume);
        }

        @Override
        public void onShowToast(final String text) {
            AppUtils.showToast(ChannelActivity.this, text);
        }

        @Override
        public void onTextMessageReceived(final ChatMessageBean message) {
        }

        @Override
        public void onListenChanged(boolean on) {
            channelAdapter.refreshList();
            if (on) {
                AppUtils.showToast(ChannelActivity.this, R.string.listen_ok);
            }
        }

        @Override
        public void onUserTalkingChanged(final User user, final boolean on) {
            channelAdapter.refreshList();
        }

        // Formats elapsed talk time as two-digit minutes and seconds. For example, seconds = 125
        // gives 125 / 60 = 2 and 125 % 60 = 5, shown as "02:05".
        @Override
        public void onTalkingTimerTick(int seconds) {
            String minutes = String.format("%02d", seconds / 60);
            String secs = String.format("%02d", seconds % 60);
            pttTimerView.setText(minutes + ":" + secs);
        }

        @Override
        public void onTalkingTimerCanceled() {
            pttTimerView.setText(getString(R.string.push_to_talk));
        }

        @Override
        public void onInvited(Channel channel) {
        }

        // Adding or removing a user changes the member count that updateCurrentChannel prints, so
        // the header is refreshed along with the list.
        @Override
        public void onUserAdded(User user) {
            updateCurrentChannel();
            channelAdapter.refreshList();
        }

        @Override
        public void onUserRemoved(User user) {
            updateCurrentChannel();
            channelAdapter.refreshList();
        }

        @Override
        public void onUserUpdated(User user) {
            updateUser(user);
        }

        // The temporary-talk bar depends on how many contacts are selected, so it is recomputed
        // together with the contact list.
        @Override
        public void onContactChanged() {
            contactPanel.refreshList();
            updateContactSelected();
        }

        @Override
        public void onChannelAdded(Channel channel) {
            channelAdapter.addChannel(channel);
        }

        @Override
        public void onChannelUpdated(Channel channel) {
            channelAdapter.updateChannel(channel);
        }

        @Override
        public void onChannelRemoved(Channel channel) {
            channelAdapter.removeChannel(channel);
        }

        @Override
        public void onNewInvitation() {
            channelAdapter.showNewInvitation();
        }

        // Fills the add-contact dialog with the search result and stores the user for the add
        // button. When the user has no avatar bytes, the avatar view keeps whatever image it
        // already showed.
        @Override
        public void onUserSearched(User user) {
            searchedUser = user;
            if (null != user.avatar){
                Bitmap avatar = BitmapFactory.decodeByteArray(user.avatar, 0, user.avatar.length) ;
                searchedAvatarView.setImageBitmap(avatar);
            }
            searchedAvatarView.setVisibility(View.VISIBLE);
            searchedNickView.setText(user.nick);
            searchedNickView.setVisibility(View.VISIBLE);
            searchedIdView.setText(String.valueOf(user.iId));
            searchedIdView.setVisibility(View.VISIBLE);
            addContactButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSynced() {
            contactPanel.refreshList();
            channelAdapter.refreshList();
        }

        // Ignored unless the service is bound and connected. Otherwise it refreshes the channel
        // list and header and releases push-to-talk, so a press does not carry into the new
        // channel.
        @Override
        public void onCurrentChannelChanged() {
            if (ChannelActivity.this.service == null) {
                return;
            }

            if (ChannelActivity.this.service.getConnectionState() != ConnState.CONNECTION_STATE_CONNECTED) {
                return;
            }

            channelAdapter.refreshCurrentChannel();
            updateCurrentChannel();
            updateMicState(service.getMicState());
            ChannelActivity.this.service.userPressUp();
        }

        @Override
        public void onHeadsetStateChanged(HeadsetState state) {
            updateHeadsetIcon();
        }

        // Both incoming applications and changes to pending contacts update the tab badge and the
        // contact list.
        @Override
        public void onApplyContactReceived(boolean receive, Contact contact) {
            updateNewApplyBadge();
            contactPanel.refreshList();
        }

        @Override
        public void onScoStateChanged(int audioState) {
            updateHeadsetIcon();
        }

        @Override
        public void onPasswordChanged() {
            AppUtils.showToast(ChannelActivity.this, R.string.password_changed);
        }

        @Override
        public void onVoiceToggleChanged(boolean on) {
            voiceSwitchIcon.setImageResource(on ? R.drawable.voice_on : R.drawable.voice_off);
        }

        @Override
        public void onTargetHandmicStateChanged(BluetoothDevice device, HandmicState state) {
            updateHandmicIcon();
        }

        @Override
        public void onLeDeviceScanStarted(boolean started) {
            updateHandmicIcon();
        }

        // reasonIndex selects the message from the perm_reason string array, so the service must
        // send an index within that array's bounds.
        @Override
        public void onPermissionDenied(String permissionType, int reasonIndex) {
            AppUtils.showToast(ChannelActivity.this, getResources().getStringArray(R.array.perm_reason)[reasonIndex]);
        }

        @Override
        public void onPendingContactChanged() {
            updateNewApplyBadge();
            contactPanel.refreshList();
        }

        @Override
        public void onMyBusyStateChanged(int myBusyState) {
            updateBusyState();
        }
    };

    /**
     * Shows the current voice talker's nick while someone is talking. Otherwise the text is reset
     * with an empty name and the view is made invisible rather than gone, so the layout does not
     * shift.
     */
    private void updateCurrentTalker() {
        if (service == null) {
            return;
        }

        User user = service.getcurrentVoiceTalker();
        if (user != null) {
            currentTalkerView.setText(getString(R.string.current_chan_talker, user.nick));
            currentTalkerView.setVisibility(View.VISIBLE);
        } else {
            currentTalkerView.setText(getString(R.string.current_chan_talker, ""));
            currentTalkerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the hint when connected and shows the syncing text while connecting or synchronizing.
     * Any other state shows the retry text; the disconnect reason is read but both branches show
     * the same message.
     */
    private void updateConnectionHint() {
        ConnState state = service.getConnectionState();
        if (state == ConnState.CONNECTION_STATE_CONNECTED) {
            connectionLostView.setVisibility(View.GONE);
        } else if (state == ConnState.CONNECTION_STATE_CONNECTING || state == ConnState.CONNECTION_STATE_SYNCHRONIZING) {
            connectionLostView.setText(getString(R.string.syncing));
            connectionLostView.setVisibility(View.VISIBLE);
        } else {
            DisconnectReason reason = service.getDisconnectReason();
            if (reason == DisconnectReason.Kick) {
                connectionLostView.setText(R.string.net_fail_retry);
            } else {
                connectionLostView.setText(R.string.net_fail_retry);
            }

            connectionLostView.setVisibility(View.VISIBLE);
        }
    }

    private void updateBusyState() {
        int myBusyState = service.getBusyState();
        // 0 means online
        if (myBusyState == 0) {
            busyStateIcon.setImageResource(R.drawable.state_online);
        } else {
            busyStateIcon.setImageResource(R.drawable.state_busy);
        }
    }

    /**
     * Sizes the tab indicator to half the screen width and stores its two end positions. For
     * example, on a 1080-pixel-wide screen the indicator is 540 pixels wide and slides between x
     * offsets 0 and 540. The screen height is read but not used.
     */
    private void initTabBar() {
        tabBackground = (LinearLayout) findViewById(R.id.ll_tab_bg);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;

        tabIndicatorStart = 0;
        tabIndicatorEnd = screenW/2;

        ViewGroup.LayoutParams lp = tabBackground.getLayoutParams();
        lp.width = screenW/2;
        tabBackground.setLayoutParams(lp);
    }

    /**
     * Both tabs route to onClick, which scrolls to page 0 or 1.
     */
    private void initTabs() {
        contactTab = (LinearLayout) findViewById(R.id.ll_tab_contact);
        channelTab = (LinearLayout) findViewById(R.id.ll_tab_channel);
        contactTab.setOnClickListener(this);
        channelTab.setOnClickListener(this);
    }

    private ContactListPanel contactPanel;
    private ChannelListAdapter channelAdapter;

    /**
     * The order of addScreen fixes the page indices used everywhere else: the contact panel is
     * page 0 and the channel list is page 1. Both helpers must exist before the service connects,
     * because onServiceConnected calls them.
     */
    private void initScreens() {
        screenScroll = (MyScrollScreen) findViewById(R.id.scroll_screen);
        contactPanel = new ContactListPanel(this);
        channelAdapter = new ChannelListAdapter(this);
        
        LayoutInflater inflater = LayoutInflater.from(this);
        screenScroll.addScreen(contactPanel.createView(inflater, null));
        screenScroll.addScreen(channelAdapter.createView(inflater, null));
        screenScroll.setOnScreenChangedListener(this);
    }

    /**
     * Finds the media-store content URI for a file path by looking up its _ID in the images table.
     * If no row matches but the file exists, a new row is inserted and its URI returned. Otherwise
     * the result is null. The lookup cursor is not closed here.
     */
    private Uri getImageUriFromFile(File imageFile){
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);

        Uri uri = null;
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            uri = Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                uri = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        return uri;
    }

    /**
     * Resolves a picked image to a file path. On KitKat and later, a media document id such as
     * "image:42" is split at the colon and queried as _ID=42. A downloads document id is appended
     * to the public downloads URI. A plain content URI is queried directly. Other URI kinds return
     * null, which onActivityResult treats as nothing to crop.
     */
    private String getPathFromIntent(Intent data) {
        Uri uri = data.getData();
        String imagePath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (DocumentsContract.isDocumentUri(this, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    String id = docId.split(":")[1];
                    String selection = MediaStore.Images.Media._ID + "=" + id;
                    imagePath = queryDataPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"),
                            Long.valueOf(docId));
                    imagePath = queryDataPath(contentUri, null);
                }
            } else if ("content".equals(uri.getScheme())) {
                imagePath = queryDataPath(uri, null);
            }
        } else {
            imagePath = queryDataPath(uri, null);
        }

        return imagePath;
    }

    /**
     * Returns the DATA column of the first row, or null when the query fails, returns no rows or
     * has no such column; the cursor is closed in every case where one was returned.
     */
    private String queryDataPath(Uri uri, String selection) {
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }

            cursor.close();
        }

        return path;
    }

    /**
     * A channel counts as active only while connected and in a channel with a non-zero id;
     * otherwise the idle icons are shown whatever the mic state. When active, states not listed in
     * the switch leave the icons unchanged.
     */
    private void updateMicState(MicState state) {
        boolean channelValid = false;
        if (service != null && service.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED) {
            Channel channel = service.getCurrentChannel();
            if (channel != null && channel.id != 0) {
                channelValid = true;
            }
        }

        if (!channelValid) {
            // invalid channel. we are just like in idle state.
            pttIcon.setImageResource(R.drawable.ic_ptt_up);
            pttCircleIcon.setImageResource(R.drawable.ic_ptt_circle_noready);
        } else {
            switch (state) {
            case MIC_READY:
                pttIcon.setImageResource(R.drawable.ic_ptt_up);
                pttCircleIcon.setImageResource(R.drawable.ic_ptt_circle_ready);
                break;

            case MIC_APPLYING:
                pttIcon.setImageResource(R.drawable.ic_ptt_down);
                pttCircleIcon.setImageResource(R.drawable.ic_ptt_circle_applying);
                break;

            case MIC_OPENING_SCO:
                pttIcon.setImageResource(R.drawable.ic_ptt_down);
                pttCircleIcon.setImageResource(R.drawable.ic_ptt_circle_opening_sco);
                break;

            case MIC_TALKING:
                pttIcon.setImageResource(R.drawable.ic_ptt_down);
                pttCircleIcon.setImageResource(R.drawable.ic_ptt_circle_talking);
                break;
            }
        }
    }

    /**
     * Updates the user's row in the channel list. When the update is for the logged-in user, the
     * account dialog's avatar and nick are also refreshed and the contact list is redrawn.
     */
    private void updateUser(User user) {
        if (user == null) {
            return;
        }

        channelAdapter.updateUser(user);

        if (service != null && service.getCurrentUser() != null &&
                user.iId == service.getCurrentUser().iId) {
            refreshMyAvatar();
            contactPanel.refreshList();
        }
    }

    /**
     * Maps the peak sample to an image level by dividing by 1024. For example, 5000 / 1024 gives
     * level 4, and the short maximum 32767 gives 31, so the drawable's levels must cover 0 to 31.
     */
    private void updateVolume(short maxVolume) {
        volumeIcon.setImageLevel(maxVolume / 1024);
    }

    /**
     * Adds a permission to the list and returns false only when it is not granted and no rationale
     * is due. A denied permission for which the system wants a rationale is neither requested nor
     * reported, and returns true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermission(ArrayList<String> permissions, String permission) {
        boolean granted = true;
        if ((checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) &&
                ! shouldShowRequestPermissionRationale(permission)) {
            permissions.add(permission);
            granted = false;
        }

        return granted;
    }

    /**
     * Copies the whole stream into memory in 1024-byte chunks until read returns -1. The caller
     * owns the stream and is responsible for closing it.
     */
    private byte [] readAll(InputStream in) throws IOException{
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte [] bytes = new byte [1024];
        int len;
        while ((len = in.read(bytes)) != -1) {
            bos.write(bytes, 0, len);
        }
        return bos.toByteArray();
    }

    /**
     * Launches the system crop action on the source image with a 1:1 aspect ratio and a 90x90
     * output, written to a fixed temporary file instead of being returned in the result. Nothing
     * starts when the parent directory cannot be prepared, so no crop result will follow.
     */
    private void cropAvatar(String outputPath) {
        final String fileName = "trueptt_tmp_crop_avatar.jpg";
        File file = new File(AppUtils.getStorageDir() + fileName);
        String dir = AppUtils.makeParentDir(file);
        if ((dir != null) && (dir.length() > 0)) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(getImageUriFromFile(new File(outputPath)), "image/*");
            intent.putExtra("crop", true);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 90);
            intent.putExtra("outputY", 90);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", false);
            intent.putExtra("output", Uri.fromFile(file));
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true); // no face detection
            startActivityForResult(intent, REQUEST_CROP_AVATAR);
        }
    }

    /**
     * Builds the connection once; the same object is reused by the later bindService calls that
     * fire when a dialog finds the service unbound.
     */
    private void createServiceConnection() {
        serviceConnection = new ServiceConnection() {
            // Binding finished: shares the service with the list helpers, subscribes the observer
            // and marks the activity visible. It then restores the page the service last recorded
            // and refreshes every indicator from the service's current state.
            @Override
            public void onServiceConnected(ComponentName arg0, IBinder binder) {
                LocalBinder localBinder = (LocalBinder)binder;
                service = localBinder.getService();
                contactPanel.setService(service);
                channelAdapter.setService(service);
                service.registerObserver(serviceObserver);
                service.activityShowing(true);
                service.setNotifIntent(new Intent(MainApp.getAppContext(), ChannelActivity.class));

                // When the service is already connected, no CONNECTED event will arrive, so the
                // adapters are set up here instead.
                if (service.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED) {
                    contactPanel.setupAdapter();
                    channelAdapter.setupAdapter();
                }

                currentScreen = service.getScreenIndex();
                screenScroll.setToScreen(currentScreen);
                // Page 1 needs the indicator moved to the channel tab; a 1 ms animation with
                // fill-after places it there with no visible slide.
                if (currentScreen == 1) {
                    TranslateAnimation ta = new TranslateAnimation(tabIndicatorStart, tabIndicatorEnd, 0, 0);
                    ta.setFillAfter(true);
                    ta.setDuration(1);
                    tabBackground.startAnimation(ta);
                }

                updateCurrentChannel();
                updateHeadsetIcon();
                updateHandmicIcon();
                updateContactSelected();
                updateNewApplyBadge();

                boolean voiceOn = service.getVoiceOn();
                voiceSwitchIcon.setImageResource(voiceOn ? R.drawable.voice_on : R.drawable.voice_off);
                updateMicState(service.getMicState());
                updateConnectionHint();
                updateBusyState();
            }

            // Losing the service ends the screen: the references are dropped, the service is
            // stopped and the activity finishes.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                serviceConnection = null;
                stopService(serviceIntent);
                finish();
            }
        };
    }
    
    /**
     * Opens the account options (nick, avatar, password) only while connected. Each item dismisses
     * this dialog through optionsDialog and then opens its own dialog.
     */
    private void showAccountOptions() {
        if (service == null) {
            return;
        }
        if (service.getConnectionState() != ConnState.CONNECTION_STATE_CONNECTED) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.set_account, null);
        
        builder.setTitle(R.string.set_count);
        builder.setView(view);

        TextView tvSetNick = (TextView)view.findViewById(R.id.tv_set_nick);
        tvSetNick.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsDialog.dismiss();
                showChangeNick();
            }
        });

        TextView tvSetAvatar = (TextView)view.findViewById(R.id.tv_set_avatar);
        tvSetAvatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsDialog.dismiss();
                showSetAvatar();
            }
        });


        TextView tvChangePwd = (TextView)view.findViewById(R.id.tv_change_password);
        tvChangePwd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsDialog.dismiss();
                showChangePassword();
            }
        });

        optionsDialog = builder.show();
    }

    /**
     * Pre-fills the current nick. On OK, a nick that fails the format check only shows a toast. A
     * valid nick is sent only while the service is bound and connected; otherwise the dialog
     * closes without doing anything.
     */
    private void showChangeNick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.change_nick, null);
        
        builder.setTitle(R.string.set_nick);
        builder.setView(view);
        final EditText nickInput = (EditText) view.findViewById(R.id.et_change_nick);
        if (service != null && service.getCurrentUser() != null) {
            nickInput.setText(service.getCurrentUser().nick);
        }

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String nick = nickInput.getText().toString();
                if (! AppUtils.isValidNick(nick)) {
                    AppUtils.showToast(ChannelActivity.this, R.string.nick_bad_format);
                    return;
                }

                if (service == null) {
                    return;
                }

                if (service.getConnectionState() != ConnState.CONNECTION_STATE_CONNECTED) {
                    return;
                }

                service.setNick(nick);
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Per-field show-password flags for the change-password dialog, reset each time it opens so
     * every field starts hidden.
     */
    private boolean oldPwdVisible = false;
    private boolean newPwdVisible = false;
    private boolean confirmPwdVisible = false;
    /**
     * Three password fields, each with an eye toggle that switches its input type between hidden
     * and visible password text. The change is applied only after the checks in the OK handler
     * pass.
     */
    private void showChangePassword() {
        oldPwdVisible = false;
        newPwdVisible = false;
        confirmPwdVisible = false;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.change_password, null);
        
        builder.setTitle(R.string.change_pwd);
        builder.setView(view);

        final EditText oldPwd;
        final EditText newPwd;
        final EditText confirmPwd;

        oldPwd = (EditText) view.findViewById(R.id.et_change_pwd0);
        newPwd = (EditText) view.findViewById(R.id.et_change_pwd1);
        confirmPwd = (EditText) view.findViewById(R.id.et_change_pwd2);

        final ImageView oldPwdToggle = (ImageView) view.findViewById(R.id.iv_show_pwd_change_pwd0);
        oldPwdToggle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (oldPwdVisible) {
                    oldPwdVisible = false;
                    oldPwd.setInputType(InputType.TYPE_CLASS_TEXT | 
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    oldPwdToggle.setImageResource(R.drawable.eye_close);
                } else {
                    oldPwdVisible = true;
                    oldPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    oldPwdToggle.setImageResource(R.drawable.eye_open);
                }
            }
        });

        final ImageView newPwdToggle = (ImageView) view.findViewById(R.id.iv_show_pwd_change_pwd1);
        newPwdToggle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (newPwdVisible) {
                    newPwdVisible = false;
                    newPwd.setInputType(InputType.TYPE_CLASS_TEXT | 
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    newPwdToggle.setImageResource(R.drawable.eye_close);
                } else {
                    newPwdVisible = true;
                    newPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    newPwdToggle.setImageResource(R.drawable.eye_open);
                }
            }
        });

        final ImageView confirmPwdToggle = (ImageView) view.findViewById(R.id.iv_show_pwd_change_pwd2);
        confirmPwdToggle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (confirmPwdVisible) {
                    confirmPwdVisible = false;
                    confirmPwd.setInputType(InputType.TYPE_CLASS_TEXT | 
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    confirmPwdToggle.setImageResource(R.drawable.eye_close);
                } else {
                    confirmPwdVisible = true;
                    confirmPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    confirmPwdToggle.setImageResource(R.drawable.eye_open);
                }
            }
        });

        // The checks run in order: the old password must match the one saved in settings, the new
        // and confirm fields must be equal, and the new password must pass the format check. The
        // first failure shows its toast and stops.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String oldPwdStr = oldPwd.getText().toString();
                String newPwdStr = newPwd.getText().toString();
                String confirmPwdStr = confirmPwd.getText().toString();
                if (! oldPwdStr.equals(AppSettings.getInstance(ChannelActivity.this).getPassword())) {
                    AppUtils.showToast(ChannelActivity.this, R.string.wrong_old_pwd);
                    return;
                }

                if (! newPwdStr.equals(confirmPwdStr)) {
                    AppUtils.showToast(ChannelActivity.this, R.string.different_pwd);
                    return;
                }

                if (! AppUtils.isValidPassword(newPwdStr)) {
                    AppUtils.showToast(ChannelActivity.this, R.string.password_bad_format);
                    return;
                }

                if (service == null) {
                    return;
                }

                // The saved password is updated only if changePassword returned without throwing.
                // An exception shows a failure toast and leaves the stored value unchanged. When
                // not connected, nothing happens.
                if (service.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED) {
                    try {
                    	service.changePassword(newPwdStr);
                    	AppSettings.getInstance(ChannelActivity.this).setPassword(newPwdStr);
                    } catch (Exception ex) {
                    	ex.printStackTrace();
                        AppUtils.showToast(ChannelActivity.this, "操作失败，请重试");
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void startSearchChannel(){
        startActivity(new Intent(this, SearchChannel.class));
    }

    /**
     * The device scan screen is opened only on API 18 or later; older versions get a toast
     * instead.
     */
    private void openBluetoothScan(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startActivity(new Intent(this, DeviceScanActivity.class));
        }else{
            AppUtils.showToast(this, "蓝牙外设只支持Android 4.3及以上版本");
        }
    }

    /**
     * Shows the user's id, nick and avatar, plus a QR code other clients can scan to send a
     * contact request. If the service is not bound yet, it tries to bind and shows the dialog with
     * its layout defaults.
     */
    private void showAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.account, null);

        builder.setTitle(R.string.account);
        builder.setView(view);

        LinearLayout countLayout = (LinearLayout)view.findViewById(R.id.ll_count);
        countLayout.setOnClickListener(this);

        myAvatarView = (ImageView)view.findViewById(R.id.iv_my_avatar);
        TextView myIdView = (TextView)view.findViewById(R.id.tv_my_id);
        myNickView = (TextView)view.findViewById(R.id.tv_my_nick);
        if (service == null) {
            bindService(serviceIntent, serviceConnection, 0);
        } else {
            User user = service.getCurrentUser();
            Bitmap avatar = null;
            if (user != null) {
                // A user with no avatar bytes gets the default avatar decoded from resources, so
                // the QR generator always receives a bitmap as its centre image.
                if (user.avatar == null) {
                    avatar = BitmapFactory.decodeResource(getResources(), R.drawable.ic_default_avatar);
                } else {
                    avatar = BitmapFactory.decodeByteArray(user.avatar, 0, user.avatar.length);
                }
                myAvatarView.setImageBitmap(avatar);
                myIdView.setText(getString(R.string.myid, user.name));
                myNickView.setText(getString(R.string.mynick, user.nick));
            // QR content is "type;nick;id", type 1 marks a contact
            String content = "1;"+user.nick+";"+String.valueOf(user.iId);
            Bitmap qrBitmap = null;
            try {
                // A 200x200 code is generated with the avatar drawn into it. On a WriterException
                // the view is given a null bitmap and shows no code.
                qrBitmap = com.yzq.zxinglibrary.encode.CodeCreator.createQRCode(content,200,200,avatar);
            } catch (WriterException e) {
                e.printStackTrace();
            }
            ImageView myQrCodeView = (ImageView)view.findViewById(R.id.iv_my_qrcode);
            myQrCodeView.setImageBitmap(qrBitmap);
            }
        }

        builder.setPositiveButton(R.string.ok, null);
        accountDialog = builder.show();
    }

    /**
     * If the service is unbound, it only tries to bind, and the user must open the dialog again.
     * When disconnected, nothing is shown. Otherwise the dialog lets the user search by user id
     * and send a contact request for the result.
     */
    private void showAddContactDialog(){
        if (service == null) {
            bindService(serviceIntent, serviceConnection, 0);
        } else {
            if (service.getConnectionState() == ConnState.CONNECTION_STATE_DISCONNECTED) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.add_contact);
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.add_contact, null);
            builder.setView(view);
            searchedAvatarView = (CircleImageView) view.findViewById(R.id.civ_searched_user_avatar);
            searchedNickView = (TextView)view.findViewById(R.id.tv_searched_user_nick);
            searchedIdView = (TextView)view.findViewById(R.id.tv_searched_user_id);
            addContactButton = (Button)view.findViewById(R.id.btn_add_contact);

            addContactButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != searchedUser) {
                        // Applying to yourself is refused. Any other result sends the request and
                        // confirms it with a toast; there is no check here for an existing
                        // contact.
                        if (searchedUser.iId == service.getCurrentUser().iId) {
                            AppUtils.showToast(ChannelActivity.this, getString(R.string.cant_add_yourself));
                        } else {
                            service.applyContact(true, searchedUser.iId);
                            AppUtils.showToast(ChannelActivity.this, R.string.apply_sent);
                        }
                    }
                }
            });

            final EditText searchContactInput = (EditText) view.findViewById(R.id.et_search_contact);
            ImageButton ibSearch = (ImageButton) view.findViewById(R.id.ib_search_contact);
            ibSearch.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A valid id hides the previous result and clears searchedUser before the
                    // search is sent, so the add button cannot act on an outdated user;
                    // onUserSearched shows the new one.
                    String searchStr = searchContactInput.getText().toString();
                    if (AppUtils.isValidUserId(searchStr)) {

                        searchedAvatarView.setVisibility(View.INVISIBLE);
                        searchedNickView.setVisibility(View.INVISIBLE);
                        searchedIdView.setVisibility(View.INVISIBLE);
                        addContactButton.setVisibility(View.INVISIBLE);
                        searchedUser = null;
                        service.searchUser(searchStr);
                    } else {
                        AppUtils.showToast(ChannelActivity.this, R.string.userid_bad_format);
                    }

                }
            });

            builder.setNegativeButton(R.string.close, null);
            builder.show();
        }
    }
    private void startQrScan() {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, REQUEST_SCAN_QRCODE);
    }
    /**
     * Each row toggles one setting and updates its checkbox image straight away. Float window and
     * headset key are stored by the service, auto-launch by AppSettings, and the volume boost is
     * sent on every seek bar change. It requires a bound service.
     */
    private void showSettings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.settings, null);

        builder.setTitle(R.string.settings);
        builder.setView(view);

        final ImageView floatButtonIcon = (ImageView) view.findViewById(R.id.iv_float_btn);
        boolean showFloatBtn = service.getFloatWindow();
        if (showFloatBtn) {
            floatButtonIcon.setImageResource(R.drawable.checkbox_on);
        } else {
            floatButtonIcon.setImageResource(R.drawable.checkbox_off);
        }

        LinearLayout floatButtonLayout = (LinearLayout)view.findViewById(R.id.ll_float_btn);
        floatButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean showOn;
                // The new value comes from the service's current setting rather than the icon, so
                // the toggle stays correct even if something else changed the setting.
                if (! service.getFloatWindow()) {
                    showOn = true;
                } else {
                    showOn = false;
                }

                service.setFloatWindow(showOn);
                floatButtonIcon.setImageResource(showOn ? R.drawable.checkbox_on : R.drawable.checkbox_off);
                
                // Turning the float button on only shows a toast asking the user to grant the
                // overlay permission; nothing here requests that permission.
                if (showOn) {
                    AppUtils.showToast(ChannelActivity.this, R.string.confirm_float_permission);
                }
            }
        });

        final ImageView autoLaunchIcon = (ImageView)view.findViewById(R.id.iv_auto_launch);
        boolean autolaunch = AppSettings.getInstance(this).isAutoLaunch();
        if (autolaunch) {
            autoLaunchIcon.setImageResource(R.drawable.checkbox_on);

        } else {
            autoLaunchIcon.setImageResource(R.drawable.checkbox_off);

        }

        LinearLayout autoLaunchLayout = (LinearLayout)view.findViewById(R.id.ll_auto_launch);
        autoLaunchLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean autolaunch;
                if (AppSettings.getInstance(ChannelActivity.this).isAutoLaunch()) {
                    autolaunch = false;
                } else {
                    autolaunch = true;
                }

                AppSettings.getInstance(ChannelActivity.this).setAutoLaunch(autolaunch);
                autoLaunchIcon.setImageResource(autolaunch ? R.drawable.checkbox_on : R.drawable.checkbox_off);
            }
        });

        final ImageView headsetKeyIcon = (ImageView) view.findViewById(R.id.iv_headset_key);
        boolean supportHeadsetKey = service.getSupportHeadsetKey();
        headsetKeyIcon.setImageResource(supportHeadsetKey ? R.drawable.checkbox_on : R.drawable.checkbox_off);

        LinearLayout headsetKeyLayout = (LinearLayout)view.findViewById(R.id.ll_headset_key);
        headsetKeyLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean on;
                if (! service.getSupportHeadsetKey()) {
                    on = true;
                } else {
                    on = false;
                }

                service.setSupportHeadsetKey(on);
                headsetKeyIcon.setImageResource(on ? R.drawable.checkbox_on : R.drawable.checkbox_off);
            }
        });

        ImageView headsetHelpIcon = (ImageView) view.findViewById(R.id.iv_headset_help);
        headsetHelpIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ChannelActivity.this)
                .setMessage(R.string.headset_help)
                .setPositiveButton(R.string.ok, null)
                .show();
            }
        });

        // The boost is applied on every progress change while dragging, not only when the thumb is
        // released.
        SeekBar volumeBar = (SeekBar) view.findViewById(R.id.sb_volume);
        volumeBar.setProgress(service.getVolumeBoost());
        volumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                service.setVolumeBoost(progress);
            }
        });

        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    /**
     * Shows the version name, with rows that start an update check and show the privacy policy.
     */
    private void showAbout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.app_about, null);
        
        TextView version = (TextView)view.findViewById(R.id.tv_about_version);
        version.setText(AppUtils.getVersionName());

        builder.setTitle(R.string.app_name);
        builder.setView(view);

        TextView tvUpdate = (TextView)view.findViewById(R.id.tv_about_update);
        tvUpdate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.checkUpdate(true);
            }
        });

        TextView tvPolicy = (TextView)view.findViewById(R.id.tv_about_policy);
        tvPolicy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showPrivacyPolicy(ChannelActivity.this);
            }
        });

        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    /**
     * The auto-login box writes to settings as soon as it changes, so the choice is kept even if
     * the user then cancels the quit.
     */
    private void showQuitConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.confirm_quit_app, null);

        builder.setTitle(R.string.quit_app);
        builder.setView(view);

        final CheckBox autoLoginBox = (CheckBox)view.findViewById(R.id.cb_auto_login);
        autoLoginBox.setChecked(AppSettings.getInstance(ChannelActivity.this).isAutoLogin());
        autoLoginBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                autoLoginBox.setChecked(isChecked);
                AppSettings.getInstance(ChannelActivity.this).setAutoLogin(isChecked);
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                quitApp();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Quitting first tells the service, sets exiting and releases push-to-talk. When disconnected
     * or still connecting, everything ends at once. Otherwise the disconnect runs on a new thread,
     * and the DISCONNECTED callback finishes the activity because exiting is set.
     */
    private void quitApp() {
        if (service != null) {
            service.appWantQuit();
            exiting = true;
            // before disconnect, we need to stop PTT first.
            service.userPressUp();
            ConnState state = service.getConnectionState();
            if (state == ConnState.CONNECTION_STATE_DISCONNECTED || state == ConnState.CONNECTION_STATE_CONNECTING) {
                finishService();
            } else {
                // disconnect on a worker thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        service.disconnect();
                    }
                }).start();
            }
        } else {
            finishService();
        }
    }

    /**
     * Unbinds only if onCreate's bind succeeded, then stops the service and finishes the activity.
     * Clearing serviceConnection keeps onDestroy from unbinding a second time.
     */
    private void finishService() {
        if (serviceConnection != null) {
            if (serviceBound) {
                unbindService(serviceConnection);
            }
            serviceConnection = null;
        }

        stopService(serviceIntent);
        finish();
    }

    /**
     * An active SCO audio link takes precedence over the headset state. Otherwise a connected
     * headset gets its own image and anything else shows disconnected. The getSupportScoRecording
     * result is not used.
     */
    private void updateHeadsetIcon() {
        if (service != null) {
            int audioState = service.getScoState();
            if (audioState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                headsetIcon.setImageResource(R.drawable.headset_recording);
            } else {
                HeadsetState state = service.getHeadsetState();
                if (state == HeadsetState.HEADSET_CONNECTED) {
                    headsetIcon.setImageResource(R.drawable.headset_connected);
                    service.getSupportScoRecording();
                } else {
                    headsetIcon.setImageResource(R.drawable.headset_disconnected);
                }
            }
        }
    }

    /**
     * Connecting shows the connected image with the scan animation. Disconnected shows the
     * disconnected image and animates only while a BLE scan is running. Connected clears any
     * animation.
     */
    private void updateHandmicIcon() {
        if (service != null) {
            HandmicState state = service.getTargetHandmicState();
            switch (state) {
            case HANDMIC_CONNECTED:
                handmicIcon.setImageResource(R.drawable.handmic_connected);
                handmicIcon.clearAnimation();
                break;
                
            case HANDMIC_CONNECTING:
                handmicIcon.setImageResource(R.drawable.handmic_connected);
                handmicIcon.startAnimation(AppUtils.getScanAnimation());
                break;
                
            case HANDMIC_DISCONNECTED:
                handmicIcon.setImageResource(R.drawable.handmic_disconnected);
                if (service.getIsBleScanning()) {
                    handmicIcon.startAnimation(AppUtils.getScanAnimation());
                } else {
                    handmicIcon.clearAnimation();
                }
                break;
            }
        }
    }

    /**
     * The temporary-talk bar is shown once any contact is selected. Because the flag never resets
     * inside the loop, the last write matches whether any contact is selected. An empty map leaves
     * the bar's visibility as it was.
     */
    private void updateContactSelected() {
        if (service == null) {
            return;
        }

        Map<Integer, Contact> contacts = service.getContacts();
        if (contacts == null) {
            return;
        }

        boolean someSelected = false;
        for (Contact contact : contacts.values()) {
        	if (contact.selected) {
                someSelected = true;
            }

            tmpTalkLayout.setVisibility(someSelected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The badge is hidden first and shown only when at least one pending contact request exists,
     * so a null service or a null or empty map leaves it hidden.
     */
    private void updateNewApplyBadge() {
        ImageView newApply = (ImageView)findViewById(R.id.iv_tab_new_apply);
        newApply.setVisibility(View.GONE);

        if (service == null) {
            return;
        }

        Map<Integer, Contact> reqs = service.getPendingContacts();
        if (reqs != null) {
            if (reqs.size() > 0) {
                newApply.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reuses optionsDialog, so its items dismiss this dialog after starting the album pick or
     * camera capture.
     */
    private void showSetAvatar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.set_avatar, null);

        builder.setTitle(R.string.set_avatar);
        builder.setView(view);

        TextView tvFromAlbum = (TextView) view.findViewById(R.id.tv_from_album);
        tvFromAlbum.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pickAlbum();
                optionsDialog.dismiss();
            }
        });

        TextView tvFromCam = (TextView) view.findViewById(R.id.tv_from_camera);
        tvFromCam.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                takePhoto();
                optionsDialog.dismiss();
            }
        });

        optionsDialog = builder.show();
    }

    /**
     * On API 23 and later, a missing storage permission is requested and the pick is abandoned;
     * the user has to choose the album again after granting it.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void pickAlbum() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                ArrayList<String> permissions = new ArrayList<String>();
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_CODE_STARTUP);
                return;
            }
        }

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE_FROM_ALBUM);
    }

    /**
     * Capture requires a connection. On API 23 and later, storage and then camera permission are
     * requested one at a time, and each request ends this call. The photo is written to a fixed
     * temporary file that onActivityResult passes on to the crop step.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void takePhoto() {
        if (service.getConnectionState() != ConnState.CONNECTION_STATE_CONNECTED) {
            AppUtils.showToast(this, R.string.please_connect_server);
            return;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    ArrayList<String> permissions = new ArrayList<String>();
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_CODE_STARTUP);
                    return;
                }

                if (checkSelfPermission(Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED) {
                    ArrayList<String> permissions = new ArrayList<String>();
                    permissions.add(Manifest.permission.CAMERA);
                    requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_CODE_STARTUP);
                    return;
                }
            }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (isSdCardMounted()) {
                File file = new File(AppUtils.getStorageDir() + "trueptt_tmp_avatar.jpg");
                String dir = AppUtils.makeParentDir(file);
                // The camera is launched only when storage is mounted and the directory could be
                // prepared; otherwise the tap has no visible effect.
                if ((dir != null) && (dir.length() > 0)) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                    startActivityForResult(intent, REQUEST_SET_AVATAR_FROM_CAMERA);
                }
            }
        }
    }

    private boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * A current channel with a non-zero id shows its id, name and member count. A missing channel
     * or id 0 shows id 0 with the idle label. The talker line is refreshed in both cases.
     */
    private void updateCurrentChannel() {
        if (service == null) {
            return;
        }

        Channel channel = service.getCurrentChannel();
        if (channel != null && channel.id != 0) {
            currentChannelIdView.setText(getString(R.string.current_chan_id, channel.id));
            currentChannelNameView.setText(getString(R.string.current_chan_name, channel.name, channel.userCount));
        } else {
            currentChannelIdView.setText(getString(R.string.current_chan_id, 0));
            currentChannelNameView.setText(getString(R.string.current_chan_name, getString(R.string.idle), 0));
        }

        updateCurrentTalker();
    }

    /**
     * Creates a channel from a validated name and an optional password; an empty password skips
     * the password format check. The request is sent only while connected. It needs a bound
     * service.
     */
    public void showCreateChannel() {
        if (service.getConnectionState() == ConnState.CONNECTION_STATE_DISCONNECTED) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.create_channel, null);
        builder.setView(view);

        final EditText channelNameInput = (EditText) view.findViewById(R.id.et_channel_name);
        final EditText channelPwdInput = (EditText) view.findViewById(R.id.et_channel_pwd1);
        final ImageView searchableIcon = (ImageView) view.findViewById(R.id.iv_searchable_chan);
        searchableFlag = false;
        LinearLayout searchableLayout = (LinearLayout)view.findViewById(R.id.ll_searchable_chan);
        searchableLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchableFlag = !searchableFlag;

                searchableIcon.setImageResource(searchableFlag ? R.drawable.checkbox_on : R.drawable.checkbox_off);
            }
        });

        builder.setTitle(R.string.create_channel);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String channelName = channelNameInput.getText().toString();
                String channelPwd = channelPwdInput.getText().toString();
                if (! AppUtils.isValidChannelName(channelName)) {
                    AppUtils.showToast(ChannelActivity.this, R.string.channel_name_bad_format);
                    return;
                }
                if (channelPwdInput.length() != 0) {
                    if (! AppUtils.isValidChannelPassword(channelPwd)) {
                        AppUtils.showToast(ChannelActivity.this, R.string.channel_pwd_bad_format);
                        return;
                    }
                }

                if (service == null) {
                    return;
                }

                if (service.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED) {
                    service.createChannel(channelName, channelPwd, null, searchableFlag, false);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

	@Override
	public void onScreenChanged(int screenIndex) {
		TranslateAnimation ta = null;
		switch (screenIndex) {
		case 0:
			// from channel.
			if (currentScreen == 1) {
				ta = new TranslateAnimation(tabIndicatorEnd, tabIndicatorStart, 0, 0);
			}
			break;

		case 1:
			// from contact.
			if (currentScreen == 0) {
				ta = new TranslateAnimation(tabIndicatorStart, tabIndicatorEnd, 0, 0);
			}
			break;
		}

		currentScreen = screenIndex;
		if (ta != null) {
			ta.setFillAfter(true);
			ta.setDuration(100);
			tabBackground.startAnimation(ta);
		}

		if (service != null) {
			service.recordScreen(currentScreen);
		}
	}

	/**
	 * An unbound service only triggers a bind attempt. When disconnected, nothing happens.
	 * Otherwise the join dialog opens, pre-filled with channelId when one is given, for example
	 * from a scanned code.
	 */
	public void showJoinChannel(String channelId) {
		if (service == null) {
			bindService(serviceIntent, serviceConnection, 0);
		} else {
			if (service.getConnectionState() == ConnState.CONNECTION_STATE_DISCONNECTED) {
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.join_channel);
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.join_channel, null);
			builder.setView(view);

			final EditText idInput = (EditText) view
					.findViewById(R.id.et_join_channel_id);
			if (null != channelId) {
				idInput.setText(channelId);
			}
			final EditText pwdInput = (EditText) view
					.findViewById(R.id.et_join_channel_pwd);
			Button join = (Button) view.findViewById(R.id.btn_join_custom_chan);
			join.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					String idInputStr = idInput.getText().toString();
					String pwdInputStr = pwdInput.getText().toString();
					// Checks run in order: channel id format, then password format when one was
					// typed, then connection. Only when all pass is the id parsed and joined. The
					// dialog is dismissed after every tap, whatever the outcome.
					if (!AppUtils.isValidChannelId(idInputStr)) {
						AppUtils.showToast(ChannelActivity.this, R.string.channel_id_bad_format);
					} else if (pwdInput.length() != 0 && !AppUtils.isValidChannelPassword(pwdInputStr)) {
						AppUtils.showToast(ChannelActivity.this, R.string.channel_pwd_bad_format);
					} else if (service != null
							&& service.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED) {
						service.joinChannel(Integer.parseInt(idInputStr), pwdInputStr);
					}

					if (joinDialog != null) {
						joinDialog.dismiss();
					}
				}
			});

			builder.setNegativeButton(R.string.close, null);

			joinDialog = builder.show();
		}
	}

    /**
     * Updates the account dialog's avatar and nick from the current user. This does nothing until
     * that dialog has been opened, because the views are assigned there.
     */
    public void refreshMyAvatar() {
        if (service != null) {
            User user = service.getCurrentUser();
            if (user != null) {
                if (myAvatarView != null && myNickView != null) {
                    if (user.avatar == null) {
                        myAvatarView.setImageResource(R.drawable.ic_default_avatar);
                    } else {
                        Bitmap avatar = BitmapFactory.decodeByteArray(user.avatar, 0, user.avatar.length);
                        myAvatarView.setImageBitmap(avatar);
                    }
                    myNickView.setText(getString(R.string.mynick, user.nick));
                }
            }
        }
    }

    /**
     * On API 23 and later, collects storage, camera and microphone permissions that are missing
     * and have no pending rationale, and requests them together under the startup code.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void requestStartupPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<String>();
            checkPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            checkPermission(permissions, Manifest.permission.CAMERA);
            checkPermission(permissions, Manifest.permission.RECORD_AUDIO);

            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_CODE_STARTUP);
            }
        }
        return;
    }

    /**
     * Album results need a resolvable file path before cropping. Camera results are cropped from
     * the fixed capture file only when RESULT_OK and storage is mounted. A successful crop is read
     * from the fixed crop file and sent as the avatar. Scanner results are parsed as
     * "type;nick;id".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	       if (requestCode == REQUEST_PICK_IMAGE_FROM_ALBUM) {
	            if (data != null) {
	                String outputAvatarPath = getPathFromIntent(data);
	                if (outputAvatarPath != null) {
	                    cropAvatar(outputAvatarPath);
	                }
	            }
	        } else if (requestCode == REQUEST_SET_AVATAR_FROM_CAMERA) {
	            if (resultCode == RESULT_OK) {
	                if (isSdCardMounted()) {
	                    String outputPath = AppUtils.getStorageDir() + "trueptt_tmp_avatar.jpg";
	                    cropAvatar(outputPath);
	                } else {
	                    AppUtils.showToast(this, R.string.no_sdcard);
	                }
	            }
	        } else if (requestCode == REQUEST_CROP_AVATAR && resultCode == RESULT_OK) {
	            // The crop result is read back from the fixed file and sent as raw bytes. A read
	            // failure is only logged; a cancelled crop sends nothing.
	            if (service != null && service.getCurrentUser() != null) {
	                Uri uri = Uri.fromFile(new File(AppUtils.getStorageDir() + "trueptt_tmp_crop_avatar.jpg"));
	                InputStream is = null;
	                try {
	                    is = getContentResolver().openInputStream(uri);
	                    ByteString avatarData = ByteString.copyFrom(readAll(is));
	                    service.setAvatar(avatarData);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            } else {
	                AppUtils.showToast(this, "设置失败，请重试");
	            }
	        } else if (requestCode == REQUEST_SCAN_QRCODE) {
	            if (resultCode == RESULT_OK) {
	                if (data != null) {
	                    String content = data.getStringExtra(DECODED_CONTENT_KEY);
	                    if (content != null) {
	                        // With limit 0, trailing empty fields are dropped, and only exactly
	                        // three fields are handled. For example, "1;abc;1234" gives type "1",
	                        // nick "abc" and id 1234, while "1;abc;" yields two fields and is
	                        // ignored.
	                        String[] parts = content.split(";",0);
	                        if (parts.length == 3) {
	                            String type = parts[0];
	                            String nick = parts[1];
	                            // The third field must be decimal digits within int range; a code
	                            // whose third field is anything else is ignored.
	                            int id;
	                            try {
	                                id = Integer.parseInt(parts[2]);
	                            } catch (NumberFormatException e) {
	                                return;
	                            }
	                            if (type != null) {
	                                if (type.equals("1")) {
	                                    new AlertDialog.Builder(this)
	                                            .setTitle(getString(R.string.notif))
	                                            .setMessage(getString(R.string.add) + " " + nick + " " + getString(R.string.as_contact))
	                                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	                                                @Override
	                                                public void onClick(DialogInterface dialog, int which) {
	                                                    service.applyContact(true, id);
	                                                    AppUtils.showToast(ChannelActivity.this,getString(R.string.apply_sent));
	                                                }
	                                            }).setNegativeButton(getString(R.string.cancel), null).show();
	                                } else if (type.equals("0")){
	                                    // Type "0" opens the join dialog with the scanned id
	                                    // pre-filled; any other type is ignored.
	                                    showJoinChannel(String.valueOf(id));
	                                }
	                            }
	                        }
	                    }
	                }
	            }
	        }
	        super.onActivityResult(requestCode, resultCode, data);
	}
   /**
    * Handles every view registered with this activity as its listener. Several branches call the
    * service without a null check, so they assume binding has completed.
    */
   @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.tv_debug:
            String debugString = service.getDebug();
            EditText et = new EditText(this);
            et.setText(debugString);
            et.setTextSize(12f);
            new AlertDialog.Builder(this).setView(et)
                    .setPositiveButton(getString(R.string.close), null).show();
            break;
        case R.id.iv_voice_switch:
            if (service != null) {
                service.toggleVoiceOn();
                boolean voiceOn = service.getVoiceOn();
                voiceSwitchIcon.setImageResource(voiceOn ? R.drawable.voice_on : R.drawable.voice_off);
            }
            break;
        case R.id.iv_busy_state:
            if (service != null) {
                service.switchBusyState();
            }
            break;
        case R.id.iv_handmic:
            openBluetoothScan();
            break;
        case R.id.iv_headset:
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case R.id.ll_tab_contact:
            screenScroll.setToScreen(0);
            break;
        case R.id.ll_tab_channel:
            screenScroll.setToScreen(1);
            break;
        // The first tap while in a channel leaves it by entering channel 0. Only when not
        // connected or already idle does the tap fall through to the quit confirmation.
        case R.id.iv_leave:
            // leave current channel.
            if (service != null && service.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED) {
                Channel channel = service.getCurrentChannel();
                if (channel != null && channel.id != 0) {
                    service.enterChannel(0);
                    break;
                }
            }
            // if we have reach here, then we are ready to quit app.
            showQuitConfirm();
            break;
        case R.id.tv_cancel_tmp:
            service.cancelSelect();
            break;
        // Builds a comma-separated id list from the selected contacts plus the user's own id. For
        // example, "12,34" becomes "12,34,56" for own id 56. It then creates a temporary channel
        // and shows page 1. The selection is cleared whether or not a channel was created.
        case R.id.tv_tmp_talk:
            if (service != null && service.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED) {
                String selectedIds = service.getSelects();
                if(selectedIds.length()>0){
                    selectedIds = selectedIds + ",";
                    selectedIds += service.getCurrentUser().iId;
                    service.createChannel("","",selectedIds,false,true);
                    screenScroll.setToScreen(1);
                }
            }
            service.cancelSelect();
            break;
        // The positions in the switch follow the order of addItem, so adding or reordering items
        // means updating the switch to match.
        case R.id.iv_add:
            TitlePopup add_popup = new TitlePopup(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            add_popup.addItem(new PopupItem(this, getString(R.string.join_channel), R.drawable.join_channel));
            add_popup.addItem(new PopupItem(this, getString(R.string.search_channel), R.drawable.ic_search));
            add_popup.addItem(new PopupItem(this, getString(R.string.create_channel), R.drawable.create_channel));
            add_popup.addItem(new PopupItem(this, getString(R.string.add_contact), R.drawable.ic_add_contact));
            add_popup.addItem(new PopupItem(this, getString(R.string.scan_qr), R.drawable.ic_scan));
            add_popup.setOnItemSelectListener(new OnItemSelectListener() {
                @Override
                public void onItemSelected(PopupItem item, int position) {
                    switch (position) {
                    case 0:
                        showJoinChannel(null);
                        break;
                    case 1:
                        startSearchChannel();
                        break;
                    case 2:
                        showCreateChannel();
                        break;
                    case 3:
                        showAddContactDialog();
                        break;
                    case 4:
                        startQrScan();
                        break;
                    default:
                        break;
                    }
                }
            });
            add_popup.showAt(view);
            break;
        // The same position-to-action mapping applies to the options popup: account, settings,
        // about and quit.
        case R.id.iv_app_option:
            TitlePopup option_popup = new TitlePopup(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            option_popup.addItem(new PopupItem(this, getString(R.string.account), R.drawable.account));
            option_popup.addItem(new PopupItem(this, getString(R.string.settings), R.drawable.setting));
            option_popup.addItem(new PopupItem(this, getString(R.string.about), R.drawable.about));
            option_popup.addItem(new PopupItem(this, getString(R.string.quit), R.drawable.ic_quit));
            option_popup.setOnItemSelectListener(new OnItemSelectListener() {
                @Override
                public void onItemSelected(PopupItem item, int position) {
                    switch (position) {
                    case 0:
                        showAccountDialog();
                        break;
                    case 1:
                        showSettings();
                        break;
                    case 2:
                        showAbout();
                        break;
                    case 3:
                        showQuitConfirm();
                        break;
                    default:
                        break;
                    }
                }
            });
            option_popup.showAt(view);
            break;
        // Tapping the account row replaces the account dialog with the account options dialog.
        case R.id.ll_count:
            if (null != accountDialog) {
                accountDialog.dismiss();
            }
            showAccountOptions();
            break;
        default:
            break;
        }
    }

    /**
     * The layout and list pages must exist before the connection is created, because
     * onServiceConnected uses them. The service connection callback is delivered later on the main
     * thread, after the rest of this method has assigned the views it updates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);

        initTabBar();
        initTabs();       
        initScreens();
        
        connectionLostView = (TextView) findViewById(R.id.tv_connection_lost);
        connectionLostView.setOnClickListener(this);
        
        currentChannelIdView = (TextView) findViewById(R.id.tv_current_chan_id);
        currentChannelIdView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/lcd.ttf"));
        currentChannelNameView = (TextView) findViewById(R.id.tv_current_chan_name);
        currentTalkerView = (TextView) findViewById(R.id.tv_current_chan_talker);

        serviceIntent = new Intent(this, InterpttService.class);
        // The service is started explicitly only when not already running, so binding with flags 0
        // does not create it and it outlives this activity's binding.
        if (! AppUtils.isServiceRunning(this, "com.belletor.pttlib.service.InterpttService")) {
            startService(serviceIntent);
        }

        createServiceConnection();
        serviceBound = bindService(serviceIntent, serviceConnection, 0);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ImageView leaveIcon = (ImageView) findViewById(R.id.iv_leave);
        leaveIcon.setOnClickListener(this);
        
        voiceSwitchIcon = (ImageView) findViewById(R.id.iv_voice_switch);
        voiceSwitchIcon.setOnClickListener(this);

        ImageView addIcon = (ImageView) findViewById(R.id.iv_add);
        addIcon.setOnClickListener(this);

        ImageView optionsIcon = (ImageView) findViewById(R.id.iv_app_option);
        optionsIcon.setOnClickListener(this);

        debugView = (TextView) findViewById(R.id.tv_debug);

        pttTimerView = (TextView) findViewById(R.id.tv_ptt_timer);
        
        pttIcon = (ImageView) findViewById(R.id.iv_ptt);
        pttCircleIcon = (ImageView) findViewById(R.id.iv_ptt_circle);
        FrameLayout ptt = (FrameLayout)findViewById(R.id.fl_ptt);
        // Press starts talking and release or cancel stops it. On API 23 and later, a press
        // without audio permission requests it instead of talking. Returning true keeps the touch
        // stream coming to this listener, so the up or cancel event is received.
        ptt.setOnTouchListener(new View.OnTouchListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (service == null) {
                    return false;
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                                PackageManager.PERMISSION_GRANTED) {
                            ArrayList<String> permissions = new ArrayList<String>();
                            permissions.add(Manifest.permission.RECORD_AUDIO);
                            requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_CODE_STARTUP);
                        } else {
                            service.userPressDown(false);
                        }
                    } else {
                        service.userPressDown(false);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    service.userPressUp();
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    service.userPressUp();
                }

                return true;
            }
        });

        tmpTalkView = (TextView)findViewById(R.id.tv_tmp_talk);
        tmpTalkView.setOnClickListener(this);
        cancelTmpView = (TextView)findViewById(R.id.tv_cancel_tmp);
        cancelTmpView.setOnClickListener(this);
        tmpTalkLayout = (LinearLayout)findViewById(R.id.ll_tmp_talk);

        volumeIcon = (ImageView) findViewById(R.id.iv_volume);

        headsetIcon = (ImageView)findViewById(R.id.iv_headset);
        headsetIcon.setOnClickListener(this);
        handmicIcon = (ImageView)findViewById(R.id.iv_handmic);
        handmicIcon.setOnClickListener(this);
        busyStateIcon = (ImageView) findViewById(R.id.iv_busy_state);
        busyStateIcon.setOnClickListener(this);

        requestStartupPermissions();
    }

    /**
     * Unsubscribes and unbinds only when a service is bound and unbinds only if the bind
     * succeeded, leaving the service running so talking can continue without this screen.
     */
    @Override
    protected void onDestroy() {
        if (service != null) {
            service.unregisterObserver(serviceObserver);
            if (serviceConnection != null) {
                if (serviceBound) {
                    unbindService(serviceConnection);
                }

                serviceConnection = null;
            }

            service = null;
        }

        super.onDestroy();
    }

    /**
     * Back cancels an active contact selection instead of leaving. Any non-back key equal to the
     * configured PTT key code starts talking; a code of 0 means no key is configured.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean selecting = false;
            if (service != null) {
                selecting = service.isSelectingContact();
            }

            if (selecting) {
                service.cancelSelect();
                return true;
            }
        } else if (service != null) {
            int pttKeyCode = service.getPttKeycode();
            if (pttKeyCode != 0 && pttKeyCode == keyCode) {
                if (service != null) {
                    service.userPressDown(false);
                }
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releasing the configured PTT key stops talking. The key is consumed after passing the event
     * to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (service != null) {
            int pttKeyCode = service.getPttKeycode();
            if (pttKeyCode != 0 && pttKeyCode == keyCode) {
                service.userPressUp();
                super.onKeyUp(keyCode, event);
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Reports the activity as hidden unless a quit is in progress.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (service != null) {
            if (! exiting) {
                service.activityShowing(false);
            }
        }
    }

    /**
     * Starts from all three permissions marked granted and overwrites them with the actual
     * results. Only permissions included in this request can therefore trigger their warning
     * toast. An empty result array, as when the request is interrupted, shows none.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
        case REQUEST_CODE_STARTUP:
            HashMap<String, Integer> perms = new HashMap<String, Integer>();
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);

            for (int i = 0; i < permissions.length; i++) {
                perms.put(permissions[i], grantResults[i]);
            }

            if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showToast(this, R.string.need_pic_permission);
            }

            if (perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showToast(this, R.string.need_cam_permission);
            }

            if (perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showToast(this, R.string.need_mic_permission);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
    }

    /**
     * Marks the activity visible again and resynchronises the voice toggle icon, which may have
     * changed while the screen was hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (service != null) {
            service.activityShowing(true);
            boolean voiceOn = service.getVoiceOn();
            voiceSwitchIcon.setImageResource(voiceOn ? R.drawable.voice_on : R.drawable.voice_off);
        }
    }
}
