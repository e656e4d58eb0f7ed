/*
 * Runs in SYNC once every scan step and repository migration step has completed. Each pass
 * fetches, for every RepositoryMigrationStep it depends on, the next page of that repository's
 * changes from the agent and hands each change to the repository's migrator. Positions are kept
 * per repository in memory only, so each fetch starts after the last change processed.
 * stopWaiting, called from another thread, sets a flag that the loop reads only after a pass with
 * no changes.
 */
package com.telralix.nexus.migration.repository;

import com.telralix.nexus.migration.MigrationService;
import com.telralix.nexus.migration.client.RepositoryChangelogClient;
import com.telralix.nexus.migration.client.RepositoryChangelogClient.ChangeEntryXO;
import com.telralix.nexus.migration.plan.Dependency;
import com.telralix.nexus.migration.plan.Step;
import com.telralix.nexus.migration.repository.migrators.RepositoryMigratorSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * "migration.process-changes": pages each repository's changes through its migrator, pass after pass. It waits
 * once a pass finds nothing, and completes after stopWaiting once a pass finds nothing more.
 */
@Named
public class ProcessChangesStep
    extends Step
{
  private static final long POLL_MILLIS = 500;

  private final RepositoryChangelogClient changelogClient;

  private final MigrationService migration;

  private volatile boolean waiting;

  private volatile boolean stopWaiting;

  @Inject
  public ProcessChangesStep(final RepositoryChangelogClient changelogClient, final MigrationService migration) {
    this.changelogClient = checkNotNull(changelogClient);
    this.migration = checkNotNull(migration);
  }

  @Override
  protected String getDefaultPhase() {
    return "SYNC";
  }

  @Override
  public List<Dependency<Step>> getDependencies() {
    // A null id matches every step of the type, so this step waits for all scan and repository
    // steps in the plan.
    return List.of(after("migration.repositories-scan", null), after("migration.repository", null));
  }

  @Override
  protected void execute() throws Exception {
    List<RepositoryMigrationStep> repositories = getDependsOn().stream()
        .filter(RepositoryMigrationStep.class::isInstance).map(RepositoryMigrationStep.class::cast).toList();
    // Holds the next position to fetch per repository id, 0 before the first change; e.g. after a
    // change at position 41 the next fetch starts at 42.
    Map<String, Long> next = new HashMap<>();
    while (true) {
      boolean found = false;
      for (RepositoryMigrationStep repository : repositories) {
        RepositoryMigratorSupport migrator = repository.getMigrator();
        // A pass that got any changes skips the sleep, so a backlog larger than the fetch size is
        // drained pass after pass without a pause.
        List<ChangeEntryXO> changes = changelogClient.getChanges(repository.getId(),
            next.getOrDefault(repository.getId(), 0L), migration.getAssistant().getFetchSize());
        for (ChangeEntryXO change : changes) {
          log.info("{} {}: {}", repository.getId(), change.getChange().getAction(), migrator.calculatePath(change));
          migrator.processChange(change);
          next.put(repository.getId(), change.getPosition() + 1);
        }
        found |= !changes.isEmpty();
      }
      waiting = !found;
      if (!found) {
        // Checked only after an empty pass, so a stop request never cuts a pass short.
        if (stopWaiting) {
          return;
        }
        Thread.sleep(POLL_MILLIS);
      }
    }
  }

  public boolean isWaiting() {
    return waiting;
  }

  /**
   * Accepted while waiting, or at any time when force-continue is enabled: the step then completes at its next
   * pass that finds nothing.
   */
  public boolean stopWaiting() {
    if (!waiting && !migration.isForceContinueEnabled()) {
      return false;
    }
    stopWaiting = true;
    return true;
  }
}
