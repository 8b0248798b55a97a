/*
 * Keeps the client-side model of a push-to-talk server session and translates between that model
 * and the wire protocol. Outbound request methods build protobuf messages and send them over the
 * current connection, many only once the own user is known. Inbound TCP frames enter processTcp,
 * which maps the frame's type number onto MessageType, parses the matching message, updates the
 * shared maps of channels, users, contacts, invitations and listened channels, and notifies the
 * host. Voice arrives as UDP or tunnelled in TCP and goes through processUdp to the audio output
 * thread and to a record buffer; when a remote talker stops, that buffer is pushed into a
 * five-slot history. A ServerSync identifies the own user and, on the first sync, starts audio
 * output, while stop() makes all later inbound traffic ignored and ends that thread.
 */
package com.belletor.pttlib.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Keep;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.belletor.pttlib.R;
import com.belletor.pttlib.service.audio.AudioOutput;
import com.belletor.pttlib.service.audio.AudioOutputHost;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.ChannelInvitation;
import com.belletor.pttlib.service.model.Contact;
import com.belletor.pttlib.service.model.MyAudioRecord;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.ServerProto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The model maps are public ConcurrentHashMaps that callers read directly, and ServerSync handling
 * may set currentUser and currentChannel from a short-lived background thread.
 */
@SuppressLint("UseSparseArrays")
public class InterpttProtocolHandler {
	private InterpttService mService;
	private InterpttProtocolHost host;
	private final AudioOutputHost audioHost;
	private InterpttConnection conn;
	/**
	 * Array owned by the caller; finishRecord uses it as a history of finished talk spurts with
	 * the newest at index 0, so it needs at least five non-null entries.
	 */
	private MyAudioRecord[] mAudioBuffer;
	private final Context ctx;

	public InterpttProtocolHandler (InterpttService service, InterpttProtocolHost host, AudioOutputHost audioHost, InterpttConnection conn, MyAudioRecord[] audioBuffer, Context ctx) {
		this.mService = service;
		this.host = host;
		this.audioHost = audioHost;
		this.conn = conn;
		mAudioBuffer = audioBuffer;
		this.ctx = ctx;

		// Starts out unsynchronized; only a ServerSync that resolves the own user sets this back
		// to true.
		if (host != null) {
			host.setSynchronized(false);
		}
	}

	@Keep
	public enum DisconnectReason {
		Generic, Kick, Reject;
	}

	/**
	 * Keyed by channel id.
	 */
	public Map<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>();
	/**
	 * Keyed by session id, not user id; findUser and every inbound lookup use the session.
	 */
	public Map<Integer, User> users = new ConcurrentHashMap<Integer, User>();
	/**
	 * Users currently in each channel, keyed by channel id. The entry is created together with the
	 * channel in ChannelState, and UserState and EnterChannel add to it without a null check, so a
	 * channel must be known before users are placed in it.
	 */
	public Map<Integer, List<User>> channelMap = new ConcurrentHashMap<Integer, List<User>>();
	/**
	 * Accepted contacts keyed by user id; pendingContacts holds incoming contact requests under
	 * the requester's id.
	 */
	public Map<Integer, Contact> contacts = new ConcurrentHashMap<Integer, Contact>();
	public Map<Integer, Contact> pendingContacts = new ConcurrentHashMap<Integer, Contact>();
	/**
	 * Keyed by channel id, so repeated invitations to the same channel collapse into one entry.
	 */
	public Map<Integer, ChannelInvitation> pendingInvitations = new ConcurrentHashMap<Integer, ChannelInvitation>();
	public Channel currentChannel = null;
	public User currentUser = null;
	private Thread audioOutputThread;
	private AudioOutput mAudioOutput;
	/**
	 * Comma-separated ids of the channels the own user listens to; rebuilt by ListenState and
	 * copied into currentUser.listen on every change and on sync.
	 */
	private String myListenChans = "";
	/**
	 * Once set by stop(), processTcp and processUdp return at once and the ServerSync retry thread
	 * no longer resolves the own user.
	 */
	private boolean stopped = false;
	private boolean syncRecieved = false;
	private long lastSeq = 0;

	/**
	 * Values of the three-bit type field in the first byte of a voice packet; processUdp ignores
	 * type 0 and hands every other type to the voice path.
	 */
	public static final int UDPMESSAGETYPE_UDPVOICEOPUS = 1;
	public static final int UDPMESSAGETYPE_UDPPING = 0;

	/**
	 * The ordinal of each constant is the numeric message type: processTcp indexes values() by the
	 * received type, and the same constants are passed to sendTcpMessage. Reordering or inserting
	 * constants would therefore change every id after that point. Types without a case in
	 * processTcp, such as Version or Login, are received and ignored.
	 */
	public enum MessageType {
		Version, UDPTunnel, Register, Login, ForgetPassword,Ping, Reject, ServerSync, CreateChannel, RemoveChannel, ChannelState,
		UserState, EnterChannel,PermissionDenied, ApplyMic, UserTalking, JoinChannel, QuitChannel,ReportUdpReady, SearchChannel, UserRemove, SearchUser, 
		ApplyContact, ContactState, ChannelBan, QueryMember, StopTalk, ListenState, TextMessage,ImageMessage,VideoMessage, InviteMember,AcceptInvite,
		Reserved13,Reserved14,Reserved15,Reserved16,Reserved17,Reserved18,Reserved19 
		}

