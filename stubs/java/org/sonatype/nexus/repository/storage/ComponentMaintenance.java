// Stand-in for the host's component maintenance: deletes assets and components by id.
package org.sonatype.nexus.repository.storage;

import org.sonatype.nexus.common.entity.EntityId;

public class ComponentMaintenance
{
  private final StorageFacet storage;

  public ComponentMaintenance(final StorageFacet storage) {
    this.storage = storage;
  }

  public void deleteAsset(final EntityId assetId) {
    StorageTx tx = storage.txSupplier().get();
    storage.bucket().getAssets().stream()
        .filter(asset -> asset.getEntityMetadata().getId().equals(assetId))
        .forEach(tx::deleteAsset);
  }

  public void deleteComponent(final EntityId componentId) {
    Bucket bucket = storage.bucket();
    bucket.assets.removeIf(asset -> asset.component() != null
        && asset.component().getEntityMetadata().getId().equals(componentId));
    bucket.components.removeIf(component -> component.getEntityMetadata().getId().equals(componentId));
  }
}
