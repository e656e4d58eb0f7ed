package com.telralix.nexus.migration.firewall;

import com.telralix.nexus.migration.client.RepositoryChangelogClient;
import com.telralix.nexus.migration.client.RepositoryClient;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Priority;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageTx;

/**
 * No-op implementation of {@link FirewallMigrationFacade} with the lowest priority.
 */
@Named
@Singleton
@Priority(Integer.MIN_VALUE)
public class DisabledFirewallMigrationFacadeImpl
    implements FirewallMigrationFacade
{
  /**
   * Every method here gives the most inert answer: no connection check, no clone requests, audit
   * never enabled, nothing recorded or activated.
   */
  @Override
  public void verifyConnection() {
    // no-op - migration not enabled
  }

  /**
   * Returns an immutable empty list whatever the input, even null, so callers must not add to it.
   */
  @Override
  public List<FirewallCloneRequest> prepareCloning(final Collection<String> selectedRepositories) {
    // no-op - migration not enabled
    return Collections.emptyList();
  }

  @Override
  public List<FirewallCloneRequest> processCloning(final Collection<FirewallCloneRequest> requests) {
    // no-op - migration not enabled
    return Collections.emptyList();
  }

  /**
   * False for any repository, including null, since nothing is checked.
   */
  @Override
  public boolean isAuditEnabled(final Repository repository) {
    // never audit repository - migration not enabled
    return false;
  }

  @Override
  public boolean shouldAuditBeEnabled(final Map<String, Object> attributes) {
    // never audit repository - migration not enabled
    return false;
  }

  @Override
  public void maybeRecordRepositoryFirewallAttributes(
      final Repository repository,
      final RepositoryClient.RepositoryDetailXO repositoryDetail)
  {
    // no-op - migration not enabled
  }

  @Override
  public void maybeRecordAssetAttributes(
      final Repository repository,
      final RepositoryChangelogClient.ChangeEntryXO change,
      final Function<StorageTx, Asset> assetLoader)
  {
    // no-op - migration not enabled
  }

  @Override
  public void maybeActivateFirewallCapability(final Repository repository) {
    // no-op - migration not enabled
  }
}
