package no.quanolia.alfresco.repo.service;

import de.torletix.alfresco.repo.datalist.DatalistIDService;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import no.quanolia.alfresco.repo.bean.LabelValueBean;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.alfresco.service.cmr.workflow.WorkflowPath;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.extensions.webscripts.WebScriptException;

/**
 * Starts the interface action and interface accommodation workflows for data list items and lists
 * the users who hold in-progress tasks on those workflows.
 */
public class LyseWorkflowServiceImpl implements InitializingBean, LyseWorkflowService {

	private final static Logger LOGGER = Logger.getLogger(LyseWorkflowServiceImpl.class);

	private WorkflowService workflowService;

    private SiteService siteService;

	private NodeService nodeService;

	private AuthorityService authorityService;

	private ServiceRegistry serviceRegistry;

	private String interfaceActionWorkflowDefinitionName;
	private String interfaceAccommodationWorkflowDefinitionName;

    @Autowired
    @Qualifier("lyse.nodeUtils")
    private LyseNodeUtils lyseNodeUtils;

	/**
	 * Starts the interface action workflow for a data list item and returns the id of the started
	 * workflow path. The item must not already have a workflow id, must have a due date, and must
	 * have a responsible user or group.
	 */
	private String startInterfaceActionWorkflow(final NodeRef nodeRef) {

		WorkflowDefinition wfDefinition = findWorkflowDefinition(interfaceActionWorkflowDefinitionName);

		// A data list item can have only one related workflow; a stored workflow id, even one
		// whose workflow has since finished, blocks a second start.
		String workflowId = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		if (workflowId != null) {
			throw new WebScriptException("error.datalist_already_has_related_workflow");
		}

		// Dates
		Date dueDate = (Date) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_DUE_DATE);

