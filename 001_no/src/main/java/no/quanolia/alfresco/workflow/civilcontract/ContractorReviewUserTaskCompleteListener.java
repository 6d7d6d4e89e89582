/*
 * Handles completion of the contractor review task. It ends the process's open company discussion
 * tasks, then records the review outcome as a status on the linked data-list item and in task
 * variables. It also files, links and locks any task attachments. Finally it pushes the comment,
 * the assignee and the site's company rep group into the execution scope before the transition
 * activity runs. The data-list item is taken from an execution variable and shared by every step,
 * and the repository work runs as the system user inside two RunAsWork blocks.
 */
package no.quanolia.alfresco.workflow.civilcontract;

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
import org.joda.time.format.DateTimeFormatter;

public class ContractorReviewUserTaskCompleteListener extends AbstractTaskListener {
    private static final long serialVersionUID = -1246853790678358751L;
    private static final Logger logger = Logger.getLogger(ContractorReviewUserTaskCompleteListener.class);

    @Override
    public void notifyInternal(DelegateTask task) {
        if (logger.isTraceEnabled())
            logger.trace("Execute");

        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        final WorkflowService workflowService = getLyseWorkflowUtil().getServiceRegistry().getWorkflowService();

        // The cast expects the execution variable to hold a script node for the contract data-list
        // item that the workflow runs on; the start listener reads the same variable.
        ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode)
                getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

        final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();


        // terminate all discussion tasks of this workflow
        String workflowId = (String) nodeService.getProperty(datalistCdlItem, LyseDatalistModel.PROP_WORKFLOW_ID);
        // The query is limited to the process whose id is stored on the data-list item and to the
        // company discussion task type, so tasks of other processes are left alone.
        final WorkflowTaskQuery query = new WorkflowTaskQuery();
        query.setProcessId(workflowId);
        query.setTaskName(LyseWorkflowModel.TYPE_CIVIL_CONTRACT_COMPANY_DISCUSSION_TASK);

        // The query and the ending of tasks run as system, so tasks assigned to other users can be
        // found and ended by whoever completes this review.
        AuthenticationUtil.runAsSystem(new RunAsWork<Object>() {
            @Override
            public Object doWork() throws Exception {
                List<WorkflowTask> queryTasks = workflowService.queryTasks(query, false);
                for (WorkflowTask discussionTask : queryTasks) {
                    logger.info(discussionTask.getName());
                    // Passing a null transition id ends each discussion task along its default
                    // transition.
                    workflowService.endTask(discussionTask.getId(), null);
                }
                return null;
            }
        });

        // The outcome is read once and made final so that both the anonymous RunAsWork and
        // postTaskTransitionActivity at the end can use it.
        final String contractContractorReviewTaskOutcome = (String) getLyseWorkflowUtil().getTaskVar
                (task, LyseWorkflowModel.PROP_CIVIL_CONTRACT_CONTRACTOR_REVIEW_USERTASK_OUTCOME);

