package com.telralix.nexus.migration.config;

/**
 * Brings one type of configuration over from the agent.
 */
public interface ConfigurationIngester
{
  void ingest();
}
