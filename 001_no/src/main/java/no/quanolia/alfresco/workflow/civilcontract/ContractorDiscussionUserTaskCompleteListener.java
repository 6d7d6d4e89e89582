/*
 * When the contractor discussion task completes, files the task's attachments under the related
 * contract datalist item as the system user. It then calls postTaskTransitionActivity with the
 * task's generic outcome property.
 */
package no.quanolia.alfresco.workflow.civilcontract;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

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

public class ContractorDiscussionUserTaskCompleteListener extends AbstractTaskListener {

    private static final long serialVersionUID = 1689544785238428238L;

    private static final Logger logger = Logger.getLogger(ContractorDiscussionUserTaskCompleteListener.class);

    @Override
    public void notifyInternal(DelegateTask task) {
        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }
        final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        // The item is resolved before the attachment check, so a missing execution variable makes
        // the listener fail with NullPointerException even when there is nothing to file.
        final ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();
        // A null list skips the system-user block entirely; an empty list still runs it, which
        // reads the item's datalist ID and then moves, associates and finally locks the nodes.
        if (attachments != null) {
            AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
                @Override
                public Object doWork() throws Exception {
                    // The ID is cast to Integer and converted with toString, so an item without a
                    // datalist ID throws NullPointerException inside the block.
                    Integer itemId = (Integer) nodeService.getProperty(datalistCdlItem, DatalistIDService.PROP_DATALISTITEM_ID);
                    moveToAttachmentsFolder("Contracts", itemId.toString(), datalistCdlItem, attachments.getNodeReferences());
                    associateToDatalist(datalistCdlItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
                    workflowUtil.lockNodes(attachments);
                    return null;
                }
            });
        }

        // Runs after the system-user block, under the completing user.
        postTaskTransitionActivity(task, datalistCdlItem, (String) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_OUTCOME));

        if (logger.isTraceEnabled()) {
            logger.trace("End");
        }
    }
}
