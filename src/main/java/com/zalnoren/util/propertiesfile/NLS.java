package com.zalnoren.util.propertiesfile;

/**
 * The base class of the message classes. Messages are constants that may hold the arguments
 * {0}, {1} and so on.
 */
public abstract class NLS {

	protected NLS() {
	}

	/**
	 * Fills the arguments of a message.
	 * @param message the message, e.g. "Parallel/recursive measurement for {0} ignored!"
	 * @param args the values of {0}, {1} ...
	 * @return the message with each {n} replaced by the text of args[n]
	 */
	public static String fmt(String message, Object... args) {
		String ret = message;
		for (int i = 0; i < args.length; i++) {
			ret = ret.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return ret;
	}
}
