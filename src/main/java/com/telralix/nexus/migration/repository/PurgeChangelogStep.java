/*
 * Has no dependencies and runs in PREPARE unless its properties say otherwise.
 * RepositoryMigrationStep depends on it, so the agent's changelog is emptied before any host
 * repository is created.
 */
package com.telralix.nexus.migration.repository;

import com.telralix.nexus.migration.client.RepositoryChangelogClient;
import com.telralix.nexus.migration.plan.Step;

import javax.inject.Inject;
import javax.inject.Named;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * "migration.purge-changelog": drops every change the agent has recorded.
 */
@Named
public class PurgeChangelogStep
    extends Step
{
  private final RepositoryChangelogClient changelogClient;

  @Inject
  public PurgeChangelogStep(final RepositoryChangelogClient changelogClient) {
    this.changelogClient = checkNotNull(changelogClient);
  }

  @Override
  protected void execute() {
    changelogClient.purge();
  }
}
