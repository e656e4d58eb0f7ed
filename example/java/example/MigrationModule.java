/*
 * Builds the Guice bindings the migration code needs outside a host. Host services become
 * singletons, version and license get fixed values, the license verifier grants no feature, and
 * the two settings are bound under their "${name:-default}" names. The assistant implementation is
 * a singleton, and both firewall facades go to their disabled implementations. Three MapBinders
 * are then filled: steps keyed by type string, repository migrators keyed by their @Named value,
 * and configuration ingesters keyed by their Qualifier value. ConfigurationStep, for example,
 * receives the ingester map as Map<String, Provider<ConfigurationIngester>>.
 */
package example;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.name.Names;
import com.telralix.nexus.clm.migration.FirewallMigrationHelper;
import com.telralix.nexus.clm.migration.orient.OrientFirewallMigrationHelper;
import com.telralix.nexus.migration.assistant.MigrationAssistant;
import com.telralix.nexus.migration.assistant.datastore.MigrationAssistantImpl;
import com.telralix.nexus.migration.config.ConfigurationIngester;
import com.telralix.nexus.migration.config.ConfigurationStep;
import com.telralix.nexus.migration.config.ingesters.RepositoryTargetIngesterImpl;
import com.telralix.nexus.migration.config.ingesters.TrustStoreIngester;
import com.telralix.nexus.migration.firewall.CloneHistoryStep;
import com.telralix.nexus.migration.firewall.DisabledFirewallMigrationFacadeImpl;
import com.telralix.nexus.migration.firewall.FirewallMigrationFacade;
import com.telralix.nexus.migration.firewall.orient.OrientDisabledFirewallMigrationFacadeImpl;
import com.telralix.nexus.migration.firewall.orient.OrientFirewallMigrationFacade;
import com.telralix.nexus.migration.plan.PhaseStep;
import com.telralix.nexus.migration.plan.Step;
import com.telralix.nexus.migration.repository.ProcessChangesStep;
import com.telralix.nexus.migration.repository.PurgeChangelogStep;
import com.telralix.nexus.migration.repository.RepositoriesScanStep;
import com.telralix.nexus.migration.repository.RepositoryFinishStep;
import com.telralix.nexus.migration.repository.RepositoryMigrationResetStep;
import com.telralix.nexus.migration.repository.RepositoryMigrationStep;
import com.telralix.nexus.migration.repository.migrators.NpmRepositoryMigrator;
import com.telralix.nexus.migration.repository.migrators.NugetGroupRepositoryMigrator;
import com.telralix.nexus.migration.repository.migrators.RepositoryMigratorSupport;
import com.telralix.nexus.migration.repository.migrators.orient.Maven2GroupRepositoryMigrator;
import com.telralix.nexus.migration.repository.migrators.orient.Maven2HostedRepositoryMigrator;
import com.telralix.nexus.migration.repository.migrators.orient.Maven2ProxyRepositoryMigrator;
import com.telralix.nexus.migration.repository.migrators.orient.NpmGroupRepositoryMigrator;
import com.telralix.nexus.migration.repository.migrators.orient.RubygemsGroupRepositoryMigrator;
import com.telralix.nexus.migration.repository.migrators.orient.RubygemsRepositoryMigrator;

import java.util.List;
import java.util.Map;

import javax.inject.Named;

import org.sonatype.licensing.feature.Feature;
import org.sonatype.licensing.feature.LicenseFeatureVerifier;
import org.sonatype.nexus.common.app.ApplicationLicense;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.stateguard.StateGuardModule;
import org.sonatype.nexus.repository.browse.node.BrowseNodeEventHandler;
import org.sonatype.nexus.repository.content.search.SearchEventHandler;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.AssetManager;
import org.sonatype.nexus.rest.client.RestClientFactory;
import org.sonatype.nexus.selector.SelectorManager;
import org.sonatype.nexus.ssl.TrustStore;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The host's part: binds what the host would find by itself, with the host stand-ins of stubs/.
 */
