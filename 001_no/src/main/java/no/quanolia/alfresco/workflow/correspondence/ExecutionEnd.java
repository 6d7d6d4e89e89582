/*
 * When an Activiti execution ends, sets the related datalist item's correspondence status to
 * closed and then passes the execution on to the inherited end-listener logic. The status write
 * runs as the system user, and the inherited logic runs whether or not a datalist item was found.
 */
package no.quanolia.alfresco.workflow.correspondence;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractEndListener;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtil;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtilImpl;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;

public class ExecutionEnd extends AbstractEndListener implements ExecutionListener {
	private static final long serialVersionUID = -5203936131586270532L;

	private final LyseWorkflowUtil utils = LyseWorkflowUtilImpl.getInstance();

	@Override
	public void notify(DelegateExecution execution) throws Exception {
		final NodeService nodeService = utils.getServiceRegistry().getNodeService();
		final Object item = utils.getExecutionVar(execution, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// Only an ActivitiScriptNode is handled here, so a plain NodeRef or a null variable skips
		// the status update.
		if (item instanceof ActivitiScriptNode) {
			ActivitiScriptNode asn = (ActivitiScriptNode) item;
			final NodeRef datalistItem = asn.getNodeRef();
			// The write uses the system user's identity instead of the identity of whoever ended
			// the process.
			AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
				public Void doWork() throws Exception {
					// Should we terminate Response task if it is still open?
					nodeService.setProperty(datalistItem, LyseDatalistModel.PROP_CORRESPONDENCE_STATUS,
							LyseDatalistModel.CorrespondenceStatus.CLOSED.getValue());
					return null;
				} // end doWork
			}, AuthenticationUtil.getSystemUserName());

		}
		// Runs after the status update, and also when no datalist item was found.
		super.notify(execution);
	}

} // end ExecutionEnd
