/*
 * Wraps three agent endpoints under /changelog through AgentClientSupport.call. purge and scan are
 * POSTs with no result, while getChanges GETs one page of JSON entries. ChangeEntryXO, ChangeXO,
 * ComponentXO and AssetXO are the shapes read from that JSON. Their fields are private and only
 * getters are exposed, so JSON deserialization fills the fields directly.
 */
package com.telralix.nexus.migration.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telralix.nexus.migration.MigrationService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.rest.client.RestClientFactory;

/**
 * Drives the agent's change log: purge it, scan a repository into it, and page through a repository's changes.
 */
@Named
@Singleton
public class RepositoryChangelogClient
    extends AgentClientSupport
{
  @Inject
  public RepositoryChangelogClient(final RestClientFactory clientFactory, final MigrationService migration) {
    super(clientFactory, migration);
  }

  public interface Endpoint
  {
    @POST
    @Path("/changelog/purge")
    void purge(@HeaderParam(ACCESS_TOKEN_HEADER) String accessToken);

    @POST
    @Path("/changelog/{name}/scan")
    void scan(@PathParam("name") String name, @HeaderParam(ACCESS_TOKEN_HEADER) String accessToken);

    /**
     * getChanges("r", 0, 100) sends GET /changelog/r?from=0&count=100 with the token header.
     */
    @GET
    @Path("/changelog/{name}")
    @Produces("application/json")
    List<ChangeEntryXO> changes(
        @PathParam("name") String name,
        @QueryParam("from") long from,
        @QueryParam("count") int count,
        @HeaderParam(ACCESS_TOKEN_HEADER) String accessToken);
  }

  public void purge() {
    call(Endpoint.class, (endpoint, token) -> {
      endpoint.purge(token);
      return null;
    });
  }

  /**
   * The repository name goes into the path segment of the scan URL.
   */
  public void scan(final String repository) {
    call(Endpoint.class, (endpoint, token) -> {
      endpoint.scan(repository, token);
      return null;
    });
  }

  /**
   * Returns one page of changes starting at position from, at most count entries as the agent
   * returns them.
   */
  public List<ChangeEntryXO> getChanges(final String repository, final long from, final int count) {
    return call(Endpoint.class, (endpoint, token) -> endpoint.changes(repository, from, count, token));
  }

  public static class ChangeEntryXO
  {
    private long position;

    private ChangeXO change;

    public long getPosition() {
      return position;
    }

    public ChangeXO getChange() {
      return change;
    }

    @Override
    public String toString() {
      // Reads ChangeXO's private fields directly, since nested classes of one outer class share
      // private access.
      return position + ": " + change.action + " " + change.path;
    }
  }

  public static class ChangeXO
  {
    private String action;

    private String path;

    private ComponentXO component;

    private AssetXO asset;

    public String getAction() {
      return action;
    }

    public String getPath() {
      return path;
    }

    public ComponentXO getComponent() {
      return component;
    }

    public AssetXO getAsset() {
      return asset;
    }
  }

  public static class ComponentXO
  {
    private String group;

    private String name;

    private String version;

    public String getGroup() {
      return group;
    }

    public String getName() {
      return name;
    }

    public String getVersion() {
      return version;
    }
  }

  public static class AssetXO
  {
    private String name;

    private String contentType;

    private long size;

    private String storagePath;

    private String lastUpdated;

    /**
     * When the JSON has no hashes, this empty map is kept. Map.of is immutable.
     */
    private Map<String, String> hashes = Map.of();

    /**
     * attributes has no getter, so this annotation is what makes Jackson fill it. LinkedHashMap
     * keeps the keys in arrival order.
     */
    @JsonProperty
    private Map<String, Object> attributes = new LinkedHashMap<>();

    public String getName() {
      return name;
    }

    public String getContentType() {
      return contentType;
    }

    public long getSize() {
      return size;
    }

    public String getStoragePath() {
      return storagePath;
    }

    public String getLastUpdated() {
      return lastUpdated;
    }

    public Map<String, String> getHashes() {
      return hashes;
    }

    /**
     * Builds a new NestedAttributesMap named "attributes" over the map on each call. The firewall
     * facade reads an asset's IQ item data through it.
     */
    public NestedAttributesMap attributes() {
      return new NestedAttributesMap("attributes", attributes);
    }
  }
}
