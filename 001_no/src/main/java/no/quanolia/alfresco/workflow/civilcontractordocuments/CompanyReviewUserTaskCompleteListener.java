/*
 * Handles completion of the company review task in the civil contractor document workflow. It
 * finds the related datalist item and, as the system user, ends each open company discussion task
 * and interface discussion task in that item's workflow. Still as the system user, it maps the
 * review outcome to a review status written to both the task and the item, builds a company
 * response text, and links and locks any attachments. It then records the comment, the assignee
 * and the site's contractor representative group on the execution. Last, it passes the outcome to
 * postTaskTransitionActivity.
 */
package no.quanolia.alfresco.workflow.civilcontractordocuments;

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

public class CompanyReviewUserTaskCompleteListener extends
		AbstractTaskListener {

	private static final Logger logger = Logger
			.getLogger(CompanyReviewUserTaskCompleteListener.class);
	private static final long serialVersionUID = 9183395544045825999L;

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		final NodeService nodeService = this.getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		final WorkflowService workflowService = this.getLyseWorkflowUtil().getServiceRegistry().getWorkflowService(); 

		// The related datalist item is kept as an execution variable. Its node is used for every
		// repository read and write below, and its workflow id property selects which process's
		// tasks get ended.
		ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) this.getLyseWorkflowUtil().getExecutionVar(task.getExecution(), 
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();
		String workflowId = (String) nodeService.getProperty(datalistCdlItem, LyseDatalistModel.PROP_WORKFLOW_ID);
		
		
		WorkflowTaskQuery query = new WorkflowTaskQuery();
		query.setProcessId(workflowId);
		query.setTaskName(LyseWorkflowModel.TYPE_CIVIL_CDL_COMPANY_DISCUSSION_TASK);
		// A separate final reference is needed because the anonymous RunAsWork can only capture
		// effectively final locals, and query is reassigned below for the second search.
		final WorkflowTaskQuery query2 = query;
		
		// As the system user, each company discussion task the query returns for this process is
		// ended with no transition id; an empty result ends nothing.
		AuthenticationUtil.runAsSystem(new RunAsWork<Object>() {
			@Override
			public Object doWork() throws Exception {
				List<WorkflowTask> queryTasks = workflowService.queryTasks(query2, false);
		
				for (WorkflowTask discussionTask : queryTasks) {
					logger.info(discussionTask.getName());
					workflowService.endTask(discussionTask.getId(), null);
				}
				
				return null;
			}
		});
		
		// Same pattern for interface discussion tasks, with a fresh query object so the company
		// discussion task name does not carry over.
		query = new WorkflowTaskQuery();
		query.setProcessId(workflowId);
		query.setTaskName(LyseWorkflowModel.TYPE_CIVIL_CDL_INTERFACE_DISCUSSION_TASK);
		final WorkflowTaskQuery query3 = query;
		AuthenticationUtil.runAsSystem(new RunAsWork<Object>() {
			@Override
			public Object doWork() throws Exception {
				List<WorkflowTask> queryTasks = workflowService.queryTasks(query3, false);
		
				for (WorkflowTask interfaceDisussionTask : queryTasks) {
					logger.info(interfaceDisussionTask.getName());
					workflowService.endTask(interfaceDisussionTask.getId(), null);
				}
				
				return null;
			}
		});
		
		// The outcome is read outside the system block; it decides both the review status below
		// and what postTaskTransitionActivity receives.
		final String companyReviewTaskOutcome = (String) this.getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_CIVIL_CDL_COMPANY_REVIEW_USERTASK_OUTCOME);
		
		AuthenticationUtil.runAsSystem(new RunAsWork<Object>() {
			public Object doWork() throws Exception {
				NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
				DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
				// Inside runAsSystem this still returns the user who completed the task, since
				// runAs changes only the run-as user, so the response carries that person's name.
				String userId = AuthenticationUtil.getFullyAuthenticatedUser();
				NodeRef userNodeRef = getLyseWorkflowUtil().getServiceRegistry().getPersonService().getPerson(userId);
				String firstName = (String) nodeService.getProperty(userNodeRef, ContentModel.PROP_FIRSTNAME);
				String lastName = (String) nodeService.getProperty(userNodeRef, ContentModel.PROP_LASTNAME);
				// For a revision property of 2 this yields "Company response (Rev. 2), ", then
				// today's date as yyyy-MM-dd, then the first and last name; a missing property or
				// name appears as the text null.
				String response = "Company response (Rev. " + nodeService.getProperty(datalistCdlItem, LyseModel.PROP_CDL_REV_NUMBER) + "), " +
						fmt.print(new DateTime()) + ", " +
						firstName + " " +
						lastName;
				
		// Each known outcome sets the same status on the task variable and on the item, and only
		// approved-with-comments and rejected also store the response text. An outcome matching
		// none of the three, including null, changes neither.
		if (LyseWorkflowModel.CivilCompanyReviewOutcome.APPROVED.getValue().equals(companyReviewTaskOutcome)) {
			getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, LyseModel.CivilCdlReviewStatus.APPROVED.getValue());
			nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, LyseModel.CivilCdlReviewStatus.APPROVED.getValue());
		} else if (LyseWorkflowModel.CivilCompanyReviewOutcome.APPROVED_WITH_COMMENTS.getValue().equals(companyReviewTaskOutcome)) {
			getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, LyseModel.CivilCdlReviewStatus.APPROVED_WITH_COMMENTS.getValue());
			getLyseWorkflowUtil().setTaskVar(task, LyseWorkflowModel.PROP_CIVIL_CDL_COMPANY_RESPONSE, response);
			nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, LyseModel.CivilCdlReviewStatus.APPROVED_WITH_COMMENTS.getValue());
		} else if (LyseWorkflowModel.CivilCompanyReviewOutcome.REJECTED.getValue().equals(companyReviewTaskOutcome)) {
			getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, LyseModel.CivilCdlReviewStatus.REJECTED.getValue());
			getLyseWorkflowUtil().setTaskVar(task, LyseWorkflowModel.PROP_CIVIL_CDL_COMPANY_RESPONSE, response);
			nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, LyseModel.CivilCdlReviewStatus.REJECTED.getValue());
		}

		// Task attachments are linked to the item through its attachments association and then
		// locked; a task with no attachment list skips both.
		ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		if (attachments != null) {
			// Associate the uploaded files with the model
			associateToDatalist(datalistCdlItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);

			// Lock the attachments
			workflowUtil.lockNodes(attachments);
		}
		
		return null;
			}
		});
		
		// The task comment is added to the datalist item, then the same bpm comment variable is
		// copied to the execution.
		String oldComment = (String) workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT);
		addDatalistComment(datalistCdlItem, task, oldComment);
		
		String bpmComment = (String) this.getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_COMMENT);
		this.getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_COMMENT, bpmComment);
		
		// Runs after the status and response task variables are set; EndListener reads the final
		// review status from the execution, not from the task.
		this.getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
		// Read outside any runAs block, so this records the user who completed this task.
		this.getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.PROP_CIVIL_CDL_COMPANY_REVIEW_USERTASK_ASSIGNEE, AuthenticationUtil.getFullyAuthenticatedUser());
	
		SiteService siteService = this.getLyseWorkflowUtil().getServiceRegistry().getSiteService();	
		SiteInfo site = siteService.getSite(datalistCdlItem);	
		// The site holding the item supplies the group for its SiteContractorRep role, stored on
		// the execution so it outlives this task.
		String contractorRepGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorRep");
		this.getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.CONTRACTOR_GROUP_REP, contractorRepGroup);
		
		// Receives the raw outcome string read before the system block.
		postTaskTransitionActivity(task, datalistCdlItem, companyReviewTaskOutcome);
		
		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}

}
