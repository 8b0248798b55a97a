/*
 * Every ProtocolMessage is an inner class of its host, so all the messages of one host read that
 * host's single disabled flag.
 */
package com.belletor.pttlib.service;

/**
 * Base of the service's hosts. Their callbacks post a ProtocolMessage to the service's handler;
 * once the host is disabled, its messages still queued or posted later do nothing.
 */
public abstract class AbstractHost {
	/**
	 * volatile so that a run() on another thread sees disable() at once. Nothing here ever sets it
	 * back to false.
	 */
	private volatile boolean disabled = false;

	public void disable() {
		disabled = true;
	}

	/**
	 * Runs process() first, then broadcast() to each observer.
	 */
	public abstract class ProtocolMessage implements Runnable {

		@Override
		public void run() {
			// Checked only once, at the start. A message already past this check finishes even if
			// disable() is called while it runs.
			if (disabled) {
				return;
			}
			process();
			for (BaseServiceObserver observer : getObservers()) {
				broadcast(observer);
			}
		}

		protected abstract void process();

		protected abstract void broadcast(BaseServiceObserver observer);

		protected abstract Iterable<BaseServiceObserver> getObservers();
	}
}
