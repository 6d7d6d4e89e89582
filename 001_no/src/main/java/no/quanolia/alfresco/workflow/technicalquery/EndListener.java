/*
 * Finishes the technical query workflow: it runs the shared end handling, then sets the related
 * datalist item's status to closed.
 */
package no.quanolia.alfresco.workflow.technicalquery;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractEndListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeService;
import org.springframework.stereotype.Component;

@Component("lyse.workflow.technicalQuery.EndListener")
public class EndListener extends AbstractEndListener {

	private static final long serialVersionUID = 181265364302716277L;

	@Override
	public void notify(DelegateExecution execution) throws Exception {
		// The inherited end handling runs first, and the closed status is written only if it
		// returns without throwing.
		super.notify(execution);
		ActivitiScriptNode datalistItem = (ActivitiScriptNode) getLyseWorkflowUtil()
				.getExecutionVar(execution,
						LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		// Taken from the service registry because this listener has no injected node service.
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry()
				.getNodeService();
		nodeService.setProperty(datalistItem.getNodeRef(),
				LyseModel.PROP_CIVIL_TQ_STATUS,
				LyseModel.CivilTechnicalQueryStatus.CLOSED.getValue());
	}
}
