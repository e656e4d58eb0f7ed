// Stand-in for the host's licence: no licence is required or installed.
package org.sonatype.nexus.common.app;

public class ApplicationLicense
{
  public boolean isRequired() {
    return false;
  }

  public boolean isInstalled() {
    return false;
  }
}
