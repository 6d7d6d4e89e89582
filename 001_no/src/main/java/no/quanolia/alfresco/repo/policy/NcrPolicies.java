/*
 * Copies NCR item details into the tasks of the workflow linked to the item whenever the item's
 * properties change. afterPropertiesSet binds onUpdateProperties for the NCR list type at
 * transaction commit, guarded by a static flag so only the first instance registers. On each call,
 * an existing item with the workflow-related aspect has its workflow ID read. The tasks of that
 * process are then queried, and six NCR fields are written from the item onto each task.
 */
package no.quanolia.alfresco.repo.policy;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.alfresco.repo.node.NodeServicePolicies.OnUpdatePropertiesPolicy;
import org.alfresco.repo.policy.Behaviour.NotificationFrequency;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class NcrPolicies implements OnUpdatePropertiesPolicy, InitializingBean {

    private static Logger logger = Logger.getLogger(NcrPolicies.class);

    /**
     * Static, so it is shared across instances; later instances skip the binding entirely.
     */
    private static boolean isInitialized = false;

    private PolicyComponent policyComponent;

    private JavaBehaviour onUpdatePropertiesBehaviour;

    private WorkflowService workflowService;
    private NodeService nodeService;

    public void afterPropertiesSet() throws Exception {
		if (logger.isTraceEnabled()) {
			logger.trace("Entered afterPropertiesSet");
		}

        if (!NcrPolicies.isInitialized) {
            // The flag is set before binding, so if binding throws, later instances won't try
            // again.
            NcrPolicies.isInitialized = true;

            onUpdatePropertiesBehaviour = new JavaBehaviour(
                this,
                OnUpdatePropertiesPolicy.QNAME.getLocalName(),
                NotificationFrequency.TRANSACTION_COMMIT);

            policyComponent.bindClassBehaviour(
                OnUpdatePropertiesPolicy.QNAME,
                LyseDatalistModel.TYPE_NCR_LIST, 
                onUpdatePropertiesBehaviour);
        }
    }

    /**
     * The before and after maps are not used; current values are read from the node, so tasks
     * receive the item's state at the time this runs.
     */
    public void onUpdateProperties(
            final NodeRef nodeRef,
            final Map<QName, Serializable> before, 
            final Map<QName, Serializable> after) {
		if (logger.isTraceEnabled()) {
			logger.trace("Entered onUpdateProperties");
		}

        // Running as system lets the task query and updates go through regardless of the current
        // user's permissions.
        AuthenticationUtil.runAsSystem(
            new AuthenticationUtil.RunAsWork<Object>() {
                @Override
                public Object doWork() throws Exception {
                    // The existence check covers an item removed before this runs; the aspect
                    // check skips items never linked to a workflow.
                    if (nodeService.exists(nodeRef) && 
                            nodeService.hasAspect(nodeRef, LyseDatalistModel.ASPECT_WORKFLOW_RELATED)) {
                        // Read once and reused for every task of the process.
                        Map<QName, Serializable> ncrItemProperties = nodeService.getProperties(nodeRef);
                        String workflowId = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
                        if (logger.isTraceEnabled()) {
                            logger.trace("Workflow ID: " + workflowId);
                        }

                        // An item with the aspect but no workflow ID is left alone.
                        if (workflowId != null) {
                            WorkflowTaskQuery query = new WorkflowTaskQuery();
                            query.setProcessId(workflowId);
                            List<WorkflowTask> tasks = workflowService.queryTasks(query, false);
                            if (logger.isTraceEnabled()) {
                                logger.trace("Tasks: " + tasks);
                            }

                            for (WorkflowTask task: tasks) {
                                // The task's own map is extended and passed back whole, so its
                                // other properties are sent unchanged alongside the six NCR
                                // fields.
                                Map<QName, Serializable> taskProperties = task.getProperties();
                                // An item property that is absent gives null, and that null is put
                                // into the task map as is.
                                taskProperties.put(LyseWorkflowModel.PROP_NCR_HEADING, 
                                    ncrItemProperties.get(LyseDatalistModel.PROP_NCR_HEADING));
                                taskProperties.put(LyseWorkflowModel.PROP_NCR_DATE, 
                                    ncrItemProperties.get(LyseDatalistModel.PROP_NCR_DATE));
                                taskProperties.put(LyseWorkflowModel.PROP_NCR_CONSEQUENCES, 
                                    ncrItemProperties.get(LyseDatalistModel.PROP_NCR_CONSEQUENCES));
                                taskProperties.put(LyseWorkflowModel.PROP_NCR_REASON, 
                                    ncrItemProperties.get(LyseDatalistModel.PROP_NCR_REASON));
                                taskProperties.put(LyseWorkflowModel.PROP_NCR_DESCRIPTION, 
                                    ncrItemProperties.get(LyseDatalistModel.PROP_NCR_DESCRIPTION));
                                taskProperties.put(LyseWorkflowModel.PROP_NCR_RESPONSE, 
                                    ncrItemProperties.get(LyseDatalistModel.PROP_NCR_RESPONSE));
                                // The two null arguments add and remove no associations; each task
                                // gets one update call.
                                workflowService.updateTask(task.getId(), taskProperties, null, null);
                            }
                        }
                    }

                    return null;
                }
            });
    }

    public void setPolicyComponent(PolicyComponent policyComponent) {
        this.policyComponent = policyComponent;
    }

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

}
