// Stand-in for the host's transactional operations: runs work with a storage transaction open
// on this thread (the in-memory store has no rollback). Checked exceptions leave wrapped.
package org.sonatype.nexus.transaction;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.sonatype.nexus.repository.storage.StorageTx;

public class Operations
{
  private final Supplier<StorageTx> db;

  public Operations(final Supplier<StorageTx> db) {
    this.db = db;
  }

  public Operations withDb(final Supplier<StorageTx> txSupplier) {
    return new Operations(txSupplier);
  }

  public <T> T call(final Callable<T> work) {
    StorageTx outer = UnitOfWork.CURRENT.get();
    UnitOfWork.CURRENT.set(outer != null ? outer : db.get());
    try {
      return work.call();
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    finally {
      UnitOfWork.CURRENT.set(outer);
    }
  }

  public void run(final Runnable work) {
    call(() -> {
      work.run();
      return null;
    });
  }
}
