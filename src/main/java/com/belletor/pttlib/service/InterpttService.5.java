package com.belletor.pttlib.service;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import com.belletor.pttlib.R;
import com.belletor.pttlib.ble.BleGattCharacteristic;
import com.belletor.pttlib.ble.BleGattService;
import com.belletor.pttlib.ble.BleRequest;
import com.belletor.pttlib.ble.IBle;
import com.belletor.pttlib.db.ChatDbManager;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.ChannelInvitation;
import com.belletor.pttlib.service.model.Contact;
import com.belletor.pttlib.service.model.HandmicInfo;
import com.belletor.pttlib.service.model.MyAudioRecord;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.service.model.VideoCache;
import com.belletor.pttlib.utils.LibCommonUtil;
import com.belletor.pttlib.utils.LibSettings;
import com.belletor.pttlib.utils.SimpleCrypto;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

public class InterpttService extends Service implements TextToSpeech.OnInitListener {
	/**
	 * The handmic is the external device that has the PTT button, connected
	 * over Bluetooth low energy.
	 */
	private BluetoothAdapter mBtAdapter;
	/**
	 * mCurrentConnectedDevice is set only after authentication succeeds and cleared when the GATT
	 * connection drops.
	 */
	private BluetoothDevice mTargetDevice, mCurrentConnectedDevice;
	private IBle mBle;
	private boolean mScanning;
	private boolean userDisconnectBle;

	/**
	 * Time of the last fresh PTT press from a "TB" handmic, in milliseconds.
	 */
	long tbDownTime;

	// auto reconnect budget for the BLE handmic, 0 means no auto reconnect
	private int needAutoReconnectBleTime;
	private BluetoothDevice deviceConnt;

	private Handler readBleAuthHandler;
	private HeadsetState mHeadsetState;
	ConnState serviceState;

	public enum HandmicState {
		HANDMIC_DISCONNECTED, HANDMIC_CONNECTING, HANDMIC_CONNECTED,
	}

	public enum HeadsetState {
		HEADSET_CONNECTED, HEADSET_DISCONNECTED,
	}

	public enum ConnState {
		CONNECTION_STATE_DISCONNECTED, CONNECTION_STATE_CONNECTING, CONNECTION_STATE_SYNCHRONIZING, CONNECTION_STATE_CONNECTED,
	}

	/**
	 * The thread that connects to the server.
	 */
	private Thread mConnectionThread;

	/**
	 * interpttConnection is to send and receive packets.
	 */
	private InterpttConnection mConnection;

	/**
	 * interpttProtocolHandler is to conduct the InterpttProtocol.
	 */
	private InterpttProtocolHandler mProtocolHandler;

	/**
	 * Hosts used to communicate with classes external of the service, e.g. UI
	 * and modules.
	 */
	private ServiceProtocolHost mProtocolHost;
	private ServiceConnectionHost mConnectionHost;

	/**
	 * The ServiceAudioOutputHost handles audio play and record
	 */
	private ServiceAudioOutputHost mAudioHost;

	/**
	 * Indicate if a connection attempt is in progress; cleared by disconnect().
	 */
	private boolean isConnecting;

	/**
	 * Indicate if the disconnection is proceeding.
	 */
	private boolean isDisconnecting;

	/**
	 * Indicate if the user pressed the PTT button.
	 */
	private boolean userPressed;
	
	/**
	 * The ID of the channel the user asked to enter.
	 */
	private int userWantChanId;

	/**
	 * The reason of the last disconnection.
	 */
	private InterpttProtocolHandler.DisconnectReason disconnectReason;

	/**
	 * The channels received from the server.
	 */
	final List<Channel> channels;
	private ArrayList<Channel> sortedChannel;

	/**
	 * Buffer audio received from the server.
	 */
	private MyAudioRecord[] audioBuffer;

	/**
	 * Debug info
	 */
	private String debugInfo;

	private Intent mNotifIntent;

	private Bitmap bmFloatWindowPttBackgroundReady;
	private Bitmap bmFloatWindowPttBackgroundApplying;
	private Bitmap bmFloatWindowPttBackgroundOpeningSco;
	private Bitmap bmFloatWindowPttBackgroundNoReady;
	private Bitmap bmFloatWindowPttBackgroundTalking;
	private Bitmap bmFloatWindowPttPicUp;
	private Bitmap bmFloatWindowPttPicDown;

	private HandmicInfo mHandmicInfo;

	private String challengeString;

	private BleGattCharacteristic mPttKeyChar;
	private BleGattCharacteristic mAuthChar;
	private BleRequest mCurrentRequest;
	private ChatDbManager mChatDbManager;

	private Map<Integer, VideoCache> mSendVideoCaches, mRecvVideoCaches;

