/*
 * Declares the callbacks a host implements to receive events from the PTT service: roster and
 * contact changes, channel membership and search results, incoming text, image and video messages,
 * talk and playback state, headset, microphone, SCO and Bluetooth LE handmic events, and account
 * results such as registration and password changes. Every method returns void, so the host only
 * observes events and passes nothing back through these calls.
 */
package com.belletor.pttlib.service;

import android.bluetooth.BluetoothDevice;

import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.Contact;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.ServerProto;

public interface InterpttProtocolHost {
  void showToast(String text);

  void contactChanged();

  void pendingContactChanged();

  void userAdded(User user);

  void userRemoved(User user);

  void userUpdated(User user);

  void currentUserUpdated();

  /**
   * Search results arrive one channel per call, with its joined state, password requirement and
   * online and member counts.
   */
  void channelSearched(int channelId, String channelName, boolean joined, boolean needPwd, int onlineUsers, int memberCount);

  void channelAdded(Channel channel);

  /**
   * Removal is reported by id alone, while additions and updates pass the full Channel.
   */
  void channelRemoved(int channelId);

  void channelUpdated(Channel channel);

  void currentChannelChanged();

  void beKicked();

  void userSearched(User user);

  void applyContactReceived(boolean success, Contact contact);

  void permissionDenied(String permission, int requestCode);

  /**
   * The channel's member ids arrive packed into a single String.
   */
  void membersGot(int channelId, String memberIds);

  void listenChanged(boolean listen);

  void voiceToggleChanged(boolean enabled);

  void myBusyStateChanged(int state);

  void playbackChanged(int speakerId, boolean isStart);

  void textMessageReceived(ServerProto.TextMessage message);

  void videoMessageReceived(ServerProto.VideoMessage message);

  void imageMessageReceived(ServerProto.ImageMessage message);

  void recordFinished();

  void headsetStateChanged(InterpttService.HeadsetState state);

  void micStateChanged(InterpttService.MicState state);

  void beInvitedToTmpChannel(Channel channel);

  void newInvitation();

  void applyMicResult(boolean success, boolean granted);

  void userTalkingChanged(User talkingUser, boolean talking);

  void talkingTimerTick(int seconds);

  void talkingTimerCanceled();

  void stopTalk(int channelId);

  void leDeviceScanStarted(boolean scanning);

  void leDeviceFound(BluetoothDevice device);

  void targetHandmicStateChanged(BluetoothDevice device, InterpttService.HandmicState state);

  void scoStateChanged(int state);

  void setSynchronized(boolean synced);

  void setReject(ServerProto.Reject reject);

  void registerResult(int result);

  void forgetPasswordResult(boolean success);

  void passwordChanged();
}
