package com.belletor.pttlib.service;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.belletor.pttlib.R;
import com.belletor.pttlib.ble.BleRequest;
import com.belletor.pttlib.ble.IBle;
import com.belletor.pttlib.db.ChatDbManager;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.audio.AudioOutput;
import com.belletor.pttlib.service.model.Contact;
import com.belletor.pttlib.service.model.HandmicInfo;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.service.model.VideoCache;
import com.belletor.pttlib.utils.LibCommonUtil;
import com.belletor.pttlib.utils.LibSettings;
import com.belletor.pttlib.utils.ServerProto;
import com.belletor.pttlib.view.FloatWindowView;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Background push-to-talk service: owns the server connection, heartbeat, voice playback, BLE
 * hand-mic scanning and video slicing. It also doubles as TextToSpeech init listener.
 */
public class InterpttService extends Service implements TextToSpeech.OnInitListener{
    private InterpttConnection mConnection;
    private BluetoothAdapter mBtAdapter;
    private String mUserId = null;
    private String mPassword = null;
    private int tcpPingMissed;
    private ServiceProtocolHost mProtocolHost;
    private AudioOutput mPlaybackAO;
    private Thread mPlaybackThread;
    private NotificationCompat.Builder mStatusNotificationBuilder;
    private int screenIndex;
    private Intent mNotifIntent;
    private final Map<Object, BaseServiceObserver> observers;
    private boolean mVoiceOn;
    private FloatWindowView mFloatWindow;
    private HandmicState mTargetHandmicState;
    private boolean showChanNameOnFloatWindow;
    private boolean showVioceSwitchOnFloatWindow;
    private InterpttProtocolHandler mProtocolHandler;
    private String mNotificationAddress;
    private Bitmap bmNotifConnected, bmNotifDisconnected,
            bmNotifOtherTalking, bmNotifITalking;
    private Bitmap bmFloatWindowPttBackgroundNoReady;
    private Bitmap bmFloatWindowPttBackgroundReady;
    private Bitmap bmFloatWindowPttBackgroundApplying;
    private Bitmap bmFloatWindowPttBackgroundOpeningSco;
    private Bitmap bmFloatWindowPttBackgroundTalking;
    private Bitmap bmFloatWindowPttPicUp, bmFloatWindowPttPicDown;
    private Map<Integer, VideoCache> mSendVideoCaches, mRecvVideoCaches;
    private ChatDbManager mChatDbManager;
    private BroadcastReceiver customPttKeyReceiver;
    private User currentVoiceTalker;
    private byte[] playingData;
    private int playingDataBytes;
    private int consumedFrames;
    final Handler mPlaybackHandler;
    Runnable mPlaybackRunnable;
    private BluetoothDevice mCurrentConnectedDevice;
    private HandmicInfo mHandmicInfo;
    private BleRequest mCurrentRequest;
    /**
     * Each tick either logs in again with the credentials kept by tryConnectServer, or sends a
     * Ping and counts it as missed. The counter only returns to zero through resetTcpPingMissed.
     */
    public void oneHeartBeat() {
        appendDebug("hb");
        if (mConnection == null){
            login(null, -1, mUserId, mPassword);
        } else {
            ServerProto.Ping.Builder ping = ServerProto.Ping.newBuilder();
            mConnection.sendTcpMessage(InterpttProtocolHandler.MessageType.Ping, ping);
            tcpPingMissed++;
            // The check runs after the increment, so the sixth unanswered ping in a row drops the
            // connection.
            if(tcpPingMissed > 5){
                appendDebug("ping missed " + tcpPingMissed + "  disc 3");
                disconnect();
            }
        }
    }

    /**
     * Ignored while currentVoiceTalker is set, so a live talker is never overridden by a replay.
     * buffer must fit into playingData or arraycopy throws.
     */
    public void playback(byte[] buffer, int speakerId) {
        if (currentVoiceTalker == null) {
            // Cancels any pending playback step and zeroes the counters before the new buffer
            // replaces the old one.
            stopPlayback();
            playingDataBytes = buffer.length;
            System.arraycopy(buffer, 0, playingData, 0, buffer.length);
            if (mPlaybackAO == null) {
                mPlaybackAO = new AudioOutput(this, null, true);
            }
            // The output thread is created once and reused by later calls.
            if (mPlaybackThread == null) {
                mPlaybackThread = new Thread(mPlaybackAO, "audio output");
                mPlaybackThread.start();
            }
            consumedFrames = 0;
            mPlaybackHandler.postDelayed(mPlaybackRunnable, 0);
            if (mProtocolHost != null) {
                mProtocolHost.playbackChanged(speakerId, true);
            }
        }
    }

