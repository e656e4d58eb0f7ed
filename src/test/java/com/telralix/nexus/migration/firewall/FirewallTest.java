/*
 * Tests the enabled firewall facades in two ways. The first test runs a real migration with the IQ
 * bindings and checks that the licence-only steps stay out of the preview. It then checks the
 * attributes and capability set during PREPARE and the policy data recorded during sync. Last, it
 * runs the trust store and repository-finish steps by hand to show their effects. The second test
 * drives EnabledFirewallMigrationFacadeImpl's clone request handling alone, with a helper whose
 * answers come from fixed queues.
 */
package com.telralix.nexus.migration.firewall;

import com.google.inject.Module;
import com.telralix.nexus.clm.migration.FirewallMigrationHelper;
import com.telralix.nexus.migration.MigrationService;
import com.telralix.nexus.migration.config.ConfigurationStep;
import com.telralix.nexus.migration.config.ingesters.TrustStoreIngester;
import com.telralix.nexus.migration.firewall.FirewallCloneRequest.Status;
import com.telralix.nexus.migration.firewall.orient.OrientEnabledFirewallMigrationFacadeImpl;
import com.telralix.nexus.migration.firewall.orient.OrientFirewallMigrationFacade;
import com.telralix.nexus.migration.plan.StepManager;
import com.telralix.nexus.migration.repository.IngestMethod;
import com.telralix.nexus.migration.ui.AssistantComponent;
import com.telralix.nexus.migration.ui.PreviewXO;
import example.AgentFixture;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.attributes.AttributesFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.ssl.TrustStore;

