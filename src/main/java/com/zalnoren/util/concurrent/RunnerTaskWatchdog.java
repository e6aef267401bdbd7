package com.zalnoren.util.concurrent;

import java.util.TimerTask;
import java.util.concurrent.Future;

class RunnerTaskWatchdog extends TimerTask {
  private final Future<?> future;
  private final RunnerTask task;
  private final AsyncUtil asyncUtil;

  RunnerTaskWatchdog(AsyncUtil asyncUtil, Future<?> future, RunnerTask task) {
    this.asyncUtil = asyncUtil;
    this.future = future;
    this.task = task;
  }

  public void run() {
    // A task that completed or was cancelled just before this fired is left alone.
    if (!future.isDone()
        && !future.isCancelled()) {

      // This interrupts the worker, then rebuilds the pool and resubmits waiting tasks.
      future.cancel(true);
      asyncUtil.taskHangedResetAll(task);
    }
  }
}
