package com.belletor.pttlib.service;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;

import com.google.protobuf.ByteString;
import com.belletor.pttlib.LibConstants;
import com.belletor.pttlib.R;
import com.belletor.pttlib.ble.BleGattCharacteristic;
import com.belletor.pttlib.ble.BleRequest;
import com.belletor.pttlib.ble.IBle;
import com.belletor.pttlib.ble.IBleRequestHandler;
import com.belletor.pttlib.service.audio.AudioInput;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.MyAudioRecord;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.LibCommonUtil;
import com.belletor.pttlib.utils.LibSettings;
import com.belletor.pttlib.utils.ServerProto;
import com.belletor.pttlib.view.FloatWindowView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

public class InterpttService extends Service implements TextToSpeech.OnInitListener {
	private static final Integer STATUS_NOTIFICATION_ID = 1033;
	
	private ServiceProtocolHost mProtocolHost;

	private Notification mStatusNotification;
	
	private IBle mBle;
	private BluetoothDevice mTargetDevice;
	private BleGattCharacteristic mPttKeyChar;
	private Thread mRequestTimeout;
	private boolean mCheckTimeout;
	private Runnable mTimeoutRunnable;

	public enum HandmicState {
		HANDMIC_DISCONNECTED, HANDMIC_CONNECTING, HANDMIC_CONNECTED
	};

	private HandmicState mTargetHandmicState;
	private SoundPool soundPool;
	private int loopStreamId;
	
	int mConnectionState;
	boolean synced;
	private MicState mMicState;

	private AudioInput mAudioInput;
	private InterpttConnection mConnection;
	private InterpttProtocolHandler mProtocolHandler;

	private boolean userPressed;
	private boolean reportedTalkState;
	private int talkingTime;

	private boolean isConnecting;
	private boolean mLoginOnceOK;
	private boolean mVoiceOn;
	public enum MicState {
		MIC_NOREADY, MIC_READY, MIC_APPLYING, MIC_OPENING_SCO, MIC_GIVINGBACK, MIC_TALKING
	};
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mStatusNotificationBuilder;
	private AudioManager mAudioManager = null;
	private AudioManager.OnAudioFocusChangeListener afl;
	private FloatWindowView mFloatWindow;
	private boolean mAppWantQuit;

	public enum ConnState {
		CONNECTION_STATE_DISCONNECTED, CONNECTION_STATE_CONNECTING,
		CONNECTION_STATE_SYNCHRONIZING, CONNECTION_STATE_CONNECTED
	};

	ConnState serviceState;

	private boolean repeatTaskRunning;
	private AlarmManager mHeartbeatAlarmManager;
	private PendingIntent mHeartbeatPendingIntent;

	private LibConstants.NETWORK_STATE netStateWhenConnected;
	private int ipWhenWifiConnected;
	private MyAudioRecord[] audioBuffer;
	private Channel tmpPendingChan;
	private Bitmap bmNotifConnected;
	private Bitmap bmNotifDisconnected;
	private Bitmap bmNotifITalking;
	private Bitmap bmNotifOtherTalking;
	private BroadcastReceiver customPttKeyReceiver;

