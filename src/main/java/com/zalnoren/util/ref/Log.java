package com.zalnoren.util.ref;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.util.log.AsyncLogger;
import com.zalnoren.util.log.ConsoleLogger;
import com.zalnoren.util.log.Logger;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.SecurityUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Implements logging service.<br>
 * Wraps 'org.osgi.service.log.LogService'. Messages are additionally printed on the console 
 * according to the print level.
 * <br>Supported logging properties which allow overriding the default ones specific for each bundle:
 * <li> "&lt;symbolic name&gt;.measurements = {true|false}</li> 
 * <li> "&lt;symbolic name&gt;.logLevel = {0 | 1 | 2 | 3 | 4}" </li>
 * <li> "&lt;symbolic name&gt;.logPrintLevel = {0 | 1 | 2 | 3 | 4}"</li>
 * <br>
 * Each {@link Log} instance is bound to the specific {@link BundleContext} and keeps its cached 
 * {@link LogService}.
 */
public class Log implements ServiceTrackerCustomizer, LogInterface, PrivilegedDispatcher {

    /** The ERROR/ERR log level.<br> Messages logged at that level have to be translatable */
    public static final int ERR   = LogService.LOG_ERROR;
    /** The WARN log level.<br> Messages logged at that level have to be translatable */
    public static final int WARN  = LogService.LOG_WARNING;
    /** The INFO log level.<br> Messages logged at that level have to be translatable */
    public static final int INFO  = LogService.LOG_INFO;
    /** The DEBUG log level.<br> Messages logged at that level do not have to be translatable */
    public static final int DEBUG = LogService.LOG_DEBUG;
    
    /** Matches the log level. Constant indicating that log and print levels' values should match. */
    static final int MATCH_LOG_LEVEL = 100;

    /*
     * security related
     */
    
    protected static SecurityUtil securityUtil = new SecurityUtil(false);
    /**
     * True exactly when a SecurityManager is installed, the case in which privileged calls matter.
     */
    public static final boolean security() {
        return System.getSecurityManager() != null;
    }
    
    /**
     * The class must be loaded by a bundle class loader. With a SecurityManager installed, the
     * lookup runs privileged so the caller's own permissions are not checked.
     */
    private static BundleContext getBundleContext(final Class<?> clazz) {
        if (null == System.getSecurityManager()) {
            return FrameworkUtil.getBundle(clazz).getBundleContext();
        }
        return AccessController.doPrivileged(new PrivilegedAction<BundleContext>() {
            public BundleContext run() {
                return FrameworkUtil.getBundle(clazz).getBundleContext();
            }
        });
    }

