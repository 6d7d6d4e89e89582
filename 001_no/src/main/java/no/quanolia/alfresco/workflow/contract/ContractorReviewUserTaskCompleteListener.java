package no.quanolia.alfresco.workflow.contract;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Completion listener for the contractor review of a contract: ends the open contractor discussion
 * tasks, stores the decision on the item, files the attachments under "Contract", posts the comment
 * and names the company representatives who confirm. The contract counterpart of the civil contract
 * review's listener.
 */
public class ContractorReviewUserTaskCompleteListener extends AbstractTaskListener {
    private static final long serialVersionUID = -2903446218350457912L;
    private static final Logger logger = Logger.getLogger(ContractorReviewUserTaskCompleteListener.class);

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (logger.isTraceEnabled())
            logger.trace("Execute");

        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        final WorkflowService workflowService = getLyseWorkflowUtil().getServiceRegistry().getWorkflowService();

        ActivitiScriptNode datalistContractItemScriptNode = (ActivitiScriptNode)
                getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final NodeRef datalistContractItem = datalistContractItemScriptNode.getNodeRef();

        // End the open discussion tasks of this workflow.
        String workflowId = (String) nodeService.getProperty(datalistContractItem, LyseDatalistModel.PROP_WORKFLOW_ID);
        final WorkflowTaskQuery query = new WorkflowTaskQuery();
        query.setProcessId(workflowId);
        query.setTaskName(LyseWorkflowModel.TYPE_CONTRACT_COMPANY_DISCUSSION_TASK);
        AuthenticationUtil.runAsSystem(new RunAsWork<Object>() {
            @Override
            public Object doWork() throws Exception {
                List<WorkflowTask> discussionTasks = workflowService.queryTasks(query, false);
                for (WorkflowTask discussionTask : discussionTasks) {
                    workflowService.endTask(discussionTask.getId(), null);
                }
                return null;
            }
        });

        final String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_CONTRACT_CONTRACTOR_REVIEW_USERTASK_OUTCOME);

        AuthenticationUtil.runAsSystem(new RunAsWork<Object>() {
            @Override
            public Object doWork() throws Exception {
                // "Contractor response (Rev. A), 2024-03-05, Kari Nordmann", naming the completing user.
                NodeRef userNodeRef = getLyseWorkflowUtil().getServiceRegistry().getPersonService().getPerson(AuthenticationUtil.getFullyAuthenticatedUser());
                String response = "Contractor response (Rev. " + nodeService.getProperty(datalistContractItem, LyseModel.PROP_CDL_REV_NUMBER) + "), "
                        + DateTimeFormat.forPattern("yyyy-MM-dd").print(new DateTime()) + ", "
                        + nodeService.getProperty(userNodeRef, ContentModel.PROP_FIRSTNAME) + " " + nodeService.getProperty(userNodeRef, ContentModel.PROP_LASTNAME);

                String status = null;
                if (LyseWorkflowModel.ContractorReviewOutcome.APPROVED.getValue().equals(outcome)) {
                    status = LyseModel.CdlReviewStatus.APPROVED.getValue();
                } else if (LyseWorkflowModel.ContractorReviewOutcome.APPROVED_WITH_COMMENTS.getValue().equals(outcome)) {
                    if (!nodeService.hasAspect(datalistContractItem, LyseModel.ASPECT_DOCUMENT_IS_REVIEWED)) {
                        nodeService.addAspect(datalistContractItem, LyseModel.ASPECT_DOCUMENT_IS_REVIEWED, null);
                    }
                    status = LyseModel.CdlReviewStatus.APPROVED_WITH_COMMENTS.getValue();
                    getLyseWorkflowUtil().setTaskVar(task, LyseWorkflowModel.PROP_CONTRACT_COMPANY_RESPONSE, response);
                } else if (LyseWorkflowModel.ContractorReviewOutcome.REJECTED.getValue().equals(outcome)) {
                    status = LyseModel.CdlReviewStatus.REJECTED.getValue();
                    getLyseWorkflowUtil().setTaskVar(task, LyseWorkflowModel.PROP_CONTRACT_COMPANY_RESPONSE, response);
                }
                // An unknown outcome leaves the status as it is.
                if (status != null) {
                    getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CDL_REVIEW_STATUS, status);
                    nodeService.setProperty(datalistContractItem, LyseModel.PROP_CDL_REVIEW_STATUS, status);
                }

                ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
                if (attachments != null) {
                    Integer itemId = (Integer) nodeService.getProperty(datalistContractItem, DatalistIDService.PROP_DATALISTITEM_ID);
                    moveToAttachmentsFolder("Contract", itemId.toString(), datalistContractItem, attachments.getNodeReferences());
                    associateToDatalist(datalistContractItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
                    workflowUtil.lockNodes(attachments);
                }
                return null;
            }
        });

        String comment = (String) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_COMMENT);
        addDatalistComment(datalistContractItem, task, comment);
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_COMMENT, comment);

        getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.PROP_CONTRACT_CONTRACTOR_REVIEW_USERTASK_ASSIGNEE,
                AuthenticationUtil.getFullyAuthenticatedUser());

        // The company representatives of the item's site confirm.
        SiteService siteService = getLyseWorkflowUtil().getServiceRegistry().getSiteService();
        SiteInfo site = siteService.getSite(datalistContractItem);
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.COMPANY_GROUP_REP,
                siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyRep"));

        postTaskTransitionActivity(task, datalistContractItem, outcome);

        if (logger.isTraceEnabled())
            logger.trace("End");
    }
}
