// Stand-in for the host's lifecycle base class: start/stop call doStart/doStop.
package org.sonatype.goodies.lifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LifecycleSupport
{
  protected final Logger log = createLogger();

  protected Logger createLogger() {
    return LoggerFactory.getLogger(getClass());
  }

  /**
   * Calls doStart on every call and keeps no lifecycle state, unlike the host's class, which
   * tracks whether it has started or stopped.
   */
  public void start() throws Exception {
    doStart();
  }

  public void stop() throws Exception {
    doStop();
  }

  protected void doStart() throws Exception {
  }

  protected void doStop() throws Exception {
  }
}
