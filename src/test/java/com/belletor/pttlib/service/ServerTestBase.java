/*
 * A base class for Robolectric tests against a StandInServer. startServer clears LibSettings,
 * starts the server and saves its address in the settings before any client exists, so every
 * service built later connects there. newClient builds a service that is its own Client observer
 * and records it; loggedIn waits for its login, and stopAll makes every recorded service quit and
 * destroys it before closing the server. await drives the main looper on the test thread so that
 * posted observer callbacks run while it polls.
 */
package com.belletor.pttlib.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.model.Contact;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.LibSettings;
import com.belletor.pttlib.utils.ServerProto;
import com.belletor.pttserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server on a free port, points the settings at it and gives services built
 * as the app builds them, each with an observer that writes down what it is told. Ends them all.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	protected StandInServer server;
	/**
	 * Every client newClient builds, so stopAll can end them all.
	 */
	private final List<Client> clients = new ArrayList<Client>();

	/** A service and what reached its observer, one "event:value" a line. */
	protected static class Client extends BaseServiceObserver {
		/**
		 * Built and created when the Client is constructed, so each Client owns exactly one
		 * service.
		 */
		public final InterpttService service = Robolectric.buildService(InterpttService.class).create().get();
		/**
		 * Copy-on-write lists let the tests read the events while more are being added, without a
		 * ConcurrentModificationException.
		 */
		public final List<String> seen = new CopyOnWriteArrayList<String>();
		public final List<ChatMessageBean> texts = new CopyOnWriteArrayList<ChatMessageBean>();

		boolean saw(String event) {
			return seen.contains(event);
		}

		/** What followed "event:" in the first such event, or null. */
		String valueOf(String event) {
			// Matches the name and its colon exactly. Given "registered:42", valueOf("registered")
			// returns "42", and "register" would not match it.
			for (String s : seen) if (s.startsWith(event + ":")) return s.substring(event.length() + 1);
			return null;
		}

		@Override
		public void onRejected(ServerProto.Reject.RejectType type) {
			seen.add("rejected:" + type);
		}

		@Override
		public void onConnectionStateChanged(InterpttService.ConnState state) {
			seen.add("state:" + state);
		}

		@Override
		public void onRegisterResult(int userId) {
			seen.add("registered:" + userId);
		}

		@Override
		public void onForgetPasswordResult(boolean success) {
			seen.add("reset:" + success);
		}

		@Override
		public void onPermissionDenied(String reason, int type) {
			seen.add("denied:" + type);
		}

		@Override
		public void onApplyContactReceived(boolean add, Contact c) {
			seen.add("apply:" + c.iId);
		}

		@Override
		public void onUserSearched(User u) {
			seen.add("found:" + u.iId + ":" + u.nick);
		}

		@Override
		public void onNewInvitation() {
			seen.add("invited");
		}

		@Override
		public void onTextMessageReceived(ChatMessageBean bean) {
			texts.add(bean);
		}
	}

	@Before
	public void startServer() throws Exception {
		// Reset by reflection because the field is private.
		Field settings = LibSettings.class.getDeclaredField("settings"); // keeps the first context
		settings.setAccessible(true);
		settings.set(null, null);
		server = new StandInServer(0);
		server.start();
		// Saved before any client is built, so every service created later reads this host.
		LibSettings.getInstance(RuntimeEnvironment.getApplication()).setHost("127.0.0.1:" + server.getPort());
	}

	@After
	public void stopAll() {
		for (Client c : clients) {
			// appWantQuit comes before destroy, so the disconnect does not start a new login.
			c.service.appWantQuit();
			c.service.onDestroy();
		}
		server.close();
		shadowOf(Looper.getMainLooper()).idle(); // the disconnections end the audio threads
	}

	protected Client newClient() {
		Client c = new Client();
		// The Client registers itself as its service's observer, so it records every callback that
		// service makes.
		c.service.registerObserver(c);
		clients.add(c);
		return c;
	}

	/** A client logged in and synchronized, as LoginActivity logs in. */
	protected Client loggedIn(int userId, String password) {
		Client c = newClient();
		c.service.login(null, 0, String.valueOf(userId), password);
		// Also waits for a current channel, because CONNECTED alone does not yet mean the channel
		// state has arrived.
		await("login of " + userId, () -> c.service.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED
				&& c.service.getCurrentChannel() != null);
		return c;
	}

	/** Runs the main Looper (the service posts to its observers there) until done holds. */
	protected static void await(String what, BooleanSupplier done) {
		// Allows 10 seconds by default.
		await(what, 10, done);
	}

	protected static void await(String what, int seconds, BooleanSupplier done) {
		// Multiplies by 1000L in long arithmetic, so a large number of seconds cannot overflow
		// int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			// The looper is run before each check, so callbacks already posted are counted. A
			// check made after the deadline can still pass before the test fails.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// Pausing 10 ms gives the network threads time to move along between rounds.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
