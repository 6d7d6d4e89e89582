/*
 * Counts the comments on a node and on every node beneath it. The node comes from the nodeRef
 * request parameter, and the total is returned under "commentCount". The recursion sums each
 * node's comment-count property.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.model.ForumModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.commons.lang.StringUtils;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class GetNumberOfCommentsWebScript extends DeclarativeWebScript {

	private NodeService nodeService;
	
	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
		
		HashMap<String, Object> result = new HashMap<String,Object>();
        String nodeRefString = req.getParameter("nodeRef");
        
		// An empty parameter, or the literal text "null", gives a null count instead of zero.
		if(StringUtils.isEmpty(nodeRefString) || "null".equals(nodeRefString)){
			result.put("commentCount", null);
			return result;
		}
		
		NodeRef nodeRef = new NodeRef(nodeRefString);
		result.put("commentCount", getChildrenCommentCount(nodeRef));
		return result;
	}

	/**
	 * This visits every child association depth-first, so the cost grows with the size of the
	 * subtree. For example, a node with count 2 and one child with count 3 gives 5.
	 */
	private int getChildrenCommentCount(NodeRef nodeRef) {
		int count = 0;
		Object commentcount = nodeService.getProperty(nodeRef, ForumModel.PROP_COMMENT_COUNT);
		
		// Nodes without the comment-count property add nothing but are still descended into.
		if(commentcount!= null){
			int commentCountInt = ((Integer)nodeService.getProperty(nodeRef, ForumModel.PROP_COMMENT_COUNT)).intValue();
			count += commentCountInt;
		}
		
		List<ChildAssociationRef> children = nodeService.getChildAssocs(nodeRef);
		
		for(ChildAssociationRef child : children){
			count += getChildrenCommentCount(child.getChildRef());
		}
		
		return count;
	}
	
	/**
	 * @param nodeService the nodeService to set
	 */
	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}
}
