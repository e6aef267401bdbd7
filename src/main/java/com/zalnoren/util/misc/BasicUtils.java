package com.zalnoren.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Basic helpers.
 */
public final class BasicUtils {

	private BasicUtils() {
	}

	/**
	 * Returns the stack trace of a throwable as text.
	 * @param t the throwable
	 * @return the text that printStackTrace would print
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
