// Stand-in for the host's parsed Maven path.
package org.sonatype.nexus.repository.maven;

import java.util.List;

import org.sonatype.nexus.common.hash.HashAlgorithm;

public record MavenPath(String getPath, Coordinates getCoordinates, HashType hashType, boolean isSignature)
{
  public boolean isHash() {
    return hashType != null;
  }

  public boolean isSubordinate() {
    return isHash() || isSignature;
  }

  @Override
  public String toString() {
    return getPath;
  }

  public enum HashType
  {
    SHA1(HashAlgorithm.SHA1), MD5(HashAlgorithm.MD5);

    public static final List<HashAlgorithm> ALGORITHMS = List.of(HashAlgorithm.SHA1, HashAlgorithm.MD5);

    private final HashAlgorithm algorithm;

    HashType(final HashAlgorithm algorithm) {
      this.algorithm = algorithm;
    }

    public String getExt() {
      return algorithm.name();
    }
  }

  public record Coordinates(String getGroupId, String getArtifactId, String getVersion, String getBaseVersion,
                            String getClassifier, String getExtension)
  {
  }
}
