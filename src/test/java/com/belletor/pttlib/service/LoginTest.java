package com.belletor.pttlib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belletor.pttlib.service.InterpttService.ConnState;

import org.junit.Test;

public class LoginTest extends ServerTestBase {

	@Test
	public void loginBringsChannelsAndUsers() {
		int me = server.addAccount("13800000001", "pw1", "Alice");
		int ch = server.addChannel("Team", "", me);
		Client a = loggedIn(me, "pw1");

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
		a.service.login(null, 0, String.valueOf(me), "nope");
		await("rejection", () -> a.saw("rejected:WrongUserPW") && a.saw("state:" + ConnState.CONNECTION_STATE_DISCONNECTED));

		a.service.login(null, 0, String.valueOf(me), "pw1");
		await("login", () -> a.saw("rejected:None") && a.service.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED);
	}

	@Test
	public void registeredAccountLogsIn() {
		Client a = newClient();
		a.service.tryConnectServer(null, -1, "bob@example.com", "pw2", "Bob", 0);
		await("register result", () -> a.valueOf("registered") != null);
		int uid = Integer.parseInt(a.valueOf("registered"));
		assertTrue(uid > 0);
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
		a.service.tryConnectServer(null, -1, "carol@example.com", "new", null, 2);
		await("reset result", () -> a.saw("reset:true"));
		a.service.disconnect(); // the server leaves the connection to the client, as RegisterActivity ends it
		await("client ends the reset connection", () -> a.saw("state:" + ConnState.CONNECTION_STATE_DISCONNECTED));

		a.service.login(null, 0, String.valueOf(me), "new");
		await("login", () -> a.saw("rejected:None") && a.service.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED);
	}
}
