package com.zalnoren.util.benchmark;

import com.zalnoren.util.time.Time;

final class Bench implements BenchmarkEntry {

    private final String name;
    private int count;
	private long total;
	private long start;
	
	/**
	 * -1 means no measurement has ended yet. The first end() always replaces min because of the
	 * min < 0 test.
	 */
	private long min = -1;
	private long max = -1;
	
	Bench(String name) {						
		this.name = name; 
		reset();
	}
	
	public String getName() { 
		return name;
	}

	public int getCount() {
		return count;
	}

	public long getTotalTime() {
		return total;
	}

	public long getMinDuration() {
		return min;
	}

	public long getMaxDuration() {
		return max;
	}

	public void reset() {
		count = 0;
		total = start = 0;
		max = min = -1;
	}

	long start() {
		return start(Time.getTick());
	}
	
	long start(long startTime) {
		// A start of 0 means no measurement is open. Calling start twice without end throws.
		if (start != 0) {
			throw new IllegalStateException();
		}
		start = startTime;
		return start;
	}

	long end() {
		return end(Time.getTick());
	}

	long end(long time) {
		// Calling end without a matching start throws and leaves the statistics unchanged.
		if (start == 0) {
			throw new IllegalStateException();
		}
		long endTime = time;
		long duration = endTime - start;

		if (min < 0 || duration < min) {
			min = duration;
		}
		if (duration > max) {
			max = duration;
		}
		start = 0;
		count++;
		total += duration;
		return duration;
	}
	
}