		// The due date is required because it serves as both the task due date and the workflow
		// due date.
		if (dueDate == null) {
			throw new WebScriptException("error.missing_due_date");
		}
		// Purpose and status are written to the item before any check on responsibles, so they
		// stay changed if the start is rejected later in this method.
		nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_PURPOSE,
				LyseDatalistModel.InterfaceActionPurpose.ACTION.getValue());
		nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_STATUS,
				LyseDatalistModel.IssueStatus.ACTION.getValue());

		String site = siteService.getSiteShortName(nodeRef);

		Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();
		workflowProps.put(LyseWorkflowModel.SITE, site);
		workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

		workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
		workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID,
				nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID));
		workflowProps.put(WorkflowModel.PROP_DUE_DATE, dueDate);
		workflowProps.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);
		workflowProps.put(WorkflowModel.PROP_WORKFLOW_PRIORITY, 2);

		// BPM
		workflowProps.put(LyseWorkflowModel.PROP_LYSE_ASSIGNEE, "");
		workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, "");
		workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUPS, "");
		workflowProps.put(LyseWorkflowModel.PROP_INTERFACE_ACTION_AREA,
				nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_AREA));
		workflowProps.put(LyseWorkflowModel.PROP_INTERFACE_ACTION_TITLE,
				nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_TITLE));
		workflowProps.put(LyseWorkflowModel.PROP_INTERFACE_ACTION_DESCRIPTION,
				nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_DESCRIPTION));
		workflowProps.put(LyseWorkflowModel.PROP_INTERFACE_ACTION_ACTION,
				nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_ACTION));
		workflowProps.put(LyseWorkflowModel.PROP_INTERFACE_ACTION_DUE_DATE,
				nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_DUE_DATE));

		ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

		// Each start gets a new, empty package; the attachments travel as a property, not as
		// package contents.
		NodeRef workflowPackage = workflowService.createPackage(null);
		workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

		workflowProps.put(LyseModel.PROP_ACTION_RESPONSIBLE_USER_AS_TEXT,
					nodeService.getProperty(nodeRef, LyseModel.PROP_ACTION_RESPONSIBLE_USER_AS_TEXT));
		workflowProps.put(LyseModel.PROP_ACTION_RESPONSIBLE_GROUP_AS_TEXT,
					nodeService.getProperty(nodeRef, LyseModel.PROP_ACTION_RESPONSIBLE_GROUP_AS_TEXT));

		// Only the first responsible user is taken into account
		List<AssociationRef> responsibleUserAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_ACTION_RESPONSIBLE_USER);
		// Only the first target association is used; the loop ends on the break, and a data list
		// item with several responsible users still gets a single candidate user.
		for (Iterator iterator = responsibleUserAssocs.iterator(); iterator.hasNext();) {
			AssociationRef responsibleUserAssoc = (AssociationRef) iterator.next();
			workflowProps.put(LyseWorkflowModel.PROP_ACTION_RESPONSIBLE_USER,
					nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS,
					nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_USERNAME));
			ActivitiScriptNode scriptNodeUser = new ActivitiScriptNode(responsibleUserAssoc.getTargetRef(), serviceRegistry);
			((Map) workflowProps).put(LyseModel.ASSOC_ACTION_RESPONSIBLE_USER, scriptNodeUser);
			break;
		}
		// With no responsible user, the candidate users value stays "", as it was set above, so
		// the check below can detect that nobody is responsible.
		if (CollectionUtils.isEmpty(responsibleUserAssocs)) {
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, "");
		}

		// Only the first responsible group is taken into account
		List<AssociationRef> responsibleGroupAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_ACTION_RESPONSIBLE_GROUP);
		for (Iterator iterator = responsibleGroupAssocs.iterator(); iterator.hasNext();) {
			AssociationRef responsibleGroupAssoc = (AssociationRef) iterator.next();
			workflowProps.put(LyseWorkflowModel.PROP_ACTION_RESPONSIBLE_GROUP,
					nodeService.getProperty(responsibleGroupAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP,
					nodeService.getProperty(responsibleGroupAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_NAME));
			ActivitiScriptNode scriptNodeGroup = new ActivitiScriptNode(responsibleGroupAssoc.getTargetRef(), serviceRegistry);
			((Map) workflowProps).put(LyseModel.ASSOC_ACTION_RESPONSIBLE_GROUP, scriptNodeGroup);
			break;
		}
		// A group has its own key for the candidate group, separate from the candidate groups key,
		// which was set to "" above; the check below reads only the group key.
		if (CollectionUtils.isEmpty(responsibleGroupAssocs)) {
			workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, "");
		}

		// Both responsible checks test the keys that were set to "" when no association exists; a
		// user or group whose username or authority name property is null also passes this check,
		// since null is not "".
		if ("".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS)) && "".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP))) {
			throw new WebScriptException("error.hse_actionlist_responsible_is_not_set");
		}

		WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

		// if everything is ok, then set the property on datalist
		nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Started workflow " + wfPath);
		}

		return (wfPath.getId());
	}

	/**
	 * Starts a interface accommodation workflow for the specified node.
	 *
	 * @param nodeRef Reference to the datalist node (interface accommodation issue).
	 * @return Id of the started workflow path.
	 */
	private String startInterfaceAccommodationWorkflow(final NodeRef nodeRef) {
		checkWorkflowAlreadyStarted(nodeRef);

		WorkflowDefinition wfDefinition = findWorkflowDefinition(interfaceAccommodationWorkflowDefinitionName);

		String site = siteService.getSiteShortName(nodeRef);

		Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();
		workflowProps.put(LyseWorkflowModel.SITE, site);
		workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

		workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
		workflowProps.put(WorkflowModel.PROP_WORKFLOW_PRIORITY, 2);

		// Interface accommodation from company group
		String companyAccoGroup = siteService.getSiteRoleGroup(site, "InterfaceCompanyAccommodationGroups");
		NodeRef companyAccoGroupNodeRef = authorityService.getAuthorityNodeRef(companyAccoGroup);
		workflowProps.put(LyseWorkflowModel.ASSOC_INTERFACE_ACCOMMODATION_FROM_COMPANY, companyAccoGroupNodeRef);
		
		// Interface accommodation from contractor group
		String contractorAccoGroup = siteService.getSiteRoleGroup(site, "InterfaceContractorAccommodationGroups");
		NodeRef contractorAccoGroupNodeRef = authorityService.getAuthorityNodeRef(contractorAccoGroup);
		workflowProps.put(LyseWorkflowModel.ASSOC_INTERFACE_ACCOMMODATION_FROM_CONTRACTOR, contractorAccoGroupNodeRef);

		// BPM properties
		Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);
		// The values are read as they are when the workflow starts; later edits to the item do not
		// reach the running workflow.
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_STATUS, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_STATUS));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_CONTRACT, datalistItemProperties.get(LyseModel.PROP_INTERFACE_ACCO_CONTRACT));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_YEAR, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_YEAR));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_WEEK, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_WEEK));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_MONDAY, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_MONDAY));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_TUESDAY, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_TUESDAY));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_WEDNESDAY, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_WEDNESDAY));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_THURSDAY, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_THURSDAY));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_FRIDAY, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_FRIDAY));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_SATURDAY, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_SATURDAY));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_SUNDAY, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_SUNDAY));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_ACCOMMODATION_N_PLANED, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_ACCOMMODATION_N_PLANED));
		workflowProps.put(LyseModel.PROP_INTERFACE_ACCO_ACCOMMODATION_N_FORECAST, nodeService.getProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_ACCOMMODATION_N_FORECAST));
		workflowProps.put(ContentModel.PROP_CREATOR, datalistItemProperties.get(ContentModel.PROP_CREATOR));

		// Attachments
		ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

		NodeRef workflowPackage = workflowService.createPackage(null);
		workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

		// Start workflow
		WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

		// If everything is ok, then set the property on datalist
		nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
		// The status becomes the order-preparation value only after the start succeeds.
		nodeService.setProperty(nodeRef, LyseModel.PROP_INTERFACE_ACCO_STATUS, LyseModel.AccommodationStatus.PREPARE_ORDER.getValue());

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Started workflow " + wfPath);
		}

		return (wfPath.getId());
	}

    /**
     * Returns the actors from the workflows recorded in the share history that are still active;
     * finished workflows are skipped. An empty or missing history gives an empty list.
     */
    @Override
    public ArrayList<Serializable> getShareResponsiblesForDatalistItem(NodeRef nodeRef) {
        ArrayList<Serializable> actorsFullName = new ArrayList<>();
        List<String> historicWfId = (List<String>) nodeService.getProperty(nodeRef, LyseModel.PROP_SHARE_HISTORY_WORKFLOW_IDS);
        if (!CollectionUtils.isEmpty(historicWfId)) {
            for (String id : historicWfId) {
                WorkflowInstance workflowById = workflowService.getWorkflowById(id);
                // getWorkflowById is called for every stored id, and its result is used with no
                // null check.
                if (workflowById.isActive()) {
                    actorsFullName.addAll(getResponsiblesForWorkflowId(id));
                }
            }
        }
        return actorsFullName;
    }

    /**
     * Collects the responsibles of the in-progress tasks of one workflow, each once, as
     * label/value pairs whose label and value are the same string.
     */
    private ArrayList<Serializable> getResponsiblesForWorkflowId(String wfId) {
        long start;
        start = System.nanoTime();
        WorkflowTaskQuery taskQuery = new WorkflowTaskQuery();
        taskQuery.setProcessId(wfId);
        taskQuery.setActive(true);
        taskQuery.setTaskState(WorkflowTaskState.IN_PROGRESS);
        List<WorkflowTask> tasks = workflowService.queryTasks(taskQuery, true);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("getResponsiblesForDatalistItem: task query time (ns): " + (System.nanoTime() - start));
        }
        start = System.nanoTime();
        // A set keeps an actor who holds several tasks from appearing twice; the output order
        // follows the HashSet and is not stable.
        Set<NodeRef> uniqueActors = new HashSet<>();
        for (WorkflowTask task : tasks) {
            Collection<NodeRef> usersAssignedToTask = getResponsiblesForTask(task);
            uniqueActors.addAll(usersAssignedToTask);
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("getResponsiblesForDatalistItem: get responsibles query time (ns): " + (System.nanoTime() - start));
        }
        start = System.nanoTime();
        ArrayList<Serializable> actorsFullName = new ArrayList<>();
        for (NodeRef actorNodeRef : uniqueActors) {
            String actor = lyseNodeUtils.getStringValue(actorNodeRef);
            actorsFullName.add(new LabelValueBean(actor, actor));
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("getResponsiblesForDatalistItem: actors full name time (ns): " + (System.nanoTime() - start));
        }
        return actorsFullName;
    }


	/**
	 * Finds the in-progress tasks of every workflow whose related data list item is this node,
	 * then returns each responsible once as a label/value pair.
	 */
	@Override
	public ArrayList<Serializable> getResponsiblesForDatalistItem(NodeRef nodeRef) {
		// start stays 0 unless trace is enabled, so the first timing is only meaningful when the
		// trace line that uses it is written.
		long start = 0;
		if (LOGGER.isTraceEnabled()) {
			start = System.nanoTime();
		}
		WorkflowTaskQuery taskQuery = new WorkflowTaskQuery();
		Map<QName, Object> customProps = new HashMap<>();
		customProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
		taskQuery.setProcessCustomProps(customProps);
		taskQuery.setActive(true);
		taskQuery.setTaskState(WorkflowTaskState.IN_PROGRESS);

		List<WorkflowTask> tasks = workflowService.queryTasks(taskQuery, true);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("getResponsiblesForDatalistItem: task query time (ns): " + (System.nanoTime() - start));
		}
		start = System.nanoTime();
		Set<NodeRef> uniqueActors = new HashSet<>();
		for (WorkflowTask task : tasks) {
			Collection<NodeRef> usersAssignedToTask = getResponsiblesForTask(task);
			uniqueActors.addAll(usersAssignedToTask);
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("getResponsiblesForDatalistItem: get responsibles query time (ns): " + (System.nanoTime() - start));
		}
		start = System.nanoTime();
		ArrayList<Serializable> actorsFullName = new ArrayList<>();
		for (NodeRef actorNodeRef : uniqueActors) {
			String actor = lyseNodeUtils.getStringValue(actorNodeRef);
			actorsFullName.add(new LabelValueBean(actor, actor));
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("getResponsiblesForDatalistItem: actors full name time (ns): " + (System.nanoTime() - start));
		}
		return actorsFullName;
	}
}
