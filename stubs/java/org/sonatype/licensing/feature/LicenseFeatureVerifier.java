// Stand-in for the host's licence feature check; the host's licence server is not here.
package org.sonatype.licensing.feature;

public interface LicenseFeatureVerifier
{
  boolean verify(Feature feature);
}
