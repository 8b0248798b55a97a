/*
 * Callbacks from the connection thread and its two readers to the service, so every method may be
 * called off the main thread.
 */
package com.belletor.pttlib.service;

import com.belletor.pttlib.utils.ServerProto;

/**
 * What InterpttConnection reports to the service.
 */
public interface InterpttConnectionHost {

	void setGenericError(String error);

	/**
	 * UDP pings went unanswered; voice should go over TCP.
	 */
	void udpReceiveError();

	void setReject(ServerProto.Reject reject);

	InterpttProtocolHandler getProtocolHandler();

	/**
	 * run() checks this before setGenericError, so a first error is not overwritten.
	 */
	boolean hasError();

	/**
	 * 0 = disconnected, 1 = connecting, 2 = connected.
	 */
	void setConnectionState(int state);
}
