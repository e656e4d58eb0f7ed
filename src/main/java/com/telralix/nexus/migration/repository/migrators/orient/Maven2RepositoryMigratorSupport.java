/*
 * Migrates Maven 2 repository changes from a changelog into Orient-backed storage. Each
 * ChangeEntryXO is parsed into a MavenPath and then recorded as asset metadata, deleted, streamed
 * as blob content, or stored by storage path with precomputed hashes. When recording metadata,
 * paths with coordinates get an asset under a component matched by group, name and version, and
 * the component is created if absent; paths without coordinates get an asset directly in the
 * bucket. Content writes run inside inStorageTx and carry an attributes map built from the
 * change's asset attributes. getIngestedContent repeats the component lookup without creating
 * anything, to find an asset that is already stored.
 */
package com.telralix.nexus.migration.repository.migrators.orient;

import com.google.common.collect.Iterables;
import com.google.common.hash.HashCode;
import com.telralix.nexus.migration.client.RepositoryChangelogClient.ChangeEntryXO;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.orient.maven.OrientMavenFacet;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.maven.MavenFacet;
import org.sonatype.nexus.repository.maven.MavenPath;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetManager;
import org.sonatype.nexus.repository.storage.Bucket;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.Query;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

import static com.google.common.base.Preconditions.checkNotNull;

