/*
 * Keeps every Concentus encoder or decoder in one static table under handles counted up from 1, so
 * 0 stays free to mean failure; destroy calls only drop the table entry.
 */
package com.belletor.pttlib.jni;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native Opus library (libopus through JNI), which is not here: the static calls
 * of the JNI class, handed on to Concentus, a pure-Java Opus. Handles are keys of a table; errors
 * come back as negative libopus codes.
 */
public class OpusAudio {
	private static final Map<Long, Object> coders = new ConcurrentHashMap<Long, Object>();
	private static final AtomicLong nextHandle = new AtomicLong(1);

	private static long add(Object coder) {
		long handle = nextHandle.getAndIncrement();
		coders.put(handle, coder);
		return handle;
	}

	/** application: 2048 = OPUS_APPLICATION_VOIP, 2049 = AUDIO, 2051 = RESTRICTED_LOWDELAY. 0 on failure. */
	public static long opusEncoderCreate(int fs, int channels, int application) {
		try {
			// Any other application value gives VOIP, where libopus rejects a value that names no
			// application.
			return add(new OpusEncoder(fs, channels, application == 2049 ? OpusApplication.OPUS_APPLICATION_AUDIO
					: application == 2051 ? OpusApplication.OPUS_APPLICATION_RESTRICTED_LOWDELAY
					: OpusApplication.OPUS_APPLICATION_VOIP));
		} catch (OpusException e) {
			return 0;
		}
	}

	/** request: 4002 = OPUS_SET_BITRATE, 4006 = OPUS_SET_VBR; others give OPUS_UNIMPLEMENTED (-5). */
	public static int opusEncoderCtl(long enc, int request, int value) {
		OpusEncoder encoder = (OpusEncoder) coders.get(enc);
		if (request == 4002) {
			encoder.setBitrate(value);
		} else if (request == 4006) {
			encoder.setUseVBR(value != 0);
		} else {
			return -5;
		}
		return 0;
	}

	/** The encoded length in bytes. */
	public static int opusEncode(long enc, short[] pcm, int frameSize, byte[] out, int maxBytes) {
		try {
			return ((OpusEncoder) coders.get(enc)).encode(pcm, 0, frameSize, out, 0, maxBytes);
		} catch (OpusException e) {
			return -3;
		}
	}

	public static void opusEncoderDestroy(long enc) {
		coders.remove(enc);
	}

	/** 0 on failure. */
	public static long opusDecoderCreate(int fs, int channels) {
		try {
			return add(new OpusDecoder(fs, channels));
		} catch (OpusException e) {
			return 0;
		}
	}

	/** The decoded samples per channel. */
	public static int opusDecode(long dec, byte[] in, int len, short[] pcm, int frameSize, int fec) {
		try {
			return ((OpusDecoder) coders.get(dec)).decode(in, 0, len, pcm, 0, frameSize, fec != 0);
		} catch (OpusException e) {
			return -3;
		}
	}

	public static void opusDecoderDestroy(long dec) {
		coders.remove(dec);
	}
}
