/*
 * Runs when the NCR process ends. It reads the approval outcome and the response from execution
 * variables and writes both onto the related data list item, running as the system user. If the
 * outcome is approved, approved with comments or rejected, it also locks every attachment linked
 * to the item. It then passes control to the inherited end-listener behaviour.
 */
package no.quanolia.alfresco.workflow.ncr;

import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractEndListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class EndListener extends AbstractEndListener {

	private static final long serialVersionUID = -7604735116100042974L;

	private static final Logger logger = Logger.getLogger(EndListener.class);

	@Override
	public void notify(DelegateExecution execution) throws Exception {
		if (logger.isTraceEnabled()) {
			logger.trace("Execute");
		}

		// The cast assumes the execution holds the related item as a script node; if the variable
		// is null, getNodeRef below fails.
		ActivitiScriptNode datalistNcrItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(
				execution, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		final NodeRef datalistNcrItem = datalistNcrItemScriptNode.getNodeRef();

		final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		// Both values are read outside the system-user block and kept as final locals so the
		// anonymous work can use them.
		final String outcome = (String) getLyseWorkflowUtil().getExecutionVar(execution,
				LyseWorkflowModel.PROP_NCR_APPROVAL_USERTASK_OUTCOME);
		final String response = (String) getLyseWorkflowUtil().getExecutionVar(execution,
				LyseWorkflowModel.PROP_NCR_RESPONSE);

		// The writes run under the system user name, so the permissions of the current user on the
		// item do not apply.
		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
			public Void doWork() throws Exception {
				// The status is written whatever the outcome is, including a null or unlisted
				// value.
				nodeService.setProperty(datalistNcrItem, LyseDatalistModel.PROP_NCR_STATUS, outcome);

				// Only these three outcomes lock attachments; any other outcome leaves them as
				// they are.
				if (LyseDatalistModel.NcrStatus.APPROVED.getValue().equals(outcome)
						|| LyseDatalistModel.NcrStatus.APPROVEDWITHCOMMENTS.getValue().equals(outcome)
						|| LyseDatalistModel.NcrStatus.REJECTED.getValue().equals(outcome)) {

					List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(datalistNcrItem,
							LyseDatalistModel.ASSOC_ATTACHMENTS);
					for (AssociationRef assocRef : targetAssocs) {
						getLyseWorkflowUtil().lockNode(assocRef.getTargetRef());
					}
				}

				nodeService.setProperty(datalistNcrItem, LyseDatalistModel.PROP_NCR_RESPONSE, response);

				return null;
			}
		}, AuthenticationUtil.getSystemUserName());

		// The inherited end handling runs after the item update and outside the system-user block.
		super.notify(execution);
		if (logger.isTraceEnabled()) {
			logger.trace("End");
		}
	}

}
