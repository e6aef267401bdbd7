package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

/**
 * Reads properties from a bundle context, or from the system properties when there is no context.
 */
public final class PropertyUtils {

	private PropertyUtils() {
	}

	/**
	 * Returns a property.
	 * @param context the bundle context, or null for the system properties
	 * @param key the property key
	 * @param def the value returned when the property is not set
	 * @return the property value or <code>def</code>
	 */
	public static String getProperty(BundleContext context, String key, String def) {
		String value = context != null ? context.getProperty(key) : System.getProperty(key);
		return value != null ? value : def;
	}

	/**
	 * Returns a boolean property.
	 * @param context the bundle context, or null for the system properties
	 * @param key the property key
	 * @return TRUE when the property is "true" in any case, FALSE for another value, or
	 * <code>null</code> when the property is not set
	 */
	public static Boolean getBoolean(BundleContext context, String key) {
		String value = getProperty(context, key, null);
		return value != null ? Boolean.valueOf(value) : null;
	}
}
