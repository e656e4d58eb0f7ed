/*
 * Runs the migration wizard end to end from the command line: it builds a Guice injector from
 * MigrationModule, takes the AssistantComponent from it and calls connect, configure, prepare,
 * sync, finish and done in that order, printing the status after each. Between calls it blocks by
 * polling. awaitPhaseEnd watches the plan's steps for a phase's end step, and a loop polls
 * syncStatus until the scan is complete and changes are awaited. Pressing Enter ends that wait.
 * printHost then reads repositories, selectors and certificates from the same injector.
 */
package example;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.telralix.nexus.migration.MigrationService;
import com.telralix.nexus.migration.plan.Plan;
import com.telralix.nexus.migration.plan.Step;
import com.telralix.nexus.migration.repository.IngestMethod;
import com.telralix.nexus.migration.ui.AssistantComponent;
import com.telralix.nexus.migration.ui.ConfigurationXO;
import com.telralix.nexus.migration.ui.RepositoryConfigurationXO;
import com.telralix.nexus.migration.ui.SyncStatusXO;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.selector.SelectorManager;
import org.sonatype.nexus.ssl.TrustStore;

/**
 * Drives the migration wizard as its UI would: connect, configure, prepare, sync, finish, done; then prints what
 * stands in the host. Usage: MigrationExample <agent URL> <access token> [repository[:DOWNLOAD|HARD_LINK] ...]
 */
public final class MigrationExample
{
  private MigrationExample() {
  }

  /**
   * Arguments are the agent URL, the access token, then repository specs. With fewer than two
   * arguments the index error is also a RuntimeException, so it is caught and reported as refused.
   */
  public static void main(final String[] args) throws Exception {
    Injector injector = Guice.createInjector(new MigrationModule());
    AssistantComponent ui = injector.getInstance(AssistantComponent.class);
    PrintStream out = System.out;
    out.println("status: " + ui.status());
    try {
      ui.connect(args[0], args[1], 100, false);
    }
    catch (RuntimeException e) {
      out.println("refused: " + e.getMessage());
      out.println("status: " + ui.status());
      // Exits here so that no later step runs without a connection.
      System.exit(1);
    }
    out.println("status: " + ui.status());

    List<RepositoryConfigurationXO> repositories = new ArrayList<>();
    for (int i = 2; i < args.length; i++) {
      // A spec is name[:method]. For "releases:HARD_LINK" the parts are ["releases", "HARD_LINK"],
      // and for "releases" the method defaults to DOWNLOAD. An unknown method makes valueOf throw
      // IllegalArgumentException, which ends main. Parts after the second colon are ignored.
      String[] repository = args[i].split(":");
      repositories.add(repository(repository[0], IngestMethod.valueOf(repository.length > 1 ? repository[1] : "DOWNLOAD")));
    }
    out.println("preview: " + ui.configure(configuration(repositories)));
    out.println("status: " + ui.status());

    // The assistant behind this service is the singleton bound in MigrationModule, and
    // awaitPhaseEnd reads its plan.
    MigrationService migration = injector.getInstance(MigrationService.class);
    ui.prepare();
    // Returns once PREPARE's end step has completed, or throws if any step failed, before sync is
    // requested.
    awaitPhaseEnd(migration, "PREPARE");
    out.println("status: " + ui.status());
    ui.sync();
    out.println("status: " + ui.status());
    SyncStatusXO sync;
    // Polls every 200 ms and stops only when both the scan-complete and waiting-for-changes flags
    // are true.
    do {
      Thread.sleep(200);
      sync = ui.syncStatus();
    }
    while (!sync.isScanComplete() || !sync.isWaitingForChanges());
    out.println("sync: " + sync);
    out.println("Waiting for changes; press Enter to stop waiting");
    // Blocks until a line is read or input ends.
    new BufferedReader(new InputStreamReader(System.in)).readLine();
    out.println("stopWaiting: " + ui.stopWaiting());
    // After stopWaiting, SYNC must reach its end step before the final sync status is printed and
    // finish is called.
    awaitPhaseEnd(migration, "SYNC");
    out.println("sync: " + ui.syncStatus());
    ui.finish();
    out.println("status: " + ui.status());
    awaitPhaseEnd(migration, "FINISH");
    ui.done();
    out.println("status: " + ui.status());
    printHost(injector, out);
    // System.exit ends the JVM even if other non-daemon threads are still running.
    System.exit(0);
  }

  /**
   * Every repository gets the same data store "nexus" and blob store "default". Only the name and
   * ingest method vary.
   */
  public static RepositoryConfigurationXO repository(final String name, final IngestMethod ingestMethod) {
    RepositoryConfigurationXO repository = new RepositoryConfigurationXO();
    repository.setRepository(name);
    repository.setDataStore("nexus");
    repository.setBlobStore("default");
    repository.setIngestMethod(ingestMethod);
    return repository;
  }

  /**
   * The configuration group is always on. The repositories group is on only when at least one
   * repository was given, so with no repository arguments the options are {CONFIGURATION_GROUP:
   * true, REPOSITORIES_GROUP: false}.
   */
  public static ConfigurationXO configuration(final List<RepositoryConfigurationXO> repositories) {
    ConfigurationXO configuration = new ConfigurationXO();
    configuration.setOptions(Map.of(AssistantComponent.CONFIGURATION_GROUP, true,
        AssistantComponent.REPOSITORIES_GROUP, !repositories.isEmpty()));
    configuration.setRepositories(repositories);
    return configuration;
  }

  /**
   * Waits until the phase's end step has completed; fails when a step of the plan failed.
   */
  public static void awaitPhaseEnd(final MigrationService migration, final String phase) throws InterruptedException {
    // The plan is fetched once, but its steps are re-read on every pass.
    Plan plan = migration.getAssistant().getPlan();
    while (true) {
      // The FAILED check runs before the end-step check for each step in list order, so a failure
      // in any phase throws. If no step fails and the end step never completes, the loop does not
      // end.
      for (Step step : plan.getSteps()) {
        if ("FAILED".equals(step.getState())) {
          throw new IllegalStateException("Step failed: " + step + " " + step.getLog());
        }
        if ("phase.end".equals(step.getType()) && phase.equals(step.getPhase()) && "COMPLETED".equals(step.getState())) {
          return;
        }
      }
      Thread.sleep(100);
    }
  }

  public static void printHost(final Injector injector, final PrintStream out) {
    // Each repository is followed by its assets. An asset without a component prints no brackets,
    // and an asset without a blob prints "no blob" in place of its size.
    injector.getInstance(RepositoryManager.class).browse().forEach(repository -> {
      out.println("repository " + repository);
      repository.facet(StorageFacet.class).bucket().getAssets().forEach(asset -> out.println("  " + asset.name()
          + (asset.component() == null ? "" : " [" + asset.component() + "]")
          + " " + (asset.blob() == null ? "no blob" : asset.blob().size() + " bytes")));
    });
    injector.getInstance(SelectorManager.class).browse().forEach(selector -> out.println("selector " + selector));
    // Each trusted certificate is cast to X509Certificate to print its subject.
    injector.getInstance(TrustStore.class).getTrustedCertificates()
        .forEach(certificate -> out.println("certificate " + ((java.security.cert.X509Certificate) certificate).getSubjectX500Principal()));
  }
}
