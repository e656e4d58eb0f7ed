/*
 * Writes six repository targets into the fixture's configuration folder and creates a selector
 * named old. It runs one configuration step with the repository.targets ingester and checks the
 * selectors that result. Names get underscores and suffixes that keep them unique, and one target
 * is dropped or rejected with a log line.
 */
package com.telralix.nexus.migration.config.ingesters;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.migration.plan.Step;
import com.telralix.nexus.migration.plan.StepManager;
import example.AgentFixture;

import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.sonatype.nexus.selector.SelectorConfiguration;
import org.sonatype.nexus.selector.SelectorManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RepositoryTargetIngesterTest
{
  @Test
  void targetsBecomeSelectorsWithCleanUniqueNames() throws Exception {
    try (AgentFixture fixture = new AgentFixture()) {
      // Three targets share the name "a b", one has escaped angle brackets and format Any, one has
      // the name "a b-2", and the last has no name at all.
      Files.writeString(fixture.folder.resolve("configuration/repository.targets.json"), new ObjectMapper()
          .writeValueAsString(new Object[]{
              Map.of("name", "a b", "format", "maven2", "patterns", new String[]{"x"}),
              Map.of("name", "a b", "format", "npm", "patterns", new String[]{"p", "q"}),
              Map.of("name", "_.&lt;c&gt;", "format", "Any", "patterns", new String[]{"\"q\"", "r"}),
              Map.of("name", "a b", "format", "site", "patterns", new String[]{"s"}),
              Map.of("name", "a b-2", "format", "rubygems", "patterns", new String[]{"g"}),
              Map.of("format", "maven2", "patterns", new String[]{"z"})}));
      SelectorManager selectors = fixture.injector.getInstance(SelectorManager.class);
      SelectorConfiguration old = selectors.newSelectorConfiguration();
      old.setName("old");
      selectors.create(old);

      fixture.ui.connect(fixture.url, "secret", 100, false);
      Step step = fixture.injector.getInstance(StepManager.class)
          .createStep("migration.configuration", Map.of("ingesterType", "repository.targets"));
      step.run();

      assertEquals("COMPLETED", step.getState());
      Map<String, String> expressions = new TreeMap<>();
      selectors.browse().forEach(selector -> expressions.put(selector.getName(), selector.getAttributes().get("expression")));
      // Trace: the maven2 "a b" becomes a_b and the npm one a_b-1; the site "a b" takes a_b-2 but
      // is dropped, so the rubygems "a b-2" becomes a_b-2-1. Format Any adds no format clause,
      // quotes in patterns are escaped, and the selector old is absent from the expected map.
      assertEquals(Map.of(
          "a_b", "format == \"maven2\" && path =~ \"x\"",
          "a_b-1", "format == \"npm\" && ( path =~ \"p\" || path =~ \"q\" )",
          "c", "path =~ \"\\\"q\\\"\" || path =~ \"r\"",
          "a_b-2-1", "format == \"rubygems\" && path =~ \"g\""), expressions);
      // The description keeps the original name with its entities decoded, while the name keeps
      // only "c".
      assertEquals("_.<c>", selectors.browse().stream().filter(s -> s.getName().equals("c")).findFirst().orElseThrow()
          .getDescription());
      String log = String.join("\n", step.getLog());
      assertTrue(log.contains("adjusted name to 'a_b'"), log);
      // The site target is logged under its adjusted name a_b-2; the nameless target is logged
      // with the name 'null'.
      assertTrue(log.contains("Repository target 'a_b-2' will not be migrated"), log);
      assertTrue(log.contains("Invalid repository target with name 'null'"), log);
    }
  }
}
