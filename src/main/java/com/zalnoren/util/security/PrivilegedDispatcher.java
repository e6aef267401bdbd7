package com.zalnoren.util.security;

/**
 * Runs the privileged operations of a class, selected by a type code.
 */
public interface PrivilegedDispatcher {

	/**
	 * Runs one operation.
	 * @param type the operation code
	 * @param o1 the first argument
	 * @param o2 the second argument
	 * @param o3 the third argument
	 * @param o4 the fourth argument
	 * @return the result of the operation
	 * @throws Exception if the operation fails
	 */
	Object dispatchPrivileged(int type, Object o1, Object o2, Object o3, Object o4) throws Exception;
}
