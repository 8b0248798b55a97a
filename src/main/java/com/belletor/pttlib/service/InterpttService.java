package com.belletor.pttlib.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.view.WindowManager;
import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.ble.BleGattCharacteristic;
import com.belletor.pttlib.ble.BleRequest;
import com.belletor.pttlib.ble.IBle;
import com.belletor.pttlib.db.ChatDbManager;
import com.belletor.pttlib.service.audio.AudioInput;
import com.belletor.pttlib.service.audio.AudioOutput;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.HandmicInfo;
import com.belletor.pttlib.service.model.MyAudioRecord;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.service.model.VideoCache;
import com.belletor.pttlib.view.FloatWindowView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * Interptt后台服务类
 *
 */
public class InterpttService extends Service implements TextToSpeech.OnInitListener {
    /**
     * Both start as null, so code that reads them must handle the case where no credentials were
     * set.
     */
    private String mUserId = null;
    private String mPassword = null;

    /**
     * Does nothing on each tick; its only effect is the single doRefresh(null, false) call when
     * the countdown runs out.
     */
    class ConfirmTalkingTimer extends CountDownTimer {
        public ConfirmTalkingTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            doRefresh(null, false);
        }

        /**
         * Left empty because CountDownTimer declares onTick abstract. Intermediate ticks carry no
         * action here.
         */
        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Class for clients to access. Inside this class, it includes an instance of
     * the Service in which they can call public methods to access
     * functionalities offered by the Service.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the running service itself rather than a proxy. A bound client in the same
         * process therefore reads and changes this instance's state directly.
         */
        public InterpttService getService() {
            return InterpttService.this;
        }
    }

    public enum ConnState {
        CONNECTION_STATE_DISCONNECTED, CONNECTION_STATE_CONNECTING, CONNECTION_STATE_SYNCHRONIZING, CONNECTION_STATE_CONNECTED
    }

    public enum MicState {
        MIC_NOREADY, MIC_READY, MIC_APPLYING, MIC_OPENING_SCO, MIC_GIVINGBACK, MIC_TALKING
    }

    public enum HeadsetState {
        HEADSET_CONNECTED, HEADSET_DISCONNECTED
    }

    public enum HandmicState {
        HANDMIC_DISCONNECTED, HANDMIC_CONNECTING, HANDMIC_CONNECTED
    }

    public enum BLESDK {
        NOT_SUPPORTED, ANDROID, SAMSUNG, BROADCOM
    }

    private static final int AUDIOSOUCE_NORMAL = 0;
    private static final int AUDIOSOUCE_HANDMIC = 1;
    private static final int AUDIOSOUCE_BUTTON = 2;
    private static final int AUDIOSOUCE_TAOPHONE = 3;
    private static final int AUDIOSOUCE_LINK = 4;
    private AudioManager mAudioManager = null;

    /**
     * These sound ids are final with no initializer. Every constructor must assign each one
     * exactly once, or the class does not compile.
     */
    private final int SOUND_TALKROOM_PRESS;
    private final int SOUND_TALKROOM_UP;
    private final int SOUND_TALKROOM_BEGIN;
    private final int SOUND_TALKROOM_SASASA;
    private final int SOUND_DI;
    private final int SOUND_ONLINE;
    private final int SOUND_OFFLINE;
    private final int SOUND_DI2;
    private final int SOUND_OTHER_BEGIN;
    private final int SOUND_OTHER_END;
    private final int SOUND_ENTER_CHANNEL;
    private final int SOUND_NOTIFY_INVITE;
    private final int SOUND_APPLY_CONTACT;
    private final int SOUND_DING;

    private Map<Integer, Integer> soundMap;
    private Map<Integer, Integer> soundMapCall;
    private SoundPool soundPool, soundPoolCall;


    private int tcpPingMissed;
    private Intent mNotifIntent;
    private int mRepeatConnecting;
    private boolean ATH;
    private int mNowTalkingUserId;
    /**
     * Like channels, users, observers and the two handlers, this final field must be assigned in
     * every constructor. Only the reference is fixed; the lists and maps behind these fields can
     * still change.
     */
    private final LocalBinder mBinder;
    private int screenIndex;
    final List<Channel> channels;
    final List<User> users;
    final Handler mServicehandler;
    /**
     * Keyed by Object, so lookups rely on the key's own equals and hashCode. Putting the same key
     * again replaces the earlier observer rather than adding a second one.
     */
    private final Map<Object, BaseServiceObserver> observers;
    private MyAudioRecord[] audioBuffer;
    private boolean mLoginOnceOK;
    private boolean isConnecting;
    private boolean isDisconnecting;
    private boolean mVoiceOn;
    private boolean mIsCalling;
    private int userWantChanId;
    int myUserId;
    private MicState mMicState;
    private boolean userPressed;
    private boolean reportedTalkState;
    private int talkingTime;
    private boolean mAppWantQuit;
    private boolean repeatTaskRunning;
    private AlarmManager mHeartbeatAlarmManager;
    private PendingIntent mHeartbeatPendingIntent;
    private LibConstants.NETWORK_STATE networkState;
    private LibConstants.NETWORK_STATE netStateWhenConnected;
    private int ipWhenWifiConnected;
    private int mScoState;
    private boolean openScoWhenApply;
    private boolean micWaitSco;
    private HeadsetState mHeadsetState;
    private boolean wantUseSco;
    /**
     * Scostate and scostate, declared further down, are two separate fields that differ only in
     * case. Writing one never updates the other.
     */
    private boolean Scostate;
    private HandmicState mTargetHandmicState;
    private boolean mFromHeadset;
    private Channel tmpPendingChan;

    private boolean showChanNameOnFloatWindow;

    private Bitmap bmNotifConnected, bmNotifDisconnected;
    private Bitmap bmNotifITalking, bmNotifOtherTalking;
    private Bitmap bmFloatWindowPttBackgroundNoReady, bmFloatWindowPttBackgroundReady;
    private Bitmap bmFloatWindowPttBackgroundApplying, bmFloatWindowPttBackgroundOpeningSco;
    private Bitmap bmFloatWindowPttBackgroundTalking;
    private Bitmap bmFloatWindowPttPicUp, bmFloatWindowPttPicDown;
    private String debugInfo;
    private Map<Integer, VideoCache> mSendVideoCaches;
    private Map<Integer, VideoCache> mRecvVideoCaches;
    private boolean showVioceSwitchOnFloatWindow;
    private BroadcastReceiver headsetReceiver;
    private BroadcastReceiver phonecallReceiver;
    private BroadcastReceiver fixPttKeyReceiver;
    private BroadcastReceiver customPttKeyReceiver;
    private BroadcastReceiver networkReceiver;
    private AudioManager.OnAudioFocusChangeListener afl;
    private Handler pttTimeHandler;
    Runnable pttTimeRunnable;
    private Handler floatWindowMicStateHandler;
    private Handler readBleAuthHandler;
    private ArrayList<Channel> sortedChannel;
    /**
     * TextToSpeech reports readiness through this class's onInit, so the engine should not be used
     * before that callback arrives.
     */
    private TextToSpeech mTts;
    private byte[] playingData;
    private int playingDataBytes, consumedFrames;
    final Handler mPlaybackHandler;
    Runnable mPlaybackRunnable;
    private ConfirmTalkingTimer confirmTimer;
    private ChatDbManager mChatDbManager;
    private BroadcastReceiver mBtEnableReceiver;
    private BroadcastReceiver mBtConnectionReceiver;
    private BroadcastReceiver mBtHeadsetStateReceiver;
    private BroadcastReceiver mScoReceiver;
    private static final int REQUEST_TIMEOUT = 100;
    private static final long SCAN_PERIOD = 15000;

    private BLESDK mBleSDK;

    private BluetoothAdapter mBtAdapter;
    private BluetoothDevice mTargetDevice;
    private BluetoothDevice mCurrentConnectedDevice;
    private HandmicInfo mHandmicInfo;
    private static final String TAG = "blelib";
    private BleGattCharacteristic mPttKeyChar;
    private BleGattCharacteristic mAuthChar;
    private Queue<BleRequest> mRequestQueue;
    private BleRequest mCurrentRequest;
    private IBle mBle;
    private boolean mCheckTimeout;
    private int mElapsed;
    private String challengeString;
    private Runnable mTimeoutRunnable;
    long tbDownTime;
    long nwDownTime;
    long lsDownTime;
    boolean scostate;
    private Handler mScanHandler;
    private boolean mScanning;

    private BluetoothDevice deviceConnt;
    private boolean userDisconnectBle;
    /**
     * Notifications posted with the same id replace each other. Reusing this one id updates a
     * single status notification instead of stacking new ones.
     */
    private static final Integer STATUS_NOTIFICATION_ID = 1033;// 状态条通知ID

    private String mNotificationAddress;

    private int needAutoReconnectBleTime;

    public static final int DEVICE_SOURCE_SCAN = 0;

    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor (0x2902). A GATT client
     * writes to it to turn notifications or indications on for a characteristic.
     */
    public static final UUID DESC_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Public action and extra names. Anything that matches on these exact strings depends on them
     * staying unchanged.
     */
    public static final String BLE_NOT_SUPPORTED = "com.xtremeprog.sdk.ble.not_supported";

    public static final String BLE_NO_BT_ADAPTER = "com.xtremeprog.sdk.ble.no_bt_adapter";
    public static final String BLE_STATUS_ABNORMAL = "com.xtremeprog.sdk.ble.status_abnormal";
    public static final String BLE_REQUEST_FAILED = "com.xtremeprog.sdk.ble.request_failed";
    public static final String EXTRA_REQUEST = "REQUEST";
    public static final String EXTRA_VALUE = "VALUE";
    public static final String EXTRA_ADDR = "ADDRESS";
    public static final String EXTRA_REASON = "REASON";

    private NotificationManager mNotificationManager;
    private Notification mStatusNotification;
    private NotificationCompat.Builder mStatusNotificationBuilder;

    private AudioInput mAudioInput;
    private Thread mPlaybackThread;
    private AudioOutput mPlaybackAO;

    private InterpttProtocolHandler mProtocolHandler;

    private ServiceProtocolHost mProtocolHost;
    private ServiceAudioOutputHost mAudioHost;
    private ServiceConnectionHost mConnectionHost;
    private FloatWindowView mFloatWindow;
    private WindowManager.LayoutParams mFloatWindowParams;
    private WindowManager mWindowManager;
    private Thread mRequestTimeout;
    private Thread mConnectionThread;
    private InterpttConnection mConnection;
    private InterpttProtocolHandler.DisconnectReason disconnectReason;
    private int loopStreamId;

    private User currentVoiceTalker;
    int mConnectionState;

    ConnState serviceState;

    boolean synced;

}
