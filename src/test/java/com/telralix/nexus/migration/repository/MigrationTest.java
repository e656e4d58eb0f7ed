/*
 * End-to-end tests of repository migration through the wizard, each on a fresh agent fixture
 * closed by try-with-resources. The helpers connect, configure and run PREPARE, then start sync.
 * One helper stops there, and the other also waits until the scan is complete and sync waits for
 * changes. The tests cover a full sample run to done, DOWNLOAD handling of proxy hash items, npm
 * deletes sent straight to a migrator, forceContinue, and stopping by abort or by the assistant's
 * lifecycle.
 */
package com.telralix.nexus.migration.repository;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Module;
import com.google.inject.name.Names;
import com.telralix.nexus.migration.MigrationService;
import com.telralix.nexus.migration.client.RepositoryChangelogClient.ChangeEntryXO;
import com.telralix.nexus.migration.ui.PreviewXO;
import com.telralix.nexus.migration.ui.RepositoryConfigurationXO;
import example.AgentFixture;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.repository.attributes.AttributesFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.selector.SelectorConfiguration;
import org.sonatype.nexus.selector.SelectorManager;

import static example.MigrationExample.awaitPhaseEnd;
import static example.MigrationExample.configuration;
import static example.MigrationExample.repository;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MigrationTest
{
  /**
   * The repository count check expects one repository per name here, so the fixture must hold each
   * of them.
   */
  static final List<String> SAMPLE = List.of("releases", "central", "npm-hosted", "rubygems-hosted", "maven-public",
      "npm-group", "rubygems-group", "nuget-group");

  /**
   * Connects, configures, prepares and begins the sync.
   */
  static PreviewXO migrateUntilSync(final AgentFixture fixture, final List<RepositoryConfigurationXO> repositories)
      throws Exception
  {
    fixture.ui.connect(fixture.url, "secret", 2, false);
    PreviewXO preview = fixture.ui.configure(configuration(repositories));
    fixture.ui.prepare();
    // sync may only start after PREPARE has ended, hence the wait.
    awaitPhaseEnd(fixture.injector.getInstance(MigrationService.class), "PREPARE");
    fixture.ui.sync();
    return preview;
  }

  /**
   * Migrates until the scan is complete and the sync waits for changes.
   */
  static PreviewXO migrateUntilWaiting(final AgentFixture fixture, final List<RepositoryConfigurationXO> repositories)
      throws Exception
  {
    PreviewXO preview = migrateUntilSync(fixture, repositories);
    // Both conditions are read together on each poll, so the helper returns only once the scan is
    // complete and sync is waiting.
    await(() -> fixture.ui.syncStatus().isScanComplete() && fixture.ui.syncStatus().isWaitingForChanges());
    return preview;
  }

  static void await(final BooleanSupplier condition) throws InterruptedException {
    // Up to 200 polls of 50 ms, about 10 seconds; the final assert tests the condition once more.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  static String content(final Asset asset) {
    // Reads the whole blob and decodes it as UTF-8 for string comparison.
    return new String(asset.blob().bytes(), StandardCharsets.UTF_8);
  }

  @Test
  void migratesTheSampleRepositoriesThroughTheWizard() throws Exception {
    try (AgentFixture fixture = new AgentFixture()) {
      List<RepositoryConfigurationXO> repositories = SAMPLE.stream()
          .map(name -> repository(name, name.equals("central") ? IngestMethod.HARD_LINK : IngestMethod.DOWNLOAD)).toList();
      PreviewXO preview = migrateUntilWaiting(fixture, repositories);
      assertTrue(preview.isValid());
      // Phase steps stay in the plan but not in the preview.
      assertTrue(preview.getSteps().stream().noneMatch(step -> step.getName().startsWith("phase.")));
      assertEquals(SAMPLE.size(), fixture.injector.getInstance(RepositoryManager.class).browse().size());

      // the site target is dropped; the other becomes a selector
      List<SelectorConfiguration> selectors = fixture.injector.getInstance(SelectorManager.class).browse();
      assertEquals(1, selectors.size());
      // The one selector comes from the maven2 target, its two patterns joined with ||.
      assertEquals("format == \"maven2\" && ( path =~ \"^/org/example/.*\" || path =~ \".*\\.pom\" )",
          selectors.get(0).getAttributes().get("expression"));

      Asset jar = fixture.asset("releases", "org/example/demo/1.0/demo-1.0.jar");
      assertEquals("demo jar content\n", content(jar));
      assertEquals("org.example:demo:1.0", jar.component().toString());
      // the disabled firewall facade records no IQ data
      assertFalse(jar.attributes().backing().containsKey("iq"));

      // hard linked proxy: source hash items skipped, hash assets generated from the content
      assertNotNull(fixture.asset("central", "junit/junit/4.13/junit-4.13.jar").blob().linkedFrom());
      // With hard linking, the sha1 asset holds a hash computed from the jar content; compare the
      // DOWNLOAD test, where it keeps the source item's text.
      assertEquals("d2add4a1ecc3fcfc0fa2e3896cd799b259a2cec5",
          content(fixture.asset("central", "junit/junit/4.13/junit-4.13.jar.sha1")));
      assertNotNull(fixture.asset("central", "junit/junit/4.13/junit-4.13.jar.md5"));
      // last_verified is set from the item's last update, or the current time when there is none.
      assertNotNull(fixture.asset("central", "junit/junit/4.13/junit-4.13.jar").attributes().child("cache")
          .get("last_verified"));

      // npm: the package root carries the rewritten tarball name; the tarball sits under its component
      assertTrue(content(fixture.asset("npm-hosted", "left-pad")).contains("\"tarball\":\"left-pad-1.3.0.tgz\""));
      assertEquals("left-pad:1.3.0", fixture.asset("npm-hosted", "left-pad/-/left-pad-1.3.0.tgz").component().toString());
      // The rubygems asset is looked up by its name with the leading slash kept.
      assertEquals("hello gem\n", content(fixture.asset("rubygems-hosted", "/gems/hello-0.1.0.gem")));

      // items removed while waiting are deleted from the host
      fixture.removeItem("releases", "/org/example/demo/1.0/demo-1.0.jar");
      fixture.removeItem("npm-hosted", "/left-pad/-/left-pad-1.3.0.tgz");
      fixture.removeItem("rubygems-hosted", "/gems/hello-0.1.0.gem");
      await(() -> fixture.asset("releases", "org/example/demo/1.0/demo-1.0.jar") == null
          && fixture.asset("npm-hosted", "left-pad/-/left-pad-1.3.0.tgz") == null
          && fixture.asset("rubygems-hosted", "/gems/hello-0.1.0.gem") == null);
      await(() -> fixture.ui.syncStatus().isWaitingForChanges());
      // stopWaiting returns true here, and only after that can SYNC end.
      assertTrue(fixture.ui.stopWaiting());
      MigrationService migration = fixture.injector.getInstance(MigrationService.class);
      awaitPhaseEnd(migration, "SYNC");
      fixture.ui.finish();
      awaitPhaseEnd(migration, "FINISH");
      fixture.ui.done();
      // done returns the UI to INITIAL, while the repository keeps its migration finished
      // attribute, as checked next.
      assertEquals("INITIAL", fixture.ui.status().state());
      assertEquals(true, fixture.injector.getInstance(RepositoryManager.class).get("releases")
          .facet(AttributesFacet.class).getAttributes().child("migration").get("finished"));
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  void downloadMigratesProxyHashItemsAsTheyStandAndDeletesNpmPackages() throws Exception {
    try (AgentFixture fixture = new AgentFixture()) {
      // a scoped package of the same bare name
      Path scoped = fixture.folder.resolve("storage/npm-hosted/@scope/left-pad/-/left-pad-1.3.0.tgz");
      Files.createDirectories(scoped.getParent());
      Files.writeString(scoped, "scoped tarball\n");
      fixture.edit("repositories/npm-hosted.json", data -> {
        List<Map<String, Object>> items = (List<Map<String, Object>>) data.get("items");
        // Copies the first npm item and changes only its path and component group.
        Map<String, Object> item = new HashMap<>(items.get(0));
        item.put("path", "/@scope/left-pad/-/left-pad-1.3.0.tgz");
        item.put("component", Map.of("group", "scope", "name", "left-pad", "version", "1.3.0"));
        items.add(item);
      });
      migrateUntilWaiting(fixture, List.of(repository("central", IngestMethod.DOWNLOAD),
          repository("npm-hosted", IngestMethod.DOWNLOAD)));
      // Under DOWNLOAD the sha1 item is migrated with its source text as it stood, and no md5
      // asset is created.
      assertEquals("source-sha1-as-it-stood\n", content(fixture.asset("central", "junit/junit/4.13/junit-4.13.jar.sha1")));
      assertNull(fixture.asset("central", "junit/junit/4.13/junit-4.13.jar.md5"));

      RepositoryMigrationStep npm = (RepositoryMigrationStep) fixture.injector.getInstance(MigrationService.class)
          .getAssistant().getPlan().getSteps().stream().filter(step -> "npm-hosted".equals(step.getId())
              && step instanceof RepositoryMigrationStep).findFirst().orElseThrow();
      // A change with action DELETE and only a path, which processChange sends to the migrator's
      // delete.
      String delete = "{\"position\": 9, \"change\": {\"action\": \"DELETE\", \"path\": \"%s\"}}";
      npm.getMigrator().processChange(new ObjectMapper().readValue(delete.formatted("/left-pad"), ChangeEntryXO.class));
      assertNull(fixture.asset("npm-hosted", "left-pad/-/left-pad-1.3.0.tgz"));
      // Deleting a package removes its tarball but not the package root asset, and leaves the
      // scoped package alone.
      assertNotNull(fixture.asset("npm-hosted", "left-pad"));
      assertNotNull(fixture.asset("npm-hosted", "@scope/left-pad/-/left-pad-1.3.0.tgz"));
      npm.getMigrator().processChange(new ObjectMapper().readValue(delete.formatted("/@scope/left-pad"), ChangeEntryXO.class));
      assertNull(fixture.asset("npm-hosted", "@scope/left-pad/-/left-pad-1.3.0.tgz"));
    }
  }

  @Test
  void forceContinueStopsWaitingRightAfterSync() throws Exception {
    // Binds the constant under the placeholder-style name, which sets forceContinue to true.
    Module forceContinue = binder -> binder.bindConstant()
        .annotatedWith(Names.named("${nexus.migration.forceContinue:-false}")).to("true");
    try (AgentFixture fixture = new AgentFixture(forceContinue)) {
      migrateUntilSync(fixture, List.of(repository("releases", IngestMethod.DOWNLOAD)));
      // With forceContinue, stopWaiting already returns true right after sync starts, without the
      // scan having finished.
      assertTrue(fixture.ui.stopWaiting());
      awaitPhaseEnd(fixture.injector.getInstance(MigrationService.class), "SYNC");
    }
  }

  @Test
  void abortFromARunningPhaseReturnsToInitial() throws Exception {
    try (AgentFixture fixture = new AgentFixture()) {
      migrateUntilWaiting(fixture, List.of(repository("releases", IngestMethod.DOWNLOAD)));
      fixture.ui.abort();
      assertEquals("INITIAL", fixture.ui.status().state());
    }
  }

  @Test
  void stoppingDuringSyncAbortsToInitial() throws Exception {
    try (AgentFixture fixture = new AgentFixture()) {
      migrateUntilWaiting(fixture, List.of(repository("releases", IngestMethod.DOWNLOAD)));
      ((LifecycleSupport) fixture.injector.getInstance(MigrationService.class).getAssistant()).stop();
      assertEquals("INITIAL", fixture.ui.status().state());
    }
  }
}