    /**
     * Called by the Core Services Bundle on start with its context and on stop with null. Nothing
     * is kept: each Log tracks the LogService through its own bundle's context.
     * @param bc the context of the Core Services Bundle, or null
     */
    public static void setBundleContext(BundleContext bc) {
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // Writing to OSGi log
    //
    ///////////////////////////////////////////////////////////////////////
    
    private static final Logger CONSOLE = initLogger();
    
    /** Default level up to which messages are logged. */
    public static final int DEFAULT_LOG_LEVEL;
    /** Default level up to which messages are printed on the console. */
    public static final int DEFAULT_PRINT_LEVEL;

    /**
     * Set in the static block from "mbs.measurements.full" or "mbs.measurements.bundles". A
     * per-bundle property can add measurements but never remove them.
     */
    public static final boolean DEFAULT_MEASUREMENTS;
    /* 
     * Avoids eternal loop when logger inside LogService's implementation is 
     * logged at FINER level.
     * ServiceTraker logs at during record(), again LogService->getService... ad infinitum.
     * Returning null from LogService breaks the eternal loop is detected.
     */
    private static final Map<Thread, Thread> MARKED_THREADS = new Hashtable<Thread, Thread>();

    /**
     * Tells whether the log level is {@link #DEBUG}.
     */
    public boolean debug = false;
    /** level up to which all messages are logged */
    private int logLevel = DEFAULT_LOG_LEVEL;
    /** level up to which all messages are printed on console output  */
    private int printLevel = DEFAULT_PRINT_LEVEL;
    /** specifies whether performance measurements are collected */
    private boolean measurements = DEFAULT_MEASUREMENTS;

    /** MicroBench used for performance measurements*/
    private MicroBench bench;
    /**
     * Only the Log that is the current listener has an open tracker. Every other instance reads
     * listener.logTracker.
     */
    private ServiceTracker logTracker;
    /**
     * The cached service and the reference it came from. Both are guarded by the logs lock and
     * compared against the tracker in getService().
     */
    LogService log;
    ServiceReference logRef;
    
    /**
     * Constructs an instance of {@link Log} with the levels adjusted,
     * based on the {@link BundleContext} of the bundle which loaded the given class.
     * 
     * @param c a class of the owning bundle.
     */
    public Log(Class c) {
    	this(getBundleContext(c), true);
    }

    /**
     * Constructs an instance of {@link Log} based on the {@link BundleContext} 
     * of the bundle which loaded the given class.
     * 
     * @param c a class of the owning bundle.
     * @param adjustLevels whether the levels are adjusted from the bundle specific properties.
     */
    public Log(Class c, boolean adjustLevels) {
    	this(getBundleContext(c), adjustLevels);
    }

    /**
     * Constructs an instance of {@link Log} with the levels adjusted,
     * based on the given {@link BundleContext}.
     * 
     * The {@link BundleContext} is required for the {@link LogService}
     * to be tracked. If it is null, messages are only printed on the console.
     * 
     * @param bc the owning BundleContext or null for no one.
     */
    public Log(BundleContext bc) {
    	this(bc, true);
    }
    
    /**
     * Constructs an instance of {@link Log} based on the given {@link BundleContext}.
     * 
     * The {@link BundleContext} is required for the {@link LogService}
     * to be tracked. If it is null, messages are only printed on the console.
     * 
     * @param bc the owning BundleContext or null for no Bundle.
     * @param adjust whether the default logging level will be adjusted. The adjustment is based on the
     * given {@link BundleContext}.
     */
    public Log(BundleContext bc, boolean adjust) {
        // Per-bundle overrides use the symbolic name as key prefix. A bundle without a symbolic
        // name keeps the defaults.
        Bundle b = null;
        if(adjust && bc != null) {
            b = bc.getBundle();
        	final String name = b != null ? b.getSymbolicName() : ""; 
        	if(name != null) {
                setLogLevel(getIntProp(name + ".logLevel", DEFAULT_LOG_LEVEL));
                setPrintLevel(getIntProp(name + ".logPrintLevel", DEFAULT_PRINT_LEVEL));
                // This is an OR with the default, so "<name>.measurements=false" cannot turn off
                // globally enabled measurements.
                measurements  = getBoolProp(name + ".measurements") || DEFAULT_MEASUREMENTS;        		
        	}
        }

        // The bench is created only if measurements are on now; setMeasurements(true) creates it
        // later.
        if (measurements) {
        	bench         = new MicroBench();
        }

        this.bc = bc;
        if(bc != null) {
        	// Reuses the bundle already fetched during level adjustment.
        	if(b == null) {
        		b = bc.getBundle();
        	}
        	if(b !=  null) {
        		bundleId = b.getBundleId(); 
        	}
            // init listener...
            synchronized(logs)  {
                // The first Log with a context becomes the listener that tracks LogService for all
                // instances. Registering in logs under the same lock lets close0() pick a
                // successor from this list.
                if (listener == null) {
                    initListener();
                }
                logs.add(this);
            }
        } else {
        	// A Log without a context is never added to logs, so close() leaves it working as a
        	// console-only logger.
        	bundleId = 0;
        }
    }

    /**
     * Once set, msg() drops everything, including console output.
     */
    private boolean isClosed = false;
    protected final BundleContext bc;
    private long bundleId = 0;

    /** @return whether {@link Log#DEBUG} level messages are printed on the console */
    public boolean getPrintOnConsole() {
        // True only when the effective print level is exactly DEBUG, either set directly or
        // through MATCH_LOG_LEVEL following a DEBUG log level.
        return  printLevel == DEBUG || (printLevel == MATCH_LOG_LEVEL && logLevel == DEBUG);
    }
    
    /** Use {@link #setPrintLevel(int)} for higher resolution */
    public void setPrintOnConsole(boolean value) {
        // true makes printing follow the log level; false restores the default print level, not
        // the previous one.
        setPrintLevel(value ? MATCH_LOG_LEVEL : DEFAULT_PRINT_LEVEL);
    }

    /**
     * Sets the log level to the given value.
     * Messages with this or lower level will be logged.
     *
     * @param logLevel the new level
     * @see #getLogLevel()
     */
    public final void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
        // Keeps the public debug field in sync; every level change must go through here.
        this.debug = (DEBUG == logLevel);
    }

