package com.telralix.nexus.migration.ui;

import java.util.List;
import java.util.Map;

/**
 * What the user chose to migrate: option groups switched on by name, and the repositories.
 */
public class ConfigurationXO
{
  private Map<String, Object> options;

  private List<RepositoryConfigurationXO> repositories;

  public Map<String, Object> getOptions() {
    return options;
  }

  public void setOptions(final Map<String, Object> options) {
    this.options = options;
  }

  public List<RepositoryConfigurationXO> getRepositories() {
    return repositories;
  }

  public void setRepositories(final List<RepositoryConfigurationXO> repositories) {
    this.repositories = repositories;
  }
}
