/*
 * Registers a NuGet group migrator as "nuget-group", adding nothing to its support class.
 */
package com.telralix.nexus.migration.repository.migrators;

import com.telralix.nexus.migration.repository.migrators.orient.GroupRepositoryMigratorSupport;

import javax.inject.Named;

@Named("nuget-group")
public class NugetGroupRepositoryMigrator
    extends GroupRepositoryMigratorSupport
{
}