	public void bleCharacteristicChanged(String address, String uuid, byte[] values) {
		if (mTargetDevice == null || !mTargetDevice.getAddress().equalsIgnoreCase(address)) {
			return;
		}

		// only callbacks that carry a characteristic UUID are handled
		if (uuid == null && !mPttKeyChar.getUuid().toString().equalsIgnoreCase(uuid)) {
			return;
		}

		// Hex.encodeHex yields lowercase digits, so a single byte 0xAB becomes "ab"; the checks
		// below compare against lowercase strings.
		String value = new String(Hex.encodeHex(values));

		if (value.equals("ab")) {
			// The press time is recorded only on a fresh press, so a repeated "ab" while already
			// pressed does not restart the 500 ms window.
			if (!userPressed && mHandmicInfo != null && mHandmicInfo.model != null && mHandmicInfo.model.equals("TB")) {
				tbDownTime = System.currentTimeMillis();
			}
			userPressDown(true);
		} else if (value.equals("cd")) {
			// For the "TB" model, a release arriving less than 500 ms after the press is ignored
			// and the press stays active; for example, a press at t=1000 and a release at t=1300
			// leaves the user talking.
			if (mHandmicInfo != null && mHandmicInfo.model != null && mHandmicInfo.model.equals("TB")
					&& System.currentTimeMillis() - tbDownTime < 500) {
				// do nothing;

				return;
			}
			userPressUp();
		}
	}

	public void bleCharacteristicIndication(String address, String uuid, int status) {
		requestProcessed(address, BleRequest.RequestType.CHARACTERISTIC_INDICATION, true);
		setNotificationAddress(address);
	}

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
				// The challenge is created once and then reused, so every later notification
				// enable writes the same string and the read-back check in bleCharacteristicRead
				// compares against it.
				if (challengeString == null) {
					challengeString = LibCommonUtil.generateRandomStr(10);
				}
				mAuthChar.setValue(challengeString);
				// The challenge is written only after PTT key notifications are confirmed enabled,
				// so authentication always follows service discovery and the notification setup.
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

