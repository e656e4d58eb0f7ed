/*
 * Migrates Maven 2 proxy repositories and adds proxy metadata to every asset it gets or creates.
 * Unless content is ingested by download, it rebuilds checksum sidecar files locally instead of
 * migrating them. In that case processChange drops incoming .md5 and .sha1 entries, and after the
 * normal ingest, ingestContent finds the stored asset and writes one hash asset per checksum it
 * holds through the Orient Maven facet.
 */
package com.telralix.nexus.migration.repository.migrators.orient;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;
import com.telralix.nexus.migration.client.RepositoryChangelogClient;
import com.telralix.nexus.migration.repository.IngestMethod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.orient.maven.OrientMavenFacet;
import org.sonatype.nexus.repository.maven.MavenFacet;
import org.sonatype.nexus.repository.maven.MavenPath;
import org.sonatype.nexus.repository.maven.MavenPathParser;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetManager;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.transaction.UnitOfWork;

@Named("maven2-proxy")
public class Maven2ProxyRepositoryMigrator
  extends Maven2RepositoryMigratorSupport
{
  @Inject
  public Maven2ProxyRepositoryMigrator(final AssetManager assetManager) {
    super(assetManager);
  }

  @Override
  protected void ingestContent(final RepositoryChangelogClient.ChangeEntryXO change) throws IOException {
    MavenFacet mavenFacet = getRepository().facet(MavenFacet.class);
    MavenPath mavenPath = mavenFacet.getMavenPathParser().parsePath(getAssetName(change));
    // The main asset must be stored first, because the hash step finds it by name and reads its
    // checksums.
    super.ingestContent(change);

    // hash assets are only generated when the content was not ingested by download
    if (IngestMethod.DOWNLOAD != getIngestMethod()) {
      inStorageTx(() -> {
        try {
          // create hash files and store in the maven facet - the facet expects the format <path>.<hash-algorithm>
          maybeCreateHashAssets(mavenPath, change);
          return null;
        }
        catch (Throwable e) {
          // Passes IOException, or any other throwable, out of the lambda unchanged and unwrapped.
          throw sneakyThrow(e);
        }
      });
    }
  }

  private static final String REPOSITORY_METADATA = "REPOSITORY_METADATA";

  private static final String ARTIFACT_SUBORDINATE = "ARTIFACT_SUBORDINATE";

  private static final String OTHER = "OTHER";

  /**
   * Maybe generate missing hash asset so they can be served by the maven facet.
   */
  private void maybeCreateHashAssets(final MavenPath mavenPath, final RepositoryChangelogClient.ChangeEntryXO change)
      throws IOException
  {
    // Signature files, whether flagged by the parser or ending in .asc, get no checksum sidecars.
    if (mavenPath.isSignature() || mavenPath.getPath().endsWith(".asc")) {
      log.trace("maybeCreateHashAssets - skipping signature: {}", mavenPath);
      return;
    }

    StorageTx tx = UnitOfWork.currentTx();
    // If no asset with this exact path exists in the repository's bucket, no hash files are made.
    Asset asset = tx.findAssetWithProperty("name", mavenPath.getPath(), tx.findBucket(getRepository()));
    if (asset != null) {
      final OrientMavenFacet mavenFacet = getRepository().facet(OrientMavenFacet.class);
      MavenPathParser mavenPathParser = mavenFacet.getMavenPathParser();
      for (Map.Entry<HashAlgorithm, HashCode> checksum : asset.getChecksums(MavenPath.HashType.ALGORITHMS).entrySet()) {
        // Each sidecar path is the asset path plus a dot and the algorithm name. Each one is saved
        // as an asset and also written as plain-text UTF-8 content holding the checksum string.
        MavenPath hashPath = mavenPathParser.parsePath(mavenPath.getPath() + "." + checksum.getKey().name());
        Asset hashAsset = getOrCreateAsset(tx, hashPath, change, getHashAssetKind(hashPath));
        log.trace("maybeCreateHashAssets - creating hash: {}", hashPath);
        tx.saveAsset(hashAsset);
        mavenFacet.put(hashPath,
            new BytesPayload(checksum.getValue().toString().getBytes(StandardCharsets.UTF_8), "text/plain"));
      }
    }
  }

  private String getHashAssetKind(final MavenPath mavenPath) {
    // Throws IllegalStateException for any path that is not a hash file, so only sidecar paths may
    // be passed in.
    Preconditions.checkState(mavenPath.isHash(), "expected a maven path to a hash file: %s", mavenPath);
    MavenFacet mavenFacet = getRepository().facet(MavenFacet.class);
    MavenPathParser mavenPathParser = mavenFacet.getMavenPathParser();
    // Repository metadata is tested before subordinate, so a path that matches both is classed as
    // REPOSITORY_METADATA.
    if (mavenPathParser.isRepositoryMetadata(mavenPath)) {
      return REPOSITORY_METADATA;
    }
    else if (mavenPath.isSubordinate()) {
      return ARTIFACT_SUBORDINATE;
    }
    return OTHER;
  }

  @Override
  public void processChange(final RepositoryChangelogClient.ChangeEntryXO change) throws Exception {
    // hash files are generated from the ingested assets, so they are skipped here
    String itemPath = getItemPath(change);
    // For example, a change for a .jar.sha1 path is skipped under any non-download ingest, but
    // under DOWNLOAD it goes to the superclass, because sidecars are not rebuilt there.
    if (IngestMethod.DOWNLOAD != getIngestMethod() && (itemPath.endsWith(".md5") || itemPath.endsWith(".sha1"))) {
      log.trace("processChange - skipping: {}", change);
      return;
    }
    super.processChange(change);
  }

  @Override
  protected Asset getOrCreateAsset(StorageTx tx, MavenPath mavenPath, RepositoryChangelogClient.ChangeEntryXO change,
                                   String assetKind)
  {
    Asset asset = super.getOrCreateAsset(tx, mavenPath, change, assetKind);
    // Runs for every asset this migrator gets or creates, including the hash sidecars built above.
    ProxyMetadataHelper.updateProxyMetadata(change, asset);
    return asset;
  }

  /**
   * Rethrows any throwable without having to declare checked exceptions.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original throwable propagates as it is. The
    // RuntimeException return type only lets callers write throw sneakyThrow(e), and the method
    // never returns normally.
    throw (T) thrown;
  }
}
