// Stand-in for the host's unit of work: the storage transaction open on this thread.
package org.sonatype.nexus.transaction;

import org.sonatype.nexus.repository.storage.StorageTx;

import static com.google.common.base.Preconditions.checkState;

public final class UnitOfWork
{
  static final ThreadLocal<StorageTx> CURRENT = new ThreadLocal<>();

  private UnitOfWork() {
  }

  public static StorageTx currentTx() {
    StorageTx tx = CURRENT.get();
    checkState(tx != null, "No transaction");
    return tx;
  }
}
