/*
 * Supplies a firewall migration facade in which every operation does nothing. Connection checks
 * and recording or activation calls return at once, both cloning steps give an empty request list,
 * and both audit queries answer false. It is bound at the lowest possible priority, while the
 * enabled Orient implementation declares the highest, so the framework's priority ordering decides
 * which of the two is injected.
 */
package com.telralix.nexus.migration.firewall.orient;

import com.telralix.nexus.migration.client.RepositoryChangelogClient;
import com.telralix.nexus.migration.client.RepositoryClient;
import com.telralix.nexus.migration.firewall.FirewallCloneRequest;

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
 * Disabled implementation of {@link FirewallMigrationFacade}.
 *
 */
@Named
@Singleton
@Priority(Integer.MIN_VALUE)
public class OrientDisabledFirewallMigrationFacadeImpl
    implements OrientFirewallMigrationFacade
{
  @Override
  public void verifyConnection() {
    // no op
  }

  @Override
  public List<FirewallCloneRequest> prepareCloning(final Collection<String> selectedRepositories) {
    // An empty list means there is nothing to clone, so passing it on to processCloning also
    // yields an empty list.
    return Collections.emptyList();
  }

  @Override
  public List<FirewallCloneRequest> processCloning(final Collection<FirewallCloneRequest> requests) {
    return Collections.emptyList();
  }

  @Override
  public boolean isAuditEnabled(final Repository repository) {
    // The repository is never inspected, so audit is reported off for every one.
    return false;
  }

  @Override
  public boolean shouldAuditBeEnabled(final Map<String, Object> iqAttributes) {
    return false;
  }

  @Override
  public void maybeRecordRepositoryFirewallAttributes(
      final Repository repository,
      final RepositoryClient.RepositoryDetailXO repositoryDetail)
  {
    // no op
  }

  @Override
  public void maybeRecordAssetAttributes(
      final Repository repository,
      final RepositoryChangelogClient.ChangeEntryXO change,
      final Function<StorageTx, Asset> assetLoader)
  {
    // no op
  }

  @Override
  public void maybeActivateFirewallCapability(final Repository repository) {
    // no op
  }
}
