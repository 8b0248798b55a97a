package com.belletor.pttlib.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.WindowManager;
import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.R;
import com.belletor.pttlib.ble.AndroidBle;
import com.belletor.pttlib.ble.BleGattCharacteristic;
import com.belletor.pttlib.ble.BroadcomBle;
import com.belletor.pttlib.ble.IBle;
import com.belletor.pttlib.ble.SamsungBle;
import com.belletor.pttlib.db.ChatDbManager;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.audio.AudioInput;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.MyAudioRecord;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.LibCommonUtil;
import com.belletor.pttlib.view.FloatWindowView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Background service that owns the server connection, the protocol handler, audio output, talk
 * tones, the BLE hand microphone and the floating window, and fans state changes out to the
 * registered observers.
 */
public class InterpttService extends Service implements TextToSpeech.OnInitListener {

    public enum MicState {
        MIC_NOREADY, MIC_READY, MIC_APPLYING, MIC_OPENING_SCO, MIC_GIVINGBACK, MIC_TALKING
    }


    public enum ConnState {
        CONNECTION_STATE_DISCONNECTED,
        CONNECTION_STATE_CONNECTING,
        CONNECTION_STATE_SYNCHRONIZING,
        CONNECTION_STATE_CONNECTED
    }


    public enum HandmicState {
        HANDMIC_DISCONNECTED, HANDMIC_CONNECTING, HANDMIC_CONNECTED
    }

    public enum BLESDK {
        NOT_SUPPORTED, ANDROID,
        SAMSUNG,
        BROADCOM
    }

    private int loopStreamId;

    private InterpttConnection mConnection = null;

    private InterpttProtocolHandler mProtocolHandler = null;
    private Thread mConnectionThread = null;

    ConnState serviceState;

    private static final Integer STATUS_NOTIFICATION_ID = 1033;

    /**
     * Both lists are emptied in onDisconnected, so they only hold data for the current session.
     */
    final List<Channel> channels;
    final List<User> users;

    private final Map<Object, BaseServiceObserver> observers;
    private boolean isConnecting = false;
    private boolean mFromHeadset;
    private String mUserId = null;
    private String mPassword = null;

    private boolean mLoginOnceOK;
    private BroadcastReceiver networkReceiver;

    private IBle mBle;
    private BLESDK mBleSDK;
    private BluetoothAdapter mBtAdapter;
    private BluetoothDevice mTargetDevice;
    private HandmicState mTargetHandmicState;
    private BleGattCharacteristic mPttKeyChar;

    private ServiceConnectionHost mConnectionHost;
    private ServiceAudioOutputHost mAudioHost;
    private ServiceProtocolHost mProtocolHost;
    private MyAudioRecord[] audioBuffer;
    private AudioInput mAudioInput;
    private boolean mVoiceOn;
    private boolean mIsCalling;
    private AudioManager mAudioManager = null;
    private SoundPool soundPool;
    private SoundPool soundPoolCall;

    private Map<Integer, Integer> soundMap;
    private Map<Integer, Integer> soundMapCall;

    private Handler pttTimeHandler;
    private int talkingTime = 0;

    Runnable pttTimeRunnable;

    private FloatWindowView mFloatWindow;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mFloatWindowParams;

    private int mScoState;
    private boolean wantUseSco;
    private boolean openScoWhenApply;

    private Notification mStatusNotification;

    private boolean mCheckTimeout;
    private Thread mRequestTimeout;

    /**
     * Compared against the current Wi-Fi IP by the network receiver; a different IP while
     * connected over Wi-Fi forces a disconnect.
     */
    private int ipWhenWifiConnected;
    /**
     * netStateWhenConnected is the network type at connect time; the receiver disconnects when the
     * live type no longer matches it.
     */
    private LibConstants.NETWORK_STATE networkState, netStateWhenConnected;
    private User currentVoiceTalker;

    private boolean mAppWantQuit;

