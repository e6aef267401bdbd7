package com.zalnoren.util.impl.core;

import com.zalnoren.util.benchmark.BenchmarkEntry;
import com.zalnoren.util.benchmark.MeasurementsEntry;

import java.util.List;
import java.util.Map;

/**
 * An internal helper class encapsulating a collector's benchmark data.
 */
public final class BenchmarkUnit {
    public String bid;
    public String collectorName;
    /**
     * The map and list are the caller's own. Loading fills them in place. No equals or hashCode is
     * defined, so each unit is a distinct key in toLoad.
     */
    public Map<String, BenchmarkEntry> benchmarks;
    public List<MeasurementsEntry> measurements;

    /**
     * @param bid the identifier of the bundle having the collector
     * @param collectorName the name of the collector
     * @param benchmarks the map which holds the collector's benchmark data
     * @param measurements the list which holds the collector's measurements
     */
    public BenchmarkUnit(String bid, 
            String collectorName, 
            Map<String, BenchmarkEntry> benchmarks, 
			List<MeasurementsEntry> measurements) {
        this.bid = bid;
        this.collectorName = collectorName;
        this.benchmarks = benchmarks;
        this.measurements = measurements;
    }
}
