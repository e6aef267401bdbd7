package com.zalnoren.util.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An object whose state is stored as a DB value of type EXTERN. The DB keeps the bytes written by
 * {@link #writeExternal(DataOutput)} and hands them back to {@link #readExternal(DataInput)} of an
 * instance that the reader creates, so the state is restored in place.
 */
public interface Externalizable {

	/**
	 * Writes the state of this object.
	 * @param out the output to write to
	 * @throws IOException if writing fails
	 */
	void writeExternal(DataOutput out) throws IOException;

	/**
	 * Reads the state written by {@link #writeExternal(DataOutput)} into this object.
	 * @param in the input to read from
	 * @throws IOException if reading fails
	 */
	void readExternal(DataInput in) throws IOException;
}
