// Stand-in for the host's transactional entry point.
package org.sonatype.nexus.transaction;

public final class Transactional
{
  public static final Operations operation = new Operations(null);

  private Transactional() {
  }
}
