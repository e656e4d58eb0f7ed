/*
 * Serves as the base migrator for group repositories, which hold no assets of their own. Each
 * per-change hook is overridden to do nothing, the two hooks that return an asset give null, and
 * no hash algorithms are requested.
 */
package com.telralix.nexus.migration.repository.migrators.orient;

import com.telralix.nexus.migration.client.RepositoryChangelogClient;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageTx;

public class GroupRepositoryMigratorSupport
    extends OrientRepositoryMigratorSupport
{
  @Nullable
  @Override
  protected Asset recordMetadata(final StorageTx tx, final RepositoryChangelogClient.ChangeEntryXO change)
      throws IOException
  {
    // Groups have no assets, nothing to do here
    return null;
  }

  @Override
  protected void delete(final RepositoryChangelogClient.ChangeEntryXO change) throws IOException {
    // Nothing to do
  }

  @Override
  protected void streamContent(final RepositoryChangelogClient.ChangeEntryXO change) throws IOException {
    // Nothing to do
  }

  @Override
  protected void hardLinkContent(final RepositoryChangelogClient.ChangeEntryXO change) throws IOException {
    // Nothing to do
  }

  /**
   * Returns null for every change, so no ingested asset is ever reported for a group.
   */
  @Nullable
  @Override
  protected Asset getIngestedContent(final StorageTx tx, final RepositoryChangelogClient.ChangeEntryXO change)
      throws IOException
  {
    // Nothing to do
    return null;
  }

  /**
   * An empty list means no checksum algorithm needs computing for group content.
   */
  @Override
  public List<HashAlgorithm> getRequiredHashAlgorithms() {
    return Collections.emptyList();
  }
}
