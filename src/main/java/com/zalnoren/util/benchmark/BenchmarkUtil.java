package com.zalnoren.util.benchmark;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.time.Time;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Collects benchmarks specified by event identification. So it is possible to
 * measure intervals between arbitrary events measured using arbitrary events.
 * 
 * To maintain this correctly, invoke {@link #close()} when this benchmark util
 * object is no longer needed.
 * 
 */
public final class BenchmarkUtil {

	/**
	 * Every access goes through synchronized (benchmarks), because the collector may read the map
	 * from other threads.
	 */
	final Map<String, Bench> benchmarks = new HashMap<>(10);

	final List<MeasurementsEntry> measurements = new LinkedList<>();

	boolean enabled;

	private ServiceRegistration<BenchmarkCollector> reg;

	final String bsn;
	
	private BenchmarkCollector collector;

	/**
	 * Creates {@link BenchmarkUtil} for the given {@link BundleContext}.
	 * 
	 * @param bundleContext
	 *            the bundle context to create benchmark util for
	 */
	public BenchmarkUtil(BundleContext bundleContext) {
		this(bundleContext, null);
	}

	/**
	 * Creates BenchmarkUtil for the given {@link BundleContext}.
	 * <p>
	 * When this constructor is used it is possible for this benchmark util to
	 * accept non-bundle-like collector identification. This is useful when it
	 * is needed to use this to track events, which have their own identifying
	 * names that are not related to any bundle.
	 * 
	 * @param bundleContext
	 *            the bundle context to create benchmark util for
	 * @param collectorName
	 *            name to be used for this collector
	 */
	public BenchmarkUtil(BundleContext bundleContext, String collectorName) {
		// With no context, bsn is "-" and the constructor returns early. No collector is created
		// or registered, enabled stays false, and getCollector() returns null.
		if (null == bundleContext) {
			this.bsn = "-";
			return;
		}
		if (collectorName == null) {
			Bundle b = bundleContext.getBundle();
			// A null bundle leaves bsn null. The property lookup is then skipped, but the
			// collector is still built and registration is still attempted.
			this.bsn = null == b ? null : b.getSymbolicName();
		} else {
			this.bsn = collectorName;
		}

		if (null != bsn) {
			// The property key is bsn plus ".benchmark", so bsn "a.b" reads "a.b.benchmark". A
			// failed lookup, or a null result that fails unboxing, is swallowed and leaves enabled
			// false.
			try {
				// check the property
				enabled = (Boolean) PrivilegedRunner.doPrivileged(null, SECURITY, GET_BOOLEAN,
						bundleContext, bsn + ".benchmark", null, null);
			} catch (Throwable t) {
			}
		}

		collector = new BenchmarkCollector() {
			// Disabling also clears all statistics, so re-enabling starts from zero.
			public void setEnabled(boolean b) {
				enabled = b;				
				if (!BenchmarkUtil.this.enabled) {
					reset();
				} 
			}

			public void reset() {
				BenchmarkUtil.this.reset();
			}

			public boolean isEnabled() {
				return BenchmarkUtil.this.enabled;
			}

			public String getName() {
				return BenchmarkUtil.this.bsn;
			}

			public BenchmarkEntry[] getEntries() {					
				return getBenchmarkEntries();
			}

			public BenchmarkEntry[] getBenchmarkEntries() {
				BenchmarkEntry[] ret;
				synchronized (benchmarks) {
					// The array is sized and filled under one lock, so its length matches the
					// number of entries copied.
					ret = new BenchmarkEntry[benchmarks.size()];
					benchmarks.values().toArray(ret);
				}
				return ret;
			}

			public MeasurementsEntry[] getMeasurementsEntries() {
				synchronized (measurements) {
					return measurements.toArray(new MeasurementsEntry[measurements.size()]);
				}				
			}			
		};	

		// A failed registration is ignored. reg stays null, so close() skips the unregister, and
		// the collector remains reachable through getCollector().
		try {
			reg = (ServiceRegistration< BenchmarkCollector>) PrivilegedRunner.doPrivileged(null,
					SECURITY, REGISTER_COLLECTOR, bundleContext, collector, null, null);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Closes this {@link BenchmarkUtil}. This removes the
	 * {@link BenchmarkCollector} service, discards any registered benchmarks,
	 * and any other internal data structures used. It is essential to perform
	 * this action when this benchmark utility object is no longer needed.
	 */
	public void close() {
		if (reg != null) {
			reg.unregister();
			// Clearing reg makes a second close() skip the unregister call.
			reg = null;
		}
		synchronized (benchmarks) {
			benchmarks.clear();
		}
		synchronized (measurements) {
			measurements.clear();
		}
	}
	
	/**
	 * Determines if the benchmark util is enabled or not.
	 * 
	 * @return <code>true</code> if enabled, or <code>false</code> if disabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Measures now with a text message.
	 * 
	 * @param moduleName
	 *            the name of the module in which the event has occurred.
	 * @param message
	 *            the text containing some kind of event message.
	 */
	public void measureNow(String moduleName, String message) {
		if (enabled) {
			// A delta of -1 marks this as a point event with no duration.
			MeasurementsEntry e = new MeasurementsEntry(moduleName, message, Time.getTick(), -1);
			synchronized (measurements) {
				measurements.add(e);
			}
		}
	}

	/**
	 * If benchmark util is enabled, begin a measurement for the given event
	 * using the current time.
	 * 
	 * @param event
	 *            the event
	 * @return the start time of the measurement, or <code>-1</code> when
	 *         disabled
	 */
	public long begin(String event) {
		if (!enabled) {
			return -1;
		}

		// The first begin for an event creates its entry. A second begin before end throws
		// IllegalStateException.
		return get(event).start();
	}

	/**
	 * If benchmark util is enabled, end a measurement for the given event using
	 * the current time.
	 * 
	 * @param event
	 *            the event
	 * @return the duration of the measurement, or <code>-1</code> when
	 *         disabled
	 */
	public long end(String event) {
		if (!enabled) {
			return -1;
		}

		// Ending an event that was never begun creates an entry with start 0, which makes end()
		// throw.
		return get(event).end();
	}

	/**
	 * If benchmark util is enabled, begin a measurement for a given event with
	 * a specific time.
	 * 
	 * @param event
	 *            the event
	 * @param startTime
	 *            the time the event started
	 * @return the start time of the measurement, or <code>-1</code> when
	 *         disabled
	 */
	public long begin(String event, long startTime) {
		if (!enabled) {
			return -1;
		}

		return get(event).start(startTime);
	}

	/**
	 * If benchmark util is enabled, ends a measurement for a given event with a
	 * specific time.
	 * 
	 * @param event
	 *            the event
	 * @param time
	 *            the time the event ended
	 * @return the duration of the measurement, or <code>-1</code> when
	 *         disabled
	 */
	public long end(String event, long time) {
		if (!enabled) {
			return -1;
		}

		return get(event).end(time);
	}

	/**
	 * Resets benchmark statistics to its default values.
	 */
	public void reset() {
		synchronized (benchmarks) {
			// Measurements are cleared below even when no benchmark exists.
			for (Iterator<Bench> i = benchmarks.values().iterator(); i.hasNext();) {
				i.next().reset();
			}	
		}

		synchronized (measurements) {
			measurements.clear();
		}
	}

	private Bench get(String event) {
		Bench e;		

		synchronized (benchmarks) {
			e = benchmarks.get(event);
			if (e == null) {
				benchmarks.put(event, e = new Bench(event));
			}
		}

		return e;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(200);
		synchronized (sb) {
			sb.append("Benchmark (").append(bsn).append("): benchmarks = [");
			synchronized (benchmarks) {
				for (Iterator<Bench> i = benchmarks.values().iterator(); i.hasNext();) {
					Bench b = i.next();
					int count = b.getCount();

					// This gives the average ticks per count. A total of 300 over a count of 4
					// gives 300 * 1000.0 / 4 / 1000 = 75.0. The count <= 0 guard avoids division
					// by zero.
					double time = count <= 0 ? 0 : b.getTotalTime() * 1000.0d / count / 1000;

					sb.append(b.getName()).append('~').append('=').append(time);
					if (i.hasNext()) {
						sb.append(',').append(' ');
					}
				}
			}

			sb.append("]");

			sb.append(", measurements = [");

			synchronized (measurements) {
				for (Iterator<MeasurementsEntry> i = measurements.iterator(); i.hasNext();) {
					MeasurementsEntry e = i.next();

					sb.append(e.getModule()).append('/').append(e.getTimeStamp()).append('/')
							.append(e.getTimeSpent()).append(':').append(e.getText());
					if (i.hasNext()) {
						sb.append(',').append(' ');
					}
				}
			}

			sb.append(']');

			return sb.toString();
		}
	}
	
	public BenchmarkCollector getCollector() {
		return collector;
	}

	/**
	 * These ids select the branch in dispatchPrivileged and must stay distinct.
	 */
	private static final int GET_BOOLEAN = 1;
	private static final int REGISTER_COLLECTOR = 2;

	private static final PrivilegedDispatcher SECURITY = new PrivilegedOperations();

	static final class PrivilegedOperations implements PrivilegedDispatcher {

		/**
		 * o1 is always the bundle context. o2 is the property key for GET_BOOLEAN or the collector
		 * for REGISTER_COLLECTOR. An unknown id yields null.
		 */
		public Object dispatchPrivileged(int id, Object o1, Object o2, Object o3, Object o4) {
			switch (id) {
			case GET_BOOLEAN:
				BundleContext context = (BundleContext) o1;
				String key = (String) o2;
				return PropertyUtils.getBoolean(context, key);
			case REGISTER_COLLECTOR:
				BundleContext bc = (BundleContext) o1;
				// The collector is registered under the interface name with no service properties.
				return bc.registerService(BenchmarkCollector.class.getName(), o2, null);
			default:
				return null;
			}
		}
	}

}
