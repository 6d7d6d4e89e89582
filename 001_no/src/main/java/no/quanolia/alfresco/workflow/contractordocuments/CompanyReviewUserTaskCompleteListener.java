/*
 * When the company review task completes, this closes out the review round on the related data
 * list item. It first ends any open company and interface discussion tasks of the item's current
 * workflow. Under the system account it then turns the review outcome into a review status, stored
 * both as a task variable and on the item, builds a dated response line for commented or rejected
 * outcomes, and links and locks attachments. Finally it copies the comment and task variables to
 * the execution, records the assignee and the site's contractor-rep group, and passes the outcome
 * to postTaskTransitionActivity.
 */
package no.quanolia.alfresco.workflow.contractordocuments;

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
	private static final long serialVersionUID = -3005812784349310334L;
	
	private static final Logger logger = Logger
			.getLogger(CompanyReviewUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		final WorkflowService workflowService = getLyseWorkflowUtil()
				.getServiceRegistry().getWorkflowService();

		// The related item must be set on the execution as a script node, or this cast or the
		// dereference below fails before any task is ended.
		final ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
	          .getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();
	
		// The process id comes from the workflow id stored on the item, so both queries below only
		// match tasks of the workflow currently tied to this item.
		String workflowId = (String) nodeService.getProperty(datalistCdlItem, LyseDatalistModel.PROP_WORKFLOW_ID);
		final WorkflowTaskQuery query = new WorkflowTaskQuery();
		query.setProcessId(workflowId);
		query.setTaskName(LyseWorkflowModel.TYPE_CDL_COMPANY_DISCUSSION_TASK);
	    // End open company discussion tasks
	    AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>()
		{
		   @Override
		   public Object doWork() throws Exception
		   {
			   // Each matching task is logged by name and then ended with a null transition, which
			   // makes the workflow service take that task's default transition.
			   List<WorkflowTask> queryTasks = workflowService.queryTasks(query, false);
			   for (WorkflowTask discussionTask : queryTasks) {
				   logger.info(discussionTask.getName());
				   workflowService.endTask(discussionTask.getId(), null);
			   }
		       return null;
		   }
		});
	    
	    // End open interface discussion tasks
	    final WorkflowTaskQuery query2 = new WorkflowTaskQuery();
		query2.setProcessId(workflowId);
		query2.setTaskName(LyseWorkflowModel.TYPE_CDL_INTERFACE_DISCUSSION_TASK);
	    AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>()
		{
		   @Override
		   public Object doWork() throws Exception
		   {
			   List<WorkflowTask> queryTasks = workflowService.queryTasks(query2, false);
			   for (WorkflowTask interfaceDisussionTask : queryTasks) {
				   logger.info(interfaceDisussionTask.getName());
				   workflowService.endTask(interfaceDisussionTask.getId(), null);
			   }
		       return null;
		   }
		});
		
		// The outcome is read before the system block, which captures it. A value that matches
		// none of the three outcomes below changes no status and sets no response, but attachments
		// are still handled.
		final String companyReviewTaskOutcome = (String) getLyseWorkflowUtil()
				.getTaskVar(task, LyseWorkflowModel.PROP_CDL_COMPANY_REVIEW_USERTASK_OUTCOME);
		
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>()
	    {
	       @Override
	       public Object doWork() throws Exception
	       {
				
				NodeService nodeService = getLyseWorkflowUtil()
				.getServiceRegistry().getNodeService();
				
				DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
		        // runAsSystem does not change the fully authenticated user, so this is the user
		        // who completed the task, not the system account.
		        String userId = AuthenticationUtil.getFullyAuthenticatedUser();
		        NodeRef userNodeRef = getLyseWorkflowUtil().getServiceRegistry().getPersonService().getPerson(userId);
				String firstName = (String) nodeService.getProperty(userNodeRef, ContentModel.PROP_FIRSTNAME);
		        String lastName = (String) nodeService.getProperty(userNodeRef, ContentModel.PROP_LASTNAME);
		        // With revision number 2 the line reads "Company response (Rev. 2), <today as
		        // yyyy-MM-dd>, <first name> <last name>". A missing name or revision prints as
		        // null.
		        String response = "Company response (Rev. " + nodeService.getProperty(datalistCdlItem, LyseModel.PROP_CDL_REV_NUMBER) + "), "
		        		+ fmt.print(new DateTime()) + ", " + firstName + " " + lastName;
					
				// APPROVED only sets the status on the task and the item; it stores no company
				// response.
				if (LyseWorkflowModel.CompanyReviewOutcome.APPROVED.getValue().equals(companyReviewTaskOutcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.APPROVED.getValue()); 
					nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.APPROVED.getValue());
					
				} else if (LyseWorkflowModel.CompanyReviewOutcome.APPROVED_WITH_COMMENTS.getValue().equals(companyReviewTaskOutcome)) {  
					// The hasAspect check adds the reviewed aspect only when the item does not
					// already carry it.
					if(!nodeService.hasAspect(datalistCdlItem, LyseModel.ASPECT_DOCUMENT_IS_REVIEWED)) {
						nodeService.addAspect(datalistCdlItem, LyseModel.ASPECT_DOCUMENT_IS_REVIEWED, null);
	            	}
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.APPROVED_WITH_COMMENTS.getValue());
					getLyseWorkflowUtil().setTaskVar(task, LyseWorkflowModel.PROP_CDL_COMPANY_RESPONSE, response);
					nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.APPROVED_WITH_COMMENTS.getValue());
					
				} else if (LyseWorkflowModel.CompanyReviewOutcome.REJECTED.getValue().equals(companyReviewTaskOutcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.REJECTED.getValue());
					getLyseWorkflowUtil().setTaskVar(task, LyseWorkflowModel.PROP_CDL_COMPANY_RESPONSE, response);
					nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.REJECTED.getValue());
				}
				
				// Add attachments if any
				final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
				if (attachments != null) {
					associateToDatalist(datalistCdlItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
					workflowUtil.lockNodes(attachments);	
				}
				
		      return null;
	       }
		});
		
		/**
		 * Handle datalist cdl and workflow comment
		 */
		String comment = (String) workflowUtil.getTaskVar(task,
				WorkflowModel.PROP_COMMENT);

		addDatalistComment(datalistCdlItem, task, comment);

		// Get bpm user comment from task.
		String bpmComment = (String) getLyseWorkflowUtil().getTaskVar(task,
				WorkflowModel.PROP_COMMENT);
		// Put comment on the execution as well.
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(),
				WorkflowModel.PROP_COMMENT, bpmComment);
		
		// Copy task variables to the execution and record the review assignee
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);
		// This records the fully authenticated user, i.e. whoever completed this task.
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(),
				LyseWorkflowModel.PROP_CDL_COMPANY_REVIEW_USERTASK_ASSIGNEE,
				AuthenticationUtil.getFullyAuthenticatedUser());
	
		SiteService siteService = getLyseWorkflowUtil().getServiceRegistry().getSiteService();
		// getSite must find a site for the item; if it returns null, getShortName throws before
		// the outcome is handled.
		SiteInfo site = siteService.getSite(datalistCdlItem);
		// This resolves the group for the SiteContractorRep site role and stores it on the
		// execution.
		String contractorRepGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorRep");
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.CONTRACTOR_GROUP_REP, contractorRepGroup); 

		/**
		 * Handle the outcome
		 */
		postTaskTransitionActivity(task, datalistCdlItem,
				companyReviewTaskOutcome);

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}

	}

}
