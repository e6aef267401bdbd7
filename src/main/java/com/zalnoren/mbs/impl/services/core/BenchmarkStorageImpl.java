/*
 * Persists benchmark entries, measurement entries and per-collector flags in a per-bundle custom
 * DB. The DB comes from the first DBManager service a ServiceTracker reports. Keys are string
 * paths that begin with bundle id and collector name, for example {bid, collector, "be",
 * entryName}. Until the DB is bound, writes are dropped, flag reads report not defined and
 * readEntries requests are queued in toLoad. On binding, addingService restores the measurement id
 * counter, fills the queued requests and deletes data of bundles no longer installed. All DB work
 * runs under lock, which also guards the shared static key arrays each call fills in.
 */
package com.zalnoren.mbs.impl.services.core;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.benchmark.Bench;
import com.zalnoren.util.benchmark.BenchmarkEntry;
import com.zalnoren.util.benchmark.BenchmarkStorage;
import com.zalnoren.util.benchmark.MeasurementsEntry;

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

public class BenchmarkStorageImpl implements BenchmarkStorage, ServiceTrackerCustomizer<DBManager, DBManager>, SynchronousBundleListener {

    /**
     * Key templates shared by all calls and instances: slot 0 takes the bundle id, slot 1 the
     * collector name, and slot 3 the entry name or measurement id, written just before use while
     * lock is held.
     */
    private static final String[] DB_KEY_BE = new String[] {null, null, "be", null};
    private static final String[] DB_KEY_ME = new String[] {null, null, "me", null};
    private static final String[] DB_KEY_ENABLED = new String[] {null, null, "enabled"};
    private static final String[] DB_KEY_RESETABLE = new String[] {null, null, "resetable"};
    private static final String[] DB_KEY_PERSISTENT = new String[] {null, null, "persistent"};
    private static final String[] DB_KEY_DETAILS = new String[] {null, null, "details"};
    /**
     * Path of the stored next measurement id.
     */
    private static final String[] KEY_IDC = new String[] { "idc" };
    
    private static final Logger LOGGER = LoggerFactory.getLogger(BenchmarkStorageImpl.class.getName());
    
    private BundleContext context;
    private ServiceTracker<?, ?> tracker;
    private ServiceReference<?> dbRef;
    private DB db;
    private final Object lock = new Object();
    /**
     * readEntries requests that arrived while db was null. BenchmarkUnit does not override equals,
     * so each queued call is its own key. The map is package-visible so Activator can hand it to
     * the DB-backed instance.
     */
    Map<BenchmarkUnit, Boolean> toLoad = new HashMap<>();
    /**
     * Id for the next measurement entry. It is restored from KEY_IDC on binding and written back
     * after each measurement, so ids keep rising across restarts.
     */
    private long idCounter = 0;
    
    /**
     * With no context and no tracker, db stays null here, so stores are dropped and readEntries
     * only queues.
     */
    BenchmarkStorageImpl() {
    }
    
    BenchmarkStorageImpl(BundleContext context, Map<BenchmarkUnit, Boolean> toLoad) {
        this.context = context;
        if (toLoad != null) {
            this.toLoad = toLoad;
        }
        
        // toLoad must be set before open, because open can call addingService at once for a
        // DBManager already registered, and that call drains toLoad.
        tracker = new ServiceTracker<>(context, DBManager.class, this);
        tracker.open();
        context.addBundleListener(this);
    }
    
    @Override
    public DBManager addingService(ServiceReference<DBManager> reference) {
        // Only the first DBManager seen is bound. Later ones are still returned so the tracker
        // follows them, and their removal only releases them.
        DBManager dbMan = context.getService(reference);
        synchronized (lock) {
            if (dbRef == null) {
                dbRef = reference;
                try {
                    // On IOException db stays null, and loadBenchmarkData then puts each pending
                    // unit back into toLoad through readEntries.
                    db = dbMan.getCustomDB(context.getBundle().getSymbolicName());
                } catch (IOException ioe) {
                    LOGGER.error(String.format("Error getting custom db for bundle %s", context.getBundle().getSymbolicName()), ioe);
                }
                try {
                    loadBenchmarkData();
                } catch (Exception e) {
                    LOGGER.error("Error initializing benchmark util from storage", e);
                }
            }
        }
        return dbMan;
    }
    
    @Override
    public void modifiedService(ServiceReference<DBManager> reference, DBManager service) {
    }
    
