/*
 * Posts a reply to an existing comment node named in the URL and returns an empty model. The node
 * ref comes from the store_type, store_id and id template variables. The reply text comes from a
 * JSON body that Gson maps onto CommentReplyPostBean. The caller must be a member of the comment's
 * site, or, when the comment is outside any site, hold read permission on it. The reply is then
 * created by LyseCommentService under the system account; otherwise AccessDeniedException is
 * thrown.
 */
package no.quanolia.alfresco.repo.webscripts.document;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;
import no.quanolia.alfresco.repo.bean.CommentReplyPostBean;
import no.quanolia.alfresco.repo.service.LyseCommentService;
import no.quanolia.alfresco.repo.service.PostCommentParameter;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.permissions.AccessDeniedException;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.surf.util.Content;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class CommentReplyPostWebScript extends DeclarativeWebScript implements InitializingBean {
	/**
	 * Collaborators are injected through the setters below and checked for null in
	 * afterPropertiesSet.
	 */
	private LyseCommentService lyseCommentService;
	private NodeService nodeService;
	private SiteService siteService;

	private ContentService contentService;
	private AuthorityService authorityService;
	private PersonService personService;
	private PermissionService permissionService;
	private static Log logger = LogFactory.getLog(CommentReplyPostWebScript.class);

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req,
			Status status, Cache cache) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		final NodeRef commentNodeRef = parseRequestForNodeRef(req);
		Content content = req.getContent();
		CommentReplyPostBean commentResponseDataObject = null;
		
		try {
			String jsonString = content.getContent();
			if (logger.isDebugEnabled()) {
				logger.debug("jsonString: " + jsonString);
			}
			// Gson fills the bean's fields from same-named JSON members; the TypeToken supplies
			// the target type.
			Gson gson = new Gson();
			Type commentResponsePostType = new TypeToken<CommentReplyPostBean>() {
			}.getType();
			commentResponseDataObject = gson.fromJson(jsonString,
					commentResponsePostType);
		} catch (IOException e) {
			logger.error(e, e);
		}
		
		// The fully authenticated user is the real caller, not a run-as identity, so membership
		// and permission are judged for whoever sent the request.
		String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();
		SiteInfo site = siteService.getSite(commentNodeRef);
		// If site is set then member, otherwise any user who can read the comment can reply to it.
		if ((site != null && siteService.isMember(site.getShortName(), currentUser))
				|| (site == null && permissionService.hasPermission(commentNodeRef, PermissionService.READ) == AccessStatus.ALLOWED)) {
			// User is allowed to create and reply on comments
			final String commentContent = commentResponseDataObject.getContent();
			// Running as system means creating the reply does not depend on the caller's own
			// rights under the comment node; access was already decided by the check above. The
			// reply is posted with the EXTERNAL restriction and null for the first and last
			// parameters.
			final NodeRef commentReplyNodeRef = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<NodeRef>() {
				public NodeRef doWork() throws Exception {
					NodeRef commentReplyNodeRef = lyseCommentService.postComment(new PostCommentParameter(null, commentNodeRef, commentContent, CommentRestriction.EXTERNAL.toString(), null));
					return commentReplyNodeRef;
			    }  
			});

			if (logger.isDebugEnabled()) {
				logger.debug("Comment response: " + commentResponseDataObject.getContent());
				logger.debug("Comment noderef: " + commentNodeRef.toString());
				logger.debug("Comment reply nodeRef: " + commentReplyNodeRef);
			}
		} else {
			// A denied caller gets no reply, and the exception propagates out of executeImpl.
			throw new AccessDeniedException("svk.exception.not-allowed-to-reply");
		}
		// The model stays empty on success, so nothing about the new reply reaches the template.
		return result;
	}

	private NodeRef parseRequestForNodeRef(WebScriptRequest req) {
		Map<String, String> templateVars = req.getServiceMatch()
				.getTemplateVars();
		String storeType = templateVars.get("store_type");
		String storeId = templateVars.get("store_id");
		String nodeId = templateVars.get("id");
		StoreRef storeRef = new StoreRef(storeType, storeId);
		return new NodeRef(storeRef, nodeId);
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setContentService(ContentService contentService) {
		this.contentService = contentService;
	}

	public void setAuthorityService(AuthorityService authorityService) {
		this.authorityService = authorityService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	public void setPermissionService(PermissionService permissionService) {
		this.permissionService = permissionService;
	}

	/**
	 * Spring calls this after injection; each Assert.notNull throws IllegalArgumentException when
	 * one of the seven collaborators is missing.
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(lyseCommentService);
		Assert.notNull(nodeService);
		Assert.notNull(siteService);
		Assert.notNull(contentService);
		Assert.notNull(authorityService);
		Assert.notNull(personService);
		Assert.notNull(permissionService);

	}

	public void setLyseCommentService(LyseCommentService lyseCommentService) {
		this.lyseCommentService = lyseCommentService;
	}

}
