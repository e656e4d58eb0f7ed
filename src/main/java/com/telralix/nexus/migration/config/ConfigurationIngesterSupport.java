package com.telralix.nexus.migration.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.telralix.nexus.migration.MigrationService;
import com.telralix.nexus.migration.assistant.MigrationAssistant;

import jakarta.inject.Inject;

import java.util.function.BiFunction;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.client.Client;

import org.apache.commons.lang3.StringEscapeUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.rest.client.RestClientConfiguration;
import org.sonatype.nexus.rest.client.RestClientFactory;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Retrieves specified configuration data from the migration agent
 */
public abstract class ConfigurationIngesterSupport
  extends ComponentSupport
  implements ConfigurationIngester
{
  /**
   * First alternative strips any leading run of characters other than letters, digits and '-';
   * second removes '_', '.' and everything else not allowed anywhere. Example: "&amp;My Repo"
   * decodes to "&My Repo", becomes "&My_Repo", then "My_Repo". A leading '_' or '.' is also
   * stripped.
   */
  private static final String NAME_INVALID_CHAR_REGEX = "^[^a-zA-Z0-9\\-]+|[^a-zA-Z0-9_\\-\\.]";

  protected RestClientFactory clientFactory;

  protected MigrationService migration;

  @Inject
  public void inject(@Qualifier("migration") final RestClientFactory clientFactory,
                     final MigrationService migration)
  {
    this.clientFactory = Preconditions.checkNotNull(clientFactory);
    this.migration = Preconditions.checkNotNull(migration);
  }
  

  /**
   * The type fills the path segment and the access token travels as a request header, not a query
   * parameter.
   */
  public interface Endpoint<T>
  {
    @GET
    @Path("/configuration/{type}")
    @Produces("application/json")
    T get(@PathParam("type") String type,
        @HeaderParam("X-NX-Migration-Access-Token") String accessToken);
  }

  private Client client(final RestClientConfiguration configuration) {
    return clientFactory.create(configuration);
  }

  /**
   * Call the /configuration/{} Agent endpoint with the (malformed) generic JSon. Used in cases where the response
   * doesn't follow restlet library bean pattern, for example, automapping doesn't work
   * @param type the configuration type to request from the Agent
   * @return the JSon as an object that is generally a List<Map<String, Object>>
   */
  protected Object get(String type) {
    MigrationAssistant assistant = migration.getAssistant();
    
    Client client = client(assistant.getRestClientConfiguration());
    // A new client is created for every call and closed in finally, so it is released even when
    // the request throws.
    try {
      Endpoint<?> endpoint = clientFactory.proxy(Endpoint.class, client, assistant.getAgentUrl());

      return endpoint.get(type, assistant.getAgentAccessToken());
    }
    finally {
      client.close();
    }
  }
  
  /**
   * Calls the agent's /configuration/{} Endpoint for a specific data type. Allows using a custom endpoint class with
   * a single get() method with the correct signature. If the response follows the rest lib pattern (is a java bean)
   * then this will auto-map it to an object of the given return type. Otherwise (in the malformed case) use the
   * producer to manipulate the raw json-string response into a known java object.
   * @param endpoint the endpoint interface to use
   * @param producer a function that takes 2 args - one of your endpoint implementations (same class as endpoint)
   *       and an auth token and returns whatever you're trying to get. This allows arbitrary conversion from mal-formed
   *       json to prescient java object.
   * @param <E> The endpoint class
   * @param <R> the return type desired
   * @return the R type of object as mapped by your producer
   */
  protected <E, R> R get(Class<E> endpoint, BiFunction<E, String, R> producer) {
    MigrationAssistant assistant = migration.getAssistant();

    Client client = client(assistant.getRestClientConfiguration());
    try {
      E endpointClient = clientFactory.proxy(endpoint, client, assistant.getAgentUrl());
      // The producer runs inside the try because the client is closed right after it returns. The
      // proxy must not be kept or used once the producer is done.
      return producer.apply(endpointClient, assistant.getAgentAccessToken());
    }
    finally {
      client.close();
    }
  }

  @VisibleForTesting
  public String cleanName(String name) {
    // Null passes through as null; the decode and the regex only run on real names.
    if (name != null) {
      //Drop leading characters that aren't alphanumeric or '-', and any other characters that aren't allowed
      return htmlDecode(name).trim().replaceAll(" ", "_").replaceAll(NAME_INVALID_CHAR_REGEX, "");
    }
    return name;
  }

  /**
   * Protected so subclasses decode descriptions and patterns the same way as names.
   */
  protected String htmlDecode(final String s) {
    return StringEscapeUtils.unescapeHtml4(s);
  }
}
