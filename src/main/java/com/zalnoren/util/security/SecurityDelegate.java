package com.zalnoren.util.security;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessControlContext;
import java.security.AccessController;

import org.osgi.framework.BundleContext;

/**
 * Wraps an object in a proxy of one interface whose calls run within a given access control
 * context, so that a service called by other bundles has the privileges of the bundle that
 * registered it.
 */
public final class SecurityDelegate implements InvocationHandler, PrivilegedDispatcher {

	private final Object target;
	private final AccessControlContext context;

	private SecurityDelegate(Object target, AccessControlContext context) {
		this.target = target;
		this.context = context;
	}

	/**
	 * Wraps an object.
	 * @param type the interface the proxy implements
	 * @param target the object whose methods the proxy calls
	 * @param context the context the calls run in, or null for the context of the caller of wrap
	 * @param bc the context of the bundle that registers the proxy; the proxy class is defined by
	 * the class loader of <code>type</code>
	 * @return the proxy
	 */
	@SuppressWarnings({ "unchecked", "removal" })
	public static <T> T wrap(Class<T> type, T target, AccessControlContext context, BundleContext bc) {
		SecurityDelegate handler = new SecurityDelegate(target,
				context != null ? context : AccessController.getContext());
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			return PrivilegedRunner.doPrivileged(context, this, 0, method, args, null, null);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}

	public Object dispatchPrivileged(int type, Object method, Object args, Object o3, Object o4)
			throws Exception {
		return ((Method) method).invoke(target, (Object[]) args);
	}
}
