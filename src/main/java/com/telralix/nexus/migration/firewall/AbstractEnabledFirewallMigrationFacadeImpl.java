/*
 * Migrates IQ firewall data by delegating to the helper H and the repository manager.
 * prepareCloning turns selected repository names into clone requests for the repositories with
 * audit enabled. processCloning then moves each request one step per call through a retrying state
 * machine, with its pacing kept in FirewallCloneRequest. IQ attributes that the agent sends for
 * repositories and assets are written into this server's repository and asset attributes, and the
 * firewall capability is activated when audit is on.
 */
package com.telralix.nexus.migration.firewall;

import com.google.common.reflect.TypeToken;
import com.telralix.nexus.clm.migration.FirewallMigrationHelper;
import com.telralix.nexus.migration.client.RepositoryChangelogClient;
import com.telralix.nexus.migration.client.RepositoryClient;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.attributes.AttributesFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.UnitOfWork;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.repository.transaction.TransactionalStoreMetadata.operation;

/**
 * Implementation of {@link FirewallMigrationFacade} that migrates IQ firewall data through the IQ helper H.
 */
public abstract class AbstractEnabledFirewallMigrationFacadeImpl<H extends FirewallMigrationHelper>
    extends ComponentSupport
    implements FirewallMigrationFacade
{

  /**
   * This is the wait after a transition before a request is handled again. A pass that leaves the
   * status unchanged doubles the wait up to the maximum below: 30000, 60000, 120000, 240000, then
   * min(480000, 300000) = 300000 ms.
   */
  private static final int INITIAL_DELAY_MILLIS = 30_000;

  private static final int MAXIMUM_DELAY_MILLIS = 300_000;

  private static final String IQ_REPOSITORY_ATTRIBUTES = "iqRepositoryAttributes";

  private static final String IQ_ITEM_ATTRIBUTES = "iqItemAttributes";

  /**
   * Lets the asset's nested attributes return the IQ item entry typed as a map of string keys to
   * objects.
   */
  private static final TypeToken<Map<String, Object>> IQ_ITEM_ATTRIBUTES_TYPE = new TypeToken<Map<String, Object>>()
  {
  };

  protected final H firewallMigrationHelper;

  private final RepositoryManager repositoryManager;

  protected AbstractEnabledFirewallMigrationFacadeImpl(
      final H firewallMigrationHelper,
      final RepositoryManager repositoryManager)
  {
    this.firewallMigrationHelper = checkNotNull(firewallMigrationHelper);
    this.repositoryManager = checkNotNull(repositoryManager);
  }

  @Override
  public void verifyConnection() throws IOException {
    log.debug("Verifying connection to IQ Server");
    firewallMigrationHelper.verifyConnection();
  }

  @Override
  public List<FirewallCloneRequest> prepareCloning(final Collection<String> selectedRepositories) {
    checkNotNull(selectedRepositories);
    // Only repositories with audit enabled get a request. Each request starts at BEGIN and is
    // ready at once, so the first processCloning pass sends the clone request.
    return selectedRepositories.stream()
        .map(repositoryManager::get)
        .filter(repository -> firewallMigrationHelper.isAuditEnabled(repository))
        .map(repository -> new FirewallCloneRequest(
            repository,
            FirewallCloneRequest.Status.BEGIN,
            INITIAL_DELAY_MILLIS,
            MAXIMUM_DELAY_MILLIS))
        .collect(Collectors.toList());
  }

  @Override
  public List<FirewallCloneRequest> processCloning(final Collection<FirewallCloneRequest> requests) {
    checkNotNull(requests);
    // Each request gets exactly one step, in input order. The caller must keep the returned list,
    // because a step yields a new request and leaves the old one unchanged.
    return requests.stream()
        .map(this::processRequest)
        .collect(Collectors.toList());
  }

  private FirewallCloneRequest processRequest(final FirewallCloneRequest request) {
    FirewallCloneRequest updatedRequest = processRequestIfReady(request);
    if (updatedRequest.isChanged()) {
      log.debug("Repository {} status has changed from {} to {}",
          request.getRepository().getName(), request.getStatus(), updatedRequest.getStatus());
    }
    return updatedRequest;
  }

  private FirewallCloneRequest processRequestIfReady(final FirewallCloneRequest request) {
    // A request that is not yet due is given its current status again. It keeps its wait but no
    // longer reports a change, so the last change is not logged on every pass.
    if (!request.isReady()) {
      return request.transitionTo(request.getStatus(), request.getMessage());
    }

    // FAILED and IO_ERROR_CLONING request the clone again, and IO_ERROR_POLLING only resumes
    // polling. These moves change the status, so the wait restarts at the initial delay. COMPLETED
    // stays as it is, so its wait keeps doubling.
    switch (request.getStatus()) {
      case BEGIN:
        return requestCloning(request);

      case REQUESTED:
      case RUNNING:
        return pollStatus(request);

      case COMPLETED:
        return request.transitionTo(FirewallCloneRequest.Status.COMPLETED, request.getMessage());

      case FAILED:
      case IO_ERROR_CLONING:
        return request.transitionTo(FirewallCloneRequest.Status.BEGIN, "Retrying clone operation");

      case IO_ERROR_POLLING:
        return request.transitionTo(FirewallCloneRequest.Status.REQUESTED, "Retrying polling operation");

      default:
        throw new IllegalStateException("Unexpected IQ violation history clone status " + request.getStatus()
            + " for repository " + request.getRepository().getName());
    }
  }

  private FirewallCloneRequest requestCloning(final FirewallCloneRequest request) {
    Repository repository = request.getRepository();

    try {
      firewallMigrationHelper.cloneRepositoryHistory(repository);
      // The empty message clears any error text left from an earlier failed attempt.
      return request.transitionTo(FirewallCloneRequest.Status.REQUESTED, "");
    }
    catch (IOException e) {
      log.debug("Error requesting clone of IQ violation history for repository {}", repository.getName(), e);
      return request.transitionTo(FirewallCloneRequest.Status.IO_ERROR_CLONING, e.getMessage());
    }
  }

  private FirewallCloneRequest pollStatus(final FirewallCloneRequest request) {
    Repository repository = request.getRepository();

    try {
      FirewallMigrationHelper.State state = firewallMigrationHelper.getRepositoryCloneState(repository);
      // Any state other than RUNNING, COMPLETED or FAILED throws. The exception is not caught
      // here, so it leaves processCloning for the whole batch.
      switch (state) {
        case RUNNING:
          return request.transitionTo(FirewallCloneRequest.Status.RUNNING, "");

        case COMPLETED:
          return request.transitionTo(FirewallCloneRequest.Status.COMPLETED, "");

        case FAILED:
          return request.transitionTo(
              FirewallCloneRequest.Status.FAILED,
              "Check IQ logs for failure details");

        default:
          throw new IllegalStateException("Repository " + repository.getName()
              + " returned unexpected IQ status " + state);
      }
    }
    catch (IOException e) {
      // The clone already requested is kept. The next due pass moves back to REQUESTED and polls
      // again.
      log.debug("Error polling IQ for repository {}", repository.getName(), e);
      return request.transitionTo(FirewallCloneRequest.Status.IO_ERROR_POLLING, e.getMessage());
    }
  }

  @Override
  public boolean isAuditEnabled(final Repository repository) {
    checkNotNull(repository);
    return firewallMigrationHelper.isAuditEnabled(repository);
  }

  @Override
  public boolean shouldAuditBeEnabled(final Map<String, Object> attributes) {
    checkNotNull(attributes);
    return firewallMigrationHelper.shouldAuditBeEnabled(attributes);
  }

  @Override
  public void maybeRecordRepositoryFirewallAttributes(
      final Repository repository,
      final RepositoryClient.RepositoryDetailXO repositoryDetail)
  {
    checkNotNull(repository);
    checkNotNull(repositoryDetail);

    Map<String, Object> attributes = repositoryDetail.getAttributes();
    // Repositories without the IQ entry are left untouched. When the entry is present, its value
    // is taken as a map, first to create the firewall capability and then to write into the
    // repository's attributes through the facet's modify callback.
    if (attributes.containsKey(IQ_REPOSITORY_ATTRIBUTES)) {
      Map<String, Object> iqAttributes = (Map<String, Object>) attributes.get(IQ_REPOSITORY_ATTRIBUTES);
      firewallMigrationHelper.createFirewallCapability(repository, iqAttributes);

      AttributesFacet attributesFacet = repository.facet(AttributesFacet.class);
      attributesFacet.modifyAttributes(change ->
          firewallMigrationHelper.ingestRepositoryAttributes(repository.getName(), change, iqAttributes));
    }
  }

  @Override
  public void maybeRecordAssetAttributes(
      final Repository repository,
      final RepositoryChangelogClient.ChangeEntryXO change,
      final Function<StorageTx, Asset> assetLoader)
  {
    checkNotNull(repository);
    checkNotNull(change);
    checkNotNull(assetLoader);

    NestedAttributesMap assetAttributes = change.getChange().getAsset().attributes();
    // This is null when the agent's asset has no IQ item entry. In that case no transaction is
    // opened and the asset loader is never called.
    Map<String, Object> iqAttributes = assetAttributes.get(IQ_ITEM_ATTRIBUTES, IQ_ITEM_ATTRIBUTES_TYPE);

    if (iqAttributes != null) {
      // Runs updateAssetAttributes in a unit of work on this repository's storage, which gives it
      // a current transaction.
      operation.withDb(repository.facet(StorageFacet.class).txSupplier()).run(() ->
          updateAssetAttributes(assetLoader, iqAttributes));
    }
  }

  @Override
  public void maybeActivateFirewallCapability(final Repository repository) {
    if (isAuditEnabled(repository)) {
      firewallMigrationHelper.activateFirewallCapability(repository);
    }
  }

  private void updateAssetAttributes(
      final Function<StorageTx, Asset> assetLoader,
      final Map<String, Object> iqAttributes)
  {
    // This works only inside the unit of work opened by maybeRecordAssetAttributes. An asset the
    // loader cannot find (null) is skipped, and a found one is saved so the helper's changes are
    // stored in that transaction.
    StorageTx tx = UnitOfWork.currentTx();
    Asset asset = assetLoader.apply(tx);
    if (asset != null) {
      firewallMigrationHelper.ingestAssetAttributes(asset, iqAttributes);
      tx.saveAsset(asset);
    }
  }
}
