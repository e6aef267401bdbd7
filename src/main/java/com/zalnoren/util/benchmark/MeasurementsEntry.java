package com.zalnoren.util.benchmark;

import com.zalnoren.util.io.Externalizable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Represents measurements from BenchmarkUtil.
 *
 */
public final class MeasurementsEntry implements Externalizable {

	private long timeSpent;

	private long timeStamp;

	private String module;

	private String text;

	/**
	 * Creates an empty entry that the storage fills when it reads it back.
	 */
	public MeasurementsEntry() {
	}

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
		// A delta of -1 means no duration was measured, as with entries from measureNow. Only
		// readExternal changes an entry after it is built.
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

	public void writeExternal(DataOutput out) throws IOException {
		writeString(out, module);
		writeString(out, text);
		out.writeLong(timeStamp);
		out.writeLong(timeSpent);
	}

	public void readExternal(DataInput in) throws IOException {
		module = readString(in);
		text = readString(in);
		timeStamp = in.readLong();
		timeSpent = in.readLong();
	}

	private static void writeString(DataOutput out, String s) throws IOException {
		out.writeBoolean(s != null);
		if (s != null) {
			out.writeUTF(s);
		}
	}

	private static String readString(DataInput in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}
}
