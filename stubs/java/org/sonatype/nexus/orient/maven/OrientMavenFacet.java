// Stand-in for the host's Maven content facet: puts and deletes content in the open storage transaction.
package org.sonatype.nexus.orient.maven;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.maven.MavenFacet;
import org.sonatype.nexus.repository.maven.MavenPath;
import org.sonatype.nexus.repository.maven.MavenPathParser;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.transaction.UnitOfWork;

public class OrientMavenFacet
    implements MavenFacet
{
  private final MavenPathParser parser = new MavenPathParser();

  @Override
  public MavenPathParser getMavenPathParser() {
    return parser;
  }

  public void put(final MavenPath path, final TempBlob blob, final String contentType,
                  final AttributesMap contentAttributes) throws IOException
  {
    StorageTx tx = UnitOfWork.currentTx();
    tx.attach(path.getPath(), tx.createBlob(path.getPath(), blob, null, contentType, true), contentAttributes);
  }

  public void put(final MavenPath path, final Path sourceFile, final String contentType,
                  final AttributesMap contentAttributes, final Map<HashAlgorithm, HashCode> hashes, final long size)
      throws IOException
  {
    StorageTx tx = UnitOfWork.currentTx();
    tx.attach(path.getPath(), tx.createBlob(path.getPath(), sourceFile, hashes, null, contentType, size),
        contentAttributes);
  }

  public void put(final MavenPath path, final BytesPayload payload) throws IOException {
    put(path, new TempBlob(payload.bytes(), Map.of()), payload.contentType(), null);
  }

  public boolean delete(final MavenPath... paths) {
    StorageTx tx = UnitOfWork.currentTx();
    boolean deleted = false;
    for (MavenPath path : paths) {
      deleted |= tx.deleteAsset(path.getPath());
    }
    return deleted;
  }
}