    /**
     * @return the logging level
     * @see #setLogLevel(int)
     */
    public final int getLogLevel() {
        return logLevel;
    }

    /**
     * Sets the print level to the given value.
     * Messages with this or lower level will be printed on the console.
     *
     * @param logLevel the new level
     * @see #getPrintLevel()
     */
    public final void setPrintLevel(int logLevel) {
        printLevel = logLevel;
    }

    /**
     * @return the print level
     * @see #setPrintLevel(int)
     */
    public final int getPrintLevel() {
        // Resolves the MATCH_LOG_LEVEL sentinel to the current log level, so callers never see
        // 100.
        return (printLevel == MATCH_LOG_LEVEL) ? logLevel : printLevel;
    }

    /**
     * @return whether the log level is {@link #DEBUG}
     * @see com.zalnoren.util.ref.LogInterface#getDebug()
     */
    public  boolean getDebug() {
        return DEBUG == logLevel;
    }

    /**
     * Switches the log level between {@link #DEBUG} and the default log level.
     * Use {@link #setLogLevel(int)} for higher resolution.
     * 
     * @see com.zalnoren.util.ref.LogInterface#setDebug(boolean)
     */
    public void setDebug(boolean value) {
        // false returns to DEFAULT_LOG_LEVEL, not to whatever level was set before.
        setLogLevel( value ? DEBUG : DEFAULT_LOG_LEVEL );
    }

    /**
     * Invoked to deactivate and close this logger.
     * 
     * Releases the serviceTrackers and gets in an inactive state.
     */
    public void close() {
    	// free ressources...
        if(bc != null) {
        	// close0() must run holding the logs lock because it edits the shared list and
        	// listener.
        	synchronized(logs) {
        		close0();
        	}
        }
    }
    
    /**
     * Passes the given module to the trigger of the framework access service, if available.
     * @param module 
     */
    public void trigger(String module){
    	// The service is looked up here as in measure(), so a trigger needs no measurement first.
    	final FrameworkAccess acc = initFwAccess();
    	if(acc != null)
    		acc.trigger(module);
    }
    
    /**
     * Logs the message at debug level. 
     * It is only logged if the log level is {@link Log#DEBUG}.
     * 
     * Avoid usage of this call followed by the string concatenation. 
     * Use vector or curly braces directly instead (for translatable messages).
     * 
     * @param msg message text
     * @param e the Throwable to log
     */
    public void debug(String msg, Throwable e) { msg(DEBUG, msg, e); }
    
    /**
     * Logs the message at error level. 
     * It is only logged if the log level is at least {@link Log#ERR}.
     * 
     * Avoid usage of this call followed by the string concatenation. 
     * Use vector or curly braces directly instead (for translatable messages).
     * 
     * @param msg message text
     * @param e the Throwable to log
     */
    public void error(String msg, Throwable e) { msg(ERR, msg, e); }

    /**
     * Logs the message at warning level. 
     * It is only logged if the log level is at least {@link Log#WARN}.
     * 
     * Avoid usage of this call followed by the string concatenation. 
     * Use vector or curly braces directly instead (for translatable messages).
     * 
     * @param msg message text
     * @param e the Throwable to log
     */
    public void warning(String msg, Throwable e){ msg(WARN, msg, e); }

    /**
     * Logs the message at info level. 
     * It is only logged if the log level is at least {@link Log#INFO}.
     * 
     * Avoid usage of this call followed by the string concatenation. 
     * Use vector or curly braces directly instead (for translatable messages).
     * 
     * @param msg message text
     */
    public void info(String msg) { msg(INFO, msg, null); }
    
    /** 
     * Logs the message at debug level and, when running on a framework, prepends the bundle id.
     * Use {@link #debug(String, Throwable)} to log at debug level from within PUtil or other bundles. 
     * For performance reasons the message is not logged when measurements are off. 
     * 
     * Avoid usage of this call followed by the string concatenation. 
     * Use vector or curly braces directly instead (for translatable messages).
     *   
     * @see #getMeasurements() 
     */
    public void measure(String msg){
        // With the service, e.g. bundle 12 and msg "x", the line is "DEBUG 12 x". Without it the
        // message falls back to debug() and so also needs the DEBUG log level.
        if(!measurements) return;
    	// locate framework access...
    	final FrameworkAccess acc = initFwAccess();
    	
    	if(acc != null){
    		acc.log("DEBUG " + bundleId + " " + msg, false);
    	} else {
    		debug(msg, null);
    	}
    }
    
