/*
 * Each instance makes one connection attempt on its own thread. run() sets up the sockets and
 * login, starts the two readers and then loops pinging until disconnect() or until the TCP reader
 * stops. stateLock guards socket creation against a concurrent disconnect() and is also what the
 * ping loop waits on, so disconnect() wakes it at once. Every exit goes through close() and
 * reports state 0. A failure not caused by disconnect() becomes a generic error unless one is
 * already set. An instance cannot be reused, because close() shuts down the sender executor.
 */
package com.belletor.pttlib.service;

import android.util.Log;

import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.LibSettings;
import com.belletor.pttlib.utils.ServerProto;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLSocket;

/**
 * The link to the server. The address is LibSettings.getHost(), "host" or "host:port". TCP runs
 * over TLS in frames of a 2-byte type (the MessageType ordinal), a 4-byte length and the protobuf
 * payload; frames are written by one sender thread, in order. After the Version and the login (or
 * register, or reset password) request, the state is reported as connected. Once synchronized,
 * UDP pings [0][varint session] go to the same port; the first answer turns usingUdp on, and
 * unanswered pings while it is on are reported as a UDP receive error. Voice goes by UDP while
 * usingUdp, otherwise inside UDPTunnel.
 */
public class InterpttConnection implements Runnable {
	/**
	 * Used when the host setting has no ":port" suffix.
	 */
	public static final int DEFAULT_PORT = 6100;
	/**
	 * The time in milliseconds allowed for the TCP connect.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int UDP_PING_INTERVAL = 5000;
	/**
	 * With a ping every 5000 ms, three unanswered pings mean about 15 s without a UDP reply before
	 * udpReceiveError is reported.
	 */
	private static final int UDP_PINGS_MISSED_MAX = 3;

	private final InterpttService service;
	private final InterpttConnectionHost host;
	private final String appVersion;
	private final String userId;
	private final String password;
	private final String nick;
	/** 0 = register, 1 = login, 2 = reset password. */
	private final int loginMethod;

	/**
	 * Set by the UDP reader and read by sendUdpMessage on any thread. Nothing in this class sets
	 * it back to false.
	 */
	public volatile boolean usingUdp = false;

	private InterpttProtocolHandler handler;
	private final Object stateLock = new Object();
	/**
	 * Once true, run() either stops before creating sockets or leaves its ping loop, and errors
	 * are no longer reported.
	 */
	private volatile boolean disconnecting = false;
	private Socket tcpSocket;
	private volatile OutputStream tcpOut;
	private DatagramSocket udpSocket;
	private InetSocketAddress server;
	private volatile int udpPingsMissed = 0;
	/**
	 * Lets callers on any thread send without blocking on the socket.
	 */
	private final ExecutorService sender = Executors.newSingleThreadExecutor();

	public InterpttConnection(InterpttService service, InterpttConnectionHost host, String appVersion, String userId,
			String password, String nick, int loginMethod) {
		this.service = service;
		this.host = host;
		this.appVersion = appVersion;
		this.userId = userId;
		this.password = password;
		this.nick = nick;
		this.loginMethod = loginMethod;
	}

	public Thread start(InterpttProtocolHandler handler) {
		this.handler = handler;
		Thread thread = new Thread(this, "InterpttConnection");
		thread.start();
		return thread;
	}

