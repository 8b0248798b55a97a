package com.belletor.pttlib.service;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Binder;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import com.belletor.pttlib.R;
import com.belletor.pttlib.db.ChatDbManager;
import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.audio.AudioOutputHost;
import com.belletor.pttlib.service.model.MyAudioRecord;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.service.model.VideoCache;
import com.belletor.pttlib.utils.LibCommonUtil;
import com.belletor.pttlib.utils.ServerProto;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InterpttService extends Service implements TextToSpeech.OnInitListener {


	int mConnectionState;

	public enum HandmicState { HANDMIC_DISCONNECTED, HANDMIC_CONNECTING, HANDMIC_CONNECTED}
	private HandmicState mTargetHandmicState;
	public enum HeadsetState { HEADSET_CONNECTED, HEADSET_DISCONNECTED}
	private InterpttProtocolHandler.DisconnectReason disconnectReason;
	private InterpttProtocolHandler mProtocolHandler;
	private ServiceProtocolHost mProtocolHost;
	private ServiceAudioOutputHost mAudioHost;
	private ChatDbManager mChatDbManager;
	private InterpttConnection mConnection;
	private AudioManager mAudioManager = null;
	private AudioManager.OnAudioFocusChangeListener afl;
	private BluetoothDevice mTargetDevice;

	final List<User> users;
	private final Map<Object, BaseServiceObserver> observers;

	final Handler mServicehandler;

	private Map<Integer, VideoCache> mSendVideoCaches;
	private Map<Integer, VideoCache> mRecvVideoCaches;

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

	private MicState mMicState;
	ConnState serviceState;

	private int mNowTalkingUserId;

	class ServiceProtocolHost extends AbstractHost implements InterpttProtocolHost {

		abstract class ServiceProtocolMessage extends AbstractHost.ProtocolMessage {

			@Override
			protected Iterable<BaseServiceObserver> getObservers() {
				return InterpttService.this.observers.values();
			}
		}


		@Override
		public void textMessageReceived(final ServerProto.TextMessage tm) {
			final ChatMessageBean tbub = new ChatMessageBean();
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

					String text = tm.getContent();
					tbub.setUid(user.iId);
					tbub.setNick(user.nick);
					tbub.setCid(tm.getToChannelId());
					long ctime = System.currentTimeMillis();
					tbub.setText(text);
					tbub.setTime(ctime);
					insertDB(tbub);

				}

				@Override
				protected void broadcast(BaseServiceObserver obs) {
					obs.onTextMessageReceived(tbub);
				}
			});
		}

		@Override
		public void videoMessageReceived(final ServerProto.VideoMessage vm) {
			final ChatMessageBean tbub = new ChatMessageBean();
			mServicehandler.post(new ServiceProtocolMessage() {

				@Override
				public void process() {
					int iuid = vm.getFromId();
					User ouser = null;
					for (User user1 : users) {
						if (user1.iId == iuid) {
							ouser = user1;
							break;
						}
					}
					if (ouser == null) {
						return;
					}
					if (vm.getSlices() == 1) { //no slice
						if (ouser.iId == getMyUserId()) { //out data
							ChatMessageBean record2 = mChatDbManager.getRecord(vm.getContentId());
							record2.setRecvpercent(100);
							mChatDbManager.update(record2);
							broadcastVideoPercentChanged(vm.getContentId(), 100);
							mSendVideoCaches.remove(vm.getContentId());

						} else {
							tbub.setUid(ouser.iId);
							tbub.setNick(ouser.nick);
							tbub.setCid(vm.getToChannelId());
							long ctime = System.currentTimeMillis();
							tbub.setTime(ctime);
							byte[] bs = vm.getContent().toByteArray();
							String fileName = UUID.randomUUID().toString();
							LibCommonUtil.bytesToFile(bs, fileName);
							tbub.setVideopath(fileName);

							MediaMetadataRetriever mmr = new MediaMetadataRetriever();
							mmr.setDataSource(LibCommonUtil.getPtttrueDir() + fileName);
							Bitmap bitmap = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
							String name = UUID.randomUUID().toString();
							FileOutputStream b = null;
							try {
								b = new FileOutputStream(LibCommonUtil.getPtttrueDir() + name);
								if (bitmap == null) {
									bitmap = BitmapFactory.decodeResource(getResources(),
											R.drawable.image_corrupt);
								}
								if (bitmap.compress(Bitmap.CompressFormat.PNG, 90, b)) {
									b.flush();
									b.close();
									tbub.setImagepath(name);
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

							insertDB(tbub);
							broadcastVideoReceived(tbub);
						}
					} else {
						if (vm.getSlices() < 1 || vm.getSliceIndex() < 0
								|| vm.getSliceIndex() >= vm.getSlices()) {
							return;
						}
						if (ouser.iId == getMyUserId()) {
							int sliceIndex = vm.getSliceIndex();
							int contentId = vm.getContentId();
							int percent = (sliceIndex + 1) * 100 / vm.getSlices();
							broadcastVideoPercentChanged(contentId, percent);

							ChatMessageBean record2 = mChatDbManager.getRecord(contentId);
							if (record2 == null) {
								return;
							}
							record2.setRecvpercent(percent);
							mChatDbManager.update(record2);

							if (!mSendVideoCaches.containsKey(contentId)) {
								return;
							}
							VideoCache videoCache = mSendVideoCaches.get(contentId);
							// send the next slice
							if (sliceIndex < videoCache.slices.size() - 1) {
								byte[] y = videoCache.slices.get(sliceIndex + 1);

								mProtocolHandler.sendVideoMessage(vm.getToChannelId(), y,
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
							if (videoCache.slices.size() >= videoCache.sliceNum) {
								int bytesCount = 0;
								Iterator iterator = videoCache.slices.entrySet().iterator();
								while (iterator.hasNext()) {
									Map.Entry<Integer, byte[]> ie = (Map.Entry<Integer, byte[]>) iterator.next();
									bytesCount = bytesCount + ie.getValue().length;
								}
								byte[] full = new byte[bytesCount];
								int bytesOffset = 0;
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

								if (ouser.iId == getMyUserId()) {
									return;
								}

								tbub.setUid(ouser.iId);
								tbub.setNick(ouser.nick);
								tbub.setCid(vm.getToChannelId());
								long ctime = System.currentTimeMillis();
								tbub.setTime(ctime);
								String fileName = UUID.randomUUID().toString();
								LibCommonUtil.bytesToFile(full, fileName);
								tbub.setVideopath(fileName);

								MediaMetadataRetriever mmr = new MediaMetadataRetriever();
								mmr.setDataSource(LibCommonUtil.getPtttrueDir() + fileName);
								Bitmap bitmap = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
								String name = UUID.randomUUID().toString();
								FileOutputStream b = null;
								try {
									b = new FileOutputStream(LibCommonUtil.getPtttrueDir() + name);
									if (bitmap == null) {
										bitmap = BitmapFactory.decodeResource(getResources(),
												R.drawable.image_corrupt);
									}
									if (bitmap.compress(Bitmap.CompressFormat.PNG, 90, b)) {
										b.flush();
										b.close();
									}
									tbub.setImagepath(name);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

								insertDB(tbub);
								broadcastVideoReceived(tbub);

							}
						} else {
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
					users.add(u);

					int ucid = u.getChannel() == null ? 0 : u.getChannel().id;


					if (ucid != 0 && ucid != -1
							&& getCurrentChannel() != null
							&& getCurrentUser() != null
							&& ucid == getCurrentChannel().id
							&& u.iId != getCurrentUser().iId
							&& getCurrentChannel().isTemporary){
						playSound(11, 0);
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
							playSound(talking ? 9 : 10, 0);
						}
					} else {
						User thisChannelUser = getCurrentUser();

						if (thisChannelUser != null && isListen(thisChannelUser, user.getChannel().id)) {
							playSound(!talking ? 10 : 9, 1);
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
					if (user != null && user.audioSource == 4) {
						if (tickCount >= 115) {
							playSound(5, 0);
							if (tickCount >= 120) {
								userPressUp();
							}
						}
					} else if (tickCount >= 55) {
						playSound(5, 0);
						if (tickCount >= 60) {
							userPressUp();
						}
					}
				}
			});
		}


		@Override
		public void targetHandmicStateChanged(final BluetoothDevice device, final HandmicState s) {
			mServicehandler.post(new ServiceProtocolMessage() {
				@Override

				protected void broadcast(BaseServiceObserver obs) {
					obs.onTargetHandmicStateChanged(device, s);
				}

				@Override
				public void process() {

					if (device.equals(mTargetDevice)) {
						mTargetHandmicState = s;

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
					if (getCurrentChannel()!=null && getCurrentChannel().id == channelId) {
						userPressUp();
					}
				}
			});
		}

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

	private MyAudioRecord[] audioBuffer;

	public class LocalBinder extends Binder {
		public InterpttService getService() {
			return InterpttService.this;
		}
	}

}
