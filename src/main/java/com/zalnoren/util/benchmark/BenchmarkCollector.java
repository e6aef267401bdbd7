package com.zalnoren.util.benchmark;

/**
 * An object instantiated by {@link BenchmarkUtil} and registered
 * as a service of type {@link BenchmarkCollector}.
 * Its methods might be invoked from several different threads,
 * even if they do not invoke methods in {@link BenchmarkUtil}.
 * One possible usage of this services is to allow collecting of statistics from all profiled places
 * in an event-driven manner.
 */

public interface BenchmarkCollector {

	/**
	 * Returns all currently measured benchmark entries.
	 * @return the result
	 */
	public BenchmarkEntry[] getEntries();

	/**
	 * Returns existing benchmark entries.
	 * @return these benchmark entries which may be currently empty, but they exist
	 */
	public BenchmarkEntry[] getBenchmarkEntries();

	/**
	 * Returns existing measurements.
	 * @return these measurements, which may be currently empty, but they exist
	 */
	public MeasurementsEntry[] getMeasurementsEntries();

	/**
	 * Resets all benchmark entries that can be reset
	 */
	public void reset();

	/**
	 * Sets this collector's benchmark enabled state.
	 * If disabled, during benchmarking, benchmark individual {@link BenchmarkEntry}, including
	 * the {@link MeasurementsEntry} for this underlying benchmark collector will be reset.
	 * @param enable <code>true</code> for enabled, or <code>false</code> for disabled.
	 */
	public void setEnabled(boolean enable);

	/**
	 * Returns whether this benchmark collector is enabled.
	 * @return <code>true</code> if enabled, or <code>false</code> if disabled.
	 */
	public boolean isEnabled();
	
	/**
	 * Returns the name of this collector.
	 * @return the name
	 */
	public String getName();
}
