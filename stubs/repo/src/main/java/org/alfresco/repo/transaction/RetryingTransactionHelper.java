// Stand-in for the repository host: runs work in a transaction (joined or new).
package org.alfresco.repo.transaction;

import javax.transaction.UserTransaction;

import stubs.repo.tx.TxnManager;

public class RetryingTransactionHelper {

    /** The work of a transaction. */
    public interface RetryingTransactionCallback<Result> {
        Result execute() throws Throwable;
    }

    private boolean forceWritable;

    public static UserTransaction getActiveUserTransaction() {
        return TxnManager.getCurrent();
    }

    public void setForceWritable(boolean forceWritable) {
        this.forceWritable = forceWritable;
    }

    public <R> R doInTransaction(RetryingTransactionCallback<R> cb) {
        return doInTransaction(cb, false, false);
    }

    public <R> R doInTransaction(RetryingTransactionCallback<R> cb, boolean readOnly) {
        return doInTransaction(cb, readOnly, false);
    }

    /** Joins the current transaction unless there is none or requiresNew is set. */
    public <R> R doInTransaction(RetryingTransactionCallback<R> cb, boolean readOnly, boolean requiresNew) {
        // Runs once, unlike the real helper, which retries on retryable failures.
        return TxnManager.doInTransaction(cb::execute, readOnly && !forceWritable, requiresNew);
    }
}
