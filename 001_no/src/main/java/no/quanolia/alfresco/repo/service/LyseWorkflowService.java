/*
 * Declares the workflow operations available on repository nodes: finding and starting workflows
 * and tasks, checking task ownership and edit or delete rights, and moving items through revoke,
 * complete and submit steps. Callers pass NodeRefs of workflow items or datalist items. They get
 * back workflow or task ids as Strings, WorkflowTask collections or lists of Serializable values,
 * with booleans reporting checks and state changes.
 */
package no.quanolia.alfresco.repo.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;

public interface LyseWorkflowService {

	/**
	 * Start-task names as plain Strings. The two-argument startWorkflow takes its start task in
	 * the same String form, while the one-argument form names none.
	 */
	public static final String DEFAULT_START_TASK = "default";
	public static final String START_TASK_IFC = "IFC";
	public static final String START_TASK_CONFIRM_REDLINED = "confirmRedlined";

	Collection<WorkflowTask> getAssignedTasks(String user, boolean activeOnly);
	Collection<WorkflowTask> getAssignedTasksForDatalistItem(NodeRef datalistItem, boolean activeOnly);
	String startWorkflow(NodeRef wfItem);
	String startWorkflow(NodeRef nodeRef, String startTask);
	String startShareForInformationWorkflow(NodeRef startWorkflowNode, NodeRef siteRef, String description);
	String startShareForCommentingWorkflow(NodeRef startWorkflowNode, NodeRef siteRef, NodeRef shareNode,
			String description, final Date dueDate, final String visibility);
	ArrayList<Serializable> nodesWithRunningWorkflowForRole(String roleName, List<NodeRef> nodesRef);
	ArrayList<Serializable> isOwnerOfTasks(String assignee, List<NodeRef> nodesRef);
	boolean isOwnerOfTask(NodeRef wfItem, String assignee);
	ArrayList<Serializable> getResponsiblesForDatalistItem(NodeRef wfItem);
	ArrayList<Serializable> getResponsiblesForActionDatalistItem(NodeRef wfItem);
	ArrayList<Serializable> getShareResponsiblesForDatalistItem(NodeRef wfItem);
	ArrayList<NodeRef> getAssociatedNodes(NodeRef nodeRef, QName assocName);
	String getDatalistItemDescription(NodeRef wfItem);
	String getWorkflowDescription(NodeRef wfItem);
	boolean canEdit(NodeRef dlItemRef);
	boolean isMCCCommissioningPackageReady(NodeRef dlItemRef);
	/**
	 * There are two overloads of the delete check: one takes an extra Boolean flag about checking
	 * whether the user is an admin, and the other takes the node alone.
	 */
	boolean hasDeletePermission(NodeRef nodeRef, Boolean checkIfUserIsAdmin);
	boolean hasDeletePermission(NodeRef nodeRef);
	boolean isDraft(NodeRef dlItemRef);
	void cancelWorkflowForDatalistItem(String wfId);
	void revokeEngineeringWorkflow(NodeRef nodeRef);
	boolean revokeSafeWorkPermit(NodeRef nodeRef);
	boolean completeSafeWorkPermit(NodeRef nodeRef);
	boolean completeCivilMeasuredQuantities(NodeRef nodeRef);
	boolean incompleteCivilMeasuredQuantities(NodeRef nodeRef);
	boolean canStartContractWorkflow(NodeRef nodeRef);
	String getOverriddenNominatedInvitationWorkflowDefinitionName();
	boolean canStartRiskReducingMeasuresWorkflow(NodeRef nodeRef);
	boolean civilMilestoneSubmitInvoice(NodeRef nodeRef);

}
