package com.telralix.nexus.migration.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps of a configured plan, and whether every one of them could be resolved.
 */
public class PreviewXO
{
  private boolean valid = true;

  private final List<StepXO> steps = new ArrayList<>();

  public boolean isValid() {
    return valid;
  }

  public void setValid(final boolean valid) {
    this.valid = valid;
  }

  public List<StepXO> getSteps() {
    return steps;
  }

  @Override
  public String toString() {
    return "PreviewXO{valid=" + valid + ", steps=" + steps + '}';
  }
}
