package com.telralix.nexus.migration.assistant;

import com.telralix.nexus.migration.plan.Plan;

import java.net.URI;

import org.sonatype.nexus.rest.client.RestClientConfiguration;

/**
 * The migration wizard's state machine: connect to the agent, configure a plan, then run its PREPARE, SYNC and
 * FINISH phases.
 */
public interface MigrationAssistant
{
  String getState();

  void connect(URI baseUrl, String accessToken, int fetchSize, boolean useTrustStore);

  boolean isConnected();

  URI getAgentUrl();

  String getAgentAccessToken();

  int getFetchSize();

  boolean getUseTrustStore();

  String getAgentStatus();

  void configure(Plan plan);

  boolean isConfigured();

  Plan getPlan();

  void prepare();

  void sync();

  void finish();

  void cancel();

  void abort();

  void done();

  RestClientConfiguration getRestClientConfiguration();
}
