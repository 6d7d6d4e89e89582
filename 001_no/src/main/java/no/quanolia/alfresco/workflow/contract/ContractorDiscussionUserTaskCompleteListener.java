/*
 * When the contractor discussion task completes, this listener files the task's attachments under
 * the related datalist item as the system user. It moves them into the "Contract" attachments
 * folder keyed by the item's datalist ID, associates them with the item, and locks them. Unlike
 * the confirm outcome listener, it does not call postTaskTransitionActivity, and with no
 * attachments it only reads the item and logs.
 */
package no.quanolia.alfresco.workflow.contract;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class ContractorDiscussionUserTaskCompleteListener extends AbstractTaskListener
{
	private static final long serialVersionUID = -4536570489942429034L;
	private final static Logger logger = Logger.getLogger(ContractorDiscussionUserTaskCompleteListener.class);

	@Override
	public void notifyInternal(final DelegateTask task)
	{
		if (logger.isTraceEnabled())
		{
			logger.trace("Execute");
		}

		final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		// The node service and the item are final so that the anonymous RunAsWork below can use
		// them.
		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();

		if (attachments != null)
		{
			AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>()
			{
				@Override
				public Object doWork() throws Exception
				{
					// The item must carry an Integer datalist ID; for example, an ID of 7 yields
					// the folder key "7".
					Integer itemId = (Integer) nodeService.getProperty(datalistCdlItem, DatalistIDService.PROP_DATALISTITEM_ID);
					moveToAttachmentsFolder("Contract", itemId.toString(), datalistCdlItem, attachments.getNodeReferences());
					associateToDatalist(datalistCdlItem, attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
					workflowUtil.lockNodes(attachments);
					return null;
				}
			});
		}

		if (logger.isTraceEnabled())
		{
			logger.trace("End");
		}
	}
}
