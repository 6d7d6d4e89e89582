/*
 * Closes the company review user task for an engineering datalist item. It first ends every open
 * company discussion task and interface discussion task in the process whose id is stored on the
 * item. It then turns the review outcome into a CDL review status on both the task and the item,
 * and builds a response line for the outcomes that carry comments. Next it attaches and locks any
 * files, records the review comment, and copies the task variables to the execution. Last, it
 * stores the assignee and the site's contractor tech group for later steps and hands the outcome
 * to postTaskTransitionActivity.
 */
package no.quanolia.alfresco.workflow.engineeringdocuments;

import java.util.List;

import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.EngineeringDocumentService;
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
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CompanyReviewUserTaskCompleteListener extends AbstractTaskListener {

	private static final long serialVersionUID = -3005812784349310334L;

	private static final Logger logger = Logger.getLogger(CompanyReviewUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task) {

		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		// Services are looked up from the registry on each call rather than held in fields; the
		// engineering document service is fetched as a Spring context bean by name.
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		SiteService siteService = getLyseWorkflowUtil().getServiceRegistry().getSiteService();
		final WorkflowService workflowService = getLyseWorkflowUtil().getServiceRegistry().getWorkflowService();
		final EngineeringDocumentService engineeringDocumentService = (EngineeringDocumentService) workflowUtil.getAlfrescoContextBean("lyse.engineeringDocumentService");
		// The execution must hold the related datalist item; if the variable is null, the
		// getNodeRef call on the next line throws a NullPointerException.
		ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistEngItem = datalistCdlItemScriptNode.getNodeRef();
		// The process id used by both task queries comes from the item's stored workflow id
		// property, not from this task's own execution.
		final String workflowId = (String) nodeService.getProperty(datalistEngItem, LyseDatalistModel.PROP_WORKFLOW_ID);
		WorkflowTaskQuery query = new WorkflowTaskQuery();
		query.setProcessId(workflowId);
		query.setTaskName(LyseWorkflowModel.TYPE_ENG_COMPANY_DISCUSSION_TASK);
		// The query and the task endings run under the system account rather than as the user
		// completing the review.
		AuthenticationUtil.runAsSystem(new RunAsWork<Object>() {
			@Override
			public Object doWork() throws Exception {
				List<WorkflowTask> queryTasks = workflowService.queryTasks(query, false);
				for (WorkflowTask discussionTask : queryTasks) {
					logger.info(discussionTask.getName());
					// A null transition id ends each discussion task on its default transition; if
					// the query finds no tasks, nothing is ended.
					workflowService.endTask(discussionTask.getId(), null);
				}
				return null;
			}
		});

		// Same sweep as above, this time for interface discussion tasks in the same process.
		WorkflowTaskQuery query2 = new WorkflowTaskQuery();
		query2.setProcessId(workflowId);
		query2.setTaskName(LyseWorkflowModel.TYPE_ENG_INTERFACE_DISCUSSION_TASK);
		AuthenticationUtil.runAsSystem(new RunAsWork<Object>() {
			@Override
			public Object doWork() throws Exception {
				List<WorkflowTask> queryTasks = workflowService.queryTasks(query2, false);
				for (WorkflowTask interfaceDisussionTask : queryTasks) {
					logger.info(interfaceDisussionTask.getName());
					workflowService.endTask(interfaceDisussionTask.getId(), null);
				}
				return null;
			}
		});

		// The outcome is read outside the system block so the inner class can capture it. A null
		// or unknown value matches none of the three branches below, so no status is written, but
		// attachments are still handled.
		final String companyReviewTaskOutcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_ENG_COMPANY_REVIEW_USERTASK_OUTCOME);

		AuthenticationUtil.runAsSystem(new RunAsWork<Object>() {

			@Override
			public Object doWork() throws Exception {
				NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
				DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
				// Inside runAsSystem this still returns the real signed-in user, so the response
				// names the person completing the review, not the system account.
				String userId = AuthenticationUtil.getFullyAuthenticatedUser();
				NodeRef userNodeRef = getLyseWorkflowUtil().getServiceRegistry().getPersonService().getPerson(userId);
				String firstName = (String) nodeService.getProperty(userNodeRef, ContentModel.PROP_FIRSTNAME);
				// A missing first name, last name or revision number is printed as the text "null"
				// in the response line built below.
				String lastName = (String) nodeService.getProperty(userNodeRef, ContentModel.PROP_LASTNAME);

				// Company response (Rev. X), yyyy-MM-dd, Firstname Lastname
				String response = "Company response (Rev. " + nodeService.getProperty(datalistEngItem, LyseModel.PROP_CDL_REV_NUMBER) + "), " + fmt.print(new DateTime())
						+ ", " + firstName + " " + lastName;

				// A plain approval sets only the status; no response text is stored for it.
				if (LyseWorkflowModel.EngCompanyReviewOutcome.APPROVED.getValue().equals(companyReviewTaskOutcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.APPROVED.getValue());
					nodeService.setProperty(datalistEngItem, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.APPROVED.getValue());
				} else if (LyseWorkflowModel.EngCompanyReviewOutcome.APPROVED_WITH_COMMENTS.getValue().equals(companyReviewTaskOutcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.APPROVED_WITH_COMMENTS.getValue());
					getLyseWorkflowUtil().setTaskVar(task, LyseWorkflowModel.PROP_ENG_COMPANY_RESPONSE, response);
					nodeService.setProperty(datalistEngItem, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.APPROVED_WITH_COMMENTS.getValue());

					// Only approved-with-comments lifts the bpm comment from task to execution
					// scope, so later steps in the process can read it.
					String bpmComment = (String) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_COMMENT);
					getLyseWorkflowUtil().setExecutionVar(task.getExecution(), WorkflowModel.PROP_COMMENT, bpmComment);

				} else if (LyseWorkflowModel.EngCompanyReviewOutcome.REJECTED.getValue().equals(companyReviewTaskOutcome)) {
					getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.REJECTED.getValue());
					getLyseWorkflowUtil().setTaskVar(task, LyseWorkflowModel.PROP_ENG_COMPANY_RESPONSE, response);
					nodeService.setProperty(datalistEngItem, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.REJECTED.getValue());

				}

				// Attachments are linked to the item first. Internal permissions are then set on
				// the returned node list, and only after that are the attachments locked. A null
				// list skips all three steps.
				ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
				if (attachments != null) {
					List<NodeRef> associateToDatalist = associateToDatalist(datalistEngItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
					engineeringDocumentService.setInternalPermissionsOnAttachments(associateToDatalist);
					workflowUtil.lockNodes(attachments);
				}
				return null;
			}
		});

		String reviewComment = (String) workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT);
		// A null, empty or whitespace-only comment is not added to the datalist; a non-blank one
		// is stored with the ENGINEERING restriction.
		if (StringUtils.isNotBlank(reviewComment)) {
			addDatalistComment(datalistEngItem, task, (String) workflowUtil.getTaskVar(task, WorkflowModel.PROP_COMMENT), CommentRestriction.ENGINEERING.toString());
		}
		// This runs after the task variables above are set, so status and response reach execution
		// scope; moving it earlier would leave them on the task only.
		getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.PROP_ENG_COMPANY_REVIEW_USERTASK_ASSIGNEE, AuthenticationUtil.getFullyAuthenticatedUser());
		// The item must lie within a site; a null SiteInfo would fail on getShortName.
		SiteInfo site = siteService.getSite(datalistEngItem);
		// Resolves the group behind the site's "SiteContractorTech" role and stores it as
		// ENGINEERING_GROUP for later task assignment.
		String engineeringGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorTech");
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.ENGINEERING_GROUP, engineeringGroup);

		// Outcome-based routing runs last, after all state above is stored on the item and the
		// execution.
		this.postTaskTransitionActivity(task, datalistEngItem, companyReviewTaskOutcome);

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}

	}

}
