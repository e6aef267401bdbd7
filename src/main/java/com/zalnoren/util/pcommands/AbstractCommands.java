/*
 * Base for a command group that publishes itself as a PluggableCommands OSGi service and formats
 * output for its subclasses. register publishes a security-wrapped instance with group and
 * description properties, and close withdraws it and shuts every cached ServiceTracker.
 * executeCommand binds the caller's stream to the current thread, so print, println and dashLine
 * work only from inside doExecuteCommand on that same thread.
 */
package com.zalnoren.util.pcommands;

import com.zalnoren.util.security.SecurityDelegate;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * This class is used for plug-gable commands implementation.
 * Provides basic functionality such as custom command execution, registration into the platform as a service etc.
 * @see Interface PluggableCommands for more details.
 */
public abstract class AbstractCommands implements PluggableCommands {
	
	/**
	 * Implement this method for the custom command execution.
	 * Use PrintStream to output some messages. 
	 * For component specific commands, obtains the service reference and use the component's API.
	 * @param command 
	 * @param arguments 
	 * @param out 
	 */
	protected abstract void doExecuteCommand(String command, String[] arguments, PrintStream out);

	protected AbstractCommands(BundleContext bc, String name, String help) {
		bundleContext = bc;
		this.name = name;
		this.help = help;
		services = new HashMap<String, ServiceTracker<?,?>>();
		printStream = new ThreadLocal<PrintStream>();
	}

	/**
	 * The stream is cleared in finally, even when doExecuteCommand throws, so it never outlives
	 * the call that set it.
	 */
	public final void executeCommand(String command, String[] arguments, PrintStream out) {
		try {
			printStream.set(out);
			doExecuteCommand(command, arguments, out);
		} finally {
			printStream.set(null);
		}
	}
	  
    public final String getGroupName() { return name; }
	
    public final String getGroupHelpMessage() { return help; }
    
    public AbstractCommands register() {
    	// Repeated calls register nothing more and return this. The registered object is the
    	// SecurityDelegate wrapper, not this instance.
    	if (null == reg) {
    		Hashtable<String, String> p = new Hashtable<String, String>();
    		p.put("group", getGroupName());
    		p.put("description", getGroupHelpMessage());
    		reg = bundleContext.registerService(PluggableCommands.class,
    				SecurityDelegate.wrap(PluggableCommands.class, this, null, bundleContext), p);
    	}
    	return this;
    }
    
    public void close() {
    	if (null != reg) {
    		reg.unregister();
    		// Clearing reg lets a later register publish the group again.
    		reg = null;
    	}
    	synchronized (services) {
    		// Each tracker is closed and removed while the lock is held, leaving the map empty for
    		// any trackers created afterwards.
    		for (Iterator<ServiceTracker<?,?>> t = services.values().iterator(); t.hasNext(); ) {
    			ServiceTracker<?,?> st = t.next();
    			st.close();
    			t.remove();
    		}
    	}
    }
    
	protected final <T> T getService(Class<T> serviceName) { return getServiceTracker(serviceName).getService(); }

	/**
	 * Trackers are keyed by class name and opened on first request, then reused for later calls
	 * until close.
	 */
	protected final <T> ServiceTracker<T,T> getServiceTracker(Class<T> serviceName) {
		synchronized (services) {
			final String key = serviceName.getName();
			@SuppressWarnings("unchecked")
			ServiceTracker<T,T> ret = (ServiceTracker<T,T>) services.get(key);
			if (ret == null) {
				ret = new ServiceTracker<T,T>(bundleContext, serviceName, null);
				ret.open();
				services.put(key, ret);
		    }
			return ret;
		}
	}
	
	protected final void print(String format, Object... args) {
		PrintStream out = printStream.get();
		out.print(String.format(format, args));
	}
	
	protected final void println(String format, Object... args) {
		PrintStream out = printStream.get();
		out.println(String.format(format, args));
	}
	
	protected final void dashLine() {
		PrintStream out = printStream.get();
		final String dashLine = "-------------------------------------------------------------------------------";
		out.println(dashLine);
	}
	
	/**
	 * Known structures common for all component specific commands
	 */
	protected static String getValueString(Object o) {
		// Collections become arrays, and arrays are rendered element by element through this same
		// method. For example, a list holding 1, null and an int array {2, 3} prints as "[1, null,
		// [2, 3]]".
		if (null == o)
			return "null";
		else if (o instanceof Bundle)
			return BundleUtils.toString((Bundle) o);
		else if (o instanceof Collection<?>)
			return getValueString(((Collection<?>) o).toArray());
		else if (o.getClass().isArray()) {
			StringBuilder b = new StringBuilder();
			int l = Array.getLength(o);
			b.append('[');
			for (int i=0; i<l; i++) {
				if (i != 0)
					b.append(", ");
				Object t = Array.get(o, i);
				b.append(getValueString(t));
			}
			b.append(']');
			return b.toString();
		} else
			return o.toString();
	}
		
	//-----------------------------------------------------------------------------------------------
	//Fields & Members
	//-----------------------------------------------------------------------------------------------
	private final String name;
	private final String help;
	/**
	 * Package-private so subclasses in this package can add trackers under other keys. All access
	 * synchronizes on this map.
	 */
	final Map<String, ServiceTracker<?,?>> services;
	protected final BundleContext bundleContext;
	private ServiceRegistration<PluggableCommands> reg;
	/**
	 * One stream per thread, so groups running commands on several threads at once don't mix their
	 * output.
	 */
	private final ThreadLocal<PrintStream> printStream;
}
