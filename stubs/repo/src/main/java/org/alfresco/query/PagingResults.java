// Stand-in for the repository host: one page of results.
package org.alfresco.query;

import java.util.List;

public interface PagingResults<R> {

    List<R> getPage();
}
