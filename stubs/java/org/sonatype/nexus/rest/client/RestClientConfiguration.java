// Stand-in for the host's REST client settings.
package org.sonatype.nexus.rest.client;

public record RestClientConfiguration(boolean useTrustStore)
{
  public static final RestClientConfiguration DEFAULTS = new RestClientConfiguration(false);

  public RestClientConfiguration withUseTrustStore(final boolean useTrustStore) {
    return new RestClientConfiguration(useTrustStore);
  }
}
