// Stand-in for the host's repository manager: creates, finds, lists and deletes in-memory repositories
// with the facets of their format.
package org.sonatype.nexus.repository.manager;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.nexus.orient.maven.OrientMavenFacet;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.attributes.AttributesFacet;
import org.sonatype.nexus.repository.maven.MavenFacet;
import org.sonatype.nexus.repository.npm.NpmFacet;
import org.sonatype.nexus.repository.rubygems.orient.OrientRubygemsContentFacet;
import org.sonatype.nexus.repository.storage.ComponentMaintenance;
import org.sonatype.nexus.repository.storage.StorageFacet;

import static com.google.common.base.Preconditions.checkState;

public class RepositoryManager
{
  private final Map<String, Repository> repositories = new ConcurrentHashMap<>();

  public Repository create(final String name, final String recipeName, final String blobStore, final String dataStore) {
    Repository repository = new Repository(name, recipeName);
    StorageFacet storage = new StorageFacet(repository, blobStore, dataStore);
    repository.attach(storage, StorageFacet.class);
    repository.attach(new AttributesFacet(), AttributesFacet.class);
    repository.attach(new ComponentMaintenance(storage), ComponentMaintenance.class);
    // Only maven2, npm and rubygems get a format facet here; any other format has storage,
    // attributes and maintenance alone, unlike the host, which attaches each recipe's own facets.
    switch (repository.getFormat().getValue()) {
      case "maven2" -> repository.attach(new OrientMavenFacet(), MavenFacet.class, OrientMavenFacet.class);
      case "npm" -> repository.attach(new NpmFacet(), NpmFacet.class);
      case "rubygems" -> repository.attach(new OrientRubygemsContentFacet(), OrientRubygemsContentFacet.class);
      default -> { }
    }
    checkState(repositories.putIfAbsent(name, repository) == null, "Repository exists: %s", name);
    return repository;
  }

  public Repository get(final String name) {
    return repositories.get(name);
  }

  public Collection<Repository> browse() {
    return List.copyOf(repositories.values());
  }

  public void delete(final String name) {
    repositories.remove(name);
  }
}