    private ChatDbManager mChatDbManager;

    /**
     * Does nothing without a protocol handler. SCO is only opened for a fixed apply that came from
     * a headset, and only when the HEADSET profile reports connected; with no adapter the state
     * stays DISCONNECTED and SCO is skipped.
     */
    private void applyMic(boolean isFix) {
        if (mProtocolHandler != null) {
            mProtocolHandler.applyMic(isFix);

            if (isFix && mFromHeadset) {
                int a2dp = BluetoothProfile.STATE_DISCONNECTED;
                if (mBtAdapter != null) {
                    a2dp = mBtAdapter
                            .getProfileConnectionState(BluetoothProfile.HEADSET);
                }
                if (a2dp == BluetoothProfile.STATE_CONNECTED) {
                    openSco();
                }
            }
        }
    }

    /**
     * A RemoteException from one observer is logged and the loop carries on, so one dead observer
     * does not stop the others from being told.
     */
    private void broadcastConnectionState() {
        for (BaseServiceObserver obs : observers.values()) {
            try {
                obs.onConnectionStateChanged(serviceState);
            } catch (RemoteException e) {
                Log.e("pttlib", "Failed to update connection state", e);
            }
        }
    }

    private void broadcastForgetPasswordResult(boolean bSuccess) {
        for (BaseServiceObserver obs : observers.values()) {
            try {
                obs.onForgetPasswordResult(bSuccess);
            } catch (RemoteException e) {
                Log.e("pttlib", "Failed to update forgetpwd result", e);
            }
        }
    }

    private void broadcastRegisterResult(int iResult) {
        for (BaseServiceObserver obs : observers.values()) {
            try {
                obs.onRegisterResult(iResult);
            } catch (RemoteException e) {
                Log.e("pttlib", "Failed to register result", e);
            }
        }
    }

