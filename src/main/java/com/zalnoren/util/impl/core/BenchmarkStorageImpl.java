/*
 * Stores benchmark entries, measurement entries and per-collector boolean flags in a DB taken from
 * the first tracked DBManager service, under keys of bundle id, collector name, kind and entry
 * name. Until that DB is open, readEntries requests are queued in toLoad, and addingService
 * replays them once the DB exists, then deletes the nodes of bundles no longer installed.
 * Uninstall events delete a bundle's whole subtree. All DB access happens under lock, and with no
 * DB every store and flag call does nothing. The context constructor starts the tracker and bundle
 * listener, and dispose stops both.
 */
package com.zalnoren.util.impl.core;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.benchmark.Bench;
import com.zalnoren.util.benchmark.BenchmarkEntry;
import com.zalnoren.util.benchmark.BenchmarkStorage;
import com.zalnoren.util.benchmark.MeasurementsEntry;
import com.zalnoren.util.misc.BasicUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BenchmarkStorageImpl implements 
	BenchmarkStorage, 
	ServiceTrackerCustomizer<DBManager, DBManager>, 
	SynchronousBundleListener {
	/**
	 * Key templates: slots 0 and 1 get the bundle id and collector name, and slot 3 the entry name
	 * or measurement id. These static arrays are overwritten in place on each call, under lock.
	 */
	private static final String[] DB_KEY_BE = {null, null, "be", null};
	private static final String[] DB_KEY_ME = {null, null, "me", null};
	private static final String[] DB_KEY_ENABLED = {null, null, "enabled"};
	private static final String[] DB_KEY_RESETABLE = {null, null, "resetable"};
	private static final String[] DB_KEY_PERSISTENT = {null, null, "persistent"};
	private static final String[] DB_KEY_DETAILS = {null, null, "details"};
	/**
	 * Holds the next measurement id, so numbering continues across restarts.
	 */
	private static final String[] KEY_IDC = {"idc"};
	private static final Logger LOGGER  = LoggerFactory.getLogger(BenchmarkStorageImpl.class.getName());

	private BundleContext context;
	private ServiceTracker<?,?> tracker;
	private ServiceReference<?> dbRef;
	private DB db;
	private final Object lock = new Object();
	/**
	 * Units waiting for the DB. The Boolean is only a marker, so the map works as a set. Activator
	 * passes this map from the instance without a DB to the context constructor.
	 */
	Map<BenchmarkUnit, Boolean> toLoad = new HashMap<BenchmarkUnit, Boolean>();
	/**
	 * Next measurement id. For example, if the stored value is 5, the next measurement gets key
	 * "5" and the counter becomes 6.
	 */
	private long idCounter = 0;

	BenchmarkStorageImpl() {
		//no DB for now
	}

	/**
	 * toLoad is assigned before tracker.open(), because open() calls addingService at once for an
	 * already registered DBManager and that replays toLoad.
	 */
	BenchmarkStorageImpl(
			BundleContext context,
			Map<BenchmarkUnit, Boolean> toLoad) {
		this.context = context;
		if (toLoad!=null) this.toLoad=toLoad;
		tracker = new ServiceTracker<DBManager, DBManager>(context, DBManager.class, this);
		tracker.open();
		context.addBundleListener(this);
	}

	public DBManager addingService(ServiceReference<DBManager> reference) {
		DBManager dbMan = context.getService(reference);
		synchronized (lock) {
			// Only the first DBManager is used. Later ones are still returned and tracked, and
			// removedService only releases them.
			if (dbRef==null) {
				dbRef = reference;
				//open the db
				try {
					// The DB is named after this bundle's symbolic name. On IOException db stays
					// null, so nothing is loaded and the stores do nothing.
					db = dbMan.getCustomDB(context.getBundle().getSymbolicName());
				} catch (IOException ioe) {
					LOGGER.error(BasicUtils.getStackTrace(ioe));
				}

				//start idCounter
				try {
					// If reading fails, the counter keeps its current value.
					if (db!=null) idCounter=db.getIntValue(KEY_IDC);
				} catch (Exception e) {
				}

				if (db!=null) {
					//load all pending units
					for (BenchmarkUnit bUnit : toLoad.keySet()) {
						// Fills the caller's own map and list. db is non-null here, so readEntries
						// does not queue again and toLoad is not changed during the loop.
						readEntries(
								bUnit.bid, 
								bUnit.collectorName, 
								bUnit.benchmarks, 
								bUnit.measurements);
					}
					// Every queued unit has now been read.
					toLoad.clear();

					//drop the data of bundles that are no longer installed
					scanForRemovedBundles();
				}
			}
		}
		return dbMan;
	}

	public void modifiedService(ServiceReference<DBManager> reference, DBManager service) {
	}

	public void removedService(ServiceReference<DBManager> reference, DBManager service) {
		synchronized (lock) {
			// Only the reference that opened db closes it, saving first and then releasing both
			// the custom DB and the service.
			if (reference==dbRef) {
				//save
				if (db!=null) db.save();
				//release the DBManager service
				try {
					service.ungetCustomDB(context.getBundle().getSymbolicName());
				} catch (IOException ioe) {
					LOGGER.error(BasicUtils.getStackTrace(ioe));
				}
				context.ungetService(dbRef);
				//stop
				db = null;
				// From here on readEntries queues again and the other calls do nothing, until a
				// newly added DBManager opens a DB.
				dbRef = null;
			} else {
				context.ungetService(reference);
			}
		}
	}

	public void storeBenchmarkEntry(BenchmarkEntry entry, String bid, String collectorName) {
		synchronized (lock) {
			if (db==null) return;
			DB_KEY_BE[0]=bid;
			DB_KEY_BE[1]=collectorName;
			DB_KEY_BE[3]=entry.getName();
			try {
				db.setValue(DB_KEY_BE, entry, DB.EXTERN);
				// Saved after each entry, so an entry lasts even without a later save.
				db.save();
			} catch (IOException ioe) {
				LOGGER.error(BasicUtils.getStackTrace(ioe));
			}
		}
	}

	public void storeMeasurementEntry(MeasurementsEntry entry, String bid, String collectorName) {
		synchronized (lock) {
			if (db==null) return;
			DB_KEY_ME[0]=bid;
			DB_KEY_ME[1]=collectorName;
			// Uses the id, then advances the counter, which is stored under KEY_IDC in the same
			// save.
			DB_KEY_ME[3]=String.valueOf(idCounter++);
			try {
				db.setValue(DB_KEY_ME, entry, DB.EXTERN);
				db.setValue(KEY_IDC, idCounter);
				db.save();
			} catch (IOException ioe) {
				LOGGER.error(BasicUtils.getStackTrace(ioe));
			}
		}
	}

	public void setFlag(int type, String bid, String collectorName, boolean flag) {
		// An unknown type stores nothing.
		switch (type) {

		case TYPE_ENABLED:
			setFlag(DB_KEY_ENABLED, bid, collectorName, flag);
			break;

		case TYPE_RESETABLE:
			setFlag(DB_KEY_RESETABLE, bid, collectorName, flag);
			break;

		case TYPE_PERSISTENT:
			setFlag(DB_KEY_PERSISTENT, bid, collectorName, flag);
			break;

		case TYPE_DETAILS:
			setFlag(DB_KEY_DETAILS, bid, collectorName, flag);
			break;
		}
	}

	private void setFlag(String[] arg, String bid, String collectorName, boolean flag) {
		synchronized (lock) {
			if (db==null) return;
			arg[0]=bid;
			arg[1]=collectorName;
			try {
				// An IOException is ignored, so the flag simply stays unset.
				db.setValue(arg, Boolean.valueOf(flag), DB.BOOLEAN);
			} catch (IOException ioe) {
				//not important
			}
		}
	}

	public int readFlag(int type, String bid, String collectorName) {
		switch (type) {

		case TYPE_ENABLED:
			return readFlag(DB_KEY_ENABLED, bid, collectorName);

		case TYPE_RESETABLE:
			return readFlag(DB_KEY_RESETABLE, bid, collectorName);

		case TYPE_PERSISTENT:
			return readFlag(DB_KEY_PERSISTENT, bid, collectorName);

		}//else
		// Every type other than the first three reads the details flag.
		return readFlag(DB_KEY_DETAILS, bid, collectorName);
	}

	// 1 if the stored flag is true, 2 if false, 0 if not stored
	private int readFlag(String[] key, String bid, String collectorName) {
		synchronized (lock) {
			if (db==null) return FLAG_NOT_DEFINED;
			key[0]=bid;
			key[1]=collectorName;
			try {
				Object value = db.getValue(key);
				if (value instanceof Boolean) {
					return ((Boolean)value).booleanValue() ? FLAG_TRUE : FLAG_FALSE;
				}
			} catch (IOException ioe) {
				//not important
			}
			// Reached when no DB value exists or it is not a Boolean.
			return FLAG_NOT_DEFINED;
		}
	}

	public void readEntries(String bid, String collectorName,
			Map<String, BenchmarkEntry> benchmarks, List<MeasurementsEntry> measurements) {
		synchronized (lock) {
			if (db==null) {
				toLoad.put(
						new BenchmarkUnit(bid, collectorName, benchmarks, measurements),
						Boolean.TRUE);
				return;
			}
			try {
				// Each child of the "be" node is one entry, named by its entry name.
				DBNode node = db.getNode(new String[] {bid, collectorName, "be"});
				if (node!=null) node = node.firstChild();
				while (node!=null) {
					String name = node.getName();
					// Built with the node's name and then filled from the node's stored value.
					Bench bench = new Bench(name, null);
					node.getValue(bench);

					benchmarks.put(name, bench);
					node = node.next();
				}

				node = db.getNode(new String[] {bid, collectorName, "me"});
				if (node!=null) node = node.firstChild();
				//to sort
				List<MeasurementUnit> units = new LinkedList<MeasurementUnit>();
				while (node!=null) {
					// The node name is the measurement id. A non-numeric name throws, which is
					// logged below, and loading stops with the entries read so far.
					long id = new Long(node.getName()).longValue();
					MeasurementsEntry entry = new MeasurementsEntry();
					node.getValue(entry);

					units.add(new MeasurementUnit(id, entry));
					node = node.next();
				}

				//sort and fill
				Collections.sort(units);
				// Sorting is by numeric id, which is the order the entries were stored in. For
				// example, ids 10, 2, 9 come back as 2, 9, 10 rather than in string order.
				for (MeasurementUnit unit : units) {
					measurements.add(unit.entry);
				}
			} catch (Exception e) {
				LOGGER.error(BasicUtils.getStackTrace(e));
			}
		}
	}

	/**
	 * Takes no lock of its own. It is only called from addingService, which already holds lock.
	 */
	private void scanForRemovedBundles() {
		Bundle[] bundles = context.getBundles();
		Map<String, Boolean> isPresent = new HashMap<String, Boolean>();
		for (Bundle bundle : bundles) {
			isPresent.put(String.valueOf(bundle.getBundleId()), Boolean.TRUE);
		}
		try {
			// Top-level node names are bundle ids, and any that match no installed bundle are
			// deleted.
			String[] children = db.list(new String[0], DB.NODE);
			if (children==null) return;
			for (String id : children) {
				if (!isPresent.containsKey(id)) {
					db.delete(new String[] {id});
				}
			}
		} catch (IOException ioe) {
			//not important
		}
	}

	public void resetData(String bid, String collectorName) {
		synchronized (lock) {
			if (db==null) return;
			// Each kind is deleted on its own, so a kind that is not stored skips none of the rest.
			for (String kind : new String[] {"be", "be1", "be2", "me"}) {
				String[] key = {bid, collectorName, kind};
				try {
					if (db.isPresent(key)) db.delete(key);
				} catch (IOException ioe) {
					LOGGER.error(BasicUtils.getStackTrace(ioe));
				}
			}
		}
	}

	public void bundleChanged(BundleEvent event) {
		// Other bundle events are ignored.
		if (event.getType()==BundleEvent.UNINSTALLED) {
			synchronized (lock) {
				if (db==null) return;
				String bid = String.valueOf(event.getBundle().getBundleId());
				try {
					db.delete(new String[] {bid});
				} catch (IOException ioe) {
					LOGGER.error(BasicUtils.getStackTrace(ioe));
				}
			}
		}
	}

	/**
	 * tracker.close() calls removedService for the tracked DBManager, which saves and releases the
	 * DB.
	 */
	void dispose() {
		context.removeBundleListener(this);
		tracker.close();
	}
}
