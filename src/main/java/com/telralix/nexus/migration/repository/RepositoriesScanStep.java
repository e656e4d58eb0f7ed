/*
 * Runs in SYNC after every repository migration step and asks the agent to scan each selected
 * repository in list order. stopProcessing may be called from another thread. The volatile flag is
 * read before each scan, so a scan already under way still finishes and execute then returns
 * normally, leaving the step COMPLETED.
 */
package com.telralix.nexus.migration.repository;

import com.telralix.nexus.migration.client.RepositoryChangelogClient;
import com.telralix.nexus.migration.plan.Dependency;
import com.telralix.nexus.migration.plan.Step;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.migration.ui.AssistantComponent.SELECTED_REPOSITORIES;

/**
 * "migration.repositories-scan": has the agent record every item of each selected repository as a change.
 */
@Named
public class RepositoriesScanStep
    extends Step
{
  private final RepositoryChangelogClient changelogClient;

  private volatile boolean stopped;

  @Inject
  public RepositoriesScanStep(final RepositoryChangelogClient changelogClient) {
    this.changelogClient = checkNotNull(changelogClient);
  }

  @Override
  protected String getDefaultPhase() {
    return "SYNC";
  }

  @Override
  public List<Dependency<Step>> getDependencies() {
    return List.of(after("migration.repository", null));
  }

  @Override
  protected void execute() {
    // A missing property makes the loop throw, and the step ends FAILED.
    List<String> repositories = getProperty(SELECTED_REPOSITORIES);
    for (String repository : repositories) {
      if (stopped) {
        return;
      }
      changelogClient.scan(repository);
    }
  }

  /**
   * Scans no further repository.
   */
  public boolean stopProcessing() {
    stopped = true;
    // Always accepted, unlike ProcessChangesStep.stopWaiting, which can refuse.
    return true;
  }
}
