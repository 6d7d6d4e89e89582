// Stand-in for the repository host: callbacks around the end of a transaction.
package org.alfresco.repo.transaction;

public interface TransactionListener {

    void flush();

    void beforeCommit(boolean readOnly);

    void beforeCompletion();

    void afterCommit();

    void afterRollback();
}
