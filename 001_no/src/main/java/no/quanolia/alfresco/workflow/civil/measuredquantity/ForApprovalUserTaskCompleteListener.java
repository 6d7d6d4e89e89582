/*
 * Handles completion of the measured-quantity approval task inside one retrying read-write
 * transaction run as the system user. An approved outcome adds the bill quantity to the
 * accumulated total. It then sets status COMPLETED and read-only locks the attachment folder tree
 * and the item when the complete flag is true, or sets APPROVED otherwise. A returned outcome sets
 * RETURNED. Afterwards the listener may add the minor-version aspect, writes task values to the
 * item, syncs attachments, runs the transition activity and finally copies task variables up to
 * the execution.
 */
package no.quanolia.alfresco.workflow.civil.measuredquantity;

import java.util.ArrayList;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.lock.LockType;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.apache.log4j.Logger;

public class ForApprovalUserTaskCompleteListener extends AbstractMeasuredQuantityTaskListener {

	private static final long serialVersionUID = -6964828638449659170L;

	private static final Logger LOGGER = Logger.getLogger(ForApprovalUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Entering");
		}

		ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistItem = relatedDatalistItem.getNodeRef();
		
		final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_CIVIL_MEASURED_QUANTITY_FOR_APROVAL_TASK_OUTCOME);
		// Read outside the transaction and unboxed directly, so a null complete flag throws a
		// NullPointerException for every outcome, including a returned one.
		final boolean completed = (Boolean) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_CIVIL_MQ_COMPLETE);
		
		// The whole callback runs again if the helper retries the transaction, so each step inside
		// must be safe to repeat after a rollback.
		RetryingTransactionHelper.RetryingTransactionCallback<Void> txnWork = new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
			@Override
			public Void execute() throws Throwable {
				AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
					@Override
					public Void doWork() throws Exception {

						NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
						LockService lockService = getLyseWorkflowUtil().getServiceRegistry().getLockService();
						
						// Status changes here go only to the task variable. The item receives them
						// later through copyCivilMeasuredQuantityTaskVariablesToDatalistItem.
						if (LyseWorkflowModel.CivilMeasuredQuantityForApprovalUserTaskOutcome.APPROVED.getValue().equals(outcome)) {

							// update accumated quantity
							updateAccumulatedQuantity(task);
							
							//if completed
							if(completed) {
								// Update status
								getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_MQ_STATUS, LyseModel.CivilMQStatus.COMPLETED.getValue());
								
								// Lock folder and attachments
								NodeRef attachmentFolder = getAttachmentFolder(datalistItem);
								// A null folder means the item has zero or several
								// attachment-folder targets. In that case only the item itself is
								// locked.
								if (attachmentFolder != null) {
									lockService.lock(attachmentFolder, LockType.READ_ONLY_LOCK);
									
									for (NodeRef ref : getAttachments(attachmentFolder)) {
										lockService.lock(ref, LockType.READ_ONLY_LOCK);
									}
								}
								
								// Lock the Measured quantity List item
								lockService.lock(datalistItem, LockType.READ_ONLY_LOCK);
							//not completed
							} else {
								
								// Update status
								getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_MQ_STATUS, LyseModel.CivilMQStatus.APPROVED.getValue());
							}						
							
						} else if (LyseWorkflowModel.CivilMeasuredQuantityForApprovalUserTaskOutcome.RETURNED.getValue().equals(outcome)) {

							// Update status
							getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_MQ_STATUS, LyseModel.CivilMQStatus.RETURNED.getValue());
						}
						
						//add the minor version triggering aspect if the item is in for approval2 status
						if(LyseModel.CivilMQStatus.FOR_APPROVAL2.getValue().equals(nodeService.getProperty(datalistItem, LyseModel.PROP_CIVIL_MQ_STATUS))) {
							// The check reads the status still stored on the item, not the task
							// variable set above, because the item is not updated until the copy
							// that follows.
							alterTriggerMinorVersionAspect(task, false);
						}
						
						// Synchronize
						copyCivilMeasuredQuantityTaskVariablesToDatalistItem(task);
						// Runs after the property copy so that both the item's fields and its
						// document association reflect the submitted task.
						syncronizeAttachments(task);
						
						postTaskTransitionActivity(task, datalistItem, outcome);
						
						// Must be last action for listener (before commit-listeners)
						copyTaskVariablesToExecutionScope(task);
						return null;
					}

				});

				return null;

			}
		};
		
		// The arguments mean read-write and no forced new transaction, so the callback joins a
		// transaction that is already active.
		getLyseWorkflowUtil().getServiceRegistry().getTransactionService().getRetryingTransactionHelper().doInTransaction(txnWork, false, false);
	
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Exiting");
		}
	}

	/**
	 * Returns the single attachment-folder target. Both zero and several associations give null.
	 */
	private NodeRef getAttachmentFolder(NodeRef ref) {
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		List<AssociationRef> list = nodeService.getTargetAssocs(ref, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);

		if (list.size() == 1) {
			return list.get(0).getTargetRef();
		}

		return null;
	}

	/**
	 * Recursively get a folder and all nodes contained in it
	 * 
	 * @param folder the folder to start from
	 * @return the folder and all its descendants
	 */
	private List<NodeRef> getAttachments(NodeRef folder) {
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		ArrayList<NodeRef> list = new ArrayList<NodeRef>();

		list.add(folder);

		// The walk is depth-first with each folder listed before its contents. For example, folder
		// F holding folder G, which holds file x, gives [F, G, x].
		for (ChildAssociationRef ref : nodeService.getChildAssocs(folder, ContentModel.ASSOC_CONTAINS, RegexQNamePattern.MATCH_ALL)) {
			list.addAll(getAttachments(ref.getChildRef()));
		}

		return list;
	}
}