    @Override
    public void removedService(ServiceReference<DBManager> reference, DBManager service) {
        synchronized (lock) {
            // Only the bound reference releases the custom DB. Other tracked references just have
            // their service released.
            if (reference == dbRef) {
                if (db != null) {
                    // The DB is saved before it is released so written data is not lost. After db
                    // is cleared, writes are dropped and reads are queued again.
                    db.save();
                }
                try {
                    service.ungetCustomDB(context.getBundle().getSymbolicName());
                } catch (IOException ioe) {
                    LOGGER.warn(String.format("Error ungetting custom db for bundle %s", context.getBundle().getSymbolicName()), ioe);
                }
                context.ungetService(dbRef);
                db = null;
                dbRef = null;
            } else {
                context.ungetService(reference);
            }
        }
    }
    
    private void loadBenchmarkData() {
        // Copy and clear first: readEntries puts units back into toLoad while db is null, and
        // iterating a copy keeps the map from changing during the loop.
        List<BenchmarkUnit> pending = new LinkedList<>(toLoad.keySet());
        toLoad.clear();
        
        if (db != null) {
            try {
                DBNode node = db.getNode(KEY_IDC);
                // With no stored counter, idCounter keeps its current value, which is 0 for a new
                // instance.
                if (node.isValid()) {
                    idCounter = node.getLongValue();
                }
            } catch (IOException ioe) {
                LOGGER.warn("Error reading benchmark id counter from db", ioe);
            }
        }
        
        for (BenchmarkUnit bUnit : pending) {
        	if (bUnit != null) {
        		readEntries(bUnit.bid, bUnit.collectorName, bUnit.benchmarks, bUnit.measurements);
        	}
        }
        
        scanForRemovedBundles();
    }
    
    @Override
    public void storeBenchmarkEntry(BenchmarkEntry entry, String bid, String collectorName) {
        synchronized (lock) {
            if (db == null) {
                return;
            }
            
            // The entry name is the last key segment, so storing an entry whose name is already
            // stored replaces the old value.
            DB_KEY_BE[0] = bid;
            DB_KEY_BE[1] = collectorName;
            DB_KEY_BE[3] = entry.getName();
            
            try {
                db.setValue(DB_KEY_BE, entry, DB.EXTERN);
                db.save();
            } catch (IOException ioe) {
                LOGGER.error(String.format("Error saving benchmark entry %s", entry.getName()), ioe);
            }
        }
    }
    
    @Override
    public void storeMeasurementEntry(MeasurementsEntry entry, String bid, String collectorName) {
        synchronized (lock) {
            if (db == null) {
                return;
            }
            
            DB_KEY_ME[0] = bid;
            DB_KEY_ME[1] = collectorName;
            // Post-increment: with idCounter at 5, the entry is stored under "5" and 6 is then
            // saved as the next id.
            DB_KEY_ME[3] = String.valueOf(idCounter++);
            
            try {
                db.setValue(DB_KEY_ME, entry, DB.EXTERN);
                db.setValue(KEY_IDC, idCounter);
                db.save();
            } catch (IOException ioe) {
                LOGGER.error(String.format("Error saving measurement entry for %s", collectorName), ioe);
            }
        }
    }
    
