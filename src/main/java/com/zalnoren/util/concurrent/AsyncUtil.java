package com.zalnoren.util.concurrent;

import com.zalnoren.util.time.Time;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convenient mechanism for executing tasks asynchronously while detecting tasks execution
 * timeout.<br>
 */
public class AsyncUtil {
  // the default keep alive time for timer 1 minute
  private static final long DEFAULT_TIMER_KEEP_ALIVE_TIME = 1000 * 60;

  /**
   * The timer is created lazily by acquireTimer. CancelTimerTask discards it after an idle period.
   */
  private Timer timer;
  private ExecutorService executor;
  private boolean isOpen = false;
  /**
   * A tracked task sits in one of the three maps below. A submitted task whose watchdog is not yet
   * scheduled is in nonStartedTasks, or in startedTasksNotActive if it started before its future
   * was recorded. A task with a scheduled watchdog is in activeWatchdogs.
   */
  private final Map<RunnerTask, TimerTask> activeWatchdogs = new LinkedHashMap<>();
  private final Map<RunnerTask, Future<?>> nonStartedTasks = new LinkedHashMap<>();
  private final Map<RunnerTask, Boolean> startedTasksNotActive = new LinkedHashMap<>();
  /**
   * The lock must be reentrant. taskHangedResetAll calls close() and addFuture while it already
   * holds the lock.
   */
  private final Lock executorLock = new ReentrantLock();
  private final long timeout;
  private final long keepAliveTime;
  private final HangedTaskHandler hangedTaskHandler;
  private final TFactory tFactory;
  private static final Logger LOGGER = LoggerFactory.getLogger(AsyncUtil.class.getName());
  private long lastTaskCompleted;
  private TimerTask cancelTask;

  /**
   * Create AsyncUtil with given timeout.
   *
   * @param timeout max time an runner task can be active.
   */
  public AsyncUtil(long timeout) {
    // A keepAliveTime of 0 lets the worker thread exit as soon as the queue is empty. The idle
    // timer then uses the one-minute default.
    this(timeout, 0, null, null);
  }

  /**
   * Create AsyncUtil with given timeout and keepAliveTime
   *
   * @param timeout max time an runner task can be active.
   * @param keepAliveTime the keep alive time of the executor when there are no waiting tasks.
   */
  public AsyncUtil(long timeout, long keepAliveTime) {
    this(timeout, keepAliveTime, null, null);
  }

  /**
   * Create AsyncUtil with given timeout, keepAliveTime and {@link HangedTaskHandler}.
   *
   * @param timeout max time an runner task can be active.
   * @param keepAliveTime the keep alive time of the executor when there are no waiting tasks.
   * @param hangedTaskHandler handles the tasks threads when they are hanged.
   */
  public AsyncUtil(long timeout, long keepAliveTime, HangedTaskHandler hangedTaskHandler) {
    this(timeout, keepAliveTime, hangedTaskHandler, null);
  }

  /**
   * Create AsyncUtil with given timeout, keepAliveTime and {@link HangedTaskHandler} and {@link
   * ThreadFactory}.
   *
   * @param timeout max time an runner task can be active.
   * @param keepAliveTime the keep alive time of the executor when there are no waiting tasks.
   * @param hangedTaskHandler handles the tasks threads when they are hanged.
   * @param threadFactory the threadFactory to create the threads.
   */
  public AsyncUtil(
      long timeout, long keepAliveTime, HangedTaskHandler hangedTaskHandler, ThreadFactory threadFactory) {
    // The timeout becomes the Timer delay of every watchdog, so it must be positive.
    if (timeout <= 0) {
      throw new IllegalArgumentException("Timeout must be a positive number");
    }
    if (keepAliveTime < 0) {
      throw new IllegalArgumentException("Keep alive time must not be a negative number");
    }

    this.timeout = timeout;
    this.hangedTaskHandler = hangedTaskHandler;
    this.keepAliveTime = keepAliveTime;
    this.tFactory =
        threadFactory != null
            ? new TFactory(threadFactory)
            : new TFactory("Async Util Thread");
    // Pool threads are created with the constructing thread's access control context unless
    // setThreadAccessControlContext replaces it.
    tFactory.setAccessControlContext(AccessController.getContext());
  }

  /**
   * Opens the AsyncUtil making it available for executing asynchronous tasks. Running tasks can not
   * been restarted. Can be called safely if AsyncUtil is already open.
   */
  public void open() {
    executorLock.lock();
    try {
      if (isOpen) return;

      // Core size 0 with a maximum of 1 and an unbounded queue means one thread at most. Tasks run
      // one at a time in submission order.
      executor =
          new ThreadPoolExecutor(
              0,
              1,
              keepAliveTime,
              TimeUnit.MILLISECONDS,
              new LinkedBlockingQueue<Runnable>(),
              tFactory);

      isOpen = true;
    } finally {
      executorLock.unlock();
    }
  }

  /** Whether the utility is open. */
  public boolean isOpen() {
    return isOpen;
  }

