// Stand-in for the repository host: hands out transaction helpers.
package org.alfresco.service.transaction;

import org.alfresco.repo.transaction.RetryingTransactionHelper;

public interface TransactionService {

    RetryingTransactionHelper getRetryingTransactionHelper();
}
