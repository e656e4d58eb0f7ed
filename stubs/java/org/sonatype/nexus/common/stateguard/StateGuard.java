// Stand-in for the host's state guard: holds a named state, checks and moves it.
package org.sonatype.nexus.common.stateguard;

import java.util.Arrays;

import org.slf4j.Logger;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public class StateGuard
{
  private final Logger log;

  private final String failure;

  private String current;

  private StateGuard(final Logger log, final String initial, final String failure) {
    this.log = checkNotNull(log);
    this.current = checkNotNull(initial);
    this.failure = checkNotNull(failure);
  }

  public synchronized String getCurrent() {
    return current;
  }

  public synchronized void ensure(final String... allowed) {
    checkState(Arrays.asList(allowed).contains(current), "Invalid state: %s; allowed: %s", current,
        Arrays.toString(allowed));
  }

  public synchronized void transition(final String to) {
    log.debug("State transition: {} -> {}", current, to);
    current = to;
  }

  public void fail() {
    transition(failure);
  }

  public static class Builder
  {
    private Logger logger;

    private String initial;

    private String failure;

    public Builder logger(final Logger logger) {
      this.logger = logger;
      return this;
    }

    public Builder initial(final String initial) {
      this.initial = initial;
      return this;
    }

    public Builder failure(final String failure) {
      this.failure = failure;
      return this;
    }

    public StateGuard create() {
      return new StateGuard(logger, initial, failure);
    }
  }
}
