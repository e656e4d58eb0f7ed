// Stand-in for the host's Maven path parser: group/artifact/version/artifact-version[-classifier].ext,
// with timestamped snapshots, and the .sha1/.md5/.asc subordinates.
package org.sonatype.nexus.repository.maven;

import java.util.Arrays;

import org.sonatype.nexus.repository.maven.MavenPath.Coordinates;
import org.sonatype.nexus.repository.maven.MavenPath.HashType;

public class MavenPathParser
{
  private static final String METADATA = "maven-metadata.xml";

  public MavenPath parsePath(final String path) {
    return parsePath(path, true);
  }

  /**
   * caseSensitive is ignored in this stub, unlike the host parser, which takes it into account.
   */
  public MavenPath parsePath(final String path, final boolean caseSensitive) {
    String main = path.startsWith("/") ? path.substring(1) : path;
    HashType hashType = Arrays.stream(HashType.values())
        .filter(type -> path.endsWith("." + type.getExt())).findFirst().orElse(null);
    if (hashType != null) {
      main = main.substring(0, main.length() - hashType.getExt().length() - 1);
    }
    boolean signature = main.endsWith(".asc");
    if (signature) {
      main = main.substring(0, main.length() - 4);
    }
    String suffix = path.substring(path.startsWith("/") ? 1 + main.length() : main.length());
    return new MavenPath(path.startsWith("/") ? path.substring(1) : path, coordinates(main, suffix), hashType,
        signature);
  }

  private static Coordinates coordinates(final String main, final String suffix) {
    String[] segments = main.split("/");
    int n = segments.length;
    if (n < 4) {
      return null;
    }
    String fileName = segments[n - 1];
    String baseVersion = segments[n - 2];
    String artifactId = segments[n - 3];
    if (!fileName.startsWith(artifactId + "-")) {
      return null;
    }
    String rest = fileName.substring(artifactId.length() + 1);
    String version = baseVersion;
    if (!rest.startsWith(baseVersion) && baseVersion.endsWith("-SNAPSHOT")) {
      String prefix = baseVersion.substring(0, baseVersion.length() - "SNAPSHOT".length());
      java.util.regex.Matcher m = java.util.regex.Pattern.compile(java.util.regex.Pattern.quote(prefix)
          + "\\d{8}\\.\\d{6}-\\d+").matcher(rest);
      version = m.lookingAt() ? m.group() : null;
    }
    if (version == null || !rest.startsWith(version) || rest.length() == version.length()) {
      return null;
    }
    String tail = rest.substring(version.length());
    String classifier = null;
    if (tail.startsWith("-")) {
      int dot = tail.indexOf('.');
      if (dot < 0) {
        return null;
      }
      classifier = tail.substring(1, dot);
      tail = tail.substring(dot);
    }
    if (!tail.startsWith(".") || tail.length() == 1) {
      return null;
    }
    String groupId = String.join(".", Arrays.copyOfRange(segments, 0, n - 3));
    return new Coordinates(groupId, artifactId, version, baseVersion, classifier, tail.substring(1) + suffix);
  }

  public boolean isRepositoryMetadata(final MavenPath path) {
    String main = path.getPath();
    if (path.isHash()) {
      main = main.substring(0, main.length() - path.hashType().getExt().length() - 1);
    }
    return main.equals(METADATA) || main.endsWith("/" + METADATA);
  }
}
