/*
 * Carries the sync status sent to the UI: the process-changes step's state, whether changes may
 * continue (waiting or forced) and whether the repository scan is complete (COMPLETED or forced).
 */
package com.telralix.nexus.migration.ui;

public class SyncStatusXO {

  private String state;

  private boolean waitingForChanges;

  private boolean scanComplete;

  /**
   * Values are stored as given; AssistantComponent.syncStatus has already applied the
   * force-continue override to both flags.
   */
  public SyncStatusXO(final String state, final boolean waitingForChanges, final boolean scanComplete) {
    this.state = state;
    this.waitingForChanges = waitingForChanges;
    this.scanComplete = scanComplete;
  }

  public String getState() {
    return state;
  }

  public void setState(final String state) {
    this.state = state;
  }

  public boolean isWaitingForChanges() {
    return waitingForChanges;
  }

  public void setWaitingForChanges(final boolean waitingForChanges) {
    this.waitingForChanges = waitingForChanges;
  }

  public boolean isScanComplete() {
    return scanComplete;
  }

  public void setScanComplete(final boolean scanComplete) {
    this.scanComplete = scanComplete;
  }

  @Override
  public String toString() {
    return "SyncStatusXO{" +
        "state='" + state + '\'' +
        ", waitingForChanges=" + waitingForChanges +
        ", scanComplete=" + scanComplete +
        '}';
  }
}
