// Stand-in for the host's npm facet: puts a tarball blob in the open storage transaction.
package org.sonatype.nexus.repository.npm;

import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.repository.storage.AssetBlob;
import org.sonatype.nexus.transaction.UnitOfWork;

public class NpmFacet
{
  public void putTarball(final String packageName, final String tarballName, final AssetBlob assetBlob,
                         final AttributesMap contentAttributes)
  {
    UnitOfWork.currentTx().attach(tarballName, assetBlob, contentAttributes);
  }
}
