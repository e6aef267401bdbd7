package com.zalnoren.util.common;

/**
 * Thread creation helpers.
 */
public final class ThreadUtils {

	private ThreadUtils() {
	}

	/**
	 * Creates a thread, not started.
	 * @param group the thread group, or null for the group of the current thread
	 * @param target the runnable the thread runs
	 * @param name the thread name, or null for a default one
	 * @return the new thread
	 */
	public static Thread createThread(ThreadGroup group, Runnable target, String name) {
		return name != null ? new Thread(group, target, name) : new Thread(group, target);
	}
}
