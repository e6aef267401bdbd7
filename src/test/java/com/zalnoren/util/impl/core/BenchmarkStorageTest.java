/*
 * Tests BenchmarkStorage inside Felix, using data recorded by a real BenchmarkUtil: one event "ev"
 * that begins at 100 and ends at 130, and two measurements. The cases cover storing and reading
 * back with flags, a reset that keeps the flags, removal of an uninstalled bundle's rows, and a
 * read queued while the core bundle is stopped that is filled once it starts. The static helpers
 * are shared with BenchmarkStorageRestartTest.
 */
package com.zalnoren.util.impl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.felix.InFelix;
import com.zalnoren.util.benchmark.BenchmarkCollector;
import com.zalnoren.util.benchmark.BenchmarkEntry;
import com.zalnoren.util.benchmark.BenchmarkStorage;
import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.benchmark.MeasurementsEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;

@RunWith(InFelix.class)
public class BenchmarkStorageTest {

	/**
	 * Rows are keyed by a bundle id in string form; this is the core bundle's id.
	 */
	private final String bid = String.valueOf(InFelix.core().getBundleId());
	/**
	 * readEntries fills this map by event name and the list below in stored order.
	 */
	private final Map<String, BenchmarkEntry> benchmarks = new HashMap<String, BenchmarkEntry>();
	private final List<MeasurementsEntry> measurements = new ArrayList<MeasurementsEntry>();

	static BenchmarkCollector collector(String name) {
		// The property named after the collector is set before the util is built, so the util
		// created next records.
		System.setProperty(name + ".benchmark", "true");
		BenchmarkUtil util = new BenchmarkUtil(InFelix.context(), name);
		// Beginning at 100 and ending at 130 gives one event with count 1 and a duration of 30,
		// which is also its min and max.
		util.begin("ev", 100);
		util.end("ev", 130);
		util.measureNow("mod", "first");
		util.measureNow("mod", "second");
		return util.getCollector();
	}

	static void store(BenchmarkStorage storage, String bid, String name) {
		BenchmarkCollector c = collector(name);
		// The collector holds only the one event "ev", so only its first benchmark entry is
		// stored.
		storage.storeBenchmarkEntry(c.getBenchmarkEntries()[0], bid, name);
		for (MeasurementsEntry m : c.getMeasurementsEntries()) {
			storage.storeMeasurementEntry(m, bid, name);
		}
	}

	@Test
	public void storesReadsAndFlags() throws Exception {
		BenchmarkStorage storage = Activator.getBenchmarkStorage(null, null);
		store(storage, bid, "coll");
		storage.setFlag(BenchmarkStorage.TYPE_ENABLED, bid, "coll", true);
		storage.setFlag(BenchmarkStorage.TYPE_RESETABLE, bid, "coll", false);

		storage.readEntries(bid, "coll", benchmarks, measurements);
		BenchmarkEntry ev = benchmarks.get("ev");
		assertEquals(1, ev.getCount());
		assertEquals(30, ev.getTotalTime());
		assertEquals(30, ev.getMinDuration());
		assertEquals(30, ev.getMaxDuration());
		assertEquals("first", measurements.get(0).getText());
		assertEquals("second", measurements.get(1).getText());
		// readFlag yields 1 for a flag set true, 2 for one set false and 0 for one never set.
		assertEquals(1, storage.readFlag(BenchmarkStorage.TYPE_ENABLED, bid, "coll"));
		assertEquals(2, storage.readFlag(BenchmarkStorage.TYPE_RESETABLE, bid, "coll"));
		assertEquals(0, storage.readFlag(BenchmarkStorage.TYPE_PERSISTENT, bid, "coll"));

	}

	@Test
	public void resetKeepsFlagsAndUninstallDropsData() throws Exception {
		BenchmarkStorage storage = Activator.getBenchmarkStorage(null, null);
		Bundle probe = InFelix.probe("probe");
		String pid = String.valueOf(probe.getBundleId());
		store(storage, bid, "reset");
		store(storage, pid, "reset");
		storage.setFlag(BenchmarkStorage.TYPE_DETAILS, bid, "reset", true);

		// resetData empties the benchmarks and measurements of this collector but keeps the
		// DETAILS flag set just before.
		storage.resetData(bid, "reset");
		storage.readEntries(bid, "reset", benchmarks, measurements);
		assertTrue(benchmarks.isEmpty() && measurements.isEmpty());
		assertEquals(1, storage.readFlag(BenchmarkStorage.TYPE_DETAILS, bid, "reset"));

		// The probe's rows are keyed by its own id; uninstalling it removes them.
		probe.uninstall();
		storage.readEntries(pid, "reset", benchmarks, measurements);
		assertTrue(benchmarks.isEmpty() && measurements.isEmpty());
	}

	@Test
	public void readBeforeTheDbIsBoundIsFilledOnceItIs() throws Exception {
		store(Activator.getBenchmarkStorage(null, null), bid, "queued");
		InFelix.core().stop();
		// With the core bundle stopped, handing a BenchmarkUnit to getBenchmarkStorage leaves its
		// map and list empty for now.
		Activator.getBenchmarkStorage(new BenchmarkUnit(bid, "queued", benchmarks, measurements), null);
		assertTrue(benchmarks.isEmpty());
		// Starting the bundle fills the queued unit: one "ev" event and both measurements.
		InFelix.core().start();
		assertEquals(1, benchmarks.get("ev").getCount());
		assertEquals(2, measurements.size());
	}
}
