/*
 * Routes each node given to onCreateNode into ProjectService.initiateProjectSite, with
 * auditable-aspect behaviour switched off for the duration of that call.
 */
package no.quanolia.alfresco.repo.policy;

import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * Initiates a project site through the {@link ProjectService} when a site node is created.
 */
public class HandleProjectPolicy extends AbstractPolicy implements NodeServicePolicies.OnCreateNodePolicy,
		InitializingBean {
	private static final Logger logger = Logger.getLogger(HandleProjectPolicy.class);
	private ProjectService projectService;
	private static boolean isInitialized = false;

	@Override
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
		if (!isInitialized) {
			isInitialized = true;
		}
	}

	@Override
	public void onCreateNode(ChildAssociationRef childAssocRef) {
		if (logger.isTraceEnabled()) {
			logger.trace(this.getClass().getName() + " begin");
		}

		NodeRef siteNode = childAssocRef.getChildRef();

		// Disabling the auditable behaviour keeps the repository from stamping modifier and
		// modified-date properties on nodes changed by initiateProjectSite; it is switched back on
		// right after, so later changes are audited again.
		behaviourFilter.disableBehaviour(ContentModel.ASPECT_AUDITABLE);
		projectService.initiateProjectSite(siteNode);
		behaviourFilter.enableBehaviour(ContentModel.ASPECT_AUDITABLE);
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

}
