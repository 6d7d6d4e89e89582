/*
 * Activiti execution listener that marks the workflow as fully complete and then detaches the
 * workflow from its related datalist item. It sets the execution's percent-complete variable to
 * 100 and reads the item from an execution variable. As the system user, it moves the item's
 * current workflow id into the item's list of historical workflow ids.
 */
package no.quanolia.alfresco.workflow;

import java.util.ArrayList;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtil;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtilImpl;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;

public abstract class AbstractEndListener implements ExecutionListener {

	private static final long serialVersionUID = 1740030141938789855L;

	protected LyseWorkflowUtil getLyseWorkflowUtil() {
		return LyseWorkflowUtilImpl.getInstance();
	}
	
	@Override
	public void notify(DelegateExecution execution) throws Exception {
		
		// This runs before the datalist checks, so executions without a related item still reach
		// 100 percent.
		getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 100);

		ActivitiScriptNode datalistItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(execution, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// A missing variable gives a null item, and doWork then returns without changing anything.
		final NodeRef datalistItem = datalistItemScriptNode != null ? datalistItemScriptNode.getNodeRef() : null;
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

		
		// The item update runs as the system user, so it does not depend on the current user's
		// permissions on the item.
		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>(){

			@SuppressWarnings("unchecked")
			@Override
			public Void doWork() throws Exception {
				if (datalistItem == null) {
					return null;
				}

				// The item may have been deleted while the workflow ran, so a missing node is
				// skipped.
				if (!nodeService.exists(datalistItem)) {
					return null;
				}

				// The stored value must be an ArrayList of strings, or this cast throws
				// ClassCastException.
				ArrayList<String> historicalWorkflowIds =
						(ArrayList<String>) nodeService.getProperty(datalistItem, LyseDatalistModel.PROP_HISTORICAL_WORKFLOW_IDS);
				String currentWorkflowId =
						(String) nodeService.getProperty(datalistItem, LyseDatalistModel.PROP_WORKFLOW_ID);

				// Example: current id b and history [a] become current null and history [a, b]. A
				// repeat call then finds null and leaves the history unchanged.
				if (currentWorkflowId != null) {
					nodeService.setProperty(datalistItem, LyseDatalistModel.PROP_WORKFLOW_ID, null);
					if (historicalWorkflowIds != null) {
						historicalWorkflowIds.add(currentWorkflowId);
					} else {
						historicalWorkflowIds = new ArrayList<String>();
						historicalWorkflowIds.add(currentWorkflowId);
					}
					// The updated list is written back as the property value, and a new list is
					// stored when none existed.
					nodeService.setProperty(datalistItem, LyseDatalistModel.PROP_HISTORICAL_WORKFLOW_IDS, historicalWorkflowIds);
				}
				
				return null;
			}
			
		}, AuthenticationUtil.getSystemUserName());
		
	}
}
