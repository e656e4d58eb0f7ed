// Stand-in for the host's search event handler: only records whether it processes events.
package org.sonatype.nexus.repository.content.search;

public class SearchEventHandler
{
  private volatile boolean processEvents = true;

  public void setProcessEvents(final boolean processEvents) {
    this.processEvents = processEvents;
  }
}
