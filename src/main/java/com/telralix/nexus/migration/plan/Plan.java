/*
 * init must run once all steps are added and before any begin, because it turns each step's
 * dependencies into the steps that meet them. Each begin submits a coordinator task, and that task
 * submits the phase's steps as separate executor tasks once everything they depend on is
 * COMPLETED. The coordinator wakes every 100 ms or when a step finishes. abort sets a shared flag,
 * cancels every submitted future and marks unfinished steps ABORTED.
 */
package com.telralix.nexus.migration.plan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.inject.Named;

import org.sonatype.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkState;

/**
 * The steps of a migration. Each begin(phase) runs that phase's steps on the executor, a step once the steps it
 * depends on have completed; an isolated step runs alone. A failed step stops its phase.
 */
@Named
public class Plan
    extends ComponentSupport
{
  private final List<Step> steps = new CopyOnWriteArrayList<>();

  private final List<Future<?>> futures = new CopyOnWriteArrayList<>();

  private ExecutorService executorService;

  private volatile boolean aborted;

  public void addStep(final Step... toAdd) {
    steps.addAll(Arrays.asList(toAdd));
  }

  public List<Step> getSteps() {
    return List.copyOf(steps);
  }

  public List<Step> getNonPhaseSteps() {
    return steps.stream().filter(step -> !(step instanceof PhaseStep)).toList();
  }

  public void setExecutorService(final ExecutorService executorService) {
    this.executorService = executorService;
  }

  /**
   * Hands each step the steps that satisfy its dependencies, and the dependencies that no step satisfies.
   */
  public void init() {
    for (Step step : steps) {
      Set<Step> dependsOn = new LinkedHashSet<>();
      List<Dependency<Step>> unresolved = new ArrayList<>();
      for (Dependency<Step> dependency : step.getDependencies()) {
        // A dependency may match several steps, e.g. after(type, null) matches every step of that
        // type, and all of them go into dependsOn; a step never matches itself.
        List<Step> found = steps.stream().filter(other -> other != step && dependency.satisfiedBy(other)).toList();
        if (found.isEmpty()) {
          unresolved.add(dependency);
        }
        dependsOn.addAll(found);
      }
      step.setDependsOn(dependsOn);
      step.setUnresolvedDependencies(unresolved);
      // Runs after both setters, because Step.init reads the unresolved list to choose INITIALIZED
      // or UNRESOLVED.
      step.init();
    }
  }

  public void begin(final String phase) {
    checkState(executorService != null, "No executor");
    List<Step> pending = steps.stream().filter(step -> phase.equals(step.getPhase())).toList();
    log.info("Phase {}: {} steps", phase, pending.size());
    futures.add(executorService.submit(() -> runPhase(phase, new ArrayList<>(pending))));
  }

  private void runPhase(final String phase, final List<Step> pending) {
    Map<Step, Future<?>> active = new HashMap<>();
    try {
      // Ends once every pending step has been submitted, not once it has finished; steps already
      // running go on after the coordinator returns.
      while (!pending.isEmpty() && !aborted) {
        active.values().removeIf(Future::isDone);
        if (steps.stream().anyMatch(step -> phase.equals(step.getPhase()) && "FAILED".equals(step.getState()))) {
          log.warn("Phase {} stopped: a step failed", phase);
          return;
        }
        for (Step step : List.copyOf(pending)) {
          // A step with no dependencies is ready at once, since allMatch on an empty collection is
          // true.
          boolean ready = step.getDependsOn().stream().allMatch(other -> "COMPLETED".equals(other.getState()));
          // active holds only this coordinator's steps, so an isolated step of another phase
          // running at the same time does not hold these back.
          if (!ready || active.keySet().stream().anyMatch(Step::isIsolated) || (step.isIsolated() && !active.isEmpty())) {
            continue;
          }
          pending.remove(step);
          Future<?> future = executorService.submit(() -> {
            step.run();
            synchronized (this) {
              notifyAll();
            }
          });
          active.put(step, future);
          futures.add(future);
        }
        synchronized (this) {
          // wait releases the monitor so that finishing steps can notify; the 100 ms bound
          // re-checks even if a notify came before this wait began.
          wait(100);
        }
      }
    }
    catch (InterruptedException e) {
      log.info("Phase {} interrupted", phase);
    }
  }

  /**
   * Stops the running steps; it does not wait for them.
   */
  public void abort() {
    aborted = true;
    futures.forEach(future -> future.cancel(true));
    steps.forEach(Step::abort);
  }

  public void destroy() {
    abort();
    steps.clear();
  }
}
