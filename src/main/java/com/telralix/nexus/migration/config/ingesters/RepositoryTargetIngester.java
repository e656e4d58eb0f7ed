package com.telralix.nexus.migration.config.ingesters;

import com.telralix.nexus.migration.config.ConfigurationIngester;

import java.util.Map;
import java.util.Set;

/**
 * Turns repository targets into content selectors.
 */
public interface RepositoryTargetIngester
    extends ConfigurationIngester
{
  /**
   * Source formats that go by another name here.
   */
  Map<String, String> FORMAT_MAPPING = Map.of("Any", "any");

  /**
   * The formats this project migrates, and "any".
   */
  Set<String> VALID_FORMATS = Set.of("maven2", "npm", "nuget", "rubygems", "any");
}
