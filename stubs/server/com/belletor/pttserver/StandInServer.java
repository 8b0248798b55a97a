// A stand-in for the push-to-talk server, which can't be had here. A small working server on
// 127.0.0.1: TLS frames over TCP and voice over UDP on the same port number, state in memory
// (accounts, channels, contacts, sessions), each answer made from what the clients sent.
// Key: stubs/server/server.p12, a self-signed key made once with keytool; stubs/server/trust.p12
// holds only its certificate, for the client's JVM trust store.
package com.belletor.pttserver;

import com.belletor.pttlib.utils.ServerProto.*;
import com.belletor.pttlib.utils.ServerProto.PermissionDenied.DenyType;
import com.belletor.pttlib.utils.ServerProto.Reject.RejectType;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Frames are a 2-byte type (the ordinal of the client's InterpttProtocolHandler.MessageType), a
 * 4-byte length and the protobuf payload. Channel 0 is the lobby: a user in no channel is in it,
 * and every client knows it. A client knows the lobby and the channels it is a member of, and is
 * told of the users in them. One lock (this) guards all state; each connection has a reader
 * thread and a writer thread that drains its queue of frames.
 */
public class StandInServer implements Closeable {
	/** The client's InterpttProtocolHandler.MessageType, in the same order. */
	enum Type {
		Version, UDPTunnel, Register, Login, ForgetPassword, Ping, Reject, ServerSync, CreateChannel, RemoveChannel, ChannelState,
		UserState, EnterChannel, PermissionDenied, ApplyMic, UserTalking, JoinChannel, QuitChannel, ReportUdpReady, SearchChannel, UserRemove, SearchUser,
		ApplyContact, ContactState, ChannelBan, QueryMember, StopTalk, ListenState, TextMessage, ImageMessage, VideoMessage, InviteMember, AcceptInvite
	}

	static final String KEY_STORE = "stubs/server/server.p12";
	static final char[] STORE_PASSWORD = "standin".toCharArray();
	/** Members per QueryMember page; pages count from 0. */
	static final int PAGE_SIZE = 20;
	/** Queued after the last frame: the writer then closes the connection. */
	private static final byte[] CLOSE = new byte[0];

	static class Account {
		int id, session, audioSource, busyState, lastChannel;
		String account, password, nick;
		byte[] texture;
		Conn conn;
		final Set<Integer> contacts = new TreeSet<Integer>(), requestsFrom = new TreeSet<Integer>(), listens = new TreeSet<Integer>();
		/** Channel id to the nick of who invited. */
		final Map<Integer, String> invites = new TreeMap<Integer, String>();
	}

	static class Channel {
		int id, creatorId;
		String name, password = "";
		boolean searchable, temporary;
		final Set<Integer> members = new TreeSet<Integer>(), mutes = new TreeSet<Integer>();
		/** The connection holding the mic floor. */
		Conn talker;
	}

	static class Conn {
		final SSLSocket socket;
		final BlockingQueue<byte[]> out = new LinkedBlockingQueue<byte[]>();
		boolean versionSent, udpReady, talking;
		int clientType, channel;
		Account acc;
		SocketAddress udp;

		Conn(SSLSocket socket) {
			this.socket = socket;
		}
	}

	private final SSLServerSocket tcp;
	private final DatagramSocket udp;
	private final Map<Integer, Account> accounts = new TreeMap<Integer, Account>();
	private final Map<Integer, Channel> channels = new TreeMap<Integer, Channel>();
	/** Logged-in connections; conns has all. */
	private final List<Conn> online = new ArrayList<Conn>(), conns = new ArrayList<Conn>();
	private int nextUserId = 1001001, nextChannelId = 1001, nextSession = 1, maxUsers = 100;
	/** Set by loseUdp: datagrams are lost both ways, as on a network that blocks UDP. */
	private volatile boolean udpLost;

	/** Binds TCP and UDP on 127.0.0.1:port; port 0 takes a number free for both. */
	public StandInServer(int port) throws IOException, GeneralSecurityException {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			keys.load(in, STORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, STORE_PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		SSLServerSocket t = null;
		DatagramSocket u = null;
		for (int i = 0; u == null; i++) {
			t = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, loopback);
			try {
				u = new DatagramSocket(t.getLocalPort(), loopback);
			} catch (SocketException e) {
				t.close();
				if (port != 0 || i == 9) throw e;
			}
		}
		tcp = t;
		udp = u;
		Channel lobby = new Channel();
		lobby.name = "";
		channels.put(0, lobby);
	}

	/** Args: port [account password nick]; the account, when given, is made at start. */
	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]));
		if (args.length >= 4) System.out.println("Account " + args[1] + ": user id " + server.addAccount(args[1], args[2], args[3]));
		server.start();
		System.out.println("Stand-in push-to-talk server on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join(); // runs until killed
	}

	public void start() {
		daemon("stand-in accept", this::acceptLoop);
		daemon("stand-in udp", this::udpLoop);
	}

	public int getPort() {
		return tcp.getLocalPort();
	}

	@Override
	public synchronized void close() {
		closeQuietly(tcp);
		udp.close();
		for (Conn c : conns) closeQuietly(c.socket);
	}

	// ---- set-up and events for tests ----

	/** A new account, as Register makes it; returns its user id. */
	public synchronized int addAccount(String account, String password, String nick) {
		Account a = new Account();
		a.id = nextUserId++;
		a.account = account;
		a.password = password;
		a.nick = nick;
		accounts.put(a.id, a);
		return a.id;
	}

	/** A new channel with its creator as member, as CreateChannel makes it; returns its id. */
	public synchronized int addChannel(String name, String password, int creatorId) {
		return newChannel(name, password, creatorId, false, false).id;
	}

	public synchronized void addMember(int channelId, int userId) {
		join(accounts.get(userId), channels.get(channelId));
	}

	public synchronized void addContact(int userId, int otherId) {
		befriend(accounts.get(userId), accounts.get(otherId));
	}

	public synchronized void setMaxUsers(int maxUsers) {
		this.maxUsers = maxUsers;
	}

	/** Removes the user's session: it gets UserRemove for itself, then the connection is closed. */
	public synchronized void kick(int userId) {
		Account a = accounts.get(userId);
		if (a != null && a.conn != null) {
			send(a.conn, Type.UserRemove, UserRemove.newBuilder().setSession(a.session));
			leave(a.conn);
			a.lastChannel = 0;
		}
	}

	/** Closes the user's connection at once, as a lost network would. */
	public synchronized void dropConnection(int userId) {
		Account a = accounts.get(userId);
		if (a != null && a.conn != null) {
			Conn c = a.conn;
			leave(c);
			closeQuietly(c.socket);
		}
	}

	/** From now on every datagram is lost, both ways; TCP still works. */
	public void loseUdp() {
		udpLost = true;
	}

	/** Whether the user's voice goes to it by UDP (ReportUdpReady seen, no empty UDPTunnel since). */
	public synchronized boolean usesUdp(int userId) {
		Account a = accounts.get(userId);
		return a != null && a.conn != null && a.conn.udpReady;
	}

	// ---- connections ----

	private void acceptLoop() {
		while (true) {
			final Conn c;
			try {
				c = new Conn((SSLSocket) tcp.accept());
			} catch (IOException e) {
				return;
			}
			synchronized (this) {
				conns.add(c);
			}
			daemon("stand-in reader", () -> read(c));
			daemon("stand-in writer", () -> write(c));
		}
	}

	private void read(Conn c) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(c.socket.getInputStream()));
			while (true) {
				int type = in.readUnsignedShort();
				byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				synchronized (this) {
					handle(c, type, payload);
				}
			}
		} catch (IOException e) {
			// closed, or not a frame: the connection ends
		} finally {
			synchronized (this) {
				leave(c);
				conns.remove(c);
			}
		}
	}

	private void write(Conn c) {
		try {
			OutputStream out = new BufferedOutputStream(c.socket.getOutputStream());
			for (byte[] frame = c.out.take(); frame != CLOSE; frame = c.out.take()) {
				out.write(frame);
				if (c.out.isEmpty()) out.flush();
			}
			out.flush();
		} catch (IOException e) {
			// the reader sees the closed socket and cleans up
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			closeQuietly(c.socket);
		}
	}

	private void send(Conn c, Type type, MessageLite.Builder message) {
		sendRaw(c, type, message.build().toByteArray());
	}

	private void sendRaw(Conn c, Type type, byte[] payload) {
		byte[] frame = new byte[6 + payload.length];
		frame[0] = (byte) (type.ordinal() >> 8);
		frame[1] = (byte) type.ordinal();
		for (int i = 0; i < 4; i++) frame[2 + i] = (byte) (payload.length >> (24 - 8 * i));
		System.arraycopy(payload, 0, frame, 6, payload.length);
		c.out.add(frame);
	}

	/** Sends to each logged-in connection that who accepts. */
	private void sendTo(Predicate<Conn> who, Type type, MessageLite.Builder message) {
		for (Conn v : online) if (who.test(v)) send(v, type, message);
	}

	private void deny(Conn c, DenyType type, String reason) {
		send(c, Type.PermissionDenied, PermissionDenied.newBuilder().setType(type).setReason(reason));
	}

	// ---- messages ----

	private void handle(Conn c, int type, byte[] p) throws IOException {
		if (type >= Type.values().length) return;
		Type t = Type.values()[type];
		if (c.acc == null) {
			beforeLogin(c, t, p);
			return;
		}
		Account acc = c.acc;
		switch (t) {
		case Ping:
			send(c, Type.Ping, Ping.newBuilder());
			break;
		case ReportUdpReady:
			c.udpReady = true;
			break;
		case UDPTunnel: {
			byte[] packet = UDPTunnel.parseFrom(p).getPacket().toByteArray();
			if (packet.length == 0) {
				c.udpReady = false; // voice to this client goes over TCP from now on
			} else {
				relay(c, packet);
			}
			break;
		}
		case UserState:
			userState(c, UserState.parseFrom(p));
			break;
		case CreateChannel: {
			CreateChannel m = CreateChannel.parseFrom(p);
			Channel ch = newChannel(m.getChannelName(), m.getChannelPwd(), acc.id, m.getSearchable(), m.getTemporary());
			for (String id : ch.temporary ? m.getMembers().split(",") : new String[0]) {
				if (id.trim().matches("\\d{1,9}") && accounts.containsKey(Integer.valueOf(id.trim()))) ch.members.add(Integer.valueOf(id.trim()));
			}
			for (Conn v : online) if (ch.members.contains(v.acc.id)) send(v, Type.ChannelState, channelState(ch, v.acc));
			break;
		}
		case RemoveChannel: {
			Channel ch = channel(c, RemoveChannel.parseFrom(p).getChannelId(), true);
			if (ch != null) removeChannel(ch);
			break;
		}
		case ChannelState: {
			ChannelState m = ChannelState.parseFrom(p);
			Channel ch = channel(c, m.getChannelId(), true);
			if (ch == null) break;
			ChannelState.Builder b = ChannelState.newBuilder().setChannelId(ch.id);
			if (m.hasName()) b.setName(ch.name = m.getName());
			if (m.hasSearchable()) b.setSearchable(ch.searchable = m.getSearchable());
			if (m.hasPassword()) ch.password = m.getPassword();
			for (Conn v : online) {
				if (knows(v.acc, ch.id)) send(v, Type.ChannelState, v.acc.id == ch.creatorId && m.hasPassword() ? b.clone().setPassword(ch.password) : b);
			}
			break;
		}
		case EnterChannel: {
			int to = EnterChannel.parseFrom(p).getChannelId();
			if (to == 0 || channel(c, to, false) != null) {
				int from = c.channel;
				moveTo(c, to);
				dropIfEmptyTemporary(from);
			}
			break;
		}
		case JoinChannel: {
			JoinChannel m = JoinChannel.parseFrom(p);
			Channel ch = channels.get(m.getChannelId());
			if (ch == null || ch.id == 0 || ch.temporary) {
				deny(c, DenyType.NoSuchChannel, "no such channel");
			} else if (ch.password.length() > 0 && !ch.password.equals(m.getChannelPwd())) {
				deny(c, DenyType.WrongChannelPW, "wrong channel password");
			} else {
				join(acc, ch);
			}
			break;
		}
		case QuitChannel: {
			Channel ch = channel(c, QuitChannel.parseFrom(p).getChannelId(), false);
			if (ch != null) quit(acc, ch);
			break;
		}
		case ApplyMic: {
			ApplyMic m = ApplyMic.parseFrom(p);
			Channel ch = channels.get(c.channel);
			boolean ok = true;
			if (m.getApplyGiveback()) {
				ok = c.channel != 0 && m.getChannelId() == c.channel && !ch.mutes.contains(acc.id) && (ch.talker == null || ch.talker == c);
				if (ok) ch.talker = c;
			} else if (ch.talker == c) {
				dropFloor(c);
			}
			send(c, Type.ApplyMic, m.toBuilder().setSuccess(ok));
			break;
		}
		case UserTalking: {
			boolean talking = UserTalking.parseFrom(p).getTalking();
			// only the holder of the floor talks
			if (talking != c.talking && (!talking || channels.get(c.channel).talker == c)) {
				c.talking = talking;
				talkingChanged(c);
			}
			break;
		}
		case ListenState: {
			ListenState m = ListenState.parseFrom(p);
			if (channel(c, m.getChannelId(), false) != null) {
				if (m.getListen()) {
					acc.listens.add(m.getChannelId());
				} else {
					acc.listens.remove(m.getChannelId());
				}
				send(c, Type.ListenState, m.toBuilder());
			}
			break;
		}
		case QueryMember: {
			QueryMember m = QueryMember.parseFrom(p);
			Channel ch = channel(c, m.getChannelId(), false);
			if (ch != null) {
				List<Integer> ids = new ArrayList<Integer>(ch.members);
				int from = Math.min(ids.size(), Math.max(0, m.getPageId()) * PAGE_SIZE);
				send(c, Type.QueryMember, m.toBuilder().setMembers(join(ids.subList(from, Math.min(ids.size(), from + PAGE_SIZE)))));
			}
			break;
		}
		case ChannelBan:
			ban(c, ChannelBan.parseFrom(p));
			break;
		case SearchChannel: {
			String keyword = SearchChannel.parseFrom(p).getKeyword();
			boolean found = false;
			for (Channel ch : channels.values()) {
				boolean joined = ch.members.contains(acc.id);
				if (ch.id != 0 && !ch.temporary && (ch.searchable || joined) && (String.valueOf(ch.id).equals(keyword) || ch.name.contains(keyword))) {
					found = true;
					send(c, Type.SearchChannel, SearchChannel.newBuilder().setChannelId(ch.id).setChannelName(ch.name).setJoined(joined)
							.setNeedPwd(ch.password.length() > 0).setOnlineUsers(usersIn(ch.id)).setMemberCount(ch.members.size()));
				}
			}
			if (!found) send(c, Type.SearchChannel, SearchChannel.newBuilder().setChannelId(-1));
			break;
		}
		case SearchUser: {
			String keyword = SearchUser.parseFrom(p).getKeyword();
			SearchUser.Builder b = SearchUser.newBuilder();
			for (Account a : accounts.values()) {
				if (String.valueOf(a.id).equals(keyword) || a.account.equals(keyword)) {
					b.setUserId(a.id).setUserNick(a.nick);
					if (a.texture != null) b.setTexture(ByteString.copyFrom(a.texture));
					break;
				}
			}
			send(c, Type.SearchUser, b);
			break;
		}
		case ApplyContact:
			applyContact(acc, ApplyContact.parseFrom(p));
			break;
		case InviteMember: {
			InviteMember m = InviteMember.parseFrom(p);
			Channel ch = channel(c, m.getChannelId(), false);
			Account to = accounts.get(m.getToUid());
			if (ch != null && to != null && !ch.members.contains(to.id)) {
				to.invites.put(ch.id, acc.nick);
				if (to.conn != null) send(to.conn, Type.InviteMember, invitation(ch, acc.nick, to.id));
			}
			break;
		}
		case AcceptInvite: {
			AcceptInvite m = AcceptInvite.parseFrom(p);
			if (acc.invites.remove(m.getChannelId()) != null && m.getAccept()) join(acc, channels.get(m.getChannelId()));
			break;
		}
		case TextMessage: {
			TextMessage m = TextMessage.parseFrom(p);
			for (Conn v : chatAudience(c, m.getToChannelId())) send(v, t, m.toBuilder().setFromId(acc.id));
			break;
		}
		case ImageMessage: {
			ImageMessage m = ImageMessage.parseFrom(p);
			for (Conn v : chatAudience(c, m.getToChannelId())) send(v, t, m.toBuilder().setFromId(acc.id));
			break;
		}
		case VideoMessage: {
			// the sender's copy tells its client to send the next slice
			VideoMessage m = VideoMessage.parseFrom(p);
			for (Conn v : chatAudience(c, m.getToChannelId())) send(v, t, m.toBuilder().setFromId(acc.id));
			break;
		}
		default:
			break;
		}
	}

	private void beforeLogin(Conn c, Type t, byte[] p) throws IOException {
		switch (t) {
		case Version:
			c.versionSent = true;
			c.clientType = Version.parseFrom(p).getClientType();
			break;
		case Register: {
			Register m = Register.parseFrom(p);
			int id = findAccount(m.getAccount()) != null ? 0 : addAccount(m.getAccount(), m.getPassword(), m.getNick());
			send(c, Type.Register, Register.newBuilder().setUserid(id));
			break;
		}
		case ForgetPassword: {
			ForgetPassword m = ForgetPassword.parseFrom(p);
			Account a = findAccount(m.getAccount());
			if (a != null) a.password = m.getPassword();
			send(c, Type.ForgetPassword, ForgetPassword.newBuilder().setSuccess(a != null));
			break;
		}
		case Login:
			login(c, Login.parseFrom(p));
			break;
		default:
			break;
		}
	}

	private void login(Conn c, Login m) {
		Account a = findAccount(m.getUsername()); // the phone or email registered with
		try {
			if (a == null) a = accounts.get(Integer.valueOf(m.getUsername()));
		} catch (NumberFormatException e) {
			// not a user id
		}
		RejectType why = RejectType.None;
		if (!c.versionSent) {
			why = RejectType.WrongVersion;
		} else if (c.clientType != 0 && c.clientType != 1) {
			why = RejectType.WrongClientType;
		} else if (a == null) {
			why = RejectType.InvalidUsername;
		} else if (!a.password.equals(m.getPassword())) {
			why = RejectType.WrongUserPW;
		} else if (a.conn == null && online.size() >= maxUsers) {
			why = RejectType.ServerFull;
		}
		send(c, Type.Reject, Reject.newBuilder().setType(why));
		if (why != RejectType.None) {
			c.out.add(CLOSE);
			return;
		}
		if (a.conn != null) {
			// logged in elsewhere, or a connection lost without our knowing: that one goes
			send(a.conn, Type.UserRemove, UserRemove.newBuilder().setSession(a.session));
			leave(a.conn);
		}
		if (a.session == 0) a.session = nextSession++;
		c.acc = a;
		a.conn = c;
		c.channel = knows(a, a.lastChannel) ? a.lastChannel : 0;
		online.add(c);

		for (Channel ch : channels.values()) if (knows(a, ch.id)) send(c, Type.ChannelState, channelState(ch, a));
		for (Conn v : online) if (sees(c, v)) send(c, Type.UserState, userState(v));
		for (int id : a.contacts) send(c, Type.ContactState, contactState(accounts.get(id)));
		for (int id : a.requestsFrom) {
			send(c, Type.ApplyContact, ApplyContact.newBuilder().setAdd(true).setFromId(id).setFromNick(accounts.get(id).nick));
		}
		for (Map.Entry<Integer, String> e : a.invites.entrySet()) {
			send(c, Type.InviteMember, invitation(channels.get(e.getKey()), e.getValue(), a.id));
		}
		for (int id : a.listens) send(c, Type.ListenState, ListenState.newBuilder().setChannelId(id).setListen(true));
		send(c, Type.ServerSync, ServerSync.newBuilder().setSession(a.session));

		sendTo(v -> v != c && sees(v, c), Type.UserState, userState(c));
		contactChanged(a);
	}

	/** Ends a logged-in session: the others are told, its floor is freed. Safe to call twice. */
	private void leave(Conn c) {
		c.out.add(CLOSE);
		if (!online.remove(c)) return;
		Account a = c.acc;
		a.conn = null;
		a.lastChannel = c.channel;
		dropFloor(c);
		sendTo(v -> sees(v, c), Type.UserRemove, UserRemove.newBuilder().setSession(a.session));
		contactChanged(a);
		dropIfEmptyTemporary(c.channel);
	}

	private void userState(Conn c, UserState m) {
		Account a = c.acc;
		if (m.hasPassword()) {
			a.password = m.getPassword();
			send(c, Type.UserState, UserState.newBuilder().setSession(a.session).setPassword(""));
		}
		// the session field may be missing: a UserState always speaks of the sender
		UserState.Builder b = UserState.newBuilder().setSession(a.session);
		if (m.hasNick()) b.setNick(a.nick = m.getNick());
		if (m.hasTexture()) b.setTexture(ByteString.copyFrom(a.texture = m.getTexture().toByteArray()));
		if (m.hasAudioSource()) b.setAudioSource(a.audioSource = m.getAudioSource());
		if (m.hasBusyState()) b.setBusyState(a.busyState = m.getBusyState());
		if (m.hasNick() || m.hasTexture() || m.hasAudioSource() || m.hasBusyState()) {
			sendTo(v -> sees(v, c), Type.UserState, b);
			contactChanged(a);
		}
	}

	// ---- channels ----

	private Channel newChannel(String name, String password, int creatorId, boolean searchable, boolean temporary) {
		Channel ch = new Channel();
		ch.id = nextChannelId++;
		ch.name = name;
		ch.password = password;
		ch.creatorId = creatorId;
		ch.searchable = searchable;
		ch.temporary = temporary;
		ch.members.add(creatorId);
		channels.put(ch.id, ch);
		return ch;
	}

	/** The channel named in a request, or null after telling the client why not. */
	private Channel channel(Conn c, int id, boolean creatorOnly) {
		Channel ch = channels.get(id);
		if (ch == null || id == 0) {
			deny(c, DenyType.NoSuchChannel, "no such channel");
			return null;
		}
		if (creatorOnly ? ch.creatorId != c.acc.id : !ch.members.contains(c.acc.id)) {
			deny(c, DenyType.Permission, "not allowed");
			return null;
		}
		return ch;
	}

	private boolean knows(Account a, int channelId) {
		Channel ch = channels.get(channelId);
		return channelId == 0 || ch != null && ch.members.contains(a.id);
	}

	/** Whether viewer is told of c's user: c is in a channel that viewer knows. */
	private boolean sees(Conn viewer, Conn c) {
		return knows(viewer.acc, c.channel);
	}

	private int usersIn(int channelId) {
		int n = 0;
		for (Conn v : online) if (v.channel == channelId) n++;
		return n;
	}

	/** Those who hear a channel: the users in it and those listening to it. */
	private List<Conn> audience(int channelId) {
		List<Conn> list = new ArrayList<Conn>();
		for (Conn v : online) if (v.channel == channelId || v.acc.listens.contains(channelId)) list.add(v);
		return list;
	}

	/** Moves c's user into a channel. A client moves only its own user on EnterChannel, so the
	 * others see the user removed and added again. */
	private void moveTo(Conn c, int to) {
		if (c.channel != to) {
			dropFloor(c);
			sendTo(v -> v != c && sees(v, c), Type.UserRemove, UserRemove.newBuilder().setSession(c.acc.session));
			c.channel = to;
			sendTo(v -> v != c && sees(v, c), Type.UserState, userState(c));
		}
		send(c, Type.EnterChannel, EnterChannel.newBuilder().setSession(c.acc.session).setChannelId(to));
	}

	private void join(Account a, Channel ch) {
		ch.members.add(a.id);
		a.invites.remove(ch.id);
		if (a.conn != null) {
			send(a.conn, Type.ChannelState, channelState(ch, a));
			for (Conn v : online) if (v.channel == ch.id) send(a.conn, Type.UserState, userState(v));
		}
		sendTo(v -> v.acc != a && knows(v.acc, ch.id), Type.ChannelState, ChannelState.newBuilder().setChannelId(ch.id).setMemberCount(ch.members.size()));
	}

	private void quit(Account a, Channel ch) {
		ch.members.remove(a.id);
		Conn c = a.conn;
		if (c != null) {
			if (a.listens.contains(ch.id)) send(c, Type.ListenState, ListenState.newBuilder().setChannelId(ch.id).setListen(false));
			if (c.channel == ch.id) moveTo(c, 0);
			send(c, Type.QuitChannel, QuitChannel.newBuilder().setSession(a.session).setChannelId(ch.id));
		}
		a.listens.remove(ch.id);
		sendTo(v -> knows(v.acc, ch.id), Type.ChannelState, ChannelState.newBuilder().setChannelId(ch.id).setMemberCount(ch.members.size()));
		dropIfEmptyTemporary(ch.id);
	}

	private void removeChannel(Channel ch) {
		for (Conn v : online) if (v.channel == ch.id) moveTo(v, 0);
		sendTo(v -> knows(v.acc, ch.id), Type.RemoveChannel, RemoveChannel.newBuilder().setChannelId(ch.id));
		channels.remove(ch.id);
		for (Account a : accounts.values()) {
			a.listens.remove(ch.id);
			a.invites.remove(ch.id);
			if (a.lastChannel == ch.id) a.lastChannel = 0;
		}
	}

	/** A temporary channel goes when the last user leaves it. */
	private void dropIfEmptyTemporary(int channelId) {
		Channel ch = channels.get(channelId);
		if (ch != null && ch.temporary && usersIn(channelId) == 0) removeChannel(ch);
	}

	/** ChannelBan from the creator; opt_type 0 puts the user out of the channel, 1 mutes, 2 unmutes. */
	private void ban(Conn c, ChannelBan m) {
		Channel ch = channel(c, m.getChannelId(), true);
		Account target = accounts.get(m.getUserId());
		if (ch == null || target == null || target == c.acc || !ch.members.contains(target.id)) return;
		if (m.getOptType() == 0) {
			quit(target, ch);
			return;
		}
		if (m.getOptType() == 1) {
			ch.mutes.add(target.id);
			if (target.conn != null && ch.talker == target.conn) {
				send(target.conn, Type.StopTalk, StopTalk.newBuilder().setChannelId(ch.id));
				dropFloor(target.conn);
			}
		} else if (m.getOptType() == 2) {
			ch.mutes.remove(target.id);
		}
		sendTo(v -> knows(v.acc, ch.id), Type.ChannelState, ChannelState.newBuilder().setChannelId(ch.id).setMutes(join(ch.mutes)));
	}

	// ---- talking and voice ----

	/** Frees the floor c holds, ending its talking. */
	private void dropFloor(Conn c) {
		Channel ch = channels.get(c.channel);
		if (ch != null && ch.talker == c) ch.talker = null;
		if (c.talking) {
			c.talking = false;
			talkingChanged(c);
		}
	}

	private void talkingChanged(Conn c) {
		for (Conn v : audience(c.channel)) {
			send(v, Type.UserTalking, UserTalking.newBuilder().setSession(c.acc.session).setTalking(c.talking));
		}
	}

	/** Relays voice [hdr][seq][len][payload] from the floor holder as [hdr][sender session][seq][len][payload]. */
	private void relay(Conn c, byte[] packet) {
		Channel ch = channels.get(c.channel);
		if (ch == null || ch.talker != c) return;
		ByteArrayOutputStream b = new ByteArrayOutputStream(packet.length + 5);
		b.write(packet[0]);
		writeVarint(b, c.acc.session);
		b.write(packet, 1, packet.length - 1);
		byte[] out = b.toByteArray();
		for (Conn v : audience(c.channel)) {
			if (v == c) continue;
			if (v.udpReady && v.udp != null) {
				sendDatagram(out, v.udp);
			} else {
				sendRaw(v, Type.UDPTunnel, out);
			}
		}
	}

	private void udpLoop() {
		byte[] buf = new byte[4096];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				udp.receive(p);
			} catch (IOException e) {
				return;
			}
			if (p.getLength() > 0 && !udpLost) {
				synchronized (this) {
					datagram(p.getSocketAddress(), Arrays.copyOf(p.getData(), p.getLength()));
				}
			}
		}
	}

	/** A ping [0x00][session] names the sender's address and is answered [0x00]; other packets are voice. */
	private void datagram(SocketAddress from, byte[] d) {
		if (((d[0] >> 5) & 7) == 0) {
			long session = d.length > 1 ? readVarint(d, 1) : -1;
			for (Conn v : online) {
				if (v.acc.session == session) {
					v.udp = from;
					sendDatagram(new byte[] { 0 }, from);
				}
			}
			return;
		}
		for (Conn v : online) {
			if (from.equals(v.udp)) {
				relay(v, d);
				return;
			}
		}
	}

	private void sendDatagram(byte[] data, SocketAddress to) {
		if (udpLost) return;
		try {
			udp.send(new DatagramPacket(data, data.length, to));
		} catch (IOException e) {
			// lost like any datagram
		}
	}

	/** The prefix varint of PacketDataStream, for values from 0 up: 0xxxxxxx, 10xxxxxx +1 byte, ... 11110000 +4 bytes. */
	static void writeVarint(ByteArrayOutputStream b, int v) {
		int more = v < 0x80 ? 0 : v < 0x4000 ? 1 : v < 0x200000 ? 2 : v < 0x10000000 ? 3 : 4;
		b.write(((0xFF00 >> more) & 0xFF) | (more == 4 ? 0 : v >> (8 * more)));
		for (int i = more - 1; i >= 0; i--) b.write(v >> (8 * i));
	}

	/** Reads a prefix varint at off; -1 for the negative and 64-bit forms or a short packet. */
	static long readVarint(byte[] d, int off) {
		int v = d[off] & 0xFF;
		int more = (v & 0x80) == 0 ? 0 : (v & 0xC0) == 0x80 ? 1 : (v & 0xE0) == 0xC0 ? 2 : (v & 0xF0) == 0xE0 ? 3 : (v & 0xFC) == 0xF0 ? 4 : -1;
		if (more < 0 || off + more >= d.length) return -1;
		long value = more == 4 ? 0 : v & (0xFF >> (more + 1));
		for (int i = 1; i <= more; i++) value = (value << 8) | (d[off + i] & 0xFF);
		return value;
	}

	// ---- contacts and chat ----

	private void applyContact(Account a, ApplyContact m) {
		Account other = accounts.get(m.getToId());
		if (other == null || other == a) return;
		if (!m.getAdd()) {
			a.contacts.remove(other.id);
			other.contacts.remove(a.id);
			a.requestsFrom.remove(other.id);
			other.requestsFrom.remove(a.id);
			send(a.conn, Type.ApplyContact, ApplyContact.newBuilder().setAdd(false).setFromId(other.id));
			if (other.conn != null) send(other.conn, Type.ApplyContact, ApplyContact.newBuilder().setAdd(false).setFromId(a.id));
		} else if (a.requestsFrom.contains(other.id) || a.contacts.contains(other.id)) {
			befriend(a, other); // both asked: they are contacts
		} else {
			other.requestsFrom.add(a.id);
			if (other.conn != null) send(other.conn, Type.ApplyContact, ApplyContact.newBuilder().setAdd(true).setFromId(a.id).setFromNick(a.nick));
		}
	}

	private void befriend(Account a, Account b) {
		a.requestsFrom.remove(b.id);
		b.requestsFrom.remove(a.id);
		a.contacts.add(b.id);
		b.contacts.add(a.id);
		if (a.conn != null) send(a.conn, Type.ContactState, contactState(b));
		if (b.conn != null) send(b.conn, Type.ContactState, contactState(a));
	}

	/** Tells a's online contacts its present state. */
	private void contactChanged(Account a) {
		for (int id : a.contacts) {
			Account o = accounts.get(id);
			if (o.conn != null) send(o.conn, Type.ContactState, contactState(a));
		}
	}

	/** Who gets a chat message to a channel: the sender (a member) and, of those in or listening
	 * to the channel, the ones that know the sender (their clients look the sender up). */
	private List<Conn> chatAudience(Conn c, int channelId) {
		List<Conn> list = new ArrayList<Conn>();
		if (channel(c, channelId, false) != null) {
			for (Conn v : audience(channelId)) if (v != c && sees(v, c)) list.add(v);
			list.add(c);
		}
		return list;
	}

	// ---- message builders ----

	private ChannelState.Builder channelState(Channel ch, Account viewer) {
		ChannelState.Builder b = ChannelState.newBuilder().setChannelId(ch.id).setName(ch.name).setCreatorId(ch.creatorId)
				.setSearchable(ch.searchable).setTemporary(ch.temporary).setMemberCount(ch.members.size());
		Account creator = accounts.get(ch.creatorId);
		if (creator != null) b.setCreatorNick(creator.nick);
		if (viewer.id == ch.creatorId) b.setPassword(ch.password);
		if (!ch.mutes.isEmpty()) b.setMutes(join(ch.mutes));
		return b;
	}

	private UserState.Builder userState(Conn c) {
		Account a = c.acc;
		UserState.Builder b = UserState.newBuilder().setSession(a.session).setChannelId(c.channel).setUserId(a.id).setName(a.account)
				.setNick(a.nick).setAudioSource(a.audioSource).setBusyState(a.busyState);
		if (a.texture != null) b.setTexture(ByteString.copyFrom(a.texture));
		return b;
	}

	private ContactState.Builder contactState(Account a) {
		ContactState.Builder b = ContactState.newBuilder().setOnline(a.conn != null).setUserId(a.id).setName(a.account).setNick(a.nick)
				.setAudioSource(a.audioSource).setBusyState(a.busyState);
		if (a.texture != null) b.setTexture(ByteString.copyFrom(a.texture));
		return b;
	}

	private static InviteMember.Builder invitation(Channel ch, String fromNick, int toUid) {
		return InviteMember.newBuilder().setChannelId(ch.id).setChannelName(ch.name).setFromNick(fromNick).setToUid(toUid);
	}

	// ---- helpers ----

	private Account findAccount(String account) {
		for (Account a : accounts.values()) if (a.account.equals(account)) return a;
		return null;
	}

	private static String join(Iterable<Integer> ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) sb.append(sb.length() == 0 ? "" : ",").append(id);
		return sb.toString();
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private static void closeQuietly(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
