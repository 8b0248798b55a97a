/*
 * Tests push-to-talk voice end to end between Anna and Bert on the rig. It covers a talk burst
 * that reaches the listener and then frees the floor, and the fallback from UDP to TCP. It also
 * covers an input built with another bitrate, the recording and playback of a burst, muting
 * through the voice toggle, and the talk time limit. The last test checks how the priors and mutes
 * lists match user ids. Each test presses and releases through the services and waits on their
 * states, their events and the played buffers.
 */
package com.belletor.pttlib.service.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belletor.pttlib.db.ChatMessageBean;
import com.belletor.pttlib.service.InterpttService.MicState;
import com.belletor.pttlib.service.audio.AudioInput;
import com.belletor.pttlib.service.model.MyAudioRecord;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

public class VoiceTest extends VoiceRig {

	@Test
	public void talkBurstPlaysAtTheListenerAndReleaseFreesTheFloor() {
		a.userPressDown(false);
		waitFor("Anna talking", () -> a.getMicState() == MicState.MIC_TALKING);
		waitFor("Anna's voice played at Bert", () -> voicedFrames() >= 24 && b.getcurrentVoiceTalker() != null);
		assertEquals(anna, b.getcurrentVoiceTalker().iId);
		assertTrue(bEvents.has("talking " + anna + " true"));
		synchronized (played) {
			// Every buffer any track wrote, silent or voiced, must be a single 160-sample frame.
			for (short[] frame : played) {
				assertEquals(160, frame.length);
			}
		}

		a.userPressUp();
		waitFor("Bert's talker cleared", () -> b.getcurrentVoiceTalker() == null && bEvents.has("talking " + anna + " false"));
		// Comparing only the last three states skips those the login reported earlier.
		assertEquals(Arrays.asList("MIC_APPLYING", "MIC_TALKING", "MIC_READY"), aEvents.mic.subList(aEvents.mic.size() - 3, aEvents.mic.size()));
		// With Anna released, Bert's own press now reaches MIC_TALKING.
		b.userPressDown(false);
		waitFor("Bert gets the floor", () -> b.getMicState() == MicState.MIC_TALKING);
	}

	@Test
	public void voiceGoesOverTcpWhenUdpFails() {
		waitFor("UDP in use", () -> server.usesUdp(anna) && server.usesUdp(bert));
		server.loseUdp();
		// Allows up to 30 s here, longer than the default 20.
		waitFor("both switched to TCP", () -> !server.usesUdp(anna) && !server.usesUdp(bert), 30);
		annaTalks();
	}

	@Test
	public void inputAskedForAHigherBitrateStillSendsItsPackets() {
		// The service's own audio records go to the new input, which takes Anna's place in
		// mAudioInput for her next press.
		MyAudioRecord[] kept = ReflectionHelpers.getField(a, "audioBuffer");
		ReflectionHelpers.setField(a, "mAudioInput", new AudioInput(a, 16000, kept));
		annaTalks();
	}

	@Test
	public void talkBurstIsKeptAndPlaysBack() {
		annaTalks();
		waitFor("Bert's recording", () -> !bEvents.records.isEmpty());
		ChatMessageBean record = bEvents.records.get(0);
		assertEquals(anna, record.getUid());
		assertNotNull("stored", record.getId());
		assertEquals(0, record.getVoice().length % 726); // the relayed packets
		assertEquals("Anna", b.getBufferTalker(0));
		waitFor("Anna's own recording", () -> !aEvents.records.isEmpty());
		assertEquals("Anna", a.getBufferTalker(0));

		waitFor("Bert's talker cleared", () -> b.getcurrentVoiceTalker() == null);
		// Cleared only after the live talk has ended, so that only the playback's frames count
		// below.
		played.clear();
		b.playback(record.getVoice(), anna);
		// Each 726-byte packet plays as 24 voiced frames, so a 1452-byte recording must give
		// exactly 48.
		waitFor("played back", () -> voicedFrames() == record.getVoice().length / 726 * 24 && bEvents.has("playback true"));
	}

	@Test
	public void voiceOffMutesPlayback() {
		b.toggleVoiceOn();
		assertFalse(b.getVoiceOn());
		a.userPressDown(false);
		// played.size counts every buffer written, voiced or not; here 24 arrive while voice is
		// off, and none may carry sound.
		waitFor("Anna's voice mixed at Bert", () -> played.size() >= 24 && b.getcurrentVoiceTalker() != null);
		assertEquals(0, voicedFrames());
		assertTrue(bEvents.has("voice false"));
	}

	@Test
	public void talkTimerEndsTheTalkAtItsLimit() {
		a.userPressDown(false);
		waitFor("Anna talking", () -> a.getMicState() == MicState.MIC_TALKING);
		// Looper time jumps 59 s at once; the talk is still on and the 59th tick has been logged.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals(MicState.MIC_TALKING, a.getMicState());
		assertTrue(aEvents.has("tick 59"));
		// Two more seconds pass the limit, and the mic returns to ready without any release.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(MicState.MIC_READY, a.getMicState());
		waitFor("Bert sees the talk end", () -> bEvents.has("talking " + anna + " false"));
	}

	/** The priors list holds whole ids: Bert's id inside another's ("1" + his) gives him no priority. */
	@Test
	public void anIdInsideAPriorsIdGetsNoPriority() {
		// If Bert's id is 2, priors reads "12", which contains his digit but not his id.
		b.getCurrentChannel().priors = "1" + bert;
		a.userPressDown(false);
		waitFor("Bert hears Anna", () -> b.getcurrentVoiceTalker() != null);
		b.userPressDown(false);
		shadowOf(Looper.getMainLooper()).idle();
		// Without priority, his press during Anna's talk never even starts to apply for the floor.
		assertFalse(bEvents.mic.contains("MIC_APPLYING"));
		b.userPressUp();
		a.userPressUp();
		waitFor("Anna released", () -> b.getcurrentVoiceTalker() == null);

		// manageMember with 1 puts Bert into the channel's mutes, as the next wait checks.
		a.manageMember(bert, a.getCurrentChannel().id, 1);
		// Commas on both sides match whole ids only: with mutes "12,2", the string ",12,2,"
		// contains ",2,", but with mutes "12" it would not.
		waitFor("Bert muted", () -> ("," + b.getCurrentChannel().mutes + ",").contains("," + bert + ","));
		b.userPressDown(false);
		// The muted press applies for the floor and falls back to ready.
		waitFor("refused", () -> bEvents.mic.contains("MIC_APPLYING") && b.getMicState() == MicState.MIC_READY);
		assertFalse(bEvents.mic.contains("MIC_TALKING"));
	}
}
