/*
 * Base class for agent clients. call builds a JAX-RS client from the assistant's REST client
 * configuration and gets a proxy of the endpoint interface at the agent URL. It passes the proxy
 * and access token to the request function, then closes the client. The assistant is read on every
 * call, so the URL, token and settings are whatever connect last stored.
 */
package com.telralix.nexus.migration.client;

import com.telralix.nexus.migration.MigrationService;
import com.telralix.nexus.migration.assistant.MigrationAssistant;

import java.util.function.BiFunction;

import javax.ws.rs.client.Client;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rest.client.RestClientFactory;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Calls the connected agent through an endpoint proxy, with the assistant's URL, token and client settings.
 */
public abstract class AgentClientSupport
    extends ComponentSupport
{
  /**
   * Every endpoint method sends the access token in this header.
   */
  public static final String ACCESS_TOKEN_HEADER = "X-NX-Migration-Access-Token";

  private final RestClientFactory clientFactory;

  private final MigrationService migration;

  protected AgentClientSupport(final RestClientFactory clientFactory, final MigrationService migration) {
    this.clientFactory = checkNotNull(clientFactory);
    this.migration = checkNotNull(migration);
  }

  /**
   * Each call gets a new client, closed in finally whether the request returns or throws. Void
   * endpoints return null from the function.
   */
  protected <E, R> R call(final Class<E> endpoint, final BiFunction<E, String, R> request) {
    MigrationAssistant assistant = migration.getAssistant();
    Client client = clientFactory.create(assistant.getRestClientConfiguration());
    try {
      return request.apply(clientFactory.proxy(endpoint, client, assistant.getAgentUrl()),
          assistant.getAgentAccessToken());
    }
    finally {
      client.close();
    }
  }
}
