/*
 * Base listener for the commissioning package tasks, with a shared helper that wakes waiting MC
 * package workflows. The helper reads the data list item stored on the execution and follows its
 * association to the MC package nodes. For each package it reads the stored workflow id and looks
 * up the workflow. It then finds that workflow's execution parked at the mechanical completion
 * receive task and signals it. Its own notifyInternal only logs, so subclasses override it and
 * call the helper when they need it.
 */
package no.quanolia.alfresco.workflow.mcc.commissioningpackages;

import java.util.ArrayList;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.runtime.Execution;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.apache.log4j.Logger;

public class AbstractCommissioningPackagesTaskListener extends AbstractTaskListener {
    private static final long serialVersionUID = -2562481011854052078L;
    private static final Logger LOGGER = Logger.getLogger(AbstractCommissioningPackagesTaskListener.class);
    
    @Override
    protected void notifyInternal(DelegateTask task) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entered update");
        }
    }
    
    /**
     * Meant to run after the parent item's status has been decided, since it moves other workflows
     * forward. If the association holds no MC packages, the loop does nothing.
     */
    protected void resumeMCCPackagesWorkflows(DelegateTask task) {
        NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        WorkflowService workflowService = getLyseWorkflowUtil().getServiceRegistry().getWorkflowService();
        RuntimeService runtimeService = task.getExecution().getEngineServices().getRuntimeService();

        // Get the MCC Packages list item
        ActivitiScriptNode datalistCommissioningPackagesItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        NodeRef mccCommissioningPackagesItem = datalistCommissioningPackagesItemScriptNode.getNodeRef();
         
        // Get MC Packages belonging to the MCC Packages
        LyseWorkflowService lyseWorkflowService = (LyseWorkflowService)workflowUtil.getAlfrescoContextBean("lyse.workflowService");
        ArrayList<NodeRef> mcPackages = lyseWorkflowService.getAssociatedNodes(mccCommissioningPackagesItem, LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);
        
        // Send signal to MC Packages workflow to get it out of WAIT state
        for (NodeRef mcPackage: mcPackages){
            // Resume the MC Packages workflow so it can continue
            String workflowId = (String)nodeService.getProperty(mcPackage, LyseDatalistModel.PROP_WORKFLOW_ID);
            // Each MC package node must carry a workflow id property, because that is the only
            // link from the package to its running workflow.
            WorkflowInstance workflowInstance = workflowService.getWorkflowById(workflowId);
            
            // Drops the first nine characters of the workflow id to get the process instance id.
            // It then limits the query to the single execution waiting at the named receive task.
            Execution execution = runtimeService.createExecutionQuery()
                    .processInstanceId(workflowInstance.getId().substring(9))
                    .activityId("mccPackagesMechanicalCompletionApprovedReceiveTask")
                    .singleResult();
            // No execution means that workflow is not at the receive task right now. That package
            // is logged as an error and skipped, and the remaining packages are still signalled.
            if (execution != null) {
                runtimeService.signal(execution.getId());
            } else {
                LOGGER.error("Failed to resume MCC Packages workflow of node: " + mcPackage);
            }
        }
    }
}
