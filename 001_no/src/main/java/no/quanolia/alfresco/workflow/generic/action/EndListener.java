/*
 * Handles the end of the workflow by first running the base end listener's logic, then looking up
 * the node service and resolving the related datalist item from the execution variables.
 */
package no.quanolia.alfresco.workflow.generic.action;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractEndListener;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtil;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtilImpl;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;

public class EndListener extends AbstractEndListener {

    private static final long serialVersionUID = 4309341535620556391L;

	/**
	 * Set from LyseWorkflowUtilImpl.getInstance() when the listener object is constructed.
	 */
	protected LyseWorkflowUtil workflowUtil = LyseWorkflowUtilImpl.getInstance();

    @Override
    public void notify(DelegateExecution execution) throws Exception {
		// The base end handling runs before the datalist item is resolved.
		super.notify(execution);
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		// The related datalist item variable must be present, or the getNodeRef call fails on
		// null.
		ActivitiScriptNode datalistItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(execution, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		NodeRef datalistItem = datalistItemScriptNode.getNodeRef();
		
    }

}
