package com.telralix.nexus.migration.repository.migrators.orient;

import com.telralix.nexus.migration.client.RepositoryChangelogClient.ChangeEntryXO;

import org.joda.time.DateTime;
import org.sonatype.nexus.repository.storage.Asset;

/**
 * Proxy cache metadata of a migrated asset.
 */
public final class ProxyMetadataHelper
{
  private ProxyMetadataHelper() {
  }

  /**
   * The asset counts as verified against its remote when the version 2 item was last updated, so the proxy does
   * not fetch it again at once.
   */
  public static void updateProxyMetadata(final ChangeEntryXO change, final Asset asset) {
    String lastUpdated = change.getChange().getAsset().getLastUpdated();
    asset.attributes().child("cache").set("last_verified", lastUpdated == null ? DateTime.now() : DateTime.parse(lastUpdated));
  }
}
