/*
 * Declares the IQ firewall operations that the migration steps call. CloneHistoryStep uses
 * verifyConnection, prepareCloning and processCloning for its polling loop.
 * RepositoryMigrationStep calls the repository attribute method right after creating a repository,
 * and RepositoryFinishStep calls the capability method.
 */
package com.telralix.nexus.migration.firewall;

import com.telralix.nexus.migration.client.RepositoryChangelogClient;
import com.telralix.nexus.migration.client.RepositoryClient;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageTx;

/**
 * Migrates IQ firewall data: repository and asset IQ attributes, the firewall capability and the violation
 * history clones.
 */
public interface FirewallMigrationFacade
{
  void verifyConnection() throws IOException;

  List<FirewallCloneRequest> prepareCloning(Collection<String> selectedRepositories);

  /**
   * CloneHistoryStep passes back the list this returned last time and uses the result as its new
   * list.
   */
  List<FirewallCloneRequest> processCloning(Collection<FirewallCloneRequest> requests);

  boolean isAuditEnabled(Repository repository);

  boolean shouldAuditBeEnabled(Map<String, Object> attributes);

  void maybeRecordRepositoryFirewallAttributes(Repository repository, RepositoryClient.RepositoryDetailXO repositoryDetail);

  void maybeRecordAssetAttributes(
      Repository repository,
      RepositoryChangelogClient.ChangeEntryXO change,
      Function<StorageTx, Asset> assetLoader);

  /**
   * Called by RepositoryFinishStep only when its iqMigrationEnabled property is Boolean.TRUE.
   */
  void maybeActivateFirewallCapability(Repository repository);
}