    /**
     * Tells whether measurements are turned on or off.
     * {@link #measure(String)} writes messages only when the measurements are turned on.
     * @return whether measurements are turned on
     */
    public boolean getMeasurements(){
    	return measurements;
    }
    
    /**
     * Turns the measurements on or off.
     * @param measurements
     */
    public void setMeasurements(boolean measurements){
        // Turning measurements off discards the bench and every collected measurement.
        this.measurements = measurements;
        if (measurements) {
            if(bench == null)
                bench = new MicroBench();            
        } else {
            bench = null;
        }
    }
    
    /**
     * Make the message passed as parameter being logged and send to fault on oss
     * @param msg
     */
    public void fault(int action, String msg, Throwable e){
    	// The lookup is retried on each call while no FaultManager is available.
    	initFaultManager();
        final String actionMsg;
    	switch(action) {
    		case 0:
    			actionMsg = "[LOG FAULT] ";
                break;
    		case 1:
    			actionMsg = "[FW_RESTART FAULT] ";
                break;
    		case 2:
    			actionMsg = "[FW_CLEAN_RESTART FAULT] ";
                break;
    		case 3:
    			actionMsg = "[OS_RESTART FAULT] ";
                break;
    		case 4:
    			actionMsg = "[OS_CLEAN_RESTART FAULT] ";
                break;
            default:
                // Codes 0 to 4 have named tags; any other code, e.g. 7, gives "[FAULT#7]".
                actionMsg = "[FAULT#" + action + "]";
    	}
    	
    	// Always logged at ERR, whether or not a FaultManager is present.
    	error(actionMsg + msg, e);
    	if(fm != null){
    		fm.fault(action, (e == null)? msg : msg + e.toString());
    	}
    }

    /**
     * Begins new measurement.
     * Assigns the new measurement with the given event.
     * 
     * Avoid usage of this call followed by the string concatenation. 
     * Use vector or curly braces directly instead (for translatable messages).
     * 
     * @param event
     */
    public final void begin(String event) {
        // No-op while measurements are off. Starting an event that is already running raises
        // IllegalStateException, which is reported rather than thrown.
        if(bench == null) {
            return;
        }
        try {
            bench.begin(event);
        } catch (IllegalStateException ise) {
            if (logLevel >= WARN) {
                warning(NLS.fmt(Messages.WARN_MEASUREMENT_STATE, event), ise);
            }
        }
    }
    
    /**
     * Ends the measurement.
     * @param event
     * @return the duration between the {@link #begin(String)} and {@link #end(String)} methods,
     * 0 if measurements are off, or -1 if no measurement has started at all
     * or the {@link #end(String)} was already invoked.
     * 
     * Avoid usage of this call followed by the string concatenation. 
     * Use vector or curly braces directly instead (for translatable messages).
     * 
     */
    public final long end(String event) {
        // 0 means measurements are off; -1 below means the event was not running.
        if (bench == null) {
            return 0;
        }
        try {
            return bench.end(event);
        } catch (IllegalStateException ise) {
            if (logLevel >= WARN) {
                warning(NLS.fmt(Messages.WARN_MEASUREMENT_STATE, event), ise);
            }
            return -1;
        }
    }
    
    /**
     * Prints the ended measurements using the method {@link #measure(String)}
     * 
     * Avoid usage of this call followed by the string concatenation. 
     * Use vector or curly braces directly instead (for translatable messages).
     * 
     */
    public void printMeasurements(){
    	// measure() re-checks the flag; this check also skips building the report.
    	if(bench == null || !measurements)
    		return;
    	
    	measure(bench.toString());
    }
    
    /**
     * Clears the measurements.
     */
    public final void resetMeasurements() {
        if (bench != null) {
            bench.reset();
        }
    }
    
    ///////////////////////////////////////////////////////////////
    //
    // listener implementation
    //
    ///////////////////////////////////////////////////////////////

