// Stand-in for the repository host: processes a work provider's entries in transactional batches.
package org.alfresco.repo.batch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.apache.commons.logging.Log;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Runs in the calling thread: the thread count is accepted and not used. Each batch runs in one
 * transaction; when a batch fails and transactions are to be split, its entries are retried one
 * transaction each. Failed entries are logged and counted, they do not stop the run.
 */
public class BatchProcessor<T> {

    private final String processName;
    private final RetryingTransactionHelper retryingTransactionHelper;
    private final BatchProcessWorkProvider<T> workProvider;
    private final int batchSize;
    private final Log logger;
    private final int loggingInterval;

    private volatile int totalEstimate;
    private volatile int processed;
    private volatile int successes;
    private volatile int errors;
    private volatile Date startTime;
    private volatile Date endTime;
    private volatile Throwable lastError;

    /**
     * The event publisher is accepted and not used in this stub, whereas Alfresco's BatchProcessor
     * publishes a batch monitor event through it when a run is processed, so that the run can be
     * tracked.
     */
    public BatchProcessor(String processName, RetryingTransactionHelper retryingTransactionHelper,
            BatchProcessWorkProvider<T> workProvider, int workerThreads, int batchSize,
            ApplicationEventPublisher applicationEventPublisher, Log logger, int loggingInterval) {
        this.processName = processName;
        this.retryingTransactionHelper = retryingTransactionHelper;
        this.workProvider = workProvider;
        this.batchSize = Math.max(1, batchSize);
        this.logger = logger;
        this.loggingInterval = Math.max(1, loggingInterval);
    }

    /** Processes all work; returns the number of entries processed without error. */
    public int process(final BatchProcessWorker<T> worker, final boolean splitTxns) {
        startTime = new Date();
        totalEstimate = workProvider.getTotalEstimatedWorkSize();
        log("Starting " + processName + ", about " + totalEstimate + " entries");
        Collection<T> work;
        while (!(work = workProvider.getNextWork()).isEmpty()) {
            List<T> entries = new ArrayList<T>(work);
            for (int from = 0; from < entries.size(); from += batchSize) {
                List<T> batch = entries.subList(from, Math.min(entries.size(), from + batchSize));
                try {
                    runInTransaction(worker, batch);
                    count(batch.size(), batch.size());
                } catch (Throwable e) {
                    if (splitTxns && batch.size() > 1) {
                        for (T entry : batch) {
                            try {
                                runInTransaction(worker, Collections.singletonList(entry));
                                count(1, 1);
                            } catch (Throwable entryError) {
                                fail(worker, entry, entryError);
                                count(1, 0);
                            }
                        }
                    } else {
                        fail(worker, batch.get(0), e);
                        count(batch.size(), 0);
                    }
                }
            }
        }
        endTime = new Date();
        log("Finished " + processName + ": " + successes + " processed, " + errors + " failed");
        return successes;
    }

    private void runInTransaction(final BatchProcessWorker<T> worker, final List<T> batch) {
        retryingTransactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
            @Override
            public Void execute() throws Throwable {
                // Workers run on the caller's thread here, so what they set of the security context is undone after.
                String fullUser = AuthenticationUtil.getFullyAuthenticatedUser();
                String runAsUser = AuthenticationUtil.getRunAsUser();
                worker.beforeProcess();
                try {
                    for (T entry : batch) {
                        worker.process(entry);
                    }
                } finally {
                    worker.afterProcess();
                    AuthenticationUtil.setFullyAuthenticatedUser(fullUser);
                    AuthenticationUtil.setRunAsUser(runAsUser);
                }
                return null;
            }
        }, false, true);
    }

    private void fail(BatchProcessWorker<T> worker, T entry, Throwable e) {
        lastError = e;
        if (logger != null) {
            logger.warn(processName + ": failed at entry " + worker.getIdentifier(entry), e);
        }
    }

    private synchronized void count(int entries, int succeeded) {
        for (int i = 0; i < entries; i++) {
            processed++;
            if (processed % loggingInterval == 0) {
                log(processName + ": " + processed + " entries processed (" + getPercentComplete() + ")");
            }
        }
        successes += succeeded;
        errors += entries - succeeded;
    }

    private void log(String message) {
        if (logger != null && logger.isInfoEnabled()) {
            logger.info(message);
        }
    }

    public String getProcessName() {
        return processName;
    }

    public int getSuccessfullyProcessedEntries() {
        return successes;
    }

    public int getTotalErrors() {
        return errors;
    }

    public String getLastError() {
        return lastError == null ? null : lastError.toString();
    }

    public Date getStartTime() {
        return startTime;
    }

    /** Null while the run is still going. */
    public Date getEndTime() {
        return endTime;
    }

    /** Progress as a percentage text, e.g. "42.0 %". */
    public String getPercentComplete() {
        int total = Math.max(totalEstimate, processed);
        double percent = total == 0 ? (endTime == null ? 0.0 : 100.0) : 100.0 * processed / total;
        return String.format(java.util.Locale.ROOT, "%.1f %%", percent);
    }

    /** Processes one entry; the before/after hooks wrap each transaction. */
    public interface BatchProcessWorker<T> {

        String getIdentifier(T entry);

        void beforeProcess() throws Throwable;

        void process(T entry) throws Throwable;

        void afterProcess() throws Throwable;
    }

    /** A worker with empty hooks and the entry's text as identifier. */
    public abstract static class BatchProcessWorkerAdaptor<T> implements BatchProcessWorker<T> {

        @Override
        public String getIdentifier(T entry) {
            return String.valueOf(entry);
        }

        @Override
        public void beforeProcess() throws Throwable {
        }

        @Override
        public void afterProcess() throws Throwable {
        }
    }
}
