package example;

import agentstandin.AgentStandIn;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.util.Modules;
import com.telralix.nexus.migration.ui.AssistantComponent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;

/**
 * The agent stand-in on a copy of the sample data, and the host joined as the example joins it.
 */
@SuppressWarnings("unchecked")
public class AgentFixture
    implements AutoCloseable
{
  public final Path folder = Files.createTempDirectory("agent");

  public final AgentStandIn agent = new AgentStandIn(folder, "secret");

  public final String url = "http://127.0.0.1:" + agent.start(0);

  public final Injector injector;

  public final AssistantComponent ui;

  public AgentFixture(final Module... overrides) throws IOException {
    Path sample = Path.of("stubs/sample");
    try (Stream<Path> files = Files.walk(sample)) {
      for (Path file : files.filter(Files::isRegularFile).toList()) {
        // Only regular files pass the filter, so each file's parent folders are made before it is
        // copied.
        Files.createDirectories(folder.resolve(sample.relativize(file)).getParent());
        Files.copy(file, folder.resolve(sample.relativize(file)));
      }
    }
    injector = Guice.createInjector(Modules.override(new MigrationModule()).with(overrides));
    ui = injector.getInstance(AssistantComponent.class);
  }

  public void edit(final String file, final Consumer<Map<String, Object>> change) throws IOException {
    File json = folder.resolve(file).toFile();
    Map<String, Object> data = new ObjectMapper().readValue(json, Map.class);
    change.accept(data);
    Path written = Files.createTempFile(folder, "edit", ".json");
    new ObjectMapper().writeValue(written.toFile(), data);
    Files.move(written, json.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  public void removeItem(final String repository, final String path) throws IOException {
    edit("repositories/" + repository + ".json",
        data -> ((List<Map<String, Object>>) data.get("items")).removeIf(item -> path.equals(item.get("path"))));
  }

  public List<Asset> assets(final String repository) {
    return injector.getInstance(RepositoryManager.class).get(repository).facet(StorageFacet.class).bucket().getAssets();
  }

  public Asset asset(final String repository, final String name) {
    return assets(repository).stream().filter(asset -> name.equals(asset.name())).findFirst().orElse(null);
  }

  @Override
  public void close() {
    agent.stop();
  }
}