    /** 
     * Keeps reference to the provided FWAccess service (can be null).
     */
    private static FrameworkAccess frameworkAccess = null;
    /**
     * Shared by all Log instances. provider records whose context did the get, because
     * ungetService must go through that same context.
     */
    private static ServiceReference frameworkAccessRef = null;
    /** The Log instance which has obtained it. */
    private static Log provider = null;
    
    /**
     * Initializes the framework access and returns the reference.
     * 
     * The framework access is obtained lazily, because it is only 
     * required in the {@link #measure(String)} method.
     * 
     * May return null, if there is no such service.
     * 
     * @return The FrameworkAccess service
     */
    private FrameworkAccess initFwAccess(){
    	// While the service is absent, the lookup is repeated on every call. The shared fields are
    	// set under the logs lock, which close0() also holds when it releases them.
    	synchronized(logs) {
    		if(frameworkAccessRef == null && bc != null) {
    			frameworkAccessRef = bc.getServiceReference(FrameworkAccess.class.getName());
    			if(frameworkAccessRef != null) {
    				frameworkAccess = (FrameworkAccess) bc.getService(frameworkAccessRef);
                    provider = this;
    			}
    		}
    	
    		return frameworkAccess;
    	}
    }
    
    /**
     * Clears the framework reference and releases the service.
     *
     */
    private void deinitFrameworkAccess(){
    	// Runs only when provider == this, so bc is the context that got the service.
    	if(frameworkAccessRef != null)
    		bc.ungetService(frameworkAccessRef);

    	frameworkAccessRef = null;
        frameworkAccess = null;
        provider = null;
    }
    
    private static FaultManager fm;
    private static ServiceReference fmRef = null;
    /** The Log instance which has obtained it. */
    private static Log fmProvider = null;
    
    /**
     * Same sharing rule as for FrameworkAccess: fmProvider's context holds the get.
     */
    private void initFaultManager(){
    	if(fm == null && bc != null) {
    		fmRef = bc.getServiceReference(FaultManager.class.getName());
    		if(fmRef != null) {
    			fm = (FaultManager) bc.getService(fmRef);
                fmProvider = this;
    		}
    	}
    }

    private void deinitFaultManager(){
    	if(fmRef != null)
    		bc.ungetService(fmRef);
    	fmRef = null;
        fm = null;
        fmProvider = null;
    }
    
    /** All currently open {@link Log}s */
    private static List<Log> logs = new Vector<Log>(20);
    
    private static Log listener;
    /**
     * Operation codes dispatched through dispatchPrivileged().
     */
    private static final byte INIT_LISTENER = 0;
    private static final byte GET_SERVICE = 1;
    
    /**
     * Starts tracking the {@link LogService} via this log's bundle context,
     * running privileged.
     */
    private void initListener() {
        // IllegalStateException is rethrown so close0() can skip Logs whose context is no longer
        // valid. Any other failure is only printed.
        try {
            securityUtil.doPrivileged(this,INIT_LISTENER ,this);
        } catch(IllegalStateException ise) {
            throw ise;
        } catch (Throwable ignore) {
            CONSOLE.log(WARN, System.currentTimeMillis(), 0, Messages.ERROR_INIT_LISTENER, ignore);
        }
    }

    /**
     * Runs inside dispatchPrivileged. The lock is reentrant, so callers already holding logs are
     * fine.
     */
    void initListener0() {
        synchronized(logs) {
            logTracker = new ServiceTracker(bc, LogService.class.getName(), this);
            logTracker.open();
            listener = this;
        }
    }

    /**
     * Acquires cached LogService.
     * 
     * The service reference is taken from the listener's tracker; when it differs
     * from the cached one, the service is got again.
     * 
     * @return the cached LogService.
     * @throws IllegalArgumentException
     */
    private LogService getService() throws IllegalArgumentException {
        // Without a context there is no tracker to ask, so only the console is used.
        if(bc == null) return null;
    	LogService log = null;
        final ServiceReference logRef;
        final ServiceReference staleRef;
    	synchronized(logs) {
    		// The tracker's "service" is the ServiceReference itself, because addingService
    		// returns the reference.
    		logRef = (listener != null && listener.logTracker != null) ? 
    				(ServiceReference) listener.logTracker.getService() : null;
    		// avoids unnecessary try-cattch-dispatch...
    		if(logRef == this.logRef) return this.log;
    		// The stale pair is cleared first so getService0() stores the new one, and its get is
    		// released below.
    		staleRef = this.logRef;
    		this.logRef = null;
    		this.log = null;
    	}
        if (staleRef != null) bc.ungetService(staleRef);
        // The fetch runs outside the logs lock because getting the service may log back into this
        // class.
        if (logRef == null) return null;
    	try{
    	    log =  (LogService) securityUtil.doPrivileged(this, GET_SERVICE, logRef);
    	} catch(IllegalStateException e){
    		throw e;
    	} catch(Exception e) {
    		// Any other failure is also turned into IllegalStateException, so msg() closes this
    		// Log in either case.
    		throw new IllegalStateException(e.toString()); 
    	}
        return log;
    }
    
