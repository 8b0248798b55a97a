package com.belletor.pttlib.service;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import com.belletor.pttlib.R;
import com.belletor.pttlib.db.ChatDbManager;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.db.base.BaseManager;
import com.belletor.pttlib.service.audio.AudioInput;
import com.belletor.pttlib.service.audio.AudioOutput;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.Contact;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.LibCommonUtil;
import com.belletor.pttlib.utils.LibSettings;
import com.belletor.pttlib.utils.MediaButtonIntentReceiver;
import com.belletor.pttlib.utils.TotalkMessage;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InterpttService extends Service implements TextToSpeech.OnInitListener {
	private User currentVoiceTalker;
	private ServiceAudioOutputHost mAudioHost;
	private AudioInput mAudioInput;
	private BluetoothAdapter mBtAdapter;
	private ChatDbManager mChatDbManager;
	private ServiceConnectionHost mConnectionHost;
	private String mNotificationAddress;
	private NotificationManager mNotificationManager;
	private AudioOutput mPlaybackAO;
	private Thread mPlaybackThread;
	private InterpttProtocolHandler mProtocolHandler;
	private ServiceProtocolHost mProtocolHost;
	private Notification mStatusNotification;
	private NotificationCompat.Builder mStatusNotificationBuilder;
	private Map<Integer, Integer> soundMap,soundMapCall;

	private SoundPool soundPool,soundPoolCall;

	ConnState serviceState;

	private String mUserId = null;
	private String mPassword = null;

	private AudioManager mAudioManager = null;
	private Intent mNotifIntent;
	private int mRepeatConnecting;
	private int mNowTalkingUserId;
	private final LocalBinder mBinder;
	private int screenIndex;
	final List<Channel> channels;
	final List<User> users;
	private boolean mLoginOnceOK;
	private boolean mVoiceOn;
	private MicState mMicState;
	private boolean mAppWantQuit;
	private AlarmManager mHeartbeatAlarmManager;
	private PendingIntent mHeartbeatPendingIntent;
	private int mScoState;
	private HeadsetState mHeadsetState;
	private HandmicState mTargetHandmicState;
	private Channel tmpPendingChan;
	private boolean showChanNameOnFloatWindow;
	private boolean showVioceSwitchOnFloatWindow;
	private BroadcastReceiver headsetReceiver;
	private BroadcastReceiver phonecallReceiver;
	private BroadcastReceiver fixPttKeyReceiver;
	private BroadcastReceiver customPttKeyReceiver;
	private BroadcastReceiver networkReceiver;
	int myUserId;
	private TextToSpeech mTts;
	private ConfirmTalkingTimer confirmTimer;
	private BroadcastReceiver mBtEnableReceiver;
	private BroadcastReceiver mBtConnectionReceiver;
	private BroadcastReceiver mBtHeadsetStateReceiver;
	private BroadcastReceiver mScoReceiver;

	public enum HandmicState {
		HANDMIC_DISCONNECTED,
		HANDMIC_CONNECTING,
		HANDMIC_CONNECTED
	}

	public enum HeadsetState {
		HEADSET_CONNECTED,
		HEADSET_DISCONNECTED
	}

	public enum MicState {
		MIC_NOREADY,
		MIC_READY,
		MIC_APPLYING,
		MIC_OPENING_SCO,
		MIC_GIVINGBACK,
		MIC_TALKING
	}

	public enum ConnState {
		CONNECTION_STATE_DISCONNECTED,
		CONNECTION_STATE_CONNECTING,
		CONNECTION_STATE_SYNCHRONIZING,
		CONNECTION_STATE_CONNECTED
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
		if (mAudioHost == null) {
			mAudioHost = new ServiceAudioOutputHost();
		}
		return mAudioHost;
	}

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

	public boolean isCreator(int userId, int chanId) {
		boolean ret = false;
		for (int i = 0; i < channels.size(); i++) {
			Channel chan = (Channel) channels.get(i);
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

	public boolean isMonitor(int userId, Channel chan) {
		boolean ret = false;
		if (chan.monitors != null && chan.monitors.length() != 0) {
			String uidString = String.valueOf(userId);
			ret = chan.monitors.contains(uidString);
		}
		return ret;
	}

	public boolean isMute(int userId, Channel chan) {
		boolean ret = false;
		if (chan.mutes != null && chan.mutes.length() != 0) {
			String uidString = String.valueOf(userId);
			ret = chan.mutes.contains(uidString);
		}
		return ret;
	}

	public boolean isPrior(int userId, Channel chan) {
		boolean ret = false;
		if (chan.priors != null && chan.priors.length() != 0) {
			String uidString = String.valueOf(userId);
			ret = chan.priors.contains(uidString);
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

	public void login(String hostAddr, int port, String userId, String pw) {
		tryConnectServer(hostAddr, port, userId, pw, null, 1);
	}

	public void manageMember(int userId, int chanId, int operationType) {
		if (isConnected() && mProtocolHandler != null) {
			mProtocolHandler.manageMember(userId, chanId, operationType);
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

	public void onRecordFail() {

		if (mProtocolHost != null) {
			mProtocolHost.showToast(getString(R.string.record_fail));
		}
		mAudioInput.shutdown();
		mAudioInput = null;
		userPressUp();
	}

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
						mNotifIntent = Intent.parseUri(notifIntentStr, 1);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}
			}
			if (mNotifIntent != null) {
				PendingIntent ppIntent = PendingIntent.getActivity(this, 0, mNotifIntent, 0);
				mStatusNotificationBuilder.setContentIntent(ppIntent);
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
}
