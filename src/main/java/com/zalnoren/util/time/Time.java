package com.zalnoren.util.time;

/**
 * The time source of the benchmarks and the asynchronous utilities.
 */
public final class Time {

	private Time() {
	}

	/**
	 * Returns the current tick. A tick is a millisecond, and the value is never 0, which callers
	 * use to mean "not started".
	 * @return the current time in milliseconds
	 */
	public static long getTick() {
		return System.currentTimeMillis();
	}
}
