/*
 * Creates and hands out one shared BenchmarkStorage for the bundle. Before start supplies a
 * BundleContext, callers get a storage with no database that only queues units to load. Once start
 * runs, a database-backed storage replaces it and takes over that queue. stop disposes it and
 * clears the bundle context held by Log and AnnotatedCommands.
 */
package com.zalnoren.mbs.impl.services.core;

import com.zalnoren.util.benchmark.BenchmarkStorage;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    
	/**
	 * Set in start from the system property mbs.commands.hide.exceptions; it becomes true only
	 * when that property is exactly "true".
	 */
	public static boolean COMMANDS_HIDE_PROPERTY = false;
	
    private static BenchmarkStorage instanceNoDB;
    private static BenchmarkStorage instance;
    
    /**
     * Once the database-backed instance exists, every call returns it and bUnit is ignored. Before
     * that, a null context queues bUnit on the shared no-DB instance.
     */
    public static synchronized BenchmarkStorage getBenchmarkStorage(BenchmarkUnit bUnit, BundleContext context) {
        if (instance != null) {
            return instance;
        }
        
        if (context == null) {
            if (instanceNoDB == null) {
                instanceNoDB = new BenchmarkStorageImpl();
            }
            ((BenchmarkStorageImpl)instanceNoDB).toLoad.put(bUnit, Boolean.TRUE);
            return instanceNoDB;
        }
 
        // Passing the pending map on lets units queued before start be read when the DB service
        // binds. start itself passes a null bUnit, so it queues nothing.
        instance = new BenchmarkStorageImpl(context,  (instanceNoDB != null) ? ((BenchmarkStorageImpl)instanceNoDB).toLoad : null);
        instanceNoDB = null;
        return instance;
    }
    
    private static synchronized void disposeBenchmarkStorage() {
    	if (instance != null) {
    		((BenchmarkStorageImpl)instance).dispose();
    		instance = null;
    	}
    	instanceNoDB = null;
    }
    
    public void start(BundleContext context) throws Exception {
    	COMMANDS_HIDE_PROPERTY = "true".equals(System.getProperty("mbs.commands.hide.exceptions", "false"));
    	Log.setBundleContext(context);
    	AnnotatedCommands.setBundleContext(context);
        getBenchmarkStorage(null, context);
    }
    
    public void stop(BundleContext context) throws Exception {
        disposeBenchmarkStorage();
        Log.setBundleContext(null);
        AnnotatedCommands.setBundleContext(null);
    }
}
