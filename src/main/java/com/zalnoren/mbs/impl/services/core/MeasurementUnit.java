/*
 * Pairs a stored measurement entry with its numeric id, so readEntries can sort entries by
 * ascending id.
 */
package com.zalnoren.mbs.impl.services.core;

import com.zalnoren.util.benchmark.MeasurementsEntry;

class MeasurementUnit implements Comparable<MeasurementUnit> {
    
    private final long id;
    
    MeasurementsEntry entry;
    
    MeasurementUnit(long id, MeasurementsEntry entry) {
        this.id = id;
        this.entry = entry;
    }
    
    public int compareTo(MeasurementUnit o) {
        return (this.id > o.id) ? 1 : ((this.id == o.id) ? 0 : -1);
    }
}
