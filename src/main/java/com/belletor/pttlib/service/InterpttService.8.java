package com.belletor.pttlib.service;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import com.belletor.pttlib.R;
import com.belletor.pttlib.db.ChatDbManager;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.Contact;
import com.belletor.pttlib.service.model.MyAudioRecord;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.LibCommonUtil;
import com.belletor.pttlib.utils.ServerProto;
import com.belletor.pttlib.view.AlarmAlert;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Service that owns the channel and user lists and turns protocol-host callbacks into state
 * changes and observer notifications. It also handles the push-to-talk mic state machine.
 */
public class InterpttService extends Service implements
		TextToSpeech.OnInitListener {

	final List<Channel> channels;
	final List<User> users;

	private final Map<Object, BaseServiceObserver> observers;

	private InterpttProtocolHandler mProtocolHandler;

	private ServiceProtocolHost mProtocolHost;

	private InterpttProtocolHandler.DisconnectReason disconnectReason;

	private ChatDbManager mChatDbManager;

	private User currentVoiceTalker;

	private boolean mIsCalling;

	private int userWantChanId;

	private MicState mMicState;

	private boolean userPressed;

	private boolean openScoWhenApply;

	private boolean micWaitSco;

	private boolean wantUseSco;

	private boolean mFromHeadset;

	private Channel tmpPendingChan;
	
	public enum HeadsetState {
		HEADSET_CONNECTED, HEADSET_DISCONNECTED
	}

	private HeadsetState mHeadsetState;

	public enum BLESDK {
		NOT_SUPPORTED, ANDROID, SAMSUNG, BROADCOM,
	}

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

	ConnState serviceState;

	boolean synced;
	private boolean mScanning;

	final Handler mServicehandler;

	private MyAudioRecord[] audioBuffer;

	private int mScoState;

	private BluetoothAdapter mBtAdapter;

	// @formatter:off

	class ServiceProtocolHost extends AbstractHost implements
			InterpttProtocolHost {

		/**
		 * Observers are read from the live map when the message is handled, not when it is
		 * created. An observer added after posting still receives it.
		 */
		abstract class ServiceProtocolMessage extends
				AbstractHost.ProtocolMessage {

			@Override
			protected Iterable<BaseServiceObserver> getObservers() {
				return observers.values();
			}
		}

		@Override
		public void scoStateChanged(final int s) {
			// Almost every callback is posted to mServicehandler instead of running on the
			// caller's thread. Fields such as channels, mMicState and tmpPendingChan are then
			// changed from that handler.
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onScoStateChanged(s);
				}

				@Override
				protected void process() {
				}
			});
		}

		@Override
		public void currentChannelChanged() {
			appendDebug("channel changed");
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onCurrentChannelChanged();
				}

				@Override
				protected void process() {
					// Set READY first, then demote to NOREADY if the new channel has id 0. Channel
					// 0 counts as "no channel" here, as it does in userPressDown and userPressUp.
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
			// Created outside the posted message so that process() fills the same bean the
			// observers receive. If the payload is empty, observers get an unfilled bean and
			// nothing is stored.
			final ChatMessageBean tbub = new ChatMessageBean();
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onRecordFinished(tbub);
				}

				@Override
				protected void process() {
					MyAudioRecord mar = audioBuffer[0];
					if (mar.payloadLength > 0) {
						tbub.setUid(mar.talkerId);
						tbub.setNick(mar.talkerNick);
						tbub.setCid(mar.talkerCid);
						long time = System.currentTimeMillis();
						tbub.setTime(time);

						// Copy exactly payloadLength bytes, because buffer can be longer than the
						// recording. For example, a 4096-byte buffer with payloadLength 1200
						// stores 1200 bytes.
						byte[] data = new byte[mar.payloadLength];
						System.arraycopy(mar.buffer, 0, data, 0,
								mar.payloadLength);
						tbub.setVoice(data);
						insertDB(tbub);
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
			// The reason is set before disconnect() so that code reading disconnectReason during
			// the disconnect sees Kick.
			disconnectReason = InterpttProtocolHandler.DisconnectReason.Kick;
			appendDebug("disc 9");
			disconnect();
			stopRepeatingTask();
		}

		@Override
		public void beInvitedToTmpChannel(final Channel chan) {
			// Only one pending invitation at a time. Further invitations are dropped on the
			// caller's thread while one is pending.
			if (tmpPendingChan == null && chan != null
					&& getCurrentUser() != null) {
				mServicehandler.post(new ServiceProtocolMessage() {

					@Override
					protected void broadcast(BaseServiceObserver observer) {
					}

					@Override
					protected void process() {
						// An invitation to a channel this user created is entered at once, with no
						// prompt or timeout.
						if (chan.creatorId == getCurrentUser().iId) {
							enterChannel(chan.id);
						} else {
							tmpPendingChan = chan;
							playSound(12, -1);
							// Reject the invitation automatically if it is still pending after 30 s
							new Handler().postDelayed(new Runnable() {
								public void run() {
									if (tmpPendingChan != null) {
										acceptTmpCall(false);
									}
								}
							}, 30000);
							Intent myIntent = new Intent();
							myIntent.setClass(InterpttService.this,
									AlarmAlert.class);
							// Starting an activity from a non-Activity context requires
							// FLAG_ACTIVITY_NEW_TASK.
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
			final ChatMessageBean tbub = new ChatMessageBean();
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onImageMessageReceived(tbub);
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

					tbub.setUid(tarUser.iId);
					tbub.setNick(tarUser.nick);
					tbub.setCid(im.getToChannelId());
					long time = System.currentTimeMillis();
					tbub.setTime(time);

					byte[] data = im.getContent().toByteArray();
					// A random UUID gives each received image its own file name.
					String imagepath = UUID.randomUUID().toString();
					LibCommonUtil.bytesToFile(data, imagepath);
					tbub.setImagepath(imagepath);
					insertDB(tbub);
				}
			});
		}

		@Override
		public void myBusyStateChanged(final int s) {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onMyBusyStateChanged(s);
				}

				@Override
				protected void process() {
					// Busy state 0 turns voice on; any other value turns it off.
					setVoiceOn(s == 0);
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
					if (add) {
						playSound(13, 0);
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
					// Contact and channel-added notices are held back until fully connected, for
					// example while synchronizing. The channel list is still updated in process().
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
					channels.add(channel);
				}
			});
		}

		@Override
		public void channelRemoved(final int channelId) {
			mServicehandler.post(new ServiceProtocolMessage() {
				// Holds the removed channel for broadcast(). It stays null if no channel has that
				// id.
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
						// If the current channel is removed, the user falls back to channel 0. The
						// chat history for the id is deleted either way.
						enterChannel(0);
					}
					mChatDbManager.deleteChannelDB(channelId);
				}
			});
		}

		@Override
		public void channelUpdated(final Channel channel) {
			if (channel != null) {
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
								// Replaced in place so the list order is kept. An id not in the
								// list is not added.
								channels.set(i, channel);
								break;
							}
						}

						// Mute entries are user ids as strings. A mute of the current user in the
						// current channel ends any talk in progress.
						if (getCurrentChannel() != null
								&& getCurrentChannel().id == channel.id
								&& channel.mutes != null
								&& channel.mutes.contains(String.valueOf(getCurrentUser().iId))) {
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
			// Runs synchronously on the caller's thread, not posted. Reject is recorded as the
			// reason even when the type is None and login succeeded.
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
		public void micStateChanged(final MicState s) {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onMicStateChanged(s);
				}

				@Override
				protected void process() {
				}
			});
		}

		@Override
		public void applyMicResult(final boolean valid, final boolean success) {
			// Runs synchronously. Results marked invalid are ignored.
			if (valid) {
				if (success) {
					if ((mMicState == MicState.MIC_APPLYING || mMicState == MicState.MIC_OPENING_SCO)
							&& userPressed) {
						if (openScoWhenApply) {
							openScoWhenApply = false;
							// With no adapter, the headset is treated as disconnected and talking
							// starts at once.
							int connectionState = mBtAdapter != null ? mBtAdapter
									.getProfileConnectionState(BluetoothHeadset.HEADSET)
									: BluetoothHeadset.STATE_DISCONNECTED;
							if (connectionState == BluetoothHeadset.STATE_CONNECTED) {
								// An SCO state of 1 means the SCO link is already up. Otherwise
								// micWaitSco marks that talking must start once it is.
								if (mScoState == 1) {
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
						// The grant arrived after the button was released, so the mic is given
						// back.
						if (mMicState != MicState.MIC_TALKING && userPressed == false) {
							userPressUp();
						}
					}
				} else {
					// A refused mic returns to READY with an error tone before the release path
					// runs.
					switchMicState(MicState.MIC_READY);
					playSound(4, 0);
					userPressUp();
				}
			}
		}

		@Override
		public void headsetStateChanged(final HeadsetState s) {
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onHeadsetStateChanged(s);
				}

				@Override
				protected void process() {
					mHeadsetState = s;
				}
			});
		}

		@Override
		public void registerResult(final int userId) {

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
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				protected void broadcast(BaseServiceObserver observer) {
					observer.onSynced();
				}

				@Override
				protected void process() {
					// The parameter shadows the field, so the outer instance must be named.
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
	}

	// @formatter:on

	public enum MicState {
		MIC_NOREADY, MIC_READY, MIC_APPLYING, MIC_OPENING_SCO, MIC_GIVINGBACK, MIC_TALKING
	}

	/**
	 * Starts a push-to-talk press. Repeated presses while held are ignored. A pending
	 * temporary-channel invitation is accepted by the press instead of talking.
	 */
	public void userPressDown(final boolean fromHeadset) {
		if (userPressed)
			return;
		if (tmpPendingChan != null) {
			acceptTmpCall(true);
		} else {
			if (getConnectionState() != ConnState.CONNECTION_STATE_CONNECTED) {
				playSound(4, 2);
				if (mProtocolHost != null) {
					mProtocolHost.showToast(getString(R.string.please_connect_server));
				}
			} else {
				Channel currentChannel = getCurrentChannel();
				// Channel id 0 counts as not being in a channel.
				if (currentChannel == null || currentChannel.id == 0) {
					playSound(4, 1);
					if (mProtocolHost != null) {
						mProtocolHost.showToast(getString(R.string.please_enter_channel));
					}
				} else {
					// A press only applies from MIC_READY and outside a call. In other states it
					// is silently ignored.
					if (mMicState == MicState.MIC_READY && !mIsCalling) {
						User currentUser = getCurrentUser();
						// Someone else without priority is already talking in this channel
						if (!(currentVoiceTalker == null
								|| currentVoiceTalker.iId == currentUser.iId
								|| currentVoiceTalker.getChannel().id != currentChannel.id || (currentChannel.priors != null && currentChannel.priors
								.contains(String.valueOf(currentUser.iId))))) {
							playSound(4, 0);
						} else {
							// userPressed must be set before applyMic so that applyMicResult sees
							// the press as still held.
							userPressed = true;
							mFromHeadset = fromHeadset;
							switchMicState(MicState.MIC_APPLYING);
							applyMic(true);
							playSound(1, 0);
						}
					}
				}
			}
		}
	}

	/**
	 * When the countdown ends it calls doRefresh(null, false); ticks do nothing.
	 */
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
	}

	/**
	 * Ends a press. It can be called with no press active, and recording, talking state and the
	 * mic claim are always reset.
	 */
	public void userPressUp() {
		userPressed = false;
		if (wantUseSco) {
			closeSco();
		}
		if (mMicState != MicState.MIC_READY
				&& mMicState != MicState.MIC_NOREADY) {
			// Return to READY only while connected and in a real channel; otherwise NOREADY.
			if (serviceState == ConnState.CONNECTION_STATE_CONNECTED
					&& getCurrentChannel() != null
					&& getCurrentChannel().id != 0) {
				switchMicState(MicState.MIC_READY);
			} else {
				switchMicState(MicState.MIC_NOREADY);
			}

			// The release tone plays only when no SCO audio link is up.
			if (mScoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
				playSound(2, 0);
			}
		}
		setRecording(false);
		reportTalkingState(false);
		applyMic(false);
	}

	/**
	 * Returns the first user marked as talking in the channel. Returns null for a null or unknown
	 * channel or when no handler exists.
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
		// Iterates over a copy rather than the list stored in channelMap.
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
}
