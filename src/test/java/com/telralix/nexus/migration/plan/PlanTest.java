/*
 * Tests Plan scheduling with Probe steps that each sleep 100 ms and record when they end.
 * Dependencies set the order of execution, and a dependency on an unknown id leaves a step
 * UNRESOLVED. A phase END depends on that phase's steps, and a later phase's BEGIN waits for that
 * END. A SINGLE isolation step runs with no other step at the same time, and a failure holds back
 * its dependants until abort.
 */
package com.telralix.nexus.migration.plan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlanTest
{
  /**
   * Records the order in which the probes end, and how many steps ran beside each.
   */
  static class Probe
      extends Step
  {
    /**
     * Static, so it counts probes running right now across every plan; it returns to zero only if
     * each execute reaches the decrement.
     */
    static final AtomicInteger running = new AtomicInteger();

    final List<String> ended;

    int beside;

    Probe(final List<String> ended) {
      this.ended = ended;
    }

    @Override
    public List<Dependency<Step>> getDependencies() {
      List<String> after = getProperty("after");
      return after == null ? List.of() : after.stream().map(id -> after("probe", id)).toList();
    }

    @Override
    protected void execute() throws Exception {
      // Probes already running at start, so 2 if two others are mid-sleep.
      beside = running.incrementAndGet() - 1;
      Thread.sleep(100);
      // Checked again after the sleep, so a step that started during the sleep also counts; beside
      // keeps the larger of the two values.
      beside = Math.max(beside, running.get() - 1);
      running.decrementAndGet();
      // Recorded before the throw, so a failing probe still appears in ended.
      ended.add(getId());
      if (getProperty("fail") != null) {
        throw new IllegalStateException("probe failed");
      }
    }
  }

  final List<String> ended = new CopyOnWriteArrayList<>();

  final Plan plan = new Plan();

  Probe probe(final String id, final Object... properties) {
    // Every probe is in PREPARE unless the pairs after it set "phase"; the pairs are read as key
    // then value, so an odd count throws ArrayIndexOutOfBoundsException.
    Map<String, Object> map = new HashMap<>(Map.of("ingesterType", id, "phase", "PREPARE"));
    for (int i = 0; i < properties.length; i += 2) {
      map.put((String) properties[i], properties[i + 1]);
    }
    Probe probe = new Probe(ended);
    probe.configure("probe", map);
    plan.addStep(probe);
    return probe;
  }

  Step phase(final String type, final Map<String, Object> properties) {
    PhaseStep step = new PhaseStep();
    step.configure(type, properties);
    plan.addStep(step);
    return step;
  }

  void start(final String phase) {
    // Each start uses a new cached thread pool, so probes that are ready can run in parallel.
    plan.setExecutorService(Executors.newCachedThreadPool());
    plan.init();
    plan.begin(phase);
  }

  static void await(final Step step, final String state) throws InterruptedException {
    // Up to 100 polls of 50 ms, about 5 seconds, before the assertion decides.
    for (int i = 0; i < 100 && !state.equals(step.getState()); i++) {
      Thread.sleep(50);
    }
    assertEquals(state, step.getState());
  }

  @Test
  void stepsRunAfterTheirDependenciesAndPhasesAfterTheEndOfTheirAfterEnd() throws Exception {
    Probe late = probe("late", "after", List.of("early"));
    probe("early");
    Probe missing = probe("missing", "after", List.of("nowhere"));
    Step end = phase(PhaseStep.END, Map.of("phase", "PREPARE"));
    Step syncBegin = phase(PhaseStep.BEGIN, Map.of("phase", "SYNC", "afterEnd", "PREPARE"));
    plan.init();

    // Only init has run: a dependency on an absent id gives UNRESOLVED, while a resolvable one
    // gives INITIALIZED.
    assertEquals("UNRESOLVED", missing.getState());
    assertEquals("INITIALIZED", late.getState());
    assertEquals(List.of(end), syncBegin.getDependsOn());
    // END depends on the three PREPARE probes, the unresolved one included; the plan holds five
    // steps, two of them phase steps.
    assertEquals(3, end.getDependsOn().size());
    assertEquals(5, plan.getSteps().size());
    assertEquals(3, plan.getNonPhaseSteps().size());
    start("PREPARE");
    await(end, "COMPLETED");
    assertTrue(ended.indexOf("late") > ended.indexOf("early"));
    // Only PREPARE was begun, so SYNC's BEGIN stays INITIALIZED even though PREPARE's END
    // completed.
    assertEquals("INITIALIZED", syncBegin.getState());
  }

  @Test
  void anIsolatedStepRunsAlone() throws Exception {
    probe("a");
    Probe single = probe("single", "isolation", Step.Isolation.SINGLE);
    probe("b");
    Probe last = probe("last", "after", List.of("a", "single", "b"));
    start("PREPARE");
    await(last, "COMPLETED");
    // Zero means no other probe was running at any point while the isolated one ran.
    assertEquals(0, single.beside);
  }

  @Test
  void aFailedStepStopsItsPhaseAndAbortStopsTheRest() throws Exception {
    Probe failing = probe("failing", "fail", true);
    Probe after = probe("after", "after", List.of("failing"));
    Probe other = probe("other", "phase", "SYNC");
    start("PREPARE");
    await(failing, "FAILED");
    // Gives a dependant time to run if it were going to start; it has to stay INITIALIZED after
    // its dependency fails.
    Thread.sleep(300);
    assertEquals("INITIALIZED", after.getState());

    plan.begin("SYNC");
    // Abort right after SYNC begins must leave the SYNC probe ABORTED.
    plan.abort();
    await(other, "ABORTED");
  }
}
