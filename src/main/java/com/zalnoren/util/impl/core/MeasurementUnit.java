package com.zalnoren.util.impl.core;

import com.zalnoren.util.benchmark.MeasurementsEntry;

/**
 * An internal helper class needed to support sorting of measurements during reading
 * from DB.
 */
class MeasurementUnit implements Comparable<MeasurementUnit> {
	private final long id;
	MeasurementsEntry entry;

	/**
	 * @param id the id of the measurement entry, as read from DB
	 * @param entry the measurements entry read from DB
	 */
	MeasurementUnit(long id, MeasurementsEntry entry) {
		this.id = id;
		this.entry = entry;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(MeasurementUnit o) {
		// Ascending by id. It compares instead of subtracting, because subtracting far-apart long
		// ids could overflow.
		return id>o.id ? 1 : id==o.id ? 0 : -1;
	}
}
