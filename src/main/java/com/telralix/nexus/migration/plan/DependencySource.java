/*
 * Declares a supplier of dependencies on items of type T, plus two nested callback interfaces for
 * receiving the resolved items or the dependencies left unresolved.
 */
package com.telralix.nexus.migration.plan;

import java.util.Collection;
import java.util.List;

/**
 * A source for {@link Dependency} instances.
 */
public interface DependencySource<T>
{
  List<Dependency<T>> getDependencies();

  interface DependsOnAware<T>
  {
    void setDependsOn(Collection<T> dependencies);
  }

  interface UnresolvedDependencyAware<T>
  {
    void setUnresolvedDependencies(Collection<Dependency<T>> dependencies);
  }
}
