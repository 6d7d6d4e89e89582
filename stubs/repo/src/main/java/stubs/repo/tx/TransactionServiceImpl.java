// Stand-in for the repository host: the transaction service.
package stubs.repo.tx;

import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.transaction.TransactionService;

public class TransactionServiceImpl implements TransactionService {

    @Override
    public RetryingTransactionHelper getRetryingTransactionHelper() {
        return new RetryingTransactionHelper();
    }
}
