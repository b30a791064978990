package com.lorletix.assistant.api.voicesdk.core;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Holds a connection's outbound runnables until the service is ready, then runs them once, in the
 * order given. Safe across threads: a runnable may be handed in from a timer thread.
 */
public class SafeServiceExecutor {
  private final Queue<Runnable> mPending = new ArrayDeque<>();
  private boolean mIsReady = false;

  /**
   * Runs the runnable at once when ready; otherwise holds it until {@link #setReady(boolean)}.
   * @param runnable action to execute on service ready.
   */
  public synchronized void safeExecute(Runnable runnable) {
    if (mIsReady) {
      runnable.run();
    } else {
      mPending.add(runnable);
    }
  }

  /**
   * Marks the service ready, running every held runnable, or not ready, holding later ones.
   * @param ready whether the service can take messages.
   */
  public synchronized void setReady(boolean ready) {
    mIsReady = ready;
    while (mIsReady && !mPending.isEmpty()) {
      mPending.poll().run();
    }
  }

  public synchronized boolean isReady() {
    return mIsReady;
  }
}
