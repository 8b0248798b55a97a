/*
 * Holds no state: every handle, level and sample rate argument is ignored.
 */
package com.belletor.pttlib.jni;

/**
 * Stand-in for the native WebRTC noise suppression and automatic gain control (JNI), which are
 * not here: the static calls of the JNI class, passing the audio through unchanged.
 */
public class WebRtcAudio {

	public static int WebRtcAgcInit(long minLevel, long maxLevel, long fs) {
		return 0;
	}

	/** A handle for the noise suppressor. */
	public static int WebRtcNsInit(int fs) {
		return 1;
	}

	public static short[] WebRtcNsProcess(int handle, short[] in) {
		return in;
	}

	/** Fills out with the first n samples of in. */
	public static int WebRtcAgcFun(short[] in, short[] out, long n) {
		System.arraycopy(in, 0, out, 0, (int) n);
		return 0;
	}

	public static int WebRtcAgcFree() {
		return 0;
	}

	public static int WebRtcNsFree(int handle) {
		return 0;
	}
}
