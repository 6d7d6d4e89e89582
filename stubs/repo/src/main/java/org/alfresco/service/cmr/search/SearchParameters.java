// Stand-in for the repository host: what to search for and where.
package org.alfresco.service.cmr.search;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.service.cmr.repository.StoreRef;

public class SearchParameters
{
    public enum Operator
    {
        OR, AND
    }

    private final List<StoreRef> stores = new ArrayList<StoreRef>();
    private String language;
    private String query;
    private int maxItems = -1;
    private int limit = -1;
    private Operator defaultOperator = Operator.OR;
    private QueryConsistency queryConsistency = QueryConsistency.DEFAULT;

    public void addStore(StoreRef store)
    {
        stores.add(store);
    }

    public List<StoreRef> getStores()
    {
        return stores;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    public String getQuery()
    {
        return query;
    }

    public void setMaxItems(int maxItems)
    {
        this.maxItems = maxItems;
    }

    public int getMaxItems()
    {
        return maxItems;
    }

    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    public int getLimit()
    {
        return limit;
    }

    public void setDefaultOperator(Operator defaultOperator)
    {
        this.defaultOperator = defaultOperator;
    }

    public Operator getDefaultOperator()
    {
        return defaultOperator;
    }

    public void setQueryConsistency(QueryConsistency queryConsistency)
    {
        this.queryConsistency = queryConsistency;
    }

    public QueryConsistency getQueryConsistency()
    {
        return queryConsistency;
    }
}