        AuthenticationUtil.runAsSystem(new RunAsWork<Object>() {

            @Override
            public Object doWork() throws Exception {
                NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry()
                        .getNodeService();
                
                final DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
                // This reads the fully authenticated user, not the system run-as user, so the name
                // in the response is the person who completed the task.
                String userId = AuthenticationUtil.getFullyAuthenticatedUser();
                NodeRef userNodeRef = getLyseWorkflowUtil().getServiceRegistry().getPersonService().getPerson(userId);
                String firstName = (String) nodeService.getProperty(userNodeRef, ContentModel.PROP_FIRSTNAME);
                // If either name property is unset, string concatenation writes the word null in
                // its place, for example "Contractor response (Rev. 3), <today>, First null".
                String lastName = (String) nodeService.getProperty(userNodeRef, ContentModel.PROP_LASTNAME);
                
                //Contractor response ("rev number"), "date", "user name"
                String response = 
                        "Contractor response (Rev. " + nodeService.getProperty(datalistCdlItem, LyseModel.PROP_CDL_REV_NUMBER) + "), "
                        + fmt.print(new DateTime()) + ", " + firstName + " " + lastName;
                
                // Each branch compares a constant's value with the outcome, so a null or unknown
                // outcome matches none of them and leaves the status unchanged. Only the
                // approved-with-comments and rejected branches store the response text.
                if (LyseWorkflowModel.CompanyReviewOutcome.APPROVED.getValue().equals(contractContractorReviewTaskOutcome)) {
                    getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, LyseModel.CivilCdlReviewStatus.APPROVED.getValue());
                    
                    nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS,
                            LyseModel.CivilCdlReviewStatus.APPROVED.getValue());
                } else if (LyseWorkflowModel.CompanyReviewOutcome.APPROVED_WITH_COMMENTS.getValue().equals(contractContractorReviewTaskOutcome)) {
                    // The marker aspect is added only if it is missing; the start listener removes
                    // it again when a new review begins.
                    if (!nodeService.hasAspect(datalistCdlItem, LyseModel.ASPECT_DOCUMENT_IS_REVIEWED)) {
                        nodeService.addAspect(datalistCdlItem, LyseModel.ASPECT_DOCUMENT_IS_REVIEWED, null);
                    }
                    
                    // The status goes into a task variable as well as onto the node, so that
                    // copyTaskVariablesToExecutionScope later carries it to the execution, where
                    // the end listener reads it.
                    getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, 
                            LyseModel.CivilCdlReviewStatus.APPROVED_WITH_COMMENTS.getValue());
                    
                    getLyseWorkflowUtil().setTaskVar(task, LyseWorkflowModel.PROP_CIVIL_CONTRACT_COMPANY_RESPONSE, response);
                    
                    nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS,
                            LyseModel.CivilCdlReviewStatus.APPROVED_WITH_COMMENTS.getValue());
                } else if (LyseWorkflowModel.CompanyReviewOutcome.REJECTED.getValue().equals(contractContractorReviewTaskOutcome)) {
                    getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, LyseModel.CivilCdlReviewStatus.REJECTED.getValue());
                    
                    getLyseWorkflowUtil().setTaskVar(task, LyseWorkflowModel.PROP_CIVIL_CONTRACT_COMPANY_RESPONSE, response);
                    
                    nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS,
                            LyseModel.CivilCdlReviewStatus.REJECTED.getValue());
                }
                
                ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task,
                        LyseWorkflowModel.ASSOC_ATTACHMENTS);

                // A null list means nothing is attached, and moving, linking and locking are all
                // skipped.
                if (attachments != null) {
                    Integer itemId = (Integer) nodeService.getProperty(datalistCdlItem, DatalistIDService.PROP_DATALISTITEM_ID);
                    // The data-list item id names the subfolder under "Contracts"; for example,
                    // item 42 gives subfolder "42". The files are moved first, then associated
                    // with the item, then locked.
                    moveToAttachmentsFolder("Contracts", itemId.toString(), datalistCdlItem, attachments.getNodeReferences());
                    associateToDatalist(datalistCdlItem, attachments.getNodeReferences(),
                            LyseDatalistModel.ASSOC_ATTACHMENTS);
                    workflowUtil.lockNodes(attachments);
                }
                
                return null;
            }
        });


        // The task's bpm comment is added as a comment on the data-list item.
        addDatalistComment(datalistCdlItem, task,
                (String) workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT));

        String bpmComment = (String) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_COMMENT);
        // The same comment is also set explicitly as an execution variable, in addition to the
        // general copy that follows.
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_COMMENT, bpmComment);

        // Copy all task variables to the execution scope
        getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

        // This overwrites the assignee variable that the start listener filled with the
        // responsible user's name, replacing it with the user who actually completed the task.
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(),
                LyseWorkflowModel.PROP_CIVIL_CONTRACT_CONTRACTOR_REVIEW_USERTASK_ASSIGNEE, AuthenticationUtil
                .getFullyAuthenticatedUser());

        //find the site's company rep group name
        SiteService siteService = getLyseWorkflowUtil().getServiceRegistry().getSiteService();
        SiteInfo site = siteService.getSite(datalistCdlItem);
        // The group for the "SiteCompanyRep" role in the item's site is stored in the execution
        // for use after this task.
        String companyRepGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyRep");
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.COMPANY_GROUP_REP, companyRepGroup);
        
        // This is called last, after every execution variable above has been set.
        postTaskTransitionActivity(task, datalistCdlItem, contractContractorReviewTaskOutcome);

        if (logger.isTraceEnabled())
            logger.trace("End");
    }
}
