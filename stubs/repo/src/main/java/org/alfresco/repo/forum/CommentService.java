// Stand-in for the repository host: the comment service.
package org.alfresco.repo.forum;

import org.alfresco.query.PagingRequest;
import org.alfresco.query.PagingResults;
import org.alfresco.service.cmr.repository.NodeRef;

public interface CommentService {

    PagingResults<NodeRef> listComments(NodeRef discussableNode, PagingRequest paging);
}
