/*
 * Copies firewall item attributes carried by a migrated change entry onto the matching local
 * Orient asset, and takes the rest of its behaviour from the shared enabled superclass. The
 * change's asset attributes are searched for the iqItemAttributes map. When that map is present, a
 * transaction is opened on the repository's storage, and inside it the caller's loader fetches the
 * asset, the helper merges the attributes in and the asset is saved.
 */
package com.telralix.nexus.migration.firewall.orient;

import com.google.common.base.Preconditions;
import com.google.common.reflect.TypeToken;
import com.telralix.nexus.clm.migration.orient.OrientFirewallMigrationHelper;
import com.telralix.nexus.migration.client.RepositoryChangelogClient;
import com.telralix.nexus.migration.firewall.AbstractEnabledFirewallMigrationFacadeImpl;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.transaction.TransactionalStoreMetadata;
import org.sonatype.nexus.transaction.UnitOfWork;

/**
 * Enabled implementation of {@link FirewallMigrationFacade}.
 *
 */
@Named
@Singleton
@Priority(Integer.MAX_VALUE)
public class OrientEnabledFirewallMigrationFacadeImpl
    extends AbstractEnabledFirewallMigrationFacadeImpl<OrientFirewallMigrationHelper>
    implements OrientFirewallMigrationFacade
{
  private static final String IQ_ITEM_ATTRIBUTES = "iqItemAttributes";

  /**
   * The anonymous subclass keeps the full generic type at runtime, so the attribute map can return
   * the nested value typed as Map<String, Object>.
   */
  private static final TypeToken<Map<String, Object>> IQ_ITEM_ATTRIBUTES_TYPE =
      new TypeToken<Map<String, Object>>() { };

  @Inject
  public OrientEnabledFirewallMigrationFacadeImpl(
      final OrientFirewallMigrationHelper firewallMigrationHelper,
      final RepositoryManager repositoryManager)
  {
    super(firewallMigrationHelper, repositoryManager);
  }

  @Override
  public void maybeRecordAssetAttributes(
      final Repository repository,
      final RepositoryChangelogClient.ChangeEntryXO change,
      final Function<StorageTx, Asset> assetLoader)
  {
    Preconditions.checkNotNull(repository);
    Preconditions.checkNotNull(change);
    Preconditions.checkNotNull(assetLoader);

    NestedAttributesMap assetAttributes = change.getChange().getAsset().attributes();
    // A null result means the entry carried no firewall attributes, and nothing is written.
    Map<String, Object> iqAttributes = assetAttributes.get(IQ_ITEM_ATTRIBUTES, IQ_ITEM_ATTRIBUTES_TYPE);
    if (iqAttributes != null) {
      // we have IQ attributes captured, let's save them in the asset
      TransactionalStoreMetadata.operation.withDb(repository.facet(StorageFacet.class).txSupplier()).run(
          () -> updateAssetAttributes(assetLoader, iqAttributes));
    }
  }

  private void updateAssetAttributes(Function<StorageTx, Asset> assetLoader, Map<String, Object> iqAttributes) {
    // Picks up the transaction that maybeRecordAssetAttributes opened around this call, so the
    // loader, the merge and the save all share it.
    StorageTx tx = UnitOfWork.currentTx();
    Asset asset = assetLoader.apply(tx);
    // An asset the loader cannot find is skipped silently, and its attributes stay unrecorded.
    if (asset != null) {
      firewallMigrationHelper.ingestAssetAttributes(asset, iqAttributes);
      tx.saveAsset(asset);
    }
  }
}
