// Stand-in for the host's rubygems file kinds: gems, gemspecs and the spec indexes, at paths from "/".
package org.sonatype.nexus.repository.rubygems;

import java.util.regex.Pattern;

public record RubygemsFile(String getPath)
{
  private static final Pattern PATHS = Pattern.compile(
      "/gems/[^/]+\\.gem|/quick/Marshal\\.4\\.8/[^/]+\\.gemspec\\.rz|/(latest_|prerelease_)?specs\\.4\\.8(\\.gz)?");

  public static RubygemsFile create(final String path, final Object context) {
    return path != null && PATHS.matcher(path).matches() ? new RubygemsFile(path) : null;
  }
}
