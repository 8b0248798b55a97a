/*
 * Checks that audio captured by AudioInput can be decoded again by AudioUser. A fake microphone
 * feeds a tone, and a stub service keeps the first UDP packet that AudioInput sends. The test
 * rewrites that packet into its relayed form and feeds it to AudioUser. The ready handler must
 * report the user once. Frames stay held while the talker is talking and come out as 160-sample
 * buffers once the talk ends.
 */
package com.belletor.pttlib.service.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.PacketDataStream;
import com.belletor.pttlib.service.model.Channel;
import com.belletor.pttlib.service.model.MyAudioRecord;
import com.belletor.pttlib.service.model.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioUserTest {

	/** The service as AudioInput sees it while connected; the packets it sends are kept. */
	public static class SendingService extends InterpttService {
		/**
		 * Packets come from AudioInput's recording thread, so a blocking queue lets the test
		 * thread wait for the first one with a timeout.
		 */
		final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();
		final User me = new User();

		@Override
		public ConnState getConnectionState() {
			return ConnState.CONNECTION_STATE_CONNECTED;
		}

		@Override
		public User getCurrentUser() {
			return me;
		}

		@Override
		public void sendUdpMessage(byte[] data, int length, boolean compress) {
			// Only the first length bytes are the packet, and this copy is what the test later
			// rewrites and parses.
			sent.add(Arrays.copyOf(data, length));
		}

		@Override
		public void notifyRecordFinished() {
		}
	}

	@After
	public void tearDown() {
		// ShadowAudioRecord's source is static, so without this the tone would keep feeding later
		// tests.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void decodesAudioInputPacketIntoFrames() throws Exception {
		// a 440 Hz tone at the microphone
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// t keeps counting across reads, so the tone's phase runs on from one buffer into the
			// next instead of restarting.
			int t;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, t++) {
					// Sample t of a 440 Hz sine at 8000 samples per second with peak 8000; one
					// cycle spans about 8000 / 440 ≈ 18 samples.
					data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 8000));
				}
				return size;
			}
		});
		SendingService svc = Robolectric.buildService(SendingService.class).get();
		svc.me.nick = "me";
		svc.me.setChannel(new Channel());
		MyAudioRecord[] records = new MyAudioRecord[5];
		for (int i = 0; i < 5; i++) {
			records[i] = new MyAudioRecord();
		}
		AudioInput input = new AudioInput(svc, 12000, records);
		input.startRecording();
		// Waits up to 20 s for the first packet; poll gives null on timeout, and that is asserted
		// only after recording has been stopped and shut down.
		byte[] sent = svc.sent.poll(20, TimeUnit.SECONDS);
		input.stopRecording();
		input.shutdown();
		assertNotNull(sent);

		// relayed by the server with the sender's session (5) after the header byte
		byte[] relayed = new byte[sent.length + 1];
		relayed[0] = sent[0];
		// The relayed form puts one byte after the header and shifts the rest right by one, hence
		// the array one byte longer.
		relayed[1] = 5;
		System.arraycopy(sent, 1, relayed, 2, sent.length - 1);

		User talker = new User();
		talker.isTalking = true;
		AudioUser user = new AudioUser(talker, null, false);
		final List<AudioUser> ready = new ArrayList<AudioUser>();
		PacketDataStream pds = new PacketDataStream(relayed);
		user.addFrameToBuffer(pds, new AudioUser.PacketReadyHandler() {
			@Override
			public void packetReady(AudioUser u) {
				ready.add(u);
			}
		});
		assertEquals(relayed.length, pds.size());
		assertEquals(Arrays.asList(user), ready);

		// one packet is held back while its talker still talks; the rest plays when the talk ends
		assertFalse(user.hasBuffer());
		talker.isTalking = false;
		int frames = 0;
		float peak = 0;
		while (user.hasBuffer()) {
			// Every decoded frame is 160 samples, which is 20 ms at 8 kHz.
			assertEquals(160, user.bufferSize);
			for (int i = 0; i < user.bufferSize; i++) {
				peak = Math.max(peak, Math.abs(user.buffer[i]));
			}
			frames++;
		}
		// All frames here come from the single packet: 24 × 160 = 3840 samples.
		assertEquals(24, frames);
		assertTrue("peak " + peak, peak > 0.1f);
		user.destroy();
	}
}
