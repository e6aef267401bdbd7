package com.zalnoren.util.benchmark;

/**
 * Benchmark entry.
 *
 */
public interface BenchmarkEntry {

	/**
	 * Returns the name of this benchmark entry.
	 * @return the name; usually non-<code>null</code>
	 */
	public String getName();

	/**
	 * Returns the amount of events measured during this benchmark.
	 * @return the amount of events
	 */
	public int getCount();

	/**
	 * Returns the complete duration of all measured events,
	 * expressed in ticks of {@link com.zalnoren.util.time.Time}.
	 * @return the duration for all measured events. A non-negative long number.
	 */
	public long getTotalTime();

	/**
	 * Returns the duration of the minimal measured event.
	 * @return the duration, or <code>-1</code> if not applicable
	 */
	public long getMinDuration();
	
	/**
	 * Returns the maximal duration of an event.
	 * @return the duration, or <code>-1</code> if not applicable
	 */
	public long getMaxDuration();
	
	/**
	 * Resets this benchmark entry.
	 */
	public void reset();
}
