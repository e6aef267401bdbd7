/*
 * Bench times one named event. start records a tick and end turns it into a duration, updating
 * count, total, minimum and maximum, then clears start so the next start is allowed. writeExternal
 * and readExternal store and restore only the four statistics, not the name or an open start.
 */
package com.zalnoren.util.benchmark;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.time.Time;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The statistics of one benchmark event. The storage keeps count, total, minimum and maximum and
 * restores them into a new instance.
 */
public final class Bench implements BenchmarkEntry, Externalizable {

    private final String name;
    private int count;
	private long total;
	private long start;
	
	/**
	 * A value of -1 means no event has ended yet. end treats a negative min as unset.
	 */
	private long min = -1;
	private long max = -1;
	
	Bench(String name) {						
		this.name = name; 
		reset();
	}

	/**
	 * Creates an empty entry that the storage fills. The second argument is not used.
	 */
	public Bench(String name, Object unused) {
		this(name);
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
		// start holds 0 while no measurement is open, so calling start twice without end throws.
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
		if (start == 0) {
			throw new IllegalStateException();
		}
		// With start 100 and end at 250, the duration is 150. After the first event, min and max
		// are both 150.
		long duration = time - start;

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

	public void writeExternal(DataOutput out) throws IOException {
		out.writeInt(count);
		out.writeLong(total);
		out.writeLong(min);
		out.writeLong(max);
	}

	public void readExternal(DataInput in) throws IOException {
		// Fields are read in the same order writeExternal wrote them.
		count = in.readInt();
		total = in.readLong();
		min = in.readLong();
		max = in.readLong();
	}
}
