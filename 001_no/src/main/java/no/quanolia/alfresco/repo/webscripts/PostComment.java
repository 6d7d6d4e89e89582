/*
 * Adds a comment to the node named by the URL template variables, using LyseCommentService.
 * executeImpl builds the NodeRef from store_type, store_id and id, and takes the restriction
 * parameter, defaulting to EXTERNAL. It reads the JSON body into a Comment with Gson and passes a
 * PostCommentParameter to postCommentWithHeader. The model always carries the same fixed reply
 * string. afterPropertiesSet checks that four injected services are present before the script is
 * used.
 */
package no.quanolia.alfresco.repo.webscripts;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.service.LyseCommentService;
import no.quanolia.alfresco.repo.service.PostCommentParameter;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class PostComment extends DeclarativeWebScript implements InitializingBean{
	private static final Logger logger = Logger.getLogger(PostComment.class);
	private LyseCommentService lyseCommentService;
	private SiteService siteService;
	private AuthorityService authorityService;
	private ProjectService projectService;
	
	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req,
			Status status, Cache cache) {
		// Only one entry is ever put into this model.
		Map<String, Object> model = new HashMap<String, Object>(7, 1.0f);
		
		// extract template variables
		Map<String, String> templateArgs = req.getServiceMatch().getTemplateVars();
		String storeType = templateArgs.get("store_type");
		String storeId = templateArgs.get("store_id");
		String nodeId = templateArgs.get("id");
		
		// create NodeRef
		NodeRef nodeRef = new NodeRef(new StoreRef(storeType + "://" + storeId), nodeId);
		
		// extract comment visibility
		String commentVisibility = req.getParameter("restriction");
		// A missing or blank restriction falls back to EXTERNAL's string form. Any other value is
		// passed through unchanged.
		if (StringUtils.isBlank(commentVisibility)) {
			commentVisibility = CommentRestriction.EXTERNAL.toString();
		}
		
		String payload = null;
		Gson gson = new Gson();
		try {
			payload = req.getContent().getContent();
			Comment comment = gson.fromJson(payload, Comment.class);
			// A body whose JSON has no content value posts nothing, and the request still gets the
			// normal reply.
			if (comment.getContent() != null) {
				PostCommentParameter postCommentParameter = new PostCommentParameter(nodeRef, null, comment.getContent(), commentVisibility, null);
				this.lyseCommentService.postCommentWithHeader(postCommentParameter);
			}
		} catch (IOException e) {
			logger.error("An error occurred when posting a comment", e);
		}
		
		// The reply is a fixed string under "json" and does not say whether a comment was actually
		// stored.
		model.put("json", "{'response' : 'ok'}");
		return model;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(lyseCommentService, "You have to provide an instance of LyseCommentService");
		Assert.notNull(siteService);
		Assert.notNull(projectService);
		Assert.notNull(authorityService);
	}

	public void setLyseCommentService(LyseCommentService lyseCommentService) {
		this.lyseCommentService = lyseCommentService;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}
	
	public void setAuthorityService(AuthorityService authorityService) {
		this.authorityService = authorityService;
	}
	
	public void setProjectService(ProjectService projectService){
		this.projectService = projectService;
	}

}
