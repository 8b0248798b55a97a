package com.belletor.pttlib.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.R;
import com.belletor.pttlib.ble.AndroidBle;
import com.belletor.pttlib.ble.BleGattCharacteristic;
import com.belletor.pttlib.ble.BleGattService;
import com.belletor.pttlib.ble.BleRequest;
import com.belletor.pttlib.ble.BroadcomBle;
import com.belletor.pttlib.ble.IBle;
import com.belletor.pttlib.ble.IBleRequestHandler;
import com.belletor.pttlib.ble.SamsungBle;
import com.belletor.pttlib.db.ChatDbManager;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.db.base.BaseManager;
import com.belletor.pttlib.service.audio.AudioInput;
import com.belletor.pttlib.service.audio.AudioOutput;
import com.belletor.pttlib.service.audio.AudioOutputHost;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.ChannelInvitation;
import com.belletor.pttlib.service.model.Contact;
import com.belletor.pttlib.service.model.HandmicInfo;
import com.belletor.pttlib.service.model.MyAudioRecord;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.service.model.VideoCache;
import com.belletor.pttlib.utils.LibCommonUtil;
import com.belletor.pttlib.utils.LibSettings;
import com.belletor.pttlib.utils.MediaButtonIntentReceiver;
import com.belletor.pttlib.utils.ServerProto;
import com.belletor.pttlib.utils.SimpleCrypto;
import com.belletor.pttlib.utils.TotalkMessage;
import com.belletor.pttlib.view.AlarmAlert;
import com.belletor.pttlib.view.FloatWindowView;
import com.google.protobuf.ByteString;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.commons.codec.binary.Hex;

/**
 * Interptt后台服务类
 *
 */
public class InterpttService extends Service implements TextToSpeech.OnInitListener {
    /**
     * Credentials used by the automatic logins in onStartCommand, oneHeartBeat and the reconnect
     * timer in onDisconnected; tryConnectServer sets them for every auth type except 2, and
     * changePassword replaces mPassword when the change is sent.
     */
    private String mUserId = null;
    private String mPassword = null;