public class Maven2RepositoryMigratorSupport
    extends OrientRepositoryMigratorSupport
{
  protected static final String MAVEN2 = "maven2";

  protected static final String ARTIFACT_ID = "artifactId";

  protected static final String GROUP_ID = "groupId";

  protected static final String BASE_VERSION = "baseVersion";

  protected static final String CLASSIFIER = "classifier";

  protected static final String EXTENSION = "extension";

  /**
   * Keys read from the asset's "custom" attribute child when building the created_by and
   * created_by_ip content attributes.
   */
  protected static final String UPLOADED_BY = "request.user";

  protected static final String UPLOADED_BY_IP = "request.address";

  protected static final String UPLOADED_DATE = "storageItem-created";

  /**
   * Used only to update the last-downloaded value of each asset that getOrCreateAsset returns.
   */
  private final AssetManager assetManager;

  public Maven2RepositoryMigratorSupport(
      final AssetManager assetManager)
  {
    this.assetManager = assetManager;
  }

  /**
   * Resolves the change's asset name into a MavenPath and delegates, so the asset kind comes from
   * the change's maven2 attributes through getAssetKind.
   */
  @Nullable
  @Override
  protected Asset recordMetadata(final StorageTx tx, final ChangeEntryXO change) throws IOException {
    MavenPath mavenPath = getRepository().facet(MavenFacet.class).getMavenPathParser()
        .parsePath(getAssetName(change), false);
    return getOrCreateAsset(tx, mavenPath, change);
  }

  protected Asset getOrCreateAsset(
      final StorageTx tx,
      final MavenPath mavenPath,
      final ChangeEntryXO change,
      final String assetKind)
  {
    Asset asset;
    // Paths without coordinates cannot be tied to a component, so they are looked up and created
    // by name directly in the repository bucket.
    if (mavenPath.getCoordinates() == null) {
      // no group, name, or version for asset
      asset = maybeCreateDetachedAsset(tx, mavenPath, change);
    }
    else {
      asset = maybeCreateAsset(tx, mavenPath, change);
    }

    // Set on every call, which overwrites any kind already stored on an asset that was found
    // rather than created.
    asset.formatAttributes().set("asset_kind", assetKind);
    assetManager.maybeUpdateLastDownloaded(asset);
    return asset;
  }

  protected Asset getOrCreateAsset(
      final StorageTx tx,
      final MavenPath mavenPath,
      final ChangeEntryXO change)
  {
    return getOrCreateAsset(tx, mavenPath, change, getAssetKind(change));
  }

  /**
   * Finds or creates the component, then finds or creates the asset by name within it. Asset
   * format attributes are rewritten from the coordinates on every call, so a found asset ends up
   * with the same values as a new one.
   */
  private Asset maybeCreateAsset(
      final StorageTx tx,
      final MavenPath mavenPath,
      final ChangeEntryXO change)
  {
    MavenPath.Coordinates coordinates = checkNotNull(mavenPath.getCoordinates());

    String assetName = mavenPath.getPath();
    String artifactId = coordinates.getArtifactId();
    String groupId = coordinates.getGroupId();
    String version = coordinates.getVersion();
    String baseVersion = coordinates.getBaseVersion();

    Bucket bucket = tx.findBucket(getRepository());

    Format format = getRepository().getFormat();
    Component component = findComponent(tx, getRepository(), groupId, artifactId, version);
    // Format attributes are set only when the component is new; an existing component keeps its
    // current values. The component is saved here so that the asset created below can refer to it.
    if (component == null) {
      component = tx.createComponent(bucket, format).group(groupId).name(artifactId);
      component.version(version);
      component.formatAttributes().set(GROUP_ID, groupId);
      component.formatAttributes().set(ARTIFACT_ID, artifactId);
      component.formatAttributes().set("version", version);
      component.formatAttributes().set(BASE_VERSION, baseVersion);
      tx.saveComponent(component);
    }
    // The name is matched only within this component, so an asset with the same path under another
    // component is not found.
    Asset asset = tx.findAssetWithProperty("name", assetName, component);

    if (asset == null) {
      asset = tx.createAsset(bucket, component);
      asset.name(assetName);
    }

    NestedAttributesMap assetFormatAttr = asset.formatAttributes();
    assetFormatAttr.set(GROUP_ID, groupId);
    assetFormatAttr.set(ARTIFACT_ID, artifactId);
    assetFormatAttr.set("version", version);
    assetFormatAttr.set(BASE_VERSION, baseVersion);
    assetFormatAttr.set(CLASSIFIER, coordinates.getClassifier());
    assetFormatAttr.set(EXTENSION, coordinates.getExtension());

    return asset;
  }

  /**
   * Looks the asset up by name across the whole bucket rather than within a component, and creates
   * it with the repository format when absent.
   */
  private Asset maybeCreateDetachedAsset(
      final StorageTx tx,
      final MavenPath mavenPath,
      final ChangeEntryXO change)
  {
    String assetName = mavenPath.getPath();
    Bucket bucket = tx.findBucket(getRepository());

    Format format = getRepository().getFormat();
    Asset asset = tx.findAssetWithProperty("name", assetName, bucket);
    if (asset == null) {
      asset = tx.createAsset(bucket, format);
      asset.name(assetName);
    }
    return asset;
  }

  @Override
  protected void delete(final ChangeEntryXO change) throws IOException {
    OrientMavenFacet mavenFacet = getRepository().facet(OrientMavenFacet.class);
    MavenPath mavenPath = mavenFacet.getMavenPathParser().parsePath(getItemPath(change), false);
    inStorageTx(() -> {
      mavenFacet.delete(mavenPath);
      return null;
    });
  }

  @Override
  protected void streamContent(final ChangeEntryXO change) throws IOException {
    OrientMavenFacet mavenFacet = getRepository().facet(OrientMavenFacet.class);
    MavenPath mavenPath = mavenFacet.getMavenPathParser().parsePath(getAssetName(change), false);
    // try-with-resources closes the temp blob after the put completes or fails; when the blob is
    // null, nothing is written.
    try (TempBlob blob = getTempBlob(change)) {
      if (blob != null) {
        inStorageTx(() -> {
          mavenFacet.put(mavenPath, blob, getContentType(change), generateContentAttributesMap(change));
          return null;
        });
      }
    }
  }

  @Override
  public List<HashAlgorithm> getRequiredHashAlgorithms() {
    return MavenPath.HashType.ALGORITHMS;
  }

  /**
   * Stores content by pointing at the change's existing storage path, with its hashes and size,
   * instead of streaming a blob. The hashes are read before the transaction opens.
   */
  @Override
  protected void hardLinkContent(final ChangeEntryXO change) throws IOException {
    Map<HashAlgorithm, HashCode> hashes = getHashCodes(change);
    OrientMavenFacet mavenFacet = getRepository().facet(OrientMavenFacet.class);
    MavenPath mavenPath = mavenFacet.getMavenPathParser().parsePath(getAssetName(change), false);
    inStorageTx(() -> {
      mavenFacet.put(
          mavenPath,
          getStoragePath(change),
          getContentType(change),
          generateContentAttributesMap(change),
          hashes,
          getSize(change));
      return null;
    });
  }

  /**
   * Returns null when the path has no coordinates or no component matches, so this method never
   * reports bucket-level assets as ingested.
   */
  @Nullable
  @Override
  protected Asset getIngestedContent(
      final StorageTx tx,
      final ChangeEntryXO change) throws IOException
  {
    MavenPath mavenPath = getRepository().facet(MavenFacet.class).getMavenPathParser()
        .parsePath(getAssetName(change), false);
    MavenPath.Coordinates coordinates = mavenPath.getCoordinates();
    if (coordinates == null) {
      return null;
    }

    String assetName = mavenPath.getPath();
    String artifactId = coordinates.getArtifactId();
    String groupId = coordinates.getGroupId();
    String version = coordinates.getVersion();

    Component component = findComponent(tx, getRepository(), groupId, artifactId, version);
    if (component == null) {
      return null;
    }

    return tx.findAssetWithProperty("name", assetName, component);
  }

  /**
   * Returns null without querying when any coordinate is null. Otherwise it queries only the given
   * repository. For example, groupId "org.example", artifactId "lib" and version "1.0" match only
   * a component with group "org.example", name "lib" and version "1.0". If several match, the
   * first one the query returns is used.
   */
  @Nullable
  private static Component findComponent(
      final StorageTx tx,
      final Repository repository,
      final String groupId,
      final String artifactId,
      final String version)
  {
    if (groupId == null || artifactId == null || version == null) {
      return null;
    }

    Iterable<Component> components = tx.findComponents(
        Query
            .builder()
            .where("group").eq(groupId)
            .and("name").eq(artifactId)
            .and("version").eq(version)
            .build(),
        Collections.singletonList(repository));
    return Iterables.getFirst(components, null);
  }

  /**
   * last_modified is always set, even when getLastUpdated returns null. Every other entry is added
   * only when its source value is non-null, and blob_updated holds the same getLastUpdated value
   * as last_modified.
   */
  private AttributesMap generateContentAttributesMap(final ChangeEntryXO change) {
    AttributesMap contentAttributes = new AttributesMap();
    contentAttributes.set("last_modified", getLastUpdated(change));

    String uploadedBy = getUploadedBy(change);
    if (uploadedBy != null) {
      contentAttributes.set("created_by", uploadedBy);
    }

    String uploadedByIp = getUploadedByIp(change);
    if (uploadedByIp != null) {
      contentAttributes.set("created_by_ip", uploadedByIp);
    }

    DateTime uploadedDate = getLastUploaded(change);
    if (uploadedDate != null) {
      contentAttributes.set("blob_created", uploadedDate);
    }

    DateTime lastUpdatedDate = getLastUpdated(change);
    if (lastUpdatedDate != null) {
      contentAttributes.set("blob_updated", lastUpdatedDate);
    }

    DateTime lastDownloadedDate = getLastDownloadedDate(change);
    if (lastDownloadedDate != null) {
      contentAttributes.set("last_downloaded", lastDownloadedDate);
    }
    return contentAttributes;
  }

  protected String getUploadedBy(final ChangeEntryXO change) {
    return change.getChange().getAsset().attributes().child("custom").get(UPLOADED_BY, String.class);
  }

  protected String getUploadedByIp(final ChangeEntryXO change) {
    return change.getChange().getAsset().attributes().child("custom").get(UPLOADED_BY_IP, String.class);
  }

  /**
   * Parses the content "last_accessed" string with Joda DateTime.parse, which throws
   * IllegalArgumentException on text it cannot read. A missing value yields null.
   */
  @Nullable
  protected DateTime getLastDownloadedDate(final ChangeEntryXO change) {
    String lastDownloadedDate = change.getChange().getAsset().attributes().child("content").get(
        "last_accessed", String.class);
    return lastDownloadedDate == null ? null : DateTime.parse(lastDownloadedDate);
  }

  /**
   * Reads asset_kind from the maven2 attribute child of the change's asset; getOrCreateAsset
   * stores it unchanged.
   */
  protected String getAssetKind(final ChangeEntryXO change) {
    return change.getChange().getAsset().attributes().child(MAVEN2).get("asset_kind", String.class);
  }
}
