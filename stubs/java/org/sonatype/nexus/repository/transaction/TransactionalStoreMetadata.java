// Stand-in for the host's transactional entry point for metadata writes.
package org.sonatype.nexus.repository.transaction;

import org.sonatype.nexus.transaction.Operations;

public final class TransactionalStoreMetadata
{
  public static final Operations operation = new Operations(null);

  private TransactionalStoreMetadata() {
  }
}
