// Stand-in for the repository host: site links.
package org.alfresco.service.cmr.links;

import org.alfresco.query.PagingRequest;
import org.alfresco.query.PagingResults;

public interface LinksService {

    LinkInfo createLink(String siteShortName, String title, String description, String url, boolean internal);

    PagingResults<LinkInfo> listLinks(String siteShortName, PagingRequest paging);
}
