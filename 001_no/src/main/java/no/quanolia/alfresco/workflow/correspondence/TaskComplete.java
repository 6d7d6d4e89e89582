/*
 * When a correspondence task completes, first copies the outcome, assignee and due date from the
 * task into execution variables. It then resolves the related datalist item. Under the system user
 * it writes the due date onto that item and associates the reply documents. It also adds the task
 * comment to the datalist and moves, associates and locks any attachments. Last, it calls the
 * inherited post-transition handling with the outcome. When no item resolves, the execution
 * variables are still set, but nothing touches the repository.
 */
package no.quanolia.alfresco.workflow.correspondence;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class TaskComplete extends AbstractTaskListener {

	private static final long serialVersionUID = -2745039116478551735L;
	private static final Logger LOG = Logger.getLogger(TaskComplete.class);

	private NodeService nodeService;

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	@Override
	public void notifyInternal(DelegateTask task) {
		if (LOG.isTraceEnabled())
			LOG.trace("Execute");

		// Later cast to String before the post-transition call, so the variable must hold a String
		// or null.
		Object outcome = getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_CORRESPONDENCE_OUTCOME);

		if (LOG.isDebugEnabled())
			LOG.debug("Item found on workflow, copying variables - outcome: " + outcome);
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.PROP_CORRESPONDENCE_OUTCOME,
				outcome);
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.ASSOC_ASSIGNEE, task.getAssignee());
		// Must be a Date or null. The same value feeds both the workflow due date and the task due
		// date execution variables.
		Date dueDate = (Date) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_CORRESPONDENCE_DUE_DATE);
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_DUE_DATE, dueDate);

		Object item = getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		NodeRef nodeRef = null;

		if (item instanceof ActivitiScriptNode) {
			ActivitiScriptNode asn = (ActivitiScriptNode) item;
			nodeRef = asn.getNodeRef();
		} else if (item instanceof NodeRef) {
			nodeRef = (NodeRef) item;
		}

		final NodeRef relatedDatalistItem = nodeRef;
		if (null != relatedDatalistItem) {
			// Replies are only taken from an ActivitiScriptNodeList. Any other type leaves
			// repliesFinal null, and no reply associations are created.
			Object taskVar = getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.ASSOC_REPLIES);
			ActivitiScriptNodeList replies = null;
			if (taskVar != null && taskVar instanceof ActivitiScriptNodeList) {
				replies = (ActivitiScriptNodeList) taskVar;
			}
			final ActivitiScriptNodeList repliesFinal = replies;
			AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
				@Override
				public Void doWork() throws Exception {

					// Written whether or not the task due date is null.
					nodeService.setProperty(relatedDatalistItem, LyseDatalistModel.PROP_CORRESPONDENCE_DUE_DATE,
							dueDate);

					if (repliesFinal != null) {
						// Connect the 'reply' documents to Correspondence
						for (NodeRef reply : repliesFinal.getNodeReferences()) {
							nodeService.createAssociation(relatedDatalistItem, reply, LyseDatalistModel.ASSOC_REPLIES);
						}
					}
					
					// Add a comment on the datalist
					addDatalistComment(relatedDatalistItem, task, 
							(String) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_COMMENT));

					// Attachments are read from the task, not the execution. A null list skips the
					// move, association and locking entirely.
					ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task,
							LyseWorkflowModel.ASSOC_ATTACHMENTS);
					if (attachments != null) {

						// The item's datalist ID, together with the fixed "Correspondence" label,
						// is passed to moveToAttachmentsFolder. The property must be set, or
						// toString fails.
						Integer itemId = (Integer) nodeService.getProperty(relatedDatalistItem,
								DatalistIDService.PROP_DATALISTITEM_ID);

						moveToAttachmentsFolder("Correspondence", itemId.toString(), relatedDatalistItem,attachments.getNodeReferences());
						associateToDatalist(relatedDatalistItem, attachments.getNodeReferences(),
								LyseDatalistModel.ASSOC_ATTACHMENTS);
						workflowUtil.lockNodes(attachments);
					}

					return null;
				}
			});
			String outcomeString = (String) outcome;
			// Only reached when an item was resolved, and it runs after all the repository changes
			// above.
			super.postTaskTransitionActivity(task, nodeRef, outcomeString);
		} else {
			LOG.error("No item on Workflow, item type: " + (null == item ? "null" : item.getClass().getCanonicalName()));
		}

	} // end notifyInternal

} // end class TaskComplete