    public void queryMembers(int channelId, int page){
        if(mProtocolHandler != null){
            mProtocolHandler.queryMembers(channelId, page);
        }
    }

    public void quitChannel(int channelId){
        // Like most requests below, this is sent only while connected. queryMembers, selectContact
        // and setListen skip that check and need only a handler.
        if(isConnected() && mProtocolHandler != null){
            mProtocolHandler.quitChannel(channelId);
        }
    }

    public void recordScreen(int screenIndex){
        this.screenIndex = screenIndex;
    }

    public void registerObserver(BaseServiceObserver obs){
        // The observer is its own key, so registering the same one twice keeps a single entry.
        observers.put(obs, obs);
    }

    public void reportAudioSource(){
        if(isConnected() && mProtocolHandler != null){
            int code = 0;
            // Reports 0 unless a hand mic is connected with a known model: "TB" gives 2, "TL"
            // gives 4, any other model 1.
            if (mTargetHandmicState == HandmicState.HANDMIC_CONNECTED
                    && mHandmicInfo != null && mHandmicInfo.model != null) {
                if (mHandmicInfo.model.equals("TB")) {
                    code = 2;
                } else if (mHandmicInfo.model.equals("TL")) {
                    code = 4;
                } else {
                    code = 1;
                }
            }
            mProtocolHandler.reportAudioSource(code);
        }
    }

