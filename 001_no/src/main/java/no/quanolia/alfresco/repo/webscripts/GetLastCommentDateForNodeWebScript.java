/*
 * Returns the date of the latest comment on one node, given as the nodeRef request parameter. The
 * lookup is delegated to LyseCommentService, and the result goes into the model under
 * "lastComment".
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.service.LyseCommentService;

import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.commons.lang.StringUtils;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class GetLastCommentDateForNodeWebScript extends DeclarativeWebScript{

	private LyseCommentService lyseCommentService;
	
	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
		
		HashMap<String, Object> result = new HashMap<String,Object>();
        String nodeRefString = req.getParameter("nodeRef");
        
		// A missing or empty parameter, or the literal text "null" sent by a client, yields a
		// "lastComment" entry set to null rather than an error.
		if(StringUtils.isEmpty(nodeRefString) || "null".equals(nodeRefString)){
			result.put("lastComment", null);
			return result;
		}
		
		NodeRef nodeRef = new NodeRef(nodeRefString);
		// The date comes straight from the comment service and is placed in the model as returned.
		Date lastCommentDate = lyseCommentService.getLastCommentDateOnNode(nodeRef);
		result.put("lastComment", lastCommentDate);
		return result;
	}

	/**
	 * @param lyseCommentService the lyseCommentService to set
	 */
	public void setLyseCommentService(LyseCommentService lyseCommentService) {
		this.lyseCommentService = lyseCommentService;
	}
}
