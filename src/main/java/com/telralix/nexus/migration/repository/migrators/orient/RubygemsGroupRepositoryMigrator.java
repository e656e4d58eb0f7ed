package com.telralix.nexus.migration.repository.migrators.orient;

import javax.inject.Named;

/**
 * Migrator for the rubygems group repository format.
 */
@Named("rubygems-group")
public class RubygemsGroupRepositoryMigrator
    extends GroupRepositoryMigratorSupport
{
  // nothing to do here
}
