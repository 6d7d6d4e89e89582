// Stand-in for the repository host: a transaction listener that does nothing unless overridden.
package org.alfresco.repo.transaction;

public class TransactionListenerAdapter implements TransactionListener {

    @Override
    public void flush() {
    }

    @Override
    public void beforeCommit(boolean readOnly) {
    }

    @Override
    public void beforeCompletion() {
    }

    @Override
    public void afterCommit() {
    }

    @Override
    public void afterRollback() {
    }
}
