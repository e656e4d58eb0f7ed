/*
 * Each change is handled on its own: processChange sends it to delete or ingestContent using only
 * its action, and the ingest steps run one after another, each in its own scope. Only the metadata
 * step runs inside a storage transaction; content is fetched after that transaction has finished,
 * and the firewall facade gets a callback that looks up the ingested asset. The repository and
 * ingest method from setup, and the client and facade from injection, are shared by every change
 * this instance handles. setup therefore has to be called before the first change. Subclasses
 * supply the format-specific steps and read change fields through the protected getters.
 */
package com.telralix.nexus.migration.repository.migrators;

import com.google.common.hash.HashCode;
import com.telralix.nexus.migration.client.RepositoryChangelogClient.ChangeEntryXO;
import com.telralix.nexus.migration.client.RepositoryClient;
import com.telralix.nexus.migration.firewall.FirewallMigrationFacade;
import com.telralix.nexus.migration.repository.IngestMethod;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.joda.time.DateTime;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.storage.TempBlob;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Migrates the changes of one repository: a DELETE is deleted, anything else has its metadata recorded, then its
 * content ingested by the repository's ingest method, then its IQ attributes recorded.
 */
public abstract class RepositoryMigratorSupport
    extends ComponentSupport
{
  /**
   * Maps each algorithm's name() to the algorithm, for SHA1 and MD5 only; getHashCodes drops any
   * hash whose name is not a key here.
   */
  private static final Map<String, HashAlgorithm> HASH_ALGORITHMS =
      Map.of(HashAlgorithm.SHA1.name(), HashAlgorithm.SHA1, HashAlgorithm.MD5.name(), HashAlgorithm.MD5);

  /**
   * Fetches item content for getTempBlob; set only by injectDependencies.
   */
  private RepositoryClient repositoryClient;

  /**
   * Receives the asset attributes after ingest; set by injectDependencies, and
   * setFirewallMigrationFacade may replace it afterwards.
   */
  private FirewallMigrationFacade firewallMigrationFacade;

  /**
   * Null until setup runs; every storage, transaction and content call in this class dereferences
   * it.
   */
  private Repository repository;

  /**
   * Decides in ingestContent whether content is streamed or hard linked.
   */
  private IngestMethod ingestMethod;

  @Inject
  public void injectDependencies(
      final RepositoryClient repositoryClient,
      final FirewallMigrationFacade firewallMigrationFacade)
  {
    // checkNotNull makes a missing dependency fail at injection with a NullPointerException, not
    // in the middle of a change.
    this.repositoryClient = checkNotNull(repositoryClient);
    this.firewallMigrationFacade = checkNotNull(firewallMigrationFacade);
  }

  /**
   * Lets a subclass swap the facade after injection; null is rejected just as at injection.
   */
  protected void setFirewallMigrationFacade(final FirewallMigrationFacade firewallMigrationFacade) {
    this.firewallMigrationFacade = checkNotNull(firewallMigrationFacade);
  }

  /**
   * Must run before processChange, since ingest, delete and getTempBlob all read these two fields.
   */
  public void setup(final Repository repository, final IngestMethod ingestMethod) {
    this.repository = checkNotNull(repository);
    this.ingestMethod = checkNotNull(ingestMethod);
  }

  protected Repository getRepository() {
    return repository;
  }

  protected IngestMethod getIngestMethod() {
    return ingestMethod;
  }

  public void processChange(final ChangeEntryXO change) throws Exception {
    // The action is compared by exact, case-sensitive equality, so "delete" or a null action goes
    // to ingest, not to delete.
    if ("DELETE".equals(change.getChange().getAction())) {
      delete(change);
    }
    else {
      ingestContent(change);
    }
  }

  protected void ingestContent(final ChangeEntryXO change) throws IOException {
    // Metadata is recorded and the transaction has ended before any content is fetched; an
    // IOException here stops the change before the content and firewall steps.
    inStorageTx(() -> {
      StorageTx tx = UnitOfWork.currentTx();
      Asset asset = recordMetadata(tx, change);
      // A null asset is simply not saved; the content and firewall steps below still run.
      if (asset != null) {
        tx.saveAsset(asset);
      }
      return null;
    });
    // Any method other than DOWNLOAD, such as HARD_LINK, takes the hard-link path.
    if (ingestMethod == IngestMethod.DOWNLOAD) {
      streamContent(change);
    }
    else {
      hardLinkContent(change);
    }
    // The facade gets a function of a transaction, so it can look up the ingested asset itself;
    // the checked IOException is wrapped because the function cannot throw it.
    firewallMigrationFacade.maybeRecordAssetAttributes(repository, change, tx -> {
      try {
        return getIngestedContent(tx, change);
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
  }

  /**
   * The path of the changed item, logged as each change is processed.
   */
  public String calculatePath(final ChangeEntryXO change) {
    return change.getChange().getPath();
  }

  /**
   * A null result means no asset is saved for the change.
   */
  @Nullable
  protected abstract Asset recordMetadata(StorageTx tx, ChangeEntryXO change) throws IOException;

  protected abstract void delete(ChangeEntryXO change) throws IOException;

  protected abstract void streamContent(ChangeEntryXO change) throws IOException;

  protected abstract void hardLinkContent(ChangeEntryXO change) throws IOException;

  /**
   * May return null; the facade's callback then receives null.
   */
  @Nullable
  protected abstract Asset getIngestedContent(StorageTx tx, ChangeEntryXO change) throws IOException;

  /**
   * The hashes every temp blob from getTempBlob computes while copying its content.
   */
  public abstract List<HashAlgorithm> getRequiredHashAlgorithms();

  protected String getItemPath(final ChangeEntryXO change) {
    String path = change.getChange().getPath();
    // Only one leading slash is removed: "/org/a.jar" becomes "org/a.jar" and "//x" becomes "/x";
    // getTempBlob sends this form to the client.
    return path.startsWith("/") ? path.substring(1) : path;
  }

  protected String getAssetName(final ChangeEntryXO change) {
    return change.getChange().getAsset().getName();
  }

  protected String getContentType(final ChangeEntryXO change) {
    return change.getChange().getAsset().getContentType();
  }

  protected long getSize(final ChangeEntryXO change) {
    return change.getChange().getAsset().getSize();
  }

  protected Map<HashAlgorithm, HashCode> getHashCodes(final ChangeEntryXO change) {
    // Keeps the change's hash order; a change with a SHA1, an MD5 and a third hash name yields two
    // entries, and Guava's HashCode.fromString throws IllegalArgumentException on text that is not
    // even-length hex.
    Map<HashAlgorithm, HashCode> hashes = new LinkedHashMap<>();
    change.getChange().getAsset().getHashes().forEach((name, value) -> {
      if (HASH_ALGORITHMS.containsKey(name)) {
        hashes.put(HASH_ALGORITHMS.get(name), HashCode.fromString(value));
      }
    });
    return hashes;
  }

  protected Path getStoragePath(final ChangeEntryXO change) {
    // The stored path string is used as given, so a relative path stays relative.
    return Path.of(change.getChange().getAsset().getStoragePath());
  }

  @Nullable
  protected DateTime getLastUpdated(final ChangeEntryXO change) {
    String lastUpdated = change.getChange().getAsset().getLastUpdated();
    // An absent value gives null; otherwise the text is parsed as ISO-8601 by Joda, and
    // unparseable text throws IllegalArgumentException.
    return lastUpdated == null ? null : DateTime.parse(lastUpdated);
  }

  /**
   * When the item was first stored, from its "storageItem-created" attribute (epoch millis or ISO-8601).
   */
  @Nullable
  protected DateTime getLastUploaded(final ChangeEntryXO change) {
    Object created = change.getChange().getAsset().attributes().child("core").get("storageItem-created");
    // A Number is read as epoch milliseconds, so 0 gives the epoch instant; any other non-null
    // value goes through toString and ISO-8601 parsing.
    return created instanceof Number millis ? new DateTime(millis.longValue())
        : created == null ? null : DateTime.parse(created.toString());
  }

  /**
   * Downloads the item's content from the agent, hashed with the required algorithms; null when the agent has
   * none.
   */
  @Nullable
  protected TempBlob getTempBlob(final ChangeEntryXO change) throws IOException {
    // The whole item is held in memory as a byte array before the blob is written.
    byte[] content = repositoryClient.getContent(repository.getName(), getItemPath(change));
    if (content == null) {
      return null;
    }
    // The blob hashes the bytes with getRequiredHashAlgorithms as it copies them.
    return repository.facet(StorageFacet.class)
        .createTempBlob(new ByteArrayInputStream(content), getRequiredHashAlgorithms());
  }

  /**
   * Runs the work in a storage transaction of the repository; an IOException leaves as it is.
   */
  protected <T> T inStorageTx(final Callable<T> work) throws IOException {
    try {
      // Inside work, UnitOfWork.currentTx() returns this transaction, which is how ingestContent's
      // lambda gets its StorageTx.
      return Transactional.operation.withDb(repository.facet(StorageFacet.class).txSupplier()).call(work);
    }
    catch (UncheckedIOException e) {
      // Work that wraps an IOException in UncheckedIOException has the original IOException
      // rethrown here, so callers see the checked type.
      throw e.getCause();
    }
  }
}
