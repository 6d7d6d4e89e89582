// Stand-in for the repository host: listeners and resources bound to the current transaction.
package org.alfresco.repo.transaction;

import stubs.repo.tx.Txn;
import stubs.repo.tx.TxnManager;

public final class AlfrescoTransactionSupport {

    private AlfrescoTransactionSupport() {
    }

    public static void bindListener(TransactionListener listener) {
        TxnManager.requireCurrent().bindListener(listener);
    }

    public static void bindResource(Object key, Object resource) {
        Txn txn = TxnManager.getBound();
        if (txn == null) {
            throw new IllegalStateException("No transaction is active");
        }
        txn.getResources().put(key, resource);
    }

    @SuppressWarnings("unchecked")
    public static <R> R getResource(Object key) {
        Txn txn = TxnManager.getBound();
        return txn == null ? null : (R) txn.getResources().get(key);
    }

    public static void unbindResource(Object key) {
        Txn txn = TxnManager.getBound();
        if (txn != null) {
            txn.getResources().remove(key);
        }
    }

    public static String getTransactionId() {
        Txn txn = TxnManager.getCurrent();
        return txn == null ? null : txn.getId();
    }
}
