/*
 * Runs inside the embedded framework and checks BenchmarkUtil. Setting the system property
 * "<name>.benchmark" to true enables it, and an enabled util shows up as one registered
 * BenchmarkCollector service with that name. begin and end with explicit ticks produce exact
 * durations. measureNow records text entries. Resetting or disabling the collector clears the
 * data, and close removes the collector.
 */
package com.zalnoren.util.benchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.felix.InFelix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;

@RunWith(InFelix.class)
public class BenchmarkUtilTest {

	private final BundleContext bc = InFelix.context();

	/**
	 * Counts the registered collector services whose getName matches; the test expects one after
	 * creation and none after close.
	 */
	private int collectors(String name) throws Exception {
		return bc.getServiceReferences(BenchmarkCollector.class, null).stream()
				.filter(r -> name.equals(bc.getService(r).getName())).toArray().length;
	}

	@Test
	public void measuresAndReportsThroughItsCollector() throws Exception {
		System.setProperty("job.benchmark", "true");
		BenchmarkUtil util = new BenchmarkUtil(bc, "job");
		assertTrue(util.isEnabled());
		assertEquals(1, collectors("job"));
		util.begin("ev", 10);
		// The durations are 15 - 10 = 5 and 40 - 20 = 20, which gives a count of 2, a total of 25,
		// a minimum of 5 and a maximum of 20 below.
		assertEquals(5, util.end("ev", 15));
		util.begin("ev", 20);
		assertEquals(20, util.end("ev", 40));
		util.measureNow("mod", "now");
		util.measureNow("mod", "later");
		// Measurements print in the order they were made, each as module/tick/-1:text, where -1 is
		// the time spent by an instant measurement.
		assertTrue(util.toString(), util.toString().matches(".*measurements = \\[mod/\\d+/-1:now, mod/\\d+/-1:later\\]"));

		BenchmarkCollector c = util.getCollector();
		BenchmarkEntry e = c.getBenchmarkEntries()[0];
		assertEquals(2, e.getCount());
		assertEquals(25, e.getTotalTime());
		assertEquals(5, e.getMinDuration());
		assertEquals(20, e.getMaxDuration());
		assertEquals("now", c.getMeasurementsEntries()[0].getText());
		assertEquals(-1, c.getMeasurementsEntries()[0].getTimeSpent());

		// Reset keeps the event's entry but sets its count to zero, and drops every measurement.
		c.reset();
		assertEquals(0, c.getBenchmarkEntries()[0].getCount());
		assertEquals(0, c.getMeasurementsEntries().length);
		util.close();
		assertEquals(0, collectors("job"));
	}

	@Test
	public void resetClearsMeasurementsWithoutBenchmarksAndDisablingClearsAll() {
		System.setProperty("meas.benchmark", "true");
		BenchmarkUtil util = new BenchmarkUtil(bc, "meas");
		util.measureNow("mod", "only");
		// Reset also clears the measurements when no benchmark event exists.
		util.reset();
		assertEquals(0, util.getCollector().getMeasurementsEntries().length);

		util.begin("ev", 1);
		util.end("ev", 2);
		// Disabling the collector clears its counts, and begin then returns -1.
		util.getCollector().setEnabled(false);
		assertEquals(0, util.getCollector().getBenchmarkEntries()[0].getCount());
		assertEquals(-1, util.begin("ev"));
		util.close();
	}

	@Test
	public void nothingIsMeasuredWithoutThePropertyOrAContext() {
		// The property "off.benchmark" is never set, so the util is disabled but still has a
		// collector that records nothing.
		BenchmarkUtil util = new BenchmarkUtil(bc, "off");
		assertFalse(util.isEnabled());
		assertEquals(-1, util.begin("ev"));
		util.measureNow("mod", "x");
		assertEquals(0, util.getCollector().getMeasurementsEntries().length);
		util.close();
		// Without a bundle context there is no collector, and end returns -1 instead of throwing.
		BenchmarkUtil none = new BenchmarkUtil(null);
		assertNull(none.getCollector());
		assertEquals(-1, none.end("ev"));
	}

	@Test(expected = IllegalStateException.class)
	public void endWithoutBeginThrows() {
		System.setProperty("strict.benchmark", "true");
		// When enabled, ending an event that was never begun throws IllegalStateException.
		new BenchmarkUtil(bc, "strict").end("never");
	}
}
