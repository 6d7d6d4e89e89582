/*
 * Runs when a company discussion user task completes. It links the task's attachments to the
 * related datalist item and then locks them, doing both as the system user. The datalist item
 * comes from an execution variable. When the task carries no attachment list, nothing is changed.
 */
package no.quanolia.alfresco.workflow.companydocuments;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.log4j.Logger;

public class CompanyDiscussionUserTaskCompleteListener extends AbstractTaskListener{

	private static final Logger logger = Logger.getLogger(CompanyDiscussionUserTaskCompleteListener.class);
	private static final long serialVersionUID = -7219813998334560086L;

    @Override
    public void notifyInternal(DelegateTask task)
    {
        if(logger.isTraceEnabled()) logger.trace("Execute");
		
		final ActivitiScriptNodeList attachments;
		attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        ActivitiScriptNode datalistCompanyDocumentItemScriptNode;
        // The variable is cast and dereferenced without a null check, so the process must set the
        // related datalist item before this task completes, or a NullPointerException follows.
        datalistCompanyDocumentItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistCompanyDocumentItem = datalistCompanyDocumentItemScriptNode.getNodeRef();

		if(attachments != null)
		{
			// Association and locking run under the system identity rather than the identity of
			// the user completing the task.
			AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

				@Override
				public Object doWork() throws Exception {
					associateToDatalist(datalistCompanyDocumentItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
					// Locking comes after the association, so the attachments are already linked
					// to the item when they become locked.
					workflowUtil.lockNodes(attachments);
					return null;
				}
			});
		}
        if(logger.isTraceEnabled()) logger.trace("End");
    }
}
