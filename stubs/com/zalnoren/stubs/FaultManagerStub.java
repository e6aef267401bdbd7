/*
 * Stand-in for the FaultManager service of the original platform's framework, which Felix does
 * not have. It records the faults it receives; tests register it where the code under test
 * needs it.
 */
package com.zalnoren.stubs;

import com.zalnoren.mbs.framework.fm.FaultManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FaultManagerStub implements FaultManager {

	/** The faults received, as "action: message". */
	public final List<String> faults = new CopyOnWriteArrayList<String>();

	public void fault(int action, String message) {
		faults.add(action + ": " + message);
	}
}
