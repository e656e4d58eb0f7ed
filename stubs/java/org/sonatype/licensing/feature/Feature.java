// Stand-in for the host's licensed feature.
package org.sonatype.licensing.feature;

public interface Feature
{
  String getId();
}
