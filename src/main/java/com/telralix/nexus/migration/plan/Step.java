package com.telralix.nexus.migration.plan;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.sonatype.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * One step of a migration plan: created by type through the StepManager, with its properties. Its dependencies
 * are resolved by Plan.init; the plan runs it in its phase once the steps it depends on have completed.
 */
public abstract class Step
    extends ComponentSupport
    implements DependencySource<Step>, DependencySource.DependsOnAware<Step>,
    DependencySource.UnresolvedDependencyAware<Step>
{
  /**
   * A step with this isolation runs while no other step of the plan runs.
   */
  public enum Isolation
  {
    SINGLE
  }

  private static final List<String> ID_PROPERTIES = List.of("ingesterType", "repository", "phase");

  private String type;

  private Map<String, Object> properties = Map.of();

  private volatile String state = "NEW";

  private Collection<Step> dependsOn = List.of();

  private Collection<Dependency<Step>> unresolvedDependencies = List.of();

  private final List<String> lines = new CopyOnWriteArrayList<>();

  void configure(final String type, final Map<String, Object> properties) {
    this.type = checkNotNull(type);
    this.properties = checkNotNull(properties);
  }

  public String getType() {
    return type;
  }

  public String getName() {
    return type;
  }

  /**
   * What the step works on: its ingester type, its repository or its phase; else its type.
   */
  public String getId() {
    return ID_PROPERTIES.stream().filter(properties::containsKey).map(key -> (String) properties.get(key))
        .findFirst().orElse(type);
  }

  public String getPhase() {
    return (String) properties.getOrDefault("phase", getDefaultPhase());
  }

  protected String getDefaultPhase() {
    return "PREPARE";
  }

  public boolean isIsolated() {
    return properties.get("isolation") == Isolation.SINGLE;
  }

  @SuppressWarnings("unchecked")
  protected <T> T getProperty(final String key) {
    return (T) properties.get(key);
  }

  public String getState() {
    return state;
  }

  public List<String> getLog() {
    return List.copyOf(lines);
  }

  @Override
  public List<Dependency<Step>> getDependencies() {
    return List.of();
  }

  /**
   * A dependency on the steps of a type, and of an id where one is given.
   */
  protected static Dependency<Step> after(final String type, final String id) {
    return step -> type.equals(step.getType()) && (id == null || id.equals(step.getId()));
  }

  @Override
  public void setDependsOn(final Collection<Step> dependencies) {
    this.dependsOn = List.copyOf(dependencies);
  }

  public Collection<Step> getDependsOn() {
    return dependsOn;
  }

  @Override
  public void setUnresolvedDependencies(final Collection<Dependency<Step>> dependencies) {
    this.unresolvedDependencies = List.copyOf(dependencies);
  }

  void init() {
    state = unresolvedDependencies.isEmpty() ? "INITIALIZED" : "UNRESOLVED";
    if (!unresolvedDependencies.isEmpty()) {
      logLine(unresolvedDependencies.size() + " dependencies found no step");
    }
  }

  /**
   * Runs the step in its StepContext on this thread.
   */
  public void run() {
    state = "RUNNING";
    logLine("running");
    try {
      StepContext.run(this, () -> {
        execute();
        return null;
      });
      state = "COMPLETED";
      logLine("completed");
    }
    catch (InterruptedException e) {
      state = "ABORTED";
      logLine("aborted");
    }
    catch (Exception e) {
      state = "FAILED";
      log.warn("Step {} {} failed", type, getId(), e);
      lines.add("failed: " + e);
    }
  }

  void abort() {
    if (!"COMPLETED".equals(state) && !"FAILED".equals(state)) {
      state = "ABORTED";
    }
  }

  protected abstract void execute() throws Exception;

  void logLine(final String message) {
    log.info("{} {}: {}", type, getId(), message);
    lines.add(message);
  }

  @Override
  public String toString() {
    return type + " " + getId() + " (" + getPhase() + ", " + state + ")";
  }
}
