package no.quanolia.alfresco.repo.service;

import de.torletix.alfresco.repo.datalist.DatalistIDService;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.alfresco.service.cmr.workflow.WorkflowPath;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.extensions.webscripts.WebScriptException;

/**
 * Starts the project workflows for datalist items: civil punch, RUI, and sharing an item for
 * information or for commenting. Each start copies item properties into the workflow start
 * properties and returns the new workflow path id.
 */
public class LyseWorkflowServiceImpl implements InitializingBean, LyseWorkflowService
{

	private static final Logger LOGGER = Logger.getLogger(LyseWorkflowServiceImpl.class);

	private WorkflowService workflowService;
	private SiteService siteService;
	private NodeService nodeService;
	private ServiceRegistry serviceRegistry;

	private String shareWorkflowDefinitionName;
	private String civilpunchlistWorkflowDefinitionName;
	private String ruiWorkflowDefinitionName;

	@Autowired
	@Qualifier("lyse.projectService")
	private ProjectService projectService;



	/**
	 * Starts the civil punch workflow for a punch datalist item. It marks the item FOR_ACTION,
	 * passes its fields, attachments, site role groups and MC package, and returns the path id.
	 */
	private String startCivilPunchlistWorkflow(NodeRef nodeRef)
	{
		// This check comes before the review status is set, so an item that already has a workflow
		// is not touched.
		checkWorkflowAlreadyStarted(nodeRef);

		// Set the review state
		nodeService.setProperty(
				nodeRef,
				LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS,
				LyseModel.PunchReviewStatus.FOR_ACTION.getValue()
		);

		// Find the workflow definition
		WorkflowDefinition wfDefinition = findWorkflowDefinition(civilpunchlistWorkflowDefinitionName);

		// Create the workflow arguments
		Map<QName, Serializable> workflowProps = new HashMap<QName,Serializable>();

		String siteShortName = siteService.getSiteShortName(nodeRef);
		workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

		Map<QName,Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);

		workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

		workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

