/*
 * Looks up the provider for a step type, gets a step from it and configures it with the type and
 * properties; an unknown type throws IllegalArgumentException from checkArgument.
 */
package com.telralix.nexus.migration.plan;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Creates steps by their type, each a new instance.
 */
@Named
@Singleton
public class StepManager
{
  private final Map<String, Provider<Step>> steps;

  @Inject
  public StepManager(final Map<String, Provider<Step>> steps) {
    this.steps = checkNotNull(steps);
  }

  public Step createStep(final String type) {
    // With no properties, getPhase falls back to the step's default phase and getId to its type.
    return createStep(type, Map.of());
  }

  public Step createStep(final String type, final Map<String, Object> properties) {
    Provider<Step> provider = steps.get(type);
    checkArgument(provider != null, "Unknown step type: %s", type);
    Step step = provider.get();
    step.configure(type, properties);
    return step;
  }
}
