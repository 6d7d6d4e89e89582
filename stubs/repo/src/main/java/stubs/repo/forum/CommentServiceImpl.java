// Stand-in for the repository host: lists the comments of a discussed node, newest first.
package stubs.repo.forum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.alfresco.model.ContentModel;
import org.alfresco.model.ForumModel;
import org.alfresco.query.PagingRequest;
import org.alfresco.query.PagingResults;
import org.alfresco.repo.forum.CommentService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.RegexQNamePattern;

import stubs.repo.security.ListPagingResults;

public class CommentServiceImpl implements CommentService {

    /** Comments are the posts of this topic in the node's forum. */
    private static final String COMMENTS_TOPIC = "Comments";

    private NodeService nodeService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    @Override
    public PagingResults<NodeRef> listComments(NodeRef discussableNode, PagingRequest paging) {
        List<NodeRef> comments = new ArrayList<NodeRef>();
        for (ChildAssociationRef forum : nodeService.getChildAssocs(discussableNode, ForumModel.ASSOC_DISCUSSION, RegexQNamePattern.MATCH_ALL)) {
            NodeRef topic = nodeService.getChildByName(forum.getChildRef(), ContentModel.ASSOC_CONTAINS, COMMENTS_TOPIC);
            if (topic != null) {
                for (ChildAssociationRef post : nodeService.getChildAssocs(topic)) {
                    if (ForumModel.TYPE_POST.equals(nodeService.getType(post.getChildRef()))) {
                        comments.add(post.getChildRef());
                    }
                }
            }
        }
        Collections.sort(comments, (a, b) -> created(b).compareTo(created(a)));
        return ListPagingResults.page(comments, paging);
    }

    private Date created(NodeRef node) {
        Date created = (Date) nodeService.getProperty(node, ContentModel.PROP_CREATED);
        return created == null ? new Date(0) : created;
    }
}