    @Override
    public void setFlag(int type, String bid, String collectorName, boolean flag) {
        // Types outside the four cases are ignored here, while readFlag maps any unknown type to
        // the details flag.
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
            if (db == null) {
                return;
            }
            
            // Flag keys have three segments, with the flag name as the third.
            arg[0] = bid;
            arg[1] = collectorName;
            
            try {
                // Unlike the two entry stores, no save() follows this write.
                db.setValue(arg, flag, DB.BOOLEAN);
            } catch (IOException ioe) {
                LOGGER.error(String.format("Error saving flag for %s", collectorName), ioe);
            }
        }
    }
    
    @Override
    public int readFlag(int type, String bid, String collectorName) {
        switch (type) {
        case TYPE_ENABLED:
            return readFlag(DB_KEY_ENABLED, bid, collectorName);
        case TYPE_RESETABLE:
            return readFlag(DB_KEY_RESETABLE, bid, collectorName);
        case TYPE_PERSISTENT:
            return readFlag(DB_KEY_PERSISTENT, bid, collectorName);
        // Covers TYPE_DETAILS and every other value.
        default:
            return readFlag(DB_KEY_DETAILS, bid, collectorName);
        }
    }
    
    // Returns 1 if the flag is set, 2 if it is cleared and 0 if it is not stored.
    private int readFlag(String[] key, String bid, String collectorName) {
        synchronized (lock) {
            if (db == null) {
                return FLAG_NOT_DEFINED;
            }
            
        	key[0] = bid;
        	key[1] = collectorName;
            
        	try {
        		Object value = db.getValue(key);
        		// A missing value, or one that is not a Boolean, counts as not defined.
        		return (value instanceof Boolean) ? (((Boolean)value).booleanValue() ? FLAG_TRUE : FLAG_FALSE) : FLAG_NOT_DEFINED;
        	} catch (IOException ioe) {
        		LOGGER.warn(String.format("Error reading flag for %s", collectorName), ioe);
        		return FLAG_NOT_DEFINED;
        	}
        }
    }
    
    @Override
    public void readEntries(String bid, String collectorName, Map<String, BenchmarkEntry> benchmarks, List<MeasurementsEntry> measurements) {
        synchronized (lock) {
            if (db == null) {
                // The caller's map and list are filled in place later, when loadBenchmarkData runs
                // after the DB binds.
                toLoad.put(new BenchmarkUnit(bid, collectorName, benchmarks, measurements), Boolean.TRUE);
                return;
            }
            
            try {
                DBNode node = db.getNode(new String[] {bid, collectorName, "be"});
                // A null node means nothing was stored for this collector, and the loop is
                // skipped.
                if (node != null) {
                    node = node.firstChild();
                }
                
                while (node != null) {
                    String name = node.getName();
                    // Each child node's name becomes the benchmark name, and the node fills the
                    // Bench with its stored value.
                    Bench bench = new Bench(name, null);
                    node.getValue(bench);
                    
                    benchmarks.put(name, bench);
                    node = node.next();
                }
                
                node = db.getNode(new String [] {bid, collectorName, "me"});
                if (node != null) {
                    node = node.firstChild();
                }
                
                List<MeasurementUnit> units = new LinkedList<>();
                
                while (node != null) {
                    // Child names are the decimal ids from storeMeasurementEntry. A non-numeric
                    // name throws, and the catch below then ends the read with benchmarks already
                    // filled.
                    long id = (new Long(node.getName())).longValue();
                    MeasurementsEntry entry = new MeasurementsEntry();
                    node.getValue(entry);
                    units.add(new MeasurementUnit(id, entry));
                    
                    node = node.next();
                }
                
                // Sorted by numeric id so measurements come out in storing order whatever order
                // the nodes are listed in; for example, ids 10, 2, 9 become 2, 9, 10.
                Collections.sort(units);
                for (MeasurementUnit unit : units) {
                	measurements.add(unit.entry);
                }
                
            } catch (Exception e) {
                LOGGER.error(String.format("Error reading benchmark and measurement entries for collector %s", collectorName), e);
            }
        }
    }
    
    /**
     * Top-level nodes are bundle ids. Any id that is not an installed bundle's id has its whole
     * subtree deleted. This is called only from addingService, inside lock.
     */
    private void scanForRemovedBundles() {
        Bundle[] bundles = context.getBundles();
        Map<String, Boolean> isPresent = new HashMap<>();
        for (Bundle bundle : bundles) {
            isPresent.put(String.valueOf(bundle.getBundleId()), Boolean.TRUE);
        }
        try {
        	String[] children = db.list(new String[] {}, DB.NODE);
        	if (children == null) {
        	    return;
        	}
            for (String id : children) {
                if (!isPresent.containsKey(id)) {
                    db.delete(new String[] { id });
                }
            }
        } catch (IOException ignore) {
        
        }
    }
    
    @Override
    public void resetData(String bid, String collectorName) {
        synchronized (lock) {
            if (db == null) {
                return;
            }
            
            try {
                // "be1" and "be2" are cleared as well, though no code in this class writes them.
                db.delete(new String[] {bid, collectorName, "be"});
                db.delete(new String[] {bid, collectorName, "be1"});
                db.delete(new String[] {bid, collectorName, "be2"});
                db.delete(new String[] {bid, collectorName, "me"});
            } catch (IOException ioe) {
                LOGGER.warn(String.format("Error reseting data for collector %s", collectorName), ioe);
            }
        }
    }
    
    /**
     * Only uninstall events delete data. Being a synchronous listener, it runs while the event is
     * being delivered.
     */
    public void bundleChanged(BundleEvent event) {
        if (event.getType() == BundleEvent.UNINSTALLED) {
            synchronized (lock) {
                if (db == null) {
                    return;
                }
                
                String bid = String.valueOf(event.getBundle().getBundleId());
                try {
                    db.delete(new String[] { bid });
                } catch (IOException ioe) {
                    LOGGER.error(String.format("Error deleting bundle entry for bundle %s", event.getBundle()), ioe);
                }
            }
        }
    }
    
    /**
     * Closing the tracker calls removedService for each tracked DBManager, which saves and
     * releases the bound DB.
     */
    void dispose() {
    	context.removeBundleListener(this);
        tracker.close();
    }
}
