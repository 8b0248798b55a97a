/*
 * Runs the subclass's process() step in a loop on a named thread until it throws or the thread
 * stops, then clears the running flag and wakes every waiter on the shared monitor.
 */
package com.belletor.pttlib.service;

import android.util.Log;

import java.io.IOException;

public abstract class InterpttSocketReader
{
	private final Object monitor;
	private boolean running;
	private final Thread thread;

	public InterpttSocketReader(Object monitor, String name)
	{
		this.monitor = monitor;
		running = true;
		// The runnable field is initialized before this body runs, so the thread never receives
		// null; start() must then be called exactly once.
		thread = new Thread(runnable, name);
	}

	public boolean isRunning()
	{
		return running && thread.isAlive();
	}

	protected abstract void process() throws IOException;

	protected Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				while (isRunning())
					process();
			}
			catch (IOException ex)
			{
				if (isRunning())
					Log.e("pttlib", "Error reading socket", ex);
			}
			finally
			{
				running = false;
				synchronized (monitor)
				{
					monitor.notifyAll();
				}
			}
		}
	};

	public void start()
	{
		thread.start();
	}

	public void stop()
	{
		thread.interrupt();
		try
		{
			// stop() must not be called from the reader thread itself, or join would wait forever.
			thread.join();
		}
		catch (InterruptedException e)
		{
			Log.w("pttlib", e);
			thread.interrupt();
		}
	}
}
