package com.zalnoren.util.log;

import com.zalnoren.util.common.ThreadUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands log messages to a background thread, which prints them through the {@link ConsoleLogger}
 * in the order they came. A message without a time is stamped when it is handed over.
 */
public final class AsyncLogger implements Logger, Runnable {

	private static AsyncLogger instance;

	private final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();
	private final Logger out = ConsoleLogger.getInstance();

	private AsyncLogger() {
		Thread thread = ThreadUtils.createThread(null, this, "Async Logger");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * @return the shared asynchronous logger, whose thread starts with the first call
	 */
	public static synchronized Logger getInstance() {
		if (instance == null) {
			instance = new AsyncLogger();
		}
		return instance;
	}

	public void setDebugOn(boolean debugOn) {
		out.setDebugOn(debugOn);
	}

	public void log(int level, long time, long bundleId, String message, Throwable t) {
		queue.add(new Object[] { level, time == -1 ? System.currentTimeMillis() : time, bundleId, message, t });
	}

	public void run() {
		try {
			while (true) {
				Object[] m = queue.take();
				out.log((Integer) m[0], (Long) m[1], (Long) m[2], (String) m[3], (Throwable) m[4]);
			}
		} catch (InterruptedException e) {
			// the thread ends
		}
	}
}
