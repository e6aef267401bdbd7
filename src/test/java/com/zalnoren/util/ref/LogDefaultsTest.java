/*
 * Each case sets system properties, then reloadedLog updates the core bundle and returns the
 * freshly loaded Log class, whose static fields and methods are used through reflection. The first
 * case checks the default log and print levels, including the debug override; the second checks
 * that with the dispatcher on, console output comes from a logger thread.
 */
package com.zalnoren.util.ref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.felix.InFelix;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;

/**
 * The system properties that Log reads once, when its class loads: each case updates the Core
 * Services Bundle and reaches the new Log class by name.
 */
@RunWith(InFelix.class)
public class LogDefaultsTest {

	/**
	 * Updating the bundle gives a new class, so Log's static defaults are computed again from the
	 * current properties.
	 */
	private static Class<?> reloadedLog() throws Exception {
		InFelix.core().update();
		return InFelix.core().loadClass("com.zalnoren.util.ref.Log");
	}

	@Test
	public void levelPropertiesSetTheDefaults() throws Exception {
		// Cleared so a value left over from another test does not affect the defaults checked
		// next.
		System.clearProperty("mbs.util.ref.log.printOnConsole");
		System.setProperty("mbs.util.ref.log.level", "2");
		System.setProperty("mbs.util.ref.log.printLevel", "1");
		Class<?> log = reloadedLog();
		assertEquals(2, log.getField("DEFAULT_LOG_LEVEL").get(null));
		assertEquals(1, log.getField("DEFAULT_PRINT_LEVEL").get(null));

		System.setProperty("mbs.util.ref.log.debug", "true");
		System.setProperty("mbs.util.ref.log.printOnConsole", "TRUE");
		log = reloadedLog();
		// Debug set to true raises both defaults to 4, and the uppercase "TRUE" is accepted.
		assertEquals(4, log.getField("DEFAULT_LOG_LEVEL").get(null));
		assertEquals(4, log.getField("DEFAULT_PRINT_LEVEL").get(null));
	}

	@Test
	public void theDispatcherPrintsOnItsOwnThread() throws Exception {
		System.setProperty("mbs.util.ref.log.printOnConsole", "true");
		System.setProperty("mbs.log.usedispatcher", "true");
		Class<?> log = reloadedLog();
		List<String> threads = new CopyOnWriteArrayList<String>();
		PrintStream out = System.out;
		System.setOut(new PrintStream(new ByteArrayOutputStream(), true) {
			@Override
			public void println(String x) {
				// Records the printing thread's name followed by the line from " #" onward,
				// dropping the prefix before it.
				threads.add(Thread.currentThread().getName() + x.substring(x.indexOf(" #")));
			}
		});
		try {
			BundleContext user = InFelix.probe("user").getBundleContext();
			Object l = log.getConstructor(BundleContext.class).newInstance(user);
			log.getMethod("info", String.class).invoke(l, "queued");
			// Waits up to 50 times 20 ms for the dispatcher to print.
			for (int i = 0; i < 50 && threads.isEmpty(); i++) {
				Thread.sleep(20);
			}
		} finally {
			System.setOut(out);
		}
		// The first printed line must come from a thread named "Async Logger #" plus a number.
		assertTrue(threads.toString(), threads.get(0).matches("Async Logger #\\d+ queued"));
	}
}
