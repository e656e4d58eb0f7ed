/*
 * Deletes each repository whose migration.finished attribute is exactly false, logging its name to
 * the step first; repositories without the attribute, or marked true by a finish step, are kept.
 * RepositoryMigrationStep depends on this step, so leftovers are gone before repositories are
 * created again.
 */
package com.telralix.nexus.migration.repository;

import com.telralix.nexus.migration.plan.Step;
import com.telralix.nexus.migration.plan.StepContext;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.repository.manager.RepositoryManager;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * "migration.repository-migration-reset": deletes the host repositories that an earlier plan created and never
 * finished.
 */
@Named
public class RepositoryMigrationResetStep
    extends Step
{
  private final RepositoryManager repositoryManager;

  @Inject
  public RepositoryMigrationResetStep(final RepositoryManager repositoryManager) {
    this.repositoryManager = checkNotNull(repositoryManager);
  }

  @Override
  protected void execute() {
    repositoryManager.browse().stream().filter(RepositoryMigrationStep::isUnfinished).forEach(repository -> {
      StepContext.getCurrent().log("deleting unfinished repository " + repository.getName());
      repositoryManager.delete(repository.getName());
    });
  }
}
