/*
 * Binds the no-op group migrator under the name maven2-group.
 */
package com.telralix.nexus.migration.repository.migrators.orient;

import javax.inject.Named;

@Named("maven2-group")
public class Maven2GroupRepositoryMigrator
  extends GroupRepositoryMigratorSupport
{
}
