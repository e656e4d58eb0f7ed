// Stand-in for the host's repository: a name, a recipe (format-type) and the facets of its format.
package org.sonatype.nexus.repository;

import java.util.HashMap;
import java.util.Map;

import static com.google.common.base.Preconditions.checkState;

public class Repository
{
  private final String name;

  private final String recipeName;

  private final Map<Class<?>, Object> facets = new HashMap<>();

  public Repository(final String name, final String recipeName) {
    this.name = name;
    this.recipeName = recipeName;
  }

  public String getName() {
    return name;
  }

  public Format getFormat() {
    // Takes the format from the recipe name's text before its last hyphen; the host reads it from
    // the recipe itself.
    return new Format(recipeName.substring(0, recipeName.lastIndexOf('-')));
  }

  public void attach(final Object facet, final Class<?>... types) {
    for (Class<?> type : types) {
      facets.put(type, facet);
    }
  }

  public <T> T facet(final Class<T> type) {
    checkState(facets.containsKey(type), "Repository %s has no facet %s", name, type.getSimpleName());
    return type.cast(facets.get(type));
  }

  @Override
  public String toString() {
    return name + " (" + recipeName + ")";
  }
}
