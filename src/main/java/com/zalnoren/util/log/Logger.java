package com.zalnoren.util.log;

/**
 * Writes log messages to an output.
 */
public interface Logger {

	/**
	 * Writes a message.
	 * @param level the OSGi log level: 1 error, 2 warning, 3 info, 4 debug
	 * @param time the time of the message in milliseconds, or -1 for now
	 * @param bundleId the id of the bundle that logs it
	 * @param message the message
	 * @param t the throwable to write with it, or null
	 */
	void log(int level, long time, long bundleId, String message, Throwable t);

	/**
	 * Turns writing of debug messages on or off.
	 * @param debugOn whether debug messages are written
	 */
	void setDebugOn(boolean debugOn);
}