public class MigrationModule
    extends AbstractModule
{
  @Override
  protected void configure() {
    install(new StateGuardModule());
    // These are untargeted bindings, so each type is its own implementation with one instance per
    // injector. This lets printHost read the same RepositoryManager, SelectorManager and
    // TrustStore that the migration writes into.
    List.of(RepositoryManager.class, SelectorManager.class, TrustStore.class, AssetManager.class,
        BrowseNodeEventHandler.class, SearchEventHandler.class, RestClientFactory.class, FirewallMigrationHelper.class,
        OrientFirewallMigrationHelper.class).forEach(type -> bind(type).in(Singleton.class));
    bind(ApplicationVersion.class).toInstance(new ApplicationVersion("3.0.0", "COMMUNITY", "2.15.1"));
    bind(ApplicationLicense.class).toInstance(new ApplicationLicense());
    // The lambda answers false for every feature it is asked about.
    bind(LicenseFeatureVerifier.class).toInstance(feature -> false);
    // A TypeLiteral is needed to bind the generic List<Feature>, here to an empty list.
    bind(new TypeLiteral<List<Feature>>() { }).toInstance(List.of());
    // Both defaults can be overridden by the matching system property, for example
    // -Dnexus.migration.forceContinue=true.
    setting("nexus.migration.browse.buildDuringMigration", "false");
    setting("nexus.migration.forceContinue", "false");

    // One assistant per injector, so the UI, MigrationService and awaitPhaseEnd all see the same
    // state and plan.
    bind(MigrationAssistant.class).to(MigrationAssistantImpl.class).in(Singleton.class);
    bind(FirewallMigrationFacade.class).to(DisabledFirewallMigrationFacadeImpl.class);
    bind(OrientFirewallMigrationFacade.class).to(OrientDisabledFirewallMigrationFacadeImpl.class);

    // Keys are step type strings. BEGIN and END both map to PhaseStep.
    MapBinder<String, Step> steps = MapBinder.newMapBinder(binder(), String.class, Step.class);
    // Map.of throws on a duplicate key and has overloads only up to ten pairs. This call already
    // uses all ten, so an eleventh step type needs Map.ofEntries.
    Map.of(PhaseStep.BEGIN, PhaseStep.class, PhaseStep.END, PhaseStep.class,
        ConfigurationStep.TYPE, ConfigurationStep.class,
        "migration.repository-migration-reset", RepositoryMigrationResetStep.class,
        "migration.purge-changelog", PurgeChangelogStep.class,
        "migration.repository", RepositoryMigrationStep.class,
        "migration.repositories-scan", RepositoriesScanStep.class,
        "migration.process-changes", ProcessChangesStep.class,
        "migration.repository-finish", RepositoryFinishStep.class,
        "migration.clone-history", CloneHistoryStep.class).forEach((type, step) -> steps.addBinding(type).to(step));

    MapBinder<String, RepositoryMigratorSupport> migrators =
        MapBinder.newMapBinder(binder(), String.class, RepositoryMigratorSupport.class);
    // The key is each class's javax.inject.Named value. A class without that annotation makes
    // getAnnotation return null, and configure fails with a NullPointerException.
    List.of(Maven2GroupRepositoryMigrator.class, Maven2HostedRepositoryMigrator.class,
        Maven2ProxyRepositoryMigrator.class, NpmRepositoryMigrator.class, NpmGroupRepositoryMigrator.class,
        NugetGroupRepositoryMigrator.class, RubygemsRepositoryMigrator.class, RubygemsGroupRepositoryMigrator.class)
        .forEach(type -> migrators.addBinding(type.getAnnotation(Named.class).value()).to(type));

    MapBinder<String, ConfigurationIngester> ingesters =
        MapBinder.newMapBinder(binder(), String.class, ConfigurationIngester.class);
    // Keys come from Spring's Qualifier value and must equal the ids of ConfigurationStep steps.
    // Singleton scope makes each provider return the same ingester every time.
    List.of(RepositoryTargetIngesterImpl.class, TrustStoreIngester.class)
        .forEach(type -> ingesters.addBinding(type.getAnnotation(Qualifier.class).value()).to(type).in(Singleton.class));
  }

  /**
   * The constant that a {@code @Named("${name:-default}")} parameter asks for, from the system property.
   */
  private void setting(final String name, final String defaultValue) {
    // For setting("nexus.migration.forceContinue", "false") the binding name is
    // "${nexus.migration.forceContinue:-false}". That name must match the @Named string of the
    // injected parameter character for character. The bound value is the system property if it is
    // set, otherwise the default.
    bindConstant().annotatedWith(Names.named("${" + name + ":-" + defaultValue + "}"))
        .to(System.getProperty(name, defaultValue));
  }
}
