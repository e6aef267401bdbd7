/*
 * Tests Log from probe bundles inside Felix. Entries are read back from the LogReaderService and
 * console output is captured by swapping System.out. The cases cover level filtering for the log
 * service and the console, measurements, triggers and faults sent to stub framework services, and
 * logging from a second Log after the first is closed. Services registered by a test are kept in
 * regs so the @After method can unregister them and restore System.out.
 */
package com.zalnoren.util.ref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.felix.InFelix;
import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.stubs.FaultManagerStub;
import com.zalnoren.stubs.FrameworkAccessStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;

@RunWith(InFelix.class)
public class LogTest {

	private final BundleContext core = InFelix.core().getBundleContext();
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private final PrintStream out = System.out;
	private final List<ServiceRegistration<?>> regs = new ArrayList<ServiceRegistration<?>>();

	/**
	 * Runs after each test so a replaced System.out or a stub service does not carry over to the
	 * next test.
	 */
	@After
	public void restore() {
		System.setOut(out);
		for (ServiceRegistration<?> r : regs) {
			r.unregister();
		}
	}

	/**
	 * Formats bundle b's entries as "level message" and drops "Event " messages. Inserting each at
	 * the front reverses the reader's newest-first order into the order they were logged.
	 */
	private List<String> logged(Bundle b) {
		LogReaderService reader = core.getService(core.getServiceReference(LogReaderService.class));
		List<String> ret = new ArrayList<String>();
		for (LogEntry e : Collections.list(reader.getLog())) {
			if (e.getBundle() == b && !e.getMessage().contains("Event ")) {
				ret.add(0, e.getLevel() + " " + e.getMessage());
			}
		}
		return ret;
	}

	private String printed() {
		// Flushes so all buffered console output is in the buffer before it is read.
		System.out.flush();
		return console.toString();
	}

	@Test
	public void logsByLevelToTheLogServiceAndConsole() throws Exception {
		System.setOut(new PrintStream(console, true));
		Bundle user = InFelix.probe("user");
		// Properties named after the probe: log level 2 keeps errors (1) and warnings (2) but
		// drops info, while print level 1 sends only errors to the console.
		System.setProperty("user.logLevel", "2");
		System.setProperty("user.logPrintLevel", "1");
		Log log = new Log(user.getBundleContext());
		log.error("bad", null);
		log.warning("careful", null);
		log.info("hidden");
		assertEquals(List.of("1 bad", "2 careful"), logged(user));
		assertTrue(printed().contains("ERROR #" + user.getBundleId() + " bad"));
		assertFalse(printed().contains("careful"));

		// Raising both levels lets debug (4) reach the log service and the console.
		log.setLogLevel(Log.DEBUG);
		log.setPrintOnConsole(true);
		log.debug("details", null);
		assertTrue(logged(user).contains("4 details"));
		assertTrue(printed().contains("DEBUG #" + user.getBundleId() + " details"));
		log.close();
		// A closed Log neither logs nor prints.
		log.error("after close", null);
		assertFalse(printed().contains("after close"));
	}

	@Test
	public void measurementsTriggersAndFaultsReachTheFrameworkServices() throws Exception {
		Bundle user = InFelix.probe("measured");
		// Enables measurements for the "measured" probe before its Log is created.
		System.setProperty("measured.measurements", "true");
		Log log = new Log(user.getBundleContext());
		log.setLogLevel(Log.DEBUG);
		log.begin("ev");
		log.measure("plain");
		// A measurement is logged at debug level 4.
		assertTrue(logged(user).contains("4 plain"));

		FrameworkAccessStub access = new FrameworkAccessStub();
		FaultManagerStub faults = new FaultManagerStub();
		// The stubs are registered after the Log exists, and the trigger below still reaches the
		// FrameworkAccess stub.
		regs.add(core.registerService(FrameworkAccess.class, access, null));
		regs.add(core.registerService(FaultManager.class, faults, null));
		log.trigger("mod");
		assertEquals(List.of("mod"), access.triggered);
		assertTrue(log.end("ev") >= 0);
		// The first end returns a non-negative time; the second, with no begin pending, returns
		// -1.
		assertEquals(-1, log.end("ev"));
		log.printMeasurements();
		// printMeasurements goes to the FrameworkAccess log as level, bundle id and then the "ev"
		// statistics starting with count = 1.
		assertTrue(access.logged.get(0).startsWith("DEBUG " + user.getBundleId() + " \nev: count = 1"));

		// Code 1 is logged with the "[FW_RESTART FAULT]" prefix and other codes as
		// "[FAULT#<code>]", both at level 1, and each reaches the FaultManager stub.
		log.fault(1, "disk", null);
		log.fault(7, "odd", null);
		assertEquals(List.of("1: disk", "7: odd"), faults.faults);
		assertTrue(logged(user).containsAll(List.of("1 [FW_RESTART FAULT] disk", "1 [FAULT#7]odd")));
		log.close();
	}

	@Test
	public void closingTheTrackingLogHandsTrackingOn() throws Exception {
		Bundle a = InFelix.probe("first"), b = InFelix.probe("second");
		Log first = new Log(a.getBundleContext());
		Log second = new Log(b.getBundleContext());
		first.error("one", null);
		first.close();
		// After the first Log is closed, the second still delivers its error to the log service.
		second.error("two", null);
		assertEquals(List.of("1 two"), logged(b));
		second.close();
	}
}
