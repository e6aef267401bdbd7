package com.zalnoren.mbs.framework.access;

/**
 * A service of the platform's framework that takes measurement reports and triggers.
 */
public interface FrameworkAccess {

	/**
	 * Logs a message in the framework's own log.
	 * @param message the message
	 * @param error whether the message reports an error
	 */
	void log(String message, boolean error);

	/**
	 * Triggers the framework's handling of a module.
	 * @param module the module name
	 */
	void trigger(String module);
}