	public void bleCharacteristicRead(String address, String uuid, int status, byte[] values) {
		if (mTargetDevice == null || !mTargetDevice.getAddress().equalsIgnoreCase(address)) {
			return;
		}

		String value = new String(values);

		if (uuid.equalsIgnoreCase("6ed46ed1-1616-2801-6ed4-6ed4aacd01ef")) {
			// Authenticate characteristic
			String strValue = new String(Hex.encodeHex(values));
			// The reply must match the first 20 characters of the encoded challenge, ignoring
			// case; the read bytes are hex-encoded first, so 10 bytes give the 20 characters
			// compared.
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
			// The device-information reads assume mHandmicInfo is already set, and decode the
			// bytes with the platform default charset.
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

		// The read request is marked processed for every UUID, including ones not matched above.
		requestProcessed(address, BleRequest.RequestType.READ_CHARACTERISTIC, true);
	}

	public void bleCharacteristicWrite(String address, String uuid, int status) {
		// Status 0 is GATT success; only a successful write of the challenge schedules the
		// read-back.
		if (status == 0 && uuid.equalsIgnoreCase("6ed46ed1-1616-2801-6ed4-6ed4aacd01ef")) {

			// wait 2s before reading back the auth result
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// The 2 s delay runs on a separate thread, so the BLE callback thread is
						// not blocked; the result is posted to readBleAuthHandler so follow-up
						// work runs on that handler's thread.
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

		// The write request is marked processed whatever the status was.
		requestProcessed(address, BleRequest.RequestType.WRITE_CHARACTERISTIC, true);
	}

	public void bleDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord, int testMode) {
		if (mProtocolHost != null) {
			mProtocolHost.leDeviceFound(device);
		}

		if (mScanning) {
			String targetAddress = LibSettings.getInstance(InterpttService.this).getHandmicAddress();
			if (targetAddress != null && targetAddress.equalsIgnoreCase(device.getAddress())) {
				// While scanning, only the saved handmic address is connected; other found devices
				// are just reported to the protocol host.
				connectDevice(device);
			}
		}
	}

	public void bleGattConnected(BluetoothDevice device) {
		// Uses device equality, whereas the other callbacks compare addresses ignoring case.
		if (mTargetDevice == null || !mTargetDevice.equals(device)) {
			return;
		}

		deviceConnt = device;
		requestProcessed(device.getAddress(), BleRequest.RequestType.CONNECT_GATT, true);
	}

	public void bleGattDisConnected(String address) {

		if (mTargetDevice == null || !mTargetDevice.getAddress().equalsIgnoreCase(address)) {
			return;
		}

		mCurrentConnectedDevice = null;

		if (mProtocolHost != null) {
			mProtocolHost.targetHandmicStateChanged(mTargetDevice, HandmicState.HANDMIC_DISCONNECTED);
		}

		// The pending connect request is marked as failed, not processed.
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
				// Reconnect budget: 3 attempts normally, 1000 for the "TL" model. Scanning starts
				// only when Bluetooth is on and a handmic address has been saved.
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
		Intent intent = new Intent("com.xtremeprog.sdk.ble.no_bt_adapter");
		sendBroadcast(intent);
	}

	public void bleNotSupported() {
		Intent intent = new Intent("com.xtremeprog.sdk.ble.not_supported");
		sendBroadcast(intent);
	}

	public void bleRequestFailed(String address, BleRequest.RequestType requestType, BleRequest.FailReason reason) {
		Intent intent = new Intent("com.xtremeprog.sdk.ble.request_failed");
		intent.putExtra("ADDRESS", address);
		intent.putExtra("REQUEST", requestType);
		// The reason is sent as its ordinal, so receivers must map it back in the same FailReason
		// order.
		intent.putExtra("REASON", reason.ordinal());
		sendBroadcast(intent);
	}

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
						// Enabling notification here leads to bleCharacteristicNotification, which
						// writes the challenge through mAuthChar; that write is skipped if the
						// auth characteristic was not found during this loop.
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
					// Every characteristic of this service is read; the results land in
					// bleCharacteristicRead and fill mHandmicInfo.
					mBle.requestReadCharacteristic(mTargetDevice.getAddress(), tmpChar);
				}
			}
		}

		requestProcessed(address, BleRequest.RequestType.DISCOVER_SERVICE, true);
	}

	public void bleStatusAbnormal(String string) {
		Intent intent = new Intent("com.xtremeprog.sdk.ble.status_abnormal");
		intent.putExtra("VALUE", string);
		sendBroadcast(intent);
	}

	public void cancelAndDeleteVideoSend(Integer mVideoFileId) {
		// The file ID is removed from both caches, whether it was being sent or received.
		mSendVideoCaches.remove(mVideoFileId);
		mRecvVideoCaches.remove(mVideoFileId);

		// delete db
		ChatMessageBean aSendBean = this.mChatDbManager.getRecord(mVideoFileId);
		// The files are deleted using the stored paths before the database row is removed, which
		// is why the record is loaded first.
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
		}
	}
	
	public void connectDevice(BluetoothDevice device) {
		// A request for the device already connected is ignored.
		if (device != null && !device.equals(mCurrentConnectedDevice)) {
			if (mProtocolHost != null) {
				mProtocolHost.targetHandmicStateChanged(device, HandmicState.HANDMIC_CONNECTING);
			}

			// The target is set before connecting because every BLE callback drops events whose
			// address does not match mTargetDevice.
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

	public String currentChanName() {
		Channel currentChannel = getCurrentChannel();
		String name;
		// A missing channel or channel ID 0 both show the idle name.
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
					// join blocks the caller until the connection thread ends; if the caller is
					// interrupted while waiting, the connection thread is interrupted again and
					// the method goes on without waiting.
					mConnectionThread.join();
				}
			} catch (InterruptedException e) {
				if (mConnectionThread != null) {
					appendDebug("interrupt 2");
					mConnectionThread.interrupt();
				}
			}
		}

		// The thread reference and the re-entry flag are reset only after the join, or after join
		// was interrupted.
		mConnectionThread = null;
		isDisconnecting = false;
	}
	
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
			// An active transmission is released before the channel switch is requested.
			if (getCurrentUser().isTalking) {
				userPressUp();
			}
			// Recorded before the request, so the wanted ID is already set when the server's reply
			// arrives.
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
		// cid is used directly as an array index.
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
		if (audioBuffer == null || audioBuffer[cid] == null) {
			return 0;
		} else {
			int n = audioBuffer[cid].payloadLength, m = audioBuffer[cid].frameSize;
			// Whole frames only; for example, payloadLength 970 and frameSize 48 give 20 frames
			// and 20 * 24 * 20 = 9600. A frameSize of 0 returns 0 instead of dividing by zero.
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

		// The copy is sorted, so the order of channels itself is left unchanged.
		List<Channel> copy = new ArrayList<Channel>(Collections.unmodifiableList(channels));
		sortedChannel = new ArrayList<Channel>();

		Collections.sort(copy, new Comparator<Channel>() {
			@Override
			public int compare(Channel first, Channel second) {
				// A channel with a null name compares equal to any other channel.
				if (first.name == null || second.name == null) {
					return 0;
				}
				return first.name.toLowerCase(Locale.getDefault())
						.compareTo(second.name.toLowerCase(Locale.getDefault()));
			}
		});

		int tempCount = 0;
		for (Channel channel : copy) {
			// Channel ID 0 is left out of the list; currentChanName shows ID 0 as idle.
			if (channel.id == 0) {
				continue;
			}
			if (channel.isTemporary) {
				// Each temporary channel is inserted at the front, so temporaries come before the
				// others in descending name order; for example, temporary "a" and "b" become "b",
				// "a".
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
		// Returns the handler's own map, not a copy.
		return (mProtocolHandler == null) ? null : mProtocolHandler.contacts;
	}

	/**
	 * UI calls this function to get the current channel. null if the system is
	 * not connected to the server.
	 * 
	 * @return The current channel.
	 */
	public Channel getCurrentChannel() {
		// Null whenever the service is not connected, even if the handler still holds a channel.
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
		if (mProtocolHandler == null) {
			// Created lazily from whatever connection, hosts and audio buffer the service holds at
			// the time of the first call.
			mProtocolHandler = new InterpttProtocolHandler(this, mProtocolHost, mAudioHost, mConnection, audioBuffer, getApplicationContext());
		}

		return mProtocolHandler.currentUser;
	}

	public int getDBPages(int offset, int pagesize) {
		int count = 0;

		// The page count is narrowed from long to int.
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

}
