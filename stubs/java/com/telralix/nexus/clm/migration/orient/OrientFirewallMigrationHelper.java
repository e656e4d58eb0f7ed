// Stand-in for the IQ plug-in's firewall migration helper of orient repositories; see FirewallMigrationHelper.
package com.telralix.nexus.clm.migration.orient;

import com.telralix.nexus.clm.migration.FirewallMigrationHelper;

public class OrientFirewallMigrationHelper
    extends FirewallMigrationHelper
{
}
