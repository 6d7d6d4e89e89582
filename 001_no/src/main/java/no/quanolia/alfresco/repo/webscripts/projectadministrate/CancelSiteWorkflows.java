/*
 * Cancels every active workflow instance tied to the sub-projects of a project site, on behalf of
 * a caller who administers that project. The shortName template variable names the project. Before
 * any change it must be non-empty, name an existing site and pass the administrator check, or the
 * request ends with a 404 or 403. The cancellation runs as the system user, so task queries are
 * not limited by the caller's own permissions. The returned model is an empty map.
 */
package no.quanolia.alfresco.repo.webscripts.projectadministrate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class CancelSiteWorkflows extends DeclarativeWebScript implements InitializingBean {

	protected WorkflowService workflowService;
	protected SiteService  siteService;
	protected NodeService nodeService;
	protected ProjectService projectService;

	protected Map<String, Object> executeImpl(WebScriptRequest req,
			Status status, Cache cache) {
		Map<String, Object> result = new HashMap<String, Object>();

		Map<String, String> templateArgs = req.getServiceMatch()
		.getTemplateVars();
		
		String shortname = templateArgs.get("shortName");
		
		if(StringUtils.isEmpty(shortname)) {
			throw new WebScriptException(HttpServletResponse.SC_NOT_FOUND, "Project not found!");
		}
		
		SiteInfo project = siteService.getSite(shortname);
		
		if(project == null) {
			throw new WebScriptException(HttpServletResponse.SC_NOT_FOUND, "Project not found!");
		}
		
		// The real caller is read here, before switching to system, so the administrator check is
		// made against that user and not the system account.
		String user = AuthenticationUtil.getFullyAuthenticatedUser();
		
		if(!projectService.isProjectAdministrator(user, project)) {
			throw new WebScriptException(HttpServletResponse.SC_FORBIDDEN, "Permission denied!");
		}
		


		// Everything inside this block runs with system rights. An exception thrown from a query
		// or cancel call propagates out of runAsSystem and ends the request.
		AuthenticationUtil.runAsSystem(new RunAsWork<Void>() {

			public Void doWork() throws Exception {

				@SuppressWarnings("unused")
				SiteInfo si = siteService.getSite(shortname);
				

				// The sub-project short names drive the loop. An empty set means no query is made
				// and nothing is cancelled.
				Set<String> subProjects = projectService.getSubProjects(shortname);

				Map<QName, Object> taskCustomProp = null;
				for(String subProject : subProjects) {
					String siteShortName = siteService.getSite(subProject).getShortName();

					if (!StringUtils.isEmpty(siteShortName)) {
						
						SiteInfo subsi = siteService.getSite(siteShortName);
						
						if(subsi != null) {

							// Tasks are matched on the custom site property being equal to the
							// sub-project's short name. A fresh map is built for each sub-project,
							// so one sub-project's criteria never carry over to the next.
							taskCustomProp = new HashMap<QName, Object>();
							taskCustomProp.put(LyseWorkflowModel.SITE, siteShortName);
							
							WorkflowTaskQuery query = new WorkflowTaskQuery();
							query.setTaskCustomProps(taskCustomProp);
							
							List<WorkflowTask> tasks =  workflowService.queryTasks(query, false);
							
							// One instance usually owns several tasks, so this set records the
							// instance ids already cancelled for this sub-project. Example: three
							// tasks on instance A and one on instance B give exactly two
							// cancelWorkflow calls.
							Set<String> cancelledInstances = new HashSet<String>();
							for(WorkflowTask task : tasks) {
								// Finished instances are skipped by isActive. The add call returns
								// false for an id seen before, and the short-circuit then keeps
								// the same instance from being cancelled twice.
								if(task.getPath().getInstance().isActive() && cancelledInstances.add(task.getPath().getInstance().getId())) {
									workflowService.cancelWorkflow(task.getPath().getInstance().getId());
								}
							}
						}
						
					}
				}

				return null;
			}
		});

		return result;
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


	public void setWorkflowService(WorkflowService workflowService) {
		this.workflowService = workflowService;
	}


	/**
	 * Spring calls this after the setters have run, so a dependency left unset fails bean creation
	 * here rather than on the first request.
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(projectService,"projectService is null");
		Assert.notNull(nodeService,"nodeService is null");
		Assert.notNull(siteService,"siteService is null");
		Assert.notNull(workflowService, "workflowService is null");
	}


}
