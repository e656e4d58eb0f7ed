/*
 * Exposes the migration assistant to the Ext.Direct UI as action migration_Assistant. Every public
 * method requires the nexus:* permission and forwards to the MigrationAssistant fetched from
 * MigrationService on each call. configure builds a fresh Plan from configuration, repository and
 * IQ steps made by StepManager, hands it to the assistant and returns a preview of its steps.
 * syncStatus and stopWaiting look up the process-changes and repositories-scan steps in the
 * assistant's current plan, so they work only after configure has stored a plan that selected
 * repositories.
 */
package com.telralix.nexus.migration.ui;

import com.codahale.metrics.annotation.ExceptionMetered;
import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Preconditions;
import com.softwarementors.extjs.djn.config.annotations.DirectAction;
import com.softwarementors.extjs.djn.config.annotations.DirectMethod;
import com.telralix.nexus.migration.MigrationService;
import com.telralix.nexus.migration.assistant.MigrationAssistant;
import com.telralix.nexus.migration.plan.Plan;
import com.telralix.nexus.migration.plan.Step;
import com.telralix.nexus.migration.plan.StepManager;
import com.telralix.nexus.migration.repository.ProcessChangesStep;
import com.telralix.nexus.migration.repository.RepositoriesScanStep;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.common.app.ApplicationLicense;
import org.sonatype.nexus.extdirect.DirectComponentSupport;

