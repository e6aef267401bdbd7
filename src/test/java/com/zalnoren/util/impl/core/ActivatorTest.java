/*
 * Checks the core bundle's activator lifecycle inside Felix. While the bundle is active,
 * getBenchmarkStorage returns one shared storage and the bundle's custom database alias is active.
 * Stopping the bundle leaves DBManagerRef without a manager, and starting it again creates a new
 * storage instance.
 */
package com.zalnoren.util.impl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.zalnoren.felix.InFelix;
import com.zalnoren.mbs.services.db.DBManagerRef;
import com.zalnoren.util.benchmark.BenchmarkStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;

@RunWith(InFelix.class)
public class ActivatorTest {

	@Test
	public void startCreatesStorageAndStopDisposesIt() throws Exception {
		Bundle core = InFelix.core();
		assertEquals(Bundle.ACTIVE, core.getState());
		BenchmarkStorage storage = Activator.getBenchmarkStorage(null, null);
		assertNotNull(storage);
		// Repeated calls while active return the very same storage.
		assertSame(storage, Activator.getBenchmarkStorage(null, null));
		assertEquals("com.zalnoren.util.core", DBManagerRef.listActiveCustomDBAliases()[0]);

		core.stop();
		assertEquals(Bundle.RESOLVED, core.getState());
		try {
			// Once the bundle is stopped, DBManagerRef throws IOException instead of listing
			// aliases.
			DBManagerRef.listCustomDBAliases();
			fail("DBManagerRef has a manager after stop");
		} catch (java.io.IOException expected) {
		}
		core.start();
		assertEquals(Bundle.ACTIVE, core.getState());
		// After a restart the storage is a fresh instance, not the one from before the stop.
		assertNotSame(storage, Activator.getBenchmarkStorage(null, null));
	}
}
