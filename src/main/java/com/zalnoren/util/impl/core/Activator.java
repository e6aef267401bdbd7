package com.zalnoren.util.impl.core;

import com.zalnoren.mbs.services.db.DBManagerImpl;
import com.zalnoren.util.benchmark.BenchmarkStorage;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * This is the Activator class of the Core Services Bundle.
 */
public class Activator implements BundleActivator {
    /**
     * Set on start from the mbs.commands.hide.exceptions system property.
     */
    public static boolean COMMANDS_HIDE_PROPERTY = false;
    private static BenchmarkStorage instanceNoDB;
    private static BenchmarkStorage instance;
    /** The DB service, whose DBs live in the bundle's data area. */
    private static DBManagerImpl dbManager;
    
    /**
     * Returns the shared BenchmarkStorage instance. Without a bundle context the
     * unit is queued in a storage without DB; it is loaded once a storage with a
     * bundle context is created.
     * 
     * @param bUnit a benchmark management unit: benchmark data, measurements and 
     * the id of the collector they belong to
     * @param context the Core Services Bundle bundle context. If not null, then 
     * instantiation takes place. If null, then the unit is postponed in an
     * internal instance of the class
     * @return the storage with a bundle context if one was created, otherwise
     * the storage without DB
     */
    public synchronized static BenchmarkStorage getBenchmarkStorage(
    		BenchmarkUnit bUnit, 
    		BundleContext context) {
    	// Once a storage with a context exists, every call returns it and bUnit is ignored, so
    	// nothing more is queued.
    	if (instance!=null) return instance;
    	if (context==null) {
    		if (instanceNoDB==null) {
    			instanceNoDB = new BenchmarkStorageImpl();
    		}
    		((BenchmarkStorageImpl)instanceNoDB).toLoad.put(bUnit, Boolean.TRUE);
    		return instanceNoDB;
    	} else {
			// Units queued before the bundle started move into the new storage, which loads them
			// once a DBManager is tracked.
			instance = new BenchmarkStorageImpl(
					context, 
					instanceNoDB!=null 
						? ((BenchmarkStorageImpl)instanceNoDB).toLoad 
						: null);
    		// Later calls without a context return instance from the check above, so the queuing
    		// storage is no longer needed.
    		instanceNoDB=null;
    		return instance;
		}
    }

    /**
     * Releases the resources of the BenchmarkStorage instance.
     */
    private synchronized static void disposeBenchmarkStorage() {
    	if (instance!=null) {
			((BenchmarkStorageImpl)instance).dispose();
			instance=null;
    	}
    	// Both are cleared so that a later start builds a fresh storage instead of returning a
    	// disposed one.
    	instanceNoDB=null;
	}

    /**
     * This method is used when the Core Services Bundle is started. 
     * Reads the hide exceptions property, sets the bundle context of the log
     * and command support, registers the DB service and creates the benchmark storage.
     * 
     * @param context the Core Services Bundle bundle context
     */
    public void start(BundleContext context) throws Exception {
    	// Only the exact lowercase value "true" enables hiding; any other value, including "TRUE",
    	// leaves it false.
    	COMMANDS_HIDE_PROPERTY = "true".equals(System.getProperty("mbs.commands.hide.exceptions", "false"));
		Log.setBundleContext(context);
    	AnnotatedCommands.setBundleContext(context);
        // The storage takes its DB from the DBManager service, so that is registered first.
        dbManager = new DBManagerImpl(context.getDataFile("db"));
        dbManager.register(context);
        // The unit is null because, with a non-null context, getBenchmarkStorage does not use it.
        getBenchmarkStorage(null, context);
    }

    /**
     * This method is used when the Core Services Bundle is stopped. 
     * Disposes the benchmark storage, unregisters the DB service and clears the bundle context of the log
     * and command support.
     * 
     * @param context the Core Services Bundle bundle context
     */
    public void stop(BundleContext context) throws Exception {
    	disposeBenchmarkStorage();
    	dbManager.unregister();
    	        Log.setBundleContext(null);
        AnnotatedCommands.setBundleContext(null);
	}
}
