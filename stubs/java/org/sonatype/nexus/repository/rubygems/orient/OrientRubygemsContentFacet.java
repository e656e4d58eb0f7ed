// Stand-in for the host's rubygems content facet: puts and deletes files in the open storage transaction.
package org.sonatype.nexus.repository.rubygems.orient;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.rubygems.RubygemsFile;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.sonatype.nexus.transaction.UnitOfWork;

public class OrientRubygemsContentFacet
{
  public void putRubygemsFile(final RubygemsFile file, final TempBlob blob, final String contentType,
                              final AttributesMap contentAttributes) throws IOException
  {
    StorageTx tx = UnitOfWork.currentTx();
    tx.attach(file.getPath(), tx.createBlob(file.getPath(), blob, null, contentType, true), contentAttributes);
  }

  public void putRubygemsFile(final RubygemsFile file, final Path sourceFile, final String contentType,
                              final AttributesMap contentAttributes, final Map<HashAlgorithm, HashCode> hashes,
                              final long size) throws IOException
  {
    StorageTx tx = UnitOfWork.currentTx();
    tx.attach(file.getPath(), tx.createBlob(file.getPath(), sourceFile, hashes, null, contentType, size),
        contentAttributes);
  }

  public boolean delete(final RubygemsFile file) throws IOException {
    return UnitOfWork.currentTx().deleteAsset(file.getPath());
  }
}
