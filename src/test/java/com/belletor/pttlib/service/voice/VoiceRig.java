package com.belletor.pttlib.service.voice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;

import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.db.base.BaseManager;
import com.belletor.pttlib.service.BaseServiceObserver;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.LibSettings;
import com.belletor.pttserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Two services, Anna's (a) and Bert's (b), logged in to the stand-in server and in one channel.
 * The microphone gives a 440 Hz tone in real time; what any AudioTrack plays is kept in played.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceRig.PlayedAudioTrack.class)
public abstract class VoiceRig {
	/** Every buffer of samples written to an AudioTrack. */
	static final List<short[]> played = Collections.synchronizedList(new ArrayList<short[]>());

	/**
	 * Robolectric's AudioTrack shadow, which sees byte writes only, also takes the short writes
	 * AudioOutput makes, at the pace of an 8 kHz track.
	 */
	@Implements(AudioTrack.class)
	public static class PlayedAudioTrack extends ShadowAudioTrack {
		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Only the written range, chosen by offset and size, is copied, so the kept buffer
			// stays as it was whatever later happens to data.
			played.add(Arrays.copyOfRange(data, offset, offset + size));
			// Blocking like a real track holds the writing audio thread to an 8 kHz pace instead
			// of letting it run as fast as it can.
			inRealTime(size);
			return size;
		}
	}

	static void inRealTime(int samples) {
		try {
			// samples / 8 milliseconds, so 160 samples sleep 20 ms; integer division means a write
			// of fewer than 8 samples does not sleep at all.
			Thread.sleep(samples / 8);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set so that the calling audio thread can still see it.
			Thread.currentThread().interrupt();
		}
	}

	/** What a service tells its observers. */
	static class Events extends BaseServiceObserver {
		/**
		 * Talk, playback, tick and voice events kept as strings such as "talking 7 true", which
		 * tests look up with has.
		 */
		final List<String> log = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Each MicState name in the order the service reported it, so tests can compare sequences.
		 */
		final List<String> mic = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Each finished recording the service reported, in order.
		 */
		final List<ChatMessageBean> records = Collections.synchronizedList(new ArrayList<ChatMessageBean>());

		@Override
		public void onUserTalkingChanged(User user, boolean isTalking) {
			log.add("talking " + user.iId + " " + isTalking);
		}

		@Override
		public void onMicStateChanged(InterpttService.MicState micState) {
			mic.add(micState.name());
		}

		@Override
		public void onRecordFinished(ChatMessageBean msgBean) {
			records.add(msgBean);
		}

		@Override
		public void onPlaybackChanged(int contentId, boolean isPlaying) {
			log.add("playback " + isPlaying);
		}

		@Override
		public void onTalkingTimerTick(int second) {
			log.add("tick " + second);
		}

		@Override
		public void onVoiceToggleChanged(boolean on) {
			log.add("voice " + on);
		}

		boolean has(String event) {
			return log.contains(event);
		}
	}

	StandInServer server;
	/**
	 * Account ids the server gave out; the talking events and the priors and mutes lists carry
	 * these ids.
	 */
	int anna, bert;
	InterpttService a, b;
	final Events aEvents = new Events(), bEvents = new Events();
	/**
	 * Every service built, so that stopAll can quit and destroy each one.
	 */
	private final List<ServiceController<InterpttService>> services = new ArrayList<ServiceController<InterpttService>>();

	@Before
	public void logInBoth() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int t;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, t++) {
					data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 8000));
				}
				// Each read sleeps as long as its samples last, so the microphone delivers them in
				// real time.
				inRealTime(size);
				return size;
			}
		});
		// Robolectric's streams start at volume 0, and AudioOutput mutes while the ring volume is 0
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// Port 0 asks for a free port; getPort gives the port actually bound, and the host setting
		// below points both services at it.
		server = new StandInServer(0);
		server.start();
		LibSettings.getInstance(RuntimeEnvironment.getApplication()).setHost("127.0.0.1:" + server.getPort());
		anna = server.addAccount("anna@example.com", "pa", "Anna");
		bert = server.addAccount("bert@example.com", "pb", "Bert");
		int channel = server.addChannel("ch", "", anna);
		// Both accounts are members of the one channel, so each service can hear the other.
		server.addMember(channel, bert);
		// Anna logs in first; each login waits until its service is connected and its mic is
		// ready.
		a = logIn(anna, "pa", channel, aEvents);
		b = logIn(bert, "pb", channel, bEvents);
	}

	private InterpttService logIn(int userId, String password, final int channel, Events events) {
		ServiceController<InterpttService> controller = Robolectric.buildService(InterpttService.class).create();
		services.add(controller);
		final InterpttService svc = controller.get();
		// Registered before connecting, so that no event of the login is missed.
		svc.registerObserver(events);
		svc.tryConnectServer(null, 0, String.valueOf(userId), password, null, 1);
		waitFor("login of " + userId, () -> svc.getConnectionState() == InterpttService.ConnState.CONNECTION_STATE_CONNECTED);
		svc.enterChannel(channel);
		waitFor("mic ready in the channel", () -> svc.getMicState() == InterpttService.MicState.MIC_READY);
		return svc;
	}

	@After
	public void stopAll() {
		for (ServiceController<InterpttService> controller : services) {
			// Quits before it destroys, as the app does, so that a destroyed service does not
			// start logging in again.
			controller.get().appWantQuit();
			controller.destroy();
		}
		// Runs what the teardown posted to the main Looper before the server closes.
		shadowOf(Looper.getMainLooper()).idle();
		server.close();
		ShadowAudioRecord.clearSource();
		// played is static, so without this one test's frames would count in the next.
		played.clear();
		BaseManager.closeDbConnections();
	}

	/** Runs the main Looper, its clock keeping pace, until the condition holds; fails after 20 s. */
	static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, condition, 20);
	}

	static void waitFor(String what, BooleanSupplier condition, int seconds) {
		// The limit is in wall time, not in Looper time.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			// Moves the Looper's clock 20 ms and runs what falls due, then sleeps 20 ms of real
			// time below, so that posted delays and real audio threads advance together.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			// The condition is tested before the deadline, so a condition that holds on the last
			// pass still passes.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Buffers played so far that are 160 samples long and carry sound. */
	static int voicedFrames() {
		int n = 0;
		synchronized (played) {
			for (short[] frame : played) {
				int peak = 0;
				for (short s : frame) {
					peak = Math.max(peak, Math.abs(s));
				}
				// A frame counts only at 160 samples and a peak above 1000, so silent buffers and
				// writes of other sizes are left out; the tone itself peaks at 8000.
				if (frame.length == 160 && peak > 1000) {
					n++;
				}
			}
		}
		return n;
	}

	/** Anna presses, holds until Bert has played a packet of her voice, and releases. */
	void annaTalks() {
		a.userPressDown(false);
		waitFor("Anna talking", () -> a.getMicState() == InterpttService.MicState.MIC_TALKING);
		// 24 voiced frames of 160 samples make 480 ms of tone at 8 kHz.
		waitFor("Anna's voice played at Bert", () -> voicedFrames() >= 24);
		a.userPressUp();
	}
}
