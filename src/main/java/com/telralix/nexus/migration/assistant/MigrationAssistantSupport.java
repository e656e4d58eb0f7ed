/*
 * Runs a migration from a remote agent as a sequence of guarded states. connect() checks the
 * agent's status, protocol and edition, then stores the connection details. configure() adds
 * begin/end step pairs for the PREPARE, SYNC and FINISH phases to a plan and initializes it.
 * prepare(), sync() and finish() then start those phases in that order. The StateGuard holds the
 * current state, and the @Guarded and @Transitions annotations say which states allow each call
 * and which state it leads to. cancel(), abort(), done() and stopping all end in reset(), and
 * subclasses decide how event processing is paused and resumed.
 */
package com.telralix.nexus.migration.assistant;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.nexus.migration.client.StatusClient;
import com.telralix.nexus.migration.client.StatusClient.StatusXO;
import com.telralix.nexus.migration.plan.Plan;
import com.telralix.nexus.migration.plan.StepManager;

import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.ws.rs.core.UriBuilder;

import org.sonatype.goodies.common.Internal;
import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuard;
import org.sonatype.nexus.common.stateguard.StateGuardAware;
import org.sonatype.nexus.common.stateguard.Transitions;
import org.sonatype.nexus.rest.client.RestClientConfiguration;
import org.sonatype.nexus.thread.NexusThreadFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public abstract class MigrationAssistantSupport
    extends LifecycleSupport
    implements MigrationAssistant, StateGuardAware
{
  /**
   * Appended to the base URL given to connect(), so the status request goes to a path under that
   * base.
   */
  private static final String NEXUS_2_MIGRATION_ENDPOINT = "service/siesta/migrationagent"; //$NON-NLS-1$

  /**
   * Key in each phase step's parameter map that names the phase the step belongs to.
   */
  private static final String PHASE = "phase"; //$NON-NLS-1$

  private StatusClient statusClient;

  private StepManager stepManager;

  private ApplicationVersion applicationVersion;

  private URI agentUrl;

  private String agentAccessToken;

  /**
   * Set by connect(), which requires it to be above zero; reset() restores it to 100.
   */
  private int fetchSize;

  private boolean useTrustStore;

  private StatusXO agentStatus;

  private Plan plan;

  /**
   * One cached pool is given to every plan set in configure(); reset() leaves it in place.
   */
  private final ExecutorService threads = Executors
      .newCachedThreadPool(new NexusThreadFactory("plan-executor", "migration")); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * The guard starts at INITIAL, and FAILED is its failure state; cancel() accepts FAILED as a
   * source, which is how the assistant leaves that state.
   */
  private final StateGuard states = new StateGuard.Builder().logger(createLogger()).initial("INITIAL").failure("FAILED").create(); //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Field injection entry point; all three collaborators are required and rejected when null.
   */
  @Inject
  public void injectDependencies(
      final StatusClient statusClient, final StepManager stepManager, final ApplicationVersion applicationVersion)
  {
    this.statusClient = checkNotNull(statusClient);
    this.stepManager = checkNotNull(stepManager);
    this.applicationVersion = checkNotNull(applicationVersion);
  }

  /**
   * Unlike injection, this setter does no null check.
   */
  @VisibleForTesting
  public void setStatusClient(final StatusClient statusClient) {
    this.statusClient = statusClient;
  }

  @VisibleForTesting
  public void setApplicationVersion(final ApplicationVersion applicationVersion) {
    this.applicationVersion = applicationVersion;
  }

  @Override
  protected void doStart() throws Exception {
    // empty
  }

  /**
   * Stopping during PREPARE, SYNC or FINISH goes through abort(), which stops the running plan and
   * moves the guard back to INITIAL. Every other state only resets the fields and leaves the guard
   * state as it is.
   */
  @Override
  protected void doStop() {
    String current = states.getCurrent();

    // abort() lists only these three running states as sources, so every other state must go
    // through reset() directly.
    if (current.equals("PHASE_PREPARE") || current.equals("PHASE_SYNC") || current.equals("PHASE_FINISH")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      abort();
    }
    else {
      reset();
    }
  }

  protected abstract void enableProcessEvents();

  protected abstract void disableProcessEvents();

  /**
   * Works from any state and changes no guard state itself. Event processing is re-enabled first,
   * so if sync() paused it, it never stays paused.
   */
  private void reset() {
    log.info("Resetting"); //$NON-NLS-1$

    enableProcessEvents();

    if (plan != null) {
      plan.destroy();
      plan = null;
    }

    agentUrl = null;
    agentAccessToken = null;
    useTrustStore = false;
    agentStatus = null;
    fetchSize = 100;

    log.info("Reset"); //$NON-NLS-1$
  }

  @Internal
  public StateGuard getStateGuard() {
    return this.states;
  }

  @Override
  public String getState() {
    return states.getCurrent();
  }

  @Override
  public void connect(final URI baseUrl, final String accessToken, final int fetchSize, final boolean useTrustStore) {
    checkNotNull(baseUrl);
    checkNotNull(accessToken);
    checkArgument(fetchSize > 0);
    // A new connection is accepted only before any phase has started, so reconnecting replaces the
    // details from an earlier connect().
    states.ensure("INITIAL", "CONNECTED", "CONFIGURED"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    URI remoteUrl = UriBuilder.fromUri(baseUrl).path(NEXUS_2_MIGRATION_ENDPOINT).build();
    log.info("Connecting to: {}", remoteUrl); //$NON-NLS-1$

    // configure a client to check with the remote
    StatusXO status = statusClient.get(remoteUrl, accessToken, useTrustStore);
    log.info("Agent status: {}", status); //$NON-NLS-1$

    // Used only in failure messages, in the form "<product> to nexus/<edition>/<version>".
    String versions = String.format("%s to nexus/%s/%s", status.getProduct(), applicationVersion.getEdition(), //$NON-NLS-1$
        applicationVersion.getVersion());

    // The checks run in order: enabled, protocol, then edition. The first one that fails throws
    // IllegalStateException before connected() runs, so no field changes.
    checkState(status.isEnabled(), "Agent disabled");

    // check migration protocol version
    checkState("migration/6".equals(status.getProtocol()), //$NON-NLS-1$
        "Cannot upgrade %s, Nexus Repository Manager %s or higher is required", versions, //$NON-NLS-1$
        applicationVersion.getNexus2CompatibleVersion());

    // check product editions
    String edition = getEdition();
    // Accepts an exact match or a remote edition that begins with the local edition plus a hyphen.
    // For example, local PRO accepts "PRO" or "PRO-X" but not "PROFESSIONAL".
    checkState(edition.equals(status.getProductEdition()) || status.getProductEdition().startsWith(edition + "-"), //$NON-NLS-1$
        "Incompatible editions: %s", versions); //$NON-NLS-1$

    // remote is looking good, so remember info for re-use later
    connected(remoteUrl, accessToken, fetchSize, useTrustStore, status);
  }

  /**
   * Maps COMMUNITY to OSS so it can be compared with the remote product edition; any other value
   * is returned unchanged.
   */
  private String getEdition() {
    String edition = applicationVersion.getEdition();
    if ("COMMUNITY".equals(edition)) { //$NON-NLS-1$
      return "OSS"; //$NON-NLS-1$
    }
    return edition;
  }

  /**
   * Reached only after every check in connect() has passed; it stores the details that the guarded
   * getters below return.
   */
  @Transitions(from = { "INITIAL", "CONNECTED", "CONFIGURED" }, to = "CONNECTED")
  protected void connected(
      URI url, String accessToken, int fetchSize, boolean useTrustStore, StatusXO status)
  {
    agentUrl = url;
    agentAccessToken = accessToken;
    this.fetchSize = fetchSize;
    this.useTrustStore = useTrustStore;
    agentStatus = status;
  }

  @Override
  public boolean isConnected() {
    // True from CONNECTED through the running phases, and false in INITIAL and FAILED.
    return Objects.equals(states.getCurrent(), "CONNECTED") || Objects.equals(states.getCurrent(), "CONFIGURED")
        || Objects.equals(states.getCurrent(), "PHASE_PREPARE") || Objects.equals(states.getCurrent(), "PHASE_SYNC")
        || Objects.equals(states.getCurrent(), "PHASE_FINISH"); //$NON-NLS-1$
  }

  /**
   * These getters are guarded because the fields are only filled by a successful connect() and are
   * cleared again by reset().
   */
  @Override
  @Guarded(by = { "CONNECTED", "CONFIGURED", "PHASE_PREPARE", "PHASE_SYNC", "PHASE_FINISH" })
  public URI getAgentUrl() {
    return agentUrl;
  }

  @Override
  @Guarded(by = { "CONNECTED", "CONFIGURED", "PHASE_PREPARE", "PHASE_SYNC", "PHASE_FINISH" })
  public String getAgentAccessToken() {
    return agentAccessToken;
  }

  @Override
  @Guarded(by = { "CONNECTED", "CONFIGURED", "PHASE_PREPARE", "PHASE_SYNC", "PHASE_FINISH" })
  public int getFetchSize() {
    return fetchSize;
  }

  @Override
  @Guarded(by = { "CONNECTED", "CONFIGURED", "PHASE_PREPARE", "PHASE_SYNC", "PHASE_FINISH" })
  public boolean getUseTrustStore() {
    return useTrustStore;
  }

  @Override
  @Guarded(by = { "CONNECTED", "CONFIGURED", "PHASE_PREPARE", "PHASE_SYNC", "PHASE_FINISH" })
  public String getAgentStatus() {
    return agentStatus.toString();
  }

  @Override
  @Transitions(from = { "CONNECTED", "CONFIGURED" }, to = "CONFIGURED")
  public void configure(final Plan plan) {
    checkNotNull(plan);

    // replace any existing plan
    if (this.plan != null) {
      log.info("Replacing existing plan"); //$NON-NLS-1$
      Plan p = this.plan;
      this.plan = null;
      p.destroy();
    }

    // Each phase gets one begin and one end step. SYNC and FINISH carry afterEnd, which names the
    // phase before them and so chains PREPARE, then SYNC, then FINISH.
    plan.addStep(
        stepManager.createStep("phase.begin", Map.of(PHASE, "PREPARE")), //$NON-NLS-1$ //$NON-NLS-2$
        stepManager.createStep("phase.end", Map.of(PHASE, "PREPARE"))); //$NON-NLS-1$ //$NON-NLS-2$

    plan.addStep(
        stepManager.createStep("phase.begin", Map.of(PHASE, "SYNC", "afterEnd", "PREPARE")), //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$ //$NON-NLS-4$
        stepManager.createStep("phase.end", Map.of(PHASE, "SYNC"))); //$NON-NLS-1$ //$NON-NLS-2$

    plan.addStep(
        stepManager.createStep("phase.begin", Map.of(PHASE, "FINISH", "afterEnd", "SYNC")), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        stepManager.createStep("phase.end", Map.of(PHASE, "FINISH"))); //$NON-NLS-1$ //$NON-NLS-2$

    // The executor is set before init() so the plan has its threads when it initializes.
    plan.setExecutorService(threads);
    plan.init();

    // The plan is stored only after init() returns, so an init() that throws leaves no plan
    // configured.
    this.plan = plan;
  }

  @Override
  public boolean isConfigured() {
    // Unlike isConnected(), this excludes CONNECTED, because a plan exists only from CONFIGURED
    // onward.
    return Objects.equals(states.getCurrent(), "CONFIGURED") || Objects.equals(states.getCurrent(), "PHASE_PREPARE")
        || Objects.equals(states.getCurrent(), "PHASE_SYNC") || Objects.equals(states.getCurrent(), "PHASE_FINISH"); //$NON-NLS-1$
  }

  @Override
  public Plan getPlan() {
    // Throws IllegalStateException until configure() or setPlan() has supplied a plan.
    checkState(plan != null);
    return plan;
  }

  @Override
  @Transitions(from = "CONFIGURED", to = "PHASE_PREPARE")
  public void prepare() {
    log.info("Prepare"); //$NON-NLS-1$

    // Allowed only from CONFIGURED, so configure() must have run first.
    plan.begin("PREPARE"); //$NON-NLS-1$
  }

  @Override
  @Transitions(from = "PHASE_PREPARE", to = "PHASE_SYNC")
  public void sync() {
    log.info("Sync"); //$NON-NLS-1$

    // Events are paused before SYNC begins, and only reset() turns them back on.
    disableProcessEvents();
    plan.begin("SYNC"); //$NON-NLS-1$
  }

  @Override
  @Transitions(from = "PHASE_SYNC", to = "PHASE_FINISH")
  public void finish() {
    log.info("Finish"); //$NON-NLS-1$

    plan.begin("FINISH"); //$NON-NLS-1$
  }

  @Override
  @Transitions(from = { "INITIAL", "CONNECTED", "CONFIGURED", "FAILED" }, to = "INITIAL")
  public void cancel() {
    log.info("Cancel"); //$NON-NLS-1$

    reset();
  }

  @Override
  @Transitions(from = { "PHASE_PREPARE", "PHASE_SYNC", "PHASE_FINISH" }, to = "INITIAL")
  public void abort() {
    log.info("Abort"); //$NON-NLS-1$

    // Stops the running plan before reset() destroys it and clears the field.
    plan.abort();
    reset();
  }

  @Override
  @Transitions(from = "PHASE_FINISH", to = "INITIAL")
  public void done() {
    log.info("Done"); //$NON-NLS-1$

    reset();
  }

  @Override
  public RestClientConfiguration getRestClientConfiguration() {
    // The trust store flag is the only setting changed from the defaults; it is false before
    // connect() and after reset().
    return RestClientConfiguration.DEFAULTS.withUseTrustStore(useTrustStore);
  }

  /**
   * For testing.
   */
  @VisibleForTesting
  public void setPlan(final Plan plan) {
    this.plan = plan;
  }

}
