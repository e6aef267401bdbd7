package com.zalnoren.util.log;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Prints log messages on System.out, one line each:
 * "time LEVEL #bundleId message", followed by the stack trace of the throwable.
 */
public final class ConsoleLogger implements Logger {

	private static final String[] LEVELS = { "NONE", "ERROR", "WARNING", "INFO", "DEBUG" };
	private static final ConsoleLogger INSTANCE = new ConsoleLogger();

	private volatile boolean debugOn;

	private ConsoleLogger() {
	}

	/**
	 * @return the shared console logger
	 */
	public static Logger getInstance() {
		return INSTANCE;
	}

	public void setDebugOn(boolean debugOn) {
		this.debugOn = debugOn;
	}

	public void log(int level, long time, long bundleId, String message, Throwable t) {
		if (level >= 4 && !debugOn) {
			return;
		}
		String name = level >= 0 && level < LEVELS.length ? LEVELS[level] : String.valueOf(level);
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(
				new Date(time == -1 ? System.currentTimeMillis() : time));
		PrintStream out = System.out;
		synchronized (out) {
			out.println(date + ' ' + name + " #" + bundleId + ' ' + message);
			if (t != null) {
				t.printStackTrace(out);
			}
		}
	}
}
