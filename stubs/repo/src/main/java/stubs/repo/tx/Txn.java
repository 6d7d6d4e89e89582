// Stand-in for the repository host: one transaction: resources, listeners, commit-time work and an undo log.
package stubs.repo.tx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.alfresco.repo.transaction.TransactionListener;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Txn implements UserTransaction {

    private static final Log LOGGER = LogFactory.getLog(Txn.class);

    private final String id = UUID.randomUUID().toString();
    private final boolean readOnly;
    private final Map<Object, Object> resources = new HashMap<Object, Object>();
    private final List<TransactionListener> listeners = new ArrayList<TransactionListener>();
    private final Map<Object, Runnable> commitQueue = new LinkedHashMap<Object, Runnable>();
    private final Set<Object> firstEvents = new HashSet<Object>();
    private final Map<Object, Runnable> undoLog = new LinkedHashMap<Object, Runnable>();
    private int status = Status.STATUS_ACTIVE;

    Txn(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getId() {
        return id;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /** True until the transaction has committed or rolled back. */
    public boolean isActive() {
        return status == Status.STATUS_ACTIVE || status == Status.STATUS_MARKED_ROLLBACK
                || status == Status.STATUS_PREPARING;
    }

    public Map<Object, Object> getResources() {
        return resources;
    }

    public void bindListener(TransactionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Work run before commit, in insertion order; a key queued again keeps its place. */
    public Map<Object, Runnable> getCommitQueue() {
        return commitQueue;
    }

    /** Keys of events already seen in this transaction. */
    public Set<Object> getFirstEvents() {
        return firstEvents;
    }

    /** Records how to restore the state under the key; only the first record per key is kept. */
    public void recordUndo(Object key, Runnable undo) {
        if (!undoLog.containsKey(key)) {
            undoLog.put(key, undo);
        }
    }

    public boolean hasUndo(Object key) {
        return undoLog.containsKey(key);
    }

    void doCommit() {
        status = Status.STATUS_PREPARING;
        int notified = 0;
        while (true) {
            if (!commitQueue.isEmpty()) {
                Iterator<Map.Entry<Object, Runnable>> it = commitQueue.entrySet().iterator();
                Runnable call = it.next().getValue();
                it.remove();
                call.run();
            } else if (notified < listeners.size()) {
                listeners.get(notified++).beforeCommit(readOnly);
            } else {
                break;
            }
        }
        for (TransactionListener listener : new ArrayList<TransactionListener>(listeners)) {
            listener.beforeCompletion();
        }
        status = Status.STATUS_COMMITTED;
        undoLog.clear();
        for (TransactionListener listener : new ArrayList<TransactionListener>(listeners)) {
            try {
                listener.afterCommit();
            } catch (RuntimeException e) {
                LOGGER.error("After-commit listener failed", e);
            }
        }
    }

    void doRollback() {
        status = Status.STATUS_ROLLING_BACK;
        commitQueue.clear();
        List<Runnable> undos = new ArrayList<Runnable>(undoLog.values());
        undoLog.clear();
        for (int i = undos.size() - 1; i >= 0; i--) {
            undos.get(i).run();
        }
        status = Status.STATUS_ROLLEDBACK;
        for (TransactionListener listener : new ArrayList<TransactionListener>(listeners)) {
            try {
                listener.afterRollback();
            } catch (RuntimeException e) {
                LOGGER.error("After-rollback listener failed", e);
            }
        }
    }

    boolean isRollbackOnly() {
        return status == Status.STATUS_MARKED_ROLLBACK;
    }

    @Override
    public void begin() {
        // Unlike JTA's begin, which starts a new transaction, this always throws; TxnManager
        // creates and binds each Txn itself.
        throw new IllegalStateException("The transaction is begun by the transaction helper");
    }

    @Override
    public void commit() throws IllegalStateException {
        // Unlike JTA's commit, which commits at once, this always throws; TxnManager calls
        // doCommit when the work returns normally.
        throw new IllegalStateException("The transaction is committed by the transaction helper");
    }

    @Override
    public void rollback() throws IllegalStateException {
        // Unlike JTA's rollback, which ends the transaction at once, this only marks it
        // rollback-only. TxnManager then skips doCommit and runs doRollback when the work returns.
        setRollbackOnly();
    }

    @Override
    public void setRollbackOnly() {
        if (isActive()) {
            status = Status.STATUS_MARKED_ROLLBACK;
        }
    }

    @Override
    public int getStatus() {
        return status;
    }

    /**
     * The timeout is ignored here, while JTA applies it to transactions begun afterwards.
     */
    @Override
    public void setTransactionTimeout(int seconds) {
    }
}
