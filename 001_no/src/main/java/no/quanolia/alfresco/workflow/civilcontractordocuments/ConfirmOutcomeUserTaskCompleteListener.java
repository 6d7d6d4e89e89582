/*
 * On completion of the confirm outcome task it stores the contractor representative group of the
 * item's site on the execution. Under the system user it links and locks any task attachments
 * against the related datalist item. It then passes the task's bpm outcome variable to
 * postTaskTransitionActivity.
 */
package no.quanolia.alfresco.workflow.civilcontractordocuments;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.log4j.Logger;

public class ConfirmOutcomeUserTaskCompleteListener extends AbstractTaskListener {

	private static final Logger logger = Logger
			.getLogger(ConfirmOutcomeUserTaskCompleteListener.class);
	private static final long serialVersionUID = -7373799258026247143L;

	@Override
	public void notifyInternal(final DelegateTask task) {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) this.getLyseWorkflowUtil().getExecutionVar(task.getExecution(), 
				LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		
		final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();
		
		SiteService siteService = this.getLyseWorkflowUtil().getServiceRegistry().getSiteService();	
		SiteInfo site = siteService.getSite(datalistCdlItem);	
		// Group name for the SiteContractorRep role of the site containing the item; it overwrites
		// any earlier value stored under the same execution variable.
		String contractorRepGroup = this.getLyseWorkflowUtil().getServiceRegistry().getSiteService().getSiteRoleGroup(site.getShortName(), "SiteContractorRep");
		this.getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.CONTRACTOR_GROUP_REP, contractorRepGroup);
	
		final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		if (attachments != null) {
			// Associate the uploaded files with the model and lock them
			AuthenticationUtil.runAsSystem(new RunAsWork<Object>() {
				public Object doWork() throws Exception {
					// Inside the system block the item is read again from the same execution
					// variable used above.
					ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), 
							LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
					final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef(); 
					
					associateToDatalist(datalistCdlItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
					workflowUtil.lockNodes(attachments);
					return null;
				}
			});
		}

		// The outcome comes from the standard bpm outcome task variable, unlike company review,
		// which uses its own outcome property.
		postTaskTransitionActivity(task, datalistCdlItem, (String) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_OUTCOME));

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}

}
