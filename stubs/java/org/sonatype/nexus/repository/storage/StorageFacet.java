// Stand-in for the host's storage facet: one in-memory bucket per repository.
package org.sonatype.nexus.repository.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Repository;

public class StorageFacet
{
  private final Bucket bucket = new Bucket();

  private final Repository repository;

  private final String blobStoreName;

  private final String dataStoreName;

  public StorageFacet(final Repository repository, final String blobStoreName, final String dataStoreName) {
    this.repository = repository;
    this.blobStoreName = blobStoreName;
    this.dataStoreName = dataStoreName;
  }

  public Bucket bucket() {
    return bucket;
  }

  public String getBlobStoreName() {
    return blobStoreName;
  }

  public String getDataStoreName() {
    return dataStoreName;
  }

  public Supplier<StorageTx> txSupplier() {
    return () -> new StorageTx(repository, bucket);
  }

  public TempBlob createTempBlob(final InputStream in, final Iterable<HashAlgorithm> algorithms) throws IOException {
    // Reads the whole stream into memory and hashes it here; the host's storage facet streams it
    // to a temporary blob.
    byte[] bytes = in.readAllBytes();
    Map<HashAlgorithm, HashCode> hashes = new LinkedHashMap<>();
    algorithms.forEach(algorithm -> hashes.put(algorithm, algorithm.function().hashBytes(bytes)));
    return new TempBlob(bytes, hashes);
  }
}
