/*
 * Runs when the confirm-outcome task completes. It stores the site's company tech role group as an
 * execution variable. If the task has attachments, it links them to the related datalist item and
 * locks them as the system user. Finally it runs the transition activity with the task's bpm
 * outcome.
 */
package no.quanolia.alfresco.workflow.companydocuments;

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

	private static final Logger logger = Logger.getLogger(ConfirmOutcomeUserTaskCompleteListener.class);
	private static final long serialVersionUID = -8911103696305291515L;

    @Override
    public void notifyInternal(DelegateTask task) {
        if(logger.isTraceEnabled()) logger.trace("Execute");

        ActivitiScriptNode datalistCompanyDocumentItemScriptNode;
        datalistCompanyDocumentItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        // The item must be set on the execution and must lie in a site, because both are
        // dereferenced without null checks.
        final NodeRef datalistCompanyDocumentItem = datalistCompanyDocumentItemScriptNode.getNodeRef();
        
        SiteService siteService = getLyseWorkflowUtil().getServiceRegistry().getSiteService();
        SiteInfo site = siteService.getSite(datalistCompanyDocumentItem);
        // Resolves the authority name of the group that holds the SiteCompanyTech role in the
        // item's site.
        String companyTechGroup = getLyseWorkflowUtil().getServiceRegistry().getSiteService().getSiteRoleGroup(site.getShortName(), "SiteCompanyTech");
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.COMPANY_TECHNICAL_GROUP_REP, companyTechGroup);
        
        final ActivitiScriptNodeList attachments;
		attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		// With no attachment list, linking and locking are skipped, but the transition activity
		// below still runs.
		if(attachments != null)
		{
			AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
				@Override
				public Object doWork() throws Exception {
					// Reads the item again inside the block. This local shadows the outer variable
					// of the same name and resolves to the same execution variable.
					ActivitiScriptNode datalistCompanyDocumentItemScriptNode;
					datalistCompanyDocumentItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
					final NodeRef datalistCompanyDocumentItem = datalistCompanyDocumentItemScriptNode.getNodeRef();
					
					associateToDatalist(datalistCompanyDocumentItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
					// Locking follows association, so the nodes are linked before they are locked.
					workflowUtil.lockNodes(attachments);
					return null;
				}
			});
		}
		// The outcome comes from the task's bpm outcome variable, unlike the company review
		// listener, which uses its own outcome property.
		postTaskTransitionActivity(task, datalistCompanyDocumentItem, (String) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_OUTCOME));
		
        if(logger.isTraceEnabled()) logger.trace("End");
    }
}