	@Override
	public void run() {
		// State 1 is reported before the address is parsed, so even a bad host string goes
		// connecting and then disconnected.
		host.setConnectionState(1);
		try {
			String address = LibSettings.getInstance(service).getHost().trim();
			int port = DEFAULT_PORT;
			// lastIndexOf is used, so "h:6200" gives host "h" and port 6200. A non-numeric port
			// throws NumberFormatException and ends in the generic error path.
			int colon = address.lastIndexOf(':');
			if (colon >= 0) {
				port = Integer.parseInt(address.substring(colon + 1));
				address = address.substring(0, colon);
			}
			server = new InetSocketAddress(address, port);

			// Sockets are created under the lock, so disconnect() either stops run() before the
			// sockets exist or finds them in close(). The connect itself runs outside the lock, so
			// a slow connect never blocks disconnect().
			synchronized (stateLock) {
				if (disconnecting) {
					return;
				}
				tcpSocket = new InterpttSSLSocketFactory(null, null).createSocket();
				udpSocket = new DatagramSocket();
			}
			// This connect blocks. Closing the socket from disconnect() makes it throw, and that
			// exception is not reported because disconnecting is already set.
			tcpSocket.connect(server, CONNECT_TIMEOUT);
			((SSLSocket) tcpSocket).startHandshake();
			final DataInputStream in = new DataInputStream(new BufferedInputStream(tcpSocket.getInputStream()));
			// Set before the first sendTcpMessage. The sender drops any frame while tcpOut is
			// null.
			tcpOut = tcpSocket.getOutputStream();

			sendTcpMessage(InterpttProtocolHandler.MessageType.Version, ServerProto.Version.newBuilder()
					.setVersion(appVersion).setClientType(LibSettings.getInstance(service).getClientType()));
			// Version always goes first, then exactly one of register, reset password or login.
			// Any loginMethod other than 0 or 2 logs in.
			if (loginMethod == 0) {
				sendTcpMessage(InterpttProtocolHandler.MessageType.Register, ServerProto.Register.newBuilder()
						.setAccount(userId).setPassword(password).setNick(nick));
			} else if (loginMethod == 2) {
				sendTcpMessage(InterpttProtocolHandler.MessageType.ForgetPassword, ServerProto.ForgetPassword.newBuilder()
						.setAccount(userId).setPassword(password));
			} else {
				sendTcpMessage(InterpttProtocolHandler.MessageType.Login, ServerProto.Login.newBuilder()
						.setUsername(userId).setPassword(password));
			}
			// "Connected" here means the frames have been queued, not that the server accepted
			// them. A refusal arrives later through the TCP reader.
			host.setConnectionState(2);

			// The readers end when their socket is closed. They are not joined: a reader may itself
			// be waiting for this thread in the service's disconnect().
			InterpttSocketReader tcpReader = new InterpttSocketReader(stateLock, "TcpReader") {
				@Override
				protected void process() throws IOException {
					// The header is big-endian, as DataInputStream reads it. For example, bytes 00
					// 05 00 00 00 03 followed by three payload bytes give type 5 with a 3-byte
					// body. End of stream throws EOFException and stops the reader.
					short type = in.readShort();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					// A Reject with a real type is recorded on the host first. The handler still
					// receives every frame, including Reject.
					if (type == InterpttProtocolHandler.MessageType.Reject.ordinal()) {
						ServerProto.Reject reject = ServerProto.Reject.parseFrom(data);
						if (reject.getType() != ServerProto.Reject.RejectType.None) {
							host.setReject(reject);
						}
					}
					handler.processTcp(type, data);
				}
			};
			InterpttSocketReader udpReader = new InterpttSocketReader(stateLock, "UdpReader") {
				private final byte[] buffer = new byte[2048];

				@Override
				protected void process() throws IOException {
					// The one buffer is reused for every datagram, so voice data is copied out
					// before the next receive overwrites it. Datagrams longer than 2048 bytes are
					// cut short by the platform.
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					udpSocket.receive(packet);
					int length = packet.getLength();
					// The type is the top three bits of the first byte, as pingUdp writes it. Any
					// ping reply resets the miss count. ReportUdpReady is sent only when usingUdp
					// changes from false to true.
					if (length > 0 && ((buffer[0] >> 5) & 0x7) == InterpttProtocolHandler.UDPMESSAGETYPE_UDPPING) {
						udpPingsMissed = 0;
						if (!usingUdp) {
							usingUdp = true;
							sendTcpMessage(InterpttProtocolHandler.MessageType.ReportUdpReady, ServerProto.ReportUdpReady.newBuilder());
						}
					} else {
						handler.processUdp(Arrays.copyOf(buffer, length), length);
					}
				}
			};
			tcpReader.start();
			udpReader.start();

			// Waits up to UDP_PING_INTERVAL ms, or less if disconnect() notifies. The check comes
			// before the ping, so no ping is sent after a disconnect or after the TCP reader
			// stops. The first ping goes out only after the first wait.
			while (true) {
				synchronized (stateLock) {
					if (disconnecting || !tcpReader.isRunning()) {
						break;
					}
					stateLock.wait(UDP_PING_INTERVAL);
				}
				pingUdp();
			}
			// Reached when the TCP reader ended on its own, for example because the server closed
			// the stream.
			if (!disconnecting && !host.hasError()) {
				host.setGenericError("Connection closed");
			}
		} catch (InterruptedException e) {
			// the service interrupts this thread when it disconnects
		} catch (Exception e) {
			// Exceptions after disconnect() come from closing the sockets and are not reported. An
			// error already set, such as a reject, is kept.
			if (!disconnecting && !host.hasError()) {
				host.setGenericError(e.toString());
			}
		} finally {
			// Runs on every exit, including the early return when disconnect() came first, so
			// state 0 is always reported.
			close();
			host.setConnectionState(0);
		}
	}

