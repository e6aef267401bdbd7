/*
 * Records one readEntries request made before the DB was bound: the bundle id, the collector name,
 * and the caller's map and list to fill later.
 */
package com.zalnoren.mbs.impl.services.core;

import com.zalnoren.util.benchmark.BenchmarkEntry;
import com.zalnoren.util.benchmark.MeasurementsEntry;

import java.util.List;
import java.util.Map;

public final class BenchmarkUnit {
	
	public String bid;
	
	public String collectorName;
	
	public Map<String,BenchmarkEntry> benchmarks;
	
	public List<MeasurementsEntry> measurements;

	public BenchmarkUnit(String bid, String collectorName, Map<String,BenchmarkEntry> benchmarks, List<MeasurementsEntry> measurements) {
		this.bid = bid;
		this.collectorName = collectorName;
		this.benchmarks = benchmarks;
		this.measurements = measurements;
	}
}
