/*
 * A Step registered in MigrationModule under TYPE. Its dependencies come from two list properties
 * of the step. execute looks up the ingester by the step's id in the map built from the module's
 * ingester MapBinder.
 */
package com.telralix.nexus.migration.config;

import com.telralix.nexus.migration.plan.Dependency;
import com.telralix.nexus.migration.plan.Step;
import com.telralix.nexus.migration.plan.StepContext;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * "migration.configuration": runs the ingester bound under its "ingesterType", after the ingesters named in
 * "afterIngesters" and the repositories named in "afterRepositories". A type with no ingester in this project is
 * logged and skipped.
 */
@Named
public class ConfigurationStep
    extends Step
{
  public static final String TYPE = "migration.configuration";

  private final Map<String, Provider<ConfigurationIngester>> ingesters;

  @Inject
  public ConfigurationStep(final Map<String, Provider<ConfigurationIngester>> ingesters) {
    this.ingesters = checkNotNull(ingesters);
  }

  /**
   * With afterIngesters ["a"] and afterRepositories ["r"], the result is [after(TYPE, "a"),
   * after("migration.repository", "r")], ingesters first. A missing property adds nothing, because
   * Stream.ofNullable yields an empty stream for null.
   */
  @Override
  public List<Dependency<Step>> getDependencies() {
    List<String> afterIngesters = getProperty("afterIngesters");
    List<String> afterRepositories = getProperty("afterRepositories");
    return Stream.concat(
        Stream.ofNullable(afterIngesters).flatMap(List::stream).map(id -> after(TYPE, id)),
        Stream.ofNullable(afterRepositories).flatMap(List::stream).map(id -> after("migration.repository", id)))
        .toList();
  }

  @Override
  protected void execute() {
    // The key is the step's id, not its type, so it must equal an ingester's Qualifier value.
    Provider<ConfigurationIngester> ingester = ingesters.get(getId());
    if (ingester == null) {
      StepContext.getCurrent().log("no ingester for " + getId() + " in this project, skipped");
      return;
    }
    // The provider is asked on each run. Ingesters are singletons in MigrationModule, so each run
    // gets the same instance.
    ingester.get().ingest();
  }
}
