/*
 * Binds the firewall migration facade at priority Integer.MAX_VALUE, above the disabled facade's
 * Integer.MIN_VALUE, and fixes the base class's helper type to FirewallMigrationHelper.
 */
package com.telralix.nexus.migration.firewall;

import com.telralix.nexus.clm.migration.FirewallMigrationHelper;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.manager.RepositoryManager;

/**
 * Implementation of {@link FirewallMigrationFacade} that migrates IQ firewall data, with the highest priority.
 */
@Named
@Singleton
@Priority(Integer.MAX_VALUE)
public class EnabledFirewallMigrationFacadeImpl
    extends AbstractEnabledFirewallMigrationFacadeImpl<FirewallMigrationHelper>
{
  @Inject
  public EnabledFirewallMigrationFacadeImpl(
      final FirewallMigrationHelper firewallMigrationHelper,
      final RepositoryManager repositoryManager)
  {
    // Passes both injected dependencies straight to the base class, which supplies all the facade
    // behavior.
    super(firewallMigrationHelper, repositoryManager);
  }
}
