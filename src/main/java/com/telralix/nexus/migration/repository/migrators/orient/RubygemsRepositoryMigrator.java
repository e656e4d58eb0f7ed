/*
 * Migrates change entries into an Orient-based rubygems repository. Each change path is first
 * turned into a RubygemsFile, and a path that does not parse is logged and skipped. Writes and
 * deletes go through OrientRubygemsContentFacet inside inStorageTx: content is either streamed
 * from a temp blob with timestamp attributes or hard-linked from a storage path with the change's
 * hashes and size. Writes and lookups use the slash-prefixed asset name, while deletes first move
 * gem paths under "/gems".
 */
package com.telralix.nexus.migration.repository.migrators.orient;

import com.google.common.base.Preconditions;
import com.telralix.nexus.migration.client.RepositoryChangelogClient.ChangeEntryXO;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Named;

import org.joda.time.DateTime;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.rubygems.RubygemsFile;
import org.sonatype.nexus.repository.rubygems.orient.OrientRubygemsContentFacet;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

/**
 * Importer for Rubygems repositories.
 */
@Named("rubygems")
public class RubygemsRepositoryMigrator
    extends OrientRepositoryMigratorSupport
{
  /**
   * Returning null means a change never records a separate metadata asset for this format.
   */
  @Override
  @Nullable
  protected Asset recordMetadata(final StorageTx tx, final ChangeEntryXO change) throws IOException {
    // no separate metadata to record
    return null;
  }

  @Override
  protected void delete(final ChangeEntryXO change) throws IOException {
    final RubygemsFile rubygemsFile = getRubygemsFile(nx2PathToNx3(change));
    if (rubygemsFile != null) {
      final OrientRubygemsContentFacet facet = getRepository().facet(OrientRubygemsContentFacet.class);
      // The lambda returns null only because inStorageTx expects a result; the delete itself
      // produces none.
      inStorageTx(() -> {
        facet.delete(rubygemsFile);
        return null;
      });
    }
  }

  @Override
  protected void streamContent(final ChangeEntryXO change) throws IOException {
    final RubygemsFile rubygemsFile = getRubygemsFile(getAssetName(change));
    if (rubygemsFile == null) {
      return;
    }
    // The temp blob is closed after the transaction finishes; when getTempBlob yields null,
    // nothing is written.
    try (final TempBlob tempBlob = getTempBlob(change)) {
      if (tempBlob != null) {
        final OrientRubygemsContentFacet rubygemsContentFacet = getRepository().facet(OrientRubygemsContentFacet.class);
        inStorageTx(() -> {
          // The attributes are built inside the transaction, just before the file is put.
          final AttributesMap contentAttributes = generateContentAttributesMap(change);
          rubygemsContentFacet.putRubygemsFile(rubygemsFile, tempBlob, getContentType(change), contentAttributes);
          return null;
        });
      }
    }
  }

  /**
   * "last_modified" is set without a null check, while "blob_created" and "blob_updated" are added
   * only when their dates are present.
   */
  private AttributesMap generateContentAttributesMap(final ChangeEntryXO change) {
    final AttributesMap contentAttributes = new AttributesMap();
    contentAttributes.set("last_modified", getLastUpdated(change));

    DateTime uploadedDate = getLastUploaded(change);
    if (uploadedDate != null) {
      contentAttributes.set("blob_created", uploadedDate);
    }

    DateTime lastUpdatedDate = getLastUpdated(change);
    if (lastUpdatedDate != null) {
      contentAttributes.set("blob_updated", lastUpdatedDate);
    }

    return contentAttributes;
  }

  @Override
  protected void hardLinkContent(final ChangeEntryXO change) throws IOException {
    final RubygemsFile rubygemsFile = getRubygemsFile(getAssetName(change));
    if (rubygemsFile != null) {
      final OrientRubygemsContentFacet rubygemsContentFacet = getRepository().facet(OrientRubygemsContentFacet.class);
      inStorageTx(() -> {
        // Unlike streamContent, no content attributes are passed; the hashes and size come from
        // the change entry.
        rubygemsContentFacet.putRubygemsFile(rubygemsFile, getStoragePath(change), getContentType(change), null, getHashCodes(change), getSize(change));
        return null;
      });
    }
  }

  @Override
  @Nullable
  protected Asset getIngestedContent(final StorageTx tx, final ChangeEntryXO change) throws IOException {
    final RubygemsFile rubygemsFile = getRubygemsFile(getAssetName(change));
    if (rubygemsFile == null) {
      return null;
    }
    // The asset is matched by the RubygemsFile's path within this repository's bucket, and the
    // result is null when no asset has that name.
    return tx.findAssetWithProperty("name", rubygemsFile.getPath(), tx.findBucket(getRepository()));
  }

  @Override
  public List<HashAlgorithm> getRequiredHashAlgorithms() {
    // Only MD5 and SHA1 are required for rubygems content.
    return Arrays.asList(HashAlgorithm.MD5, HashAlgorithm.SHA1);
  }

  @Override
  protected String getAssetName(final ChangeEntryXO change) {
    // Prefixes the inherited name with a slash, so "gems/foo-1.0.gem" becomes "/gems/foo-1.0.gem".
    return '/' + super.getAssetName(change);
  }

  protected String nx2PathToNx3(final ChangeEntryXO change) {
    // A change without a path fails here with a NullPointerException.
    String path = Preconditions.checkNotNull(change.getChange().getPath());
    if (path.endsWith(".gem")) {
      // Keeps only the file name of a gem and files it under "/gems", so "/org/x/foo-1.0.gem"
      // becomes "/gems/foo-1.0.gem". Other paths pass through unchanged.
      return "/gems" + path.substring(path.lastIndexOf('/'));
    }
    return path;
  }

  @Nullable
  private RubygemsFile getRubygemsFile(final String path) {
    // A null result means the path is not a recognized rubygems file, and callers then skip the
    // change.
    RubygemsFile rubygemsFile = RubygemsFile.create(path, null);
    if (rubygemsFile == null) {
      log.warn("Skipping non-rubygem file in repository {} {}", getRepository(), path);
    }
    return rubygemsFile;
  }
}
