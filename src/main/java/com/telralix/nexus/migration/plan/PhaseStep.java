package com.telralix.nexus.migration.plan;

import java.util.List;

import javax.inject.Named;

/**
 * The begin ("phase.begin") or end ("phase.end") of a phase. A begin step runs after the end step of the phase
 * named by "afterEnd"; an end step runs after every other step of its phase.
 */
@Named
public class PhaseStep
    extends Step
{
  public static final String BEGIN = "phase.begin";

  public static final String END = "phase.end";

  @Override
  public List<Dependency<Step>> getDependencies() {
    if (END.equals(getType())) {
      return List.of(step -> getPhase().equals(step.getPhase()) && !END.equals(step.getType()));
    }
    String afterEnd = getProperty("afterEnd");
    return afterEnd == null ? List.of() : List.of(step -> END.equals(step.getType()) && afterEnd.equals(step.getPhase()));
  }

  @Override
  protected void execute() {
    StepContext.getCurrent().log(BEGIN.equals(getType()) ? "phase begun" : "phase done");
  }
}
