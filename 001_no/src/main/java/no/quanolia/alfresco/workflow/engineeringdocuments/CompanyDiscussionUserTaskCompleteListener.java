/*
 * When a company discussion user task completes, attaches any uploaded attachments to the related
 * engineering datalist item. The attachments then get internal permissions through the engineering
 * document service and are locked, all as the system user. Afterwards the inherited
 * post-transition handling runs with the task's standard workflow outcome, whether or not
 * attachments were present.
 */
package no.quanolia.alfresco.workflow.engineeringdocuments;

import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.EngineeringDocumentService;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.log4j.Logger;

public class CompanyDiscussionUserTaskCompleteListener extends AbstractTaskListener {
	private static final long serialVersionUID = -4536570489942429034L;
	private static final Logger logger = Logger.getLogger(CompanyDiscussionUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {
		if (logger.isTraceEnabled()) // TODO check log level
			logger.trace("Execute");

		// Looked up by bean name from the Alfresco context on every call, not injected.
		final EngineeringDocumentService engineeringDocumentService = (EngineeringDocumentService) workflowUtil
				.getAlfrescoContextBean("lyse.engineeringDocumentService");		
		ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		// Cast directly to ActivitiScriptNode, so this variable must hold a script node. A plain
		// NodeRef would throw here, and a null would fail on the next line.
		ActivitiScriptNode datalistEngItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(
				task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistEngItem = datalistEngItemScriptNode.getNodeRef();
		// Attach the uploaded reply attachments to the datalist
		if (attachments != null) {
			AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
				@Override
				public Object doWork() throws Exception {
					// Permissions are applied to the list that associateToDatalist returns, not to
					// the raw attachment references.
					List<NodeRef> associateToDatalist = associateToDatalist(datalistEngItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
					engineeringDocumentService.setInternalPermissionsOnAttachments(associateToDatalist);
					workflowUtil.lockNodes(attachments);
					return null;
				}
			});
		}
		
		// The outcome comes from the standard workflow outcome task variable and must be a String
		// or null.
		postTaskTransitionActivity(task, datalistEngItem, (String) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_OUTCOME));

		if (logger.isTraceEnabled()) // TODO check log level
			logger.trace("End");
	}
}// end CompanyDiscussionUserTaskCompleteListener
