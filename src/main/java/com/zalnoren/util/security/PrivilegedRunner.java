package com.zalnoren.util.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Runs the operations of a {@link PrivilegedDispatcher} with the privileges of the dispatcher's
 * code, when a security manager is installed, or directly otherwise.
 */
public final class PrivilegedRunner {

	private PrivilegedRunner() {
	}

	/**
	 * Runs an operation with one argument.
	 * @see #doPrivileged(AccessControlContext, PrivilegedDispatcher, int, Object, Object, Object, Object)
	 */
	public static Object doPrivileged(AccessControlContext context, PrivilegedDispatcher dispatcher,
			int type, Object o1) throws Exception {
		return doPrivileged(context, dispatcher, type, o1, null, null, null);
	}

	/**
	 * Runs an operation.
	 * @param context the context that limits the privileges, or null for none
	 * @param dispatcher the dispatcher
	 * @param type the operation code
	 * @param o1 the first argument
	 * @param o2 the second argument
	 * @param o3 the third argument
	 * @param o4 the fourth argument
	 * @return the result of the operation
	 * @throws Exception the exception thrown by the operation
	 */
	@SuppressWarnings("removal")
	public static Object doPrivileged(AccessControlContext context, final PrivilegedDispatcher dispatcher,
			final int type, final Object o1, final Object o2, final Object o3, final Object o4) throws Exception {
		if (System.getSecurityManager() == null) {
			return dispatcher.dispatchPrivileged(type, o1, o2, o3, o4);
		}
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
				public Object run() throws Exception {
					return dispatcher.dispatchPrivileged(type, o1, o2, o3, o4);
				}
			}, context);
		} catch (PrivilegedActionException e) {
			throw e.getException();
		}
	}
}