	private void pingUdp() {
		// No ping is sent until the handler knows the current user, because the ping carries that
		// user's session.
		User me = handler.currentUser;
		if (me == null) {
			return;
		}
		// The counter keeps rising before UDP is in use, but the first reply resets it. After a
		// report it starts again from 0, so pings that stay unanswered report again every three
		// intervals.
		if (usingUdp && udpPingsMissed >= UDP_PINGS_MISSED_MAX) {
			udpPingsMissed = 0;
			host.udpReceiveError();
		}
		// 16 bytes hold the type byte plus the longest varint (9 bytes), and pds.size() trims the
		// packet to what was written. For example, session 300 gives [type][0x81][0x2C], 3 bytes
		// in all.
		byte[] ping = new byte[16];
		ping[0] = (byte) (InterpttProtocolHandler.UDPMESSAGETYPE_UDPPING << 5);
		PacketDataStream pds = new PacketDataStream(ping);
		pds.skip(1);
		pds.writeLong(me.session);
		// Counted as missed when sent. A reply before the next ping resets the count to 0.
		udpPingsMissed++;
		try {
			udpSocket.send(new DatagramPacket(ping, pds.size(), server));
		} catch (IOException e) {
			Log.w("pttlib", "UDP ping failed", e);
		}
	}

	public void sendTcpMessage(InterpttProtocolHandler.MessageType type, MessageLite.Builder builder) {
		// The frame is built on the caller's thread, so its content is fixed at call time. For
		// example, a 10-byte payload gives a 16-byte frame: 2 bytes of type, 4 bytes holding the
		// length 10, then the payload.
		byte[] payload = builder.build().toByteArray();
		final byte[] frame = ByteBuffer.allocate(6 + payload.length).putShort((short) type.ordinal())
				.putInt(payload.length).put(payload).array();
		try {
			sender.execute(new Runnable() {
				@Override
				public void run() {
					// Read once per frame, so frames queued before tcpOut is set are dropped.
					OutputStream out = tcpOut;
					if (out == null) {
						return;
					}
					try {
						out.write(frame);
						out.flush();
					} catch (IOException e) {
						Log.w("pttlib", "TCP send failed", e);
					}
				}
			});
		} catch (RejectedExecutionException e) {
			// disconnected
		}
	}

	/**
	 * Sends data[0..length) by UDP while usingUdp, otherwise inside a UDPTunnel over TCP.
	 */
	public void sendUdpMessage(byte[] data, int length, boolean compress) {
		// usingUdp is read once per call. In the tunnel case the bytes are copied, and
		// DatagramSocket.send finishes with data before it returns, so the caller may reuse data
		// after either path.
		if (usingUdp) {
			try {
				udpSocket.send(new DatagramPacket(data, length, server));
			} catch (IOException e) {
				Log.w("pttlib", "UDP send failed", e);
			}
		} else {
			sendTcpMessage(InterpttProtocolHandler.MessageType.UDPTunnel,
					ServerProto.UDPTunnel.newBuilder().setPacket(ByteString.copyFrom(data, 0, length)));
		}
	}

	public void disconnect() {
		synchronized (stateLock) {
			// Set under the lock, so run() sees it either before creating sockets or at its next
			// loop check. notifyAll cuts the ping wait short.
			disconnecting = true;
			stateLock.notifyAll();
		}
		// Closing here unblocks the run thread and both readers from outside. run() calls close()
		// again when it exits, and closing sockets or shutting down the executor a second time has
		// no further effect.
		close();
	}

	private void close() {
		// Frames already queued still run after shutdown. Their writes to the closed socket fail
		// and are only logged.
		sender.shutdown();
		Socket tcp;
		DatagramSocket udp;
		synchronized (stateLock) {
			// The sockets are copied under the lock and closed outside it, so threads waiting on
			// stateLock are not held up by the close.
			tcp = tcpSocket;
			udp = udpSocket;
		}
		try {
			if (tcp != null) {
				tcp.close();
			}
		} catch (IOException e) {
		}
		if (udp != null) {
			udp.close();
		}
	}
}
