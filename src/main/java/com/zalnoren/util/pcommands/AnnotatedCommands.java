package com.zalnoren.util.pcommands;

import com.zalnoren.util.impl.core.Activator;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * This class is used for plug-gable commands implementation.
 * Provides basic functionality such as custom command execution, registration into the platform as a service etc.
 * @see Interface PluggableCommands for more details.
 */
public abstract class AnnotatedCommands extends AbstractCommands implements CommandParser.Resolver {
	
	/**
	 * Captures the access control context of the constructing thread; it is passed to
	 * CommandParser.run for every command.
	 */
	public AnnotatedCommands(BundleContext bc, String name, String help) {
		super(bc, name, help);
		acc = AccessController.getContext();
	}

	/**
	 * Called by the Core Services Bundle on start with its context and on stop with null. Nothing
	 * is kept: each group works through the context it was created with.
	 * @param bc the context of the Core Services Bundle, or null
	 */
	public static void setBundleContext(BundleContext bc) {
	}

	/**
	 * Runs the command through CommandParser and prints any failure to the given stream.
	 * @param command 
	 * @param arguments 
	 * @param out 
	 */
	protected void doExecuteCommand(final String command, final String[] arguments, final PrintStream out) {
		// The InvocationTargetException is unwrapped so the message and trace shown are the
		// command's own. The trace is left out when the Core Services Bundle started with
		// mbs.commands.hide.exceptions=true. Every failure is printed to out and none reaches the
		// caller.
		try {
			CommandParser.run(this, out, command, arguments, this, acc);
		} catch (InvocationTargetException e) {
			final Throwable x = e.getTargetException();
			println("Command execution failed: %s", x.getMessage());
			if (!Activator.COMMANDS_HIDE_PROPERTY)
				x.printStackTrace(out);
		} catch (Throwable t) {
			t.printStackTrace(out);
		}
	}
	
	/**
	 * Built from the class on first call and cached. This help field is a CommandInfo[] distinct
	 * from the help text kept by AbstractCommands.
	 */
	public CommandInfo[] getCommandsInfo() {
		if (null == help)
			help = CommandParser.getHelp(getClass());
		return help;
	}
	
	//-----------------------------------------------------------------------------------------------
	//Command API
	//-----------------------------------------------------------------------------------------------
	/**
	 * Resolves/Validates the argument.
	 * This function should be re-implemented in the derived classes.
	 * This function is invoked for the current command for each of its arguments.
	 */
	@SuppressWarnings("unchecked")
	public <T> T resolve(Class<T> cls, String str) {
		// Null means this resolver does not handle the type or input. A failed bundle, filter or
		// reference lookup instead returns the String NIL, whatever T is.
		if (cls.isPrimitive() || String.class.equals(cls) || NIL.equals(str))
			return null;
		else if (Bundle.class.equals(cls)) {
			Bundle[] b = BundleUtils.getBundles(str, bundleContext);
			return (b == null || b.length <= 0) ? (T) NIL : (T) b[0];
		} else if (Filter.class.equals(cls))
			return (T) resolveFilter(str);
		else if (ServiceReference.class.equals(cls))
			return (T) resolveReference(str);
		else if (Map.class.equals(cls))
			return (T) MapParser.parse(str);
		else
			try {
				// Any other type is resolved as a service of cls; a null str selects all services
				// of that type, and the first one is returned.
				Object[] ret = this.resolveService(cls, null == str ? null : new String[]{str});
				return (ret == null || ret.length <= 0) ? null : (T) ret[0];
			} catch (InvalidSyntaxException e) {
				return null;
			}		
	}
	
	/**
	 * Handles array types only. Primitive and String element arrays return null, as in resolve.
	 */
	public <T> T resolveArray(Class<T> cls, String[] comps) {
		if (!cls.isArray())
			return null;
		
		Class<?> el = cls.getComponentType();
		if (el.isPrimitive() || String.class.equals(el))
			return null;
		else if (Bundle[].class.equals(cls))
			return (T) resolveBundleArray(comps);
		else if (ServiceReference[].class.equals(cls))
			return (T) resolveReferenceArray(comps);
		else
			try {
				return (T)this.resolveService(el, comps);
			} catch (InvalidSyntaxException e) {
				return null;
			}
	}

	
	//-----------------------------------------------------------------------------------------------
	//Resolvers'
	//-----------------------------------------------------------------------------------------------
	private Object resolveReferenceArray(String[] str) {
		ServiceReference<?>[] ret = null;
		try {
			ret = resolveServiceReferences(str);
		} catch (InvalidSyntaxException e) {
		}
		return null == ret ? NIL : ret;
	}
	
