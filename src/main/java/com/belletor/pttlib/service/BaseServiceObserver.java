/*
 * Callback base for service events. Every method has an empty body, so a listener subclasses it
 * and overrides only the events it needs; any event left alone is ignored. The callbacks cover
 * connection and sync state, channels, users and contacts, talking and listening state, chat
 * messages, recording and playback, audio devices such as headsets, Bluetooth handmics and SCO,
 * and search results. Every method returns void, so an observer cannot send a result back through
 * these calls.
 */
package com.belletor.pttlib.service;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.Keep;

import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.Contact;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.ServerProto;

@Keep
public class BaseServiceObserver {

    public void onNewVolumeData(short vol){}

    public void onListenChanged(boolean listening){}

    public void onMyBusyStateChanged(int state){}

    public void onInvited(Channel c){}

    public void onRegisterResult(int error){}

    public void onForgetPasswordResult(boolean succ){}

    public void onApplyContactReceived(boolean success, Contact c){}

    public void onSynced(){}

    public void onConnectionStateChanged(InterpttService.ConnState state){}

    public void onCurrentUserUpdated(){}

    public void onCurrentChannelChanged(){}

    public void onLocalUserTalkingChanged(User user, boolean isTalking){}

    public void onVideoPercentChanged(int videoId, int percent){}

    public void onVideoRemoved(int videoId){}

    public void onHeadsetStateChanged(InterpttService.HeadsetState state){}

    public void onTargetHandmicStateChanged(BluetoothDevice device, InterpttService.HandmicState state){}

    public void onUserTalkingChanged(User user, boolean isTalking){}

    public void onUserAdded(User u){}

    public void onChannelAdded(Channel c){}

    public void onMembersGot(int channelId, String members){}

    public void onChannelRemoved(Channel c){}

    public void onUserRemoved(User u){}

    public void onUserUpdated(User u){}

    public void onChannelUpdated(Channel c){}

    /**
     * Reports one search hit as separate fields rather than as a Channel object. The fields
     * include whether the user has already joined the channel and whether it needs a password.
     */
    public void onChannelSearched(int channelId, String name, boolean joined, boolean needPwd, int onlineUsers, int memberCount){}

    public void onUserSearched(User u){}

    public void onRejected(ServerProto.Reject.RejectType rejectType){}

    public void onShowToast(String text){}

    public void onTextMessageReceived(ChatMessageBean msgBean){}

    public void onImageMessageReceived(ChatMessageBean msgBean){}

    public void onVideoMessageReceived(ChatMessageBean msgBean){}

    public void onContactChanged(){}

    public void onPendingContactChanged(){}

    public void onPasswordChanged(){}

    public void onNewInvitation(){}

    public void onPermissionDenied(String permission, int requestCode){}

    public void onRecordFinished(ChatMessageBean msgBean){}

    public void onPlaybackChanged(int contentId, boolean isPlaying){}

    public void onTalkingTimerTick(int second){}

    public void onTalkingTimerCanceled(){}

    public void onLeDeviceScanStarted(boolean start){}

    public void onLeDeviceFound(BluetoothDevice device){
    }

    public void onMicStateChanged(InterpttService.MicState micState){}

    public void onVoiceToggleChanged(boolean on){}

    /**
     * The state arrives as a raw int, unlike the headset, handmic and mic callbacks, which take
     * InterpttService enums.
     */
    public void onScoStateChanged(int state){}
}
