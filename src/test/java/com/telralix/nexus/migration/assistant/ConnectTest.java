/*
 * Checks the connect and cancel states against the agent fixture: a good connect gives CONNECTED
 * and cancel gives INITIAL. A wrong password throws and stays INITIAL. Each agent status refusal
 * throws its own message while the assistant stays CONNECTED.
 */
package com.telralix.nexus.migration.assistant;

import example.AgentFixture;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectTest
{
  @Test
  void connectReachesConnectedAndCancelReturnsToInitial() throws Exception {
    try (AgentFixture fixture = new AgentFixture()) {
      fixture.ui.connect(fixture.url, "secret", 100, null);
      assertEquals("CONNECTED", fixture.ui.status().state());
      // The agent status text has to carry the protocol the fixture reports, migration/6.
      assertTrue(fixture.injector.getInstance(MigrationAssistant.class).getAgentStatus().contains("migration/6"));
      fixture.ui.cancel();
      assertEquals("INITIAL", fixture.ui.status().state());
    }
  }

  @Test
  void refusalsLeaveTheStateAsItWas() throws Exception {
    try (AgentFixture fixture = new AgentFixture()) {
      assertEquals("HTTP 401 Unauthorized",
          assertThrows(RuntimeException.class, () -> fixture.ui.connect(fixture.url, "wrong", 100, false)).getMessage());
      assertEquals("INITIAL", fixture.ui.status().state());

      fixture.ui.connect(fixture.url, "secret", 100, false);
      Map<String, Object> refusals = Map.of(
          "enabled", false,
          "protocol", "migration/5",
          "productEdition", "PRO");
      Map<String, String> messages = Map.of(
          "enabled", "Agent disabled",
          "protocol", "Cannot upgrade repository-manager to nexus/COMMUNITY/3.0.0, Nexus Repository Manager 2.15.1 or higher is required",
          "productEdition", "Incompatible editions: repository-manager to nexus/COMMUNITY/3.0.0");
      // Map.of has no fixed iteration order, so after each single refusal all three fields are
      // reset to accepted values; the next key is then tested against an otherwise valid status.
      for (String key : refusals.keySet()) {
        fixture.edit("status.json", status -> status.put(key, refusals.get(key)));
        assertEquals(messages.get(key), assertThrows(IllegalStateException.class,
            () -> fixture.ui.connect(fixture.url, "secret", 100, false)).getMessage());
        // A refused reconnect from CONNECTED keeps the earlier connection state rather than
        // falling back to INITIAL.
        assertEquals("CONNECTED", fixture.ui.status().state());
        fixture.edit("status.json", status -> status.putAll(Map.of("enabled", true, "protocol", "migration/6",
            "productEdition", "OSS-2")));
      }
    }
  }
}
