package com.zalnoren.mbs.framework.fm;

/**
 * A service of the platform's framework that takes faults and acts on them.
 */
public interface FaultManager {

	/**
	 * Reports a fault.
	 * @param action the action asked for: 0 log, 1 framework restart, 2 clean framework restart,
	 * 3 OS restart, 4 clean OS restart
	 * @param message the fault message
	 */
	void fault(int action, String message);
}