    /**
     * Responses whose type differs from the current request's are ignored, so a late reply cannot
     * finish a newer request.
     */
    public void requestProcessed(String address, BleRequest.RequestType type, boolean success) {
        if (mCurrentRequest != null && mCurrentRequest.type == type) {
            clearTimeoutThread();
            Log.d("blelib", "-processrequest type " + type + " address " + address
                    + " [success: " + success + "]");
            if (!success) {
                bleRequestFailed(mCurrentRequest.address, mCurrentRequest.type, BleRequest.FailReason.RESULT_FAILED);
            }

            // The current request is cleared and the queue advanced on a separate thread, so the
            // caller's callback returns first.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mCurrentRequest = null;
                    processNextRequest();
                }
            }, "th-ble").start();
        }
    }

    /**
     * Sends the stored video again as a new message with a new content id. The old caches,
     * thumbnail and DB record are removed first; only the video file itself is kept and reread.
     */
    public void resendVideo(int contentId){
        mSendVideoCaches.remove(Integer.valueOf(contentId));
        mRecvVideoCaches.remove(Integer.valueOf(contentId));

        ChatMessageBean bean = mChatDbManager.getRecord(contentId);
        LibCommonUtil.deleteFile(bean.getImagepath());
        String videopath = bean.getVideopath();

        mChatDbManager.deleteVideoRecord(contentId);
        broadcastVideoRemoved(contentId);

        byte[] data = LibCommonUtil.fileToBytes(videopath);
        // If the video file is gone or empty, nothing is sent, but the old record is already
        // deleted.
        if(data == null || data.length == 0){
            return;
        }

        if(getCurrentChannel() != null){
            sendVideoMessage(getCurrentChannel().id, data);
        }
    }

    public void resetTcpPingMissed() {
        this.tcpPingMissed = 0;
    }

    public void restartRepeatingTask() {
        stopRepeatingTask();
        startRepeatingTask();
    }

    private int needAutoReconnectBleTime;
    private Handler mScanHandler;
    private IBle mBle;
    private boolean mScanning;
    /**
     * Enabling is a no-op while a scan runs. Each started scan stops itself after 15 s.
     */
    public void scanLeDevice(final boolean enable) {
        if (mBle == null) {
            createBle();
        }
        if (enable) {
            if (!mScanning) {
                if (mBtAdapter != null && mBtAdapter.isEnabled()) {
                    mScanHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanLeDevice(false);
                        }
                    }, 15000);

                    if (mBle != null) {
                        mBle.startScan();
                        if (mProtocolHost != null)
                            mProtocolHost.leDeviceScanStarted(true);
                    }
                } else {
                    // With Bluetooth off, pending automatic rescans are cancelled as well as this
                    // one.
                    needAutoReconnectBleTime = 0;
                    if (mProtocolHost != null)
                        mProtocolHost.showToast(getString(R.string.please_open_bt));
                }
            }
        } else {
            if (mScanning && mBle != null) {
                mBle.stopScan();
                if (mProtocolHost != null) {
                    mProtocolHost.leDeviceScanStarted(false);
                }

                // Every stopped scan uses up one automatic retry. The retry rescans after 6 s, and
                // only if no device has connected meanwhile.
                if (needAutoReconnectBleTime > 0) {
                    needAutoReconnectBleTime--;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mCurrentConnectedDevice == null) {
                                scanLeDevice(true);
                            }
                        }
                    }, 6000);
                }
            }
        }
    }


    public void searchChannel(String keyword){
        if(isConnected() && mProtocolHandler != null){
            mProtocolHandler.searchChannel(keyword);
        }
    }

    public void searchUser(String keyword){
        if(isConnected() && mProtocolHandler != null){
            mProtocolHandler.searchUser(keyword);
        }
    }

    public void selectContact(Contact ct, boolean selected){
        if(mProtocolHandler != null){
            mProtocolHandler.selectContact(ct, selected);
        }
    }

    public void sendImageMessage(int channelId, ByteString prefixJpgData) {
        if(isConnected() && mProtocolHandler != null){
            mProtocolHandler.sendImageMessage(channelId, prefixJpgData);
        }
    }

    public void sendTextMessage(int channelId, String text){
        if(isConnected() && mProtocolHandler != null){
            mProtocolHandler.sendTextMessage(channelId, text);
        }
    }

    /**
     * Needs only a connection object, not the connected state.
     */
    public void sendUdpMessage(byte[] data, int type, boolean compress) {
        if(mConnection != null){
            mConnection.sendUdpMessage(data, type, compress);
        }
    }

    /**
     * contentid is random in [0, 10000000) and keys the slice cache. The message is stored and
     * shown locally before any data goes out.
     */
    public void sendVideoMessage(int channelId, byte[] videoData) {
        if(isConnected() && mProtocolHandler != null){
            int contentid = new Random().nextInt(10000000);
            ChatMessageBean bean = new ChatMessageBean();
            bean.setUid(getCurrentUser().iId);
            bean.setNick(getCurrentUser().nick);
            bean.setCid(getCurrentChannel().id);
            bean.setContentid(contentid);
            bean.setRecvpercent(0);
            bean.setTime(System.currentTimeMillis());
            String videoPath = UUID.randomUUID().toString();
            LibCommonUtil.bytesToFile(videoData, videoPath);
            bean.setVideopath(videoPath);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(LibCommonUtil.getPtttrueDir() + videoPath);
            // The thumbnail is the first sync frame, written as PNG, so the quality argument 90
            // has no effect. The image path is set only when compress succeeds.
            Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            String jpegPath = UUID.randomUUID().toString();
            try {
                FileOutputStream fos = new FileOutputStream(LibCommonUtil.getPtttrueDir() + jpegPath);
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)) {
                    fos.flush();
                    fos.close();
                    bean.setImagepath(jpegPath);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            insertDB(bean);
            broadcastVideoReceived(bean);

            // split the video into 20 KB slices
            byte[] tmp;
            // Example: 50000 bytes gives 50000/20480 + 1 = 3 slices of 20480, 20480 and 9040
            // bytes. An exact multiple, such as 40960, gives 3 slices with an empty last one.
            int sliceNum = videoData.length/20480 + 1;
            VideoCache data = new VideoCache();
            data.sliceNum = sliceNum;
            for (int i = 0; i < sliceNum; ++i) {
                if(i < sliceNum - 1){
                    tmp = new byte[20480];
                    System.arraycopy(videoData, i* 20480, tmp, 0, tmp.length);
                }else{
                    tmp = new byte[videoData.length%20480];
                    System.arraycopy(videoData, i*20480, tmp, 0, tmp.length);
                }
                data.slices.put(i, tmp);
            }

            mSendVideoCaches.put(contentid, data);
            // Only slice 0 is sent here, together with sliceNum and index 0. The remaining slices
            // stay in mSendVideoCaches under contentid.
            mProtocolHandler.sendVideoMessage(channelId, mSendVideoCaches.get(contentid).slices.get(0), contentid, sliceNum, 0);
        }
    }

    public void setAvatar(ByteString jpgData) {
        if(isConnected() && mProtocolHandler != null){
            mProtocolHandler.setAvatar(jpgData);
        }
    }

    public void setBitmapFloatWindowPttBackgroundApplying(
            Bitmap bitmapFloatWindowPttBackgroundApplying) {
        this.bmFloatWindowPttBackgroundApplying = bitmapFloatWindowPttBackgroundApplying;
    }

    public void setBitmapFloatWindowPttBackgroundNoReady(
            Bitmap bitmapFloatWindowPttBackgroundNoReady) {
        this.bmFloatWindowPttBackgroundNoReady = bitmapFloatWindowPttBackgroundNoReady;
    }

    public void setBitmapFloatWindowPttBackgroundOpeningSco(Bitmap bitmapFloatWindowPttBackgroundOpeningSco) {
        this.bmFloatWindowPttBackgroundOpeningSco = bitmapFloatWindowPttBackgroundOpeningSco;
    }

    public void setBitmapFloatWindowPttBackgroundReady(
            Bitmap bitmapFloatWindowPttBackgroundReady) {
        this.bmFloatWindowPttBackgroundReady = bitmapFloatWindowPttBackgroundReady;
    }

    public void setBitmapFloatWindowPttBackgroundTalking(
            Bitmap bitmapFloatWindowPttBackgroundTalking) {
        this.bmFloatWindowPttBackgroundTalking = bitmapFloatWindowPttBackgroundTalking;
    }

    public void setBitmapFloatWindowPttPicDown(Bitmap bitmapFloatWindowPttPicDown) {
        this.bmFloatWindowPttPicDown = bitmapFloatWindowPttPicDown;
    }

    public void setBitmapFloatWindowPttPicUp(Bitmap bitmapFloatWindowPttPicUp) {
        this.bmFloatWindowPttPicUp = bitmapFloatWindowPttPicUp;
    }

    public void setBitmapNotifConnected(Bitmap bitmapNotifConnected) {
        this.bmNotifConnected = bitmapNotifConnected;
    }

    public void setBitmapNotifDisconnected(Bitmap bitmapNotifDisconnected) {
        this.bmNotifDisconnected = bitmapNotifDisconnected;
    }

    public void setBitmapNotifITalking(Bitmap bitmapNotifITalking) {
        this.bmNotifITalking = bitmapNotifITalking;
    }

    public void setBitmapNotifOtherTalking(Bitmap bitmapNotifOtherTalking) {
        this.bmNotifOtherTalking = bitmapNotifOtherTalking;
    }

    public void setBroadcastDown(String sound){
        LibSettings.getInstance(this).setBroadcastDown(sound);
    }

    public void setBroadcastUp(String sound){
        LibSettings.getInstance(this).setBroadcastUp(sound);
    }

    public void setChannelSearchable(int channelId, boolean searchable) {
        if(isConnected() && mProtocolHandler != null){
            mProtocolHandler.setChannelSearchable(channelId, searchable);
        }
    }

    public void setClientType(int clientType){
        LibSettings.getInstance(this).setClientType(clientType);
    }

    public void setCurrentRequest(BleRequest mCurrentRequest) {
        this.mCurrentRequest = mCurrentRequest;
    }

    public void setFix3s(boolean fix3s){
        LibSettings.getInstance(this).setFix3s(fix3s);
    }

    public void setFloatWindow(boolean floatWindow){
        // The window is opened or closed right away to match the stored setting.
        LibSettings.getInstance(this).setFloatWindow(floatWindow);
        openOrCloseFloatWindow();
    }

    public void setFloatWindowX(int x){
        LibSettings.getInstance(this).setFloatWindowX(x);
    }

    public void setFloatWindowY(int y){
        LibSettings.getInstance(this).setFloatWindowY(y);
    }

    public void setHandmicAlarm(boolean alarm){
        LibSettings.getInstance(this).setHandmicAlarm(alarm);
    }

    public void setHost(String host){
        LibSettings.getInstance(this).setHost(host);
    }

    public void setListen(int channelId, boolean listen) {
        if(mProtocolHandler != null){
            mProtocolHandler.setListen(channelId, listen);
        }
    }

    public void setMoreHeartbeat(boolean single){
        LibSettings.getInstance(this).setMoreHeartbeat(single);
        // The repeating task is restarted so the new heartbeat setting applies at once.
        restartRepeatingTask();
    }

    public void setNick(String val) {
        if(isConnected() && mProtocolHandler != null){
            mProtocolHandler.setNick(val);
        }
    }

    public void setNotifIntent(Intent notifIntent) {
        this.mNotifIntent = notifIntent;
        if (mNotifIntent != null) {
            // Request code 0 and no flags, so every call targets the same PendingIntent slot.
            PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0, mNotifIntent, 0);
            mStatusNotificationBuilder.setContentIntent(mPendingIntent);
            // Also persists the intent as a URI string through the String overload.
            setNotifIntent(mNotifIntent.toUri(Intent.URI_INTENT_SCHEME));
        }
    }

    public void setNotifIntent(String notifIntent){
        LibSettings.getInstance(this).setNotifIntent(notifIntent);
    }

    public void setNotificationAddress(String value) {
        mNotificationAddress = value;
    }

    public void setPassword(String password) {
        LibSettings.getInstance(this).setPassword(password);
    }

    public void setPttKeycode(int n){
        LibSettings.getInstance(this).setPttKeycode(n);
    }

    public void setRecordMode(int mode){
        LibSettings.getInstance(this).setRecordMode(mode);
    }

    public void setShortDelay(boolean val){
        LibSettings.getInstance(this).setShortDelay(val);
    }

    public void setShowChanNameOnFloatWindow(boolean showChanNameOnFloatWindow) {
        this.showChanNameOnFloatWindow = showChanNameOnFloatWindow;
    }

    public void setShowStatusBar(boolean statusbar){
        LibSettings.getInstance(this).setShowStatusBar(statusbar);
    }

    public void setShowVoiceSwitch(boolean showVioceSwitchOnFloatWindow) {
        this.showVioceSwitchOnFloatWindow = showVioceSwitchOnFloatWindow;
    }

    public void setSupportHeadsetKey(boolean support){
        LibSettings.getInstance(this).setSupportHeadsetKey(support);
    }

    public void setUserid(String userid){
        LibSettings.getInstance(this).setUserid(userid);
    }

    public void setVolumeBoost(int volumeBoost){
        LibSettings.getInstance(this).setVolumeBoost(volumeBoost);
    }

    public void stopPlayback() {
        // Removing the runnable stops further steps of the current replay. Speaker 0 is reported
        // with the stop.
        mPlaybackHandler.removeCallbacks(mPlaybackRunnable);
        consumedFrames = 0;
        playingDataBytes = 0;
        if (mProtocolHost != null) {
            mProtocolHost.playbackChanged(0, false);
        }
    }

    public void switchBusyState(){
        if(isConnected() && mProtocolHandler != null){
            int state = getCurrentUser().busyState;
            // Only 0 becomes 1; any other value becomes 0. Only the server is told; the local
            // busyState is not changed here.
            int newState = state == 0 ? 1 : 0;
            mProtocolHandler.reportBusyState(newState);
        }
    }

    public void toggleVoiceOn() {
        // The float window and the host are both updated so they agree with the flag.
        this.mVoiceOn = !this.mVoiceOn;
        if (mFloatWindow != null) {
            mFloatWindow.setVoiceOn(this.mVoiceOn);
        }
        if (mProtocolHost != null) {
            mProtocolHost.voiceToggleChanged(mVoiceOn);
        }
    }

    /**
     * Settings are stored first, even when no connection follows. A negative clientType, a null
     * host or a partial credential pair leaves the stored value unchanged.
     */
    public void tryConnectServer(String host, final int clientType, String userid, String password, final String nickname, final int authType) {
        if(clientType >= 0){
            setClientType(clientType);
        }
        if(host != null){
            setHost(host);
        }
        if(userid != null && password != null){
            setUserid(userid);
            setPassword(password);
        }

        // After a kick, no connection is attempted.
        if(getDisconnectReason() == InterpttProtocolHandler.DisconnectReason.Kick) {
            return;
        }

        // authType 2 connects with the given id and password as they are, possibly null. It does
        // not fall back to stored credentials and does not update mUserId/mPassword.
        if (authType == 2) {
            final String id = userid;
            final String pwd = password;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    doConnect(id, pwd, nickname, authType);
                }
            }).start();
        } else {
            if(userid == null || password == null) {
                userid = LibSettings.getInstance(this).getUserid();
                password = LibSettings.getInstance(this).getPassword();
            }

            // These fields are what oneHeartBeat uses to log in again.
            if(userid != null && password != null) {
                mUserId = userid;
                mPassword = password;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        doConnect(mUserId, mPassword, nickname, authType);
                    }
                }).start();
            } else {
                // Without any usable credentials, the service disconnects and stops itself.
                appendDebug("disc 8");
                disconnect();
                this.stopSelf();
            }
        }
    }

    public void unregisterObserver(BaseServiceObserver obs){
        observers.remove(obs);
    }

    public void updateCustomPttKeyReceiver() {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
        // it must be registered before this is called.
        unregisterReceiver(customPttKeyReceiver);
        prepareCustomPttKeyReceiver();
    }
    /**
     * The target state for the hand mic; reportAudioSource only looks for HANDMIC_CONNECTED.
     */
    public static enum HandmicState {
        HANDMIC_DISCONNECTED,
        HANDMIC_CONNECTING,
        HANDMIC_CONNECTED
    }
}
