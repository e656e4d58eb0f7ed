/*
 * Registers the shared Maven 2 migrator under the name maven2-hosted and passes the injected asset
 * manager straight to its superclass.
 */
package com.telralix.nexus.migration.repository.migrators.orient;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.repository.storage.AssetManager;

@Named("maven2-hosted")
public class Maven2HostedRepositoryMigrator
  extends Maven2RepositoryMigratorSupport
{
  @Inject
  public Maven2HostedRepositoryMigrator(final AssetManager assetManager) {
    super(assetManager);
  }
}
