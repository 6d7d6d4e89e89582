// Stand-in for the repository host: one page cut out of a list that is already filtered and sorted.
package stubs.repo.security;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.query.PagingRequest;
import org.alfresco.query.PagingResults;
import org.alfresco.util.Pair;

public class ListPagingResults<R> implements PagingResults<R>
{
    private final List<R> page;
    private final boolean hasMore;
    private final int total;

    private ListPagingResults(List<R> page, boolean hasMore, int total)
    {
        this.page = page;
        this.hasMore = hasMore;
        this.total = total;
    }

    public static <R> ListPagingResults<R> page(List<R> all, PagingRequest pagingRequest)
    {
        int skip = pagingRequest == null ? 0 : Math.max(0, pagingRequest.getSkipCount());
        int max = pagingRequest == null || pagingRequest.getMaxItems() <= 0 ? Integer.MAX_VALUE
                : pagingRequest.getMaxItems();
        int from = Math.min(skip, all.size());
        int to = (int) Math.min((long) from + max, all.size());
        return new ListPagingResults<R>(new ArrayList<R>(all.subList(from, to)), to < all.size(), all.size());
    }

    public List<R> getPage()
    {
        return page;
    }

    public boolean hasMoreItems()
    {
        return hasMore;
    }

    public Pair<Integer, Integer> getTotalResultCount()
    {
        return new Pair<Integer, Integer>(total, total);
    }

    public String getQueryExecutionId()
    {
        return null;
    }
}
