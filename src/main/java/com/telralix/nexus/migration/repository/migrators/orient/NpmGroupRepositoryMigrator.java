/*
 * Registers an npm group migrator under the name "npm-group"; all of its behaviour is inherited.
 */
package com.telralix.nexus.migration.repository.migrators.orient;

import javax.inject.Named;

@Named("npm-group")
public class NpmGroupRepositoryMigrator
    extends GroupRepositoryMigratorSupport
{

}