    /**
     * Gets and caches the service for the given reference.
     * 
     * @param logRef
     * @return the cached LogService or null on a recursive call
     */
    LogService getService0(ServiceReference logRef) {
        // Guards per thread: a get that triggers logging on the same thread returns null instead
        // of recursing.
        Thread t = Thread.currentThread();
        if (MARKED_THREADS.containsKey(t)) {
            /*
             * Avoids eternal loop caused by ServiceTracker initiated logging!
             * Tracker messages are on LogService's logger itself.
             */
            return null;
        }
        
    	try {
    		// mark this thread as one running in the getService()
    		MARKED_THREADS.put(t, t);
    		// Null when the service was unregistered in the meantime.
    		LogService log =  (LogService) bc.getService(logRef);
            if(log == null) {
                return null;
            }
            boolean unget = false;
    		synchronized (logs) {
                // Another thread may have cached a service meanwhile. That one is kept and the
                // extra get is released so the usage count stays balanced.
                if(this.log == null) {
                    this.log = log;
                    this.logRef = logRef;
                } else {
                    // use the already got service ...
                    unget = true;
                    log = this.log;
                }
    		}
            if(unget) {
                bc.ungetService(logRef);
            }
            return log;
    	} finally {
            // The mark is removed even if getService throws, so the thread can log again later.
            MARKED_THREADS.remove(t);
    	}
    }
    
    /** Closes the listener if its bundle context is no longer valid. */
    private final void testClose() {
        // getBundle() throws IllegalStateException for an invalid context. The stale listener is
        // then closed and replaced.
        synchronized(logs) {
            if(listener != null) {
                try {
                    listener.bc.getBundle();
                } catch(IllegalStateException ise) {
                    listener.close0();
                }
            }
        }
    }
    
    /**
     * Unregisters this {@link Log} and if it's the last one closes the log service tracker.
     * Notice that the BundleContext is no longer valid.
     */
    private final boolean close0() {
        // Caller must hold the logs lock. Returns whether some Log still acts as listener.
        logs.remove(this);
        isClosed = true;
        if(listener == this) {
            try {
                logTracker.close();
                logTracker = null;
            } catch(IllegalStateException ise) {
            }
            // replase the listener...
            Log ls = null;
            // The successor is taken from the head of the list. Logs whose context fails are
            // dropped from the list but not marked closed.
            while(logs.isEmpty() == false) {
                ls = logs.get(0);
                try {
                    ls.initListener();
                    break;
                } catch(IllegalStateException ise) {
                    logs.remove(0);
                    ls = null;
                }
            }
            
            // Null when no Log is left; the next constructed Log with a context starts a new
            // tracker.
            listener = ls; 
        }
        
        // at least this one is in on fw access...
        if(provider == this) 
            deinitFrameworkAccess();
        // at least the fault manager registered from this one
        if(fmProvider == this) 
            deinitFaultManager();
        // Clears the cache so no service from an old reference is reused. Its get is released too,
        // unless the context is no longer valid.
        if(log != null) {
            try {
                bc.ungetService(logRef);
            } catch(IllegalStateException ise) {
            }
        }
        log = null;
        logRef = null;
        return listener != null;
    }
    
