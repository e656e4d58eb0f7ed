package com.telralix.nexus.migration.firewall;

import org.sonatype.nexus.repository.Repository;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A request to clone a repository's IQ violation history. A new request is ready at once; after each transition
 * it is held back for a delay, which starts at the initial delay and doubles up to the maximum on each pass that
 * leaves the status as it was.
 */
public class FirewallCloneRequest
{
  public enum Status
  {
    BEGIN, REQUESTED, RUNNING, COMPLETED, FAILED, IO_ERROR_CLONING, IO_ERROR_POLLING
  }

  private final Repository repository;

  private final Status status;

  private final String message;

  private final int initialDelayMillis;

  private final int maximumDelayMillis;

  private final int delayMillis;

  private final long readyAt;

  private final boolean changed;

  public FirewallCloneRequest(
      final Repository repository,
      final Status status,
      final int initialDelayMillis,
      final int maximumDelayMillis)
  {
    this(repository, status, "", initialDelayMillis, maximumDelayMillis, initialDelayMillis,
        System.currentTimeMillis(), false);
  }

  private FirewallCloneRequest(
      final Repository repository,
      final Status status,
      final String message,
      final int initialDelayMillis,
      final int maximumDelayMillis,
      final int delayMillis,
      final long readyAt,
      final boolean changed)
  {
    this.repository = checkNotNull(repository);
    this.status = checkNotNull(status);
    this.message = message;
    this.initialDelayMillis = initialDelayMillis;
    this.maximumDelayMillis = maximumDelayMillis;
    this.delayMillis = delayMillis;
    this.readyAt = readyAt;
    this.changed = changed;
  }

  public Repository getRepository() {
    return repository;
  }

  public Status getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }

  public boolean isReady() {
    return System.currentTimeMillis() >= readyAt;
  }

  /**
   * Whether the transition that made this request changed the status.
   */
  public boolean isChanged() {
    return changed;
  }

  public FirewallCloneRequest transitionTo(final Status newStatus, final String newMessage) {
    boolean statusChanged = newStatus != status;
    if (!isReady()) {
      return new FirewallCloneRequest(repository, newStatus, newMessage, initialDelayMillis, maximumDelayMillis,
          delayMillis, readyAt, statusChanged);
    }
    int delay = statusChanged ? initialDelayMillis : Math.min(delayMillis * 2, maximumDelayMillis);
    return new FirewallCloneRequest(repository, newStatus, newMessage, initialDelayMillis, maximumDelayMillis, delay,
        System.currentTimeMillis() + delay, statusChanged);
  }
}
