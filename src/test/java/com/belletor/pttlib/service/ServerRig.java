/*
 * A JUnit rule that holds a StandInServer and the InterpttService instances built through
 * Robolectric ServiceControllers. login keeps every controller it builds so that after can make
 * each service quit and then destroy it before the server closes. waitFor and waitUntil poll the
 * services while moving the main looper's clock forward alongside real time.
 */
package com.belletor.pttlib.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belletor.pttlib.utils.LibSettings;
import com.belletor.pttserver.StandInServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Fresh settings, a microphone giving 20 ms of silence per 20 ms, and the stand-in server on
 * 127.0.0.1 with Alice and Bob (password "pw") in "Ops"; afterwards the services quit and the
 * server stops.
 */
public class ServerRig extends ExternalResource {
	/**
	 * Set in before(): the running server, the two account ids and the channel both accounts
	 * belong to.
	 */
	public StandInServer server;
	public int alice, bob, ops;
	private final List<ServiceController<InterpttService>> controllers = new ArrayList<ServiceController<InterpttService>>();

	@Override
	protected void before() throws Exception {
		// Clears LibSettings' static settings, so none left from an earlier test are reused.
		ReflectionHelpers.setStaticField(LibSettings.class, "settings", null);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				return sizeInShorts;
			}
		});
		// Port 0 leaves the choice of a free port to the server; it is read back through getPort.
		server = new StandInServer(0);
		server.start();
		alice = server.addAccount("alice", "pw", "Alice");
		bob = server.addAccount("bob", "pw", "Bob");
		ops = server.addChannel("Ops", "", alice);
		server.addMember(ops, bob);
	}

	@Override
	protected void after() {
		for (ServiceController<InterpttService> controller : controllers) {
			controller.get().appWantQuit(); // as the app quits: no reconnect after the disconnect
			// Destroyed after appWantQuit, so the disconnect it causes does not trigger a new
			// login.
			controller.destroy();
		}
		server.close();
		// Restores the default audio source for later tests.
		ShadowAudioRecord.clearSource();
	}

	/** A started service, logged in and in channel Ops, its talk button ready. */
	public InterpttService login(int userId) throws Exception {
		ServiceController<InterpttService> controller = Robolectric.buildService(InterpttService.class).create();
		controllers.add(controller);
		InterpttService service = controller.get();
		service.setHost("127.0.0.1:" + server.getPort());
		service.login(null, -1, String.valueOf(userId), "pw");
		// Entering the channel is only requested once the connection is up.
		waitUntil(() -> service.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED);
		service.enterChannel(ops);
		waitFor(service, InterpttService.MicState.MIC_READY);
		return service;
	}

	public static void waitFor(InterpttService service, InterpttService.MicState state) throws Exception {
		waitUntil(() -> service.getMicState() == state);
	}

	/** Runs the main looper, its clock keeping pace, until the condition holds, for 30 s at most. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// 600 rounds of 50 ms give 30 seconds. Each round also moves the looper clock 50 ms, so
		// delayed posts become due as real time passes.
		for (int i = 0; i < 600 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		}
		// Asserts the condition once more, so a timeout fails the test.
		assertTrue(condition.call());
	}
}
