// Stand-in for the host's storage transaction over the in-memory buckets (no rollback).
package org.sonatype.nexus.repository.storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.common.entity.EntityMetadata;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;

public class StorageTx
{
  private final Repository repository;

  private final Bucket bucket;

  public StorageTx(final Repository repository, final Bucket bucket) {
    this.repository = repository;
    this.bucket = bucket;
  }

  public Bucket findBucket(final Repository repository) {
    return repository.facet(StorageFacet.class).bucket();
  }

  public Component createComponent(final Bucket bucket, final Format format) {
    return new Component(format);
  }

  public void saveComponent(final Component component) {
    if (component.getEntityMetadata() == null) {
      component.setEntityMetadata(new EntityMetadata(new EntityId(UUID.randomUUID().toString())));
      bucket.components.add(component);
    }
  }

  public Asset createAsset(final Bucket bucket, final Component component) {
    return new Asset(repository.getFormat(), component);
  }

  public Asset createAsset(final Bucket bucket, final Format format) {
    return new Asset(format, null);
  }

  public void saveAsset(final Asset asset) {
    // The bucket given to createAsset is ignored; saving always adds to this transaction's own
    // bucket.
    if (asset.getEntityMetadata() == null) {
      asset.setEntityMetadata(new EntityMetadata(new EntityId(UUID.randomUUID().toString())));
      bucket.assets.add(asset);
    }
  }

  public Asset findAssetWithProperty(final String property, final String value, final Bucket bucket) {
    return find(bucket.assets, property, value);
  }

  public Asset findAssetWithProperty(final String property, final String value, final Component component) {
    return find(bucket.assets.stream().filter(asset -> asset.component() == component).toList(), property, value);
  }

  private static Asset find(final List<Asset> assets, final String property, final String value) {
    // Only "name" is understood, and any other property throws IllegalArgumentException, where the
    // host's transaction can query any asset property.
    if (!"name".equals(property)) {
      throw new IllegalArgumentException("Unknown property: " + property);
    }
    return assets.stream().filter(asset -> value.equals(asset.name())).findFirst().orElse(null);
  }

  public Iterable<Component> findComponents(final Query query, final List<Repository> repositories) {
    List<Component> found = new ArrayList<>();
    repositories.forEach(r -> findBucket(r).components.stream().filter(query::matches).forEach(found::add));
    return found;
  }

  public AssetBlob setBlob(
      final Asset asset,
      final String name,
      final Supplier<InputStream> content,
      final List<HashAlgorithm> algorithms,
      final Map<String, String> headers,
      final String contentType,
      final boolean skipContentVerification) throws IOException
  {
    try (InputStream in = content.get()) {
      AssetBlob blob = createBlob(name, repository.facet(StorageFacet.class).createTempBlob(in, algorithms), headers,
          contentType, skipContentVerification);
      asset.attachBlob(blob);
      return blob;
    }
  }

  public AssetBlob createBlob(
      final String name,
      final org.sonatype.nexus.repository.view.payloads.TempBlob blob,
      final Map<String, String> headers,
      final String contentType,
      final boolean skipContentVerification)
  {
    // The name, headers and skipContentVerification are ignored and no content-type check runs,
    // where the host checks the type unless told to skip it.
    return new AssetBlob(blob.getBytes(), null, blob.getBytes().length, blob.getHashes(), contentType);
  }

  public AssetBlob createBlob(
      final String name,
      final Path sourceFile,
      final Map<HashAlgorithm, HashCode> hashes,
      final Map<String, String> headers,
      final String contentType,
      final long size)
  {
    return new AssetBlob(null, sourceFile, size, hashes, contentType);
  }

  /**
   * Puts a blob at the named asset of this bucket, creating a detached asset where there is none.
   */
  public Asset attach(final String name, final AssetBlob blob, final AttributesMap contentAttributes) {
    Asset asset = findAssetWithProperty("name", name, bucket);
    if (asset == null) {
      asset = createAsset(bucket, repository.getFormat()).name(name);
    }
    asset.attachBlob(blob);
    if (contentAttributes != null) {
      asset.attributes().child("content").backing().putAll(contentAttributes.backing());
    }
    saveAsset(asset);
    return asset;
  }

  public boolean deleteAsset(final String name) {
    Asset asset = findAssetWithProperty("name", name, bucket);
    if (asset != null) {
      deleteAsset(asset);
    }
    return asset != null;
  }

  /**
   * Deletes the asset, and its component once that has no other asset.
   */
  public void deleteAsset(final Asset asset) {
    bucket.assets.remove(asset);
    Component component = asset.component();
    if (component != null && bucket.assets.stream().noneMatch(a -> a.component() == component)) {
      bucket.components.remove(component);
    }
  }
}