	/**
	 * The invitation is dropped locally whether it is accepted or declined, and the host is told
	 * the pending list changed; nothing happens before the own user is known.
	 */
	public final void acceptInvite(int channelId, boolean accept) {
		if (currentUser != null) {
			com.belletor.pttlib.utils.ServerProto.AcceptInvite.Builder ins = com.belletor.pttlib.utils.ServerProto.AcceptInvite.newBuilder();
			ins.setFromId(currentUser.iId);
			ins.setChannelId(channelId);
			ins.setAccept(accept);
			
			conn.sendTcpMessage(MessageType.AcceptInvite, ins);
			this.pendingInvitations.remove(channelId);
			host.newInvitation();
		}
	}

	/**
	 * add true requests a contact, false removes one; the outcome arrives later as inbound
	 * ApplyContact or ContactState.
	 */
	public final void applyContact(boolean add, int id) {
		if (currentUser != null) {
			com.belletor.pttlib.utils.ServerProto.ApplyContact.Builder ins = com.belletor.pttlib.utils.ServerProto.ApplyContact.newBuilder();
			ins.setAdd(add);
			ins.setToId(id);
			conn.sendTcpMessage(MessageType.ApplyContact, ins);
		}
	}
	
	public void applyMic(boolean bGiveBack) {
		if (currentUser != null) {
			// If our id is one of the channel's priors, a give-back is reported as
			// successful to the host at once, before the server replies.
			if (bGiveBack && 
					currentChannel != null && 
					currentChannel.priors != null &&
					currentUser != null && 
					mService.isPrior(currentUser.iId, currentChannel)) {
				host.applyMicResult(true, true);
			}
			// The request is sent in every case, including after the immediate result above. For a
			// prior, the host may get a second result when the server's ApplyMic reply carries
			// both the give-back and success fields. The channel id is taken from currentChannel.
			com.belletor.pttlib.utils.ServerProto.ApplyMic.Builder ins = com.belletor.pttlib.utils.ServerProto.ApplyMic.newBuilder();
			ins.setChannelId(currentChannel.id);
			ins.setApplyGiveback(bGiveBack);
			conn.sendTcpMessage(MessageType.ApplyMic, ins);
		}
	}

	/**
	 * Clears the selection flag on every contact, then sends a single contactChanged notification.
	 */
	public void cancelSelect() {
		if (contacts != null) {
			for (Contact c : contacts.values()) {
				c.selected = false;
			}
			host.contactChanged();
		}
	}

	/**
	 * The request carries only the channel id and the new name; the server's ChannelState reply
	 * updates only the fields it contains.
	 */
	public void changeChannelName(int channelId, String newName) {
		com.belletor.pttlib.utils.ServerProto.ChannelState.Builder ins = com.belletor.pttlib.utils.ServerProto.ChannelState.newBuilder();
		ins.setChannelId(channelId);
		ins.setName(newName);

		conn.sendTcpMessage(MessageType.ChannelState, ins);
	}

	public void changeChannelPwd(int chanId, String pwd) {
		com.belletor.pttlib.utils.ServerProto.ChannelState.Builder ins = com.belletor.pttlib.utils.ServerProto.ChannelState.newBuilder();
		ins.setChannelId(chanId);
		ins.setPassword(pwd);

		conn.sendTcpMessage(MessageType.ChannelState, ins);
	}

	/**
	 * Needs currentUser to be set, because its session identifies whose state changes.
	 */
	public void changePassword(String pwd) {
		com.belletor.pttlib.utils.ServerProto.UserState.Builder uis = com.belletor.pttlib.utils.ServerProto.UserState.newBuilder();
		uis.setSession(currentUser.session);
		uis.setPassword(pwd);

		conn.sendTcpMessage(MessageType.UserState, uis);
	}

	private Channel findChannel(int id) {
		return channels.get(id);
	}

	private User findUser(int sessionId) {
		return users.get(sessionId);
	}

	/**
	 * Adds change, positive or negative, to that one channel's userCount; chan must not be null.
	 */
	private void modifyChannelUserCountChain(Channel chan, int change) {
		chan.userCount += change;
	}

