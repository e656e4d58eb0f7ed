// Stand-in for the host's browse-node event handler: only records whether it is paused.
package org.sonatype.nexus.repository.browse.node;

public class BrowseNodeEventHandler
{
  private volatile boolean paused;

  public void pauseEventProcessing() {
    paused = true;
  }

  public void resumeEventProcessing() {
    paused = false;
  }
}
