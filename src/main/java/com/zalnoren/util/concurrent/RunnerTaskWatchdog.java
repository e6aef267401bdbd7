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

      // The pool is rebuilt and the waiting tasks resubmitted before the worker is interrupted, so
      // the old worker cannot take a waiting task that is then run twice.
      asyncUtil.taskHangedResetAll(task);
      future.cancel(true);
    }
  }
}
