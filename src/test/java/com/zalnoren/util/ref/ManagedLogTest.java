/*
 * Tests ManagedLog inside a Felix framework, using a separate probe bundle's context per test and
 * capturing System.out to see what it prints. A ConfigurationAdmin configuration under the log's
 * pid turns debug output on and off and enables each key by the name mapped to it. Without a pid,
 * the log registers no service. A key of 32 is rejected at construction.
 */
package com.zalnoren.util.ref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.felix.InFelix;
import com.zalnoren.util.hash.HashIntObjNS;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

@RunWith(InFelix.class)
public class ManagedLogTest {

	private final BundleContext core = InFelix.core().getBundleContext();

	/**
	 * Key 0 is named DEBUG and the given key NET, so a NET property in the configuration enables
	 * that key's debug output.
	 */
	private static HashIntObjNS mapping(int key) {
		HashIntObjNS m = new HashIntObjNS();
		m.put(0, "DEBUG");
		m.put(key, "NET");
		return m;
	}

	/**
	 * ConfigurationAdmin delivers updates asynchronously, so this polls up to 100 times at 20 ms
	 * (about two seconds). It returns silently on timeout, leaving the following assertions to
	 * fail.
	 */
	private static void await(ManagedLog log, boolean debug) throws InterruptedException {
		for (int i = 0; i < 100 && log.getDebug() != debug; i++) {
			Thread.sleep(20);
		}
	}

	@Test
	public void configurationControlsWhatIsWritten() throws Exception {
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Autoflush makes each println reach the buffer before console.toString() reads it.
		System.setOut(new PrintStream(console, true));
		ManagedLog log = new ManagedLog(InFelix.probe("managed").getBundleContext(), mapping(2), "test.pid", null);
		try {
			// Logged before any configuration exists, so it must stay out of the captured text.
			log.logDebug("H", 2, "hidden", null);
			Configuration conf = core.getService(core.getServiceReference(ConfigurationAdmin.class))
					.getConfiguration("test.pid", null);
			Hashtable<String, Object> props = new Hashtable<String, Object>();
			props.put(ManagedLog.DEBUG_PROP, Boolean.TRUE);
			props.put(ManagedLog.PRINT_ON_CONSOLE_PROP, Boolean.TRUE);
			props.put("NET", Boolean.TRUE);
			conf.update(props);
			await(log, true);
			assertTrue(log.getLevel(2));
			log.logDebug("H", 2, "shown", null);
			// Key 3 has no configured name, so its debug line is suppressed, while the warning
			// below is still printed with UNKNOWN as its name.
			log.logDebug("H", 3, "no bit", null);
			log.logWarning("W", 3, "warned", null);
			String text = console.toString();
			assertFalse(text.contains("hidden") || text.contains("no bit"));
			String lf = System.lineSeparator();
			assertTrue(text.contains("DEBUG #"));
			assertTrue(text.contains("[H]" + lf + "[NET]" + lf + "shown" + lf));
			assertTrue(text.contains("[W]" + lf + "[UNKNOWN]" + lf + "warned" + lf));

			// Deleting the configuration turns debug off again, which clears key 2's level.
			conf.delete();
			await(log, false);
			assertFalse(log.getLevel(2));
		} finally {
			System.setOut(out);
			log.close();
		}
	}

	@Test
	public void withoutPidItIsALogWithNoConfiguration() throws Exception {
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(console, true));
		BundleContext probe = InFelix.probe("nopid").getBundleContext();
		ManagedLog log = new ManagedLog(probe, mapping(2), null, null);
		try {
			log.setPrintLevel(Log.ERR);
			log.logError("H", 2, "failed", null);
			assertTrue(console.toString().contains("[NET]" + System.lineSeparator() + "failed"));
			// OSGi returns null here when the bundle has registered no services.
			assertNull(probe.getBundle().getRegisteredServices());
		} finally {
			System.setOut(out);
			log.close();
		}
	}

	@Test
	public void aKeyOutside0To31IsRefused() throws Exception {
		try {
			new ManagedLog(core, mapping(32), "bad.pid", null);
			fail("accepted key 32");
		} catch (IllegalArgumentException expected) {
		}
	}
}
