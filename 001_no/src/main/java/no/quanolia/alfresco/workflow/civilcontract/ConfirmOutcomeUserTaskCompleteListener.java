/*
 * When the civil contract confirm-outcome task completes, looks up the site holding the related
 * datalist item and stores that site's SiteCompanyRep role group as an execution variable. It then
 * files any task attachments under the item as the system user and calls
 * postTaskTransitionActivity with the task's generic outcome. The group is set in execution scope,
 * so it outlives this task.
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
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.log4j.Logger;

public class ConfirmOutcomeUserTaskCompleteListener extends AbstractTaskListener {

    private static final long serialVersionUID = 7090781687975417290L;

    private static final Logger logger = Logger.getLogger(ConfirmOutcomeUserTaskCompleteListener.class);

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }

        final ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

        final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();

        SiteService siteService = getLyseWorkflowUtil().getServiceRegistry().getSiteService();
        // getSite resolves the site from the node; if the item lies outside any site, site is null
        // and getShortName throws NullPointerException.
        SiteInfo site = siteService.getSite(datalistCdlItem);
        String companyRepGroup = getLyseWorkflowUtil().getServiceRegistry().getSiteService().getSiteRoleGroup(site.getShortName(), "SiteCompanyRep");
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.COMPANY_GROUP_REP, companyRepGroup);

        final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        // When the task has no attachment list, nothing is moved, associated or locked; an empty
        // list still goes through the block.
        if (attachments != null) {
            AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
                @Override
                public Object doWork() throws Exception {
                    NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
                    // The item is read again from the execution inside the block instead of
                    // reusing the outer variable; both come from the same execution variable.
                    ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

                    NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();
                    Integer itemId = (Integer) nodeService.getProperty(datalistCdlItem, DatalistIDService.PROP_DATALISTITEM_ID);
                    moveToAttachmentsFolder("Contracts", itemId.toString(), datalistCdlItem, attachments.getNodeReferences());
                    associateToDatalist(datalistCdlItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);

                    // The lock is applied only after the nodes have been moved and associated with
                    // the item.
                    workflowUtil.lockNodes(attachments);
                    return null;
                }
            });
        }

        // The outcome is the generic workflow outcome property, not a task-specific one.
        postTaskTransitionActivity(task, datalistCdlItem, (String) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_OUTCOME));

        if (logger.isTraceEnabled()) {
            logger.trace("End");
        }
    }
}
