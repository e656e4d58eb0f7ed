/*
 * Fixes a step's name, id, phase and state when the preview is built, so later changes to the step
 * do not show up in an XO that already exists.
 */
package com.telralix.nexus.migration.ui;

import com.telralix.nexus.migration.plan.Step;

/**
 * One step of the preview.
 */
public class StepXO
{
  private final String name;

  private final String id;

  private final String phase;

  private final String state;

  public StepXO(final Step step) {
    this.name = step.getName();
    this.id = step.getId();
    this.phase = step.getPhase();
    this.state = step.getState();
  }

  public String getName() {
    return name;
  }

  public String getId() {
    return id;
  }

  public String getPhase() {
    return phase;
  }

  public String getState() {
    return state;
  }

  @Override
  public String toString() {
    return name + " " + id + " (" + phase + ", " + state + ")";
  }
}
