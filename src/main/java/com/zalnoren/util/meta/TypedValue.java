package com.zalnoren.util.meta;

import org.osgi.framework.Version;

/**
 * Conversions of typed values given as text.
 */
public final class TypedValue {

	private TypedValue() {
	}

	/**
	 * Parses a version.
	 * @param value the version text, such as "1.2.3.qualifier"
	 * @return the version
	 * @throws IllegalArgumentException if the text is not a valid version
	 */
	public static Version getVersion(String value) {
		return new Version(value.trim());
	}
}
