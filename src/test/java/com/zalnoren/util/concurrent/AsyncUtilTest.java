/*
 * Exercises AsyncUtil's task queue with tasks that sleep far longer than any wait here. A hung
 * task must reach the callback given to the constructor while the tasks queued behind it still run
 * in order. Tasks still queued at close must not run after a reopen. A hang of a task submitted
 * with a second argument of true must close the utility. Each test records finished tasks in a
 * shared list and waits on a latch that its last task counts down.
 */
package com.zalnoren.util.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AsyncUtilTest {

	/**
	 * Tasks append from pool threads while the test thread reads the list, so it is a
	 * copy-on-write list.
	 */
	private final List<String> ran = new CopyOnWriteArrayList<String>();
	/**
	 * Receives whatever the utility hands to its hang callback, through the hanged::add reference
	 * passed to each constructor.
	 */
	private final List<Runnable> hanged = new CopyOnWriteArrayList<Runnable>();
	private final CountDownLatch done = new CountDownLatch(1);

	/**
	 * Builds a task that sleeps ten seconds unless interrupted, which is longer than every wait in
	 * these tests.
	 */
	private Runnable hang() {
		return () -> {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				// the hung thread ends on its own, unordered with the new pool
			}
		};
	}

	@Test
	public void hangedTaskIsHandedOverAndTheWaitingTasksStillRun() throws Exception {
		AsyncUtil async = new AsyncUtil(300, 0, hanged::add);
		async.open();
		// Keeping this instance lets the test check by identity that the callback got exactly this
		// task.
		Runnable stuck = hang();
		async.executeAsyncTask(() -> ran.add("a"));
		async.executeAsyncTask(stuck);
		async.executeAsyncTask(() -> ran.add("b"));
		async.executeAsyncTask(() -> {
			ran.add("c");
			done.countDown();
		});
		// If the hung task blocked the queue, "c" would never run and the five-second wait would
		// return false.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(1, hanged.size());
		assertSame(stuck, hanged.get(0));
		assertEquals(List.of("a", "b", "c"), ran);
		async.close();
	}

	@Test
	public void tasksDroppedByCloseDoNotRunAfterReopening() throws Exception {
		AsyncUtil async = new AsyncUtil(300, 0, hanged::add);
		async.open();
		async.executeAsyncTask(hang());
		async.executeAsyncTask(() -> ran.add("old"));
		// Closing while the hung task runs leaves "old" still queued; it must be dropped rather
		// than carried over to the reopened utility.
		async.close();
		async.open();
		async.executeAsyncTask(hang());
		async.executeAsyncTask(() -> {
			ran.add("new");
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertFalse(ran.toString(), ran.contains("old"));
		async.close();
	}

	@Test
	public void terminateIfHangedClosesTheUtility() throws Exception {
		AsyncUtil async = new AsyncUtil(200, 0, hanged::add);
		async.open();
		async.executeAsyncTask(hang(), true);
		// Polls up to 50 times at 100 ms, about five seconds, for the utility to close itself
		// after the hang.
		for (int i = 0; i < 50 && async.isOpen(); i++) {
			Thread.sleep(100);
		}
		assertFalse(async.isOpen());
		assertEquals(1, hanged.size());
		// A closed utility rejects tasks with IllegalStateException: returning passes the test,
		// and falling through throws the AssertionError below.
		try {
			async.executeAsyncTask(() -> ran.add("x"));
		} catch (IllegalStateException expected) {
			return;
		}
		throw new AssertionError("executed while closed");
	}
}
