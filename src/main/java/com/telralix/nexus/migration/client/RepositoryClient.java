/*
 * Makes two GETs through AgentClientSupport.call: a repository's detail as JSON, and one item's
 * content as raw bytes. getContent turns only a NotFoundException into null, so any other failure
 * reaches the caller.
 */
package com.telralix.nexus.migration.client;

import com.telralix.nexus.migration.MigrationService;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.sonatype.nexus.rest.client.RestClientFactory;

/**
 * Reads a repository's detail and its items' content from the agent.
 */
@Named
@Singleton
public class RepositoryClient
    extends AgentClientSupport
{
  @Inject
  public RepositoryClient(final RestClientFactory clientFactory, final MigrationService migration) {
    super(clientFactory, migration);
  }

  public interface Endpoint
  {
    @GET
    @Path("/repositories/{name}")
    @Produces("application/json")
    RepositoryDetailXO get(@PathParam("name") String name, @HeaderParam(ACCESS_TOKEN_HEADER) String accessToken);

    /**
     * The .+ pattern lets the path contain slashes, so "org/foo/1.0/foo-1.0.jar" stays a single
     * path parameter.
     */
    @GET
    @Path("/repositories/{name}/content/{path: .+}")
    byte[] content(
        @PathParam("name") String name,
        @PathParam("path") String path,
        @HeaderParam(ACCESS_TOKEN_HEADER) String accessToken);
  }

  public RepositoryDetailXO get(final String name) {
    return call(Endpoint.class, (endpoint, token) -> endpoint.get(name, token));
  }

  /**
   * The item's content, or null when the agent has none.
   */
  public byte[] getContent(final String name, final String path) {
    try {
      return call(Endpoint.class, (endpoint, token) -> endpoint.content(name, path, token));
    }
    catch (NotFoundException e) {
      return null;
    }
  }

  public static class RepositoryDetailXO
  {
    private String name;

    private String format;

    private String type;

    /**
     * Stays an empty map when the JSON has no attributes. The firewall facade looks up its
     * "iqRepositoryAttributes" key here.
     */
    private Map<String, Object> attributes = Map.of();

    public String getName() {
      return name;
    }

    public String getFormat() {
      return format;
    }

    public String getType() {
      return type;
    }

    public Map<String, Object> getAttributes() {
      return attributes;
    }
  }
}
