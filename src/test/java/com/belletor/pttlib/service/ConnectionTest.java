/*
 * Checks how the service keeps its connection to the StandInServer: heartbeats that get answered,
 * logging in again after the server drops the connection, and staying off after a kick. The
 * private missed-ping counter is read by reflection. Connection state is followed through the
 * events the observer records.
 */
package com.belletor.pttlib.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belletor.pttlib.service.InterpttService.ConnState;

import org.junit.Test;

import java.lang.reflect.Field;

public class ConnectionTest extends ServerTestBase {

	@Test
	public void heartbeatsAreAnsweredAndKeepTheConnection() throws Exception {
		int me = server.addAccount("13800000001", "pw1", "Alice");
		Client a = loggedIn(me, "pw1");
		// tcpPingMissed is private, so it is read by reflection to see each heartbeat answered.
		final Field missed = InterpttService.class.getDeclaredField("tcpPingMissed");
		missed.setAccessible(true);
		// Seven rounds go past the point where unanswered heartbeats would disconnect. Staying
		// connected therefore shows that each answer resets the counter to 0.
		for (int i = 0; i < 7; i++) { // the sixth unanswered one would disconnect
			a.service.oneHeartBeat();
			await("pong", () -> missedPings(a, missed) == 0);
		}
		assertEquals(ConnState.CONNECTION_STATE_CONNECTED, a.service.getConnectionState());
	}

	@Test
	public void lostConnectionLogsInAgain() {
		int me = server.addAccount("13800000001", "pw1", "Alice");
		Client a = loggedIn(me, "pw1");
		server.dropConnection(me);
		await("disconnect", () -> a.saw("state:" + ConnState.CONNECTION_STATE_DISCONNECTED));
		// Clearing the events means the "rejected:None" waited for next can only come from the new
		// login.
		a.seen.clear();
		// Allows 25 seconds instead of the default 10 for the automatic login to finish.
		await("login again", 25, () -> a.saw("rejected:None") && a.service.getConnectionState() == ConnState.CONNECTION_STATE_CONNECTED);
		assertEquals(me, a.service.getCurrentUser().iId);
	}

	@Test
	public void kickDisconnects() throws InterruptedException {
		int me = server.addAccount("13800000001", "pw1", "Alice");
		Client a = loggedIn(me, "pw1");
		server.kick(me);
		await("disconnect", () -> a.saw("state:" + ConnState.CONNECTION_STATE_DISCONNECTED));
		assertEquals(InterpttProtocolHandler.DisconnectReason.Kick, a.service.getDisconnectReason());

		a.seen.clear();
		a.service.oneHeartBeat(); // the alarm's tick logs in again only when not kicked
		// There is no event to wait for here, so the looper runs for half a second, and after that
		// nothing at all may have been recorded.
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals("[]", a.seen.toString());
	}

	/**
	 * Turns the checked reflection exception into an AssertionError, so the read can be used
	 * inside an await lambda.
	 */
	private static int missedPings(Client c, Field missed) {
		try {
			return missed.getInt(c.service);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}
}
