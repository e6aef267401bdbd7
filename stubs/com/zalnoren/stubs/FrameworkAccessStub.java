/*
 * Stand-in for the FrameworkAccess service of the original platform's framework, which Felix does
 * not have. It records what it receives; tests register it where the code under test needs it.
 */
package com.zalnoren.stubs;

import com.zalnoren.mbs.framework.access.FrameworkAccess;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FrameworkAccessStub implements FrameworkAccess {

	/** The messages logged, each prefixed with "ERROR " when logged as an error. */
	public final List<String> logged = new CopyOnWriteArrayList<String>();
	/** The modules triggered. */
	public final List<String> triggered = new CopyOnWriteArrayList<String>();

	public void log(String message, boolean error) {
		logged.add(error ? "ERROR " + message : message);
	}

	public void trigger(String module) {
		triggered.add(module);
	}
}
