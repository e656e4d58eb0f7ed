package com.telralix.nexus.migration;

import com.telralix.nexus.migration.assistant.MigrationAssistant;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Hands the migration assistant to the UI and the ingesters, and tells whether the user may continue without
 * waiting for the repository scan and its changes.
 */
@Named
@Singleton
public class MigrationService
{
  private final MigrationAssistant assistant;

  private final boolean forceContinue;

  @Inject
  public MigrationService(
      final MigrationAssistant assistant,
      @Named("${nexus.migration.forceContinue:-false}") final boolean forceContinue)
  {
    this.assistant = checkNotNull(assistant);
    this.forceContinue = forceContinue;
  }

  public MigrationAssistant getAssistant() {
    return assistant;
  }

  public boolean isForceContinueEnabled() {
    return forceContinue;
  }
}
