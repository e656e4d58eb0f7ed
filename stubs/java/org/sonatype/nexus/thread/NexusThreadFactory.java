// Stand-in for the host's named thread factory; its threads are daemons.
package org.sonatype.nexus.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NexusThreadFactory
    implements ThreadFactory
{
  private final AtomicInteger counter = new AtomicInteger();

  private final String prefix;

  public NexusThreadFactory(final String namePrefix, final String groupName) {
    this.prefix = groupName + "-" + namePrefix + "-";
  }

  @Override
  public Thread newThread(final Runnable runnable) {
    Thread thread = new Thread(runnable, prefix + counter.incrementAndGet());
    thread.setDaemon(true);
    return thread;
  }
}
