/*
 * When the confirm outcome task completes, this stores the contractor-rep group of the item's site
 * on the execution. Under the system account it links and locks any task attachments on the
 * related data list item. It then passes the task's standard outcome to
 * postTaskTransitionActivity.
 */
package no.quanolia.alfresco.workflow.contractordocuments;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.log4j.Logger;

public class ConfirmOutcomeUserTaskCompleteListener extends AbstractTaskListener {
	private static final long serialVersionUID = -3005812784349310334L;

	private static final Logger logger = Logger
			.getLogger(ConfirmOutcomeUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
        .getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// The item must be set as an execution variable; if it is missing, this fails before any
		// other step.
		final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();
		
		SiteService siteService = getLyseWorkflowUtil().getServiceRegistry().getSiteService();
		// A null site, for an item outside any site, makes the next line throw, so the group is
		// never stored.
		SiteInfo site = siteService.getSite(datalistCdlItem);
		String contractorRepGroup = getLyseWorkflowUtil()
				.getServiceRegistry().getSiteService().getSiteRoleGroup(site.getShortName(), "SiteContractorRep");
		// The group is stored on the execution before postTaskTransitionActivity runs.
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.CONTRACTOR_GROUP_REP, contractorRepGroup); 
		
		// Add attachments as document lib items to cdl item
		final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		if (attachments != null) {
			AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

				@Override
				public Object doWork() throws Exception {
					// The item is looked up again inside the work unit, from the same execution
					// variable as the outer lookup.
					final ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil()
							.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
					final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();
					
					associateToDatalist(datalistCdlItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);				
					workflowUtil.lockNodes(attachments);
					
					return null;
				}
			});
			
		}

		// This reads the generic bpm outcome property, unlike the company review listener, which
		// reads its own outcome property.
		postTaskTransitionActivity(task, datalistCdlItem,
				(String) getLyseWorkflowUtil().getTaskVar(task,
						WorkflowModel.PROP_OUTCOME));

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}

	}

}
