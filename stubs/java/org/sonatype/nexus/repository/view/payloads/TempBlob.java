// Stand-in for the host's temporary blob: content held in memory with its hashes.
package org.sonatype.nexus.repository.view.payloads;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.common.hash.HashAlgorithm;

public class TempBlob
    implements AutoCloseable
{
  private final byte[] bytes;

  private final Map<HashAlgorithm, HashCode> hashes;

  public TempBlob(final byte[] bytes, final Map<HashAlgorithm, HashCode> hashes) {
    this.bytes = bytes;
    this.hashes = hashes;
  }

  public InputStream get() {
    return new ByteArrayInputStream(bytes);
  }

  public byte[] getBytes() {
    return bytes;
  }

  public Map<HashAlgorithm, HashCode> getHashes() {
    return hashes;
  }

  @Override
  public void close() {
    // nothing held outside memory
  }
}
