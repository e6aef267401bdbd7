package com.zalnoren.util.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.Properties;

/**
 * Runs privileged operations for one class.
 */
public class SecurityUtil {

	/**
	 * The context taken at creation, or null when the operations are limited by nothing but the
	 * dispatcher's own code.
	 */
	private final AccessControlContext context;

	/**
	 * @param useCreatorContext whether the operations run within the access control context of
	 * the thread that creates this object
	 */
	@SuppressWarnings("removal")
	public SecurityUtil(boolean useCreatorContext) {
		context = useCreatorContext ? AccessController.getContext() : null;
	}

	/**
	 * Runs an operation of the dispatcher.
	 * @param dispatcher the dispatcher
	 * @param type the operation code
	 * @param argument the argument of the operation
	 * @return the result of the operation
	 * @throws Exception the exception thrown by the operation
	 */
	public Object doPrivileged(PrivilegedDispatcher dispatcher, int type, Object argument) throws Exception {
		return PrivilegedRunner.doPrivileged(context, dispatcher, type, argument);
	}

	/**
	 * Returns the system properties, read with the privileges of this class.
	 * @return the system properties
	 */
	public Properties getProperties() {
		try {
			return (Properties) doPrivileged(PROPERTIES, 0, null);
		} catch (Exception e) {
			return null;
		}
	}

	private static final PrivilegedDispatcher PROPERTIES = new PrivilegedDispatcher() {
		public Object dispatchPrivileged(int type, Object o1, Object o2, Object o3, Object o4) {
			return System.getProperties();
		}
	};
}
