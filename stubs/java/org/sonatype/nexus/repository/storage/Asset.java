// Stand-in for the host's asset: a named item of a bucket, optionally of a component, with its blob.
package org.sonatype.nexus.repository.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import com.google.common.hash.HashCode;
import org.joda.time.DateTime;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.Entity;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Format;

public class Asset
    extends Entity
{
  private final NestedAttributesMap attributes = new NestedAttributesMap("attributes", new LinkedHashMap<>());

  private final Format format;

  private final Component component;

  private String name;

  private AssetBlob blob;

  private DateTime lastDownloaded;

  public Asset(final Format format, final Component component) {
    this.format = format;
    this.component = component;
  }

  public Asset name(final String name) {
    this.name = name;
    return this;
  }

  public String name() {
    return name;
  }

  public Component component() {
    return component;
  }

  public NestedAttributesMap attributes() {
    return attributes;
  }

  public NestedAttributesMap formatAttributes() {
    return attributes.child(format.getValue());
  }

  public void markAsDownloaded() {
    lastDownloaded = DateTime.now();
  }

  public DateTime lastDownloaded() {
    return lastDownloaded;
  }

  public AssetBlob blob() {
    return blob;
  }

  public void attachBlob(final AssetBlob blob) {
    this.blob = blob;
  }

  /**
   * Reads the checksums from the attached blob's hashes, and gives an empty map when no blob is
   * attached; the host's Asset reads them from the asset's checksum attributes.
   */
  public Map<HashAlgorithm, HashCode> getChecksums(final Iterable<HashAlgorithm> algorithms) {
    return blob == null ? Map.of() : StreamSupport.stream(algorithms.spliterator(), false)
        .filter(blob.hashes()::containsKey)
        .collect(Collectors.toMap(a -> a, a -> blob.hashes().get(a)));
  }

  @Override
  public String toString() {
    return name;
  }
}
