// Stand-in for the IQ plug-in's firewall migration helper. The IQ server can't be had: its side is
// kept in memory. Audit is on for a repository whose recorded IQ attributes say so; a requested
// history clone reports RUNNING once, then COMPLETED.
package com.telralix.nexus.clm.migration;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.attributes.AttributesFacet;
import org.sonatype.nexus.repository.storage.Asset;

import static com.google.common.base.Preconditions.checkState;

public class FirewallMigrationHelper
{
  public enum State
  {
    RUNNING, COMPLETED, FAILED
  }

  private static final String IQ = "iq";

  /**
   * Firewall capabilities by repository name: their IQ attributes and whether they are active.
   */
  private final Map<String, Map<String, Object>> capabilities = new ConcurrentHashMap<>();

  private final Map<String, Integer> clonePolls = new ConcurrentHashMap<>();

  public void verifyConnection() throws IOException {
    // the in-memory IQ side is always reachable
  }

  public boolean isAuditEnabled(final Repository repository) {
    return shouldAuditBeEnabled(repository.facet(AttributesFacet.class).getAttributes().child(IQ).backing());
  }

  public boolean shouldAuditBeEnabled(final Map<String, Object> attributes) {
    return Boolean.TRUE.equals(attributes.get("auditEnabled"));
  }

  public void createFirewallCapability(final Repository repository, final Map<String, Object> iqAttributes) {
    capabilities.put(repository.getName(), new ConcurrentHashMap<>(Map.of("attributes", iqAttributes, "active", false)));
  }

  public void ingestRepositoryAttributes(
      final String repositoryName,
      final NestedAttributesMap attributes,
      final Map<String, Object> iqAttributes)
  {
    attributes.child(IQ).backing().putAll(iqAttributes);
  }

  public void ingestAssetAttributes(final Asset asset, final Map<String, Object> iqAttributes) {
    asset.attributes().child(IQ).backing().putAll(iqAttributes);
  }

  public void activateFirewallCapability(final Repository repository) {
    Map<String, Object> capability = capabilities.get(repository.getName());
    checkState(capability != null, "No firewall capability for %s", repository.getName());
    capability.put("active", true);
  }

  public Map<String, Map<String, Object>> getCapabilities() {
    return capabilities;
  }

  public void cloneRepositoryHistory(final Repository repository) throws IOException {
    clonePolls.put(repository.getName(), 0);
  }

  public State getRepositoryCloneState(final Repository repository) throws IOException {
    Integer polls = clonePolls.computeIfPresent(repository.getName(), (name, count) -> count + 1);
    if (polls == null) {
      return State.FAILED;
    }
    return polls == 1 ? State.RUNNING : State.COMPLETED;
  }
}
