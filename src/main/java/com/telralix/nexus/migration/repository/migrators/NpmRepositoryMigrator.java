/*
 * Brings npm repository changes into Nexus storage. It records package-root metadata and tarball
 * assets, attaches tarball content by streaming or hard-linking, and deletes tarballs or whole
 * packages. recordMetadata saves the package-root asset with its rewritten JSON blob, then returns
 * the tarball asset, creating its component when none matches. Content reaches storage through
 * NpmFacet.putTarball inside a storage transaction, with a last-modified date taken from the
 * package root's time map. Scoped packages are addressed as "@group/name" and unscoped ones by
 * name alone.
 */
package com.telralix.nexus.migration.repository.migrators;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.telralix.nexus.migration.client.RepositoryChangelogClient.ChangeEntryXO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;
import javax.inject.Named;

import org.joda.time.DateTime;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.Entity;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.common.entity.EntityMetadata;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.text.Strings2;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.npm.NpmFacet;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetBlob;
import org.sonatype.nexus.repository.storage.Bucket;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.ComponentMaintenance;
import org.sonatype.nexus.repository.storage.Query;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.storage.TempBlob;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

@Named("npm")
public class NpmRepositoryMigrator
    extends RepositoryMigratorSupport
{
  private static final String GENERATED_ON_REQUEST = "generated-on-request";
  private static final String LAST_MODIFIED = "last_modified";
  private static final String METADATA_DIST = "dist";
  private static final String METADATA_NAME = "name";
  private static final String METADATA_VERSIONS = "versions";
  private static final String METADATA_TARBALL = "tarball";
  private static final String NPM = "npm";
  private static final String PACKAGE_ROOT = "PACKAGE_ROOT";
  private static final String TARBALL = "TARBALL";
  private static final String TIME = "time";

  /**
   * Shared across instances. AUTO_CLOSE_TARGET is disabled, so writeValue leaves the writer open
   * and the try-with-resources in bytes closes it.
   */
  private static final ObjectMapper mapper = new ObjectMapper();
  static {
    mapper.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
  }

  /**
   * The package root is saved before the tarball asset is looked up. The returned tarball asset is
   * marked downloaded but is not saved here.
   */
  @Override
  @Nullable
  protected Asset recordMetadata(final StorageTx tx, final ChangeEntryXO change) throws IOException {
    //create and/or update the package_root asset
    tx.saveAsset(getOrCreatePackageRootAsset(tx, change));

    //create and/or update the package tarball asset
    return this.getOrCreatePackageAsset(tx, change);
  }

  /**
   * Matches a component by group, name and version, and creates one only when none matches. The
   * asset is then looked up by name inside that component, not across the whole bucket.
   */
  private Asset getOrCreatePackageAsset(
      final StorageTx tx,
      final ChangeEntryXO change)
  {
    final String assetName = getAssetName(change);
    final String componentName = change.getChange().getComponent().getName();
    final String componentVersion = change.getChange().getComponent().getVersion();
    final String componentGroup = change.getChange().getComponent().getGroup();
    Bucket bucket = tx.findBucket(getRepository());
    Component component = findComponent(tx, change);
    if (component == null) {
      component = tx.createComponent(bucket, getRepository().getFormat()) 
          .name(componentName)
          .group(componentGroup)
          .version(componentVersion);
    }
    // Runs for a found component as well as a new one.
    tx.saveComponent(component);
    Asset asset = tx.findAssetWithProperty(METADATA_NAME, assetName, component);
    // A new asset gets only its name here. The TARBALL kind below is set on every pass, not only
    // on creation.
    if (asset == null) {
      asset = tx.createAsset(bucket, component) 
          .name(assetName);
    }
    asset.formatAttributes().set("asset_kind", TARBALL);
    asset.markAsDownloaded();
    return asset;
  }

  /**
   * The root asset is looked up by package name in the bucket with no component attached, so each
   * package has one root asset. Its PACKAGE_ROOT kind is set only when it is first created.
   */
  private Asset getOrCreatePackageRootAsset(final StorageTx tx, final ChangeEntryXO change) throws IOException {
    String packageName = getPackageName(change);
    Bucket bucket = tx.findBucket(getRepository());
    Format format = getRepository().getFormat(); 
    Asset asset = tx.findAssetWithProperty(METADATA_NAME, packageName, bucket);
    if (asset == null) {
      asset = tx.createAsset(bucket, format)
          .name(packageName);
      asset.formatAttributes().set("asset_kind", PACKAGE_ROOT);
    }
    asset.markAsDownloaded();

    // The changed asset's "npm" attribute map holds the package-root document. It is rewritten in
    // place before it is serialized.
    NestedAttributesMap packageRoot = change.getChange().getAsset().attributes().child(NPM);
    rewriteGeneratedOnRequestTarballUrls(packageRoot);

    // The bytes are serialized once, so the supplier can hand a new stream over the same data each
    // time it is called.
    final byte[] packageRootBytes = bytes(packageRoot);
    tx.setBlob(
        asset,
        packageName,
        ()-> new ByteArrayInputStream(packageRootBytes), 
        Collections.singletonList(HashAlgorithm.SHA1),
        null, 
        "application/json",
        true
    );
    return asset;
  }
 
  @Override
  protected void delete(final ChangeEntryXO change) throws IOException {
    if (isTarball(change)) {
      this.deleteTarball(change);
    }
    else {
      this.deletePackage(change);
    }
  }

  /**
   * Only a ".tgz" suffix marks a tarball. Any other item path is treated as a package name.
   */
  private boolean isTarball(final ChangeEntryXO change) {
    return getItemPath(change).endsWith(".tgz");
  }

  /**
   * Does nothing when no asset with that name exists in the bucket.
   */
  private void deleteTarball(final ChangeEntryXO change) {
    EntityId assetId = findTarballEntityId(getItemPath(change));
    if (assetId != null) {
      getRepository().facet(ComponentMaintenance.class).deleteAsset(assetId);
    }
  }

  /**
   * A blank item path deletes nothing.
   */
  private void deletePackage(final ChangeEntryXO change) {
    String packageName = getItemPath(change);
    if (!Strings2.isBlank(packageName)) {
      ComponentMaintenance maintainer = getRepository().facet(ComponentMaintenance.class);
      // Every component of this package is deleted, whatever its version.
      findPackageEntityIds(packageName).forEach(maintainer::deleteComponent);
    }
  }

  /**
   * Looks the asset up in its own transaction. It returns null when the asset is absent or has no
   * entity metadata.
   */
  private EntityId findTarballEntityId(final String item) {
    return Transactional.operation.withDb(getRepository().facet(StorageFacet.class).txSupplier()).call(() -> {
          StorageTx tx = UnitOfWork.currentTx();
          Bucket bucket = tx.findBucket(getRepository());
          Asset asset = tx.findAssetWithProperty(METADATA_NAME, item, bucket);
          return (asset != null && asset.getEntityMetadata() != null) ? asset.getEntityMetadata().getId() : null;
        }
    );
  }

  /**
   * The ids are collected inside the transaction, and the components are deleted afterwards, one
   * maintenance call each. Components without entity metadata are dropped.
   */
  private Collection<EntityId> findPackageEntityIds(final String packageName) {
    return Transactional.operation.withDb(getRepository().facet(StorageFacet.class).txSupplier()).call(
        () -> {
          StorageTx tx = UnitOfWork.currentTx();
          return StreamSupport.stream(findComponents(tx, packageName).spliterator(), false)
              .map(Entity::getEntityMetadata)
              .filter(Objects::nonNull)
              .map(EntityMetadata::getId)
              .collect(Collectors.toList());
        }
    );
  }

  @Override
  protected void streamContent(final ChangeEntryXO change) throws IOException {
    // Try-with-resources closes the temp blob after it is attached. A null blob attaches nothing.
    try (final TempBlob blob = this.getTempBlob(change)) {
      if (blob != null) {
        this.attachContent(change, tx -> tx.createBlob(this.getAssetName(change),
            blob,
            null,
            this.getContentType(change),
            true));
      }
    }
  }

  @Override
  public List<HashAlgorithm> getRequiredHashAlgorithms() {
    return Collections.singletonList(HashAlgorithm.SHA1);
  }

  @Override
  protected void hardLinkContent(final ChangeEntryXO change) throws IOException {
    // Instead of copying bytes, the blob is built from the storage path, hash codes and size
    // carried by the change.
    this.attachContent(change, (tx) -> tx.createBlob(this.getAssetName(change),
        this.getStoragePath(change),
        this.getHashCodes(change),
        null,
        this.getContentType(change),
        this.getSize(change)));
  }

  @Override
  @Nullable
  protected Asset getIngestedContent(final StorageTx tx, final ChangeEntryXO change) throws IOException {
    // Returns null when no component matches, even if an asset with that name exists elsewhere.
    final String assetName = getAssetName(change);
    Component component = findComponent(tx, change);
    if (component == null){
      return null;
    }
    return tx.findAssetWithProperty(METADATA_NAME, assetName, component);
  }

  @Override
  public String calculatePath(final ChangeEntryXO change) {
    // A change with no component maps to its raw path. Otherwise it maps to the package name, e.g.
    // group "babel" and name "core" give "@babel/core".
    if (change.getChange().getComponent() == null) {
      return change.getChange().getPath();
    }
    return getPackageName(change);
  }

  /**
   * The blobGetter runs inside the transaction, so the blob is created in the same unit of work as
   * the putTarball call that uses it.
   */
  private void attachContent(final ChangeEntryXO change, final BlobGetter blobGetter) throws IOException {
    String tarballName = getAssetName(change);
    String packageName = getPackageName(change);
    Repository repository = getRepository();
    NpmFacet npmFacet = repository.facet(NpmFacet.class);
    this.inStorageTx(() -> {
      StorageTx tx = UnitOfWork.currentTx();

      AssetBlob assetBlob = blobGetter.getBlob(tx);

      AttributesMap contentAttributes = new AttributesMap();
      contentAttributes.set(LAST_MODIFIED, getTarballLastModified(change));

      npmFacet.putTarball(packageName, tarballName, assetBlob, contentAttributes);
      return null;
    });
  }

  /**
   * Reads npm.time[version] from the package root and parses it with DateTime.parse. A blank or
   * missing entry falls back to the change's last-updated time. A null version throws
   * NullPointerException.
   */
  private Date getTarballLastModified(final ChangeEntryXO change) {
    String version = Preconditions.checkNotNull(change.getChange().getComponent().getVersion());
    String versionTime = change.getChange().getAsset().attributes().child(NPM).child(TIME)
        .get(version, String.class);

    return Strings2.isBlank(versionTime) ? getLastUpdated(change).toDate() : DateTime.parse(versionTime).toDate();
  }

  @Nullable
  private Component findComponent(StorageTx tx, final ChangeEntryXO change) {

    String name = change.getChange().getComponent().getName();
    String version = change.getChange().getComponent().getVersion();
    String group = change.getChange().getComponent().getGroup();
    return findComponent(tx, group, name, version);
  }
  
  @Nullable
  private Component findComponent(StorageTx tx, final String group, final String name, final String version) {
    // A null name or version cannot match, so null is returned without a query.
    if (name == null || version == null) {
      return null;
    }
    Query.Builder builder = Query.builder().where("name").eq(name).and("version").eq(version);
    // A null group is matched with isNull, so an unscoped "core" never matches the scoped
    // "@babel/core".
    if (group != null) {
      builder.and("group").eq(group);
    }
    else {
      builder.and("group").isNull();
    }
    Iterable<Component> components = tx.findComponents(builder.build(), Collections.singletonList(getRepository()));
    // Only the first match is used. Null means none was found.
    return Iterables.getFirst(components, null);
  }

  private Iterable<Component> findComponents(final StorageTx tx, final String name) {
    // The query matches the package across all versions: "@babel/core" by group "babel" and name "core", an
    // unscoped name only without a group.
    Preconditions.checkNotNull(name);
    // slash > 0 requires at least one character between "@" and "/". A bare "@x" with no slash is
    // queried as an unscoped name.
    int slash = name.indexOf('/');
    Query.Builder builder = name.startsWith("@") && slash > 0
        ? Query.builder().where("name").eq(name.substring(slash + 1)).and("group").eq(name.substring(1, slash))
        : Query.builder().where("name").eq(name).and("group").isNull();
    return tx.findComponents(builder.build(), Collections.singletonList(getRepository()));
  }


  /**
   * Lets streamContent and hardLinkContent each create the blob their own way, while attachContent
   * keeps the shared transaction and putTarball steps.
   */
  private interface BlobGetter
  {
    AssetBlob getBlob(StorageTx storageTx) throws IOException;
  }

  
  /**
   * Writes the backing map as UTF-8 JSON and returns the bytes once the writer has been flushed.
   */
  private static byte[] bytes(final NestedAttributesMap packageRoot) throws IOException {
    try (ByteArrayOutputStream out = new ByteArrayOutputStream();
         OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8))
    {
      mapper.writeValue(writer, packageRoot.backing());
      return out.toByteArray();
    }
  }

  /**
   * A null name throws NullPointerException. A non-null group adds the "@" scope prefix.
   */
  private static String getPackageName(final ChangeEntryXO change) {
    String name = Preconditions.checkNotNull(change.getChange().getComponent().getName());
    String group = change.getChange().getComponent().getGroup();
    String packageName;
    if (group != null) {
      packageName = '@' + group + "/" + name;
    } else {
      packageName = name;
    }
    return packageName;
  }

  /**
   * Replaces every "generated-on-request" tarball value in the version metadata
   * with a tarball name built from the version's name and the version.
   */
  @SuppressWarnings("unchecked")
  private static void rewriteGeneratedOnRequestTarballUrls(final NestedAttributesMap packageRoot) {
    // Entries whose value is not a map are skipped. For version key "1.3.0" with name "left-pad",
    // a generated-on-request tarball becomes "left-pad-1.3.0.tgz". Tarball values other than that
    // marker are left unchanged.
    NestedAttributesMap versions = packageRoot.child(METADATA_VERSIONS);
    for (String key : versions.keys()) {
      Object value = versions.get(key);
      // independent sanity check that we are looking at a JsonObject
      if (value instanceof Map) {
        NestedAttributesMap versionMetadata = versions.child(key);
        String name = versionMetadata.get(METADATA_NAME, String.class);
        // following the assumption that the entire path exists
        NestedAttributesMap distMetadata = versionMetadata.child(METADATA_DIST);
        String tarball = distMetadata.get(METADATA_TARBALL, String.class);
        if (GENERATED_ON_REQUEST.equals(tarball)) {
          distMetadata.set(METADATA_TARBALL, String.format("%s-%s.tgz", name, key));
        }
      }
    }
  }
}
