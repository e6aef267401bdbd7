/*
 * Runs shell commands through TerminalMonitoredProcess and checks, through what
 * DefaultTerminalMonitoredProcessCallback records, that stdout and stderr lines arrive separately
 * and that write returns the answer line. It also checks that waitFor and destroy give exit
 * values, and that a child ignoring the terminate signal is reported as hung. A last case traces
 * readLine over mixed line ends. The tests need "sh" on the path.
 */
package com.zalnoren.util.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class TerminalMonitoredProcessTest {

	@Test
	public void linesReachTheCallbackAndWriteGetsTheAnswer() throws Exception {
		DefaultTerminalMonitoredProcessCallback cb = new DefaultTerminalMonitoredProcessCallback();
		TerminalMonitoredProcess p = new TerminalMonitoredProcess(new String[] { "sh", "-c",
				"echo ready; echo oops >&2; while read x; do echo got $x; echo more; echo end; done" }, 20, false, cb);
		p.skipLines(1000);
		// write sends the line and returns the first line printed after it, "got hi".
		assertEquals("got hi", p.write("hi\n", 3000));
		// The lines after the response are not held back for the writer, who has already gone.
		p.skipLines(500);
		assertEquals("end", cb.getOutLines().get(cb.getOutLines().size() - 1));
		long start = System.currentTimeMillis();
		p.destroy(2000);
		// destroy is given 2000 but must come back well within 1500 ms.
		assertTrue(System.currentTimeMillis() - start < 1500);
		assertTrue(cb.isClosed());
		assertEquals("ready", cb.getOutLines().get(0));
		assertEquals("oops", cb.getErrLines().get(0));
		assertTrue(cb.getOutLines().contains("got hi"));
	}

	@Test
	public void waitForGivesTheExitValue() throws Exception {
		DefaultTerminalMonitoredProcessCallback cb = new DefaultTerminalMonitoredProcessCallback();
		TerminalMonitoredProcess p = new TerminalMonitoredProcess(new String[] { "sh", "-c", "echo bye; exit 3" }, 20, false, cb);
		assertEquals(3, p.waitFor(5000));
		assertEquals("bye", cb.getOutLines().get(0));
		assertTrue(cb.isClosed());
	}

	@Test
	public void aChildThatOutlivesDestroyIsReportedAsHanged() throws Exception {
		DefaultTerminalMonitoredProcessCallback cb = new DefaultTerminalMonitoredProcessCallback();
		TerminalMonitoredProcess p = new TerminalMonitoredProcess(new String[] { "sh", "-c",
				"trap '' TERM; echo ready; sleep 3" }, 20, false, cb);
		// Waiting for "ready" ensures the trap is installed before destroy sends the signal.
		while (cb.getOutLines().isEmpty()) {
			Thread.sleep(10);
		}
		// When the child outlives the 300 wait, destroy returns Integer.MIN_VALUE and the callback
		// records a hang.
		assertEquals(Integer.MIN_VALUE, p.destroy(300));
		assertTrue(cb.isCloseHanged());
		assertEquals("TerminalMonitoredProcess[name=sh, running=false]", p.toString());
		// The test kills the surviving child through the process field directly.
		p.process.destroyForcibly();
	}

	@Test
	public void destroyWaitsForAChildThatEndsOnTerm() throws Exception {
		DefaultTerminalMonitoredProcessCallback cb = new DefaultTerminalMonitoredProcessCallback();
		// exec replaces the shell with sleep, so the signal reaches sleep itself.
		TerminalMonitoredProcess p = new TerminalMonitoredProcess(new String[] { "sh", "-c", "exec sleep 30" }, 20, false, cb);
		Thread.sleep(200);
		long start = System.currentTimeMillis();
		// The test expects 143 for a sleep ended by the terminate signal, returned without using
		// the full 2000 wait.
		assertEquals(143, p.destroy(2000));
		assertTrue(System.currentTimeMillis() - start < 1500);
		assertTrue(cb.isClosed());
		assertFalse(cb.isCloseHanged());
	}

	@Test
	public void readLineTakesEachLineEndOnce() throws Exception {
		// "\r\n" and "\n\r" each end one line, "\r\r" ends two and so yields "c" then "", "d" ends
		// at end of stream, and a further read gives "".
		ByteArrayInputStream in = new ByteArrayInputStream("a\r\nb\n\rc\r\rd".getBytes());
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		assertEquals("a", TerminalMonitoredProcess.readLine(in, buf));
		assertEquals("b", TerminalMonitoredProcess.readLine(in, buf));
		assertEquals("c", TerminalMonitoredProcess.readLine(in, buf));
		assertEquals("", TerminalMonitoredProcess.readLine(in, buf));
		assertEquals("d", TerminalMonitoredProcess.readLine(in, buf));
		assertEquals("", TerminalMonitoredProcess.readLine(in, buf));
	}
}
