package com.zalnoren.util.concurrent;

import org.osgi.annotation.versioning.ConsumerType;

/** Handles runner tasks which are exceeded the given timeout. */
@ConsumerType
public interface HangedTaskHandler {
  /** @param hangedTask the hangedTask which is exceeded the time of execution. */
  void hanged(Runnable hangedTask);
}
