package com.zalnoren.util.impl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.zalnoren.felix.InFelix;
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
		assertSame(storage, Activator.getBenchmarkStorage(null, null));

		core.stop();
		assertEquals(Bundle.RESOLVED, core.getState());
		core.start();
		assertEquals(Bundle.ACTIVE, core.getState());
		assertNotSame(storage, Activator.getBenchmarkStorage(null, null));
	}
}
