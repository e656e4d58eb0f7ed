// Stand-in for the host's blob of an asset: its bytes in memory, or the file it is linked to.
package org.sonatype.nexus.repository.storage;

import java.nio.file.Path;
import java.util.Map;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.common.hash.HashAlgorithm;

public record AssetBlob(byte[] bytes, Path linkedFrom, long size, Map<HashAlgorithm, HashCode> hashes,
                        String contentType)
{
}
