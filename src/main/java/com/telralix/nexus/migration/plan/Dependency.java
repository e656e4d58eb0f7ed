package com.telralix.nexus.migration.plan;

/**
 * A generic dependency.
 */
public interface Dependency<T>
{
  /**
   * Returns true when the given candidate fulfils this dependency.
   */
  boolean satisfiedBy(final T candidate);
}