    /**
     * Writes the log message to the {@link LogService} got through the listener's 
     * {@link ServiceTracker} if the log level allows it, and to the console {@link Logger}
     * if the print level allows it.
     *
     * @param level the level at witch the message is written. 
     * @see LogService for log levels' descriptions
     * @param msg the message to write. 
     * @param e the Throwable to log
     */
    final void msg(int level, String msg, Throwable e) {
        // A closed Log writes nothing, not even to the console.
        if (isClosed) return;
        LogService ls = null;
        try {
            // LogService and console filter independently. A message can reach one, both or
            // neither.
            if(level <= logLevel) {
                if((ls = getService()) != null) {
                    try {
                        ls.log(level, msg, e);
                    } catch(IllegalStateException ise) {
                        // service may be unregistered at that time....
                        testClose();
                    }
                } else {
                    // No registered LogService.....
                    testClose();
                }
            }
        } catch(IllegalStateException ise) {
            // A context failure closes this Log, but the current message still goes to the console
            // below.
            synchronized (logs) {
                close0();
            }
        }
        // Example: printLevel MATCH_LOG_LEVEL with logLevel 3 prints INFO and below. The default
        // print level 0 prints nothing, since ERR is 1.
        final int plevel = (printLevel == MATCH_LOG_LEVEL) ? logLevel : printLevel;
        if(level <= plevel) {
            CONSOLE.log(level, -1, bundleId, msg, e);
        }
    }
    
    /**
     * Any failure, including a non-numeric value such as "abc", yields the default.
     */
    private static int getIntProp(String prop, int def) {
        try {
            Properties sysprops = securityUtil.getProperties();
            String val = sysprops.getProperty(prop);
            if (val == null)
                return def;
            return Integer.parseInt(val);
        } catch (Throwable nfe) {
            return def;
        }
    }
    
    /**
     * Only "true", in any case, counts. A missing value or a null property set gives false.
     */
    private static boolean getBoolProp(String prop) {
        Properties sysprops = securityUtil.getProperties();
        String val = sysprops != null ? sysprops.getProperty(prop) : null;
        return val != null && val.equalsIgnoreCase("true");
    }
    
    /**
     * Runs after securityUtil and CONSOLE are initialized, which both property readers and
     * initLogger() rely on.
     */
    static
    {
    	boolean debug = false;
    	boolean printOnConsole = false;
    	boolean measurements = false;
        
        debug          = getBoolProp("mbs.util.ref.log.debug");
        printOnConsole = getBoolProp("mbs.util.ref.log.printOnConsole");
        measurements   = getBoolProp("mbs.measurements.full") || getBoolProp("mbs.measurements.bundles");
        
        int defaultLogLevel   = INFO;
        // 0 is below ERR, so by default nothing goes to the console.
        int defaultPrintLevel = ERR - 1; // 0

        defaultLogLevel   = getIntProp("mbs.util.ref.log.level", defaultLogLevel);
        defaultPrintLevel = getIntProp("mbs.util.ref.log.printLevel", defaultPrintLevel);
        
        // The debug flag overrides an explicit "mbs.util.ref.log.level".
        if (debug) {
            defaultLogLevel = DEBUG;
        }
        if (printOnConsole) {
            // Applied after the debug override, so debug plus printOnConsole gives print level 4.
            defaultPrintLevel = defaultLogLevel;
        }
        DEFAULT_LOG_LEVEL   = defaultLogLevel;
        DEFAULT_PRINT_LEVEL = defaultPrintLevel;
        DEFAULT_MEASUREMENTS = measurements;
    }

    /**
     * Each Log gets the service through its own context in getService0(), so the tracker never
     * holds a service object.
     */
    public final Object addingService(ServiceReference reference) {
        return reference;
    }

    /**
     * Changes are seen in getService() when the tracked reference differs from the cached one.
     */
    public final void modifiedService(ServiceReference reference, Object service) {}
    public final void removedService(ServiceReference reference, Object service) {}

    /* (non-Javadoc)
     * @see com.zalnoren.util.security.PrivilegedDispatcher#dispatchPrivileged(int, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object)
     */
    public final Object dispatchPrivileged(final int type, Object p0, Object p1, Object p2, Object p3)
    {
       // Unknown operation codes return null.
       switch(type)
       {
           case INIT_LISTENER:
               initListener0();
               return null;
           case GET_SERVICE:
               return getService0((ServiceReference) p0);
       }
       return null;
    }
    
    /**
     * The asynchronous logger is used only on request, and any failure falls back to the console
     * logger. Debug is switched on because level filtering happens in msg().
     */
    private static Logger initLogger() {
        Logger o = null;
        try {
            if (getBoolProp("mbs.log.usedispatcher")) {
                o = AsyncLogger.getInstance();
            }
        } catch (Throwable x) {}
        if (o == null) {
            o = ConsoleLogger.getInstance();
        }
        o.setDebugOn(true);
        return o;
    }

}
