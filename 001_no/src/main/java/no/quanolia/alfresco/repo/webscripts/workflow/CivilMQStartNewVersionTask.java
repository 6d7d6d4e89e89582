/*
 * Moves the Activiti process behind a data-list node past its "startNewVersionTask" step by
 * signalling the execution waiting there. The node comes from the "nodeRef" request parameter, and
 * its stored workflow id is read through the node service. That workflow is resolved, and its id,
 * minus the "activiti$" engine prefix, becomes the process instance id for an execution query. The
 * signal is sent as the system user. The model then returns the node reference and workflow id. If
 * no execution is waiting at that activity, an AlfrescoRuntimeException is thrown instead.
 */
package no.quanolia.alfresco.repo.webscripts.workflow;

import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtil;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtilImpl;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.runtime.Execution;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class CivilMQStartNewVersionTask extends DeclarativeWebScript implements InitializingBean {
    private static final Logger LOGGER = Logger.getLogger(CivilMQStartNewVersionTask.class);
    private RuntimeService runtimeService;
    private WorkflowService workflowService;
    private NodeService nodeService;
    /**
     * Taken from the shared instance at construction rather than through a setter, so
     * afterPropertiesSet does not check it.
     */
    protected LyseWorkflowUtil workflowUtil = LyseWorkflowUtilImpl.getInstance();

    @Override
    public Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        LOGGER.debug("Entered executeImpl");

        Map<String, Object> result = new HashMap<String, Object>();
        // The parameter must be a full node reference string in the store-protocol, store-id and
        // node-id form.
        final NodeRef nodeRef = new NodeRef(req.getParameter("nodeRef"));

        // The workflow id was stored on the node under the workflow-id property; it carries the
        // engine prefix.
        String workflowId = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        WorkflowInstance workflowInstance = workflowService.getWorkflowById(workflowId);

        // For "activiti$123" the substring gives "123", the id Activiti itself uses. singleResult
        // returns null when no execution sits at the activity and throws if more than one does.
        final Execution execution = runtimeService.createExecutionQuery()
                .processInstanceId(workflowInstance.getId().substring("activiti$".length()))
                .activityId("startNewVersionTask")
                .singleResult();
        if (execution != null) {
            // runAsSystem runs the signal with system authority, so it is not limited by the
            // calling user's permissions.
            AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
                @Override
                public Void doWork() throws Exception {
                    runtimeService.signal(execution.getId());
                    return null;
                }
            });
            result.put("nodeRef", nodeRef.toString());
            result.put("workflowId", workflowId);
        } else {
            // Reached when the process is not currently at "startNewVersionTask", so nothing has
            // been signalled.
            throw new AlfrescoRuntimeException("Error, could not find execution ID. Probably not in the correct WF step?");
        }

        return result;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(runtimeService, "You have to provide a runtimeService");
        Assert.notNull(workflowService, "You have to provide a workflowService");
        Assert.notNull(nodeService, "You have to provide a nodeService");
    }

    public void setRuntimeService(RuntimeService runtimeService) {
        this.runtimeService = runtimeService;
    }

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }
}