@Named
@Singleton
@DirectAction(action = "migration_Assistant")
public class AssistantComponent
    extends DirectComponentSupport
{
  /**
   * Feature id searched for among the injected features to decide whether IQ steps join the plan.
   */
  public static final String SONATYPE_CLM_FEATURE_ID = "SonatypeCLM";

  /**
   * Option key in ConfigurationXO's options map; when its value is Boolean true, configure adds
   * the system configuration steps.
   */
  public static final String CONFIGURATION_GROUP = "configuration";

  /**
   * Option key that turns on the per-repository steps and makes security.roles also wait for the
   * repositories.
   */
  public static final String REPOSITORIES_GROUP = "repositories";

  /**
   * Step parameter key carrying the full list of selected repository names, given to every
   * repository, scan, repository-finish and clone-history step.
   */
  public static final String SELECTED_REPOSITORIES = "selectedRepositories";

  /**
   * Step parameter key naming the ingester that a migration.configuration step runs.
   */
  public static final String INGESTER_TYPE = "ingesterType";

  private final MigrationService migration;

  /**
   * Asked for a Plan at the start of every configure call.
   */
  private final Provider<Plan> planFactory;

  private final StepManager stepManager;

  private final ApplicationLicense applicationLicense;

  private final LicenseFeatureVerifier licenseFeatureVerifier;

  /**
   * Searched for the CLM feature; if none has that id, IQ migration counts as unavailable.
   */
  private final List<Feature> features;

  /**
   * Every dependency is required: checkNotNull fails construction with a NullPointerException on
   * any null.
   */
  @Inject
  public AssistantComponent(final MigrationService migration,
                            final Provider<Plan> planFactory,
                            final StepManager stepManager,
                            final ApplicationLicense applicationLicense,
                            final LicenseFeatureVerifier licenseFeatureVerifier,
                            final List<Feature> features)
  {
    this.migration = Preconditions.checkNotNull(migration);
    this.planFactory = Preconditions.checkNotNull(planFactory);
    this.stepManager = Preconditions.checkNotNull(stepManager);
    this.applicationLicense = Preconditions.checkNotNull(applicationLicense);
    this.licenseFeatureVerifier = Preconditions.checkNotNull(licenseFeatureVerifier);
    this.features = Preconditions.checkNotNull(features);
  }

  /**
   * Fetched on each call rather than cached, so every method acts on whatever assistant
   * MigrationService holds at that moment.
   */
  private MigrationAssistant getAssistant() {
    return migration.getAssistant();
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public StatusXO status() {
    return new StatusXO(getAssistant().getState());
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public void connect(final String agentUrl,
                      final String agentAccessToken,
                      final int fetchSize,
                      final Boolean useTrustStore)
  {
    // A null useTrustStore counts as false; URI.create throws IllegalArgumentException for a
    // malformed agentUrl before the assistant is reached.
    getAssistant().connect(URI.create(agentUrl), agentAccessToken, fetchSize, (useTrustStore != null) && useTrustStore);
  }

  /**
   * Builds a plan from the chosen options and repositories, stores it in the assistant and returns
   * its preview. For example, with the repositories option true and repositories a and b, it adds
   * after the reset and purge steps two migration.repository steps, one scan, two
   * repository-finish steps and one process-changes step, plus clone-history when IQ migration is
   * available.
   */
  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public PreviewXO configure(final ConfigurationXO config)
  {
    Plan plan = planFactory.get();

    // Create configuration steps for users, roles
    createStep(plan, "security.target-privileges");
    createStep(plan, "security.users");
    // Read once because it decides both how security.roles is ordered and whether the repository
    // steps are added.
    final boolean hasRepoGroup = isOptionConfigured(config, REPOSITORIES_GROUP);

    if (hasRepoGroup) {
      // With repositories selected, roles also wait for the configured repositories, not only for
      // target privileges.
      createStepWithDependenciesAfterRepositories(plan, config, "security.roles", List.of("security.target-privileges"));
    }
    else {
      createStepWithDependencies(plan, "security.roles", List.of("security.target-privileges"));
    }

    // Mappings need both users and roles, so both ingester keys are passed as afterIngesters.
    createStepWithDependencies(plan, "security.user-role-mappings", List.of("security.users", "security.roles"));

    // Computed once so the IQ configuration steps, the finish steps' iqMigrationEnabled flag and
    // the clone-history step all agree.
    boolean iqMigrationEnabled = isIqMigrationAvailable();

    if (iqMigrationEnabled) {
      createStep(plan, "security.trust");
      // The IQ capability step follows the trust step and any repositories listed in the config,
      // even when the repositories option is off.
      createStepWithDependenciesAfterRepositories(plan, config, "capability.iq", List.of("security.trust"));
    }

    // Create configuration steps for the configuration group
    if (isOptionConfigured(config, CONFIGURATION_GROUP)) {
      // Isolated HTTP system configuration step, run in the FINISH phase
      plan.addStep(stepManager.createStep("migration.configuration", Map.of(
          INGESTER_TYPE, "system.http",
          "isolation", Step.Isolation.SINGLE,
          "phase", "FINISH")));

      // Create configuration steps for configuration
      createStep(plan, "security.anonymous");
      createStep(plan, "security.realms");
      createStep(plan, "system.email");
      createStep(plan, "nuget.apikey");
      createStep(plan, "repository.targets");
      createStep(plan, "capability.healthcheck");

      // Licensed path adds user tokens, trust, LDAP Pro and Crowd; otherwise only the ldap
      // ingester is added.
      if (applicationLicense.isRequired() && applicationLicense.isInstalled()) {
        createStep(plan, "security.user-tokens");

        // Only create the trust step if the plan does not already contain it
        if (plan.getSteps().stream()
            .noneMatch(step -> "migration.configuration".equals(step.getName())
                && "security.trust".equals(step.getId())))
        {
          createStep(plan, "security.trust");
        }

        createStep(plan, "ldapPro");
        createStep(plan, "security.crowd");
      }
      else {
        createStep(plan, "ldap");
      }
    }

    // Added whether or not repositories are selected.
    plan.addStep(stepManager.createStep("migration.repository-migration-reset"));

    if (hasRepoGroup) {
      // Purge change log data before migration
      plan.addStep(stepManager.createStep("migration.purge-changelog"));

      // Create step for each repository
      List<String> selectedRepositories =
          config.getRepositories().stream().map(RepositoryConfigurationXO::getRepository).toList();
      // Map.of rejects null values, so each entry needs repository, dataStore, blobStore and
      // ingestMethod set, or building its parameters throws NullPointerException.
      config.getRepositories().forEach((repo) -> plan.addStep(stepManager.createStep("migration.repository", Map.of(
          "repository", repo.getRepository(),
          "dataStore", repo.getDataStore(),
          "blobStore", repo.getBlobStore(),
          "ingestMethod", repo.getIngestMethod(),
          SELECTED_REPOSITORIES, selectedRepositories))));

      // Scan repositories
      plan.addStep(stepManager.createStep("migration.repositories-scan",
          Map.of(SELECTED_REPOSITORIES, selectedRepositories)));

      // Finish each repository
      config.getRepositories().forEach((repo) -> plan.addStep(stepManager.createStep("migration.repository-finish", Map.of(
          "repository", repo.getRepository(),
          SELECTED_REPOSITORIES, selectedRepositories,
          "iqMigrationEnabled", iqMigrationEnabled))));

      // Process repository updates
      plan.addStep(stepManager.createStep("migration.process-changes"));

      // Create step to clone the IQ history
      if (iqMigrationEnabled) {
        plan.addStep(stepManager.createStep("migration.clone-history", Map.of(
            SELECTED_REPOSITORIES, selectedRepositories)));
      }
    }

    // The preview reads step states as they stand after the assistant's configure call.
    getAssistant().configure(plan);
    return preview(plan);
  }

  /**
   * A missing options map, missing key or null value all give false; a non-Boolean value makes the
   * cast throw ClassCastException.
   */
  private boolean isOptionConfigured(final ConfigurationXO config, final String option) {
    return Optional.ofNullable(config.getOptions())
        .map(options -> options.get(option))
        .map(Boolean.class::cast)
        .orElse(false);
  }

  /**
   * Adds a configuration step for one ingester key with no ordering parameters.
   */
  private void createStep(final Plan plan, final String key) {
    plan.addStep(stepManager.createStep("migration.configuration", Map.of(INGESTER_TYPE, key)));
  }

  private void createStepWithDependencies(final Plan plan, final String key, final List<String> dependencies) {
    plan.addStep(stepManager.createStep("migration.configuration", Map.of(INGESTER_TYPE, key, "afterIngesters", dependencies)));
  }

  /**
   * Like createStepWithDependencies but also passes afterRepositories: the names of all configured
   * repositories, or an empty list when the list is null or empty, since Map.of rejects a null
   * value.
   */
  private void createStepWithDependenciesAfterRepositories(
      final Plan plan,
      final ConfigurationXO config,
      final String key,
      final List<String> dependencies)
  {
    boolean hasRepos = config.getRepositories() != null && !config.getRepositories().isEmpty();
    plan.addStep(stepManager.createStep("migration.configuration", Map.of(INGESTER_TYPE, key, "afterIngesters",
        dependencies, "afterRepositories",
        hasRepos ?
            config.getRepositories().stream().map(RepositoryConfigurationXO::getRepository).toList()
            : List.of())));
  }

  /**
   * True only when the license is required and installed, a feature with id SonatypeCLM is
   * injected, and the verifier accepts the first such feature.
   */
  private boolean isIqMigrationAvailable()
  {
    if (applicationLicense.isRequired() && applicationLicense.isInstalled()) {
      Feature clmFeature = features.stream()
          .filter(feature -> SONATYPE_CLM_FEATURE_ID.equals(feature.getId()))
          .findFirst()
          .orElse(null);
      return clmFeature != null && licenseFeatureVerifier.verify(clmFeature);
    }

    return false;
  }

  /**
   * Lists every non-phase step and marks the result invalid when any step's state is not
   * INITIALIZED; three steps with one in another state still yield three entries, with valid
   * false.
   */
  private PreviewXO preview(final Plan plan) {
    List<Step> steps = plan.getNonPhaseSteps();
    log.debug("Preview {} steps:", steps.size());

    PreviewXO result = new PreviewXO();
    steps.forEach((step) -> {
      if (!step.getState().equals("INITIALIZED")) {
        result.setValid(false);
      }
      StepXO entry = new StepXO(step);
      log.trace("  {}", entry);
      result.getSteps().add(entry);
    });

    if (!result.isValid()) {
      log.info("Plan is NOT valid");
    }

    return result;
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public void prepare() {
    getAssistant().prepare();
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public void sync() {
    getAssistant().sync();
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public SyncStatusXO syncStatus() {
    // Both lookups throw IllegalStateException when the assistant's plan lacks the step, as with a
    // plan configured without the repositories option.
    ProcessChangesStep step = findSyncStep();
    RepositoriesScanStep scanStep = findScanStep();
    log.trace("Sync state: {}, waitingForChanges: {}, scanState: {}", step.getState(), step.isWaiting(),
        scanStep.getState());
    // Force-continue sets both flags to true; otherwise waiting comes from the sync step, and scan
    // completion means the scan step's state equals COMPLETED.
    return new SyncStatusXO(step.getState(), migration.isForceContinueEnabled() || step.isWaiting(),
        migration.isForceContinueEnabled() || scanStep.getState().equals("COMPLETED"));
  }

  /**
   * Returns the first step of type migration.process-changes in the assistant's current plan, cast
   * to its concrete class.
   */
  private ProcessChangesStep findSyncStep() {
    ProcessChangesStep step = (ProcessChangesStep) getAssistant().getPlan().getSteps().stream()
        .filter(s -> "migration.process-changes".equals(s.getType()))
        .findFirst()
        .orElse(null);
    Preconditions.checkState(step != null, "ProcessChangesStep not found as part of upgrade plan");

    return step;
  }

  /**
   * Same lookup as findSyncStep, for the step of type migration.repositories-scan.
   */
  private RepositoriesScanStep findScanStep()
  {
    RepositoriesScanStep step = (RepositoriesScanStep) getAssistant().getPlan().getSteps().stream()
        .filter(s -> "migration.repositories-scan".equals(s.getType()))
        .findFirst()
        .orElse(null);
    Preconditions.checkState(step != null, "RepositoriesScanStep not found as part of upgrade plan");

    return step;
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public boolean stopWaiting() {
    // && short-circuits: if the sync step's stopWaiting returns false, the scan step's
    // stopProcessing is never called and false is returned.
    return findSyncStep().stopWaiting() && findScanStep().stopProcessing();
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public void finish() {
    getAssistant().finish();
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public void cancel() {
    getAssistant().cancel();
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public void abort() {
    getAssistant().abort();
  }

  @DirectMethod
  @Timed
  @ExceptionMetered
  @RequiresPermissions("nexus:*")
  public void done() {
    getAssistant().done();
  }

  //
  // XO
  //

  public record StatusXO(String state) {}
}
