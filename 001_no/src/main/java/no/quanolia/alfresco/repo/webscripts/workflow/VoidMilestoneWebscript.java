/*
 * Voids a batch of milestone datalist items sent as a JSON body with a nodes array of node
 * reference strings and a comment. For each node, the caller must belong to the company
 * representative group of that node's site. Permitted nodes have their workflow cancelled, their
 * status set to voided and the comment posted, all as the system user. Refused nodes are collected
 * and reported with a 401 only after the loop, so permitted nodes in the same request are already
 * voided by then. Any failure while parsing or processing becomes a 400.
 */
package no.quanolia.alfresco.repo.webscripts.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.service.LyseCommentService;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteService;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class VoidMilestoneWebscript extends DeclarativeWebScript implements
		InitializingBean {
	/**
	 * Collaborators injected through the setters; afterPropertiesSet asserts the workflow,
	 * project, site and node services.
	 */
	private NodeService nodeService;
	private ProjectService projectService;
	private SiteService siteService;
	private LyseWorkflowService lyseWorkflowService;
	private LyseCommentService lyseCommentService;

	@Override
	protected Map<String, Object> executeImpl(final WebScriptRequest req,
			final Status status, final Cache cache) {
		// Node references the caller may not void; checked after the loop to decide on a 401.
		final ArrayList<NodeRef> refs = new ArrayList<NodeRef>();
		JSONParser parser = new JSONParser();

		try {
			// A missing or non-JSON body, a missing nodes array or a non-string entry fails here
			// or in the loop, and the catch below turns it into a 400.
			final JSONObject jsonObject = (JSONObject) parser.parse(req.getContent().getContent());
			final JSONArray nodes = (JSONArray) jsonObject.get("nodes");
			final String comment = (String) jsonObject.get("comment");
			
			for (int i = 0; i < nodes.size(); i++) {
				final String nodeString = (String) nodes.get(i);
				final NodeRef nodeRef = new NodeRef(nodeString);
				String siteShortName = siteService.getSite(nodeRef).getShortName();
				// A one-element list holding the company representative group of this node's site;
				// membership in it is the permission check for voiding.
				List<String> allowedGroups = Arrays.asList(new String[]{projectService.getCompanyRepGroup(siteShortName)});

				if (!projectService.isSiteGroupMember(allowedGroups)) {
					refs.add(nodeRef);
					continue;
				}

				// Runs as system so that reading and clearing the workflow id, cancelling the
				// workflow, setting the status and posting the comment do not depend on the
				// caller's own rights. The id is read before the property is cleared so that the
				// workflow can still be cancelled.
				AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
					@Override
					public Void doWork() throws Exception {

					    /* get the current workflow id */
					    final String currentWorkflowId = (String) nodeService.getProperty(nodeRef,
                                LyseDatalistModel.PROP_WORKFLOW_ID);
					    
					    /* set workflow id to NULL */
					    nodeService.setProperty(nodeRef,
					            LyseDatalistModel.PROP_WORKFLOW_ID,
					            null);

					    /* cancel the workflow that was found */
					    if (currentWorkflowId != null) {
					        lyseWorkflowService.cancelWorkflowForDatalistItem(currentWorkflowId);
					    }
					    
                        /* Set milestone status to VOIDED */
                        nodeService.setProperty(nodeRef, 
                                LyseModel.PROP_CIVIL_MILESTONE_STATUS, 
                                LyseModel.CivilMilestoneStatus.VOIDED.getValue());

                        /* Post a comment */
                        lyseCommentService.postVoidComment(nodeRef, comment);

						return null;
					}
				});
			}
		} catch (Exception e) {
			// Wraps every failure in the try as a 400 with the message key error.parsing,
			// including failures from the system work.
			throw new WebScriptException(
					HttpServletResponse.SC_BAD_REQUEST, "error.parsing", e);
		}

		if (!refs.isEmpty()) {
			throw new WebScriptException(
					HttpServletResponse.SC_UNAUTHORIZED,
					"Your not authorized to void this item.");
		}

		return super.executeImpl(req, status, cache);

	}

	public void afterPropertiesSet() throws Exception {
		Assert.notNull(lyseWorkflowService);
		Assert.notNull(projectService);
		Assert.notNull(siteService);
		Assert.notNull(nodeService);		
	}



	public void setLyseWorkflowService(LyseWorkflowService lyseWorkflowService) {
		this.lyseWorkflowService = lyseWorkflowService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setLyseCommentService(LyseCommentService lyseCommentService) {
		this.lyseCommentService = lyseCommentService;
	}
	
}