	private Object resolveReference(String str) {
		ServiceReference<?>[] ret = null;
		try {
			ret = resolveServiceReferences(new String[]{str});
		} catch (InvalidSyntaxException e) {
		}
		return (ret == null || ret.length <= 0) ? NIL : ret[0];
	}
	
	private Object resolveFilter(String f) {
		Filter ret = null;
		try {
			ret = FrameworkUtil.createFilter(f);
		} catch (InvalidSyntaxException x) {}
		return null == ret ? NIL : ret;
	}

	private Object resolveBundleArray(String[] str) {
		// No components selects every installed bundle.
		if ((null == str) || (str.length == 0))
			return bundleContext.getBundles();
		Bundle[] ret = BundleUtils.getBundles(str, bundleContext);
		return null == ret ? NIL : ret;
	}
	
    /**
     * Filter trackers share the services map, keyed by filter text, so close() closes them too.
     */
    private ServiceReference<?>[] resolveServiceReferences(String[] service) throws InvalidSyntaxException {
		Filter filter = makeFilter(service, true);
		if (null == filter)
			return null;
		
		final String key = filter.toString();
		synchronized (services) {
			ServiceTracker<?,?> t = services.get(key);
			if (t == null) {
				t = new ServiceTracker<Object,Object>(bundleContext, filter, null);
				t.open();
				services.put(key, t);
		    }
			return t.getServiceReferences();
		}
    }
    
    /**
     * Without a filter, returns every tracked service of the type; with one, only services whose
     * references match. The result is null when nothing is tracked.
     */
    private <T> T[] resolveService(Class<T> depended, String[] service) throws InvalidSyntaxException {
		Filter filter = makeFilter(service, false);
		final ServiceTracker<T,T> t = getServiceTracker(depended);
    	if (null == filter)
    		return objArrayToTypeArray(depended, t.getServices());
    	else {
    		ServiceReference<T>[] ret = t.getServiceReferences();
    		List<Object> tmp = new ArrayList<Object>();
    		for (int i=0; (ret != null) && (i<ret.length); i++) {
    			ServiceReference<T> r = ret[i];
    			if (filter.match(r)) {
    				tmp.add(t.getService(r));
    			}
    		}
    		return objArrayToTypeArray(depended, tmp.toArray());
    	}
    }
    
	/**
	 * Builds one OR filter from all arguments. Text already in parentheses is used as given; a
	 * bare value matches service.pid, also service.id if it is an integer, and for references an
	 * objectClass suffix. Example: "12" becomes
	 * "(|(service.pid=12)(service.id=12)(objectClass=*12))". Empty strings are skipped, and if all
	 * are empty the result is null.
	 */
	private static Filter makeFilter(String[] filters, boolean forServiceReference) throws InvalidSyntaxException {
		if ((null == filters) || (filters.length == 0))
			return null;
		StringBuilder b = new StringBuilder();
		b.append("(|");
		boolean has = false;
		for (int i=0; i<filters.length; i++) {
			final String s = filters[i];
			if ((s.length() > 0) && (s.charAt(0) == '(') && (s.charAt(s.length()-1) == ')')) {
				b.append(s);
				has = true;
			} else if (s.length() > 0) {
				has = true;
				b.append('(').append(Constants.SERVICE_PID).append('=').append(s).append(')');
				try {
					Integer.parseInt(s);
					b.append('(').append(Constants.SERVICE_ID).append('=').append(s).append(')');
				} catch (NumberFormatException x) {
				}
				if (forServiceReference)
					b.append('(').append(Constants.OBJECTCLASS).append("=*").append(s).append(')');
			}
		}
		if (!has)
			return null;
		b.append(')');
		return FrameworkUtil.createFilter(b.toString());
	}
	
    @SuppressWarnings("unchecked")
    private static <T> T[] objArrayToTypeArray(Class<T> type, Object[] o) {
		if (null == o)
			return null;
		// The array is created with the runtime type so it can be returned as T[]; an element of
		// another type raises ArrayStoreException.
		T[] ret = (T[]) Array.newInstance(type, o.length);
		for (int i=0; i< o.length; i++)
			ret[i] = (T) o[i];
		return ret;
    }

	
	//-----------------------------------------------------------------------------------------------
	//Fields & Members
	//-----------------------------------------------------------------------------------------------
	private CommandInfo[] help;
	private final AccessControlContext acc;
}
