/*
 * When the confirm outcome task completes, this listener records the site's SiteCompanyRep role
 * group on the execution, files any task attachments under the related datalist item, and then
 * passes on the task outcome. The attachment steps run as the system user in a fixed order: the
 * attachments are moved into an attachments folder keyed by "Contract" and the item's datalist ID,
 * then associated with the item, then locked. postTaskTransitionActivity runs afterwards whether
 * or not there were attachments.
 */
package no.quanolia.alfresco.workflow.contract;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.log4j.Logger;

public class ConfirmOutcomeUserTaskCompleteListener extends AbstractTaskListener
{
	private static final long serialVersionUID = -3005812784349310334L;
	private static final Logger logger = Logger.getLogger(ConfirmOutcomeUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task)
	{
		if (logger.isTraceEnabled())
		{
			logger.trace("Execute");
		}

		ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();
		SiteService siteService = getLyseWorkflowUtil().getServiceRegistry().getSiteService();
		// The item must lie inside a site, because getShortName is called on the result without a
		// check.
		SiteInfo site = siteService.getSite(datalistCdlItem);
		// The group name for the SiteCompanyRep role is stored as the company rep variable so that
		// later steps of the process can read it.
		String companyRepGroup = getLyseWorkflowUtil().getServiceRegistry().getSiteService().getSiteRoleGroup(site.getShortName(), "SiteCompanyRep");
		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.COMPANY_GROUP_REP, companyRepGroup);

		final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		if (attachments != null)
		{
			AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>()
			{
				@Override
				public Object doWork() throws Exception
				{
					NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
					// Inside the work the item is read again from the same execution variable, so
					// it is the same node as the outer datalistCdlItem.
					ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
					NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();
					// The datalist ID must be present and stored as an Integer; for example, an ID
					// of 42 becomes the folder key "42".
					Integer itemId = (Integer) nodeService.getProperty(datalistCdlItem, DatalistIDService.PROP_DATALISTITEM_ID);
					// The attachments are moved first, so they already sit in the item's
					// attachments folder when they are associated and locked.
					moveToAttachmentsFolder("Contract", itemId.toString(), datalistCdlItem, attachments.getNodeReferences());
					associateToDatalist(datalistCdlItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
					workflowUtil.lockNodes(attachments);
					return null;
				}
			});
		}

		postTaskTransitionActivity(task, datalistCdlItem, (String) getLyseWorkflowUtil().getTaskVar(task, WorkflowModel.PROP_OUTCOME));

		if (logger.isTraceEnabled())
		{
			logger.trace("End");
		}
	}
}
