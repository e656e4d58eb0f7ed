// Stand-in for the host's REST client factory: hands on to RESTEasy's client and its proxy (no trust store here).
package org.sonatype.nexus.rest.client;

import java.net.URI;

import javax.ws.rs.client.Client;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;

public class RestClientFactory
{
  public Client create(final RestClientConfiguration configuration) {
    return ResteasyClientBuilder.newClient();
  }

  public <T> T proxy(final Class<T> type, final Client client, final URI baseUri) {
    return ((ResteasyClient) client).target(baseUri).proxy(type);
  }
}
