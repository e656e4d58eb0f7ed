// Stand-in for the host's asset manager: marks an asset downloaded.
package org.sonatype.nexus.repository.storage;

public class AssetManager
{
  public void maybeUpdateLastDownloaded(final Asset asset) {
    asset.markAsDownloaded();
  }
}
