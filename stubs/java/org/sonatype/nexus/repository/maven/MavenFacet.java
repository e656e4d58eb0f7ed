// Stand-in for the host's Maven facet.
package org.sonatype.nexus.repository.maven;

public interface MavenFacet
{
  MavenPathParser getMavenPathParser();
}
