// Stand-in for the host's repository format.
package org.sonatype.nexus.repository;

public record Format(String getValue)
{
  @Override
  public String toString() {
    return getValue;
  }
}
