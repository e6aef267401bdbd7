/*
 * Creates the pool threads for AsyncUtil, either through a delegate factory or under the stored
 * name, inside a privileged block run with the stored access control context. The setters and
 * newThread share one monitor, so a change applies to the next thread created.
 */
package com.zalnoren.util.concurrent;

import com.zalnoren.util.common.ThreadUtils;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ThreadFactory;

class TFactory implements ThreadFactory {
  private String name;
  private AccessControlContext context;
  private ThreadFactory delegate;

  TFactory(String name) {
    this.name = name;
  }

  TFactory(ThreadFactory delegate) {
    this.delegate = delegate;
  }

  synchronized void setAccessControlContext(AccessControlContext context) {
    this.context = context;
  }

  synchronized void setName(String name) {
    this.name = name;
  }

  synchronized void setDelegate(ThreadFactory delegate) {
    this.delegate = delegate;
  }

  public synchronized Thread newThread(final Runnable r) {
    return AccessController.doPrivileged(
        new PrivilegedAction<Thread>() {
          public Thread run() {
            // A delegate, once set, takes precedence over the name.
            if (delegate != null) {
              return delegate.newThread(r);
            } else {
              return ThreadUtils.createThread(null, r, name);
            }
          }
        },
        context);
  }
}
