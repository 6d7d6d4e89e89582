// Stand-in for the repository host: a page of a list query.
package org.alfresco.query;

public class PagingRequest {

    private final int skipCount;
    private final int maxItems;

    public PagingRequest(int maxItems) {
        this(0, maxItems);
    }

    /** A first page of maxItems; the query execution id (for paging through a kept result) is not used. */
    public PagingRequest(int maxItems, String queryExecutionId) {
        // The id is dropped, unlike Alfresco, which keeps it for getQueryExecutionId.
        this(0, maxItems);
    }

    public PagingRequest(int skipCount, int maxItems) {
        this.skipCount = skipCount;
        this.maxItems = maxItems;
    }

    public int getSkipCount() {
        return skipCount;
    }

    public int getMaxItems() {
        return maxItems;
    }
}
