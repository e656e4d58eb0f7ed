/*
 * Runs in PREPARE by default, after every reset and purge step. It reads the agent's detail for
 * the repository named by its id and picks a migrator before creating anything, so a format with
 * no migrator fails without leaving a repository. It then creates the repository and marks it
 * unfinished at once. The migrator is kept on the step for ProcessChangesStep, which reads it only
 * once this step has completed.
 */
package com.telralix.nexus.migration.repository;

import com.telralix.nexus.migration.client.RepositoryClient;
import com.telralix.nexus.migration.client.RepositoryClient.RepositoryDetailXO;
import com.telralix.nexus.migration.firewall.FirewallMigrationFacade;
import com.telralix.nexus.migration.plan.Dependency;
import com.telralix.nexus.migration.plan.Step;
import com.telralix.nexus.migration.repository.migrators.RepositoryMigratorSupport;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.attributes.AttributesFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * "migration.repository": creates the host repository of the agent's repository, marked unfinished until its
 * finish step, records its firewall attributes and sets up the migrator of its recipe (else of its format).
 */
@Named
public class RepositoryMigrationStep
    extends Step
{
  private static final String MIGRATION = "migration";

  private static final String FINISHED = "finished";

  private final RepositoryClient repositoryClient;

  private final RepositoryManager repositoryManager;

  private final FirewallMigrationFacade firewallMigrationFacade;

  private final Map<String, Provider<RepositoryMigratorSupport>> migrators;

  private RepositoryMigratorSupport migrator;

  @Inject
  public RepositoryMigrationStep(
      final RepositoryClient repositoryClient,
      final RepositoryManager repositoryManager,
      final FirewallMigrationFacade firewallMigrationFacade,
      final Map<String, Provider<RepositoryMigratorSupport>> migrators)
  {
    this.repositoryClient = checkNotNull(repositoryClient);
    this.repositoryManager = checkNotNull(repositoryManager);
    this.firewallMigrationFacade = checkNotNull(firewallMigrationFacade);
    this.migrators = checkNotNull(migrators);
  }

  @Override
  public List<Dependency<Step>> getDependencies() {
    return List.of(after("migration.repository-migration-reset", null), after("migration.purge-changelog", null));
  }

  @Override
  protected void execute() {
    RepositoryDetailXO detail = repositoryClient.get(getId());
    // e.g. format "maven2" and type "hosted" give the recipe "maven2-hosted", used both as the
    // migrator key and as the recipe to create.
    String recipe = detail.getFormat() + "-" + detail.getType();
    // The recipe key wins and the format key is the fallback; provider is null only when neither
    // key is mapped.
    Provider<RepositoryMigratorSupport> provider = migrators.getOrDefault(recipe, migrators.get(detail.getFormat()));
    checkState(provider != null, "No migrator for %s", recipe);

    Repository repository = repositoryManager.create(getId(), recipe, getProperty("blobStore"), getProperty("dataStore"));
    // Set straight after create, so any failure below leaves the repository for
    // RepositoryMigrationResetStep to delete.
    setFinished(repository, false);
    firewallMigrationFacade.maybeRecordRepositoryFirewallAttributes(repository, detail);
    // Each repository step gets a new migrator; getMigrator returns null until execute gets here.
    migrator = provider.get();
    migrator.setup(repository, getProperty("ingestMethod"));
  }

  public RepositoryMigratorSupport getMigrator() {
    return migrator;
  }

  static void setFinished(final Repository repository, final boolean finished) {
    repository.facet(AttributesFacet.class).modifyAttributes(attributes -> attributes.child(MIGRATION).set(FINISHED, finished));
  }

  static boolean isUnfinished(final Repository repository) {
    // Only an explicit false counts: a missing attribute gives null, which does not count as
    // unfinished, and neither does true.
    return Boolean.FALSE.equals(repository.facet(AttributesFacet.class).getAttributes().child(MIGRATION).get(FINISHED));
  }
}
