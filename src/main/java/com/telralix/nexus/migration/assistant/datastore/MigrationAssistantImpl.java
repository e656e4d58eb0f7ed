/*
 * Decides which event handlers pause during the sync phase and resume on reset. Search event
 * processing is always switched. Browse node event processing is switched only when the
 * build-during-migration property is false.
 */
package com.telralix.nexus.migration.assistant.datastore;

import com.telralix.nexus.migration.assistant.MigrationAssistantSupport;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.repository.browse.node.BrowseNodeEventHandler;
import org.sonatype.nexus.repository.content.search.SearchEventHandler;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
public class MigrationAssistantImpl extends MigrationAssistantSupport
{
  private final BrowseNodeEventHandler browseNodeEventHandler;

  private final SearchEventHandler searchEventHandler;

  /**
   * When true, browse node events keep being processed throughout the migration, so only search
   * events are paused.
   */
  private final boolean buildBrowse;

  @Inject
  public MigrationAssistantImpl(
      final BrowseNodeEventHandler browseNodeEventHandler,
      final SearchEventHandler searchEventHandler,
      @Named("${nexus.migration.browse.buildDuringMigration:-false}") final boolean buildBrowse)
  {
    this.browseNodeEventHandler = checkNotNull(browseNodeEventHandler);
    this.searchEventHandler = checkNotNull(searchEventHandler);
    this.buildBrowse = buildBrowse;
  }

  @Override
  protected void enableProcessEvents() {
    if (!buildBrowse) {
      browseNodeEventHandler.resumeEventProcessing();
    }
    searchEventHandler.setProcessEvents(true);
  }

  @Override
  protected void disableProcessEvents() {
    if (!buildBrowse) {
      browseNodeEventHandler.pauseEventProcessing();
    }
    searchEventHandler.setProcessEvents(false);
  }
}
