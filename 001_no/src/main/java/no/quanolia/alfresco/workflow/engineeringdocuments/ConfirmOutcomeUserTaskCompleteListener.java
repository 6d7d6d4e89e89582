/*
 * On completion of the confirm outcome task, resolves the related datalist item and stores the
 * group for the site's "SiteContractorRep" role on the execution. If the task has attachments, it
 * links them to the item and locks them under the system account. It then forwards the bpm outcome
 * to postTaskTransitionActivity.
 */
package no.quanolia.alfresco.workflow.engineeringdocuments;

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

	private static final long serialVersionUID = -3005812784349310334L;

	private static final Logger logger = Logger.getLogger(ConfirmOutcomeUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task) {

		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		// Store the site's contractor representative group on the execution
		ActivitiScriptNode datalistEngItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistEngItem = datalistEngItemScriptNode.getNodeRef();

		SiteService siteService = this.getLyseWorkflowUtil().getServiceRegistry().getSiteService();
		// The item must belong to a site; a null SiteInfo would fail on the next line.
		SiteInfo site = siteService.getSite(datalistEngItem);

		String contractorRepGroup = this.getLyseWorkflowUtil().getServiceRegistry().getSiteService().getSiteRoleGroup(site.getShortName(), "SiteContractorRep");
		this.getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.CONTRACTOR_GROUP_REP, contractorRepGroup);

		// A null attachment list skips linking and locking entirely.
		final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		if (attachments != null) {
			AuthenticationUtil.runAsSystem(new RunAsWork<Object>() {

				@Override
				public Object doWork() throws Exception {
					// Resolves the same datalist item again from the execution variable instead of
					// using the outer local.
					ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(),
							LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
					NodeRef datalistEngItem = datalistCdlItemScriptNode.getNodeRef();
					// Unlike the company review completion, no internal permissions are set on the
					// linked attachments here, and the returned list is ignored.
					associateToDatalist(datalistEngItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
					// Locking happens after the attachments are linked to the item.
					workflowUtil.lockNodes(attachments);
					return null;
				}
			});
		}

		// Runs whether or not there were attachments, after the contractor group is stored.
		postTaskTransitionActivity(task, datalistEngItem, (String) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_OUTCOME));

		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}

	}

}