    /**
     * Debounces the end of a talk: refreshCurrentChannelTalkingUser starts it for 600 ms with 100
     * ms ticks, and only if no talking start cancels it first does onFinish clear the current
     * talker. For example, a stop followed 300 ms later by another start never shows the idle
     * state.
     */
    class ConfirmTalkingTimer extends CountDownTimer {
        public ConfirmTalkingTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Clears currentVoiceTalker and tells observers with a null user, so they see no
            // talker rather than the user who stopped.
            doRefresh(null, false);
        }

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
        public InterpttService getService() {
            return InterpttService.this;
        }
    }

	/**
	 * serviceState holds one of these; updateConnectionState derives it from the integer code 0, 1
	 * or 2 and the synced flag, and SYNCHRONIZING lasts from code 2 until setSynchronized reports
	 * true.
	 */
	public enum ConnState {
		/**
		 * Disconnected from the connection-oriented service.
		 */
		CONNECTION_STATE_DISCONNECTED,

		/**
		 * Connection with the service is initializing.
		 */
		CONNECTION_STATE_CONNECTING,

		/**
		 * Connected but during synchronizing.
		 */
		CONNECTION_STATE_SYNCHRONIZING,

		/**
		 * Connected to the service.
		 */
		CONNECTION_STATE_CONNECTED,
	}

    /**
     * switchMicState turns each state into a Message code 0 to 5 and floatWindowMicStateHandler
     * maps the code back, so the two switches must agree. A press moves READY to APPLYING, openSco
     * may insert OPENING_SCO, a granted apply reaches TALKING, and userPressUp returns to READY or
     * NOREADY.
     */
    public enum MicState {
        MIC_NOREADY, MIC_READY, MIC_APPLYING, MIC_OPENING_SCO, MIC_GIVINGBACK, MIC_TALKING
    }

    public enum HeadsetState {
        HEADSET_CONNECTED, HEADSET_DISCONNECTED
    }

    /**
     * mTargetHandmicState holds one of these for mTargetDevice, set only through
     * targetHandmicStateChanged; CONNECTED is reported only after the authentication read matches.
     */
    public enum HandmicState {
        HANDMIC_DISCONNECTED, HANDMIC_CONNECTING, HANDMIC_CONNECTED
    }

    /**
     * Chosen once by getBleSDK; createBle builds the matching IBle implementation and leaves mBle
     * null for NOT_SUPPORTED.
     */
    public enum BLESDK {
        NOT_SUPPORTED, ANDROID, SAMSUNG, BROADCOM
    }

    /**
     * Codes sent by reportAudioSource to say which input the user talks through; AUDIOSOUCE_LINK
     * is also read back from the user's audioSource in talkingTimerTick to allow 120 seconds of
     * talk instead of 60.
     */
    private static final int AUDIOSOUCE_NORMAL = 0;
    private static final int AUDIOSOUCE_HANDMIC = 1;
    private static final int AUDIOSOUCE_BUTTON = 2;
    private static final int AUDIOSOUCE_TAOPHONE = 3;
    private static final int AUDIOSOUCE_LINK = 4;
    private AudioManager mAudioManager = null;

	/**
	 * Keys of soundMap; playSound silently ignores any id not loaded there, and only
	 * SOUND_TALKROOM_BEGIN also exists in the voice-call pool.
	 */
	private final int SOUND_DING = 14;
	private final int SOUND_APPLY_CONTACT = 13;
	private final int SOUND_NOTIFY_INVITE = 12;
	private final int SOUND_ENTER_CHANNEL = 11;
	private final int SOUND_OTHER_END = 10;
	private final int SOUND_OTHER_BEGIN = 9;
	private final int SOUND_DI2 = 8;
	private final int SOUND_OFFLINE = 7;
	private final int SOUND_ONLINE = 6;
	private final int SOUND_DI = 5;
	private final int SOUND_TALKROOM_SASASA = 4;
	private final int SOUND_TALKROOM_BEGIN = 3;
	private final int SOUND_TALKROOM_UP = 2;
	private final int SOUND_TALKROOM_PRESS = 1;

    /**
     * Map a sound id to the sample id returned by SoundPool.load; soundMap feeds soundPool on the
     * music stream and soundMapCall feeds soundPoolCall on the voice-call stream.
     */
    private Map<Integer, Integer> soundMap;
    private Map<Integer, Integer> soundMapCall;
    private SoundPool soundPool, soundPoolCall;

	/**
	 * Heartbeat pings sent since the last resetTcpPingMissed; oneHeartBeat disconnects once it
	 * passes 5, so the sixth ping without a reset, about six minutes at the 60-second interval,
	 * ends the connection.
	 */
	private int tcpPingMissed = 0;
	/**
	 * Activity intent for the notification's content; parsed from settings in onStartCommand while
	 * still null, or set through setNotifIntent, and also returned by getFloatIntent.
	 */
	private Intent mNotifIntent = null;

	/**
	 * Counts consecutive heartbeat alarms that found the connection still CONNECTING or
	 * SYNCHRONIZING; the second such alarm forces a fresh login, and any connected or disconnected
	 * alarm resets it.
	 */
	private int mRepeatConnecting = 0;
	private boolean ATH = false;
	/**
	 * User id talking in the current channel per userTalkingChanged, 0 when none; userRemoved and
	 * userUpdated compare against it to schedule clearing the talker.
	 */
	private int mNowTalkingUserId = 0;

	private final LocalBinder mBinder = new LocalBinder();

	/**
	 * Index last passed to recordScreen; starts at 1.
	 */
	private int screenIndex = 1;

	/**
	 * Channel list filled by channelAdded and channelUpdated and emptied by onDisconnected; as a
	 * CopyOnWriteArrayList each iteration sees a snapshot, so readers on other threads never hit a
	 * concurrent modification.
	 */
	final List<Channel> channels = new CopyOnWriteArrayList<Channel>(); //list of channels

	/**
	 * Online users, added and removed by the protocol host messages and cleared on disconnect;
	 * incoming text, image and video from ids not in this list are dropped.
	 */
	final List<User> users = new CopyOnWriteArrayList<User>(); //list of users

	final Handler mServicehandler = new Handler();

	/**
	 * Keyed by the observer itself, so registering the same observer twice keeps one entry and
	 * unregisterObserver removes it with one call.
	 */
	private final Map<Object, BaseServiceObserver> observers = new ConcurrentHashMap<Object, BaseServiceObserver>(); //holder for all observers

	/**
	 * Five recording slots shared with InterpttProtocolHandler and every AudioInput created here;
	 * getBufferTalker and getBufferTime index them by channel id, and recordFinished reads slot 0.
	 */
	private MyAudioRecord audioBuffer[] = {new MyAudioRecord(), new MyAudioRecord(), new MyAudioRecord(), new MyAudioRecord(), new MyAudioRecord()};
	/**
	 * Set by loginOK on the first accepted login and never cleared; until then the notification is
	 * not refreshed, no network receiver exists and a lost connection is not retried.
	 */
	private boolean mLoginOnceOK = false;

	/**
	 * Indicate if a connection attempt is in progress; cleared by disconnect().
	 */
	private boolean isConnecting = false;

	/**
	 * Indicate if the disconnection is proceeding.
	 */
	private boolean isDisconnecting = false;

	/**
	 * When false, playSound and speak stay silent; setVoiceOn ties it to the busy state and
	 * toggleVoiceOn flips it.
	 */
	private boolean mVoiceOn = true;

	/**
	 * True during a phone call as reported by phonecallReceiver; headset down presses and
	 * READY-state presses are refused and all sounds are muted while it holds.
	 */
	private boolean mIsCalling = false;

	/**
	 * The ID of the channel the user asked to enter.
	 */
	private int userWantChanId = -1;

	/**
	 * Own user id copied from getCurrentUser when a sync completes; videoMessageReceived uses it
	 * to recognise echoes of its own slices.
	 */
	int myUserId = 0;

	/**
	 * Last state passed to switchMicState; it is stored after the observers and the float window
	 * are notified.
	 */
	private MicState mMicState = MicState.MIC_NOREADY;

	/**
	 * Indicate if the user pressed the PTT button.
	 */
	private boolean userPressed = false;

	/**
	 * Last talking state sent to the server, so reportTalkingState sends only changes and repeated
	 * releases send nothing.
	 */
	private boolean reportedTalkState = false;

	/**
	 * Seconds since talking began; pttTimeRunnable passes it to talkingTimerTick and then
	 * increments it.
	 */
	private int talkingTime = 0;

	/**
	 * Set by appWantQuit; stops reconnects, the offline sound and the float window, and the next
	 * onStartCommand stops the service.
	 */
	private boolean mAppWantQuit = false;
	/**
	 * Guards startRepeatingTask so the heartbeat alarm is armed once; stopRepeatingTask clears it.
	 */
	private boolean repeatTaskRunning = false;

	/**
	 * Heartbeat alarm and its service PendingIntent carrying the repeating_task action; built
	 * lazily in three places with the same request code and intent, so every set and cancel
	 * targets the same alarm.
	 */
	private AlarmManager mHeartbeatAlarmManager = null;
	private PendingIntent mHeartbeatPendingIntent = null;

	/**
	 * Network type last seen by the connectivity receiver.
	 */
	private LibConstants.NETWORK_STATE networkState = LibConstants.NETWORK_STATE.DISCONNECT;

	/**
	 * Network type and, for Wi-Fi, the address recorded when the connection reached code 2; the
	 * connectivity receiver disconnects when either changes, after which onDisconnected schedules
	 * a fresh login.
	 */
	private LibConstants.NETWORK_STATE netStateWhenConnected = LibConstants.NETWORK_STATE.DISCONNECT;

	private int ipWhenWifiConnected = 0;

	/**
	 * AudioManager SCO audio state from the last mScoReceiver broadcast, -1 until one arrives;
	 * openSco with -1 or the connecting state cancels the press, and userPressUp plays its release
	 * tone only when this is DISCONNECTED.
	 */
	private int mScoState = -1;	
	/**
	 * Set when openSco starts a SCO link during an apply; applyMicResult consumes it to decide
	 * whether talking must wait for SCO.
	 */
	private boolean openScoWhenApply = false;

	/**
	 * Set by applyMicResult when the mic is granted before SCO is up; mScoReceiver starts talking
	 * when SCO connects while the key is still held.
	 */
	private boolean micWaitSco = false;
	/**
	 * Headset profile state, seeded in onCreate and then updated only through headsetStateChanged
	 * messages.
	 */
	private HeadsetState mHeadsetState = HeadsetState.HEADSET_DISCONNECTED;
	/**
	 * True from openSco until closeSco finds SCO connected; while true, a SCO connect without a
	 * press, or any SCO disconnect, releases the mic.
	 */
	private boolean wantUseSco = false;

	private boolean Scostate = false;

	/**
	 * State of mTargetDevice, written only by targetHandmicStateChanged's posted message; LED,
	 * alarm and audio-source code act only when it is CONNECTED.
	 */
	private HandmicState mTargetHandmicState = HandmicState.HANDMIC_DISCONNECTED;
	/**
	 * Whether the current press came from a headset toggle or the handmic; applyMic opens SCO only
	 * for such presses.
	 */
	private boolean mFromHeadset = false;

	/**
	 * Temporary channel invitation waiting for an answer; the next PTT press accepts it,
	 * acceptTmpCall clears it, and a new invitation is ignored while one is pending.
	 */
	private Channel tmpPendingChan = null;

	private boolean showChanNameOnFloatWindow = true;
	/**
	 * Optional notification bitmaps supplied through the setBitmapNotif setters;
	 * refreshNotificationAndFloatWindow decodes the matching drawable when one is null.
	 */
	private Bitmap bmNotifConnected = null;
	private Bitmap bmNotifDisconnected = null;
	private Bitmap bmNotifITalking = null;
	private Bitmap bmNotifOtherTalking = null;

	/**
	 * Optional float window PTT artwork supplied through the setters and read back by the float
	 * window through the matching getters.
	 */
	private Bitmap bmFloatWindowPttBackgroundNoReady = null;
	private Bitmap bmFloatWindowPttBackgroundReady = null;
	private Bitmap bmFloatWindowPttBackgroundApplying = null;
	private Bitmap bmFloatWindowPttBackgroundOpeningSco = null;
	private Bitmap bmFloatWindowPttBackgroundTalking = null;
	private Bitmap bmFloatWindowPttPicUp = null;
	private Bitmap bmFloatWindowPttPicDown = null;

	/**
	 * Debug info
	 */
	private String debugInfo = "";

	/**
	 * Video slice caches keyed by content id: the send cache holds every slice of an outgoing
	 * video until its echoes complete, and the receive cache collects incoming slices until all
	 * sliceNum have arrived.
	 */
	private Map<Integer, VideoCache> mRecvVideoCaches = new ConcurrentHashMap<Integer, VideoCache>();
	private Map<Integer, VideoCache> mSendVideoCaches = new ConcurrentHashMap<Integer, VideoCache>();

	private boolean showVioceSwitchOnFloatWindow = true;

	/**
	 * Handles the library's own headset key actions: toggle flips between press and release, down
	 * presses only outside a phone call, and up always releases. Only toggle presses pass
	 * fromHeadset true, so only they may open SCO.
	 */
	private BroadcastReceiver headsetReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.belletor.pttlib.headset.key.toggle")){
				if(!mIsCalling){
					if(userPressed){
						userPressUp();
					}else{
						userPressDown(true);
					}
				}
			}else if(action.equals("com.belletor.pttlib.headset.key.down")){
				if(!mIsCalling){
					userPressDown(false);
				}
			}else if(action.equals("com.belletor.pttlib.headset.key.up")){
				userPressUp();
			}
		}
	};

	/**
	 * Tracks phone calls from the library's phonecall_state broadcast: a call releases any mic
	 * state beyond READY or NOREADY and deafens playback, and the end of the call restores
	 * playback.
	 */
	private BroadcastReceiver phonecallReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.belletor.pttlib.phonecall_state")){
				Bundle b = intent.getExtras();
				mIsCalling = b.getBoolean("com.belletor.pttlib.extra_calling");
				if(mIsCalling){
					if(mMicState != MicState.MIC_READY && mMicState != MicState.MIC_NOREADY){
						userPressUp();
					}
					if(mProtocolHandler != null)
						mProtocolHandler.deafOutput(true);
				}else{
					if(mProtocolHandler != null)
						mProtocolHandler.deafOutput(false);
				}
			}
		}
	};

	/**
	 * Handles a device's fixed PTT key and channel knob. The knob steps through sortedChannel with
	 * wrap-around: with four channels, left from index 0 goes to 3 and right from 3 goes to 0,
	 * while a current channel missing from the list (index -1) goes to the last on left and the
	 * first on right.
	 */
	private BroadcastReceiver fixPttKeyReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.true.walkie.knob.left")){
				// The click plays even when the list is empty and nothing changes; sortedChannel
				// is filled only by getChannelList, so the knob does nothing until a caller has
				// fetched the list.
				playSound(SOUND_DI, 0);
				if(sortedChannel == null || sortedChannel.size() == 0)
					return;
				int i = sortedChannel.indexOf(getCurrentChannel()) - 1 ;
				if(i < 0)
					i = sortedChannel.size() - 1;
				else if(i >= sortedChannel.size()){
					i = 0;
				}
				Channel c = sortedChannel.get(i);
				enterChannel(c.id);
			}else if(action.equals("com.true.walkie.knob.right")){
				playSound(SOUND_DI, 0);
				if(sortedChannel == null || sortedChannel.size() == 0)
					return;
				int i = sortedChannel.indexOf(getCurrentChannel()) + 1 ;
				if(i < 0)
					i = sortedChannel.size() - 1;
				else if(i >= sortedChannel.size()){
					i = 0;
				}
				Channel c = sortedChannel.get(i);
				enterChannel(c.id);
			}else if(action.equals("com.true.walkie.ptt.down")){
				userPressDown(false);
			}else if(action.equals("com.true.walkie.ptt.up")){
				userPressUp();
			}
		}
	};

	/**
	 * Reads the configured actions on every broadcast, so a cleared setting stops reacting at
	 * once; the filter registered in prepareCustomPttKeyReceiver decides which actions arrive at
	 * all.
	 */
	private BroadcastReceiver customPttKeyReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String downAction = getBroadcastDown();
			String upAction = getBroadcastUp();
			if(downAction == null || upAction == null || downAction.length() == 0 || upAction.length() == 0)
				return;
			String action = intent.getAction();
			if(action.equals(downAction)){
				userPressDown(false);
			}else if(action.equals(upAction)){
				userPressUp();
			}
		}
	};

	private BroadcastReceiver networkReceiver = null;

	/**
	 * Does nothing on focus changes; it serves as the token for requestAudioFocus and
	 * abandonAudioFocus, which must be given the same listener.
	 */
	private AudioManager.OnAudioFocusChangeListener afl = new AudioManager.OnAudioFocusChangeListener(){
		public void onAudioFocusChange(int focusChange){}
	}; 

	private Handler pttTimeHandler = new Handler();
	/**
	 * Reports the current second to talkingTimerTick, then counts up and reposts itself every
	 * second; switchMicState posts it with no delay on entering TALKING, so tick n arrives about n
	 * seconds into the talk.
	 */
	Runnable pttTimeRunnable = new Runnable() {
		public void run() {
			if(mProtocolHost != null)
				mProtocolHost.talkingTimerTick(talkingTime);
			talkingTime += 1;
			pttTimeHandler.postDelayed(pttTimeRunnable, 1000);
		}			
	};

	/**
	 * Applies mic states to the float window on the main thread's looper, whatever thread
	 * switchMicState ran on; the what codes 0 to 5 match those set in switchMicState.
	 */
	private Handler floatWindowMicStateHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(mFloatWindow != null){
				switch(msg.what){
				case 0:
					mFloatWindow.micStateChange(MicState.MIC_NOREADY);
					break;
				case 1:
					mFloatWindow.micStateChange(MicState.MIC_READY);
					break;
				case 2:
					mFloatWindow.micStateChange(MicState.MIC_APPLYING);
					break;
				case 3:
					mFloatWindow.micStateChange(MicState.MIC_OPENING_SCO);
					break;
				case 4:
					mFloatWindow.micStateChange(MicState.MIC_GIVINGBACK);
					break;
				case 5:
					mFloatWindow.micStateChange(MicState.MIC_TALKING);
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * what 0 reads the authentication characteristic back from mTargetDevice;
	 * bleCharacteristicWrite sends it 2 seconds after the challenge write succeeds, so the read is
	 * queued from the main thread.
	 */
	private Handler readBleAuthHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(msg.what == 0){
				mBle.requestReadCharacteristic(mTargetDevice.getAddress(),  mAuthChar);
			}
		}
	};

	/**
	 * Last list built by getChannelList; the knob actions in fixPttKeyReceiver step through it.
	 */
	private ArrayList<Channel> sortedChannel = null;

	/**
	 * Created only on Android N and later; speak does nothing while it is null.
	 */
	private TextToSpeech mTts = null;

	/**
	 * Holds the recorded message being played back: 131072 bytes, filled by playback, with
	 * playingDataBytes of them valid.
	 */
	private byte[] playingData = new byte[512*256];
	private int playingDataBytes = 0;
	private int consumedFrames = 0;
	final Handler mPlaybackHandler = new Handler();
	/**
	 * Feeds one frame of playingData to mPlaybackAO per run, 470 ms apart, and stops after
	 * totalBytes / frameLength frames. Lengths are tried in the order 728, 727, 729 and 726, so
	 * 1454 bytes, not a multiple of 728, plays as two 727-byte frames; when none divides evenly
	 * 726 is used and the trailing remainder is never played.
	 */
	Runnable mPlaybackRunnable = new Runnable() {
		// Blank user passed as the speaker of every playback frame.
		User u = new User();
		public void run() {
			int totalBytes = playingDataBytes;
			if(totalBytes == 0){
				stopPlayback();
				return;
			}
			// frame length is whichever size evenly divides the recorded data
			int frameLength = 726;
			if(totalBytes/728*728 == totalBytes){
				frameLength = 728;
			}else if(totalBytes/727*727 == totalBytes){
				frameLength = 727;
			}else if(totalBytes/729*729 == totalBytes){
				frameLength = 729;
			}else{
				frameLength = 726;
			}
			byte frameData[] = new byte[frameLength];
			System.arraycopy(playingData, frameLength*consumedFrames, frameData, 0, frameData.length);
			consumedFrames++;
			PacketDataStream pds = new PacketDataStream(frameData);
			pds.skip(1);
			pds.readLong();
			pds.rewind();
			mPlaybackAO.addFrameToBuffer(u, pds);
			// Stops once every whole frame has gone out, e.g. after the third run for 2184 bytes
			// of 728-byte frames.
			if(consumedFrames >= totalBytes / frameLength){
				stopPlayback();
				return;
			}
			mPlaybackHandler.postDelayed(this, 470);
		}			
	};

	/**
	 * Created on first use by refreshCurrentChannelTalkingUser and reused; start restarts its 600
	 * ms countdown.
	 */
	private ConfirmTalkingTimer confirmTimer = null;
    /**
     * Chat record store, created in onCreate after BaseManager.initOpenHelper; the message
     * handlers and the video methods all write through it.
     */
    private ChatDbManager mChatDbManager;

	/**
	 * Turning Bluetooth off reports the headset as disconnected and stops the handmic scan; both
	 * steps are skipped when no protocol host exists.
	 */
	private BroadcastReceiver mBtEnableReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)){
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
					case BluetoothAdapter.STATE_OFF:{
						if(mProtocolHost != null){
							mProtocolHost.headsetStateChanged(HeadsetState.HEADSET_DISCONNECTED);
							scanLeDevice(false);
						}
						break;
					}
					default:
						break;
				}
			}
		}
	};

	/**
	 * Reacts to the adapter-wide connection state: losing every profile connection reports the
	 * headset disconnected, and a new connection starts a handmic scan.
	 */
	private BroadcastReceiver mBtConnectionReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			int profile = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
			switch (profile) {
				case BluetoothAdapter.STATE_CONNECTING:
					break;
				case BluetoothAdapter.STATE_DISCONNECTED:{
					if(mProtocolHost != null){
						mProtocolHost.headsetStateChanged(HeadsetState.HEADSET_DISCONNECTED);
					}					
					break;
				}
				case BluetoothAdapter.STATE_CONNECTED:{
					scanLeDevice(true);
					break;
				}
				case BluetoothAdapter.STATE_DISCONNECTING:
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Only STATE_CONNECTED maps to HEADSET_CONNECTED; connecting, disconnecting and disconnected
	 * all report HEADSET_DISCONNECTED. A broadcast without an action is ignored, and any exception
	 * is swallowed.
	 */
	private BroadcastReceiver mBtHeadsetStateReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				String action = intent.getAction();
				if(action != null){
					HeadsetState state = HeadsetState.HEADSET_DISCONNECTED;
					if(action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)){
						int sco_state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
						switch(sco_state){
						case BluetoothHeadset.STATE_CONNECTING:
							break;
						case BluetoothHeadset.STATE_CONNECTED:
							state = HeadsetState.HEADSET_CONNECTED;
							break;
						case BluetoothHeadset.STATE_DISCONNECTED:
							break;
						case BluetoothHeadset.STATE_DISCONNECTING:
						}
						if(mProtocolHost != null){
							mProtocolHost.headsetStateChanged(state);
						}
					}
				}
			}catch(Exception e){}
		}
	};

	/**
	 * Follows SCO audio link changes. When SCO connects while the key is held and applyMicResult
	 * left micWaitSco set, talking starts now; when it connects with the key released after
	 * openSco asked for it, or drops while wanted, the mic is released. Every state, including
	 * connecting, is forwarded to observers.
	 */
	private BroadcastReceiver mScoReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			mScoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
			Log.d("sco", String.valueOf(mScoState));
			if(mScoState == AudioManager.SCO_AUDIO_STATE_CONNECTED){
				scostate = true;
				if(userPressed){
					if(micWaitSco){
						micWaitSco = false;
						nowTalk();
					}
				}else{
					if(wantUseSco){
						userPressUp();
					}
				}
			}else if(mScoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED){
				scostate = false;
				if(wantUseSco)
					userPressUp();
			}

			if(mProtocolHost != null){
				mProtocolHost.scoStateChanged(mScoState);
			}
		}
	};

    /**
     * One timeout tick is 100 ms in mTimeoutRunnable, so a BLE request fails as TIMEOUT after
     * about 10.1 seconds; SCAN_PERIOD makes a scan stop itself after 15 seconds.
     */
    private static final int REQUEST_TIMEOUT = 100;
    private static final long SCAN_PERIOD = 15000;

    private BLESDK mBleSDK;

	/**
	 * The handmic is the external device that has the PTT button, connected
	 * over Bluetooth low energy.
	 */
    private BluetoothAdapter mBtAdapter;

	/**
	 * Device the last connect was requested for; every BLE callback for another address is
	 * ignored, and setHandmicLed and playHandmicAlarm write to it.
	 */
	private BluetoothDevice mTargetDevice = null;

	/**
	 * Set only when the authentication read matches and cleared on GATT disconnect; connectDevice
	 * skips a device equal to it, and the reconnect loop stops scanning once it is set.
	 */
	private BluetoothDevice mCurrentConnectedDevice = null;

	/**
	 * Device details filled from the info-service reads; model TB enables the 500 ms release
	 * filter, and TL a larger reconnect budget and the LINK audio source.
	 */
	private HandmicInfo mHandmicInfo = new HandmicInfo();
	/**
	 * Characteristics found in bleServiceDiscovered: the PTT key one carries button notifications
	 * and LED or alarm commands, the auth one the challenge and its answer.
	 */
	private BleGattCharacteristic mPttKeyChar = null;
	private BleGattCharacteristic mAuthChar = null;
	/**
	 * Pending BLE requests run one at a time: mCurrentRequest is the one in flight, and it is
	 * cleared only on a separate thread just before processNextRequest takes the next.
	 */
	private Queue<BleRequest> mRequestQueue = new LinkedList<BleRequest>();
	private BleRequest mCurrentRequest = null;
	/**
	 * Loop flag and 100 ms tick counter of the timeout thread; clearTimeoutThread clears the flag
	 * and joins.
	 */
	private boolean mCheckTimeout = false;
	private int mElapsed = 0;
	/**
	 * Challenge written to the auth characteristic, generated once as 10 random characters and
	 * reused for later authentications.
	 */
	private String challengeString = null;
    private static final String TAG = "blelib";
    private IBle mBle;

	/**
	 * Polls every 100 ms while mCheckTimeout holds. Past 100 ticks with a request in flight it
	 * broadcasts TIMEOUT and status-abnormal, then on a new thread drops the request and starts
	 * the next, and exits; with no request in flight it keeps polling.
	 */
	private Runnable mTimeoutRunnable = new Runnable(){
		public void run(){
			Log.d(TAG, "monitoring thread start");
			mElapsed = 0;
			try{
				while(mCheckTimeout){
					Thread.sleep(100);
					mElapsed++;
					// timeout after 100 checks of 100 ms with a request pending
					if(mElapsed > REQUEST_TIMEOUT){
						if(mCurrentRequest == null)
							continue;
						final BleRequest r = mCurrentRequest;
						Log.d(TAG, "-processrequest type " + r.type + " address " + r.address + " [timeout]");
						bleRequestFailed(r.address, r.type, BleRequest.FailReason.TIMEOUT);
						bleStatusAbnormal("-processrequest type " + r.type + " address " + r.address + " [timeout]");
						new Thread(new Runnable(){
							public void run(){
								mCurrentRequest = null;
								processNextRequest();
							}
						}, "th-ble").start();
						break;
					}
				}
			}catch(InterruptedException e){
				e.printStackTrace();
				Log.d(TAG, "monitoring thread exception");
			}
			Log.d(TAG, "monitoring thread stop");
		}
	};

	/**
	 * Time of the last TB handmic press, used to ignore a release within 500 ms of it.
	 */
	long tbDownTime = 0;

	long nwDownTime = 0;
	long lsDownTime = 0;
	/**
	 * Set true and false by mScoReceiver on SCO connect and disconnect.
	 */
	boolean scostate = false;

	private Handler mScanHandler = new Handler();
	/**
	 * Changes only when the leDeviceScanStarted message runs on the main thread, so it lags
	 * startScan and stopScan by one posted message.
	 */
	private boolean mScanning = false;

    /**
     * GATT device last reported connected for mTargetDevice.
     */
    private BluetoothDevice deviceConnt;

	/**
	 * Set by disconnectTargetDevice so the resulting GATT disconnect clears the reconnect budget
	 * instead of starting a scan; that disconnect resets it.
	 */
	private boolean userDisconnectBle = false;

	// auto reconnect budget for the BLE handmic, 0 means no auto reconnect
	private int needAutoReconnectBleTime = 0;

    /**
     * Id of the ongoing status notification, used both for startForeground and for refreshes.
     */
    private static final Integer STATUS_NOTIFICATION_ID = 1033;// 状态条通知ID

    private String mNotificationAddress;

    public static final int DEVICE_SOURCE_SCAN = 0;

    public static final UUID DESC_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Actions of the broadcasts sent by bleNotSupported, bleNoBtAdapter, bleStatusAbnormal and
     * bleRequestFailed, with the EXTRA keys below.
     */
    public static final String BLE_NOT_SUPPORTED = "com.xtremeprog.sdk.ble.not_supported";

    public static final String BLE_NO_BT_ADAPTER = "com.xtremeprog.sdk.ble.no_bt_adapter";
    public static final String BLE_STATUS_ABNORMAL = "com.xtremeprog.sdk.ble.status_abnormal";
    public static final String BLE_REQUEST_FAILED = "com.xtremeprog.sdk.ble.request_failed";
    public static final String EXTRA_REQUEST = "REQUEST";
    public static final String EXTRA_VALUE = "VALUE";
    public static final String EXTRA_ADDR = "ADDRESS";
    public static final String EXTRA_REASON = "REASON";

    /**
     * Ongoing status notification; mStatusNotification is rebuilt by every refresh and is what
     * loginOK passes to startForeground.
     */
    private NotificationManager mNotificationManager;
    private Notification mStatusNotification;
    private NotificationCompat.Builder mStatusNotificationBuilder;

    /**
     * Recorder sharing audioBuffer; created by setupAudioInput on sync or lazily by setRecording,
     * and shut down on disconnect and on record failure.
     */
    private AudioInput mAudioInput;
    /**
     * Output thread and AudioOutput used only for playing stored voice records; started once by
     * playback and stopped in onDestroy.
     */
    private Thread mPlaybackThread;
    private AudioOutput mPlaybackAO;

	/**
	 * interpttProtocolHandler is to conduct the InterpttProtocol.
	 */
    private InterpttProtocolHandler mProtocolHandler = null;

	/**
	 * The thread that connects to the server.
	 */
    private Thread mConnectionThread = null;

	/**
	 * Hosts used to communicate with classes external of the service, e.g. UI
	 * and modules.
	 */
    private ServiceProtocolHost mProtocolHost;

	/**
	 * The ServiceAudioOutputHost handles audio play and record
	 */
    private ServiceAudioOutputHost mAudioHost;

    /**
     * Receives connection state and error callbacks from InterpttConnection; dropped by
     * onDisconnected and recreated by doConnect.
     */
    private ServiceConnectionHost mConnectionHost;
    /**
     * Overlay view and its layout params; the params are built once and reused each time the
     * window reopens.
     */
    private FloatWindowView mFloatWindow;
    private WindowManager.LayoutParams mFloatWindowParams;
    private WindowManager mWindowManager;
    /**
     * Current timeout monitor thread; processNextRequest starts a new one for each request.
     */
    private Thread mRequestTimeout;

	/**
	 * interpttConnection is to send and receive packets.
	 */
    private InterpttConnection mConnection = null;

	/**
	 * The reason of the last disconnection.
	 */
    private InterpttProtocolHandler.DisconnectReason disconnectReason;

    /**
     * Stream id of the last looping sound, the invitation ring; stopLoopSound stops it.
     */
    private int loopStreamId;

    /**
     * Talker shown in the notification and float window, set by doRefresh; null when nobody talks.
     */
    private User currentVoiceTalker;
    /**
     * Last connection code 0, 1 or 2 from ServiceConnectionHost; updateConnectionState runs only
     * when it changes or the sync flag is reported.
     */
    int mConnectionState;

    ConnState serviceState;

    /**
     * Whether the server finished its initial sync; code 2 counts as CONNECTED only while it is
     * true.
     */
    boolean synced;

	public InterpttService() {
	}

    /**
     * Does nothing without a protocol handler. SCO is only opened for a fixed apply that came from
     * a headset, and only when the HEADSET profile reports connected; with no adapter the state
     * stays DISCONNECTED and SCO is skipped. SCO is asked for before the mic, so that a quick
     * answer to the apply finds the mic waiting for SCO.
     */
    private void applyMic(boolean isFix) {
        if (mProtocolHandler != null) {
            if (isFix && mFromHeadset) {
                int connectionState = BluetoothProfile.STATE_DISCONNECTED;
                if (mBtAdapter != null) {
                    connectionState = mBtAdapter
                            .getProfileConnectionState(BluetoothProfile.HEADSET);
                }
                if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                    openSco();
                }
            }

            mProtocolHandler.applyMic(isFix);
        }
    }

    /**
     * Each observer is called inside its own try, so one failing observer does not stop the rest;
     * this runs on the caller's thread, unlike the posted host messages.
     */
    private void broadcastConnectionState() {
        for (BaseServiceObserver obs : observers.values()) {
            try {
                obs.onConnectionStateChanged(serviceState);
            } catch (Exception e) {
                Log.e("pttlib", "Failed to update connection state", e);
            }
        }
    }

    private void broadcastForgetPasswordResult(boolean bSuccess) {
        for (BaseServiceObserver obs : observers.values()) {
            try {
                obs.onForgetPasswordResult(bSuccess);
            } catch (Exception e) {
                Log.e("pttlib", "Failed to update forgetpwd result", e);
            }
        }
    }

    private void broadcastRegisterResult(int iResult) {
        for (BaseServiceObserver obs : observers.values()) {
            try {
                obs.onRegisterResult(iResult);
            } catch (Exception e) {
                Log.e("pttlib", "Failed to register result", e);
            }
        }
    }

    /**
     * Called from videoMessageReceived on the main thread with a percent from 0 to 100.
     */
    private void broadcastVideoPercentChanged(int newsId, int percent) {
        for (BaseServiceObserver obs : observers.values()) {
            try {
                obs.onVideoPercentChanged(newsId, percent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void broadcastVideoReceived(ChatMessageBean bean) {
        for (BaseServiceObserver obs : observers.values()) {
            try {
                obs.onVideoMessageReceived(bean);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void broadcastVideoRemoved(int newsId) {
        for (BaseServiceObserver obs : observers.values()) {
            try {
                obs.onVideoRemoved(newsId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets the count, removes any pending tick and tells observers the timer stopped;
     * switchMicState calls it on every state other than TALKING.
     */
    private void cancelTalkingTimer() {
        talkingTime = 0;
        pttTimeHandler.removeCallbacks(pttTimeRunnable);
        if (mProtocolHost != null) {
            mProtocolHost.talkingTimerCanceled();
        }
    }

    /**
     * Stops the monitor by clearing its loop flag and waits at most one 100 ms sleep for it to
     * end. A monitor that already exited after a timeout is left as is, and mRequestTimeout must
     * have been started before this runs.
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
     * Removes the overlay from the window manager and forgets it, so openOrCloseFloatWindow builds
     * a new view next time.
     */
    private void closeFloatWindow() {
        if (mFloatWindow != null) {
            getWindowManager().removeView(mFloatWindow);
            mFloatWindow = null;
        }
    }

   /**
    * With the fix3s setting the audio mode returns to normal even when SCO never came up; the SCO
    * link itself is torn down only when mScoState says connected, and only then is wantUseSco
    * cleared.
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
     * Detects the SDK once and keeps it; an unsupported device leaves mBle null, and scanLeDevice
     * and processNextRequest call this again when they find it null.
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
     * Starts one connection attempt, refused while isConnecting is set; it runs on the worker
     * thread started by tryConnectServer because it may block joining the previous connection
     * thread. The protocol handler survives between attempts and is pointed at the new
     * InterpttConnection, and the returned thread is kept for disconnect to interrupt and join.
     */
    private void doConnect(String server, String username, String password, int loginMethod) {
        if (!isConnecting) {
            isConnecting = true;
            String appVersion = "";
            try {
                // An unknown package name leaves the version empty rather than failing the
                // attempt.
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

            // Waits for the previous connection thread to exit so only one runs at a time; if the
            // wait is interrupted, the old thread is interrupted and dropped instead.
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

            if (mConnectionHost == null) {
                mConnectionHost = new ServiceConnectionHost();
            }
            // Each attempt gets a new connection object; the watchdog below compares against this
            // instance.
            mConnection = new InterpttConnection(this, mConnectionHost, appVersion, server, username, password,
                    loginMethod);

            if (mProtocolHandler == null) {
                mProtocolHandler = new InterpttProtocolHandler(this, mProtocolHost, mAudioHost, mConnection, audioBuffer,
                        getApplicationContext());
            } else {
                mProtocolHandler.updateConnection(mConnection);
            }

            if (loginMethod == 1) {
                // give up if the connection is still not established after a minute
                final InterpttConnection attempt = mConnection;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(60000);
                        } catch (Exception e) {
                        }

                        // Runs 60000 ms after the start of a loginMethod 1 attempt. Only this
                        // attempt's connection, still connecting or synchronizing, is dropped.
                        if (mConnection == attempt && serviceState != ConnState.CONNECTION_STATE_CONNECTED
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
     * Applies the debounced talker: isRefresh true records info and stops any stored-record
     * playback started by playback, false clears the talker. Observers get info and the flag
     * unchanged, and the LED writes in setHandmicLed may block this thread for 200 ms.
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
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any device reporting the LE feature uses the platform API; others need JELLY_BEAN_MR1 or
     * later plus a vendor library, Samsung's checked before Broadcom's. Anything else broadcasts
     * not-supported and returns NOT_SUPPORTED.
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

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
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

    /**
     * Caches the window manager on first use.
     */
    private WindowManager getWindowManager() {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initSoundPool() {
        // Builds two pools of at most three streams, one on the music stream and one on the
        // voice-call stream; on Lollipop the same builder is built twice with only its attributes
        // changed in between. SoundPool loads the samples asynchronously.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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

        // Keys are the sound ids passed to playSound. SOUND_DI and SOUND_DI2 load the same clip.
        soundMap = new HashMap<Integer, Integer>();
        soundMap.put(SOUND_ONLINE, soundPool.load(this, R.raw.online, 1));
        soundMap.put(SOUND_TALKROOM_PRESS, soundPool.load(this, R.raw.talkroom_press, 1));
        soundMap.put(SOUND_TALKROOM_UP, soundPool.load(this, R.raw.talkroom_up, 1));
        soundMap.put(SOUND_TALKROOM_BEGIN, soundPool.load(this, R.raw.talkroom_begin, 1));
        soundMap.put(SOUND_TALKROOM_SASASA, soundPool.load(this, R.raw.talkroom_sasasa, 1));

        soundMap.put(SOUND_DI, soundPool.load(this, R.raw.di, 1));

        soundMap.put(SOUND_OFFLINE, soundPool.load(this, R.raw.offline, 1));
        soundMap.put(SOUND_DI2, soundPool.load(this, R.raw.di, 1));

        soundMap.put(SOUND_OTHER_BEGIN, soundPool.load(this, R.raw.other_begin, 1));
        soundMap.put(SOUND_OTHER_END, soundPool.load(this, R.raw.other_end, 1));
        soundMap.put(SOUND_ENTER_CHANNEL, soundPool.load(this, R.raw.enter_channel, 1));
        soundMap.put(SOUND_NOTIFY_INVITE, soundPool.load(this, R.raw.notif_invite, 1));
        soundMap.put(SOUND_APPLY_CONTACT, soundPool.load(this, R.raw.apply_contact, 1));
        soundMap.put(SOUND_DING, soundPool.load(this, R.raw.ding, 1));

        // Only SOUND_TALKROOM_BEGIN exists here, and playSound relies on that in its SCO branch.
        soundMapCall = new HashMap<Integer, Integer>();
        soundMapCall.put(SOUND_TALKROOM_BEGIN, soundPoolCall.load(this, R.raw.talkroom_begin, 1));

    }

    /**
     * Runs on the caller's thread, which for the posted message handlers is the main thread.
     */
    private void insertDB(final ChatMessageBean record) {
        mChatDbManager.insert(record);
    }

    private boolean isConnected() {
        return serviceState == ConnState.CONNECTION_STATE_CONNECTED;
    }

    /**
     * Runs once per service life on the first accepted login: registers the connectivity receiver,
     * arms the heartbeat, moves the service to the foreground with the status notification, and
     * restarts the heartbeat so the first alarm fires 3 seconds from now.
     */
    private void loginOK() {
        if (!mLoginOnceOK) {
            mLoginOnceOK = true;

            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Re-reads the network type on every connectivity change. For example,
                    // connected over Wi-Fi and then roaming to another address disconnects, and
                    // onDisconnected schedules a new login; a network coming up while disconnected
                    // asks the service for an immediate repeating_task run.
                    networkState = LibCommonUtil.getNetworkState(InterpttService.this);

                    ConnState connState = getConnectionState();

                    appendDebug("network: " + String.valueOf(networkState) + "   connstate: " + connState);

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
                            // A move from Wi-Fi or any other type to mobile data drops the
                            // connection, so the next login runs over mobile.
                            if (netStateWhenConnected != LibConstants.NETWORK_STATE.MOBILE) {
                                appendDebug("disc 6");
                                disconnect();
                            }
                        }
                    } else {
                        // With neither Wi-Fi nor mobile data, a live connection is dropped.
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

            // Cancels the alarm just armed and arms it again, 3 seconds from now.
            restartRepeatingTask();
        }
    }

   /**
    * Playback stops and the begin tone is played before the mic state changes and recording
    * starts.
    */
   private void nowTalk() {
        stopPlayback();
        playSound(SOUND_TALKROOM_BEGIN, 0);
        switchMicState(MicState.MIC_TALKING);
        reportTalkingState(true);
        setRecording(true);
    }

    /**
     * Cleans up after a lost connection; updateConnectionState calls it only when leaving
     * CONNECTED or SYNCHRONIZING. The protocol host is kept unless the app is quitting, while the
     * audio and connection hosts, the recorder and the protocol handler are dropped and rebuilt by
     * the next doConnect.
     */
    private void onDisconnected() {
        cancelTalkingTimer();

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

        // Closes and joins a connection that is still held, through the same disconnect path as a
        // user request.
        if (mConnection != null) {
            if (mConnectionThread != null) {
                appendDebug("disc 2");
                disconnect();
            }
        }

        refreshNotificationAndFloatWindow();
        switchMicState(MicState.MIC_NOREADY);
        if (!mAppWantQuit) {
            playSound(SOUND_OFFLINE, 0);
        }

        // Emptied here; channelAdded and userAdded refill them after the next login.
        users.clear();
        channels.clear();

        // Only after a first successful login; login passes a null host and -1 client type so the
        // stored settings are kept, and tryConnectServer still refuses if the last disconnect was
        // a kick.
        if (!mAppWantQuit) {
            if (isLoginOnceOK()) {

                // reconnect after a random delay of 3 to 20 seconds
                final Timer timer = new Timer();
                // The timer runs on its own thread and cancels itself after firing once.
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
     * Shows the overlay when the float-window setting is on and the app is not quitting, otherwise
     * removes it. The layout is a non-focusable phone-type window at the saved x and y, and an
     * existing view is left where it is.
     */
    private void openOrCloseFloatWindow() {
        if (getFloatWindow() && !mAppWantQuit) {
            if (mFloatWindow == null) {
                mFloatWindow = new FloatWindowView(this);
                if (mFloatWindowParams == null) {
                    mFloatWindowParams = new WindowManager.LayoutParams();
                    mFloatWindowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                    mFloatWindowParams.format = PixelFormat.RGBA_8888;
                    mFloatWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    mFloatWindowParams.gravity = Gravity.START | Gravity.TOP;
                    mFloatWindowParams.width = FloatWindowView.viewWidth;
                    mFloatWindowParams.height = FloatWindowView.viewHeight;
                    int xPosition = getFloatWindowX();
                    int yPosition = getFloatWindowY();
                    mFloatWindowParams.x = xPosition;
                    mFloatWindowParams.y = yPosition;
                }
                mFloatWindow.setParams(mFloatWindowParams);
                getWindowManager().addView(mFloatWindow, mFloatWindowParams);
                mFloatWindow.setService(this);
            }
        } else {
            closeFloatWindow();
        }
    }

    /**
     * Asks for a SCO link for the current press. Already connected needs nothing; disconnected
     * starts it and shows OPENING_SCO, which applyMicResult later waits on; any other state,
     * including -1 before the first broadcast, cancels the press.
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
     * Sends alarm command 1 or 2 to the handmic over the PTT key characteristic; other values
     * write whatever value the characteristic already holds. Needs the alarm setting and a
     * connected handmic.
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
     * Plays a sound unless a call is active, voice is off or the ring volume is 0, which also
     * suppresses the matching handmic alarm. SoundPool plays loop + 1 times, so loop 2 sounds
     * three times and -1 repeats until stopLoopSound. With SCO connected the begin tone goes to
     * the voice-call pool, blocking the caller 200 ms before and after.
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

            // The begin tone drives handmic alarm 1; the release and sasasa tones drive alarm 2.
            if (sid == SOUND_TALKROOM_BEGIN) {
                playHandmicAlarm(1);
            } else if (sid == SOUND_TALKROOM_UP) {
                playHandmicAlarm(2);
            } else if (sid == SOUND_TALKROOM_SASASA) {
                playHandmicAlarm(2);
            }

            if (loop == -1) {
                loopStreamId = soundPool.play(soundMap.get(sid).intValue(), 1.0F, 1.0F, 1000, -1, 1.0F);
            } else if (mScoState == AudioManager.SCO_AUDIO_STATE_CONNECTED && sid == SOUND_TALKROOM_BEGIN) {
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

	/**
	 * Registers the custom receiver even with an empty filter, so updateCustomPttKeyReceiver and
	 * onDestroy can always unregister it without an IllegalArgumentException.
	 */
	private void prepareCustomPttKeyReceiver() {
		String downAction = getBroadcastDown();
		String upAction = getBroadcastUp();
		IntentFilter filter = new IntentFilter();
		if (downAction != null && upAction != null && downAction.length() > 0 && upAction.length() > 0) {
			filter.addAction(downAction);
			filter.addAction(upAction);
		}
		registerReceiver(customPttKeyReceiver, filter);
	}

	/**
	 * Runs the next queued request only when none is in flight. Each request gets its own timeout
	 * monitor before dispatch, and one whose start call returns false is reported as START_FAILED
	 * and dropped. After a finish, failure or timeout the next request is taken on a new thread,
	 * which waits on this method's lock until the current call returns.
	 */
	private synchronized void processNextRequest() {
		if (mCurrentRequest == null && !mRequestQueue.isEmpty()) {
			mCurrentRequest = mRequestQueue.remove();
			if (mCurrentRequest != null) {
				if (mBle == null) {
					createBle();
				}
				
				startTimeoutThread();

				boolean hasRequest = false;
				switch (mCurrentRequest.type) {
				case CONNECT_GATT:
					hasRequest = ((IBleRequestHandler) mBle).connect(mCurrentRequest.address);
					break;

				case DISCOVER_SERVICE:
					hasRequest = mBle.discoverServices(mCurrentRequest.address);
					break;

				case CHARACTERISTIC_NOTIFICATION:
				case CHARACTERISTIC_INDICATION:
				case CHARACTERISTIC_STOP_NOTIFICATION:
					hasRequest = ((IBleRequestHandler) mBle).characteristicNotification(
							mCurrentRequest.address,
							mCurrentRequest.characteristic);
					break;

				case READ_CHARACTERISTIC:
					hasRequest = ((IBleRequestHandler) mBle).readCharacteristic(
							mCurrentRequest.address,
							mCurrentRequest.characteristic);
					break;
				case WRITE_CHARACTERISTIC:
					hasRequest = ((IBleRequestHandler) mBle).writeCharacteristic(
							mCurrentRequest.address,
							mCurrentRequest.characteristic);
					break;
				}

				if (!hasRequest) {
					clearTimeoutThread();
					bleRequestFailed(mCurrentRequest.address,
							mCurrentRequest.type,
							BleRequest.FailReason.START_FAILED);
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							mCurrentRequest = null;
							processNextRequest();
						}
					}, "th-ble").start();
				}
			}
		}
	}

	/**
	 * refreshNow applies a talker at once and cancels a pending clear; otherwise the clear is
	 * deferred 600 ms through confirmTimer, and calling start again restarts that wait. For
	 * example, two stops 200 ms apart clear the talker 600 ms after the second.
	 */
	private void refreshCurrentChannelTalkingUser(User talkingUser, boolean refreshNow) {
		if (refreshNow) {
			if (confirmTimer != null) {
				confirmTimer.cancel();
			}

			doRefresh(talkingUser, true);			
		} else {
			if (confirmTimer == null) {
				confirmTimer = new ConfirmTalkingTimer(600, 100);
			}
			confirmTimer.start();
		}
	}

	/**
	 * Does nothing before the first login. Picks the icon from who is talking or the connection,
	 * and the text from busy state, channel name and talker nick; the notification is always
	 * rebuilt but posted only when the status-bar setting is on.
	 */
	private void refreshNotificationAndFloatWindow() {
		if (mLoginOnceOK) {
			if (currentVoiceTalker != null && getCurrentUser() != null) {
				if (currentVoiceTalker.iId == getCurrentUser().iId) {
					Bitmap bmTalking = bmNotifITalking != null ? bmNotifITalking : 
						BitmapFactory.decodeResource(getResources(), R.drawable.ic_notify_i_talking);
					mStatusNotificationBuilder.setSmallIcon(R.drawable.ic_notify_i_talking);
				} else {
					Bitmap bmOtherTalking = bmNotifOtherTalking != null ? bmNotifOtherTalking :
						BitmapFactory.decodeResource(getResources(), R.drawable.ic_notify_other_talking);
					mStatusNotificationBuilder.setSmallIcon(R.drawable.ic_notify_other_talking);
				}
				
				User me = getCurrentUser();
				if (me != null && me.busyState != 0) {
					mStatusNotificationBuilder.setContentText(getString(R.string.busy));
				} else {
					mStatusNotificationBuilder.setContentText(currentChanName() + " | " + currentVoiceTalker.nick);
				}
			} else {
				if (serviceState == ConnState.CONNECTION_STATE_CONNECTED) {
					User me = getCurrentUser();
					if (me != null && me.busyState != 0) {
						mStatusNotificationBuilder.setContentText(getString(R.string.busy));
					} else {
						mStatusNotificationBuilder.setContentText(currentChanName());
					}
	
					Bitmap bmConnected = bmNotifConnected != null ? bmNotifConnected :
						BitmapFactory.decodeResource(getResources(), R.drawable.ic_notify_connected);
					mStatusNotificationBuilder.setSmallIcon(R.drawable.ic_notify_connected);
				} else {
					mStatusNotificationBuilder.setContentText(getString(R.string.offline));
					Bitmap bmDisconnected = bmNotifDisconnected != null ? bmNotifDisconnected :
						BitmapFactory.decodeResource(getResources(), R.drawable.ic_notify_unconnected);
					mStatusNotificationBuilder.setSmallIcon(R.drawable.ic_notify_unconnected);
				}
			}
			
			mStatusNotification = mStatusNotificationBuilder.build();
			if (LibSettings.getInstance(this).getShowStatusBar()) {
				mNotificationManager.notify(STATUS_NOTIFICATION_ID, mStatusNotification);
			}

			if (mFloatWindow != null) {
				mFloatWindow.refreshTalkingState(
						serviceState == ConnState.CONNECTION_STATE_CONNECTED, 
						getCurrentChannel(), currentVoiceTalker);
			}
		}		
	}

	/**
	 * Skips the send when nothing changed or no handler exists; in the latter case
	 * reportedTalkState is left as it was.
	 */
	private void reportTalkingState(boolean talking) {
		if (reportedTalkState != talking && mProtocolHandler != null) {
			mProtocolHandler.reportTalkingState(talking);
			reportedTalkState = talking;
		}
	}

	/**
	 * Writes two LED commands 200 ms apart to a connected handmic: red off and slow green blink
	 * when idle, red on and green off while this user talks, green on and red off while another
	 * user talks, and quick red blink with green off when the server is not connected. The sleeps
	 * block the calling thread.
	 */
	private void setHandmicLed() {
		if (mTargetHandmicState == HandmicState.HANDMIC_CONNECTED) {
			String address = mTargetDevice.getAddress();
			if (address != null) {
				if (serviceState == ConnState.CONNECTION_STATE_CONNECTED) {
					if (currentVoiceTalker == null) {
						mPttKeyChar.setValue(LibConstants.HANDMIC_COMMAND_RED_LED_OFF);
						mBle.requestWriteCharacteristic(address, mPttKeyChar, null);
						
						try {
							Thread.sleep(200);
						} catch (Exception e) {
						}
						
						mPttKeyChar.setValue(LibConstants.HANDMIC_COMMAND_GREEN_LED_SLOW_BLING);
						mBle.requestWriteCharacteristic(address, mPttKeyChar, null);					
					} else {
						if (currentVoiceTalker.iId == getCurrentUser().iId) {						
							mPttKeyChar.setValue(LibConstants.HANDMIC_COMMAND_RED_LED_ON);
							mBle.requestWriteCharacteristic(address, mPttKeyChar,
									null);

							try {
								Thread.sleep(200);
							} catch (Exception e) {
							}

							mPttKeyChar.setValue(LibConstants.HANDMIC_COMMAND_GREEN_LED_OFF);
							mBle.requestWriteCharacteristic(address, mPttKeyChar,
									null);
						} else {
							mPttKeyChar.setValue(LibConstants.HANDMIC_COMMAND_GREEN_LED_ON);
							mBle.requestWriteCharacteristic(address, mPttKeyChar,
									null);

							try {
								Thread.sleep(200);
							} catch (Exception e) {
							}

							mPttKeyChar.setValue(LibConstants.HANDMIC_COMMAND_RED_LED_OFF);
							mBle.requestWriteCharacteristic(address, mPttKeyChar,
									null);
						}
					}
				} else {
					mPttKeyChar.setValue(LibConstants.HANDMIC_COMMAND_RED_LED_QUICK_BLING);
					mBle.requestWriteCharacteristic(address, mPttKeyChar, null);
					
					try {
						Thread.sleep(200);
					} catch (Exception e) {
					}
					
					mPttKeyChar.setValue(LibConstants.HANDMIC_COMMAND_GREEN_LED_OFF);
					mBle.requestWriteCharacteristic(address, mPttKeyChar, null);
				}
			}
		}
	}

	/**
	 * Creates the recorder on first use; starting asks for transient audio focus and stopping
	 * gives it back with the same listener.
	 */
	private void setRecording(boolean on) {
		if (mAudioInput == null) {
			mAudioInput = new AudioInput(this, 12000, audioBuffer);
		}
		if (on) {
			mAudioManager.requestAudioFocus(afl, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);			
			mAudioInput.startRecording();
		} else {
			mAudioInput.stopRecording();
			mAudioManager.abandonAudioFocus(afl);
		}
	}

	/**
	 * Unlike toggleVoiceOn, also refreshes the notification and float window.
	 */
	private void setVoiceOn(boolean voiceOn) {
		mVoiceOn = voiceOn;
		if (mFloatWindow != null) {
			mFloatWindow.setVoiceOn(mVoiceOn);
		}
		if (mProtocolHost != null) {
			mProtocolHost.voiceToggleChanged(mVoiceOn);
		}
		refreshNotificationAndFloatWindow();
	}

	/**
	 * Replaces any recorder with a fresh one after shutting the old one down; called on every
	 * completed sync.
	 */
	private void setupAudioInput() {
		// if there is an already existing audio input, close it down
		if (mAudioInput != null) {
			mAudioInput.stopRecording();
			mAudioInput.shutdown();
		}
		mAudioInput = new AudioInput(this, 12000, audioBuffer);
	}

	/**
	 * Sorts a copy by nick, ignoring case in the default locale; a null user or nick compares
	 * equal to anything, so such entries may land anywhere.
	 */
	private ArrayList<User> sortChannelUsers(List<User> us) {
		List<User> users = new ArrayList<User>(Collections.unmodifiableList(us));
		ArrayList<User> result = new ArrayList<User>();
		Collections.sort(users, new Comparator<User>() {
			@Override
			public int compare(User u1, User u2) {

				return (u1 != null && u1.nick != null && u2 != null && u2.nick != null) ?
						u1.nick.toLowerCase(Locale.getDefault()).compareTo(u2.nick.toLowerCase(Locale.getDefault())) : 0;
			}
		});

		for (User user : users) {
			result.add(user);
		}

		return result;
	}

	/**
	 * QUEUE_FLUSH drops any utterance still pending, so only the latest channel name is spoken;
	 * muted like playSound by voice off or zero ring volume.
	 */
	private void speak(String message) {
		if (mTts != null && mVoiceOn && mAudioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {			
			mTts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	/**
	 * Arms the first heartbeat 3 seconds out. From M on the alarm fires in idle mode, on Lollipop
	 * it is an alarm clock, on KitKat an exact alarm; these are one-shot and onStartCommand arms
	 * the next. Older versions use a repeating alarm of 10 or 60 seconds, which onStartCommand
	 * does not rearm.
	 */
	private void startRepeatingTask() {
		if (!repeatTaskRunning) {
			repeatTaskRunning = true;
			if (mHeartbeatPendingIntent == null) {
				Intent intent = new Intent(this, InterpttService.class);
				intent.setAction("com.belletor.pttlib.repeating_task");
				mHeartbeatPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			if (mHeartbeatAlarmManager == null) {
				mHeartbeatAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			}
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				mHeartbeatAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis() + 3000L, 
						mHeartbeatPendingIntent);
			} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				AlarmManager.AlarmClockInfo alarm =
						new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 3000L, mHeartbeatPendingIntent);
		        mHeartbeatAlarmManager.setAlarmClock(alarm, mHeartbeatPendingIntent);				
			} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				mHeartbeatAlarmManager.setExact(AlarmManager.RTC_WAKEUP, 
						System.currentTimeMillis() + 3000L, 
						mHeartbeatPendingIntent);
			} else {
				// heartbeat interval in seconds
				int interval = getMoreHeartbeat() ? 10 : 60;
				mHeartbeatAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000L,
					interval * 1000,
					mHeartbeatPendingIntent);
			}
		}
	}

	/**
	 * Each request starts a new monitor thread, which resets mElapsed and shares the mCheckTimeout
	 * flag with any older one.
	 */
	private void startTimeoutThread() {
		mCheckTimeout = true;
		mRequestTimeout = new Thread(mTimeoutRunnable);
		mRequestTimeout.start();
	}

	private void stopLoopSound() {
		soundPool.stop(loopStreamId);
	}

	/**
	 * Builds the PendingIntent if missing so the cancel matches the alarm set with the same
	 * intent, then clears the guard.
	 */
	private void stopRepeatingTask() {
		repeatTaskRunning = false;
		if (mHeartbeatPendingIntent == null) {
			Intent intent = new Intent(this, InterpttService.class);
			intent.setAction("com.belletor.pttlib.repeating_task");
			mHeartbeatPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		if (mHeartbeatAlarmManager != null) {
			mHeartbeatAlarmManager.cancel(mHeartbeatPendingIntent);
		}
	}

	/**
	 * A grant that arrives after release is turned into userPressUp instead of TALKING. Otherwise
	 * the host and float window learn the new state, TALKING restarts the per-second talk timer
	 * and every other state cancels it, and mMicState is stored last.
	 */
	private void switchMicState(MicState newState) {
		if (newState == MicState.MIC_TALKING && !userPressed) {
			userPressUp();
		} else {
			if (mProtocolHost != null) {
				mProtocolHost.micStateChanged(newState);
			}
			Message msg = new Message();
			switch (newState) {
				case MIC_NOREADY:
					msg.what = 0;
					break;
				case MIC_READY:
					msg.what = 1;
					break;
				case MIC_APPLYING:
					msg.what = 2;
					break;
				case MIC_OPENING_SCO:
					msg.what = 3;
					break;
				case MIC_GIVINGBACK:
					msg.what = 4;
					break;
				case MIC_TALKING:
					msg.what = 5;
					break;
			}
			floatWindowMicStateHandler.sendMessage(msg);
			if (newState == MicState.MIC_TALKING) {
				talkingTime = 0;
				pttTimeHandler.postDelayed(pttTimeRunnable, 0);
			} else {
				cancelTalkingTimer();
			}
			mMicState = newState;
		}
	}

	/**
	 * Called when UDP receiving fails: the connection stops using UDP, and an empty UDPTunnel
	 * message is sent over TCP.
	 */
	private void switchTcp() {
		if (mConnection != null) {
			mConnection.usingUdp = false;
		}
		ServerProto.UDPTunnel.Builder tunnel = ServerProto.UDPTunnel.newBuilder();
		tunnel.setPacket(ByteString.EMPTY);
		if (mConnection != null) {
			mConnection.sendTcpMessage(InterpttProtocolHandler.MessageType.UDPTunnel, tunnel);
		}
	}

	/**
	 * Updates the state of the connection-related instance fields
	 *
	 */
	private void updateConnectionState() {
		ConnState oldstate = serviceState;
		switch (mConnectionState) {
		// A disconnect from CONNECTING does not call onDisconnected, so nothing is torn down or
		// rescheduled; the next heartbeat alarm logs in again.
		case 0: // disconnected
			isConnecting = false;
			if (serviceState == ConnState.CONNECTION_STATE_CONNECTED
					|| serviceState == ConnState.CONNECTION_STATE_SYNCHRONIZING) {
				onDisconnected();
			}
			serviceState = ConnState.CONNECTION_STATE_DISCONNECTED;
			if (!mAppWantQuit) {
				// Clears the talker after the 600 ms confirm delay.
				refreshCurrentChannelTalkingUser(null, false);
			}

			break;
		case 1: // connecting
			serviceState = ConnState.CONNECTION_STATE_CONNECTING;
			break;
		case 2: // connected
			// Remembered for the connectivity receiver's route-change check.
			netStateWhenConnected = LibCommonUtil.getNetworkState(this);
			if (netStateWhenConnected == LibConstants.NETWORK_STATE.WIFI) {
				ipWhenWifiConnected = LibCommonUtil.wifiIp(this);
			}

			// Stays SYNCHRONIZING until setSynchronized(true) reruns this method with the same
			// code.
			serviceState = synced ? ConnState.CONNECTION_STATE_CONNECTED : ConnState.CONNECTION_STATE_SYNCHRONIZING;
			// update the channel-related overlays
			if (synced) {
				setupAudioInput();
				refreshNotificationAndFloatWindow();
				playSound(SOUND_ONLINE, 0);
				resetTcpPingMissed();
				reportAudioSource();

				isConnecting = false;
				User user = getCurrentUser();
				if (user != null) {
					myUserId = user.iId;
				}
			}
			break;
		}

		// Observers and the handmic LED hear only real changes, but the mic state below is set on
		// every call, reaching READY only when connected inside a channel other than 0.
		if (oldstate != serviceState) {
			broadcastConnectionState();
			setHandmicLed();
		}

		if (serviceState == ConnState.CONNECTION_STATE_CONNECTED && getCurrentChannel() != null && getCurrentChannel().id != 0) {
			switchMicState(MicState.MIC_READY);
		} else {
			switchMicState(MicState.MIC_NOREADY);
		}
	}

	/**
	 * Like most server commands here, does nothing unless connected with a protocol handler.
	 */
	public void acceptInvitate(int id, boolean ok) {
		if (isConnected() && mProtocolHandler != null) {
			mProtocolHandler.acceptInvite(id, ok);
		}
	}

	/**
	 * Stops the invitation ring, enters the pending channel only when accepted and still pending,
	 * and tells the alarm screen to close; a PTT press and the 30 second auto-reject also call it.
	 */
	public void acceptTmpCall(boolean ok) {
		stopLoopSound();
		if (ok && this.tmpPendingChan != null) {
			enterChannel(tmpPendingChan.id);
		}
		tmpPendingChan = null;
		sendBroadcast(new Intent("com.belletor.pttlib.broadcast_close_alarmalert"));	
	}

	/**
	 * A visible activity while disconnected triggers an immediate repeating_task run, which logs
	 * in again.
	 */
	public void activityShowing(boolean showing) {
		if (showing && getConnectionState() == ConnState.CONNECTION_STATE_DISCONNECTED) {
			Intent intent = new Intent(this, InterpttService.class);
			intent.setAction("com.belletor.pttlib.repeating_task");
			startService(intent);
		}
		
		openOrCloseFloatWindow();
	}

	/**
	 * Queues the request and tries to run it at once; it waits if another request is in flight.
	 */
	public void addBleRequest(BleRequest req) {
		synchronized (mRequestQueue) {
			mRequestQueue.add(req);
			processNextRequest();
		}
	}

	/**
	 * Does not disconnect by itself; the next onStartCommand stops the service and onDestroy
	 * disconnects.
	 */
	public void appWantQuit() {
		mAppWantQuit = true;
		closeFloatWindow();
	}

	public void appendDebug(String message) {

	}

	public void applyContact(boolean on, int id) {
		if (isConnected() && mProtocolHandler != null) {
			mProtocolHandler.applyContact(on, id);
		}
	}

	/**
	 * Handles a PTT key notification: hex ab presses with fromHeadset true and hex cd releases. On
	 * a TB model a release within 500 ms of the press is ignored and the key stays held, e.g.
	 * press at 0 ms and release at 300 ms leaves the mic open until a later cd.
	 */
	public void bleCharacteristicChanged(String address, String uuid, byte[] values) {
		if (mTargetDevice == null || !mTargetDevice.getAddress().equalsIgnoreCase(address)) {
			return;
		}

		// only callbacks that carry the PTT key characteristic's UUID are handled
		if (uuid == null || !mPttKeyChar.getUuid().toString().equalsIgnoreCase(uuid)) {
			return;
		}

		String value = new String(Hex.encodeHex(values));

		if (value.equals("ab")) {
			if (!userPressed && mHandmicInfo != null && mHandmicInfo.model != null && mHandmicInfo.model.equals("TB")) {
				tbDownTime = System.currentTimeMillis();
			}
			userPressDown(true);
		} else if (value.equals("cd")) {
			if (mHandmicInfo != null && mHandmicInfo.model != null && mHandmicInfo.model.equals("TB")
					&& System.currentTimeMillis() - tbDownTime < 500) {
				// do nothing;

				return;
			}
			userPressUp();
		}
	}

	/**
	 * Marks an indication request done without checking the device or characteristic.
	 */
	public void bleCharacteristicIndication(String address, String uuid, int status) {
		requestProcessed(address, BleRequest.RequestType.CHARACTERISTIC_INDICATION, true);
		setNotificationAddress(address);
	}

	/**
	 * For the target device's PTT key characteristic, enabling notifications starts authentication
	 * by writing the challenge; the write callback reads the answer 2 seconds later, and that read
	 * decides CONNECTED. Disabling reports the handmic disconnected.
	 */
	public void bleCharacteristicNotification(String address, String uuid, boolean enabled, int status) {
		if (!mTargetDevice.getAddress().equalsIgnoreCase(address)) {
			return;
		}

		if (uuid != null && !mPttKeyChar.getUuid().toString().equalsIgnoreCase(uuid)) {
			return;
		}

		if (enabled) {
			requestProcessed(address, BleRequest.RequestType.CHARACTERISTIC_NOTIFICATION, true);

			if (mAuthChar != null) {
				if (challengeString == null) {
					challengeString = LibCommonUtil.generateRandomStr(10);
				}
				mAuthChar.setValue(challengeString);
				mBle.requestWriteCharacteristic(address, mAuthChar, null);
			}
		} else {
			requestProcessed(address, BleRequest.RequestType.CHARACTERISTIC_STOP_NOTIFICATION, true);

			if (mProtocolHost != null) {
				mProtocolHost.targetHandmicStateChanged(mTargetDevice, HandmicState.HANDMIC_DISCONNECTED);
			}
		}

		setNotificationAddress(address);
	}

	/**
	 * The auth answer's hex text must equal, ignoring case, the first 20 characters of
	 * SimpleCrypto.encode(challenge); on a match the address is saved for auto-connect, the
	 * reconnect budget cleared and the handmic reported connected. The other matched UUIDs fill
	 * the HandmicInfo fields from the raw bytes.
	 */
	public void bleCharacteristicRead(String address, String uuid, int status, byte[] values) {
		if (mTargetDevice == null || !mTargetDevice.getAddress().equalsIgnoreCase(address)) {
			return;
		}

		String value = new String(values);

		if (uuid.equalsIgnoreCase("6ed46ed1-1616-2801-6ed4-6ed4aacd01ef")) {
			// Authenticate characteristic
			String strValue = new String(Hex.encodeHex(values));
			String encrypedString = SimpleCrypto.encode(challengeString).substring(0, 20);
			if (strValue == null || !strValue.equalsIgnoreCase(encrypedString)) {
				// auth failed
				if (mProtocolHost != null) {
					mProtocolHost.showToast(getString(R.string.handmic_auth_fail));
				}
			} else {
				// auth success
				LibSettings.getInstance(InterpttService.this).setHandmicAddress(mTargetDevice.getAddress());
				mCurrentConnectedDevice = mTargetDevice;
				// stop auto reconnect since reconnect success
				needAutoReconnectBleTime = 0;
				if (mProtocolHost != null) {
					mProtocolHost.targetHandmicStateChanged(mTargetDevice, HandmicState.HANDMIC_CONNECTED);
				}
			}
		} else if (uuid.equalsIgnoreCase("6ed42a24-1616-2801-6ed4-6ed4aacd01ef")) {
			mHandmicInfo.model = value;
		} else if (uuid.equalsIgnoreCase("6ed42a25-1616-2801-6ed4-6ed4aacd01ef")) {
			mHandmicInfo.serial = value;
		} else if (uuid.equalsIgnoreCase("6ed42a26-1616-2801-6ed4-6ed4aacd01ef")) {
			mHandmicInfo.firmware = value;
		} else if (uuid.equalsIgnoreCase("6ed42a27-1616-2801-6ed4-6ed4aacd01ef")) {
			mHandmicInfo.hardware = value;
		} else if (uuid.equalsIgnoreCase("6ed42a28-1616-2801-6ed4-6ed4aacd01ef")) {
			mHandmicInfo.software = value;
		} else if (uuid.equalsIgnoreCase("6ed42a29-1616-2801-6ed4-6ed4aacd01ef")) {
			mHandmicInfo.manufacturer = value;
		}

		// Every read, matched or not, completes the current READ request so the queue moves on.
		requestProcessed(address, BleRequest.RequestType.READ_CHARACTERISTIC, true);
	}

	/**
	 * A successful write (status 0) to the auth characteristic schedules the answer read 2 seconds
	 * later; every write completes the current WRITE request.
	 */
	public void bleCharacteristicWrite(String address, String uuid, int status) {
		if (status == 0 && uuid.equalsIgnoreCase("6ed46ed1-1616-2801-6ed4-6ed4aacd01ef")) {

			// wait 2s before reading back the auth result
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(2000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Message aMessage = new Message();
					aMessage.what = 0;
					readBleAuthHandler.sendMessage(aMessage);
				}
			}).start();

		}

		requestProcessed(address, BleRequest.RequestType.WRITE_CHARACTERISTIC, true);
	}

	/**
	 * Every scan result goes to observers; while scanning, the saved handmic address connects
	 * automatically.
	 */
	public void bleDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord, int testMode) {
		if (mProtocolHost != null) {
			mProtocolHost.leDeviceFound(device);
		}

		if (mScanning) {
			String targetAddress = LibSettings.getInstance(InterpttService.this).getHandmicAddress();
			if (targetAddress != null && targetAddress.equalsIgnoreCase(device.getAddress())) {
				connectDevice(device);
			}
		}
	}

	/**
	 * Completes the connect request only for the target device and keeps it in deviceConnt.
	 */
	public void bleGattConnected(BluetoothDevice device) {
		if (mTargetDevice == null || !mTargetDevice.equals(device)) {
			return;
		}

		deviceConnt = device;
		requestProcessed(device.getAddress(), BleRequest.RequestType.CONNECT_GATT, true);
	}

	/**
	 * A GATT loss for the target clears the connected device and completes the connect request as
	 * failed. If the user asked for it, auto-reconnect ends; otherwise, with Bluetooth on and a
	 * saved handmic, the budget is set to 3 rescans, 1000 for a TL model, and a scan starts.
	 */
	public void bleGattDisConnected(String address) {

		if (mTargetDevice == null || !mTargetDevice.getAddress().equalsIgnoreCase(address)) {
			return;
		}

		mCurrentConnectedDevice = null;

		if (mProtocolHost != null) {
			mProtocolHost.targetHandmicStateChanged(mTargetDevice, HandmicState.HANDMIC_DISCONNECTED);
		}

		requestProcessed(address, BleRequest.RequestType.CONNECT_GATT, false);

		// disconnected on the user's request
		if (userDisconnectBle)
		{
			// stop auto reconnection
			needAutoReconnectBleTime = 0;
			userDisconnectBle = false;
		}
		else
		{
			// if need auto connect BLE handmic
			if (mBtAdapter != null && mBtAdapter.isEnabled()
					&& LibSettings.getInstance(InterpttService.this).getHandmicAddress() != null) {
				needAutoReconnectBleTime = 3;
				if(this.mHandmicInfo!=null&&this.mHandmicInfo.model!=null&&this.mHandmicInfo.model.equals("TL"))
				{
					needAutoReconnectBleTime=1000;
				}
				scanLeDevice(true);
			}
		}
	}

	public void bleNoBtAdapter() {
		Intent intent = new Intent(BLE_NO_BT_ADAPTER);
		sendBroadcast(intent);
	}

	public void bleNotSupported() {
		Intent intent = new Intent(BLE_NOT_SUPPORTED);
		sendBroadcast(intent);
	}

	/**
	 * The reason travels as its ordinal and the request type as a Serializable extra.
	 */
	public void bleRequestFailed(String address, BleRequest.RequestType requestType, BleRequest.FailReason reason) {
		Intent intent = new Intent(BLE_REQUEST_FAILED);
		intent.putExtra(EXTRA_ADDR, address);
		intent.putExtra(EXTRA_REQUEST, requestType);
		intent.putExtra(EXTRA_REASON, reason.ordinal());
		sendBroadcast(intent);
	}

	/**
	 * Walks the target's services: in the PTT service it keeps the key characteristic and asks for
	 * its notifications, and keeps the auth one; in the info service it queues a read of every
	 * characteristic. These requests queue behind DISCOVER_SERVICE, which is completed last.
	 */
	public void bleServiceDiscovered(String address) {
		if (mTargetDevice == null || !mTargetDevice.getAddress().equalsIgnoreCase(address)) {
			return;
		}

		Iterator<BleGattService> it = mBle.getServices(mTargetDevice.getAddress()).iterator();

		while (it.hasNext()) {
			BleGattService service = it.next();
			if (service.getUuid().toString().equalsIgnoreCase("6ed46ed0-1616-2801-6ed4-6ed4aacd01ef")) {
				Iterator<BleGattCharacteristic> charInterator = service.getCharacteristics().iterator();
				while (charInterator.hasNext()) {
					BleGattCharacteristic tmpChar = charInterator.next();

					String uuid = tmpChar.getUuid().toString();
					if (uuid.equalsIgnoreCase("6ed46ed6-1616-2801-6ed4-6ed4aacd01ef")) {
						mPttKeyChar = tmpChar;
						mBle.requestCharacteristicNotification(mTargetDevice.getAddress(), mPttKeyChar);
					} else if (uuid.equalsIgnoreCase("6ed46ed1-1616-2801-6ed4-6ed4aacd01ef")) {
						mAuthChar = tmpChar;
					}
				}
			} else if (service.getUuid().toString().equalsIgnoreCase("6ed4180a-1616-2801-6ed4-6ed4aacd01ef")) {
				Iterator<BleGattCharacteristic> itr = service.getCharacteristics().iterator();

				while (itr.hasNext()) {
					BleGattCharacteristic tmpChar = itr.next();
					tmpChar.getUuid().toString();
					mBle.requestReadCharacteristic(mTargetDevice.getAddress(), tmpChar);
				}
			}
		}

		requestProcessed(address, BleRequest.RequestType.DISCOVER_SERVICE, true);
	}

	public void bleStatusAbnormal(String string) {
		Intent intent = new Intent(BLE_STATUS_ABNORMAL);
		intent.putExtra(EXTRA_VALUE, string);
		sendBroadcast(intent);
	}

	/**
	 * Drops both caches, deletes the stored video and thumbnail files and the record, then tells
	 * observers; it expects a record for the id.
	 */
	public void cancelAndDeleteVideoSend(Integer mVideoFileId) {
		mSendVideoCaches.remove(mVideoFileId);
		mRecvVideoCaches.remove(mVideoFileId);

		// delete db
		ChatMessageBean aSendBean = this.mChatDbManager.getRecord(mVideoFileId);
		LibCommonUtil.deleteFile(aSendBean.getVideopath());
		LibCommonUtil.deleteFile(aSendBean.getImagepath());
		mChatDbManager.deleteVideoRecord(mVideoFileId);

		this.broadcastVideoRemoved(mVideoFileId);
	}

	/**
	 * Cancels the current selection in the protocol handler.
	 */
	public void cancelSelect() {
		if (mProtocolHandler != null) {
			mProtocolHandler.cancelSelect();
		}
	}

	/**
	 * UI calls this function when the user modifies the name of a channel.
	 * 
	 * @param cid
	 *            The channel ID.
	 * @param name
	 *            The new name.
	 */
	public void changeChannelName(int cid, String name) {
		if (isConnected() && mProtocolHandler != null) {
			mProtocolHandler.changeChannelName(cid, name);
		}
	}

	/**
	 * UI calls this function when the user modifies the pwd of a channel.
	 * 
	 * @param cid
	 *            The channel ID.
	 * @param pwd
	 *            The new pwd.
	 */
	public void changeChannelPwd(int cid, String pwd) {
		if (isConnected() && mProtocolHandler != null) {
			mProtocolHandler.changeChannelPwd(cid, pwd);
		}
	}

	/**
	 * UI calls this function when the user changes the password.
	 * 
	 * @param password
	 *            The new password.
	 */
	public void changePassword(String password) {
		if (isConnected() && mProtocolHandler != null) {
			mProtocolHandler.changePassword(password);
			mPassword = password; // what oneHeartBeat logs in again with
		}
	}

	public void connectDevice(BluetoothDevice device) {
		if (device != null && !device.equals(mCurrentConnectedDevice)) {
			if (mProtocolHost != null) {
				mProtocolHost.targetHandmicStateChanged(device, HandmicState.HANDMIC_CONNECTING);
			}

			this.mTargetDevice = device;
			mBle.requestConnect(device.getAddress());
		}
	}

	/**
	 * UI calls this function when the user creates a new channel.
	 * 
	 * @param name
	 *            The name of the channel.
	 * @param pwd
	 *            The password of the channel.
	 * @param desc
	 *            The description of the channel.
	 * @param tmp
	 *            Is the channel temporary.
	 * @param mic
	 *            The mic option of the channel.
	 */
	public void createChannel(String name, String pwd, String desc, boolean tmp, boolean mic) {
		if (isConnected() && mProtocolHandler != null) {
			mProtocolHandler.createChannel(name, pwd, desc, tmp, mic);
		}
	}

	/**
	 * Falls back to the idle label when not connected or in channel 0, since getCurrentChannel is
	 * null unless CONNECTED.
	 */
	public String currentChanName() {
		Channel currentChannel = getCurrentChannel();
		String name;
		if (currentChannel == null || currentChannel.id == 0) {
			name = getString(com.belletor.pttlib.R.string.idle);
		} else {
			name = currentChannel.name;
		}
		return name;
	}

	/**
	 * UI calls this function when the user deletes a channel.
	 * 
	 * @param cid
	 *            The channel ID.
	 */
	public void deleteChannel(int cid) {
		if (isConnected() && mProtocolHandler != null) {
			mProtocolHandler.deleteChannel(cid);
		}
	}

	/**
	 * UI calls this function when the user delete the pending contact
	 * 
	 * @param cid
	 *            The contact ID.
	 */
	public void deletePendingContact(int cid) {
		if (isConnected() && mProtocolHandler != null) {
			mProtocolHandler.deletePendingContact(cid);
		}
	}

	/**
	 * Disconnect from the server and stop the connection thread.
	 */
	public void disconnect() {
		appendDebug("disconnect()");
		// disconnect connection here
		isConnecting = false;

		if (isDisconnecting) {
			return;
		}

		isDisconnecting = true;

		if (mConnection != null) {
			mConnection.disconnect();
			mConnection = null;
		}

		if (mConnectionThread != null) {
			appendDebug("interrupt 1");
			mConnectionThread.interrupt();

			try {
				if (mConnectionThread != null) {
					mConnectionThread.join();
				}
			} catch (InterruptedException e) {
				if (mConnectionThread != null) {
					appendDebug("interrupt 2");
					mConnectionThread.interrupt();
				}
			}
		}

		mConnectionThread = null;
		isDisconnecting = false;
	}

	/**
	 * Marks the disconnect as user-initiated so bleGattDisConnected does not rescan, stops any
	 * scan and disconnects the target.
	 */
	public void disconnectTargetDevice()
	{
		// if user disconnects ble, then stop auto reconnect
		this.userDisconnectBle = true;
		needAutoReconnectBleTime = 0;
		if (mScanning) {
			scanLeDevice(false);
		}

		if(mBle!=null&&mTargetDevice!=null)
		{
			mBle.disconnect(mTargetDevice.getAddress());
		}
	}

	/**
	 * UI calls this function when the user enters a channel.
	 * 
	 * @param cid
	 *            The channel ID.
	 */
	public void enterChannel(int cid) {
		if (isConnected() && mProtocolHandler != null) {
			if (getCurrentUser().isTalking) {
				userPressUp();
			}
			userWantChanId = cid;
			mProtocolHandler.enterChannel(cid);
		}
	}

	public Bitmap getBitmapFloatWindowPttBackgroundApplying() {
		return bmFloatWindowPttBackgroundApplying;
	}

	public Bitmap getBitmapFloatWindowPttBackgroundNoReady() {
		return bmFloatWindowPttBackgroundNoReady;
	}

	public Bitmap getBitmapFloatWindowPttBackgroundOpeningSco() {
		return bmFloatWindowPttBackgroundOpeningSco;
	}

	public Bitmap getBitmapFloatWindowPttBackgroundReady() {
		return bmFloatWindowPttBackgroundReady;
	}

	public Bitmap getBitmapFloatWindowPttBackgroundTalking() {
		return bmFloatWindowPttBackgroundTalking;
	}

	public Bitmap getBitmapFloatWindowPttPicDown() {
		return bmFloatWindowPttPicDown;
	}

	public Bitmap getBitmapFloatWindowPttPicUp() {
		return bmFloatWindowPttPicUp;
	}

	public String getBroadcastDown() {
		return LibSettings.getInstance(this).getBroadcastDown();
	}

	public String getBroadcastUp() {
		return LibSettings.getInstance(this).getBroadcastUp();
	}

	/**
	 * UI calls this function to know if the channel buffered audio has data to
	 * play.
	 * 
	 * @param cid
	 *            The channel ID.
	 * @return The nick of the talker of the buffered audio of this channel,
	 *         null if there is no buffered audio.
	 */
	public String getBufferTalker(int cid) {
		// cid must be a valid index of the five-record buffer.
		return (audioBuffer == null || audioBuffer[cid] == null) ? null : audioBuffer[cid].talkerNick;
	}

	/**
	 * UI calls this function to know the length of the buffered audio of the
	 * channel.
	 * 
	 * @param cid
	 *            The channel ID.
	 * @return The buffered audio length, 0 if there is none.
	 */
	public int getBufferTime(int cid) {
		// Whole frames times 480: 7260 payload bytes with 726-byte frames give 10 * 24 * 20 =
		// 4800; a zero frame size gives 0.
		if (audioBuffer == null || audioBuffer[cid] == null) {
			return 0;
		} else {
			int n = audioBuffer[cid].payloadLength, m = audioBuffer[cid].frameSize;
			return m == 0 ? 0 : (n / m) * 24 * 20;
		}
	}

	/**
	 * UI calls this function to know the user's busy state.
	 * 
	 * @return The busy state of the current user, 0 if there is no current
	 *         user.
	 */
	public int getBusyState() {
		User currentUser = getCurrentUser();
		return (currentUser == null ? 0 : currentUser.busyState);
	}

	/**
	 * UI calls this function to get a Channel instance.
	 * 
	 * @param cid
	 *            the channel id
	 * @return The Channel instance, null if not found.
	 */
	public Channel getChannel(int cid) {
		Channel ret;
		int i;

		// Linear search of the snapshot list.
		for (i = 0; i < channels.size(); i++) {
			ret = channels.get(i);
			if (ret != null && ret.id == cid) {
				// found channel
				return ret;
			}
		}

		return null;
	}

	/**
	 * Returns the channels sorted by name, temporary channels first, without
	 * the channel with ID 0.
	 */
	public ArrayList<Channel> getChannelList() {
		if (channels == null) {
			sortedChannel = null;
			return null;
		}

		List<Channel> copy = new ArrayList<Channel>(Collections.unmodifiableList(channels));
		sortedChannel = new ArrayList<Channel>();

		Collections.sort(copy, new Comparator<Channel>() {
			@Override
			public int compare(Channel first, Channel second) {
				if (first.name == null || second.name == null) {
					return 0;
				}
				return first.name.toLowerCase(Locale.getDefault())
						.compareTo(second.name.toLowerCase(Locale.getDefault()));
			}
		});

		// Temporaries are each inserted at the front, so they end up in reverse name order: sorted
		// temporaries a and b come out as b, a, followed by the permanent channels in name order.
		// The result also replaces sortedChannel for the knob.
		int tempCount = 0;
		for (Channel channel : copy) {
			if (channel.id == 0) {
				continue;
			}
			if (channel.isTemporary) {
				sortedChannel.add(0, channel);
				tempCount++;
			} else {
				sortedChannel.add(channel);
			}
		}

		return sortedChannel;
	}

	public int getClientType() {
		return LibSettings.getInstance(this).getClientType();
	}

	public InterpttConnectionHost getConnectionHost() {
		// Creates a host if onDisconnected dropped it.
		if (mConnectionHost == null) {
			mConnectionHost = new ServiceConnectionHost();
		}

		return mConnectionHost;
	}

	/**
	 * UI calls this function to know the connection state (Disconnected,
	 * Connecting, Synchronizing, Connected).
	 * 
	 * @return The connection state.
	 */
	public ConnState getConnectionState() {
		return serviceState;
	}

	/**
	 * UI calls this function to get all the contacts hashed by their user IDs.
	 * 
	 * @return The contacts hashed by their user IDs.
	 */
	public Map<Integer, Contact> getContacts() {
		return (mProtocolHandler == null) ? null : mProtocolHandler.contacts;
	}

	/**
	 * UI calls this function to get the current channel. null if the system is
	 * not connected to the server.
	 * 
	 * @return The current channel.
	 */
	public Channel getCurrentChannel() {
		// Null in every state other than CONNECTED, even while synchronizing.
		return (isConnected() && mProtocolHandler != null) ? mProtocolHandler.currentChannel : null;
	}

	public BluetoothDevice getCurrentConnectedDevice() {
		return mCurrentConnectedDevice;
	}

	public BleRequest getCurrentRequest() {
		return mCurrentRequest;
	}

	/**
	 * UI calls this function to get the current user.
	 * 
	 * @return The user instance.
	 */
	public User getCurrentUser() {
		// Creates a protocol handler if none exists, with whatever hosts and connection are
		// present then; currentUser itself may still be null.
		if (mProtocolHandler == null) {
			mProtocolHandler = new InterpttProtocolHandler(this, mProtocolHost, mAudioHost, mConnection, audioBuffer, getApplicationContext());
		}

		return mProtocolHandler.currentUser;
	}

	public int getDBPages(int offset, int pagesize) {
		int count = 0;

		// Returns the page count from the chat store narrowed to int.
		count = (int) mChatDbManager.getPages(offset, pagesize);

		return count;
	}

	public String getDebug() {
		return debugInfo;
	}

	/**
	 * UI calls this function to know the disconnect reason.
	 * 
	 * @return The disconnect reason.
	 */
	public InterpttProtocolHandler.DisconnectReason getDisconnectReason() {
		return disconnectReason;
	}

	public boolean getFix3s() {
		return LibSettings.getInstance(this).getFix3s();
	}

	public Intent getFloatIntent() {
		return mNotifIntent;
	}

	public boolean getFloatWindow() {
		return LibSettings.getInstance(this).getFloatWindow();
	}

	public int getFloatWindowX() {
		return LibSettings.getInstance(this).getFloatWindowX();
	}

	public int getFloatWindowY() {
		return LibSettings.getInstance(this).getFloatWindowY();
	}

	public boolean getHandmicAlarm() {
		return LibSettings.getInstance(this).getHandmicAlarm();
	}

	public HandmicInfo getHandmicInfo() {
		return mHandmicInfo;
	}

	public HeadsetState getHeadsetState() {
		return mHeadsetState;
	}

	public String getHost() {
		return LibSettings.getInstance(this).getHost();
	}

	/**
	 * UI calls this function to get the pending invitations hashed by the
	 * channel IDs.
	 * 
	 * @return The invitations.
	 */
	public Map<Integer, ChannelInvitation> getInvitations() {
		return (mProtocolHandler == null) ? null : mProtocolHandler.pendingInvitations;
	}

	public boolean getIsBleScanning() {
		return mScanning;
	}

	public MicState getMicState() {
		return mMicState;
	}

	public boolean getMoreHeartbeat() {
		return LibSettings.getInstance(this).getMoreHeartbeat();
	}

	public int getMyUserId() {
		return myUserId;
	}

	public String getNotifIntent() {
		return LibSettings.getInstance(this).getNotifIntent();
	}

	public String getNotificationAddress() {
		return mNotificationAddress;
	}

	public String getPassword() {
		return LibSettings.getInstance(this).getPassword();
	}

	public Map<Integer, Contact> getPendingContacts() {
		return mProtocolHandler != null ? mProtocolHandler.pendingContacts : null;
	}

	public InterpttProtocolHost getProtocolHost() {
		if (mProtocolHost == null) {
			mProtocolHost = new ServiceProtocolHost();
		}
		return mProtocolHost;
	}

	public int getPttKeycode() {
		return LibSettings.getInstance(this).getPttKeycode();
	}

	public List<TotalkMessage> getRecentMessages() {
		return null;
	}

	public int getRecordMode() {
		return LibSettings.getInstance(this).getRecordMode();
	}

	public int getScoState() {
		return mScoState;
	}

	public int getScreenIndex() {
		return screenIndex;
	}

	/**
	 * Comma-prefixed ids of selected contacts in map order, e.g. ",5,9"; empty when none are
	 * selected or no handler exists.
	 */
	public String getSelects() {
		String selects = "";
		Map<Integer, Contact> contacts = getContacts();
		if (contacts != null)
			for (Contact contact : contacts.values()) {
				if (contact.selected) {
					selects += "," + contact.iId;
				}
			}
		return selects;
	}

	public boolean getShortDelay() {
		return LibSettings.getInstance(this).getShortDelay();
	}

	public boolean getShowChanNameOnFloatWindow() {
		return showChanNameOnFloatWindow;
	}

	public boolean getShowVoiceSwitch() {
		return showVioceSwitchOnFloatWindow;
	}

	/**
	 * Copies each channel's user list, sorted by nick, into a new map; null without a handler or
	 * channel map.
	 */
	public Map<Integer, List<User>> getSortedChannelMap() {
		Map<Integer, List<User>> ret = null;
		if (mProtocolHandler != null && mProtocolHandler.channelMap != null) {
			ConcurrentHashMap<Integer, List<User>> chanUsers = new ConcurrentHashMap<Integer, List<User>>();

			for (int chanId : mProtocolHandler.channelMap.keySet()) {
				List<User> sorted = sortChannelUsers(mProtocolHandler.channelMap.get(chanId));
				chanUsers.put(chanId, sorted);
			}
			ret = chanUsers;
		}

		return ret;
	}

	public boolean getSupportHeadsetKey() {
		return LibSettings.getInstance(this).getSupportHeadsetKey();
	}

	public boolean getSupportScoRecording() {
		// Lazily fetches the audio manager.
		if (mAudioManager == null) {
			mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		}
		return mAudioManager.isBluetoothScoAvailableOffCall();
	}

	public HandmicState getTargetHandmicState() {
		return mTargetHandmicState;
	}

	public Channel getTmpPendingChan() {
		return tmpPendingChan;
	}

	/**
	 * First user with the id, or null.
	 */
	public User getUser(final int userid) {
		User ret = null;
		for(final User u:users){
			if(u.iId==userid){
				ret = u;
				break;
			}
		}
		return ret;
	}

	public List<User> getUserList() {
		// Read-only view of the live list.
		return Collections.unmodifiableList(users);
	}

	public String getUserid() {
		return LibSettings.getInstance(this).getUserid();
	}

	public boolean getVoiceOn() {
		return mVoiceOn;
	}

	public int getVolumeBoost() {
		return LibSettings.getInstance(this).getVolumeBoost();
	}

	public User getcurrentVoiceTalker() {
		return currentVoiceTalker;
	}

	public int getcurrentVoiceTalkerId() {
		return mNowTalkingUserId;
	}

	public ServiceAudioOutputHost getmAudioHost() {
		// Recreates the audio host if onDisconnected dropped it.
		if (mAudioHost == null) {
			mAudioHost = new ServiceAudioOutputHost();
		}
		return mAudioHost;
	}

	/**
	 * False when there is no current user; checks the local channel list.
	 */
	public boolean imCreator(int id) {
		boolean ret = false;
		User myUser = getCurrentUser();
		if (myUser != null) {
			ret = isCreator(myUser.iId, id);
		}
		return ret;
	}

	public boolean imMonitor(int id) {
		boolean ret = false;
		User myUser = getCurrentUser();
		if (myUser != null) {
			ret = isMonitor(myUser.iId, id);
		}
		return ret;
	}

	public void inviteMember(int userId, int chanId) {
		if (isConnected() && mProtocolHandler != null) {
			mProtocolHandler.inviteMember(userId, chanId);
		}
	}

	/**
	 * Only the first channel with the id is checked.
	 */
	public boolean isCreator(int userId, int chanId) {
		boolean ret = false;
		for (int i = 0; i < channels.size(); i++) {
			Channel chan = channels.get(i);
			if (chan != null) {
				if (chan.id == chanId) {
					if (chan.creatorId == userId) {
						ret = true;
					}
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * listen is a comma-separated channel id list matched exactly, so "3,12" listens to 12 but not
	 * to 1 or 2.
	 */
	public boolean isListen(User u, int chanId) {
		boolean isListened = false;
		if (u != null && u.listen != null) {
			String[] listened = u.listen.split(",");
			String chanIdStr = String.valueOf(chanId);
			for (int i = 0; i < listened.length; i++) {
				if (chanIdStr.equals(listened[i])) {
					isListened = true;
					break;
				}
			}
		}
		return isListened;
	}

	public boolean isLoginOnceOK() {
		return mLoginOnceOK;
	}

	public boolean isMonitor(int userId, int chanId) {
		boolean ret = false;
		for (int i = 0; i < channels.size(); i++) {
			Channel chan = channels.get(i);
			if (chan != null) {
				if (chan.id == chanId) {
					ret = isMonitor(userId, chan);
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Wrapping both sides in commas makes the match exact: monitors "12,34" contain user 34 but
	 * not 2 or 3.
	 */
	public boolean isMonitor(int userId, Channel chan) {
		boolean ret = false;
		if (chan.monitors != null && chan.monitors.length() != 0) {
			String uidString = String.valueOf(userId);
			ret = ("," + chan.monitors + ",").contains("," + uidString + ",");
		}
		return ret;
	}

	/**
	 * Same exact comma-list match against the mute list; channelUpdated releases the key when it
	 * matches.
	 */
	public boolean isMute(int userId, Channel chan) {
		boolean ret = false;
		if (chan.mutes != null && chan.mutes.length() != 0) {
			String uidString = String.valueOf(userId);
			ret = ("," + chan.mutes + ",").contains("," + uidString + ",");
		}
		return ret;
	}

	/**
	 * Same match against the priority list; a prior user may press while someone else talks.
	 */
	public boolean isPrior(int userId, Channel chan) {
		boolean ret = false;
		if (chan.priors != null && chan.priors.length() != 0) {
			String uidString = String.valueOf(userId);
			ret = ("," + chan.priors + ",").contains("," + uidString + ",");
		}
		return ret;
	}

	public boolean isSelectingContact() {
		boolean ret = false;
		Map<Integer, Contact> contacts = getContacts();
		if (contacts != null)
			for (Contact contact : contacts.values()) {
				if (contact.selected) {
					ret = true;
					break;
				}
			}
		return ret;
	}

	public void joinChannel(int chanId, String pw) {
		if (isConnected() && mProtocolHandler != null) {
			mProtocolHandler.joinChannel(chanId, pw);
		}
	}

	public List<ChatMessageBean> loadDBPages(int channelId,int pageSize,int pageNum){

		return mChatDbManager.loadPages(channelId,pageSize,pageNum);

	}

	/**
	 * Logs in with authType 1, which arms the 60 second watchdog in doConnect; a null host and -1
	 * client type keep the stored values.
	 */
	public void login(String hostAddr, int port, String userId, String pw) {
		tryConnectServer(hostAddr, port, userId, pw, null, 1);
	}

	public void manageMember(int userId, int chanId, int operationType) {
		if (isConnected() && mProtocolHandler != null) {
			mProtocolHandler.manageMember(chanId, userId, operationType);
		}
	}

	public void notifyRecordFinished() {
		getProtocolHost().recordFinished();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("pttlib", "InterpttService: Bound");
		return mBinder;
	}

	/**
	 * Prepares everything that does not need a login: hosts, notification builder, receivers for
	 * PTT keys, calls, Bluetooth and SCO, sound pools, the media button receiver, BLE, TTS and the
	 * chat store. A saved handmic is searched for at once when Bluetooth is on.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		appendDebug("launch,,,");
		mProtocolHost = new ServiceProtocolHost();
		mAudioHost = new ServiceAudioOutputHost();
		mConnectionHost = new ServiceConnectionHost();

		mNotificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
		mStatusNotificationBuilder = new NotificationCompat.Builder(this);

		String appName = LibCommonUtil.getAppName(this);
		mStatusNotificationBuilder.setContentTitle(appName == null ? "对讲" : appName);
		mStatusNotificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
		mStatusNotificationBuilder.setOngoing(true);
		mStatusNotification = mStatusNotificationBuilder.build();

		serviceState = ConnState.CONNECTION_STATE_DISCONNECTED;

		IntentFilter headsetFilter = new IntentFilter();
		headsetFilter.addAction("com.belletor.pttlib.headset.key.toggle");
		headsetFilter.addAction("com.belletor.pttlib.headset.key.down");
		headsetFilter.addAction("com.belletor.pttlib.headset.key.up");

		// High priority so ordered broadcasts of these actions reach this receiver before
		// lower-priority ones.
		headsetFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);


		registerReceiver(headsetReceiver, headsetFilter);

		IntentFilter phoneStateFilter = new IntentFilter("com.belletor.pttlib.phonecall_state");
		phoneStateFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		registerReceiver(phonecallReceiver, phoneStateFilter);

		IntentFilter fixPttKeyFilter = new IntentFilter();
		fixPttKeyFilter.addAction("com.true.walkie.ptt.down");
		fixPttKeyFilter.addAction("com.true.walkie.ptt.up");
		fixPttKeyFilter.addAction("com.true.walkie.knob.left");
		fixPttKeyFilter.addAction("com.true.walkie.knob.right");
		registerReceiver(fixPttKeyReceiver, fixPttKeyFilter);
		
		prepareCustomPttKeyReceiver();
		
		initSoundPool();

		if (mAudioManager == null) {
			mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		}
		
		ComponentName mediaButton = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
		mAudioManager.registerMediaButtonEventReceiver(mediaButton);

		createBle();

		IntentFilter btEnableFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mBtEnableReceiver, btEnableFilter);

		IntentFilter btConnectFilter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		registerReceiver(mBtConnectionReceiver, btConnectFilter);

		IntentFilter btHeadsetStateFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		registerReceiver(mBtHeadsetStateReceiver, btHeadsetStateFilter);

		IntentFilter scoFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		registerReceiver(mScoReceiver, scoFilter);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			final BluetoothManager btMgr = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
			mBtAdapter = btMgr.getAdapter();

			if (mBtAdapter != null && mBtAdapter.isEnabled()) {
				String targetHandmicAddress = LibSettings.getInstance(this).getHandmicAddress();
				if (targetHandmicAddress != null) {
					scanLeDevice(true);
				}

			}
		} else {
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		// Seeds the headset state; later changes arrive through headsetStateChanged.
		if (mBtAdapter != null && mBtAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
			mHeadsetState = HeadsetState.HEADSET_CONNECTED;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			mTts = new TextToSpeech(this, this);
		}

		BaseManager.initOpenHelper(this);
		mChatDbManager = new ChatDbManager();

		// drop chat records and recorded files older than 30 days
		long expireTimestamp = System.currentTimeMillis()-30L*86400*1000;
		mChatDbManager.deleteDataOlderThanMillis(expireTimestamp);

		// Files in the library directory older than the same 30 days are deleted too; a missing
		// directory yields null and is skipped.
		File ptttrueDir = new File(LibCommonUtil.getPtttrueDir());
		File[] rfiles = ptttrueDir.listFiles();
		if(rfiles!=null&&rfiles.length>0){
			for(File f:rfiles){
				if(f.lastModified()<expireTimestamp){
					f.delete();
				}
			}
		}
	}

	/**
	 * Tears down in order: heartbeat, playback, the talker timer, sounds, a final talk-off and mic
	 * give-back while connected, the connection, overlay and notifications, every receiver, BLE,
	 * the playback thread and TTS.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopRepeatingTask();
		stopPlayback();

		if(confirmTimer!=null){
			confirmTimer.cancel();
		}

		soundMap.clear();
		soundMapCall.clear();
		soundPool.release();
		soundPoolCall.release();

		// Runs before disconnect, while isConnected can still hold and the protocol handler still
		// exists.
		if (isConnected()) {
			reportTalkingState(false);
			applyMic(false);
		}

		disconnect();

		closeFloatWindow();
		if (mNotificationManager != null) {
			mNotificationManager.cancelAll();
		}
		stopForeground(true);

		ComponentName mediaButton = new ComponentName(this.getPackageName(), MediaButtonIntentReceiver.class.getName());
		mAudioManager.unregisterMediaButtonEventReceiver(mediaButton);

		if (headsetReceiver != null) {
			unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}

		if(networkReceiver!=null){
			unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}

		if(phonecallReceiver!=null){
			unregisterReceiver(phonecallReceiver);
			phonecallReceiver = null;
		}

		if (mBtEnableReceiver != null) {
			unregisterReceiver(mBtEnableReceiver);
			mBtEnableReceiver = null;
		}
		if (mBtConnectionReceiver != null) {
			unregisterReceiver(mBtConnectionReceiver);
			mBtConnectionReceiver = null;
		}
		if (mBtHeadsetStateReceiver != null) {
			unregisterReceiver(mBtHeadsetStateReceiver);
			mBtHeadsetStateReceiver = null;
		}
		if (mScoReceiver != null) {
			unregisterReceiver(mScoReceiver);
			mScoReceiver = null;
		}
		if (fixPttKeyReceiver != null) {
			unregisterReceiver(fixPttKeyReceiver);
			fixPttKeyReceiver = null;
		}
		
		if(customPttKeyReceiver!=null){
			unregisterReceiver(customPttKeyReceiver);
			customPttKeyReceiver = null;
		}
		
		scanLeDevice(false);
		disconnectTargetDevice();

		soundPool.release();
		soundPoolCall.release();

		if (mPlaybackAO != null) {
			mPlaybackAO.stop();
			try {
				mPlaybackThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if(mTts!=null){
			mTts.shutdown();
		}

		if (mLoginOnceOK && !mAppWantQuit) {
		}
	}

	/**
	 * Sets the TTS language when the engine started; ignored if the engine was never created.
	 */
	@Override
	public void onInit(int status) {
		if(mTts==null){
			return;
		}
		appendDebug("init ok");
	    if (status == TextToSpeech.SUCCESS) {
	        Locale locale=new Locale("TH"); 
	        mTts.setLanguage(locale);
	    } else {
	        Log.e("TTS", "Initialization failed");
	    }
	}

	/**
	 * Drops the failed recorder so setRecording builds a new one, then releases the key.
	 */
	public void onRecordFail() {

		if (mProtocolHost != null) {
			mProtocolHost.showToast(getString(R.string.record_fail));
		}
		mAudioInput.shutdown();
		mAudioInput = null;
		userPressUp();
	}

	/**
	 * While quitting, cancels the heartbeat and stops. Otherwise attaches the content intent and,
	 * for repeating_task, pings when connected, logs in when disconnected, and retries on the
	 * second alarm stuck connecting; then arms the next alarm in 10 or 60 seconds. The
	 * auto_restart_service and auto_launch actions only start the heartbeat.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mAppWantQuit) {
			stopRepeatingTask();
			stopSelf();
		} else {
			if (mNotifIntent == null) {
				String notifIntentStr = getNotifIntent();
				if (notifIntentStr != null) {
					try {
						mNotifIntent = Intent.parseUri(notifIntentStr, Intent.URI_INTENT_SCHEME);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}
			}
			if (mNotifIntent != null) {
				mStatusNotificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, mNotifIntent, 0));
			}
			if (intent != null) {
				String action = intent.getAction();
				if ("com.belletor.pttlib.repeating_task".equals(action)) {
					if (getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED) {
						mRepeatConnecting = 0;
						oneHeartBeat();
					} else if (getConnectionState() == ConnState.CONNECTION_STATE_DISCONNECTED) {
						mRepeatConnecting = 0;
						login(null, -1, mUserId, mPassword);
					} else {
						mRepeatConnecting++;
						if (mRepeatConnecting >= 2) {
							mRepeatConnecting = 0;
							login(null, -1, mUserId, mPassword);
						}
					}

					// schedule the next heartbeat alarm
					if (mHeartbeatPendingIntent == null) {
						Intent startAlarmIntent = new Intent(this, InterpttService.class);
						startAlarmIntent.setAction("com.belletor.pttlib.repeating_task");
						mHeartbeatPendingIntent = PendingIntent.getService(this, 0, startAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					}
					if (mHeartbeatAlarmManager == null) {
						mHeartbeatAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
					}
					int second = getMoreHeartbeat() ? 10 : 60;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						mHeartbeatAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + second * 1000, mHeartbeatPendingIntent);
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + second * 1000, mHeartbeatPendingIntent);
						mHeartbeatAlarmManager.setAlarmClock(ac, mHeartbeatPendingIntent);
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						mHeartbeatAlarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + second * 1000, mHeartbeatPendingIntent);
					}
				} else if ("com.belletor.pttlib.auto_restart_service".equals(action)) {
					startRepeatingTask();
				} else if ("com.belletor.pttlib.auto_launch".equals(action)) {
					startRepeatingTask();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Logs in when no connection object exists; otherwise sends a ping and counts it,
     * disconnecting once the count passes 5.
     */
    public void oneHeartBeat() {
        appendDebug("hb");
        if (mConnection == null){
            login(null, -1, mUserId, mPassword);
        } else {
            tcpPingMissed++;
            ServerProto.Ping.Builder ping = ServerProto.Ping.newBuilder();
            mConnection.sendTcpMessage(InterpttProtocolHandler.MessageType.Ping, ping);
            if(tcpPingMissed > 5){
                appendDebug("ping missed " + tcpPingMissed + "  disc 3");
                disconnect();
            }
        }
    }

    /**
     * Plays a stored voice record only while nobody talks live: copies it, starts the output
     * thread on first use and schedules the first frame at once. Observers hear playbackChanged
     * with the speaker id.
     */
    public void playback(byte[] buffer, int speakerId) {
        if (currentVoiceTalker == null) {
            stopPlayback();
            playingDataBytes = buffer.length;
            System.arraycopy(buffer, 0, playingData, 0, buffer.length);
            if (mPlaybackAO == null) {
                mPlaybackAO = new AudioOutput(this, null, true);
            }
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
        if(isConnected() && mProtocolHandler != null){
            mProtocolHandler.quitChannel(channelId);
        }
    }

    public void recordScreen(int screenIndex){
        this.screenIndex = screenIndex;
    }

    public void registerObserver(BaseServiceObserver obs){
        observers.put(obs, obs);
    }

    /**
     * Reports NORMAL unless a handmic is connected with a known model: TB reports BUTTON, TL
     * reports LINK and any other model HANDMIC.
     */
    public void reportAudioSource(){
        if(isConnected() && mProtocolHandler != null){
            int code = AUDIOSOUCE_NORMAL;
            if (mTargetHandmicState == HandmicState.HANDMIC_CONNECTED
                    && mHandmicInfo != null && mHandmicInfo.model != null) {
                if (mHandmicInfo.model.equals("TB")) {
                    code = AUDIOSOUCE_BUTTON;
                } else if (mHandmicInfo.model.equals("TL")) {
                    code = AUDIOSOUCE_LINK;
                } else {
                    code = AUDIOSOUCE_HANDMIC;
                }
            }
            mProtocolHandler.reportAudioSource(code);
        }
    }

    /**
     * Completes the in-flight request if its type matches, whatever the address; a mismatch is
     * ignored and the timeout stays armed. The next request runs on a new thread.
     */
    public void requestProcessed(String address, BleRequest.RequestType type, boolean success) {
        if (mCurrentRequest != null && mCurrentRequest.type == type) {
            clearTimeoutThread();
            Log.d(TAG, "-processrequest type " + type + " address " + address
                    + " [success: " + success + "]");
            if (!success) {
                bleRequestFailed(mCurrentRequest.address, mCurrentRequest.type, BleRequest.FailReason.RESULT_FAILED);
            }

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
     * Deletes the old record, thumbnail and caches, then reads the video file back and sends it as
     * a new message with a new content id to the current channel; an unreadable or empty file ends
     * it after the deletion.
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

    /**
     * Called after the heartbeat setting changes, so the alarm re-arms with the new interval.
     */
    public void restartRepeatingTask() {
        stopRepeatingTask();
        startRepeatingTask();
    }

    /**
     * Starting schedules its own stop after 15 seconds. Each stop with budget left decrements it
     * and rescans 6 seconds later unless a handmic is connected, so a budget of 3 gives four scans
     * in all. Starting with Bluetooth off clears the budget and asks the user to enable it;
     * stopping needs mScanning, which the posted scan-started message sets.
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
                    }, SCAN_PERIOD);

                    if (mBle != null) {
                        mBle.startScan();
                        if (mProtocolHost != null)
                            mProtocolHost.leDeviceScanStarted(true);
                    }
                } else {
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

    public void sendUdpMessage(byte[] data, int type, boolean compress) {
        if(mConnection != null){
            mConnection.sendUdpMessage(data, type, compress);
        }
    }

    /**
     * Stores the video under a random content id below 10000000, makes a thumbnail, records and
     * announces it, then slices it and sends only slice 0; videoMessageReceived sends each
     * following slice when the server echoes the previous one.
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
            // has no effect. The image path is set only when a frame was read and compress succeeds.
            Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            String imagePath = UUID.randomUUID().toString();
            try {
                retriever.release();
                FileOutputStream fos = new FileOutputStream(LibCommonUtil.getPtttrueDir() + imagePath);
                if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)) {
                    fos.flush();
                    fos.close();
                    bean.setImagepath(imagePath);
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
            // len / 20480 + 1 slices, the last holding len % 20480 bytes: 50000 bytes give 20480,
            // 20480 and 9040, and an exact 40960 gives a third, empty slice.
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

    public void setBroadcastDown(String broadcast){
        LibSettings.getInstance(this).setBroadcastDown(broadcast);
    }

    public void setBroadcastUp(String broadcast){
        LibSettings.getInstance(this).setBroadcastUp(broadcast);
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

    public void setMoreHeartbeat(boolean moreHeartbeat){
        LibSettings.getInstance(this).setMoreHeartbeat(moreHeartbeat);
        restartRepeatingTask();
    }

    public void setNick(String val) {
        if(isConnected() && mProtocolHandler != null){
            mProtocolHandler.setNick(val);
        }
    }

    /**
     * Also persists the intent as a URI string, which onStartCommand parses back when mNotifIntent
     * is null.
     */
    public void setNotifIntent(Intent notifIntent) {
        this.mNotifIntent = notifIntent;
        if (mNotifIntent != null) {
            mStatusNotificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, mNotifIntent, 0));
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

    public void setPttKeycode(int keycode){
        LibSettings.getInstance(this).setPttKeycode(keycode);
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

    /**
     * Cancels pending frames and forgets the buffer; observers get playbackChanged(0, false) even
     * when nothing was playing.
     */
    public void stopPlayback() {
        mPlaybackHandler.removeCallbacks(mPlaybackRunnable);
        consumedFrames = 0;
        playingDataBytes = 0;
        if (mProtocolHost != null) {
            mProtocolHost.playbackChanged(0, false);
        }
    }

    /**
     * Sends 1 for state 0 and 0 for any other value.
     */
    public void switchBusyState(){
        if(isConnected() && mProtocolHandler != null){
            int state = getCurrentUser().busyState;
            int newState = state == 0 ? 1 : 0;
            mProtocolHandler.reportBusyState(newState);
        }
    }

    /**
     * Unlike setVoiceOn, leaves the notification as it is.
     */
    public void toggleVoiceOn() {
        this.mVoiceOn = !this.mVoiceOn;
        if (mFloatWindow != null) {
            mFloatWindow.setVoiceOn(this.mVoiceOn);
        }
        if (mProtocolHost != null) {
            mProtocolHost.voiceToggleChanged(mVoiceOn);
        }
    }

    /**
     * Saves any given client type, host and credentials, then refuses to connect after a kick.
     * authType 2 connects with the given values as they are; other types fall back to the stored
     * credentials and, with none, disconnect and stop the service. doConnect runs on a new thread
     * because it may block.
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

        if(getDisconnectReason() == InterpttProtocolHandler.DisconnectReason.Kick) {
            return;
        }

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
                appendDebug("disc 8");
                disconnect();
                this.stopSelf();
            }
        }
    }

    public void unregisterObserver(BaseServiceObserver obs){
        observers.remove(obs);
    }

    /**
     * Re-registers the custom receiver so its filter picks up newly saved actions.
     */
    public void updateCustomPttKeyReceiver() {
        unregisterReceiver(customPttKeyReceiver);
        prepareCustomPttKeyReceiver();
    }

	// @formatter:off

	class ServiceProtocolHost extends AbstractHost implements
			InterpttProtocolHost {

		/**
		 * Supplies the service's observers to each posted message of this host.
		 */
		abstract class ServiceProtocolMessage extends
				AbstractHost.ProtocolMessage {

			@Override
			protected Iterable<BaseServiceObserver> getObservers() {
				return observers.values();
			}
		}

		@Override
		public void scoStateChanged(final int state) {
			// Forwards the SCO state to observers on the main thread.
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onScoStateChanged(state);
				}

				@Override
				protected void process() {
				}
			});
		}

		@Override
		public void currentChannelChanged() {
			appendDebug("channel changed");
			// process marks the mic ready, then not ready for channel 0; a non-temporary channel
			// the user asked for is announced by name once.
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onCurrentChannelChanged();
				}

				@Override
				protected void process() {
					switchMicState(MicState.MIC_READY);
					Channel tarChan = getCurrentChannel();
					if (tarChan != null) {
						if (tarChan.id == 0) {
							switchMicState(MicState.MIC_NOREADY);
						} else if (!tarChan.isTemporary && tarChan.id == userWantChanId){
							speak(tarChan.name);
							userWantChanId = -1;
						}
					}
					refreshNotificationAndFloatWindow();
					cancelTalkingTimer();
				}
			});
		}

		@Override
		public void currentUserUpdated() {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onCurrentUserUpdated();
				}

				@Override
				protected void process() {
				}
			});
		}

		@Override
		public void showToast(final String str) {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onShowToast(str);
				}

				@Override
				protected void process() {
				}
			});
		}

		@Override
		public void recordFinished() {
			// Saves a voice record from buffer slot 0 when it holds data; observers get the same
			// bean object, filled only in that case.
			final ChatMessageBean bean = new ChatMessageBean();
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onRecordFinished(bean);
				}

				@Override
				protected void process() {
					MyAudioRecord mar = audioBuffer[0];
					if (mar.payloadLength > 0) {
						bean.setUid(mar.talkerId);
						bean.setNick(mar.talkerNick);
						bean.setCid(mar.talkerCid);
						long time = System.currentTimeMillis();
						bean.setTime(time);

						byte[] data = new byte[mar.payloadLength];
						System.arraycopy(mar.buffer, 0, data, 0,
								mar.payloadLength);
						bean.setVoice(data);
						insertDB(bean);
					}
				}
			});

		}

		@Override
		public void playbackChanged(final int index, final boolean isStart) {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onPlaybackChanged(index, isStart);
				}

				@Override
				protected void process() {

				}
			});
		}

		@Override
		public void beKicked() {
			// The Kick reason makes tryConnectServer refuse later logins, so with the heartbeat
			// stopped no automatic reconnect follows.
			disconnectReason = InterpttProtocolHandler.DisconnectReason.Kick;
			appendDebug("disc 9");
			disconnect();
			stopRepeatingTask();
		}

		@Override
		public void beInvitedToTmpChannel(final Channel chan) {
			// Ignored while another invitation waits or without a current user. An invitation to
			// one's own channel is entered directly; otherwise the ring loops, the alarm screen
			// opens, and after 30 seconds the invitation is rejected if it is still the pending
			// one.
			if (tmpPendingChan == null && chan != null
					&& getCurrentUser() != null) {
				mServicehandler.post(new ServiceProtocolMessage() {

					@Override
					protected void broadcast(BaseServiceObserver observer) {
					}

					@Override
					protected void process() {
						if (chan.creatorId == getCurrentUser().iId) {
							enterChannel(chan.id);
						} else {
							tmpPendingChan = chan;
							playSound(SOUND_NOTIFY_INVITE, -1);
							// Reject the invitation automatically if it is still pending after 30 s
							new Handler().postDelayed(new Runnable() {
								public void run() {
									if (tmpPendingChan == chan) {
										acceptTmpCall(false);
									}
								}
							}, 30000);
							Intent myIntent = new Intent();
							myIntent.setClass(InterpttService.this,
									AlarmAlert.class);
							myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getApplicationContext().startActivity(myIntent);
						}
					}
				});
			}
		}

		@Override
		public void permissionDenied(final String reason, final int denyType) {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onPermissionDenied(reason, denyType);
				}

				@Override
				protected void process() {
				}
			});
		}

		@Override
		public void imageMessageReceived(final ServerProto.ImageMessage im) {
			// Drops images from users not in the list; otherwise saves the bytes to a new file and
			// records it.
			final ChatMessageBean bean = new ChatMessageBean();
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onImageMessageReceived(bean);
				}

				@Override
				protected void process() {
					int fromId = im.getFromId();
					User tarUser = null;

					Iterator<User> it_users = users.iterator();
					while (it_users.hasNext()) {
						User user = it_users.next();
						if (user.iId == fromId) {
							tarUser = user;
							break;
						}
					}
					if (tarUser == null) {
						return;
					}

					bean.setUid(tarUser.iId);
					bean.setNick(tarUser.nick);
					bean.setCid(im.getToChannelId());
					long time = System.currentTimeMillis();
					bean.setTime(time);

					byte[] data = im.getContent().toByteArray();
					String imagepath = UUID.randomUUID().toString();
					LibCommonUtil.bytesToFile(data, imagepath);
					bean.setImagepath(imagepath);
					insertDB(bean);
				}
			});
		}

		@Override
		public void myBusyStateChanged(final int state) {
			// Busy, any nonzero state, turns sounds and speech off; free turns them on.
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onMyBusyStateChanged(state);
				}

				@Override
				protected void process() {
					setVoiceOn(state == 0);
				}
			});
		}

		@Override
		public void applyContactReceived(final boolean add,
				final Contact contact) {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onApplyContactReceived(add, contact);
				}

				@Override
				protected void process() {
					// Only additions ring.
					if (add) {
						playSound(SOUND_APPLY_CONTACT, 0);
					}
				}
			});
		}

		@Override
		public void pendingContactChanged() {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onPendingContactChanged();
				}

				@Override
				protected void process() {
				}
			});
		}

		@Override
		public void membersGot(final int chanId, final String members) {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onMembersGot(chanId, members);
				}

				@Override
				protected void process() {
				}
			});
		}

		@Override
		public void channelSearched(final int chanId, final String chanName,
				final boolean joined, final boolean needPwd,
				final int onlineUsers, final int memberCount) {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onChannelSearched(chanId, chanName, joined,
							needPwd, onlineUsers, memberCount);
				}

				@Override
				protected void process() {
				}
			});
		}

		@Override
		public void contactChanged() {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					// Observers hear contact, channel and user additions only while CONNECTED, not
					// during sync.
					if (serviceState == ConnState.CONNECTION_STATE_CONNECTED) {
						observer.onContactChanged();
					}
				}

				@Override
				protected void process() {
				}
			});
		}

		@Override
		public void channelAdded(final Channel channel) {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					if (serviceState == ConnState.CONNECTION_STATE_CONNECTED) {
						observer.onChannelAdded(channel);
					}
				}

				@Override
				protected void process() {
					// The channel is added to the list even during sync.
					channels.add(channel);
				}
			});
		}

		@Override
		public void channelRemoved(final int channelId) {
			// Removes the first channel with the id, leaves it by entering channel 0 when it was
			// current, and deletes its chat records; observers get null if it was not in the list.
			mServicehandler.post(new ServiceProtocolMessage() {
				private Channel channel;

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onChannelRemoved(channel);
				}

				@Override
				protected void process() {
					for (int i = 0; i < channels.size(); i++) {
						Channel tmpChannel = channels.get(i);
						if (tmpChannel != null && tmpChannel.id == channelId) {
							channel = channels.remove(i);
							break;
						}
					}
					if (getCurrentChannel() != null
							&& channelId == getCurrentChannel().id) {
						enterChannel(0);
					}
					mChatDbManager.deleteChannelDB(channelId);
				}
			});
		}

		@Override
		public void channelUpdated(final Channel channel) {
			if (channel != null) {
				// Replaces the stored channel and releases the key if the user is now muted in the
				// current one.
				mServicehandler.post(new ServiceProtocolMessage() {

					@Override
					protected void broadcast(BaseServiceObserver observer) {
						observer.onChannelUpdated(channel);
					}

					@Override
					protected void process() {
						for (int i = 0; i < channels.size(); i++) {
							Channel tmpChannel = channels.get(i);
							if (tmpChannel != null && tmpChannel.id == channel.id) {
								channels.set(i, channel);
								break;
							}
						}

						if (getCurrentChannel() != null
								&& getCurrentChannel().id == channel.id
								&& isMute(getCurrentUser().iId, channel)) {
							userPressUp();
						}
					}
				});
			}
		}

		@Override
		public void listenChanged(final boolean listen) {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onListenChanged(listen);
				}

				@Override
				protected void process() {
				}
			});
		}

		@Override
		public void passwordChanged() {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onPasswordChanged();
				}

				@Override
				protected void process() {
				}
			});
		}

		@Override
		public void newInvitation() {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onNewInvitation();
				}

				@Override
				protected void process() {
				}
			});
		}

		@Override
		public void setReject(ServerProto.Reject reject) {
			// Every reject message, including type None, sets disconnectReason to Reject; type
			// None also runs loginOK. Observers are called directly on the caller's thread.
			disconnectReason = InterpttProtocolHandler.DisconnectReason.Reject;
			ServerProto.Reject.RejectType reason = reject.getType();
			
			// Sign in successfully, show main UI
			if (reason == ServerProto.Reject.RejectType.None) {
				loginOK();
			} 
			
			for (BaseServiceObserver observer : observers.values()) {
				try {
					// keeps the RemoteException handler valid
					if (false) {
						throw (RemoteException) null;
					}
					observer.onRejected(reason);
				} catch (RemoteException e) {
					Log.e("pttlib", "Failed to update login state", e);
				}
			}
		}

		@Override
		public void micStateChanged(final MicState state) {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onMicStateChanged(state);
				}

				@Override
				protected void process() {
				}
			});
		}

		@Override
		public void applyMicResult(final boolean valid, final boolean success) {
			// Ignored unless valid, and runs on the caller's thread. A grant while applying or
			// opening SCO with the key held starts talking, or waits through micWaitSco when a
			// headset is connected and SCO is not yet up; a grant after release gives the mic
			// back. A refusal restores READY, plays the busy tone and releases.
			if (valid) {
				if (success) {
					if ((mMicState == MicState.MIC_APPLYING || mMicState == MicState.MIC_OPENING_SCO)
							&& userPressed) {
						if (openScoWhenApply) {
							openScoWhenApply = false;
							int connectionState = mBtAdapter != null ? mBtAdapter
									.getProfileConnectionState(BluetoothHeadset.HEADSET)
									: BluetoothHeadset.STATE_DISCONNECTED;
							if (connectionState == BluetoothHeadset.STATE_CONNECTED) {
								// A connected SCO state means the SCO link is already up. Otherwise
								// micWaitSco marks that talking must start once it is.
								if (mScoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
									nowTalk();
								} else {
									micWaitSco = true;
								}
							} else {
								nowTalk();
							}
						} else {
							nowTalk();
						}
					} else {
						if (mMicState != MicState.MIC_TALKING && userPressed == false) {
							userPressUp();
						}
					}
				} else {
					switchMicState(MicState.MIC_READY);
					playSound(SOUND_TALKROOM_SASASA, 0);
					userPressUp();
				}
			}
		}

		@Override
		public void headsetStateChanged(final HeadsetState state) {
			// The stored headset state changes only here, on the main thread.
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onHeadsetStateChanged(state);
				}

				@Override
				protected void process() {
					mHeadsetState = state;
				}
			});
		}

		@Override
		public void registerResult(final int userId) {

			// The result reaches observers through the broadcast helper called in process.
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
				}

				@Override
				protected void process() {
					broadcastRegisterResult(userId);
				}
			});
		}

		@Override
		public void forgetPasswordResult(final boolean suc) {

			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
				}

				@Override
				protected void process() {
					broadcastForgetPasswordResult(suc);
				}
			});
		}

		@Override
		public void setSynchronized(final boolean synced) {
			// Stores the sync flag and recomputes serviceState; observers get onSynced even for a
			// false flag.
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onSynced();
				}

				@Override
				protected void process() {
					InterpttService.this.synced = synced;
					updateConnectionState();
				}
			});
		}

		@Override
		public void leDeviceFound(final BluetoothDevice device) {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onLeDeviceFound(device);
				}

				@Override
				protected void process() {
				}
			});
		}

		@Override
		public void leDeviceScanStarted(final boolean start) {
			// The only place mScanning changes.
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onLeDeviceScanStarted(start);
				}

				@Override
				protected void process() {
					mScanning = start;
				}
			});
		}

		@Override
		public void textMessageReceived(final ServerProto.TextMessage tm) {
			// Drops text from users not in the list; the bean observers get stays empty in that
			// case.
			final ChatMessageBean bean = new ChatMessageBean();
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				public void process() {
					int iuid = tm.getFromId();
					User user = null;
					for (int i = 0; i < users.size(); ++i) {
						User u = users.get(i);
						if (u.iId == iuid) {
							user = u;
							break;
						}
					}
					if (user == null) {
						return;
					}

					String text = tm.getContent();
					bean.setUid(user.iId);
					bean.setNick(user.nick);
					bean.setCid(tm.getToChannelId());
					long ctime = System.currentTimeMillis();
					bean.setText(text);
					bean.setTime(ctime);
					insertDB(bean);

				}

				@Override
				protected void broadcast(BaseServiceObserver obs) {
					obs.onTextMessageReceived(bean);
				}
			});
		}

		@Override
		public void videoMessageReceived(final ServerProto.VideoMessage vm) {
			// Handles video echoes and incoming video. A single-slice message is either the echo
			// of one's own send, marking it 100 percent, or a whole video to save. Multi-slice
			// echoes update progress and send the next slice; slices collect in the receive cache,
			// which only a slice 0 can open, and are joined in index order once all have arrived.
			final ChatMessageBean bean = new ChatMessageBean();
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				public void process() {
					int iuid = vm.getFromId();
					User sender = null;
					for (User user : users) {
						if (user.iId == iuid) {
							sender = user;
							break;
						}
					}
					if (sender == null) {
						return;
					}
					if (vm.getSlices() == 1) { //no slice
						if (sender.iId == getMyUserId()) { //out data
							ChatMessageBean record = mChatDbManager.getRecord(vm.getContentId());
							if (record != null) {
								record.setRecvpercent(100);
								mChatDbManager.update(record);
							}
							broadcastVideoPercentChanged(vm.getContentId(), 100);
							mSendVideoCaches.remove(vm.getContentId());

						} else {
							bean.setUid(sender.iId);
							bean.setNick(sender.nick);
							bean.setCid(vm.getToChannelId());
							long ctime = System.currentTimeMillis();
							bean.setTime(ctime);
							byte[] bs = vm.getContent().toByteArray();
							String fileName = UUID.randomUUID().toString();
							LibCommonUtil.bytesToFile(bs, fileName);
							bean.setVideopath(fileName);

							MediaMetadataRetriever mmr = new MediaMetadataRetriever();
							mmr.setDataSource(LibCommonUtil.getPtttrueDir() + fileName);
							Bitmap bitmap = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
							String name = UUID.randomUUID().toString();
							FileOutputStream fos = null;
							try {
								mmr.release();
								fos = new FileOutputStream(LibCommonUtil.getPtttrueDir() + name);
								if (bitmap == null) {
									bitmap = BitmapFactory.decodeResource(getResources(),
											R.drawable.image_corrupt);
								}
								if (bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)) {
									fos.flush();
									fos.close();
									bean.setImagepath(name);
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

							insertDB(bean);
							broadcastVideoReceived(bean);
						}
					} else {
						if (vm.getSlices() < 1 || vm.getSliceIndex() < 0
								|| vm.getSliceIndex() >= vm.getSlices()) {
							return;
						}
						if (sender.iId == getMyUserId()) {
							int sliceIndex = vm.getSliceIndex();
							int contentId = vm.getContentId();
							// Progress counts the echoed slice: index 1 of 3 gives 2 * 100 / 3 =
							// 66.
							int percent = (sliceIndex + 1) * 100 / vm.getSlices();
							broadcastVideoPercentChanged(contentId, percent);

							ChatMessageBean record = mChatDbManager.getRecord(contentId);
							if (record == null) {
								return;
							}
							record.setRecvpercent(percent);
							mChatDbManager.update(record);

							if (!mSendVideoCaches.containsKey(contentId)) {
								return;
							}
							VideoCache videoCache = mSendVideoCaches.get(contentId);
							// send the next slice
							if (sliceIndex < videoCache.slices.size() - 1) {
								byte[] nextSlice = videoCache.slices.get(sliceIndex + 1);

								mProtocolHandler.sendVideoMessage(vm.getToChannelId(), nextSlice,
										vm.getContentId(), vm.getSlices(), sliceIndex + 1);
							}

						}

						int contentId = vm.getContentId();
						if (mRecvVideoCaches.containsKey(contentId)) {
							VideoCache videoCache = mRecvVideoCaches.get(contentId);
							int recvIndex = vm.getSliceIndex();
							if (recvIndex < 0 || recvIndex >= videoCache.sliceNum) {
								return;
							}
							videoCache.slices.put(recvIndex, vm.getContent().toByteArray());
							// Own echoes fill this cache too; on completion both caches are
							// dropped and nothing is saved for the sender.
							if (videoCache.slices.size() >= videoCache.sliceNum) {
								int bytesCount = 0;
								Iterator iterator = videoCache.slices.entrySet().iterator();
								while (iterator.hasNext()) {
									Map.Entry<Integer, byte[]> ie = (Map.Entry<Integer, byte[]>) iterator.next();
									bytesCount = bytesCount + ie.getValue().length;
								}
								byte[] full = new byte[bytesCount];
								int bytesOffset = 0;
								// Every index from 0 to sliceNum - 1 is present here, since keys
								// are range-checked above and the map has reached sliceNum
								// entries.
								for (int i = 0; i < videoCache.sliceNum; ++i) {
									byte[] videoSlice = videoCache.slices.get(i);
									if (videoSlice == null) {
										continue;
									}
									System.arraycopy(videoSlice, 0, full, bytesOffset, videoSlice.length);
									bytesOffset = bytesOffset + videoSlice.length;
								}
								mRecvVideoCaches.remove(contentId);
								mSendVideoCaches.remove(contentId);

								if (sender.iId == getMyUserId()) {
									return;
								}

								bean.setUid(sender.iId);
								bean.setNick(sender.nick);
								bean.setCid(vm.getToChannelId());
								long ctime = System.currentTimeMillis();
								bean.setTime(ctime);
								String fileName = UUID.randomUUID().toString();
								LibCommonUtil.bytesToFile(full, fileName);
								bean.setVideopath(fileName);

								MediaMetadataRetriever mmr = new MediaMetadataRetriever();
								mmr.setDataSource(LibCommonUtil.getPtttrueDir() + fileName);
								Bitmap bitmap = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
								String name = UUID.randomUUID().toString();
								FileOutputStream fos = null;
								try {
									mmr.release();
									fos = new FileOutputStream(LibCommonUtil.getPtttrueDir() + name);
									if (bitmap == null) {
										bitmap = BitmapFactory.decodeResource(getResources(),
												R.drawable.image_corrupt);
									}
									if (bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)) {
										fos.flush();
										fos.close();
									}
									bean.setImagepath(name);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

								insertDB(bean);
								broadcastVideoReceived(bean);

							}
						} else {
							// Without a slice 0 no cache is created, so later slices of that video
							// are ignored.
							if (vm.getSliceIndex() == 0 && vm.getSlices() > 1) {
								VideoCache videoCache = new VideoCache();
								videoCache.sliceNum = vm.getSlices();
								videoCache.slices.put(0, vm.getContent().toByteArray());
								mRecvVideoCaches.put(vm.getContentId(), videoCache);
							}
						}
					}
				}

				@Override
				protected void broadcast(BaseServiceObserver obs) {

				}
			});
		}
		@Override
		public void userSearched(final User u) {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				public void process() {

				}

				@Override
				protected void broadcast(BaseServiceObserver obs) {
					obs.onUserSearched(u);
				}
			});
		}

		@Override
		public void userAdded(final User u) {
			mServicehandler.post(new ServiceProtocolMessage() {
				@Override
				public void process() {
					// Rings only when another user appears in the current temporary channel.
					users.add(u);

					int ucid = u.getChannel() == null ? 0 : u.getChannel().id;


					if (ucid != 0 && ucid != -1
							&& getCurrentChannel() != null
							&& getCurrentUser() != null
							&& ucid == getCurrentChannel().id
							&& u.iId != getCurrentUser().iId
							&& getCurrentChannel().isTemporary){
						playSound(SOUND_ENTER_CHANNEL, 0);
					}

				}

				@Override
				protected void broadcast(BaseServiceObserver obs) {
					if (serviceState == InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
						obs.onUserAdded(u);
					}
				}
			});
		}

		@Override
		public void userRemoved(final User user) {
			mServicehandler.post(new ServiceProtocolMessage() {
				@Override
				protected void broadcast(BaseServiceObserver obs) {
					obs.onUserRemoved(user);
				}

				@Override
				protected void process() {
					// Removing the current talker schedules the 600 ms clear.
					users.remove(user);

					if (user.iId == mNowTalkingUserId
							) {
						refreshCurrentChannelTalkingUser(user, false);
					}
				}
			});
		}

		@Override
		public void userTalkingChanged(final User user, final boolean talking) {
			if (user == null) {
				return;
			}
			// Tracks the talker of the current channel and plays begin or end tones for others;
			// for a listened channel elsewhere the tone plays twice. Unknown users and a missing
			// channel are ignored.
			mServicehandler.post(new ServiceProtocolMessage() {
				@Override
				protected void broadcast(BaseServiceObserver obs) {
					obs.onUserTalkingChanged(user, talking);
				}
				@Override
				public void process() {

					boolean contained = false;
					for (int i=0; i<users.size(); i++) {
						User u = users.get(i);
						if (u.iId == user.iId) {
							contained = true;
							break;
						}
					}
					if (!contained) return;

					if (user.getChannel() == null || getCurrentChannel() == null) return;
					if (user.getChannel().id == getCurrentChannel().id) {
						if(talking){
							mNowTalkingUserId = user.iId;
						}else{
							mNowTalkingUserId = 0;
						}

						User me = getCurrentUser();

						if (me == null || me.iId != user.iId) {
							playSound(talking ? SOUND_OTHER_BEGIN : SOUND_OTHER_END, 0);
						}
					} else {
						User thisChannelUser = getCurrentUser();

						if (thisChannelUser != null && isListen(thisChannelUser, user.getChannel().id)) {
							playSound(!talking ? SOUND_OTHER_END : SOUND_OTHER_BEGIN, 1);
						}
					}

				}
			});
		}

		@Override
		public void userUpdated(final User user) {
			if (user == null) {
				return;
			}
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver obs) {
					obs.onUserUpdated(user);
				}

				@Override
				public void process() {
					// Replaces every stored copy; a talker who left the current channel schedules
					// the clear.
					for (User u : users) {
						if (u.iId == user.iId) {
							users.set(users.indexOf(u), user);
						}
					}
					if (user.iId == mNowTalkingUserId ) {
						if (user.getChannel() != null &&
								getCurrentChannel() != null
								&& user.getChannel().id != getCurrentChannel().id) {
							refreshCurrentChannelTalkingUser(user, false);
						}
					}
				}
			});
		}

		@Override
		public void voiceToggleChanged(final boolean onVoice) {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver obs) {
					obs.onVoiceToggleChanged(onVoice);
				}

				@Override
				public void process() {

				}
			});
		}

		@Override
		public void talkingTimerCanceled() {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver obs) {
					obs.onTalkingTimerCanceled();
				}

				@Override
				public void process() {
				}
			});
		}

		@Override
		public void talkingTimerTick(final int tickCount) {
			// Observers see ticks only while TALKING. Talk is limited to 60 seconds, or 120 for
			// the LINK audio source: from tick 55 (115) a beep plays each second, and tick 60
			// (120) releases the key.
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver obs) {
					if (mMicState == MicState.MIC_TALKING) {
						obs.onTalkingTimerTick(tickCount);
					}
				}

				@Override
				public void process() {
					User user = getCurrentUser();
					if (user != null && user.audioSource == AUDIOSOUCE_LINK) {
						if (tickCount >= 115) {
							playSound(SOUND_DI, 0);
							if (tickCount >= 120) {
								userPressUp();
							}
						}
					} else if (tickCount >= 55) {
						playSound(SOUND_DI, 0);
						if (tickCount >= 60) {
							userPressUp();
						}
					}
				}
			});
		}


		@Override
		public void targetHandmicStateChanged(final BluetoothDevice device, final HandmicState state) {
			mServicehandler.post(new ServiceProtocolMessage() {
				@Override

				protected void broadcast(BaseServiceObserver obs) {
					obs.onTargetHandmicStateChanged(device, state);
				}

				@Override
				public void process() {

					// Applies only to mTargetDevice: disconnection releases the key, connection
					// sets the LEDs, and the audio source is reported again either way.
					if (device.equals(mTargetDevice)) {
						mTargetHandmicState = state;

						if (mTargetHandmicState == HandmicState.HANDMIC_DISCONNECTED) {
							userPressUp();

						} else if (mTargetHandmicState == HandmicState.HANDMIC_CONNECTED) {
							setHandmicLed();
						}
						reportAudioSource();
					}
				}
			});
		}

		@Override
		public void stopTalk(final int channelId) {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver obs) {}

				@Override
				public void process() {
					// Releases the key when the server stops talk in the current channel.
					if (getCurrentChannel()!=null && getCurrentChannel().id == channelId) {
						userPressUp();
					}
				}
			});
		}
	}

	// @formatter:on

	public void userPressDown(final boolean fromHeadset) {
		// A second press while held is ignored, and a pending temporary invitation turns the press
		// into acceptance.
		if (userPressed)
			return;
		if (tmpPendingChan != null) {
			acceptTmpCall(true);
		} else {
			// Not connected gives three busy tones; no channel gives two.
			if (getConnectionState() != ConnState.CONNECTION_STATE_CONNECTED) {
				playSound(SOUND_TALKROOM_SASASA, 2);
				if (mProtocolHost != null) {
					mProtocolHost.showToast(getString(R.string.please_connect_server));
				}
			} else {
				Channel currentChannel = getCurrentChannel();
				if (currentChannel == null || currentChannel.id == 0) {
					playSound(SOUND_TALKROOM_SASASA, 1);
					if (mProtocolHost != null) {
						mProtocolHost.showToast(getString(R.string.please_enter_channel));
					}
				} else {
					// Presses outside READY, such as while applying, opening SCO or during a call,
					// are dropped without a sound.
					if (mMicState == MicState.MIC_READY && !mIsCalling) {
						User currentUser = getCurrentUser();
						// Someone else without priority is already talking in this channel
						if (!(currentVoiceTalker == null
								|| currentVoiceTalker.iId == currentUser.iId
								|| currentVoiceTalker.getChannel().id != currentChannel.id || isPrior(currentUser.iId, currentChannel))) {
							playSound(SOUND_TALKROOM_SASASA, 0);
						} else {
							// The press is recorded before the apply, so a grant handled right
							// away sees the key held.
							userPressed = true;
							mFromHeadset = fromHeadset;
							switchMicState(MicState.MIC_APPLYING);
							applyMic(true);
							playSound(SOUND_TALKROOM_PRESS, 0);
						}
					}
				}
			}
		}
	}

	public void userPressUp() {
		// userPressed is cleared first so SCO and grant callbacks that follow see a released key.
		// The release tone plays only when mScoState is DISCONNECTED, so never before the first
		// SCO broadcast. Recording stops, talking is reported off and the mic is given back on
		// every call.
		userPressed = false;
		if (wantUseSco) {
			closeSco();
		}
		if (mMicState != MicState.MIC_READY
				&& mMicState != MicState.MIC_NOREADY) {
			if (serviceState == ConnState.CONNECTION_STATE_CONNECTED
					&& getCurrentChannel() != null
					&& getCurrentChannel().id != 0) {
				switchMicState(MicState.MIC_READY);
			} else {
				switchMicState(MicState.MIC_NOREADY);
			}

			if (mScoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
				playSound(SOUND_TALKROOM_UP, 0);
			}
		}
		setRecording(false);
		reportTalkingState(false);
		applyMic(false);
	}

	/**
	 * Returns the first talking user of the channel from a copy of the handler's list, or null.
	 */
	public User whoIsTalking(Channel channel) {
		if (channel == null) {
			return null;
		}
		if (mProtocolHandler == null || mProtocolHandler.channelMap == null) {
			return null;
		}
		List chanUsers = mProtocolHandler.channelMap.get(channel.id);
		if (chanUsers == null) {
			return null;
		}
		List<User> tmpUsers = new ArrayList<User>(chanUsers);
		// In the current channel only local talking counts
		if (getCurrentChannel() != null && channel.id == getCurrentChannel().id) {
			for (User user : tmpUsers) {
				if (user.isLocalTalking) {
					return user;
				}
			}
		} else {
			for (User user : tmpUsers) {
				if (user.isTalking) {
					return user;
				}
			}
		}
		return null;
	}

	public class ServiceAudioOutputHost extends AbstractHost implements AudioOutputHost {

		abstract class ServiceProtocolMessage extends AbstractHost.ProtocolMessage {

			@Override
			protected Iterable<BaseServiceObserver> getObservers() {
				return InterpttService.this.observers.values();
			}
		}

		@Override
		public void localUserTalkingChanged(final User user, final boolean talking) {
			if (user == null) {
				return;
			}
			// Start asks for transient focus and shows the talker at once; stop gives up focus and
			// clears after 600 ms. On stop, observers also get ten zero volume samples 100 ms
			// apart from a new thread.
			mServicehandler.post(new ServiceProtocolMessage() {
				@Override
				public void process() {
					final User currentUser = getCurrentUser();
					if (currentUser == null) {
						return;
					}
					if (talking) {
						mAudioManager.requestAudioFocus(afl, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
						refreshCurrentChannelTalkingUser(user, true);
					} else {
						mAudioManager.abandonAudioFocus(afl);

						if (currentUser.iId == user.iId) {
							refreshCurrentChannelTalkingUser(user, false);
						} else {
							refreshCurrentChannelTalkingUser(user, false);
						}
					}
				}

				@Override
				protected void broadcast(BaseServiceObserver obs) {
					if (!talking) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								for (int i = 0; i < 10; ++i) {
									if (null != mAudioHost) {
										mAudioHost.newVolumeData((short) 0);
										try {
											Thread.sleep(100);
										} catch (Exception e) {

										}
									}
								}
							}
						}).start();
					}
				}
			});
		}

		@Override
		public void newVolumeData(final short vol) {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver obs) {
					obs.onNewVolumeData(vol);

				}

				@Override
				public void process() {

				}
			});
		}

	}

	public class ServiceConnectionHost extends AbstractHost implements InterpttConnectionHost {

		abstract class ServiceProtocolMessage extends AbstractHost.ProtocolMessage {

			@Override
			protected Iterable<BaseServiceObserver> getObservers() {
				return InterpttService.this.observers.values();
			}
		}

		@Override
		public void setGenericError(String err) {
			// Each error sets the reason hasError reports; only Kick, set elsewhere, blocks later
			// logins.
			disconnectReason = InterpttProtocolHandler.DisconnectReason.Generic;
		}

		@Override
		public void udpReceiveError() {
			switchTcp();
		}

		@Override
		public void setReject(ServerProto.Reject reject) {
			disconnectReason = InterpttProtocolHandler.DisconnectReason.Reject;
		}

		@Override
		public InterpttProtocolHandler getProtocolHandler() {
			// Creates the handler if none exists, so the connection always gets one.
			if (mProtocolHandler == null)
				mProtocolHandler = new InterpttProtocolHandler(InterpttService.this, mProtocolHost, mAudioHost, mConnection, audioBuffer, getApplicationContext());
			return mProtocolHandler;
		}

		@Override
		public boolean hasError() {
			return disconnectReason != null;
		}

		@Override
		public void setConnectionState(final int state) {
			appendDebug("setConnectionState: " + state);
			// Posts the code to the main thread and acts only on changes, so repeated reports do
			// not rerun updateConnectionState.
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver obs) {
				}

				@Override
				public void process() {
					if (mConnectionState != state) {
						mConnectionState = state;
						updateConnectionState();

					}
				}

			});
		}

	}
}
