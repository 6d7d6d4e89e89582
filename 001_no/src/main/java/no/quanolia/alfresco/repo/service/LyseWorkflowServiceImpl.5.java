package no.quanolia.alfresco.repo.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import no.quanolia.alfresco.repo.bean.LabelValueBean;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowException;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class LyseWorkflowServiceImpl implements InitializingBean, LyseWorkflowService {
	private static final Logger LOGGER = Logger.getLogger(LyseWorkflowServiceImpl.class);

	private WorkflowService workflowService;
	private SiteService siteService;
	private NodeService nodeService;
	private AuthorityService authorityService;
	private String mccSafeWorkPermitWorkflowDefinitionName;

	@Autowired
	@Qualifier("lyse.projectService")
	private ProjectService projectService;

	@Autowired
	@Qualifier("lyse.nodeUtils")
	private LyseNodeUtils lyseNodeUtils;

	@Override
	public ArrayList<Serializable> getResponsiblesForActionDatalistItem(NodeRef nodeRef) {
		long start = System.nanoTime();

		WorkflowTaskQuery taskQuery = new WorkflowTaskQuery();

		// Retrieve all active tasks related to the provided datalist item
		Map<QName, Object> customProps = new HashMap<QName, Object>();
		customProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
		taskQuery.setProcessCustomProps(customProps);
		taskQuery.setActive(true);
		taskQuery.setTaskState(WorkflowTaskState.IN_PROGRESS);
		List<WorkflowTask> tasks = workflowService.queryTasks(taskQuery, true);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("getResponsiblesForActionDatalistItem: task query time (ns): " + (System.nanoTime() - start));
		}
		start = System.nanoTime();

		// Extract a unique set of responsible users for all active tasks
		Set<NodeRef> uniqueActors = new HashSet<NodeRef>();
		for (WorkflowTask task : tasks) {
			Collection<NodeRef> usersAssignedToTask = getResponsiblesForTask(task);
			uniqueActors.addAll(usersAssignedToTask);
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("getResponsiblesForActionDatalistItem: get responsibles query time (ns): " + (System.nanoTime() - start));
		}
		start = System.nanoTime();

		// Build full name strings for the user nodes
		ArrayList<Serializable> actorsFullName = new ArrayList<Serializable>();
		for (NodeRef actorNodeRef : uniqueActors) {
			String actor = lyseNodeUtils.getStringValue(actorNodeRef);
			String userName = (String)nodeService.getProperty(actorNodeRef, ContentModel.PROP_USERNAME);
			// The label is the login name when present so callers can compare it to a username;
			// otherwise the display string stands in for both parts.
			if (userName != null) {
				actorsFullName.add(new LabelValueBean(userName, actor));
			} else {
				actorsFullName.add(new LabelValueBean(actor, actor));
			}
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("getResponsiblesForActionDatalistItem: actors full name time (ns): " + (System.nanoTime() - start));
		}

		return actorsFullName;
	}

	/**
	 * An owner, when set, takes precedence and pooled actors are then ignored, even if the owner
	 * no longer resolves. Missing owners or pooled actors are logged and left out, so the result
	 * can be empty but never null.
	 */
	public Collection<NodeRef> getResponsiblesForTask(WorkflowTask task) {
		Collection<NodeRef> actors = new HashSet<NodeRef>();
		// Is this a pooled task?
		String assignee = (String)task.getProperties().get(ContentModel.PROP_OWNER);
		if (LOGGER.isDebugEnabled()) LOGGER.debug("getResponsiblesForTask, task ID=" + task.getId() + ", title=" + task.getTitle());

		if (StringUtils.isNotEmpty(assignee)) {
			// The owner is stored as an authority name, whereas pooled actors are already node
			// references and only need an existence check.
			NodeRef person = authorityService.getAuthorityNodeRef(assignee);
			if (LOGGER.isDebugEnabled()) LOGGER.debug("Found task owner: name=" + assignee + ", nodeRef=" + person);
			if (person != null) {
				actors.add(person);
			}
			else {
				LOGGER.warn(String.format("Task assignee %s does not exist anymore for task: %s", assignee, task));
			}
		} else {
			// No owner, so add all pooled actors
			@SuppressWarnings("unchecked")
			List<NodeRef> pooledActors = (List<NodeRef>)task.getProperties().get(WorkflowModel.ASSOC_POOLED_ACTORS);
			if (LOGGER.isDebugEnabled()) LOGGER.debug("No owner found. Looking in pooled actors: " + pooledActors);

			if (pooledActors != null) {
				for (NodeRef pooledActor : pooledActors) {
					if (pooledActor != null && nodeService.exists(pooledActor)) {
						actors.add(pooledActor);
					} else {
						LOGGER.warn(String.format("Task pooled actor %s does not exist anymore for task: %s", pooledActor, task));
					}
				}
			}
		}
		if (LOGGER.isDebugEnabled()) LOGGER.debug("Returning users for workflow task: " + actors);

		return actors;
	}

	@Override
	public ArrayList<Serializable> nodesWithRunningWorkflowForRole(String argRole, List<NodeRef> nodeRefs) {
		if (nodeRefs.size() > 0) {
			NodeRef firstNode = null;
			for (NodeRef node : nodeRefs) {
				firstNode = node;
				break;
			}
			// The site is taken from the first node only, so all nodes are assumed to sit in the
			// same site; a node outside any site gives a null site and a NullPointerException.
			SiteInfo site = siteService.getSite(firstNode);
			List<String> roleGroups = null;
			// Only "company" and "contractor" select groups; any other role leaves roleGroups null
			// and the loop below throws NullPointerException.
			if ("company".equals(argRole)) {
				roleGroups = projectService.getAllCompanyGroups(site.getShortName());
			} else if ("contractor".equals(argRole)) {
				roleGroups = projectService.getAllContractorGroups(site.getShortName());
			}
			List<WorkflowTask> tasks = new ArrayList<WorkflowTask>();

			Set<String> users = new HashSet<String>();
			for (String group : roleGroups) {
				// The true flag collects users from nested groups too; the set removes users found
				// through several groups.
				users.addAll(authorityService.getContainedAuthorities(AuthorityType.USER, group, true));
			}
			// Each user costs two workflow queries, so cost grows with the number of users in the
			// role groups, not with the number of nodes.
			for (String user : users) {
				tasks.addAll(workflowService.getAssignedTasks(user, WorkflowTaskState.IN_PROGRESS));
				tasks.addAll(workflowService.getPooledTasks(user));
			}

			ArrayList<Serializable> items = new ArrayList<Serializable>();
			for (NodeRef nodeRef : nodeRefs) {
				String wfId = (String)nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
				if (StringUtils.isEmpty(wfId))
					continue;
				for (WorkflowTask assignedTask : tasks) {
					// A task matches an item when its path id equals the stored workflow id; items
					// with no stored id are skipped above.
					if (wfId.equals(assignedTask.getPath().getId())) {
						// contains on an ArrayList keeps each node once but makes the loop
						// quadratic in the number of matches.
						if (WorkflowTaskState.IN_PROGRESS.equals(assignedTask.getState()) && !items.contains(nodeRef))
						{
							items.add(nodeRef);
						}
					}
				}
			}
			return items;
		} else return null;
	}

	@Override
	public ArrayList<Serializable> isOwnerOfTasks(String userName, List<NodeRef> nodeRefs) {
		// firstNode is assigned but never read in this method.
		if (nodeRefs.size() > 0) {
			NodeRef firstNode = null;
			for (NodeRef node : nodeRefs) {
				firstNode = node;
				break;
			}
			ArrayList<Serializable> items = new ArrayList<Serializable>();
			for (NodeRef nodeRef : nodeRefs) {
				ArrayList<Serializable> responsiblesForAction = getResponsiblesForActionDatalistItem(nodeRef);
				for (Serializable responsibleForAction : responsiblesForAction) {
					LabelValueBean lv = (LabelValueBean)responsibleForAction;
					// Matches on the label, which holds the username when the person node has one
					// and otherwise the display string from getStringValue, so a user without a
					// username property can match only by that string.
					if (lv.getLabel().equals(userName) && !items.contains(nodeRef)) {
						items.add(nodeRef);
					}
				}
			}
			return items;
		} else return null;
	}

	@Override
	public boolean isOwnerOfTask(NodeRef nodeRef, String userName) {
		ArrayList<Serializable> responsiblesForAction = getResponsiblesForActionDatalistItem(nodeRef);
		for (Serializable responsibleForAction : responsiblesForAction) {
			LabelValueBean lv = (LabelValueBean)responsibleForAction;
			if (lv.getLabel().equals(userName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Collection<WorkflowTask> getAssignedTasks(String workflowId, boolean includePooledTasks) {
		return getWorkflowTasks(workflowId, null, includePooledTasks);
	}

	/**
	 * Null datalist item and empty workflow id each drop that criterion; passing neither queries
	 * every active in-progress task in the system.
	 */
	private Collection<WorkflowTask> getWorkflowTasks(String workflowId, NodeRef datalistItemNodeRef, boolean includePooledTasks) {
		if (LOGGER.isTraceEnabled()) LOGGER.trace(String.format("Entered getWorkflowTasks, workflowId=%s, datalistItemNodeRef=%s, "
				+ "includePooledTasks=%s", workflowId, datalistItemNodeRef, includePooledTasks));

		// Retrieve all active tasks for the given workflow id where the current user is either the actor or asignee
		final String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();

		WorkflowTaskQuery taskQuery = new WorkflowTaskQuery();
		if (datalistItemNodeRef != null) {
			Map<QName, Object> customProps = new HashMap<QName, Object>();
			customProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, datalistItemNodeRef);
			taskQuery.setProcessCustomProps(customProps);
		}
		if (StringUtils.isNotEmpty(workflowId)) {
			taskQuery.setProcessId(workflowId);
		}
		taskQuery.setActive(true);
		// The actor filter is set only when pooled tasks are excluded; with it set the query
		// already matches just this user's tasks and the manual editability pass below is skipped.
		if (!includePooledTasks) {
			taskQuery.setActorId(currentUser);
		}
		taskQuery.setTaskState(WorkflowTaskState.IN_PROGRESS);
		long start = System.nanoTime();
		final Collection<WorkflowTask> tasks = workflowService.queryTasks(taskQuery, true);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("getWorkflowTasks: task query time (ns): " + (System.nanoTime() - start));
			LOGGER.trace("Tasks: " + tasks);
		}

		if (!includePooledTasks) return tasks;

		start = System.nanoTime();
		// Filter tasks manually to only keep the tasks where the current user is either the owner or actor
		Collection<WorkflowTask> result = new ArrayList<WorkflowTask>(tasks.size());
		for (WorkflowTask task : tasks) {
			if (workflowService.isTaskEditable(task, currentUser, false)) {
				result.add(task);
				if (LOGGER.isTraceEnabled()) LOGGER.trace("Adding task " + task);
			}
			else {
				if (LOGGER.isTraceEnabled()) LOGGER.trace("Skipping task " + task);
			}
		}
		if (LOGGER.isTraceEnabled()) LOGGER.trace("getWorkflowTasks: task editable check time (ns): " + (System.nanoTime() - start));

		return result;
	}


	@Override
	public Collection<WorkflowTask> getAssignedTasksForDatalistItem(NodeRef datalistItemNodeRef, boolean includePooledTasks) {
		return getWorkflowTasks(null, datalistItemNodeRef, includePooledTasks);
	}

	@Override
	public String startWorkflow(NodeRef nodeRef) {
		return startWorkflow(nodeRef, "default");
	}

	@Override
	public String startWorkflow(final NodeRef nodeRef, String firstUserTask) {
		// If datalist item already has a workflow, throw error (except for risk reducing measures and engineering items)
		if (nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID) != null ) {
			QName datalistType = nodeService.getType(nodeRef);
			if (!LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES.equals(datalistType) &&
					!nodeService.hasAspect(nodeRef, LyseModel.ASPECT_ENGINEERING_ASPECT)) {
				throw new AlfrescoRuntimeException("error.datalist_already_has_related_workflow");
			}
		}

		// Runs as system so the site is resolved even if the current user cannot read the site
		// itself; a node outside a site gives null and the preset check below throws for CDL
		// items.
		final SiteInfo site = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<SiteInfo>() {
			@Override
			public SiteInfo doWork() throws Exception {
				return siteService.getSite(nodeRef);
			}});

		String workflowId = null;

		QName datalistType = nodeService.getType(nodeRef);
		if (LyseDatalistModel.TYPE_CDL_LIST.equals(datalistType)) {
			// CDL items in sites with this preset get the engineering workflow and are the only
			// branch that uses firstUserTask.
			if ("epc-engineering-site".equals(site.getSitePreset())) {
				workflowId = startEngWorkflow(nodeRef, firstUserTask);
			} else {
				workflowId = startCdlWorkflow(nodeRef);
			}
		}
		else if (LyseDatalistModel.TYPE_CONTRACT_LIST.equals(datalistType)) {
			workflowId = startContractWorkflow(nodeRef);
		}
		else if (LyseDatalistModel.TYPE_ISSUE_LIST.equals(datalistType)) {
			workflowId = startEpcActionListWorkflow(nodeRef);
		}
		else if (LyseDatalistModel.TYPE_VARIATION_ORDER_REQUEST_ITEM.equals(datalistType)) {
			workflowId = startVariationOrderWorkflow(nodeRef);
		}
		else if (LyseDatalistModel.TYPE_MILESTONE_ITEM.equals(datalistType)) {
			// Milestone workflows are started as system, unlike most other types, which run with
			// the caller's permissions.
			workflowId = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<String>() {
				@Override
				public String doWork() throws Exception {
					return startMilestoneWorkflow(nodeRef);
				}});
		}
		else if (LyseDatalistModel.TYPE_NCR_LIST.equals(datalistType)) {
			workflowId = startNcrWorkflow(nodeRef);
		}
		else if (LyseDatalistModel.TYPE_CORRESPONDENCE_ITEM.equals(datalistType)) {
			workflowId = startCorrespondenceWorkflow(nodeRef);
		}
		else if (LyseDatalistModel.TYPE_RISK_LIST.equals(datalistType)) {
			workflowId = startRiskWorkflow(nodeRef);
		}
		else if (LyseDatalistModel.TYPE_IRL_LIST.equals(datalistType)) {
			workflowId = startIrlWorkflow(nodeRef);
		}
		else if (LyseDatalistModel.TYPE_IAS_LIST.equals(datalistType)) {
			workflowId = startIasWorkflow(nodeRef);
		}
		else if (LyseDatalistModel.TYPE_EPB_LIST.equals(datalistType)) {
			workflowId = startEpbWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_INTERFACE_ACTION.equals(datalistType)) {
			workflowId = startInterfaceActionWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_PUNCH_LIST.equals(datalistType)) {
			workflowId = startPunchlistWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_ISSUE_PUNCH_LIST.equals(datalistType)) {
			workflowId = startIssuepunchlistWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST.equals(datalistType)) {
			workflowId = startCivilPunchlistWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_RUI_LIST.equals(datalistType)) {
			workflowId = startRuiWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_QA_LIST.equals(datalistType)) {
			workflowId = startQaListWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_HSE_ACTION_LIST.equals(datalistType)) {
			workflowId = startHseActionListWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_GENERIC_ACTION_LIST.equals(datalistType)) {
			workflowId = startGenericActionListWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_MCC_ACTION_LIST.equals(datalistType)) {
			workflowId = startMccActionListWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST.equals(datalistType)) {
			workflowId = startActionWithProjectListWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_HSE_SJA_LIST.equals(datalistType)) {
			workflowId = startHseSjaWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES.equals(datalistType)) {
			workflowId = startRiskReducingMeasuresListWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT.equals(datalistType)) {
			workflowId = startCivilCdlWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_TECHNICAL_QUERIES.equals(datalistType)) {
			workflowId = startCivilTechnicalQueryWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_MCC_PACKAGES.equals(datalistType)) {
			workflowId = startMCCPackagesWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES.equals(datalistType)) {
			workflowId = startMCCCommissioningPackagesWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_MILESTONE.equals(datalistType)) {
			workflowId = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<String>() {
				@Override
				public String doWork() throws Exception {
					return startCivilMilestoneWorkflow(nodeRef);
				}});
		} else if (LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST.equals(datalistType)) {
			workflowId = startCompanysDocumentWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_USER_FEEDBACK.equals(datalistType)) {
			workflowId = startUnosysFeedbackWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST.equals(datalistType)) {
			workflowId = startCivilContractWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_INTERFACE_ACCOMMODATION_LIST.equals(datalistType)) {
			workflowId = startInterfaceAccommodationWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_CORRESPONDENCE_ITEM.equals(datalistType)) {
			workflowId = startCivilCorrespondenceWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_ACTION.equals(datalistType)) {
			workflowId = startCivilActionListWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_VARIATION_ORDER_REQUEST_ITEM.equals(datalistType)) {
			workflowId = startCivilVariationOrderWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY.equals(datalistType)) {
			workflowId = startCivilMeasuredQuantityWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_SITE_QUERY_LIST.equals(datalistType)) {
			workflowId = startSiteQueryWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_SITE_QUERY_NG_LIST.equals(datalistType)) {
			workflowId = startSiteQueryNgWorkflow(nodeRef);
		} else if (LyseDatalistModel.TYPE_MCC_SAFE_WORK_PERMIT.equals(datalistType)) {
			workflowId = startMCCSafeWorkPermitWorkflow(nodeRef, mccSafeWorkPermitWorkflowDefinitionName);
		} else {
			throw new WorkflowException("Don't know which workflow to start for type " + datalistType);
		}

		return workflowId;
	}



}