    private void broadcastVideoPercentChanged(int newsId, int percent) {
        for (BaseServiceObserver obs : observers.values()) {
            try {
                obs.onVideoPercentChanged(newsId, percent);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void broadcastVideoReceived(ChatMessageBean bean) {
        for (BaseServiceObserver obs : observers.values()) {
            try {
                obs.onVideoMessageReceived(bean);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void broadcastVideoRemoved(int newsId) {
        for (BaseServiceObserver obs : observers.values()) {
            try {
                obs.onVideoRemoved(newsId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requires pttTimeHandler to be set. Resets the count and drops any pending tick before
     * telling the protocol host.
     */
    private void cancelTalkingTimer() {
        talkingTime = 0;
        pttTimeHandler.removeCallbacks(pttTimeRunnable);
        if (mProtocolHost != null) {
            mProtocolHost.talkingTimerCanceled();
        }
    }

    /**
     * Requires mRequestTimeout to be non-null. The flag is cleared before join so the join can
     * return. If the thread is not alive, or the join is interrupted, the reference is kept.
     */
    private void clearTimeoutThread() {
        if (mRequestTimeout.isAlive()) {
            try {
                mCheckTimeout = false;
                mRequestTimeout.join();
                mRequestTimeout = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Nulling the view after removal makes a second call a no-op.
     */
    private void closeFloatWindow() {
        if (mFloatWindow != null) {
            getWindowManager().removeView(mFloatWindow);
            mFloatWindow = null;
        }
    }

   /**
    * With getFix3s the mode goes back to normal even when SCO was never connected. The full
    * teardown, including resetting wantUseSco, only runs when SCO is connected.
    */
   private void closeSco() {
        if (getFix3s()) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if (mScoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            mAudioManager.setMode(AudioManager.MODE_CURRENT);
            mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            Log.d("sco", "end statechange");
            wantUseSco = false;
        }
    }

    /**
     * The SDK is probed once and cached. For NOT_SUPPORTED no BLE object is built, so mBle keeps
     * its previous value, possibly null.
     */
    private void createBle() {
        if (mBleSDK == null) {
            mBleSDK = getBleSDK();
        }

        if (mBleSDK == BLESDK.BROADCOM) {
            mBle = new BroadcomBle(this);
        } else if (mBleSDK == BLESDK.ANDROID) {
            mBle = new AndroidBle(this);
        } else if (mBleSDK == BLESDK.SAMSUNG) {
            mBle = new SamsungBle(this);
        }
    }

    /**
     * Ignored while isConnecting is set, so repeated calls cannot start parallel logins.
     * appVersion stays empty if the package lookup fails.
     */
    private void doConnect(String server, String username, String password, int loginMethod) {
        if (!isConnecting) {
            isConnecting = true;
            String appVersion = "";
            try {
                appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (mProtocolHost == null) {
                mProtocolHost = new ServiceProtocolHost();
            }

            if (mAudioHost == null) {
                mAudioHost = new ServiceAudioOutputHost();
            }

            if (mConnectionHost == null) {
                mConnectionHost = new ServiceConnectionHost();
            }

            // The previous connection thread must finish before a new connection is built, so two
            // threads never drive the handler at once. If the wait is interrupted, the old thread
            // is interrupted instead.
            try {
                if (mConnectionThread != null) {
                    mConnectionThread.join();
                    mConnectionThread = null;
                }
            } catch (InterruptedException e) {
                appendDebug("interrupt 3");
                mConnectionThread.interrupt();
                mConnectionThread = null;
            }

            // Checked again after the join because onDisconnected nulls this host and may run
            // while the join is waiting.
            if (mConnectionHost == null) {
                mConnectionHost = new ServiceConnectionHost();
            }
            mConnection = new InterpttConnection(this, mConnectionHost, appVersion, server, username, password,
                    loginMethod);

            // An existing handler is kept and only switched to the new connection, so its state
            // survives a reconnect.
            if (mProtocolHandler == null) {
                mProtocolHandler = new InterpttProtocolHandler(this, mProtocolHost, mAudioHost, mConnection, audioBuffer,
                        getApplicationContext());
            } else {
                mProtocolHandler.updateConnection(mConnection);
            }

            if (loginMethod == 1) {
                // give up if the connection is still not established after a minute
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(60000);
                        } catch (Exception e) {
                        }

                        // Runs 60000 ms after the start of a loginMethod 1 attempt. Only a
                        // connection still connecting or synchronizing is dropped.
                        if (serviceState != ConnState.CONNECTION_STATE_CONNECTED
                                && serviceState != ConnState.CONNECTION_STATE_DISCONNECTED) {
                            appendDebug("disc 10");
                            disconnect();
                        }

                    }
                }).start();
            }

            if (mConnection != null) {
                mConnectionThread = mConnection.start(mProtocolHandler);
            }
        }

    }

    /**
     * true records the talker and stops local playback; false clears the talker. Notification,
     * float window and handmic LED are refreshed before observers are told.
     */
    private void doRefresh(User info, boolean isRefresh) {
        if (isRefresh) {
            this.currentVoiceTalker = info;
            stopPlayback();
        } else {
            this.currentVoiceTalker = null;
        }

        refreshNotificationAndFloatWindow();
        setHandmicLed();

        for (BaseServiceObserver obs : observers.values()) {
            try {
                obs.onLocalUserTalkingChanged(info, isRefresh);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The platform BLE API wins whenever the feature is present. Vendor libraries are only
     * considered on API 17 and above. bleNotSupported is called before NOT_SUPPORTED is returned.
     */
    private BLESDK getBleSDK() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BLESDK.ANDROID;
        } else {
            List<String> list = new ArrayList<String>();
            String[] systemSharedLibraryNames = getPackageManager().getSystemSharedLibraryNames();

            for (String s : systemSharedLibraryNames) {
                list.add(s);
            }

            if (Build.VERSION.SDK_INT >= 17) {
                if (list.contains("com.samsung.android.sdk.bt")) {
                    return BLESDK.SAMSUNG;
                } else if (list.contains("com.broadcom.bt")) {
                    return BLESDK.BROADCOM;
                }
            }
            bleNotSupported();
            return BLESDK.NOT_SUPPORTED;
        }

    }

    private WindowManager getWindowManager() {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    /**
     * Two pools of 3 streams each: one on the music stream and one on the voice-call stream for
     * use over SCO. The same builder is reused with its attributes swapped between builds.
     */
    @TargetApi(21)
    private void initSoundPool() {
        if (Build.VERSION.SDK_INT >= 21) {
            SoundPool.Builder pb = new SoundPool.Builder();
            pb.setMaxStreams(3);
            AudioAttributes.Builder attris = new AudioAttributes.Builder();
            attris.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            pb.setAudioAttributes(attris.build());
            soundPool = pb.build();
            attris.setLegacyStreamType(AudioManager.STREAM_VOICE_CALL);
            pb.setAudioAttributes(attris.build());
            soundPoolCall = pb.build();
        } else {
            soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
            soundPoolCall = new SoundPool(3, AudioManager.STREAM_VOICE_CALL, 0);
        }

        // Keys are the sound ids passed to playSound. Ids 5 and 8 load the same clip.
        soundMap = new HashMap<Integer, Integer>();
        soundMap.put(6, soundPool.load(this, R.raw.online, 1));
        soundMap.put(1, soundPool.load(this, R.raw.talkroom_press, 1));
        soundMap.put(2, soundPool.load(this, R.raw.talkroom_up, 1));
        soundMap.put(3, soundPool.load(this, R.raw.talkroom_begin, 1));
        soundMap.put(4, soundPool.load(this, R.raw.talkroom_sasasa, 1));

        soundMap.put(5, soundPool.load(this, R.raw.di, 1));

        soundMap.put(7, soundPool.load(this, R.raw.offline, 1));
        soundMap.put(8, soundPool.load(this, R.raw.di, 1));

        soundMap.put(9, soundPool.load(this, R.raw.other_begin, 1));
        soundMap.put(10, soundPool.load(this, R.raw.other_end, 1));
        soundMap.put(11, soundPool.load(this, R.raw.enter_channel, 1));
        soundMap.put(12, soundPool.load(this, R.raw.notif_invite, 1));
        soundMap.put(13, soundPool.load(this, R.raw.apply_contact, 1));
        soundMap.put(14, soundPool.load(this, R.raw.ding, 1));

        // Only id 3 exists here, and playSound relies on that in its SCO branch.
        soundMapCall = new HashMap<Integer, Integer>();
        soundMapCall.put(3, soundPoolCall.load(this, R.raw.talkroom_begin, 1));

    }

    private void insertDB(final ChatMessageBean record) {
        mChatDbManager.insert(record);
    }

    private boolean isConnected() {
        return serviceState == ConnState.CONNECTION_STATE_CONNECTED;
    }

    /**
     * Only the first successful login does this work. After it, the connectivity receiver, the
     * repeating task and the foreground notification stay in place across reconnects.
     */
    private void loginOK() {
        if (!mLoginOnceOK) {
            mLoginOnceOK = true;

            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent) {
                    networkState = LibCommonUtil.getNetworkState(InterpttService.this);

                    ConnState connState = getConnectionState();

                    appendDebug("network: " + String.valueOf(networkState) + "   connstate: " + connState);

                    // On Wi-Fi, a disconnected service restarts itself with the repeating_task
                    // action, and an attempt in progress is left alone. A live connection is
                    // dropped if it was made over another network or if the Wi-Fi IP has changed.
                    if (networkState == LibConstants.NETWORK_STATE.WIFI) {
                        if (connState == ConnState.CONNECTION_STATE_DISCONNECTED) {
                            Intent it = new Intent(InterpttService.this, InterpttService.class);
                            it.setAction("com.belletor.pttlib.repeating_task");
                            startService(it);
                        } else if (connState == ConnState.CONNECTION_STATE_CONNECTING
                                || connState == ConnState.CONNECTION_STATE_SYNCHRONIZING) {
                            // a connection attempt is already in progress
                        } else if (connState == ConnState.CONNECTION_STATE_CONNECTED) {
                            if (netStateWhenConnected == LibConstants.NETWORK_STATE.WIFI) {
                                int ip = LibCommonUtil.wifiIp(InterpttService.this);
                                if (ip != ipWhenWifiConnected) {
                                    appendDebug("disc 4");
                                    disconnect();
                                }
                            } else {
                                appendDebug("disc 5");
                                disconnect();
                            }
                        }
                    } else if (networkState == LibConstants.NETWORK_STATE.MOBILE) {

                        if (connState == ConnState.CONNECTION_STATE_DISCONNECTED) {
                            Intent it = new Intent(InterpttService.this, InterpttService.class);
                            it.setAction("com.belletor.pttlib.repeating_task");
                            startService(it);
                        } else if (connState == ConnState.CONNECTION_STATE_CONNECTED) {
                            if (netStateWhenConnected != LibConstants.NETWORK_STATE.MOBILE) {
                                appendDebug("disc 6");
                                disconnect();
                            }
                        }
                    } else {
                        // With no usable network only a live connection is dropped, and nothing is
                        // restarted.
                        if (connState == ConnState.CONNECTION_STATE_CONNECTED) {
                            appendDebug("disc 7");
                            disconnect();
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkReceiver, filter);
            startRepeatingTask();

            startForeground(STATUS_NOTIFICATION_ID.intValue(), mStatusNotification);

            // The sleep runs on its own thread, so restartRepeatingTask below does not wait for
            // it.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            restartRepeatingTask();
        }
    }

   /**
    * Playback stops and the begin tone (3) is played before the mic state changes and recording
    * starts.
    */
   private void nowTalk() {
        stopPlayback();
        playSound(3, 0);
        switchMicState(MicState.MIC_TALKING);
        reportTalkingState(true);
        setRecording(true);
    }

    private void onDisconnected() {
        cancelTalkingTimer();

        // The protocol host is kept for reconnects unless the app is quitting. The audio and
        // connection hosts are always released, and doConnect recreates them.
        if (mAppWantQuit && mProtocolHost != null) {
            mProtocolHost.disable();
            mProtocolHost = null;
        }

        if (mAudioHost != null) {
            mAudioHost.disable();
            mAudioHost = null;
        }
        if (mConnectionHost != null) {
            mConnectionHost.disable();
            mConnectionHost = null;
        }

        if (mAudioInput != null) {
            mAudioInput.stopRecording();
            mAudioInput.shutdown();
            mAudioInput = null;
        }
        if (mProtocolHandler != null) {
            mProtocolHandler.stop();
            mProtocolHandler = null;
        }

        // A connection thread still set here means the link was not torn down yet, so disconnect
        // is called.
        if (mConnection != null) {
            if (mConnectionThread != null) {
                appendDebug("disc 2");
                disconnect();
            }
        }

        refreshNotificationAndFloatWindow();
        switchMicState(MicState.MIC_NOREADY);
        if (!mAppWantQuit) {
            playSound(7, 0);
        }

        users.clear();
        channels.clear();

        if (!mAppWantQuit) {
            // Only after one successful login. nextInt(18) gives 0..17, so the delay is 3000 ms at
            // 0 and 20000 ms at 17. The timer cancels itself after its single run so its thread
            // ends. The login reuses the stored credentials.
            if (isLoginOnceOK()) {

                // reconnect after a random delay of 3 to 20 seconds
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        login(null, -1, mUserId, mPassword);
                    }
                }, (new Random().nextInt(18) + 3) * 1000);
            }
        }
    }

    /**
     * Layout params are built once and reused, so the saved X/Y position is only read on the first
     * open. A view is added only when none is showing.
     */
    private void openOrCloseFloatWindow() {
        if (getFloatWindow() && !mAppWantQuit) {
            if (mFloatWindow == null) {
                mFloatWindow = new FloatWindowView(this);
                if (mFloatWindowParams == null) {
                    mFloatWindowParams = new WindowManager.LayoutParams();
                    mFloatWindowParams.type = 2002;
                    mFloatWindowParams.format = 1;
                    mFloatWindowParams.flags = 40;
                    mFloatWindowParams.gravity = 8388659;
                    mFloatWindowParams.width = FloatWindowView.viewWidth;
                    mFloatWindowParams.height = FloatWindowView.viewHeight;
                    int xPosition = getFloatWindowX();
                    int yPosition = getFloatWindowY();
                    mFloatWindowParams.x = xPosition;
                    mFloatWindowParams.y = yPosition;
                }
                mFloatWindow.setParams(mFloatWindowParams);
                WindowManager windowManager = getWindowManager();
                windowManager.addView(mFloatWindow, mFloatWindowParams);
                mFloatWindow.setService(this);
            }
        } else {
            closeFloatWindow();
        }
    }

    /**
     * wantUseSco is set in every branch.
     */
    private void openSco() {

        wantUseSco = true;

        if (mScoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            // SCO is already up
        } else if (mScoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
            openScoWhenApply = true;
            switchMicState(MicState.MIC_OPENING_SCO);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();
            Log.d("sco", "begin statechange");
        } else {
            userPressUp();
        }
    }

    /**
     * Requires mTargetDevice and mPttKeyChar once the handmic is connected. An iCmd other than 1
     * or 2 writes whatever value the characteristic already holds.
     */
    private void playHandmicAlarm(int iCmd) {

        if (!getHandmicAlarm()) {
            return;
        }

        if (mTargetHandmicState != HandmicState.HANDMIC_CONNECTED) {
            return;
        }

        String address = mTargetDevice.getAddress();
        if (address == null)
            return;

        if (iCmd == 1) {
            mPttKeyChar.setValue(LibConstants.HANDMIC_COMMAND_ALARM1);
        } else if (iCmd == 2) {
            mPttKeyChar.setValue(LibConstants.HANDMIC_COMMAND_ALARM2);
        }

        mBle.requestWriteCharacteristic(address, mPttKeyChar, null);
    }

    /**
     * Unknown ids are ignored. Tones are muted during a call, when voice is off, or when the ring
     * volume is 0, even though the tones play on other streams.
     */
    private void playSound(int sid, int loop) {
        if (soundMap.containsKey(sid)) {

            if (mIsCalling) {
                return;
            }

            if (!mVoiceOn) {
                return;
            }

            if (mAudioManager.getStreamVolume(AudioManager.STREAM_RING) == 0) {
                return;
            }

            // The begin tone drives handmic alarm 1; the release tone (2) and id 4 drive alarm 2.
            if (sid == 3) {
                playHandmicAlarm(1);
            } else if (sid == 2) {
                playHandmicAlarm(2);
            } else if (sid == 4) {
                playHandmicAlarm(2);
            }

            // loop -1 repeats until stopped, so its stream id is saved in loopStreamId.
            if (loop == -1) {
                loopStreamId = soundPool.play(soundMap.get(sid).intValue(), 1.0F, 1.0F, 1000, -1, 1.0F);
            } else if (mScoState == AudioManager.SCO_AUDIO_STATE_CONNECTED && sid == 3) {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
                soundPoolCall.play(soundMapCall.get(sid).intValue(), 1.0F, 1.0F, 1000, loop, 1.0F);
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
            } else {
                soundPool.play(soundMap.get(sid).intValue(), 1.0F, 1.0F, 1000, loop, 1.0F);
            }
        }
    }

}