import static example.MigrationExample.awaitPhaseEnd;
import static example.MigrationExample.configuration;
import static example.MigrationExample.repository;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FirewallTest
{
  /**
   * The IQ plug-in's enabled firewall facades; the licence stays as the example binds it.
   */
  static final Module ENABLED_FIREWALL = binder -> {
    // Replaces the default facades, which record no IQ data, with the enabled ones for both facade
    // types.
    binder.bind(FirewallMigrationFacade.class).to(EnabledFirewallMigrationFacadeImpl.class);
    binder.bind(OrientFirewallMigrationFacade.class).to(OrientEnabledFirewallMigrationFacadeImpl.class);
  };

  @Test
  void licensedStepsStayOutOfThePlanAndRunDirectlyBehindTheCheck() throws Exception {
    try (AgentFixture fixture = new AgentFixture(ENABLED_FIREWALL)) {
      fixture.ui.connect(fixture.url, "secret", 100, false);
      PreviewXO preview = fixture.ui.configure(configuration(List.of(repository("releases", IngestMethod.DOWNLOAD))));
      List<String> ids = preview.getSteps().stream().map(step -> step.getId()).toList();
      // These three step ids must be absent from the preview even though the firewall is enabled.
      assertTrue(ids.stream().noneMatch(List.of("security.trust", "capability.iq", "migration.clone-history")::contains),
          ids.toString());

      MigrationService migration = fixture.injector.getInstance(MigrationService.class);
      fixture.ui.prepare();
      awaitPhaseEnd(migration, "PREPARE");
      Repository releases = fixture.injector.getInstance(RepositoryManager.class).get("releases");
      assertEquals(true, releases.facet(AttributesFacet.class).getAttributes().child("iq").get("auditEnabled"));
      FirewallMigrationHelper iq = fixture.injector.getInstance(FirewallMigrationHelper.class);
      // PREPARE creates the repository's capability inactive; it only becomes active once
      // repository-finish runs.
      assertEquals(false, iq.getCapabilities().get("releases").get("active"));

      fixture.ui.sync();
      // Policy attributes exist only after sync has processed the repository's changes, so the
      // test polls every 50 ms until sync waits.
      while (!fixture.ui.syncStatus().isWaitingForChanges()) {
        Thread.sleep(50);
      }
      assertEquals(1, fixture.asset("releases", "org/example/demo/1.0/demo-1.0.jar").attributes().child("iq")
          .get("policyViolations"));

      // the steps that only a licensed plan holds
      StepManager stepManager = fixture.injector.getInstance(StepManager.class);
      // A configuration step run directly with the trust store ingester imports the agent's single
      // certificate.
      stepManager.createStep(ConfigurationStep.TYPE, Map.of(AssistantComponent.INGESTER_TYPE, TrustStoreIngester.NAME))
          .run();
      assertEquals(1, fixture.injector.getInstance(TrustStore.class).getTrustedCertificates().size());
      stepManager.createStep("migration.repository-finish", Map.of("repository", "releases", "iqMigrationEnabled", true))
          .run();
      // The repository-finish step with iqMigrationEnabled true switches the capability on.
      assertEquals(true, iq.getCapabilities().get("releases").get("active"));
      fixture.ui.abort();
    }
  }

  /**
   * Answers clone requests and polls from scripts: an IOException, a state, or nothing for a clone that goes through.
   */
  static class ScriptedHelper
      extends FirewallMigrationHelper
  {
    /**
     * The first clone request throws and the next two succeed; ArrayDeque.pop throws
     * NoSuchElementException once a queue is empty, so the queues limit the calls the facade can
     * make.
     */
    final Deque<Object> clones = new ArrayDeque<>(List.of(new IOException("clone"), "ok", "ok"));

    /**
     * Polls throw once, then report FAILED, RUNNING and COMPLETED in that order.
     */
    final Deque<Object> polls = new ArrayDeque<>(List.of(new IOException("poll"), State.FAILED, State.RUNNING,
        State.COMPLETED));

    @Override
    public void cloneRepositoryHistory(final Repository repository) throws IOException {
      if (clones.pop() instanceof IOException e) {
        throw e;
      }
    }

    @Override
    public State getRepositoryCloneState(final Repository repository) throws IOException {
      Object next = polls.pop();
      if (next instanceof IOException e) {
        throw e;
      }
      return (State) next;
    }
  }

  @Test
  void cloneRequestsRetryUntilCompletedAndWaitForTheirDelay() {
    RepositoryManager repositoryManager = new RepositoryManager();
    Repository repository = repositoryManager.create("releases", "maven2-hosted", "default", "nexus");
    FirewallMigrationFacade facade = new EnabledFirewallMigrationFacadeImpl(new ScriptedHelper(), repositoryManager);

    List<FirewallCloneRequest> requests = List.of(new FirewallCloneRequest(repository, Status.BEGIN, 0, 0));
    List<Status> seen = new ArrayList<>();
    // Calls processCloning once per round, recording the status after each round, until COMPLETED
    // or 20 rounds.
    while (requests.get(0).getStatus() != Status.COMPLETED && seen.size() < 20) {
      requests = facade.processCloning(requests);
      seen.add(requests.get(0).getStatus());
    }
    // Trace: the clone throws (IO_ERROR_CLONING), the request retries (BEGIN), the clone succeeds
    // (REQUESTED), the poll throws (IO_ERROR_POLLING), the request retries (REQUESTED), the poll
    // reports FAILED, the request restarts (BEGIN, REQUESTED), then the polls give RUNNING and
    // COMPLETED; this uses all three clones and all four polls.
    assertEquals(List.of(Status.IO_ERROR_CLONING, Status.BEGIN, Status.REQUESTED, Status.IO_ERROR_POLLING,
        Status.REQUESTED, Status.FAILED, Status.BEGIN, Status.REQUESTED, Status.RUNNING, Status.COMPLETED), seen);

    // With 60_000 in both numeric fields instead of 0, the request already moved to REQUESTED is
    // left alone for this round.
    List<FirewallCloneRequest> held = facade.processCloning(
        List.of(new FirewallCloneRequest(repository, Status.BEGIN, 60_000, 60_000).transitionTo(Status.REQUESTED, "")));
    assertEquals(Status.REQUESTED, held.get(0).getStatus());
    assertFalse(held.get(0).isChanged());
  }
}
