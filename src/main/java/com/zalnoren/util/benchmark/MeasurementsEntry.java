package com.zalnoren.util.benchmark;

/**
 * Represents measurements from BenchmarkUtil.
 *
 */
public final class MeasurementsEntry {

	private final long timeSpent;

	private final long timeStamp;

	private final String module;

	private final String text;

	/**
	 * Creates a measurement entry.
	 * @param module the module name
	 * @param text the text describing the measured activity
	 * @param time the time-stamp of the measurement
	 * @param delta the time spent
	 */
	public MeasurementsEntry(String module, String text, long time, long delta) {
		this.module = module;
		this.text = text;
		// measureNow passes a tick count from Time.getTick() here.
		this.timeStamp = time;
		// A delta of -1 means no duration was measured, as with entries from measureNow. All
		// fields are final, so an entry never changes after it is built.
		this.timeSpent = delta;
	}

	/**
	 * Returns the time-stamp for this measurement. It is expressed in ticks.
	 * @return the time-stamp value    
	 */
	public long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Returns the module's name for this measurement.
	 * @return the module name
	 */
	public String getModule() {
		return module;
	}

	/**
	 * Returns how much time in ticks has been spent to perform
	 * the benchmark operation.
	 * @return the delta
	 */
	public long getTimeSpent() {
		return timeSpent;
	}

	/**
	 * Returns the text, describing the measured activity. 
	 * @return the text
	 */
	public String getText() {
		return text;
	}
}
