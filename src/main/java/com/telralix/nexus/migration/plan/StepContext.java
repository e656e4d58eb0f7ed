package com.telralix.nexus.migration.plan;

import java.util.concurrent.Callable;

import static com.google.common.base.Preconditions.checkState;

/**
 * The context of the step that runs on this thread.
 */
public final class StepContext
{
  private static final ThreadLocal<StepContext> CURRENT = new ThreadLocal<>();

  private final Step step;

  private StepContext(final Step step) {
    this.step = step;
  }

  public static StepContext getCurrent() {
    StepContext context = CURRENT.get();
    checkState(context != null, "No step runs on this thread");
    return context;
  }

  /**
   * Writes the message to the log with the step's name, and keeps it on the step.
   */
  public void log(final String message) {
    step.logLine(message);
  }

  static void run(final Step step, final Callable<Void> work) throws Exception {
    StepContext outer = CURRENT.get();
    CURRENT.set(new StepContext(step));
    try {
      work.call();
    }
    finally {
      CURRENT.set(outer);
    }
  }
}