  /**
   * Sets the context with which all threads in the internal pool will run. Can be null and then the
   * context of the invoking thread would be used.
   *
   * @param context
   */
  public void setThreadAccessControlContext(AccessControlContext context) {
    // A null context means the caller's context is used.
    if (context == null) {
      context = AccessController.getContext();
    }

    if (tFactory != null) {
      tFactory.setAccessControlContext(context);
    }
  }

  /**
   * Changes the name of the threads in the internal pool executing the tasks.
   *
   * <p>If <code>threadName</code> name is null then the default name for the new thread will be
   * generated.
   *
   * @param threadName thread name; may be null
   */
  public void setThreadName(String threadName) {
    tFactory.setName(threadName);
  }

  /**
   * Sets a threadFactory which will be used for creating threads in the executor. If setted,
   * functionality of {@link AsyncUtil#setThreadName(String)} is ignored.
   *
   * @param threadFactory
   */
  public void setThreadFactory(ThreadFactory threadFactory) {
    // Once set, the delegate takes precedence over the thread name.
    tFactory.setDelegate(threadFactory);
  }

  /**
   * Would ever return true.
   *
   * @return true.
   * @deprecated
   */
  @Deprecated
  public synchronized boolean isSupported() {
    return true;
  }

  /**
   * Executes non termination asynchronous task. Method will return <code>false</code> if the task
   * is continuously running and in the same time the Async support is closed.<br>
   * The task will be executed in a separate thread.
   *
   * <p><b>Warning:</b> no guarantee for garbage collection and this must be taken into account
   * before attempting to link permanently the runnable task.
   *
   * @param task the runnable task to be executed.
   * @return <code>true</code> if it was possible to execute the task, otherwise <code>false</code>.
   * @throws IllegalArgumentException
   * @throws IllegalStateException
   * @see {@link AsyncUtil#executeAsyncTask(Runnable, boolean)}
   */
  public boolean executeAsyncTask(Runnable task) {
    return this.executeAsyncTask(task, false);
  }

  /**
   * <p>Executes non termination asynchronous task. Method will return <code>false</code> if the task
   * is continuously running and in the same time the Async support is closed. <br>The task will be
   * executed in a separate thread. </p>
   *
   * <p>If the task timeouts or {@link HangedTaskHandler#hanged(Runnable)} is not implemented, then
   * the past tasks will continue running in the thread, that should be terminated due to exceeded
   * timeout and on the start of the next task it's execution will be continued. </p>
   *
   * <p><b>Warning:</b> no guarantee for garbage collection and this must be taken into account
   * before attempting to link permanently the runnable task.</p>
   *
   * @param task the runnable task to be executed.
   * @return <code>true</code> if it was possible to execute the task, otherwise <code>false</code>.
   * @throws IllegalArgumentException
   * @throws IllegalStateException
   * @see {@link AsyncUtil#executeAsyncTask(Runnable)}
   */
  public boolean executeAsyncTask(Runnable task, boolean terminateIfHanged) {
    if (task == null) {
      throw new IllegalArgumentException("Task is null!");
    }
    executorLock.lock();
    try {
      // Submitting while closed throws instead of returning false. False is reserved for rejection
      // by the executor.
      if (!isOpen) {
        throw new IllegalStateException("Async util is not open");
      }

      RunnerTask wrapper = new RunnerTask(this, task, terminateIfHanged);
      try {
        // The task may already be running, or even finished, before submit returns. addFuture
        // handles both cases.
        addFuture(wrapper, executor.submit(wrapper));
      } catch (RejectedExecutionException re) {
        LOGGER.error(String.format("Rejected execution of asynchronous task %s", task), re);
        return false;
      }
    } finally {
      executorLock.unlock();
    }
    return true;
  }

  /**
   * Closes the utility. All running tasks will be stopped.
   *
   * <p>Can be called safely if the utility is already closed. The later started tasks after closing
   * the async util will be ignored.
   */
  public void close() {
    executorLock.lock();
    try {
      if (!isOpen) {
        return;
      }
      isOpen = false;

      // Cancelling the timer also discards every pending watchdog, so none can fire after close.
      if (cancelTask != null) {
        cancelTask.cancel();
        cancelTask = null;
      }

      if (timer != null) {
        timer.cancel();
        timer = null;
      }

      // shutdownNow interrupts the running task and drops queued ones. Under a security manager it
      // needs thread-modify permission.
      AccessController.doPrivileged(
          new PrivilegedAction<Object>() {
            public Object run() {
              executor.shutdownNow();
              return null;
            }
          });
      // The dropped tasks are forgotten, so a watchdog after a later open() never resubmits them.
      activeWatchdogs.clear();
      nonStartedTasks.clear();
      startedTasksNotActive.clear();
    } finally {
      executorLock.unlock();
    }
  }

