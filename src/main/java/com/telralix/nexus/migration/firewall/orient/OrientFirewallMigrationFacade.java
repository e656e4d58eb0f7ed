package com.telralix.nexus.migration.firewall.orient;

import com.telralix.nexus.migration.client.RepositoryChangelogClient;
import com.telralix.nexus.migration.firewall.FirewallMigrationFacade;

import java.util.function.Function;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageTx;

/**
 * Orient specific functionality of {@link FirewallMigrationFacade}
 *
 */
public interface OrientFirewallMigrationFacade
    extends FirewallMigrationFacade
{
  /**
   * Records the asset attributes from the change entry if possible.
   */
  void maybeRecordAssetAttributes(
      Repository repository,
      RepositoryChangelogClient.ChangeEntryXO change,
      Function<StorageTx, Asset> assetLoader);
}
