// Stand-in for the host's version and edition information.
package org.sonatype.nexus.common.app;

public class ApplicationVersion
{
  private final String version;

  private final String edition;

  private final String nexus2CompatibleVersion;

  public ApplicationVersion(final String version, final String edition, final String nexus2CompatibleVersion) {
    this.version = version;
    this.edition = edition;
    this.nexus2CompatibleVersion = nexus2CompatibleVersion;
  }

  public String getVersion() {
    return version;
  }

  public String getEdition() {
    return edition;
  }

  public String getNexus2CompatibleVersion() {
    return nexus2CompatibleVersion;
  }
}