		workflowProps.put(LyseModel.PROP_CIVIL_PUNCH_CATEGORY, datalistItemProperties.get(LyseModel.PROP_CIVIL_PUNCH_CATEGORY) );
		workflowProps.put(LyseModel.PROP_CIVIL_PUNCH_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_CIVIL_PUNCH_DESCRIPTION));
		workflowProps.put(LyseModel.PROP_CIVIL_PUNCH_TYPE, datalistItemProperties.get(LyseModel.PROP_CIVIL_PUNCH_TYPE));
		workflowProps.put(LyseModel.PROP_CIVIL_PUNCH_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_CIVIL_PUNCH_DUE_DATE));
		workflowProps.put(LyseModel.PROP_CIVIL_PUNCH_MC_PACKAGE_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_CIVIL_PUNCH_MC_PACKAGE_AS_TEXT));
		workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));

		ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS,nodeList);

		// A fresh, empty package is created for every start. Passing null means it is not tied to
		// an existing container.
		NodeRef workflowPackage = workflowService.createPackage(null);
		workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

		// add groupID

		SiteInfo site = siteService.getSite(nodeRef);

		// Role group names are resolved from the site that holds the item. Both groups go to the
		// workflow for its assignment.
		String companyRepGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyComm");
		String contractorRepGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorComm");
		workflowProps.put(LyseWorkflowModel.COMPANY_GROUP_REP,companyRepGroup);
		workflowProps.put(LyseWorkflowModel.CONTRACTOR_GROUP_REP,contractorRepGroup);

		List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_CIVIL_PUNCH_MC_PACKAGE);

		// Each pass overwrites the same two keys, so with several MC packages only the last one is
		// passed. With none, both keys stay absent.
		for (AssociationRef assRef : targetAssocs)
		{
			NodeRef mcPackage = assRef.getTargetRef();

			// The raw Map cast is needed to put a script node into a map typed for Serializable
			// values. The same key holds a NodeRef elsewhere, so the workflow side must accept
			// this form.
			ActivitiScriptNode scriptNode =  new ActivitiScriptNode(mcPackage,this.serviceRegistry);
			((Map) workflowProps).put(LyseModel.ASSOC_CIVIL_PUNCH_MC_PACKAGE, scriptNode);
			workflowProps.put(LyseWorkflowModel.PROP_CIVIL_PUNCHLIST_MC_PACKAGE, mcPackage);
		}

		// Start the workflow
		WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

		// The path id is stored on the item only after the start returns. A failed start leaves
		// the status set but no workflow id.
		nodeService.setProperty(nodeRef,LyseDatalistModel.PROP_WORKFLOW_ID,wfPath.getId());

		return wfPath.getId();
	}

	/**
	 * Starts the RUI workflow for an HSE item. It marks the item FOR_ACTION, passes its fields,
	 * and fails when no responsible user or group is associated.
	 */
	private String startRuiWorkflow(NodeRef nodeRef)
	{
		// This check comes before the review status is set, so an item that already has a workflow
		// is not touched.
		checkWorkflowAlreadyStarted(nodeRef);

		// Set the review state
		nodeService.setProperty(
				nodeRef,
				LyseModel.PROP_RUI_REVIEW_STATUS,
				LyseModel.RUIReviewStatus.FOR_ACTION.getValue()
		);

		// Find the workflow definition
		WorkflowDefinition wfDefinition = findWorkflowDefinition(ruiWorkflowDefinitionName);

		// Create the workflow arguments
		Map<QName, Serializable> workflowProps = new HashMap<QName,Serializable>();

		Map<QName,Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);

		workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

		workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

		workflowProps.put(LyseModel.PROP_RUI_TYPE, datalistItemProperties.get(LyseModel.PROP_RUI_TYPE) );
		workflowProps.put(LyseModel.PROP_RUI_SAFETY_INSPECTION_DATE, datalistItemProperties.get(LyseModel.PROP_RUI_SAFETY_INSPECTION_DATE));
		workflowProps.put(LyseModel.PROP_RUI_AREA, datalistItemProperties.get(LyseModel.PROP_RUI_AREA));
		workflowProps.put(LyseModel.PROP_HSE_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_HSE_DESCRIPTION));
		workflowProps.put(LyseModel.PROP_RUI_CONSEQUENCE, datalistItemProperties.get(LyseModel.PROP_RUI_CONSEQUENCE));
		workflowProps.put(LyseModel.PROP_RUI_SEVERITY, datalistItemProperties.get(LyseModel.PROP_RUI_SEVERITY));
		workflowProps.put(LyseModel.PROP_RUI_REASON, datalistItemProperties.get(LyseModel.PROP_RUI_REASON));
		workflowProps.put(LyseModel.PROP_RUI_IMMEDIATE_ACTION, datalistItemProperties.get(LyseModel.PROP_RUI_IMMEDIATE_ACTION));
		workflowProps.put(LyseModel.PROP_RUI_INCIDENT_DATE, datalistItemProperties.get(LyseModel.PROP_RUI_INCIDENT_DATE));
		workflowProps.put(LyseModel.PROP_HSE_ACTION_MEETING_NOTES, datalistItemProperties.get(LyseModel.PROP_HSE_ACTION_MEETING_NOTES));
		workflowProps.put(LyseModel.PROP_HSE_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_HSE_DUE_DATE));
		workflowProps.put(LyseModel.PROP_RUI_CONTRACTOR_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_RUI_CONTRACTOR_AS_TEXT));
		workflowProps.put(LyseModel.PROP_RUI_OBSERVED_BY_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_RUI_OBSERVED_BY_AS_TEXT));


		ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS,nodeList);

		// A fresh, empty package is created for every start. Passing null means it is not tied to
		// an existing container.
		NodeRef workflowPackage = workflowService.createPackage(null);
		workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

		List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_RUI_CONTRACTOR);

		NodeRef contractor =null;
		// With several contractors, only the last display name is kept. With none, the key stays
		// absent.
		for (AssociationRef assRef : targetAssocs)
		{
			contractor = assRef.getTargetRef();
			workflowProps.put(LyseWorkflowModel.PROP_RUI_CONTRACTOR, nodeService.getProperty(contractor, ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
		}

		targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_RUI_OBSERVED_BY);

		NodeRef observedBy =null;
		// With several observers, only the last display name is kept. With none, the key stays
		// absent.
		for (AssociationRef assRef : targetAssocs)
		{
			observedBy = assRef.getTargetRef();
			workflowProps.put(LyseWorkflowModel.PROP_RUI_OBSERVED_BY, nodeService.getProperty(observedBy, ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
		}


		targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP);

		NodeRef responsibleGroup = null;
		if (!targetAssocs.isEmpty())
		{
			// Only the first associated group is used, even when several are associated.
			responsibleGroup = targetAssocs.get(0).getTargetRef();
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, nodeService.getProperty(responsibleGroup, ContentModel.PROP_AUTHORITY_NAME));
			ActivitiScriptNode scriptNodeUser =  new ActivitiScriptNode(responsibleGroup,this.serviceRegistry);
			((Map) workflowProps).put(LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP, scriptNodeUser );
		}
		else
		{
			// The empty string is the marker that the check before start looks for. A null here
			// would slip past that check.
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, "");
			workflowProps.put(LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP, null );
		}


		targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_HSE_RESPONSIBLE_USER);

		NodeRef responsibleUser = null;
		if (!targetAssocs.isEmpty())
		{
			// Only the first associated user is used, even when several are associated.
			responsibleUser = targetAssocs.get(0).getTargetRef();
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, nodeService.getProperty(responsibleUser, ContentModel.PROP_USERNAME));
			ActivitiScriptNode scriptNodeUser =  new ActivitiScriptNode(responsibleUser,this.serviceRegistry);
			((Map) workflowProps).put(LyseModel.ASSOC_HSE_RESPONSIBLE_USER, scriptNodeUser );
		}
		else
		{
			// The empty string is the marker that the check before start looks for. A null here
			// would slip past that check.
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, "");
			workflowProps.put(LyseModel.ASSOC_HSE_RESPONSIBLE_USER, null );
		}

		String siteShortName = siteService.getSiteShortName(nodeRef);
		workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
		// The principal enterprise group is resolved from the item's site using the same short
		// name passed as SITE.
		workflowProps.put(LyseWorkflowModel.PROP_RUI_PRINCIPAL_ENTERPRISE, siteService.getSiteRoleGroup(siteShortName,"SiteHSEPrincipalEnterprise"));

		// Both candidate values are "" only when neither a responsible user nor a responsible
		// group is associated, because the else branches above set that placeholder. The item has
		// already been set to FOR_ACTION at this point, so the status change happens even when
		// this throws.
		if ("".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS)) &&
				"".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP)))
		{
			throw  new WebScriptException("error.hse_responsible_is_not_set");
		}

		// Start the workflow
		WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

		// The path id is stored on the item only after the start returns. A failed start leaves
		// the status set but no workflow id.
		nodeService.setProperty(nodeRef,LyseDatalistModel.PROP_WORKFLOW_ID,wfPath.getId());

		return wfPath.getId();
	}

	/**
	 * Shares an item with one person for information only. There is no package, due date or
	 * restriction. Returns null when the person has no username.
	 */
	@Override
	public String startShareForInformationWorkflow(NodeRef itemToShare, NodeRef person, String description)
	{
		String workflowId = null;

		if(LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Starting workflow: " + shareWorkflowDefinitionName);
		}

		WorkflowDefinition wfDefinition = findWorkflowDefinition(shareWorkflowDefinitionName);

		String siteShortName = siteService.getSiteShortName(itemToShare);

		String username = (String)nodeService.getProperty(person, ContentModel.PROP_USERNAME);

		if(LOGGER.isTraceEnabled())
		{
			LOGGER.trace("User: " + username);
		}

		// A person without a username gets no workflow, and the method returns null.
		if(StringUtils.isNotBlank(username))
		{
			Map<QName,Serializable> workflowProps = new HashMap<QName,Serializable>();

			workflowProps.put(LyseWorkflowModel.PROP_SHARE_CREATOR,  AuthenticationUtil.getFullyAuthenticatedUser());
			workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
			workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, itemToShare);

			workflowProps.put(LyseWorkflowModel.PROP_SHARE_DESCRIPTION,description);
			workflowProps.put(LyseWorkflowModel.PROP_SHARE_COMMENT_TYPE,"shareCommentType.for_information");

			// The person is the single assignee of the workflow.
			workflowProps.put(WorkflowModel.ASSOC_ASSIGNEES, (Serializable)Collections.singletonList(person));
			workflowProps.put(WorkflowModel.PROP_WORKFLOW_PRIORITY, 2);
			workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(itemToShare));

			WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

			workflowId = wfPath.getId();

			if(LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Started workflow " + wfPath);
			}

			// History is recorded only after the workflow has started, so a failed start leaves no
			// history entry.
			addShareWorkflowHistory(itemToShare, workflowId);
		}

		return workflowId;
	}

	/**
	 * Shares an item with one person for commenting. The comment restriction is derived from the
	 * requested visibility and from whether the current user is a company user or a company
	 * observer.
	 */
	@Override
	public String startShareForCommentingWorkflow(NodeRef itemToShare, NodeRef shareComment, NodeRef person, String description,
												  Date dueDate, String commentVisibility)
	{
		String workflowId = null;

		if(LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Starting workflow: " + shareWorkflowDefinitionName);
		}

		WorkflowDefinition wfDefinition = findWorkflowDefinition(shareWorkflowDefinitionName);

		// The site lookup runs as system, so the sharer does not need read access on the site to
		// resolve its short name.
		String siteShortName = (String)AuthenticationUtil.runAsSystem(
				new AuthenticationUtil.RunAsWork<String>()
				{

					@Override
					public String doWork() throws Exception
					{
						return siteService.getSiteShortName(itemToShare);
					}
				}
		);

		String username = (String)nodeService.getProperty(person, ContentModel.PROP_USERNAME);

		if(LOGGER.isTraceEnabled())
		{
			LOGGER.trace("User: " + username);
		}

		// A person without a username gets no workflow, and the method returns null.
		if(StringUtils.isNotBlank(username))
		{
			Map<QName,Serializable> workflowProps = new HashMap<QName,Serializable>();
			String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();
			boolean isCompanyUser = projectService.isCompanyUser(currentUser, siteShortName);

			if(!isCompanyUser)
			{ //check the observer
				// Observer group membership is resolved as system. A user in the company observer
				// groups then counts as a company user for the restriction below.
				isCompanyUser = AuthenticationUtil.runAsSystem(
						new AuthenticationUtil.RunAsWork<Boolean>()
						{

							@Override
							public Boolean doWork() throws Exception
							{
								ArrayList<String> grps = new ArrayList<String>();
								grps.addAll(projectService.getSiteGroups(siteShortName, "SiteCompanyObs"));
								return projectService.isSiteGroupMember(grps, currentUser);
							}
						}
				);
			}

			// This is the default for a null, unknown or disallowed visibility.
			String shareRestriction="shareRestriction.external";

			// INTERNAL is honoured only for company users. A non-company user who asks for
			// INTERNAL matches none of the branches and gets the external restriction.
			if(StringUtils.equals(CommentRestriction.INTERNAL.toString(),commentVisibility) && isCompanyUser)
			{
				shareRestriction="shareRestriction.internal";
			}
			else if (StringUtils.equals(CommentRestriction.ENGINEERING.toString(),commentVisibility))
			{
				shareRestriction="shareRestriction.engineering";
			}
			else if(StringUtils.equals(CommentRestriction.CIVIL.toString(),commentVisibility))
			{
				shareRestriction="shareRestriction.civil";
			}

			workflowProps.put(LyseWorkflowModel.PROP_SHARE_CREATOR,  AuthenticationUtil.getFullyAuthenticatedUser());
			workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
			workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, itemToShare);

			workflowProps.put(LyseWorkflowModel.PROP_SHARE_DESCRIPTION, description);
			workflowProps.put(LyseWorkflowModel.PROP_SHARE_COMMENT_TYPE, "shareCommentType.for_commenting");
			workflowProps.put(LyseWorkflowModel.PROP_SHARE_COMMENT, shareComment);
			workflowProps.put(LyseWorkflowModel.PROP_SHARE_RESTRICTION, shareRestriction);

			// The same date is used both as the task due date and as the workflow due date.
			workflowProps.put(WorkflowModel.PROP_DUE_DATE, dueDate);
			workflowProps.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);

			// The person is the single assignee of the workflow.
			workflowProps.put(WorkflowModel.ASSOC_ASSIGNEES, (Serializable)Collections.singletonList(person));
			workflowProps.put(WorkflowModel.PROP_WORKFLOW_PRIORITY, 2);
			workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(itemToShare));

			NodeRef workflowPackage = workflowService.createPackage(null);
			workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

			WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

			workflowId = wfPath.getId();

			if(LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Started workflow " + wfPath);
			}

			// History is recorded only after the workflow has started, so a failed start leaves no
			// history entry.
			addShareWorkflowHistory(itemToShare, workflowId);
		}

		return workflowId;
	}

}
