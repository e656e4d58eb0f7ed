/*
 * Queries the agent's status before any connection exists, so it does not use AgentClientSupport,
 * which reads URL and token from the assistant. The caller passes the URL, token and trust-store
 * choice directly. A client is built from the default configuration with that choice, GET /status
 * is called through a proxy, and the client is closed in finally. The JSON result is read into
 * StatusXO.
 */
package com.telralix.nexus.migration.client;

import java.net.URI;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.client.Client;

import org.sonatype.nexus.rest.client.RestClientConfiguration;
import org.sonatype.nexus.rest.client.RestClientFactory;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.migration.client.AgentClientSupport.ACCESS_TOKEN_HEADER;

/**
 * Asks the agent for its status before the assistant connects.
 */
@Named
@Singleton
public class StatusClient
{
  private final RestClientFactory clientFactory;

  @Inject
  public StatusClient(final RestClientFactory clientFactory) {
    this.clientFactory = checkNotNull(clientFactory);
  }

  public interface Endpoint
  {
    @GET
    @Path("/status")
    @Produces("application/json")
    StatusXO get(@HeaderParam(ACCESS_TOKEN_HEADER) String accessToken);
  }

  public StatusXO get(final URI agentUrl, final String accessToken, final boolean useTrustStore) {
    // Only the trust-store flag differs from RestClientConfiguration.DEFAULTS, since there is no
    // assistant configuration yet.
    Client client = clientFactory.create(RestClientConfiguration.DEFAULTS.withUseTrustStore(useTrustStore));
    try {
      return clientFactory.proxy(Endpoint.class, client, agentUrl).get(accessToken);
    }
    finally {
      client.close();
    }
  }

  public static class StatusXO
  {
    private String product;

    private String productEdition;

    private String version;

    private boolean enabled;

    private String protocol;

    public String getProduct() {
      return product;
    }

    public String getProductEdition() {
      return productEdition;
    }

    public String getVersion() {
      return version;
    }

    public boolean isEnabled() {
      return enabled;
    }

    public String getProtocol() {
      return protocol;
    }

    @Override
    public String toString() {
      // Prints all five fields, with the strings in quotes.
      return "StatusXO{product='" + product + "', productEdition='" + productEdition + "', version='" + version
          + "', enabled=" + enabled + ", protocol='" + protocol + "'}";
    }
  }
}
