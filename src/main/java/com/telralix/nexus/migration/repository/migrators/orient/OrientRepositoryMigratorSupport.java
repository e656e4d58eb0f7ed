package com.telralix.nexus.migration.repository.migrators.orient;

import com.telralix.nexus.migration.firewall.orient.OrientFirewallMigrationFacade;
import com.telralix.nexus.migration.repository.migrators.RepositoryMigratorSupport;

import javax.inject.Inject;

/**
 * Migrator base of the orient formats: their IQ attributes go through the orient firewall facade.
 */
public abstract class OrientRepositoryMigratorSupport
    extends RepositoryMigratorSupport
{
  /**
   * Injected after the base's members, so this facade replaces the one the base was given.
   */
  @Inject
  public void injectOrientFirewallMigrationFacade(final OrientFirewallMigrationFacade firewallMigrationFacade) {
    setFirewallMigrationFacade(firewallMigrationFacade);
  }
}
