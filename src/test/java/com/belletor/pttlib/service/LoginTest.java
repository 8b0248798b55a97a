/*
 * Checks login with the StandInServer: what a successful login brings, rejection of a wrong
 * password followed by success, registering an account and resetting a password through
 * tryConnectServer, a handler that has to finish its sync once its own UserState arrives late, and
 * a timeout from an earlier attempt that must not break a later one. Each request is followed by
 * await on the observer's recorded events or the service's connection state.
 */
package com.belletor.pttlib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belletor.pttlib.service.InterpttProtocolHandler.MessageType;
import com.belletor.pttlib.service.InterpttService.ConnState;
import com.belletor.pttlib.utils.ServerProto;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class LoginTest extends ServerTestBase {

	@Test
	public void loginBringsChannelsAndUsers() {
		int me = server.addAccount("13800000001", "pw1", "Alice");
		int ch = server.addChannel("Team", "", me);
		Client a = loggedIn(me, "pw1");

		// A successful login is recorded as a reject of type None.
		assertTrue(a.saw("rejected:None"));
		assertTrue(a.saw("state:" + ConnState.CONNECTION_STATE_CONNECTED));
		assertEquals("Team", a.service.getChannel(ch).name);
		assertEquals(me, a.service.getCurrentUser().iId);
		assertEquals("Alice", a.service.getUser(me).nick);
	}

	@Test
	public void wrongPasswordIsRejectedThenTheRightOneLogsIn() {
		int me = server.addAccount("13800000001", "pw1", "Alice");
		Client a = newClient();
		// The user id is sent as the account name.
		a.service.login(null, 0, String.valueOf(me), "nope");
		await("rejection", () -> a.saw("rejected:WrongUserPW") && a.saw("state:" + ConnState.CONNECTION_STATE_DISCONNECTED));

		a.service.login(null, 0, String.valueOf(me), "pw1");
		await("login", () -> a.saw("rejected:None") && a.service.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED);
	}

	@Test
	public void registeredAccountLogsIn() {
		Client a = newClient();
		// With 0 as its last argument the call registers a new account. The new user id comes back
		// as the value of the "registered" event.
		a.service.tryConnectServer(null, -1, "bob@example.com", "pw2", "Bob", 0);
		await("register result", () -> a.valueOf("registered") != null);
		int uid = Integer.parseInt(a.valueOf("registered"));
		assertTrue(uid > 0);
		// The register connection stays open until the client closes it, so the next login starts
		// on a fresh connection.
		a.service.disconnect(); // the server leaves the connection to the client, as RegisterActivity ends it
		await("client ends the register connection", () -> a.saw("state:" + ConnState.CONNECTION_STATE_DISCONNECTED));

		a.service.login(null, 0, String.valueOf(uid), "pw2");
		await("login", () -> a.service.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED && a.service.getCurrentUser() != null);
		assertEquals("Bob", a.service.getCurrentUser().nick);
	}

	@Test
	public void resetPasswordThenTheNewOneLogsIn() {
		int me = server.addAccount("carol@example.com", "old", "Carol");
		Client a = newClient();
		// With 2 as its last argument the call resets the account's password, reported as
		// "reset:true".
		a.service.tryConnectServer(null, -1, "carol@example.com", "new", null, 2);
		await("reset result", () -> a.saw("reset:true"));
		a.service.disconnect(); // the server leaves the connection to the client, as RegisterActivity ends it
		await("client ends the reset connection", () -> a.saw("state:" + ConnState.CONNECTION_STATE_DISCONNECTED));

		a.service.login(null, 0, String.valueOf(me), "new");
		await("login", () -> a.saw("rejected:None") && a.service.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED);
	}

	@Test
	public void syncBeforeTheOwnUserStateIsCompletedWhenItFollows() throws Exception {
		int me = server.addAccount("13800000001", "pw1", "Alice");
		Client a = loggedIn(me, "pw1"); // the heartbeat after the sync goes through this connection
		// a new connection's handler, whose server sends ServerSync before our own UserState
		InterpttProtocolHandler h = new InterpttProtocolHandler(a.service, null, a.service.getmAudioHost(), null, null, RuntimeEnvironment.getApplication());
		// The handler shares Alice's service and audio host but is driven here only by hand-fed
		// TCP messages.
		try {
			// Channels 0 and 5 are announced first, so the later EnterChannel names a known
			// channel.
			h.processTcp((short) MessageType.ChannelState.ordinal(), ServerProto.ChannelState.newBuilder().setChannelId(0).build().toByteArray());
			h.processTcp((short) MessageType.ChannelState.ordinal(), ServerProto.ChannelState.newBuilder().setChannelId(5).build().toByteArray());
			// ServerSync names session 900 before any UserState for that session has arrived, so
			// the handler cannot yet find its own user.
			h.processTcp((short) MessageType.ServerSync.ordinal(), ServerProto.ServerSync.newBuilder().setSession(900).build().toByteArray());
			// The own UserState, for session 900 and Alice's user id, only comes after the sync.
			h.processTcp((short) MessageType.UserState.ordinal(), ServerProto.UserState.newBuilder().setSession(900).setChannelId(0).setUserId(me).build().toByteArray());
			// still before the sync's retry, so our own user is not yet current
			h.processTcp((short) MessageType.EnterChannel.ordinal(), ServerProto.EnterChannel.newBuilder().setSession(900).setChannelId(5).build().toByteArray());
			// The handler must later match its own user and start audio output. audioOutputThread
			// is private, so it is read by reflection.
			await("own user found, audio output started", () -> h.currentUser != null && ReflectionHelpers.getField(h, "audioOutputThread") != null);
			assertEquals(me, h.currentUser.iId);
		} finally {
			// Stopped in finally, so the extra handler ends even if the wait times out.
			h.stop();
		}
	}

	@Test
	public void aFailedAttemptsTimeoutLeavesTheNextAttemptAlone() {
		int me = server.addAccount("13800000001", "pw1", "Alice");
		Client a = newClient();
		// Taken before the first attempt, so the later waits are measured from that attempt.
		long start = System.currentTimeMillis();
		a.service.login(null, 0, String.valueOf(me), "nope");
		await("rejection", () -> a.saw("rejected:WrongUserPW") && a.saw("state:" + ConnState.CONNECTION_STATE_DISCONNECTED));
		// Waits close to 58 seconds after the first attempt, with 60 allowed.
		await("shortly before the first attempt's minute", 60, () -> System.currentTimeMillis() > start + 58000);
		// While the test holds the server's monitor, the server holds back its answer to the new
		// attempt, as the comment says. The wait runs past 61 seconds, so the first attempt's
		// minute ends while the second attempt is still pending.
		synchronized (server) { // the server holds the new attempt back past that minute
			a.service.login(null, 0, String.valueOf(me), "pw1");
			await("the minute", 5, () -> System.currentTimeMillis() > start + 61000);
		}
		// Once the monitor is released, the second attempt must still reach CONNECTED.
		await("login", () -> a.service.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED);
	}
}