  private void addFuture(RunnerTask r, Future<?> f) {
    executorLock.lock();
    try {
      // A finished task needs no watchdog, and nothing is tracked once closed.
      if (r.isFinished() || !isOpen) {
        // the current thread has finished its work already
        return;
      }

      // The task started before its future was known, so its watchdog is scheduled here instead of
      // in taskStarted.
      if (startedTasksNotActive.remove(r) != null) {
        RunnerTaskWatchdog wd = new RunnerTaskWatchdog(this, f, r);
        activeWatchdogs.put(r, wd);
        acquireTimer().schedule(wd, timeout);
      } else {
        nonStartedTasks.put(r, f);
      }
    } finally {
      executorLock.unlock();
    }
  }

  void taskStarted(RunnerTask r) {
    executorLock.lock();
    try {
      if (!isOpen) {
        // no new tasks are allowed -> return
        return;
      }

      Future<?> f = nonStartedTasks.remove(r);
      if (f == null) {
        // submitted future is still not totally available -> postpone the scheduling
        startedTasksNotActive.put(r, Boolean.TRUE);
      } else {
        RunnerTaskWatchdog wd = new RunnerTaskWatchdog(this, f, r);
        activeWatchdogs.put(r, wd);
        acquireTimer().schedule(wd, timeout);
      }
    } finally {
      executorLock.unlock();
    }
  }

  void taskFinished(RunnerTask r) {
    executorLock.lock();
    try {
      // Completion restarts the idle countdown that CancelTimerTask checks.
      lastTaskCompleted = Time.getTick();
      // The task is marked finished under the lock, so a later addFuture for it returns without
      // scheduling.
      r.markAsFinished();
      TimerTask wdTask = activeWatchdogs.remove(r);
      if (wdTask != null) {
        wdTask.cancel();
      }
    } finally {
      executorLock.unlock();
    }
  }

  void taskHangedResetAll(RunnerTask hanged) {
    executorLock.lock();
    try {
      // A task that finished before the lock was taken did not hang.
      if (!isOpen || hanged.isFinished()) {
        return;
      }

      lastTaskCompleted = Time.getTick();

      if (hangedTaskHandler != null) {
        hangedTaskHandler.hanged(hanged.getTask());
      }

      // close() can be called while holding the lock because the lock is reentrant.
      if (hanged.terminateIfHanged()) {
        // terminate the utility and return
        close();
        return;
      }

      AccessController.doPrivileged(
          new PrivilegedAction<Object>() {
            public Object run() {
              // The old pool drops its queue, whose tasks are resubmitted below. Its hung thread
              // cannot be forced to stop and is left to end on its own.
              executor.shutdownNow();
              return null;
            }
          });

      // Core size 1 here, unlike open(), keeps the replacement worker alive after its queue
      // empties.
      executor =
          new ThreadPoolExecutor(
              1,
              1,
              keepAliveTime,
              TimeUnit.MILLISECONDS,
              new LinkedBlockingQueue<Runnable>(),
              tFactory);

      // The hung task is removed so it is not resubmitted.
      nonStartedTasks.remove(hanged);
      startedTasksNotActive.remove(hanged);

      // Waiting tasks are collected before the maps are cleared, because addFuture writes back
      // into them. LinkedHashMap keeps their submission order.
      List<RunnerTask> current = new ArrayList<RunnerTask>(nonStartedTasks.keySet());
      current.addAll(startedTasksNotActive.keySet());

      activeWatchdogs.clear();
      nonStartedTasks.clear();
      startedTasksNotActive.clear();

      for (RunnerTask r : current) {
        // resubmit all waiting tasks
        addFuture(r, executor.submit(r));
      }
    } finally {
      executorLock.unlock();
    }
  }

  /**
   * Callers must hold executorLock. The idle check runs every keepAliveTime milliseconds, or every
   * 60000 when keepAliveTime is 0.
   */
  private Timer acquireTimer() {
    if (timer == null) {
      timer = new Timer();
      long timeout =
          (keepAliveTime > 0) ? keepAliveTime : DEFAULT_TIMER_KEEP_ALIVE_TIME;
      // This reset keeps a fresh timer from being cancelled on its first check.
      lastTaskCompleted = Time.getTick();
      timer.schedule(cancelTask = new CancelTimerTask(), timeout, timeout);
    }

    return timer;
  }

  private class CancelTimerTask extends TimerTask {
    public void run() {
      executorLock.lock();
      long timeout =
          (keepAliveTime > 0) ? keepAliveTime : DEFAULT_TIMER_KEEP_ALIVE_TIME;
      try {
        // close() may already have discarded the timer while this run waited for the lock.
        if (timer == null) {
          return;
        }

        // The timer is dropped only when nothing is tracked and more than one period has passed
        // since the last completion. With a 60000 period and the last completion at tick 1000, a
        // check at tick 61001 or later drops it.
        if (activeWatchdogs.isEmpty()
            && startedTasksNotActive.isEmpty()
            && nonStartedTasks.isEmpty()
            && (Time.getTick() - lastTaskCompleted) > timeout) {

          timer.purge();
          timer.cancel();
          timer = null;
        }
      } finally {
        executorLock.unlock();
      }
    }
  }
}
