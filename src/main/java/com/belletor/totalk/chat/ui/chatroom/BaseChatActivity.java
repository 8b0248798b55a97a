/*
 * Runs a channel chat screen: it binds to the local InterpttService, wires up the input bar, and
 * turns camera, gallery and video results into messages sent on the service's current channel.
 * onCreate reads the channel id, inflates the layout and calls initViews. It then binds the
 * service with flags 0, which does not create the service if it is not already running. Once
 * connected, the service is stored, the subclass hook onServiceReady runs, the title is set, the
 * remaining listeners are attached and the subclass loads the first page. Images are downsampled
 * on decode and re-encoded as JPEG until they are near 100 KB, while videos are read whole and
 * sent after the user confirms a dialog. Subclasses supply loadPage and onServiceReady and share
 * the public paging fields and message lists.
 */
package com.belletor.totalk.chat.ui.chatroom;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.ByteString;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.totalk.R;
import com.belletor.totalk.chat.ChatHelper;
import com.belletor.totalk.chat.ChatViewHelper;
import com.belletor.totalk.chat.ui.CameraActivity;
import com.belletor.totalk.chat.widget.pulltorefresh.PullToRefreshLayout;
import com.belletor.totalk.utils.AppUtils;
import com.belletor.totalk.utils.photopicker.PhotoPickerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseChatActivity extends Activity {
    public PullToRefreshLayout pullToRefreshLayout;
    public View tongbaoLayout;
    public EditText messageEdit;
    public ImageView moreButton;
    public ImageView voiceButton;
    public LinearLayout bottomPanel;
    protected TextView chatTitle;
    protected LinearLayout pttLayout;
    protected FrameLayout pttFrame;
    protected ImageView sendButton;
    private ImageView backButton;
    private LinearLayout cameraGroup; // 拍照
    private LinearLayout videoGroup; // 摄像
    private LinearLayout albumGroup; // 相册

    private ImageView pttCircleImage;
    private ImageView pttImage;
    /**
     * Read only by loadPageAsync, which starts no load while this is true; no code in this class
     * sets it.
     */
    public boolean isLoading = false;
    public int navigationBarHeight = 0;
    public int loadedCount;
    public int keyboardOffset = 0;
    public InterpttService service;
    public List<ChatMessageBean> messages = new ArrayList<>();
    /**
     * Filled from service.getDBPages(pageSize, chanId) when the service connects, before the first
     * loadPage.
     */
    public int pageCount = 0;
    public int pageSize = 10;
    public List<ChatMessageBean> pendingMessages = new ArrayList<>();
    /**
     * These three distinct codes route onActivityResult to the capture-image, picker and video
     * handlers.
     */
    private static int captureImageRequest = 0;
    private static int pickImageRequest = 1;
    private static int captureVideoRequest = 2;

    private Intent serviceIntent = null;
    /**
     * Holds the return value of bindService; onDestroy unbinds only when this is true.
     */
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = null;

    /**
     * Taken from the "chan_id" launch extra and used for paging; getInt gives 0 when the key is
     * absent.
     */
    protected int chanId = 0;
    private String channelName = "";
    /**
     * Holds the most recent non-empty path returned by the video screen and stays empty until one
     * arrives.
     */
    private String videoPath = "";

    /**
     * Encodes once at quality 100, then retries from 90 down to 0 in steps of 10 while the result
     * is over 100 KB. Integer division means anything under 101 * 1024 = 103424 bytes passes; a
     * 103000-byte result is accepted. Returns null only for a null bitmap.
     */
    public static ByteArrayOutputStream compressBitmap(Bitmap image) {
        if (image == null)
            return null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, os);
        int quality = 90;
        // At most ten retries run (quality 90, 80, …, 0); if quality 0 is still over the limit,
        // that last encoding is returned as it is.
        while (os.toByteArray().length / 1024 > 100 && quality >= 0) {
            os.reset();
            image.compress(Bitmap.CompressFormat.JPEG, quality, os);
            quality = quality - 10;
        }
        return os;
    }

    /**
     * Decodes in two passes: the first reads only the size, and the second decodes with a sample
     * size chosen so that a landscape width nears 600 or a portrait height nears 1024. For
     * example, 4000x3000 gives (int)(4000/600) = 6, 1500x3000 gives (int)(3000/1024) = 2, and a
     * square image matches neither branch and keeps 1. When decoding fails the bitmap is null, so
     * the result is null.
     */
    public static ByteArrayOutputStream compressImageFile(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;// 设置成了true,不占用内存，只获取bitmap宽高
        BitmapFactory.decodeFile(filePath, options);// 此时返回的bitmap为null
        int ratio = 1;
        if (options.outWidth > options.outHeight && options.outWidth > 600f) {
            ratio = (int) (options.outWidth / 600f);
        } else if (options.outWidth < options.outHeight && options.outHeight > 1024f) {
            ratio = (int) (options.outHeight / 1024f);
        }
        // Keeps inSampleSize at least 1 so the second decode never gets a zero or negative factor.
        if (ratio <= 0) {
            ratio = 1;
        }
        options.inSampleSize = ratio;
        options.inJustDecodeBounds = false;
        Bitmap image = BitmapFactory.decodeFile(filePath, options);

        return compressBitmap(image);
    }

    /**
     * Deliberately does nothing, so calls to setTitle leave the screen unchanged; the visible
     * title is chatTitle, set when the service connects.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    /**
     * Compresses each path in the picker's "picker_result" list and sends it as an image on the
     * current channel. A path that decodes to nothing shows a toast and is skipped, and the
     * remaining images are still sent.
     */
    private void sendPickedImages(Intent photoData) {
        if (photoData != null && service != null && service.getCurrentUser() != null && service.getCurrentChannel() != null) {
            ArrayList<String> result = photoData.getStringArrayListExtra("picker_result");
            for (String path : result) {
                ByteArrayOutputStream os = compressImageFile(path);
                if (os == null) {
                    AppUtils.showTextToast(this, "Image not supported");
                    continue;
                }
                byte[] bytes = os.toByteArray();
                ByteString bs = ByteString.copyFrom(bytes);
                service.sendImageMessage(service.getCurrentChannel().id, bs);
            }
        } else {
            // Reached when the intent, service, user or channel is missing; only the offline case
            // (or no service) shows a message.
            if (service == null || service.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                AppUtils.showToast(BaseChatActivity.this, R.string.offline);
                return;
            }
        }
    }

    /**
     * Returns true when the permission is already granted or a rationale should be shown, and in
     * both cases leaves the list alone; otherwise it adds the permission and returns false.
     * Permissions that need a rationale are therefore not requested by the batch caller, which
     * ignores the return value.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermissionIfMissing(ArrayList<String> permissions, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            } else {
                permissions.add(permission);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads the whole file into one array sized from File.length(); null when it cannot be read
     * whole.
     */
    private byte[] readFileBytes(File file) {
        // The size is taken once before reading; if the file shrinks meanwhile, read reaches end
        // early and the method returns null, and if it grows, only the first size bytes are read.
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        int offset = 0;
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        // A single read may fill less than asked, so the offset advances until the array is full.
        // For example, a 5000-byte file may arrive as 4096 and then 904 bytes. An early end of
        // stream or an exception stops the loop with the array short, which yields null.
        while (offset != bytes.length) {
            try {
                int count = is.read(bytes, offset, bytes.length - offset);
                if (count < 0) {
                    break;
                }
                offset += count;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        try {
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return offset == bytes.length ? bytes : null;
    }


    /**
     * Looks up the views and attaches listeners for the text box, the three media groups, send and
     * back. The media and send handlers read the service field at click time. The panel toggles
     * for voice, more and text clicks are attached later in bindListeners, after the service
     * connects.
     */
    protected void initViews() {
        pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.content_lv);
        tongbaoLayout = findViewById(R.id.layout_tongbao_rl);

        messageEdit = (EditText) findViewById(R.id.mess_et);
        MessageTextWatcher mTextWatcher = new MessageTextWatcher();
        messageEdit.addTextChangedListener(mTextWatcher);
        // Gaining focus hides both the PTT panel and the more panel, so the keyboard is the only
        // input area showing.
        messageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pttLayout.setVisibility(View.GONE);
                    bottomPanel.setVisibility(View.GONE);
                    voiceButton.setBackgroundResource(R.drawable.voice_btn_normal);
                }
            }
        });

        moreButton = (ImageView) findViewById(R.id.mess_iv);
        voiceButton = (ImageView) findViewById(R.id.voice_iv);

        pttLayout = (LinearLayout) findViewById(R.id.ll_ptt_chat);
        pttFrame = (FrameLayout) findViewById(R.id.fl_ptt_chat);
        pttCircleImage = (ImageView) findViewById(R.id.iv_ptt_circle_chat);
        pttImage = (ImageView) findViewById(R.id.iv_ptt_chat);
        bottomPanel = (LinearLayout) findViewById(R.id.bottom_view);

        cameraGroup = (LinearLayout) findViewById(R.id.camera_group);
        cameraGroup.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                // Each media button first requires a connected service, then asks for storage and
                // then camera permission one at a time. After a grant, the user has to click
                // again.
                if (service.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                    AppUtils.showToast(BaseChatActivity.this, R.string.please_connect_server);
                    return;
                }
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ArrayList<String> permissions = new ArrayList<String>();
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    // Uses the same request code as requestRequiredPermissions, so
                    // onRequestPermissionsResult shows the denial toasts for these requests too.
                    requestPermissions(permissions.toArray(new String[permissions.size()]), 0x7F);
                    return;
                }
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ArrayList<String> permissions = new ArrayList<String>();
                    permissions.add(Manifest.permission.CAMERA);
                    requestPermissions(permissions.toArray(new String[permissions.size()]), 0x7F);
                    return;
                }

                // The camera writes the full image to a fixed file in the app storage directory,
                // and sendCapturedImage reads that same path after RESULT_OK. If storage is not
                // mounted or ensureFile returns nothing, no camera starts and no message is shown.
                Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (isExternalStorageMounted()) {
                    String filePath = AppUtils.getAppStorageDir() + "trueptt_tmp_png";
                    File file = new File(filePath);
                    String temporaryPath = AppUtils.ensureFile(file);

                    if (temporaryPath != null && temporaryPath.length() > 0) {
                        cam.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(file));
                        startActivityForResult(cam, captureImageRequest);
                    }
                }
            }
        });

        albumGroup = (LinearLayout) findViewById(R.id.album_group);
        albumGroup.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                if (service.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                    AppUtils.showToast(BaseChatActivity.this, R.string.please_connect_server);
                    return;
                }
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ArrayList<String> permissions = new ArrayList<String>();
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    requestPermissions(permissions.toArray(new String[permissions.size()]), 0x7F);
                    return;
                }
                // Opens the picker with its camera hidden and up to 9 selectable images; the
                // chosen paths come back in the "picker_result" list.
                Intent picker = new Intent(BaseChatActivity.this, PhotoPickerActivity.class);
                picker.putExtra("is_show_camera", false);
                picker.putExtra("select_mode", 1);
                picker.putExtra("max_num", 9);

                startActivityForResult(picker, pickImageRequest);
            }
        });

        videoGroup = (LinearLayout) findViewById(R.id.video_group);
        videoGroup.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                if (service.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                    AppUtils.showToast(BaseChatActivity.this, R.string.please_connect_server);
                    return;
                }
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ArrayList<String> permissions = new ArrayList<String>();
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    requestPermissions(permissions.toArray(new String[permissions.size()]), 0x7F);
                    return;
                }
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ArrayList<String> permissions = new ArrayList<String>();
                    permissions.add(Manifest.permission.CAMERA);
                    requestPermissions(permissions.toArray(new String[permissions.size()]), 0x7F);
                    return;
                }
                // CameraActivity returns the recorded file's path in the "intent_extra_video_path"
                // extra, which handleVideoResult reads.
                Intent cam = new Intent(BaseChatActivity.this, CameraActivity.class);
                startActivityForResult(cam, captureVideoRequest);
            }
        });

        sendButton = (ImageView) findViewById(R.id.iv_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service.getConnectionState() != InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
                    AppUtils.showToast(BaseChatActivity.this, R.string.please_connect_server);
                    return;
                }
                String content = messageEdit.getText().toString();
                // Empty text is not sent; with no current channel the typed text is cleared
                // without being sent.
                if (content.length() > 0 && service.getCurrentChannel() != null) {
                    service.sendTextMessage(service.getCurrentChannel()
                            .id, content);
                }
                messageEdit.setText("");
            }
        });
        backButton = (ImageView) findViewById(R.id.iv_chat_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

        chatTitle = (TextView) findViewById(R.id.tv_chat_title);
    }

    /**
     * Swaps the send and more buttons on every edit: any text shows send and hides more, and an
     * empty box does the reverse.
     */
    private class MessageTextWatcher implements TextWatcher {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (messageEdit.getText().toString().length() > 0) {
                sendButton.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.GONE);
            } else {
                sendButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads the whole video into memory before showing the dialog, and the OK handler sends that
     * captured array on the current channel. If the file cannot be read or is empty, the method
     * returns without a dialog or a toast.
     */
    private void handleVideoResult(Intent videoData) {
        if (videoData != null && service != null && service.getCurrentUser() != null) {
            String path = videoData.getStringExtra("intent_extra_video_path");
            if (!TextUtils.isEmpty(path)) {
                videoPath = path;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoPath);
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            }
            AlertDialog.Builder b = new AlertDialog.Builder(BaseChatActivity.this);
            b.setTitle(R.string.send_video);

            final byte[] videoBytes = readFileBytes(new File(videoPath));
            if (videoBytes == null || videoBytes.length == 0) {
                return;
            }
            // The size label is (bytes / 1024) + 1, so 2047 bytes shows 2KB and 2048 bytes shows
            // 3KB.
            b.setMessage(getResources().getString(R.string.send_video) + ": " + ((videoBytes.length / 1024) + 1) + "KB");
            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        service.sendVideoMessage(service.getCurrentChannel().id, videoBytes);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            b.setNegativeButton(R.string.cancel, null);
            AlertDialog dlg = b.create();
            dlg.show();
        } else {
            AppUtils.showToast(BaseChatActivity.this, R.string.offline);
        }
    }

    /**
     * The service field is assigned first because onServiceReady, bindListeners (through
     * getMicState) and getDBPages all dereference it. The first loadPage runs here on the main
     * thread, while later pages come from loadPageAsync on a worker thread.
     */
    private void initServiceConnection() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder binder) {
                InterpttService.LocalBinder b = (InterpttService.LocalBinder) binder;
                service = b.getService();

                onServiceReady();

                if (service.getCurrentChannel() != null) {
                    channelName = service.getCurrentChannel().name;
                    chatTitle.setText(channelName);
                }
                bindListeners();

                pageCount = service.getDBPages(pageSize, chanId);
                loadPage(chanId);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The connection is kept: the binding stays until onDestroy unbinds it.
                service = null;
            }
        };
    }


    private boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Runs loadPage on a new thread, so the subclass implementation runs off the main thread here.
     * Only the isLoading check guards against overlapping loads, and this method does not set that
     * flag.
     */
    private void loadPageAsync() {

        if (!isLoading) {
            new Thread(new Runnable() {
                public void run() {
                    loadPage(chanId);
                }
            }).start();
        }
    }

    /**
     * Compresses the fixed file written by the camera intent and sends it on the current channel.
     * Any exception during compression or sending is printed and the image is dropped without a
     * toast.
     */
    private void sendCapturedImage() {
        if (service != null && service.getCurrentUser() != null && service.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
            try {
                String path = AppUtils.getAppStorageDir() + "trueptt_tmp_png";

                ByteArrayOutputStream os = compressImageFile(path);
                byte[] bytes = os.toByteArray();
                ByteString bs = ByteString.copyFrom(bytes);
                service.sendImageMessage(service.getCurrentChannel()
                        .id, bs);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            //send message failed
            AppUtils.showToast(BaseChatActivity.this, R.string.offline);
        }
    }

    /**
     * Called once on the main thread when the service connects, and on a worker thread for each
     * pull-to-refresh.
     */
    protected abstract void loadPage(int chanId);
    /**
     * Called right after the service field is set, before the title, the listeners and the first
     * page load.
     */
    protected abstract void onServiceReady();

    /**
     * The button counts as ready only when the service is connected and the current channel exists
     * with a nonzero id. Otherwise it shows the up and not-ready images whatever the mic state is.
     * Mic states not matched in the switch leave the images unchanged.
     */
    protected void updatePttButton(InterpttService.MicState state)
    {
        boolean readyForPtt = false;
        if (service != null && service.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
            Channel curChan = service.getCurrentChannel();
            if (curChan != null && curChan.id != 0) {
                readyForPtt = true;
            }
        }
        if (!readyForPtt) {
            pttImage.setImageResource(R.drawable.ic_ptt_up);
            pttCircleImage.setImageResource(R.drawable.ic_ptt_circle_noready);
        }
        else {
            switch (state) {
                case MIC_READY:
                    pttImage.setImageResource(R.drawable.ic_ptt_up);
                    pttCircleImage.setImageResource(R.drawable.ic_ptt_circle_ready);
                    break;
                case MIC_APPLYING:
                    pttImage.setImageResource(R.drawable.ic_ptt_down);
                    pttCircleImage.setImageResource(R.drawable.ic_ptt_circle_applying);
                    break;
                case MIC_OPENING_SCO:
                    pttImage.setImageResource(R.drawable.ic_ptt_down);
                    pttCircleImage.setImageResource(R.drawable.ic_ptt_circle_opening_sco);
                    break;
                case MIC_TALKING:
                    pttImage.setImageResource(R.drawable.ic_ptt_down);
                    pttCircleImage.setImageResource(R.drawable.ic_ptt_circle_talking);
                    break;
            }
        }
    }
    /**
     * Attaches the listeners that need the connected service, then records the navigation bar
     * height and draws the PTT button from the service's current mic state. The voice and more
     * toggles each hide the other panel, so at most one of the PTT panel and the more panel is
     * visible at a time. Calling this again replaces the click listeners rather than adding to
     * them.
     */
    protected void bindListeners() {
        PullToRefreshLayout.RefreshListener refressListener = new PullToRefreshLayout.RefreshListener() {
            /**
             * 下拉加载
             */
            @Override
            public void onRefresh() {
                loadPageAsync();
            }

        };
        pullToRefreshLayout.setpulltorefreshNotifier(refressListener);

        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When PTT is hidden, it opens the PTT panel and drops the keyboard; otherwise it
                // closes the PTT panel and brings the keyboard back.
                if (pttLayout.getVisibility() == View.GONE) {
                    moreButton.setBackgroundResource(R.drawable.tb_more);
                    bottomPanel.setVisibility(View.GONE);
                    pttLayout.setVisibility(View.VISIBLE);
                    messageEdit.clearFocus();

                    ChatViewHelper.hideKeyboard(BaseChatActivity.this, messageEdit);
                    voiceButton.setBackgroundResource(R.drawable.chatting_setmode_keyboard_btn_normal);
                } else {
                    pttLayout.setVisibility(View.GONE);
                    voiceButton.setBackgroundResource(R.drawable.voice_btn_normal);
                    ChatViewHelper.showKeyboard(BaseChatActivity.this, messageEdit);
                }
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // When the more panel is hidden, it opens that panel and closes PTT and the
                // keyboard; otherwise it closes the panel and shows the keyboard.
                if (bottomPanel.getVisibility() == View.GONE) {
                    moreButton.setFocusable(true);
                    pttLayout.setVisibility(View.GONE);
                    voiceButton.setBackgroundResource(R.drawable.voice_btn_normal);
                    bottomPanel.setVisibility(View.VISIBLE);
                    ChatViewHelper.hideKeyboard(BaseChatActivity.this, messageEdit);
                    messageEdit.clearFocus();
                    moreButton.setBackgroundResource(R.drawable.chatting_setmode_keyboard_btn_normal);
                } else {
                    bottomPanel.setVisibility(View.GONE);
                    ChatViewHelper.showKeyboard(BaseChatActivity.this, messageEdit);
                    moreButton.setBackgroundResource(R.drawable.tb_more);
                }
            }
        });

        messageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomPanel.setVisibility(View.GONE);
                moreButton.setBackgroundResource(R.drawable.tb_more);
                voiceButton.setBackgroundResource(R.drawable.voice_btn_normal);
            }
        });

        navigationBarHeight = ChatHelper.getNavigationBarHeight(this);
        updatePttButton(service.getMicState());
    }

    /**
     * Collects the missing permissions into one batch request on Android M and later; below M
     * nothing is requested here. When every permission is granted or needs a rationale, the list
     * is empty and no request is made.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void requestRequiredPermissions() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<String>();
            addPermissionIfMissing(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            addPermissionIfMissing(permissions, Manifest.permission.CAMERA);
            addPermissionIfMissing(permissions, Manifest.permission.RECORD_AUDIO);
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), 0x7F);
            }
        }
    }

    /**
     * Hides the more panel and resets both icons without changing whether the PTT panel is
     * visible.
     */
    protected void resetInputPanel() {
        bottomPanel.setVisibility(View.GONE);
        moreButton.setBackgroundResource(R.drawable.tb_more);
        voiceButton.setBackgroundResource(R.drawable.chatting_setmode_keyboard_btn_normal);
    }

    /**
     * Ignores cancelled or failed results. On success it closes the more panel before routing by
     * request code, so the panel is gone whichever handler runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            bottomPanel.setVisibility(View.GONE);
            moreButton.setBackgroundResource(R.drawable.tb_more);
            if (requestCode == captureImageRequest) {
                sendCapturedImage();
            }
            else if (requestCode == pickImageRequest) {
                sendPickedImages(data);
            }
            else if (requestCode == captureVideoRequest) {
                handleVideoResult(data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views and the connection must exist before bindService, because onServiceConnected
        // writes to chatTitle and attaches listeners to the views.
        chanId = getIntent().getExtras().getInt("chan_id");
        setContentView(R.layout.activity_chat);
        initViews();
        serviceIntent = new Intent(this, InterpttService.class);
        initServiceConnection();//初始化服务
        // Flags 0 means the connection callback fires only if the service is already running or
        // starts later.
        serviceBound = bindService(serviceIntent, serviceConnection, 0);
        requestRequiredPermissions();
    }

    @Override
    protected void onDestroy() {
        // The service is unbound whenever the bind succeeded, whether or not it connected.
        if (serviceConnection != null) {
            if (serviceBound) {
                unbindService(serviceConnection);
            }
            serviceConnection = null;
        }
        service = null;
        super.onDestroy();
    }

    /**
     * The back key finishes the activity directly and consumes the event; other keys fall through
     * to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Every known permission starts as granted and is then overwritten with the actual results, so
     * a toast appears only for a permission in this request that was denied. For example, a
     * camera-button request carries only CAMERA, so denying it shows only the camera toast.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0x7F:
                final Map<String, Integer> perms = new HashMap<String, Integer>(); //create map and insert all permissions but default them to granted
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);

                for (int i = 0; i < permissions.length; i++) { //update the map with the results
                    perms.put(permissions[i], grantResults[i]);
                }

                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    //cannot get access to photos
                    Toast.makeText(BaseChatActivity.this, R.string.need_pic_permission, Toast.LENGTH_SHORT).show();
                }
                if (perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    //cannot get access to camera
                    Toast.makeText(BaseChatActivity.this, R.string.need_cam_permission, Toast.LENGTH_SHORT).show();
                }
                if (perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(BaseChatActivity.this, R.string.need_mic_permission, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
