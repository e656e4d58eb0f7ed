/*
 * Checks the IQ connection, turns the SELECTED_REPOSITORIES names into clone requests through the
 * facade, then hands the whole list back to processCloning, sleeping a second after each pass,
 * until each request reports COMPLETED. Runs in the FINISH phase unless its properties name
 * another, and an interrupt during the sleep ends the step as ABORTED.
 */
package com.telralix.nexus.migration.firewall;

import com.telralix.nexus.migration.firewall.FirewallCloneRequest.Status;
import com.telralix.nexus.migration.plan.Step;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.nexus.migration.ui.AssistantComponent.SELECTED_REPOSITORIES;

/**
 * "migration.clone-history": clones the IQ violation history of the selected repositories, processing the clone
 * requests until every one has completed.
 */
@Named
public class CloneHistoryStep
    extends Step
{
  private static final long POLL_MILLIS = 1000;

  private final FirewallMigrationFacade firewallMigrationFacade;

  @Inject
  public CloneHistoryStep(final FirewallMigrationFacade firewallMigrationFacade) {
    this.firewallMigrationFacade = checkNotNull(firewallMigrationFacade);
  }

  @Override
  protected String getDefaultPhase() {
    return "FINISH";
  }

  @Override
  protected void execute() throws Exception {
    firewallMigrationFacade.verifyConnection();
    List<FirewallCloneRequest> requests = firewallMigrationFacade.prepareCloning(getProperty(SELECTED_REPOSITORIES));
    // Only COMPLETED ends the loop; any other status, FAILED and the IO_ERROR ones included, leads
    // to another pass. An empty list ends it at once, since allMatch on an empty stream is true.
    while (!requests.stream().allMatch(request -> request.getStatus() == Status.COMPLETED)) {
      requests = firewallMigrationFacade.processCloning(requests);
      Thread.sleep(POLL_MILLIS);
    }
  }
}
