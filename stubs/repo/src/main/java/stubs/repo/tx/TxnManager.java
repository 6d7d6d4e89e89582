// Stand-in for the repository host: the transaction bound to the current thread.
package stubs.repo.tx;

public final class TxnManager {

    /** Work done in a transaction. */
    public interface Work<R> {
        R execute() throws Throwable;
    }

    private static final ThreadLocal<Txn> CURRENT = new ThreadLocal<Txn>();

    private TxnManager() {
    }

    /** The active transaction of this thread, or null. */
    public static Txn getCurrent() {
        Txn txn = CURRENT.get();
        return txn != null && txn.isActive() ? txn : null;
    }

    /** The transaction bound to this thread, also while its after-commit listeners run; or null. */
    public static Txn getBound() {
        return CURRENT.get();
    }

    public static Txn requireCurrent() {
        Txn txn = getCurrent();
        if (txn == null) {
            throw new IllegalStateException("No transaction is active");
        }
        return txn;
    }

    /** Joins the active transaction, else runs the work in a new one. */
    public static <R> R inTransaction(Work<R> work) {
        return doInTransaction(work, false, false);
    }

    /**
     * Runs the work in the active transaction, or in a new one when there is none or requiresNew
     * is set. A new transaction runs its commit-time work and listeners when the work returns; an
     * exception rolls it back and is rethrown.
     */
    public static <R> R doInTransaction(Work<R> work, boolean readOnly, boolean requiresNew) {
        if (!requiresNew && getCurrent() != null) {
            return run(work);
        }
        Txn outer = CURRENT.get();
        Txn txn = new Txn(readOnly);
        CURRENT.set(txn);
        try {
            R result;
            try {
                result = run(work);
                if (!txn.isRollbackOnly()) {
                    txn.doCommit();
                }
            } catch (RuntimeException | Error e) {
                if (txn.isActive()) {
                    txn.doRollback();
                }
                throw e;
            }
            if (txn.isActive()) {
                txn.doRollback();
            }
            return result;
        } finally {
            CURRENT.set(outer);
        }
    }

    private static <R> R run(Work<R> work) {
        try {
            return work.execute();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException("Transactional work failed: " + e.getMessage(), e);
        }
    }
}
