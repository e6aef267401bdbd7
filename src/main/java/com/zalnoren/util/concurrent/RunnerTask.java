/*
 * Wraps a caller's task so AsyncUtil is told when each run starts and ends, which is what arms and
 * cancels that run's watchdog.
 */
package com.zalnoren.util.concurrent;

class RunnerTask implements Runnable {
  private final AsyncUtil asyncUtil;
  private final Runnable task;
  private volatile boolean isFinished = false;
  private boolean terminateIfHanged;

  RunnerTask(AsyncUtil asyncUtil, Runnable task, boolean terminateIfHanged) {
    this.asyncUtil = asyncUtil;
    this.task = task;
    this.terminateIfHanged = terminateIfHanged;
  }

  public void run() {
    asyncUtil.taskStarted(this);

    try {
      task.run();
    } finally {
      // In finally so that a task that throws is still reported finished.
      asyncUtil.taskFinished(this);
    }
  }

  boolean isFinished() {
    return isFinished;
  }

  void markAsFinished() {
    isFinished = true;
  }

  Runnable getTask() {
    return task;
  }

  boolean terminateIfHanged() {
    return terminateIfHanged;
  }
}
