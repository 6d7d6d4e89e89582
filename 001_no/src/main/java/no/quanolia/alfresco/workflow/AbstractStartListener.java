/*
 * Base class for Activiti start listeners that makes sure an execution has a usable workflow
 * package in its bpm package variable. If that variable is missing or its node no longer exists, a
 * new package is created and tagged with the definition id, definition name and instance id. The
 * package is then wrapped as a script node and stored back on the execution. Services and
 * execution-variable access come from a shared util instance.
 */
package no.quanolia.alfresco.workflow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtil;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtilImpl;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;

public abstract class AbstractStartListener implements ExecutionListener {

	private static final Logger LOG = Logger.getLogger(AbstractStartListener.class);
	
	protected void initializeWorkflowPackage(DelegateExecution execution) {
		ServiceRegistry serviceRegistry = getLyseWorkflowUtil().getServiceRegistry();
		WorkflowService workflowService = serviceRegistry.getWorkflowService();
		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		ActivitiScriptNode bpmPackage = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(execution, WorkflowModel.ASSOC_PACKAGE);
		
		// An existing package that still exists is left untouched.
		if (bpmPackage == null || !bpmPackage.exists()) {
			NodeRef workflowPackageNodeRef = workflowService.createPackage(null);
			Map<QName, Serializable> properties = new HashMap<QName, Serializable>();
			
			// Tag the package with the workflow's definition and instance ids
			properties.put(WorkflowModel.PROP_WORKFLOW_DEFINITION_ID, "activiti$" + execution.getProcessDefinitionId());
			// The definition name is the part of the process definition id before the first colon.
			// For example, "review:3:104" gives "activiti$review".
			properties.put(WorkflowModel.PROP_WORKFLOW_DEFINITION_NAME, "activiti$" + execution.getProcessDefinitionId().split(":")[0]);
			properties.put(WorkflowModel.PROP_WORKFLOW_INSTANCE_ID, "activiti$" + execution.getProcessInstanceId());
			nodeService.addProperties(workflowPackageNodeRef, properties);
			
			LOG.trace("Created a workflow package with nodeRef: " + workflowPackageNodeRef);
			bpmPackage = new ActivitiScriptNode(workflowPackageNodeRef, serviceRegistry);
			// The package is stored as an execution variable so later steps of the same execution
			// can read it.
			getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.ASSOC_PACKAGE, bpmPackage);
		}
	}
	
	/**
	 * Returns the shared util singleton; subclasses may override it to supply another util.
	 */
	protected LyseWorkflowUtil getLyseWorkflowUtil() {
		return LyseWorkflowUtilImpl.getInstance();
	}
	
}
