/*
 * Runs in FINISH after the migration step with the same id, which is the repository property when
 * no ingesterType is set. It looks the repository up and activates its firewall capability only
 * when asked. It then sets migration.finished to true, after which RepositoryMigrationResetStep no
 * longer deletes it.
 */
package com.telralix.nexus.migration.repository;

import com.telralix.nexus.migration.firewall.FirewallMigrationFacade;
import com.telralix.nexus.migration.plan.Dependency;
import com.telralix.nexus.migration.plan.Step;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * "migration.repository-finish": activates the repository's firewall capability when IQ migration is enabled,
 * and marks the repository finished.
 */
@Named
public class RepositoryFinishStep
    extends Step
{
  private final RepositoryManager repositoryManager;

  private final FirewallMigrationFacade firewallMigrationFacade;

  @Inject
  public RepositoryFinishStep(
      final RepositoryManager repositoryManager,
      final FirewallMigrationFacade firewallMigrationFacade)
  {
    this.repositoryManager = checkNotNull(repositoryManager);
    this.firewallMigrationFacade = checkNotNull(firewallMigrationFacade);
  }

  @Override
  protected String getDefaultPhase() {
    return "FINISH";
  }

  @Override
  public List<Dependency<Step>> getDependencies() {
    return List.of(after("migration.repository", getId()));
  }

  @Override
  protected void execute() {
    Repository repository = repositoryManager.get(getId());
    checkState(repository != null, "No repository %s", getId());
    // Only Boolean.TRUE enables it; a missing property or the string "true" does not.
    if (Boolean.TRUE.equals(getProperty("iqMigrationEnabled"))) {
      firewallMigrationFacade.maybeActivateFirewallCapability(repository);
    }
    // Marked last, so if anything above throws, the repository stays unfinished and a later reset
    // step deletes it.
    RepositoryMigrationStep.setFinished(repository, true);
  }
}
