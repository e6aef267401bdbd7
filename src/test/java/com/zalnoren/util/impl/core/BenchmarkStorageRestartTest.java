/*
 * Stores benchmark data, restarts the framework twice, and then reaches the storage only through
 * classes loaded from the restarted core bundle. The test's own Activator and entry types come
 * from the loader it started with, so every call goes through reflection. A third measurement is
 * appended with the new classes and everything is read back. The earlier rows, the enabled flag
 * and the order of the rows must all survive the restarts.
 */
package com.zalnoren.util.impl.core;

import static org.junit.Assert.assertEquals;

import com.zalnoren.felix.InFelix;
import com.zalnoren.util.benchmark.BenchmarkStorage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The storage's data after a framework restart, read through the restarted bundle's classes.
 */
@RunWith(InFelix.class)
public class BenchmarkStorageRestartTest {

	@Test
	public void dataAndIdsGoOnAfterFrameworkRestart() throws Exception {
		String bid = String.valueOf(InFelix.core().getBundleId());
		BenchmarkStorage storage = Activator.getBenchmarkStorage(null, null);
		BenchmarkStorageTest.store(storage, bid, "coll");
		storage.setFlag(BenchmarkStorage.TYPE_ENABLED, bid, "coll", true);

		// The counter of ids must survive the scan for removed bundles at each start.
		InFelix.restart();
		InFelix.restart();
		// Activator.class in this test belongs to the first loader; loading the class by name from
		// the restarted bundle gives the class that is live now.
		Class<?> activator = InFelix.core().loadClass(Activator.class.getName());
		Object restarted = call(activator, null, "getBenchmarkStorage", null, null);
		// The entry is built from the restarted bundle's classes so its type matches the parameter
		// of the restarted storeMeasurementEntry.
		Object entry = InFelix.core().loadClass("com.zalnoren.util.benchmark.MeasurementsEntry")
				.getConstructor(String.class, String.class, long.class, long.class)
				.newInstance("mod", "third", 1L, -1L);
		call(restarted.getClass(), restarted, "storeMeasurementEntry", entry, bid, "coll");
		Map<String, Object> map = new HashMap<String, Object>();
		List<Object> list = new ArrayList<Object>();
		call(restarted.getClass(), restarted, "readEntries", bid, "coll", map, list);
		// The total of 30 is the 130 minus 100 recorded by BenchmarkStorageTest.collector before
		// the restarts.
		assertEquals(30L, call(map.get("ev").getClass(), map.get("ev"), "getTotalTime"));
		// Two measurements were stored before the restarts and one after, and the new one comes
		// back last.
		assertEquals(3, list.size());
		assertEquals("third", call(list.get(2).getClass(), list.get(2), "getText"));
		assertEquals(1, call(restarted.getClass(), restarted, "readFlag", 0, bid, "coll"));

	}

	/**
	 * Invokes the first public method whose name and parameter count match. Parameter types are
	 * not compared, so with overloads of equal arity the pick would depend on the order getMethods
	 * returns.
	 */
	private static Object call(Class<?> c, Object target, String name, Object... args) throws Exception {
		for (Method m : c.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

}