	/**
	 * The receiver is registered even when either action is missing or empty, and in that case the
	 * filter matches nothing.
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

	class ConfirmTalkingTimer extends CountDownTimer {
		public ConfirmTalkingTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			doRefresh(null, false);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			
		}
	};
	private Queue<BleRequest> mRequestQueue;
	private BleRequest mCurrentRequest;
	/**
	 * Only one BLE request is in flight at a time: a new one is taken from the queue only while
	 * mCurrentRequest is null, and it stays set until the request finishes or fails. The timeout
	 * thread is started before the request is issued, so a request that never answers is still
	 * caught.
	 */
	private synchronized void processNextRequest() {
		if (mCurrentRequest == null && !mRequestQueue.isEmpty()) {
			mCurrentRequest = mRequestQueue.remove();
			if (mCurrentRequest != null) {
				if (mBle == null) {
					createBle();
				}
				
				startTimeoutThread();

				// Any request type not handled below leaves this false and is reported as a start
				// failure.
				boolean hasRequest = false;
				switch (mCurrentRequest.type) {
				case CONNECT_GATT:
					IBleRequestHandler bleConnect = (IBleRequestHandler) mBle;
					hasRequest = bleConnect.connect(mCurrentRequest.address);
					break;

				case DISCOVER_SERVICE:
					hasRequest = mBle.discoverServices(mCurrentRequest.address);
					break;

				case CHARACTERISTIC_NOTIFICATION:
				case CHARACTERISTIC_INDICATION:
				case CHARACTERISTIC_STOP_NOTIFICATION:
					IBleRequestHandler enableNotification = (IBleRequestHandler) mBle;
					hasRequest = enableNotification.characteristicNotification(
							mCurrentRequest.address,
							mCurrentRequest.characteristic);
					break;

				case READ_CHARACTERISTIC:
					IBleRequestHandler resolved = (IBleRequestHandler) mBle;
					hasRequest = resolved.readCharacteristic(
							mCurrentRequest.address,
							mCurrentRequest.characteristic);
					break;
				case WRITE_CHARACTERISTIC:
					IBleRequestHandler resolved2 = (IBleRequestHandler) mBle;
					hasRequest = resolved2.writeCharacteristic(
							mCurrentRequest.address,
							mCurrentRequest.characteristic);
					break;
				}

				if (!hasRequest) {
					clearTimeoutThread();
					bleRequestFailed(mCurrentRequest.address,
							mCurrentRequest.type,
							BleRequest.FailReason.START_FAILED);
					
					// The slot is cleared and the next request started on a separate thread. That
					// thread must take this object's lock, so it runs only after this call
					// returns, and there is no recursion here.
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							mCurrentRequest = null;
							processNextRequest();
						}
					}, "th-ble");
					thread.start();
				}
			}
		}
	}
	
	/**
	 * An immediate refresh cancels any pending delayed one. The delayed path ignores talkingUser
	 * and refreshes with no talker after 600 ms, so a talker is cleared only if no immediate
	 * refresh arrives first.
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
	 * Does nothing until one login has succeeded. Busy text takes priority over the channel and
	 * talker text. The notification is always rebuilt but is posted only when the status bar
	 * setting allows it.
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
	 * The value is sent only when it changes. If no handler exists, reportedTalkState stays
	 * unchanged, so a later call sends it again.
	 */
	private void reportTalkingState(boolean talking) {
		if (reportedTalkState != talking && mProtocolHandler != null) {
			mProtocolHandler.reportTalkingState(talking);
			reportedTalkState = talking;
		}
	}
	
	private User currentVoiceTalker;
	private ConfirmTalkingTimer confirmTimer;
	/**
	 * Acts only while the handmic is connected. Each state sends one pair of LED writes 200 ms
	 * apart, and the caller is blocked during the gap. The pairs are: idle gives red off then
	 * green slow blink; own talk gives red on then green off; another talker gives green on then
	 * red off; not connected gives red quick blink then green off.
	 */
	private void setHandmicLed() {
		if (mTargetHandmicState == HandmicState.HANDMIC_CONNECTED) {
			String address = mTargetDevice.getAddress();
			if (address != null) {
				if (serviceState == ConnState.CONNECTION_STATE_CONNECTED) {
					if (currentVoiceTalker == null) {
						// The same characteristic object carries both writes, so its value is
						// replaced before the second request.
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
	 * Audio focus is requested before recording starts and released only after recording stops.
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
	 * The old input is stopped and shut down before it is replaced, so two inputs never record at
	 * once.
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
	 * The input is copied so the caller's list is not reordered. Nicks are compared
	 * case-insensitively in the default locale, and a null user or nick compares equal to
	 * anything.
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
	private TextToSpeech mTts;

	/**
	 * Speaks only when TTS exists, voice is on and the ring volume is not zero. QUEUE_FLUSH drops
	 * any utterance still pending.
	 */
	private void speak(String message) {
		if (mTts != null && mVoiceOn && mAudioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {			
			mTts.speak(message, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	/**
	 * The flag stops a second schedule while one is active. From API 19 the alarms are one-shot,
	 * firing 3 s later, so each run must call this again. Below API 19 one repeating alarm fires
	 * every 10 s or 60 s.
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

	private void startTimeoutThread() {
		mCheckTimeout = true;
		mRequestTimeout = new Thread(mTimeoutRunnable);
		mRequestTimeout.start();
	}

	private void stopLoopSound() {
		soundPool.stop(loopStreamId);
	}

	/**
	 * The PendingIntent is rebuilt with the same component, action and request code so that cancel
	 * matches the one that was scheduled.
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
	 * A request to enter MIC_TALKING without the key held is turned into a release, and mMicState
	 * is left unchanged.
	 */
	private void switchMicState(MicState newState) {
		if (newState == MicState.MIC_TALKING && !userPressed) {
			userPressUp();
		} else {
			if (mProtocolHost != null) {
				mProtocolHost.micStateChanged(newState);
			}
			Message msg = new Message();
			// The message codes 0 to 5 follow the enum order, from MIC_NOREADY to MIC_TALKING.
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
			// Entering talk resets the elapsed counter and starts the timer at once. Every other
			// state stops it.
			if (newState == MicState.MIC_TALKING) {
				talkingTime = 0;
				pttTimeHandler.postDelayed(pttTimeRunnable, 0);
			} else {
				cancelTalkingTimer();
			}
			mMicState = newState;
		}
	}

	private Handler pttTimeHandler;
	Runnable pttTimeRunnable;
	private Handler floatWindowMicStateHandler;
	
	/**
	 * usingUdp is cleared first, then an empty UDPTunnel packet is sent over TCP.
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

	int myUserId;
	/**
	 * Updates the state of the connection-related instance fields
	 *
	 */
	private void updateConnectionState() {
		ConnState oldstate = serviceState;
		switch (mConnectionState) {
		case 0: // disconnected
			isConnecting = false;
			// Teardown runs only when leaving an established or synchronizing session, not on a
			// failed connect attempt.
			if (serviceState == ConnState.CONNECTION_STATE_CONNECTED
					|| serviceState == ConnState.CONNECTION_STATE_SYNCHRONIZING) {
				onDisconnected();
			}
			serviceState = ConnState.CONNECTION_STATE_DISCONNECTED;
			if (!mAppWantQuit) {
				refreshCurrentChannelTalkingUser(null, false);
			}

			break;
		case 1: // connecting
			serviceState = ConnState.CONNECTION_STATE_CONNECTING;
			break;
		case 2: // connected
			// The network type, and the Wi-Fi IP when on Wi-Fi, are recorded at connect time for
			// later comparison.
			netStateWhenConnected = LibCommonUtil.getNetworkState(this);
			if (netStateWhenConnected == LibConstants.NETWORK_STATE.WIFI) {
				ipWhenWifiConnected = LibCommonUtil.wifiIp(this);
			}

			serviceState = synced ? ConnState.CONNECTION_STATE_CONNECTED : ConnState.CONNECTION_STATE_SYNCHRONIZING;
			// update the channel-related overlays
			if (synced) {
				setupAudioInput();
				refreshNotificationAndFloatWindow();
				playSound(6, 0);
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

		// The broadcast and the LED update happen only on an actual state change. The mic state
		// below is re-applied on every call.
		if (oldstate != serviceState) {
			broadcastConnectionState();
			setHandmicLed();
		}

		// The mic is ready only when connected and inside a channel whose id is not 0.
		if (serviceState == ConnState.CONNECTION_STATE_CONNECTED && getCurrentChannel() != null && getCurrentChannel().id != 0) {
			switchMicState(MicState.MIC_READY);
		} else {
			switchMicState(MicState.MIC_NOREADY);
		}
	}

	public void acceptInvitate(int id, boolean ok) {
		if (isConnected() && mProtocolHandler != null) {
			mProtocolHandler.acceptInvite(id, ok);
		}
	}

	/**
	 * The loop sound stops and the pending channel is cleared whether or not the call is accepted.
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
	 * While disconnected, showing the activity starts this service with the heartbeat action,
	 * which is the same intent the alarm delivers.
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
	 * The lock order is the queue first, then the service (processNextRequest is synchronized on
	 * this).
	 */
	public void addBleRequest(BleRequest req) {
		synchronized (mRequestQueue) {
			mRequestQueue.add(req);
			processNextRequest();
		}
	}
	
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


}
