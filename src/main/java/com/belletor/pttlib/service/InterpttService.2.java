package com.belletor.pttlib.service;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.ble.BleGattCharacteristic;
import com.belletor.pttlib.ble.BleRequest;
import com.belletor.pttlib.ble.IBle;
import com.belletor.pttlib.service.audio.AudioOutput;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.HandmicInfo;
import com.belletor.pttlib.service.model.MyAudioRecord;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.service.model.VideoCache;
import com.belletor.pttlib.view.FloatWindowView;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class InterpttService extends Service implements TextToSpeech.OnInitListener {

	/**
	 * Sound ids run from 1 to 14 and are passed to playSound.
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

	private int tcpPingMissed = 0;
	private Intent mNotifIntent = null;
	
	private int mRepeatConnecting = 0;
	private boolean ATH = false;
	private int mNowTalkingUserId = 0;
	
	private final LocalBinder mBinder = new LocalBinder();
	
	final Handler mServicehandler = new Handler();
	
	private int screenIndex = 1;
	
	final List<Channel> channels = new CopyOnWriteArrayList<Channel>(); //list of channels
	final List<User> users = new CopyOnWriteArrayList<User>(); //list of users
	
	private final Map<Object, BaseServiceObserver> observers = new ConcurrentHashMap<Object, BaseServiceObserver>(); //holder for all observers
	
	/**
	 * Five MyAudioRecord slots are created up front.
	 */
	private MyAudioRecord audioBuffer[] = {new MyAudioRecord(), new MyAudioRecord(), new MyAudioRecord(), new MyAudioRecord(), new MyAudioRecord()};
	private boolean mLoginOnceOK = false;
	private boolean isConnecting = false;
	private boolean isDisconnecting = false;
	private boolean mVoiceOn = true;
	
	private boolean mIsCalling = false;
	
	private int userWantChanId = -1;
	
	private MicState mMicState = MicState.MIC_NOREADY;
	private boolean userPressed = false;
	private boolean reportedTalkState = false;
	
	private int talkingTime = 0;
	
	private boolean mAppWantQuit = false;
	private boolean repeatTaskRunning = false;
	
	private AlarmManager mHeartbeatAlarmManager = null;
	private PendingIntent mHeartbeatPendingIntent = null;
	
	private LibConstants.NETWORK_STATE networkState = LibConstants.NETWORK_STATE.DISCONNECT;
	private LibConstants.NETWORK_STATE netStateWhenConnected = LibConstants.NETWORK_STATE.DISCONNECT;
	
	private int ipWhenWifiConnected = 0;
	private int mScoState = -1;	
	private boolean openScoWhenApply = false;
	
	private boolean micWaitSco = false;
	private HeadsetState mHeadsetState = HeadsetState.HEADSET_DISCONNECTED;
	private boolean wantUseSco = false;

	private boolean Scostate = false;

	private HandmicState mTargetHandmicState = HandmicState.HANDMIC_DISCONNECTED;
	private boolean mFromHeadset = false;

	private Channel tmpPendingChan = null;

	private boolean showChanNameOnFloatWindow = true;
	private Bitmap bmNotifConnected = null;
	private Bitmap bmNotifDisconnected = null;
	private Bitmap bmNotifITalking = null;
	private Bitmap bmNotifOtherTalking = null;
	
	private Bitmap bmFloatWindowPttBackgroundNoReady = null;
	private Bitmap bmFloatWindowPttBackgroundReady = null;
	private Bitmap bmFloatWindowPttBackgroundApplying = null;
	private Bitmap bmFloatWindowPttBackgroundOpeningSco = null;
	private Bitmap bmFloatWindowPttBackgroundTalking = null;
	private Bitmap bmFloatWindowPttPicUp = null;
	private Bitmap bmFloatWindowPttPicDown = null;
	
	private String debugInfo = "";

	private Map<Integer, VideoCache> mRecvVideoCaches = new ConcurrentHashMap<Integer, VideoCache>();
	private Map<Integer, VideoCache> mSendVideoCaches = new ConcurrentHashMap<Integer, VideoCache>();
	
	private boolean showVioceSwitchOnFloatWindow = true;
	
	private BroadcastReceiver headsetReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.belletor.pttlib.headset.key.toggle")){
				// Toggle and key-down are ignored during a phone call, but key-up always goes
				// through so a press held before the call can still be released.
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
	
	private BroadcastReceiver phonecallReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.belletor.pttlib.phonecall_state")){
				Bundle b = intent.getExtras();
				mIsCalling = b.getBoolean("com.belletor.pttlib.extra_calling");
				if(mIsCalling){
					// When a call starts, any mic state other than ready or not-ready (applying,
					// opening SCO, giving back, talking) is released.
					if(mMicState != MicState.MIC_READY && mMicState != MicState.MIC_NOREADY){
						userPressUp();
					}
					// Output stays deafened for as long as the call lasts and is restored when it
					// ends.
					if(mProtocolHandler != null)
						mProtocolHandler.deafOutput(true);
				}else{
					if(mProtocolHandler != null)
						mProtocolHandler.deafOutput(false);
				}
			}
		}
	};
	
	private BroadcastReceiver fixPttKeyReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.true.walkie.knob.left")){
				// The click sound plays even when there are no channels to switch to.
				playSound(SOUND_DI, 0);
				if(sortedChannel == null || sortedChannel.size() == 0)
					return;
				// indexOf gives -1 when the current channel is not in the list, so left goes to
				// the last channel. Left from index 0 also wraps to the last one.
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
				// A current channel missing from the list gives -1 + 1 = 0, so right goes to the
				// first channel. Right from the last index wraps to 0.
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

	private BroadcastReceiver customPttKeyReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String a = getBroadcastDown();
			String b = getBroadcastUp();
			// Every broadcast is ignored until both custom action names are non-null and
			// non-empty. They are read on each broadcast, so new names apply at once.
			if(a == null || b == null || a.length() == 0 || b.length() == 0)
				return;
			String action = intent.getAction();
			if(action.equals(a)){
				userPressDown(false);
			}else if(action.equals(b)){
				userPressUp();
			}
		}
	};
	
	private BroadcastReceiver networkReceiver = null;
	
	private AudioManager.OnAudioFocusChangeListener afl = new AudioManager.OnAudioFocusChangeListener(){
		public void onAudioFocusChange(int focusChange){}
	}; 
	
	private AudioOutput mPlaybackAO;
	private IBle mBle;
	private FloatWindowView mFloatWindow;
	private InterpttProtocolHandler mProtocolHandler;
	private ServiceProtocolHost mProtocolHost;

	private Handler pttTimeHandler = new Handler();
	/**
	 * Each tick reports the current count and then increments it, so the first report is 0. The
	 * runnable reposts itself every 1000 ms until it is removed from pttTimeHandler.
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
	 * msg.what values 0 to 5 map to mic states in enum order. Other values, or a missing float
	 * window, do nothing.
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
	
	private Handler readBleAuthHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// Needs mTargetDevice and mAuthChar to be set before a message with what 0 is sent.
			if(msg.what == 0){
				mBle.requestReadCharacteristic(mTargetDevice.getAddress(),  mAuthChar);
			}
		}
	};
	
	private ArrayList<Channel> sortedChannel = null;

	int myUserId = 0;
	
	private TextToSpeech mTts = null;
	/**
	 * The playback buffer holds 512 × 256 = 131072 bytes.
	 */
	private byte[] playingData = new byte[512*256];
	private int playingDataBytes = 0;
	private int consumedFrames = 0;
	final Handler mPlaybackHandler = new Handler();
	Runnable mPlaybackRunnable = new Runnable() {
		public void run() {
			User u = new User();
			int totalBytes = playingDataBytes;
			// An empty recording stops playback before any frame is read.
			if(totalBytes == 0){
				stopPlayback();
				return;
			}
			// frame length is whichever size evenly divides the recorded data
			int frameLength = 726;
			// Candidate frame sizes are tried in the order 728, 727, 729, and 726 is the fallback.
			// For example, 2181 bytes is not a multiple of 728 (2 × 728 = 1456) but is 3 × 727, so
			// 727 is chosen.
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
			// Frames are stored back to back, so frame n starts at frameLength × n.
			System.arraycopy(playingData, frameLength*consumedFrames, frameData, 0, frameData.length);
			consumedFrames++;
			PacketDataStream pds = new PacketDataStream(frameData);
			// The skip and read are undone by rewind, so addFrameToBuffer gets the stream from its
			// first byte.
			pds.skip(1);
			pds.readLong();
			pds.rewind();
			mPlaybackAO.addFrameToBuffer(u, pds);
			// Playback ends after totalBytes / frameLength frames, e.g. 1456 bytes at 728 gives 2
			// frames.
			if(consumedFrames >= totalBytes / frameLength){
				stopPlayback();
				return;
			}
			// One frame is queued every 470 ms until the count above is reached.
			mPlaybackHandler.postDelayed(this, 470);
		}			
	};
	
	
	private ConfirmTalkingTimer confirmTimer = null;
	
	private BroadcastReceiver mBtEnableReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)){
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
					// The headset state is reported and the LE scan stopped only when a protocol
					// host exists.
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
					// A connected adapter starts an LE scan whether or not a host exists.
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
	
	private BroadcastReceiver mBtHeadsetStateReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				String action = intent.getAction();
				if(action != null){
					// Connecting and disconnecting are both reported as disconnected. Only
					// STATE_CONNECTED reports connected.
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

	private BroadcastReceiver mScoReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives -1, the same value the field starts with.
			mScoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
			Log.d("sco", String.valueOf(mScoState));
			if(mScoState == AudioManager.SCO_AUDIO_STATE_CONNECTED){
				scostate = true;
				// Talking starts only if the key is still held and the mic was waiting for SCO. If
				// the key was already released, a wanted SCO link is released too.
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

			// The host hears about every SCO broadcast, including states not handled above.
			if(mProtocolHost != null){
				mProtocolHost.scoStateChanged(mScoState);
			}
		}
	};
	
	private BluetoothDevice mTargetDevice = null;
	private BluetoothDevice mCurrentConnectedDevice = null;
	private HandmicInfo mHandmicInfo = new HandmicInfo();
	private BleGattCharacteristic mPttKeyChar = null;
	private BleGattCharacteristic mAuthChar = null;
	private Queue<BleRequest> mRequestQueue = new LinkedList<BleRequest>();
	private BleRequest mCurrentRequest = null;
	private boolean mCheckTimeout = false;
	private int mElapsed = 0;
	private String challengeString = null;
	
	private Runnable mTimeoutRunnable = new Runnable(){
		public void run(){
			Log.d("blelib", "monitoring thread start");
			mElapsed = 0;
			try{
				while(mCheckTimeout){
					Thread.sleep(100);
					mElapsed++;
					// timeout after 100 checks of 100 ms with a request pending
					if(mElapsed > 100){
						if(mCurrentRequest == null)
							continue;
						final BleRequest r = mCurrentRequest;
						Log.d("blelib", "-processrequest type " + r.type + " address " + r.address + " [timeout]");
						bleRequestFailed(r.address, r.type, BleRequest.FailReason.TIMEOUT);
						bleStatusAbnormal("-processrequest type " + r.type + " address " + r.address + " [timeout]");
						// The current request is cleared and the next one started on a separate
						// thread, so this loop can break and the monitor stops after one timeout.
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
				Log.d("blelib", "monitoring thread exception");
			}
			Log.d("blelib", "monitoring thread stop");
		}
	};

	long tbDownTime = 0;
	long nwDownTime = 0;
	long lsDownTime = 0;
	boolean scostate = false;
	
	private Handler mScanHandler = new Handler();
	private boolean mScanning = false;

	private boolean userDisconnectBle = false;
	private int needAutoReconnectBleTime = 0;

	public InterpttService() {
	}
}
