/*
 * When the company discussion task completes, this reads the task's attachments and the related
 * data list item from the execution. Under the system account it then links the attachments to
 * that item and locks them. If the task has no attachment list, nothing is linked or locked.
 */
package no.quanolia.alfresco.workflow.contractordocuments;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.log4j.Logger;

public class CompanyDiscussionUserTaskCompleteListener extends AbstractTaskListener {
	private static final long serialVersionUID = -4536570489942429034L;

	private static final Logger logger = Logger
			.getLogger(CompanyDiscussionUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}
		// The attachment list may be null, so the block below checks for that before using it.
		final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(
				task, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		final ActivitiScriptNode datalistItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
				.getExecutionVar(task.getExecution(),
						LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// The execution variable must hold a script node, or the cast or this dereference fails
		// before any attachment is handled.
		final NodeRef datalistItem = datalistItemScriptNode.getNodeRef();

		// Add attachments as document lib items to cdl item
		if (attachments != null) {
			AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

				@Override
				public Object doWork() throws Exception {
					// Add list of documents to data list item, related to
					// task.
					associateToDatalist(datalistItem,
							attachments.getNodeReferences(),
							LyseDatalistModel.ASSOC_ATTACHMENTS);
					// Locking runs after linking, inside the same system-run unit, so an
					// attachment is only locked once its link to the item has been made.
					workflowUtil.lockNodes(attachments);

					return null;
				}
			});
		}

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}

}