	/**
	 * Any running output is stopped and its thread joined before a new one starts, so only one
	 * output thread plays at a time.
	 */
	private void setupAudioOutput() {
		if (mAudioOutput != null && audioOutputThread != null) {
			mAudioOutput.stop();
			try {
				audioOutputThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		mAudioOutput = new AudioOutput(mService, audioHost, false);
		audioOutputThread = new Thread(mAudioOutput, "audio output");
		audioOutputThread.start();
	}

	/**
	 * Blocks until the audio output thread has ended; an interrupt only logs and returns without
	 * waiting further.
	 */
	private void stopThreads() {
		if (mAudioOutput != null) {
			mAudioOutput.stop();
			try {
				audioOutputThread.join();
			} catch (InterruptedException e) {
				android.util.Log.e("pttlib", "Interrupted while waiting for audio thread to end", e);
			}
		}
	}
	
	/**
	 * The member list is sent only for temporary channels and is ignored otherwise.
	 */
	public final void createChannel(String channelName, String channelPwd, String members, boolean searchable, boolean isTmpChan){
		if (currentUser != null) {
			com.belletor.pttlib.utils.ServerProto.CreateChannel.Builder ins = com.belletor.pttlib.utils.ServerProto.CreateChannel.newBuilder();
			ins.setChannelName(channelName);
			ins.setChannelPwd(channelPwd);
			if(isTmpChan){
				ins.setMembers(members);
			}
			ins.setSearchable(searchable);
			ins.setTemporary(isTmpChan);
			
			conn.sendTcpMessage(MessageType.CreateChannel, ins);
		}
	}
	
	/**
	 * A single reusable record for the talk spurt in progress; currentRecordSession is the session
	 * whose voice frames are kept, starting at 0.
	 */
	MyAudioRecord tmpBuffer = new MyAudioRecord();
	private int currentRecordSession = 0;
	/**
	 * Called when a remote talker starts; frames from any other session are skipped until the next
	 * call.
	 */
	private void prepareRecord(int iSession){
		tmpBuffer.clear();
		currentRecordSession = iSession;
	}
	/**
	 * The first frame of a spurt fills in the talker's id, channel, nick and frameSize. Each frame
	 * is appended only if it fits whole. For example, with a 1000-byte buffer, 960 bytes used and
	 * a 60-byte frame, 1020 exceeds 1000, so the frame is dropped and later smaller frames can
	 * still fill the gap. The sender must have a channel set.
	 */
	private void doRecord(byte[] data, int len, User sender){
		if(sender.session != currentRecordSession){
			return;
		}
		
		int curPos = tmpBuffer.payloadLength;
		if(tmpBuffer.talkerNick.length() == 0){
			tmpBuffer.talkerId = sender.iId;
			tmpBuffer.talkerCid = sender.getChannel().id;
			tmpBuffer.talkerNick = sender.nick;
			tmpBuffer.frameSize = len;
		}
		if(curPos + len <= tmpBuffer.buffer.length){
			System.arraycopy(data, 0, tmpBuffer.buffer, curPos, len);
			tmpBuffer.payloadLength += len;
		}
	}
	/**
	 * A stop from a session other than the one being recorded discards the buffer. An empty
	 * capture is also discarded.
	 */
	private void finishRecord(int iSession){
		if(iSession != currentRecordSession){
			tmpBuffer.clear();
			return;
		}
		if(tmpBuffer.talkerNick.length() == 0 || tmpBuffer.buffer.length == 0){
			tmpBuffer.clear();
			return;
		}
		
		// Shifts the history by one slot, so the oldest record at index 4 is lost, and stores a
		// clone so later reuse of tmpBuffer cannot change the saved record.
		mAudioBuffer[4] = mAudioBuffer[3].clone();
		mAudioBuffer[3] = mAudioBuffer[2].clone();
		mAudioBuffer[2] = mAudioBuffer[1].clone();
		mAudioBuffer[1] = mAudioBuffer[0].clone();
		mAudioBuffer[0] = tmpBuffer.clone();
		
		if(mService != null){
			mService.notifyRecordFinished();
		}
	}
	
	/**
	 * Incoming voice is dropped while the own mic is talking.
	 */
	private void processVoicePacket(byte[] data) {
		if (mService.getMicState() == InterpttService.MicState.MIC_TALKING) {
			return;
		}

		// Header byte: top three bits are the packet type, low five bits the target
		int packetType = (data[0] >> 5) & 0x7;
		int dstChannelId = data[0] & 0x1f;
		PacketDataStream pds = new PacketDataStream(data);
		pds.skip(1);
		// After the header byte the stream yields the sender's session and then a timestamp, both
		// read as longs; the session is narrowed to int for the users lookup.
		long senderSession = pds.readLong();
		long timestamp = pds.readLong();

		User sender = findUser((int) senderSession);
		if (sender == null) {
			android.util.Log.e("pttlib", "User session "+ senderSession + " not found!");
			return;
		} else {
			// Floor rule: if a talker in the current channel is already known and this packet
			// comes from another user, the packet is dropped. For example, with user 7 talking in
			// channel 3 and a packet from user 9 arriving, user 9 is not heard until user 7 stops.
			// The check needs currentChannel to be set.
			User currentVoiceTalker = mService.getcurrentVoiceTalker();
			if (currentVoiceTalker != null && currentVoiceTalker.getChannel().id == currentChannel.id
					&& currentVoiceTalker.iId != sender.iId) {
				return;
			}
		}
		
		// Rewound because the header fields were read above; the audio output and the recorder get
		// the whole packet.
		pds.rewind();
		if (mAudioOutput != null) {
			mAudioOutput.addFrameToBuffer(sender, pds);
		}
		doRecord(data, pds.size(), sender);
	}

	/**
	 * Has no effect before the first ServerSync has created the audio output.
	 */
	public void deafOutput(boolean bOn) {
		if (mAudioOutput != null) {
			mAudioOutput.setDeafened(bOn);
		}
	}
	
	public final void deleteChannel(int chanId){
		if (currentUser != null) {
			com.belletor.pttlib.utils.ServerProto.RemoveChannel.Builder ins = com.belletor.pttlib.utils.ServerProto.RemoveChannel.newBuilder();
			ins.setChannelId(chanId);
			
			conn.sendTcpMessage(MessageType.RemoveChannel, ins);
		}
	}
	/**
	 * Removes the request locally only; nothing is sent to the server.
	 */
	public final void deletePendingContact(int userId){
		pendingContacts.remove(userId);
		host.pendingContactChanged();
	}
	/**
	 * Local channel state changes only when the server answers with an EnterChannel message for
	 * the own user.
	 */
	public final void enterChannel(int chanId) {
		if (currentUser != null) {
			com.belletor.pttlib.utils.ServerProto.EnterChannel.Builder ins = com.belletor.pttlib.utils.ServerProto.EnterChannel.newBuilder();
			ins.setChannelId(chanId);

			conn.sendTcpMessage(MessageType.EnterChannel, ins);
		}
	}

	/**
	 * The channel name comes from the local cache, or is an empty string when the channel is not
	 * known locally.
	 */
	public final void inviteMember(int chanId, int userId) {
		if (currentUser != null) {
			com.belletor.pttlib.utils.ServerProto.InviteMember.Builder ins = com.belletor.pttlib.utils.ServerProto.InviteMember.newBuilder();
			Channel chan = this.channels.get(chanId);
			if(chan != null){
				ins.setChannelName(chan.name);
			}
			else{
				ins.setChannelName("");
			}
			ins.setFromNick(currentUser.nick);
			ins.setChannelId(chanId);
			ins.setToUid(userId);

			conn.sendTcpMessage(MessageType.InviteMember, ins);
		}
	}
	
	/**
	 * A null or empty password is left out of the message rather than sent as empty.
	 */
	public final void joinChannel(int chanId, String pwd) {
		if (currentUser != null) {
			com.belletor.pttlib.utils.ServerProto.JoinChannel.Builder ins = com.belletor.pttlib.utils.ServerProto.JoinChannel.newBuilder();
			ins.setChannelId(chanId);
			if (pwd != null && pwd.length() != 0) {
				ins.setChannelPwd(pwd);
			}

			conn.sendTcpMessage(MessageType.JoinChannel, ins);
		}
	}

	/**
	 * The operation type is passed through unchanged as the message's opt type.
	 */
	public void manageMember(int chanId, int uid, int type) {
		com.belletor.pttlib.utils.ServerProto.ChannelBan.Builder cbs = com.belletor.pttlib.utils.ServerProto.ChannelBan.newBuilder();
		cbs.setChannelId(chanId);
		cbs.setUserId(uid);
		cbs.setOptType(type);

		conn.sendTcpMessage(MessageType.ChannelBan, cbs);
	}

	/**
	 * Handles one inbound TCP frame. A parse failure raises InvalidProtocolBufferException to the
	 * caller before any model change for that frame. When no host was given at construction, the
	 * service's current host is fetched lazily on the first frame.
	 */
	public void processTcp(short messageType, byte[] data) throws InvalidProtocolBufferException {
		if (stopped) {
			return;
		}

		if (host == null) {
			host = mService.getProtocolHost();
		}
		
		// Type numbers outside the enum range are ignored instead of failing the values() lookup.
		if (messageType < 0 || messageType >= MessageType.values().length) {
			return;
		}
		
		switch (MessageType.values()[messageType]) {
		case UDPTunnel:
			// The whole frame payload is the tunnelled UDP packet.
			processUdp(data, data.length);
			break;
		case Ping:
			// A ping reply only resets the service's missed-ping count.
			mService.resetTcpPingMissed();
			break;
		case Reject:
			ServerProto.Reject rejection = ServerProto.Reject.parseFrom(data);
			if (host != null) {
				host.setReject(rejection);
			}
			break;
		case ServerSync:
			ServerProto.ServerSync serverInfo = ServerProto.ServerSync.parseFrom(data);
			
			// A sync is treated as a resync when the own user was already known from an earlier
			// ServerSync.
			boolean resync = false;
			if(currentUser != null){
				resync = true;
			}
			if(resync){
				android.util.Log.i("pttlib","We received a second ServerSync message.");
			}
			
			// The own user is found by the session the server assigns, so its UserState must
			// already have been processed.
			currentUser = findUser(serverInfo.getSession());
			if(resync){
				if(currentUser == null){
					// The own user state may arrive later; retry once after a short delay
					new Thread(new Runnable() {
						@Override
						public void run() {
							try{Thread.sleep(1000);}catch(Exception e){}
							if(!stopped) currentUser = findUser(serverInfo.getSession());
							if(currentUser != null){
								currentUser.isCurrent = true;
								currentChannel = currentUser.getChannel();

								syncRecieved = true;
								host.setSynchronized(true);
								host.currentChannelChanged();

								currentUser.listen = myListenChans;
								host.listenChanged(false);
								mService.oneHeartBeat();
								mService.reportAudioSource();
							}
						}
					}).start();					
				}
				else{
					currentUser.isCurrent = true;
					currentChannel = currentUser.getChannel();

					syncRecieved = true;
					host.setSynchronized(true);
					host.currentChannelChanged();

					currentUser.listen = myListenChans;
					host.listenChanged(false);
					mService.oneHeartBeat();
					mService.reportAudioSource();
				}
			}
			else{
				// A first sync takes the same steps as a resync, plus setupAudioOutput, so the
				// audio output is created only here and never again on resync.
				if(currentUser == null){
					new Thread(new Runnable() {
						@Override
						public void run() {
							try{Thread.sleep(1000);}catch(Exception e){}
							if(!stopped) currentUser = findUser(serverInfo.getSession());
							if(currentUser != null){
								currentUser.isCurrent = true;
								currentChannel = currentUser.getChannel();

								syncRecieved = true;
								host.setSynchronized(true);
								host.currentChannelChanged();

								currentUser.listen = myListenChans;
								host.listenChanged(false);
								mService.oneHeartBeat();
								// Audio output starts only after the own user and channel are set,
								// because voice handling compares against currentChannel.
								setupAudioOutput();
								mService.reportAudioSource();
							}
						}
					}).start();
				}
				else{
					currentUser.isCurrent = true;
					currentChannel = currentUser.getChannel();

					syncRecieved = true;
					host.setSynchronized(true);
					host.currentChannelChanged();

					currentUser.listen = myListenChans;
					host.listenChanged(false);
					mService.oneHeartBeat();
					setupAudioOutput();
					mService.reportAudioSource();
				}
			}
			break;
		// Partial update: only the fields present in the message overwrite the cached channel, so
		// an update carrying only a name keeps the password, roles and counts already known.
		case ChannelState:
			ServerProto.ChannelState channelState = ServerProto.ChannelState.parseFrom(data);
			Channel chan = findChannel(channelState.getChannelId());
			boolean add = false;
			if (chan == null) {
				add = true;
			}
			if (add) {
				chan = new Channel();
			}
			chan.id = channelState.getChannelId();
			if (channelState.hasName()) {
				chan.name = channelState.getName();
			}
			if (channelState.hasPassword()) {
				chan.pwd = channelState.getPassword();
			}
			if (channelState.hasCreatorId()) {
				chan.creatorId = channelState.getCreatorId();
			}
			if (channelState.hasCreatorNick()) {
				chan.creatorNick = channelState.getCreatorNick();
			}
			if (channelState.hasSearchable()) {
				chan.searchable = channelState.getSearchable();
			}
			// A temporary channel gets a localized fixed name in place of any name sent, and the
			// host is told of it as an invitation on every ChannelState that carries
			// temporary=true.
			if (channelState.hasTemporary()) {
				chan.isTemporary = channelState.getTemporary();
				if(chan.isTemporary){
					chan.name = this.mService.getString(R.string.tmp_channel);
					host.beInvitedToTmpChannel(chan);
				}
			}
			if(channelState.hasMonitors()){
				chan.monitors = channelState.getMonitors();
			}
			if(channelState.hasPriors()){
				chan.priors = channelState.getPriors();
			}
			if(channelState.hasMutes()){
				chan.mutes = channelState.getMutes();
			}
			if (channelState.hasMemberCount()) {
				chan.memberCount = channelState.getMemberCount();
			}

			// A new channel also gets an empty user list in channelMap before the host hears of
			// it.
			if (add) {
				channels.put(chan.id, chan);
				channelMap.put(chan.id, new ArrayList<User>());
				host.channelAdded(chan);
			} else {
				host.channelUpdated(chan);
			}
			break;
		case RemoveChannel:
			ServerProto.RemoveChannel channelRemove = ServerProto.RemoveChannel.parseFrom(data);
			Channel removedChannel = findChannel(channelRemove.getChannelId());
			if (removedChannel != null) {
				channels.remove(removedChannel.id);
				channelMap.remove(removedChannel.id);
				host.channelRemoved(removedChannel.id);
			}
			break;
		// Creates or updates a user keyed by session. An existing user's channel is not changed
		// here; moves of the own user come through EnterChannel.
		case UserState:
			ServerProto.UserState us = ServerProto.UserState.parseFrom(data);
			User user = findUser(us.getSession());
			boolean newUser = false;
			boolean doFirst = false;
			// An unknown session is accepted only if the message names a channel that is already
			// cached. Otherwise it is dropped.
			if (user == null) {
				int cid = us.getChannelId();
				Channel userChannel = channels.get(cid);
				if(us.hasChannelId() && userChannel != null){
					newUser = true;
					doFirst = true;
					user = new User();
					user.session = us.getSession();
					users.put(user.session, user);
				}else{
					// Returns from processTcp entirely, so nothing below runs for this frame.
					return;
				}
			}
			if (us.hasUserId()) {
				user.iId = us.getUserId();
			}
			if (us.hasName()) {
				user.name = us.getName();
			}
			if (us.hasNick()) {
				user.nick = us.getNick();
			}
			if(us.hasTexture()){
				ByteString avatar = us.getTexture();
				if(avatar.size() > 0){
					user.avatar = avatar.toByteArray();
				}
			}
			if(us.hasAudioSource()){
				user.audioSource = us.getAudioSource();
			}
			if(us.hasBusyState()){
				user.busyState = us.getBusyState();
				// The host hears of busy-state changes only for the own user, matched by user id.
				if(currentUser != null && user.iId == currentUser.iId){
					host.myBusyStateChanged(user.busyState);
				}
			}

			// Only a newly created user is counted into its channel and added to that channel's
			// member list.
			if (doFirst) {
				Channel chn = channels.get(us.getChannelId());
				modifyChannelUserCountChain(chn, 1);
				user.setChannel(chn);
				channelMap.get(chn.id).add(user);
			}
			boolean currentUserUpdated = false;

			// Matched by session, so the own user's updates also reach currentUserUpdated, and
			// passwordChanged when a password field is present.
			if (currentUser != null && us.getSession() == currentUser.session) {
				currentUserUpdated = true;
			}

			if (newUser) {
				host.userAdded(user);
			} else {
				host.userUpdated(user);
			}

			if (currentUserUpdated) {
				host.currentUserUpdated();
				if(us.hasPassword()){
					host.passwordChanged();
				}
			}

			break;
		// Only the own user's channel moves are applied, matched by user id; moves of other users
		// are ignored.
		case EnterChannel:
			ServerProto.EnterChannel enterChannel = ServerProto.EnterChannel.parseFrom(data);

			User enteringUser = findUser(enterChannel.getSession());
			if (enteringUser != null && currentUser != null && enteringUser.iId ==  currentUser.iId) {
				// The old channel's count and member list are updated first, so the user is never
				// listed in two channels.
				if (enteringUser.getChannel() != null) {
					modifyChannelUserCountChain(enteringUser.getChannel(), -1);
					List<User> list = channelMap.get(enteringUser.getChannel().id);
					if (list != null) {
						list.remove(enteringUser);
						host.channelUpdated(enteringUser.getChannel());
					}
				}

				// If the target channel is not cached, the user is left with its old channel
				// reference but is no longer in the old member list.
				Channel c = channels.get(enterChannel.getChannelId());
				if (c != null) {
					modifyChannelUserCountChain(c, 1);
					enteringUser.setChannel(c);
					channelMap.get(c.id).add(enteringUser);

					currentChannel = c;
					host.currentChannelChanged();
				}
			}

			break;
		case PermissionDenied:
			ServerProto.PermissionDenied permissionDenied = ServerProto.PermissionDenied.parseFrom(data);
			host.permissionDenied(permissionDenied.getReason(), permissionDenied.getType().getNumber());
			break;
		// Another user is removed from users, its channel count and its channel's list, so that
		// user must have a channel set.
		case UserRemove:
			ServerProto.UserRemove userRemove = ServerProto.UserRemove.parseFrom(data);
			User removedUser = findUser(userRemove.getSession());
			if (removedUser != null) {
				// Removal of the own user is reported as a kick, and the model is left as it is.
				if (removedUser.equals(currentUser)) {
					host.beKicked();
				}else{
					users.remove(removedUser.session);
					modifyChannelUserCountChain(removedUser.getChannel(), -1);
					List<User> userList = channelMap.get(removedUser.getChannel().id);
					if (userList != null) {
						userList.remove(removedUser);
					}
					host.userRemoved(removedUser);
				}
			}
			break;
		// The host is told only when the reply carries a user id.
		case Register:
			ServerProto.Register r = ServerProto.Register.parseFrom(data);
			if (r.hasUserid()) {
				this.host.registerResult(r.getUserid());
			}
			break;
		// The result reaches the host only when both the give-back flag and the success flag are
		// present.
		case ApplyMic:
			ServerProto.ApplyMic am = ServerProto.ApplyMic.parseFrom(data);
			if(am.hasApplyGiveback() && am.hasSuccess()){
				host.applyMicResult(am.getApplyGiveback(), am.getSuccess());
			}
			break;
		case ForgetPassword:
			ServerProto.ForgetPassword fp = ServerProto.ForgetPassword.parseFrom(data);
			if(fp.hasSuccess()){
				host.forgetPasswordResult(fp.getSuccess());
			}
			break;
		// Talk state is applied only while connected, and only for users that are already known.
		case UserTalking:
			if (mService.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED) {
				ServerProto.UserTalking userTalking = ServerProto.UserTalking.parseFrom(data);
				User talker = findUser(userTalking.getSession());
				if (talker != null) {
					talker.isTalking = userTalking.getTalking();
					host.userTalkingChanged(talker, talker.isTalking);
					Channel talkerChannel = talker.getChannel();
					// Audio output and recording react only to talkers in the current channel or
					// in a channel the own user listens to.
					if (talkerChannel != null && mService != null && currentChannel != null && (talkerChannel.id == currentChannel.id || mService.isListen(currentUser, talkerChannel.id))) {
						if (mAudioOutput != null) {
							mAudioOutput.userTalking(talker,
									userTalking.getTalking());
						}
						// The own talk state never starts or ends a recording; a remote start
						// begins a new record and a remote stop finishes it.
						if(talker.session != currentUser.session){
							if(talker.isTalking){
								prepareRecord(talker.session);
							}
							else{
								finishRecord(talker.session);
							}
						}
					}
				}
			}
			break;
		// Only the own user's quit drops the channel locally; quits by other users are ignored.
		// The channel must be cached.
		case QuitChannel:
			ServerProto.QuitChannel qc = ServerProto.QuitChannel.parseFrom(data);
			if (qc.hasSession() && qc.hasChannelId()) {
				User usr=this.findUser(qc.getSession());
				Channel chn=this.findChannel(qc.getChannelId());
				if(usr == currentUser){
					this.channels.remove(chn.id);
					this.channelMap.remove(chn.id);
					host.channelRemoved(chn.id);
				}
			}
			break;
		// A negative channel id means no match and is reported as id -1 with no name. An
		// online-user count or member count missing from the reply is passed as 0.
		case SearchChannel:
			ServerProto.SearchChannel sc = ServerProto.SearchChannel.parseFrom(data);
			if(sc.getChannelId() < 0){
				host.channelSearched(-1, null, false, false, 0, 0);
			}
			else{
				if(sc.hasOnlineUsers()){
					if(sc.hasMemberCount()){
						host.channelSearched(sc.getChannelId(), sc.getChannelName(), sc.getJoined(), sc.getNeedPwd(), sc.getOnlineUsers(), sc.getMemberCount());
					}
					else{
						host.channelSearched(sc.getChannelId(), sc.getChannelName(), sc.getJoined(), sc.getNeedPwd(), sc.getOnlineUsers(), 0);
					}
				}
				else if(sc.hasMemberCount()){
					host.channelSearched(sc.getChannelId(), sc.getChannelName(), sc.getJoined(), sc.getNeedPwd(), 0, sc.getMemberCount());
				}
				else{
					host.channelSearched(sc.getChannelId(), sc.getChannelName(), sc.getJoined(), sc.getNeedPwd(), 0, 0);
				}
			}
			break;
		// Builds a detached User for the search result; it is not added to users or to any
		// channel.
		case SearchUser:
			ServerProto.SearchUser su = ServerProto.SearchUser.parseFrom(data);
			User u = new User();
			if(su.hasUserId()){
				u.iId = su.getUserId();
			}
			if(su.hasUserNick()){
				u.nick = su.getUserNick();
			}
			if(su.hasTexture()){
				ByteString avatar = su.getTexture();
				if(avatar.size() > 0){
					u.avatar = avatar.toByteArray();
				}
			}
			host.userSearched(u);
			break;
		// A request to add creates the pending entry only once per requester, and a repeat request
		// reuses it but still notifies the host. A removal drops the id from both contacts and
		// pendingContacts.
		case ApplyContact:
			ServerProto.ApplyContact ac = ServerProto.ApplyContact.parseFrom(data);
			if(ac.hasAdd()){
				boolean add_ = ac.getAdd();
				int fromId = ac.getFromId();
				if(add_){
					Contact pContact = this.pendingContacts.get(fromId);
					if(pContact == null){
						pContact = new Contact();
						pContact.pending = true;
						pContact.iId = fromId;
						pContact.nick = ac.getFromNick();
						this.pendingContacts.put(fromId, pContact);
					}
					host.applyContactReceived(true, pContact);
				}
				else{
					this.contacts.remove(fromId);
					this.pendingContacts.remove(fromId);
					host.contactChanged();
				}
			}
			break;
		// Online and pending are set on every state message, so a former request becomes a regular
		// contact. The map key is the message's user id even when hasUserId is false.
		case ContactState:
			ServerProto.ContactState cs = ServerProto.ContactState.parseFrom(data);
			boolean online = cs.getOnline();
			
			int cId = cs.getUserId();
			boolean isNew = false;
			Contact contact = this.contacts.get(cId);
			if(contact == null){
				contact = new Contact();
				isNew = true;
			}
			contact.online = online;
			contact.pending = false;
			if(cs.hasUserId()){
				contact.iId = cs.getUserId();
			}
			if (cs.hasName()) {
				contact.name = cs.getName();
			}
			if (cs.hasNick()) {
				contact.nick = cs.getNick();
			}
			if(cs.hasTexture()){
				ByteString avatar = cs.getTexture();
				if(avatar.size() > 0){
					contact.avatar = avatar.toByteArray();
				}
			}
			if(cs.hasAudioSource()){
				contact.audioSource = cs.getAudioSource();
			}
			if(cs.hasBusyState()){
				contact.busyState = cs.getBusyState();
			}
			
			if(isNew){
				this.contacts.put(cId, contact);
			}
			host.contactChanged();
			break;
		case QueryMember:
			ServerProto.QueryMember qm = ServerProto.QueryMember.parseFrom(data);
			host.membersGot(qm.getChannelId(), qm.getMembers());
			break;
		case StopTalk:
			ServerProto.StopTalk st = ServerProto.StopTalk.parseFrom(data);
			host.stopTalk(st.getChannelId());
			break;
		// Adding appends ",id" and removing rebuilds the list with a trailing comma. For example,
		// listening to 5 and then 7 gives ",5,7"; removing 5 splits that into "", "5", "7" and
		// yields ",7,".
		case ListenState:
			ServerProto.ListenState ls = ServerProto.ListenState.parseFrom(data);
			int acid = ls.getChannelId();
			boolean state = ls.getListen();
			if (state) {
				myListenChans = myListenChans + "," + String.valueOf(acid);
			} else {
				String[] listen_cids_ = myListenChans.split(",", 0);
				String delIdStr = String.valueOf(acid);
				String newStr = "";
				for (int i = 0; i < listen_cids_.length; i++) {
					String cid = listen_cids_[i];
					if (cid.equals(delIdStr)) {
						continue;
					}
					newStr = newStr + cid;
					newStr = newStr + ",";
				}

				myListenChans = newStr;
			}
			if (this.currentUser != null) {
				this.currentUser.listen = myListenChans;
			}
			host.listenChanged(state);
			break;
		case TextMessage:
			ServerProto.TextMessage tm = ServerProto.TextMessage.parseFrom(data);
			host.textMessageReceived(tm);
			break;
		case ImageMessage:
			ServerProto.ImageMessage im = ServerProto.ImageMessage.parseFrom(data);
			host.imageMessageReceived(im);
			break;
		case VideoMessage:
			ServerProto.VideoMessage vm = ServerProto.VideoMessage.parseFrom(data);
			host.videoMessageReceived(vm);
			break;
		// Invitations missing any of the four fields are ignored, and a second invitation to the
		// same channel neither replaces the first nor notifies the host again.
		case InviteMember:
			ServerProto.InviteMember invite = ServerProto.InviteMember.parseFrom(data);
			if(invite.hasChannelId() && invite.hasToUid() && invite.hasChannelName() && invite.hasFromNick()){
				int invId = invite.getChannelId();
				ChannelInvitation inv = this.pendingInvitations.get(invId);
				if(inv == null){
					inv = new ChannelInvitation();
					inv.chanId = invId;
					inv.chanName = invite.getChannelName();
					inv.invitorNick = invite.getFromNick();
					this.pendingInvitations.put(invId, inv);
					host.newInvitation();
				}
			}
			break;
		}
	}

	/**
	 * Entry for raw voice packets, from UDP or from the TCP tunnel. Only the first byte is checked
	 * here, and len is used only to reject empty input.
	 */
	public void processUdp(byte[] data, int len) {
		if (stopped) {
			return;
		}
		
		if (data == null || data.length == 0 || len <= 0) {
			return;
		}
		
		// For example, a first byte of 0x21 has top bits 001, so type 1 goes to the voice path,
		// while top bits 000 mark a ping, which is ignored.
		int packetType = (data[0] >> 5) & 0x7;
		switch (packetType) {
		case UDPMESSAGETYPE_UDPPING:
			break;
		default:
			processVoicePacket(data);
			break;
		}
	}

	public final void queryMembers(int channelId, int pageId){
		com.belletor.pttlib.utils.ServerProto.QueryMember.Builder ins = com.belletor.pttlib.utils.ServerProto.QueryMember.newBuilder();
		ins.setChannelId(channelId);
		ins.setPageId(pageId);
		conn.sendTcpMessage(MessageType.QueryMember, ins);
	}
	public final void quitChannel(int chanId){
		if (currentUser != null) {
			com.belletor.pttlib.utils.ServerProto.QuitChannel.Builder ins = com.belletor.pttlib.utils.ServerProto.QuitChannel.newBuilder();
			ins.setChannelId(chanId);
			
			conn.sendTcpMessage(MessageType.QuitChannel, ins);
		}
	}
	/**
	 * Carries no session, unlike setNick, and is silently skipped while no connection is set.
	 */
	public final void reportAudioSource(int audioSource){
		com.belletor.pttlib.utils.ServerProto.UserState.Builder uis = com.belletor.pttlib.utils.ServerProto.UserState.newBuilder();
		uis.setAudioSource(audioSource);
		if(conn != null){
			conn.sendTcpMessage(MessageType.UserState, uis);
		}
	}
	public final void reportBusyState(int bs){
		com.belletor.pttlib.utils.ServerProto.UserState.Builder uis = com.belletor.pttlib.utils.ServerProto.UserState.newBuilder();
		uis.setBusyState(bs);
		if(conn != null){
			conn.sendTcpMessage(MessageType.UserState, uis);
		}
	}
	/**
	 * Reports the own talk state; the server answers with UserTalking messages that processTcp
	 * handles.
	 */
	public void reportTalkingState(boolean state) {
		com.belletor.pttlib.utils.ServerProto.UserTalking.Builder ut = com.belletor.pttlib.utils.ServerProto.UserTalking.newBuilder();
		ut.setTalking(state);
		if(conn != null){
			conn.sendTcpMessage(MessageType.UserTalking, ut);
		}
	}
	
	public final void searchChannel(String chanName) {
		if (currentUser != null) {
			com.belletor.pttlib.utils.ServerProto.SearchChannel.Builder ins = com.belletor.pttlib.utils.ServerProto.SearchChannel.newBuilder();
			ins.setKeyword(chanName);
			conn.sendTcpMessage(MessageType.SearchChannel, ins);
		}
	}
	
	public final void searchUser(String name){
		if (currentUser != null) {
			com.belletor.pttlib.utils.ServerProto.SearchUser.Builder ins = com.belletor.pttlib.utils.ServerProto.SearchUser.newBuilder();
			ins.setKeyword(name);
			conn.sendTcpMessage(MessageType.SearchUser, ins);
		}
	}

	/**
	 * Looks the contact up by id, so the argument can be any object with the right iId; unknown
	 * ids change nothing.
	 */
	public void selectContact(Contact contact, boolean select) {
		Contact contact2 = contacts.get(contact.iId);
		if (contact2 != null) {
			contact2.selected = select;
			host.contactChanged();
		}
	}
	
	public final void sendImageMessage(int toChanId, ByteString imageContent){
		if (currentUser != null) {
			com.belletor.pttlib.utils.ServerProto.ImageMessage.Builder ins = com.belletor.pttlib.utils.ServerProto.ImageMessage.newBuilder();
			ins.setFromId(currentUser.iId);
			ins.setToChannelId(toChanId);
			ins.setContent(imageContent);

			conn.sendTcpMessage(MessageType.ImageMessage, ins);
		}
	}

	public final void sendTextMessage(int toChanId, String text) {
		if (currentUser != null) {
			com.belletor.pttlib.utils.ServerProto.TextMessage.Builder ins = com.belletor.pttlib.utils.ServerProto.TextMessage.newBuilder();
			ins.setFromId(currentUser.iId);
			ins.setToChannelId(toChanId);
			ins.setContent(text);

			conn.sendTcpMessage(MessageType.TextMessage, ins);
		}
	}
	
	/**
	 * The bytes are copied into a ByteString. The caller splits a video into nSlices pieces and
	 * sends each one with the same ver_id and its own slice_id.
	 */
	public final void sendVideoMessage(int toChanId, byte[] data, int ver_id, int nSlices, int slice_id) {
		if (currentUser != null) {
			ByteString vd=ByteString.copyFrom(data);
			com.belletor.pttlib.utils.ServerProto.VideoMessage.Builder ins = com.belletor.pttlib.utils.ServerProto.VideoMessage.newBuilder();
			ins.setFromId(currentUser.iId);
			ins.setToChannelId(toChanId);
			ins.setContentId(ver_id);
			ins.setSlices(nSlices);
			ins.setSliceIndex(slice_id);
			ins.setContent(vd);

			conn.sendTcpMessage(MessageType.VideoMessage, ins);
		}
	}

	/**
	 * Needs currentUser to be set for its session.
	 */
	public void setAvatar(ByteString texture) {
		com.belletor.pttlib.utils.ServerProto.UserState.Builder uis = com.belletor.pttlib.utils.ServerProto.UserState.newBuilder();
		uis.setSession(currentUser.session);
		uis.setTexture(texture);

		conn.sendTcpMessage(MessageType.UserState, uis);
	}
	
	public void setChannelSearchable(int chanId, boolean searchable) {
		com.belletor.pttlib.utils.ServerProto.ChannelState.Builder ins = com.belletor.pttlib.utils.ServerProto.ChannelState.newBuilder();
		ins.setChannelId(chanId);
		ins.setSearchable(searchable);

		conn.sendTcpMessage(MessageType.ChannelState, ins);
	}

	/**
	 * Local listen state changes only when the server echoes a ListenState message.
	 */
	public final void setListen(int channelId, boolean state) {
		com.belletor.pttlib.utils.ServerProto.ListenState.Builder ls = com.belletor.pttlib.utils.ServerProto.ListenState.newBuilder();
		ls.setChannelId(channelId);
		ls.setListen(state);

		conn.sendTcpMessage(MessageType.ListenState, ls);
	}
	
	public void setNick(String nick) {
		com.belletor.pttlib.utils.ServerProto.UserState.Builder uis = com.belletor.pttlib.utils.ServerProto.UserState.newBuilder();
		uis.setSession(currentUser.session);
		uis.setNick(nick);

		conn.sendTcpMessage(MessageType.UserState, uis);
	}

	/**
	 * Set stopped before joining, so inbound traffic that arrives during the join is already
	 * ignored.
	 */
	public void stop() {
		stopped = true;
		stopThreads();
	}

	/**
	 * Later outbound messages use the new connection; the model maps and the audio output are
	 * kept.
	 */
	public void updateConnection(InterpttConnection conn) {
		this.conn = conn;
	}
}
