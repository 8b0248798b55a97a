/*
 * Holds one user's native Opus decoder and a queue of decoded frames that a decoding caller fills
 * and the mixing caller drains. addFrameToBuffer parses a packet, decodes its Opus frames into
 * float frames, appends them and then notifies the handler. hasBuffer pops one frame at a time
 * into the public buffer and bufferSize fields that the mixer reads. The instance lock serialises
 * decoding and destroy, while the frames lock guards only the queue, so the mixer never waits for
 * decoding to finish. After destroy the decoder handle is 0 and every later packet is dropped.
 */
package com.belletor.pttlib.service.audio;

import com.belletor.pttlib.jni.OpusAudio;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.PacketDataStream;
import com.belletor.pttlib.service.model.User;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Decodes one user's voice packets into 160-sample frames (8 kHz mono, samples in -1..1) that
 * AudioOutput mixes. A packet is [header][varint session][varint sequence][varint length][length
 * bytes = 24 Opus frames of length/24 bytes]. While the user is talking, a burst starts to play
 * only once the jitter delay is buffered (one packet with the short delay setting, otherwise two);
 * when the talk ends, or in playback, whatever is buffered plays at once.
 */
public class AudioUser {
	public interface PacketReadyHandler {
		void packetReady(AudioUser user);
	}

	private static final int FRAME_SIZE = 160;
	private static final int FRAMES_PER_PACKET = 24;

	private final User user;
	private final boolean isPlayback;
	private final int delayFrames;
	private long opusDecoder;
	private final short[] pcm = new short[FRAME_SIZE];
	private final LinkedList<float[]> frames = new LinkedList<float[]>();
	private boolean started = false;

	public float[] buffer = new float[FRAME_SIZE];
	public int bufferSize = 0;

	public AudioUser(User user, InterpttService svc, boolean isPlayback) {
		this.user = user;
		this.isPlayback = isPlayback;
		// This gives 24 or 48 frames; each frame is 160 samples at 8 kHz, or 20 ms, so the delay
		// is 480 or 960 ms.
		delayFrames = (svc != null && svc.getShortDelay() ? 1 : 2) * FRAMES_PER_PACKET;
		opusDecoder = OpusAudio.opusDecoderCreate(8000, 1);
	}

	public User getUser() {
		return user;
	}

	/**
	 * Loads the next frame into buffer/bufferSize; false when there is none to play yet.
	 */
	public boolean hasBuffer() {
		synchronized (frames) {
			if (!started && !isPlayback && user != null && user.isTalking && frames.size() < delayFrames) {
				return false;
			}
			float[] frame = frames.poll();
			// An empty queue clears started, so the next burst waits for the delay again.
			started = frame != null;
			if (frame == null) {
				return false;
			}
			buffer = frame;
			bufferSize = frame.length;
			return true;
		}
	}

	/**
	 * Reads the whole packet from pds (which starts at its header byte), queues its decoded frames
	 * and tells h.
	 */
	public synchronized void addFrameToBuffer(PacketDataStream pds, PacketReadyHandler h) {
		pds.next();
		pds.readLong(); // sender session
		pds.readLong(); // sequence
		int length = (int) pds.readLong();
		byte[] payload = pds.dataBlock(length);
		if (!pds.isValid() || opusDecoder == 0) {
			return;
		}

		// For example, length 480 gives 24 frames of 20 bytes each; a length under 24 gives 0, so
		// nothing is decoded; bytes past 24 × frameLength are ignored.
		int frameLength = length / FRAMES_PER_PACKET;
		for (int i = 0; frameLength > 0 && i < FRAMES_PER_PACKET; i++) {
			byte[] opus = Arrays.copyOfRange(payload, i * frameLength, (i + 1) * frameLength);
			int samples = OpusAudio.opusDecode(opusDecoder, opus, frameLength, pcm, FRAME_SIZE, 0);
			if (samples <= 0) {
				continue;
			}
			float[] frame = new float[samples];
			for (int j = 0; j < samples; j++) {
				// Dividing by 32768 maps -32768..32767 onto -1 to just under 1.
				frame[j] = pcm[j] / 32768f;
			}
			synchronized (frames) {
				frames.add(frame);
			}
		}
		h.packetReady(this);
	}

	public synchronized void destroy() {
		if (opusDecoder != 0) {
			OpusAudio.opusDecoderDestroy(opusDecoder);
			opusDecoder = 0;
		}
		synchronized (frames) {
			frames.clear();
		}
	}
}
