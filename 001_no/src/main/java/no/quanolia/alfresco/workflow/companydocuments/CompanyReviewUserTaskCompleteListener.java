/*
 * Runs when the company review task completes. It ends any company discussion and interface
 * discussion tasks still open in the same process, then turns the review outcome into a review
 * status on the task and on the datalist item. The commented and rejected outcomes also get a
 * dated company response. Next it links and locks attachments, adds the bpm comment to the
 * datalist, and copies the comment and task variables to execution scope. It also stores the
 * completing user and the site's company tech role group, and runs the transition activity last.
 */
package no.quanolia.alfresco.workflow.companydocuments;

import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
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

public class CompanyReviewUserTaskCompleteListener extends AbstractTaskListener {

	private static final Logger logger = Logger.getLogger(CompanyReviewUserTaskCompleteListener.class);
	private static final long serialVersionUID = -3267466522261799770L;

	
    @Override
    public void notifyInternal(DelegateTask task)
    {
        if(logger.isTraceEnabled()) logger.trace("Execute");
        
        // Both services are captured final so the anonymous RunAsWork blocks below can use them.
        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        final WorkflowService workflowService = getLyseWorkflowUtil().getServiceRegistry().getWorkflowService(); 
        
        /**--Close all open company discussion tasks--*/
        ActivitiScriptNode datalistCompanyDocumentItemScriptNode;
        datalistCompanyDocumentItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistCompanyDocumentItem = datalistCompanyDocumentItemScriptNode.getNodeRef();
        // The process id for the task queries is the workflow id stored on the datalist item, not
        // one taken from the task. EndListener clears this property when the process ends.
        String workflowId = (String) nodeService.getProperty(datalistCompanyDocumentItem, LyseDatalistModel.PROP_WORKFLOW_ID);
        final WorkflowTaskQuery query = new WorkflowTaskQuery();
        query.setProcessId(workflowId);
        query.setTaskName(LyseWorkflowModel.TYPE_COMPANY_DOCUMENT_COMPANY_DISCUSSION_TASK);
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
        	@Override
        	public Object doWork() throws Exception {
        		// The query and each endTask run inside the system block, so they do not run under
        		// the completing user's identity.
        		List<WorkflowTask> queryTasks = workflowService.queryTasks(query, false);

        		for(WorkflowTask discussionTask : queryTasks){
        			logger.info(discussionTask.getName());
        			// A null transition id leaves the transition choice to the workflow service's
        			// default for that task.
        			workflowService.endTask(discussionTask.getId(), null);
        		}
        		return null;
        	}});
        
        /**--Close all open interface discussion tasks--*/
        WorkflowTaskQuery query2 = new WorkflowTaskQuery();
        // Same process id as the first query, but matching interface discussion tasks; they are
        // ended the same way.
        query2.setProcessId(workflowId);
        query2.setTaskName(LyseWorkflowModel.TYPE_COMPANY_DOCUMENT_INTERFACE_DISCUSSION_TASK);
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
        	@Override
        	public Object doWork() throws Exception {
        		List<WorkflowTask> queryTasks = workflowService.queryTasks(query2, false);

        		for(WorkflowTask interfaceDisussionTask : queryTasks){
        			logger.info(interfaceDisussionTask.getName());
        			workflowService.endTask(interfaceDisussionTask.getId(), null);
        		}
        		return null;
        	}});
        
        // The outcome is read once, outside the system block, and captured by the block below.
        final String companyReviewTaskOutcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_COMPANY_DOCUMENT_COMPANY_REVIEW_USERTASK_OUTCOME);

        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>()
        {
        	@Override
        	public Object doWork() throws Exception {
        		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        		DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
        		// Inside runAsSystem this still returns the real authenticated user, not the
        		// system run-as identity, so the response names the person who completed the task.
        		String userId =  AuthenticationUtil.getFullyAuthenticatedUser();
        		NodeRef userNodeRef = getLyseWorkflowUtil().getServiceRegistry().getPersonService().getPerson(userId);
        		String firstName = (String) nodeService.getProperty(userNodeRef, ContentModel.PROP_FIRSTNAME);
        		String lastName = (String) nodeService.getProperty(userNodeRef, ContentModel.PROP_LASTNAME);
        		// With a revision property of 3, the text is "Company response (Rev. 3), "
        		// followed by today's date as yyyy-MM-dd, a comma, then first name, a space, and
        		// last name. Any null property is written as "null" by string concatenation.
        		String response = "Company response (Rev. " +nodeService.getProperty(datalistCompanyDocumentItem, LyseModel.PROP_CDL_REV_NUMBER)+ "), "+ fmt.print(new DateTime())+", "+firstName+ " "+lastName;

        		// Each comparison calls equals on the constant, so a null or unknown outcome falls
        		// through all three branches and leaves the status unchanged. Attachments are
        		// still processed in that case.
        		if(LyseWorkflowModel.CompanysDocumentReviewOutcome.APPROVED.getValue().equals(companyReviewTaskOutcome))
        		{
        			getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS, LyseModel.CompanysDocumentReviewStatus.APPROVED.getValue());
        			nodeService.setProperty(datalistCompanyDocumentItem, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS, LyseModel.CompanysDocumentReviewStatus.APPROVED.getValue());
        		}
        		else if(LyseWorkflowModel.CompanysDocumentReviewOutcome.APPROVED_WITH_COMMENTS.getValue().equals(companyReviewTaskOutcome))
        		{
        			// Only the approved-with-comments branch adds this aspect, and only when the
        			// item lacks it.
        			if(!nodeService.hasAspect(datalistCompanyDocumentItem, LyseModel.ASPECT_DOCUMENT_IS_REVIEWED))
        				nodeService.addAspect(datalistCompanyDocumentItem, LyseModel.ASPECT_DOCUMENT_IS_REVIEWED, null);
        			// The status and response are set as task variables so the bulk copy below
        			// carries them into execution scope.
        			getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS, LyseModel.CompanysDocumentReviewStatus.APPROVED_WITH_COMMENTS.getValue());
        			getLyseWorkflowUtil().setTaskVar(task, LyseWorkflowModel.PROP_COMPANY_DOCUMENT_COMPANY_RESPONSE, response);

        			nodeService.setProperty(datalistCompanyDocumentItem, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS, LyseModel.CompanysDocumentReviewStatus.APPROVED_WITH_COMMENTS.getValue());
        		}
        		else if(LyseWorkflowModel.CompanysDocumentReviewOutcome.REJECTED.getValue().equals(companyReviewTaskOutcome))
        		{
        			getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS, LyseModel.CompanysDocumentReviewStatus.REJECTED.getValue());
        			getLyseWorkflowUtil().setTaskVar(task, LyseWorkflowModel.PROP_COMPANY_DOCUMENT_COMPANY_RESPONSE, response);
        			nodeService.setProperty(datalistCompanyDocumentItem, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS, LyseModel.CompanysDocumentReviewStatus.REJECTED.getValue());
        		}
        		
        		// Attachments are handled in the same system block, after the status is written.
        		final ActivitiScriptNodeList attachments;
        		attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        		if(attachments != null)
        		{
        				associateToDatalist(datalistCompanyDocumentItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
        				workflowUtil.lockNodes(attachments);
        		}
				return null;
        	}
        });
        // The bpm comment left on the task is added as a comment on the datalist item.
        String bpmComment = (String)workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT);
        
        addDatalistComment(datalistCompanyDocumentItem, task, bpmComment);

        

        // The comment is read again after addDatalistComment instead of reusing the earlier value,
        // and this second value is what goes to execution scope.
        bpmComment = (String) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_COMMENT);
        
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_COMMENT, bpmComment);

		// Copies the task variables, including the status and response set above, into execution
		// scope.
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
		// Set after the bulk copy, so this value is the one left in execution scope.
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.PROP_COMPANY_DOCUMENT_COMPANY_REVIEW_USERTASK_ASSIGNEE, AuthenticationUtil.getFullyAuthenticatedUser());

        SiteService siteService = getLyseWorkflowUtil().getServiceRegistry().getSiteService();
		// The site is looked up from the datalist item and its short name is dereferenced, so the
		// item must sit inside a site.
		SiteInfo site = siteService.getSite(datalistCompanyDocumentItem);
        // Resolves the authority name of the group for the site's SiteCompanyTech role. It is
        // stored so later process steps can read it from the execution.
        String companyTechGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyTech");
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.COMPANY_TECHNICAL_GROUP_REP, companyTechGroup);
		
        // Runs last, after all execution variables are in place, and gets the review outcome read
        // earlier.
        postTaskTransitionActivity(task, datalistCompanyDocumentItem, companyReviewTaskOutcome);
        
        if(logger.isTraceEnabled()) logger.trace("End");

    }
}
