/*
 * Keeps the status property of a workflow's related datalist item in step with the process by
 * listening for Activiti transition events. When a "take" event fires, the transition id is looked
 * up in a fixed mapping to a variation order status, and unmapped transitions are ignored. A
 * matching status is written to the datalist item found through an execution variable; this runs
 * as the system user. Two submit transitions also stamp the current time on the item and store it
 * as an execution variable.
 */
package no.quanolia.alfresco.workflow.vor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.VariationOrderStatus;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtil;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtilImpl;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.ExecutionListener;
import org.activiti.engine.impl.pvm.process.TransitionImpl;
import org.activiti.engine.impl.pvm.runtime.InterpretableExecution;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class VORTransitionListener implements ExecutionListener
{
    private static final long serialVersionUID = 6823529644258555992L;

    private Logger LOG = Logger.getLogger(VORTransitionListener.class);

    /**
     * Transition id to status. Several ids share one status: flow_enterVor_approveVor and
     * flow_approveVor_approveVor both give VOR. A transition missing here leaves the stored status
     * as it was.
     */
    private static final Map<String, VariationOrderStatus> TRANSITION_STATUS_MAPPING = new HashMap<String, VariationOrderStatus>();
    static {
        TRANSITION_STATUS_MAPPING.put("flow_startEvent_enterVor", VariationOrderStatus.VOR_DRAFT);
        TRANSITION_STATUS_MAPPING.put("flow_enterVor_enterVor", VariationOrderStatus.VOR_DRAFT);
        TRANSITION_STATUS_MAPPING.put("flow_enterVor_approveVor", VariationOrderStatus.VOR);
        TRANSITION_STATUS_MAPPING.put("flow_enterVor_eventEnd", VariationOrderStatus.VOR_WITHDRAWN);

        TRANSITION_STATUS_MAPPING.put("flow_approveVor_enterVor", VariationOrderStatus.VOR_RETURNED);
        
        TRANSITION_STATUS_MAPPING.put("flow_startEvent_signVo", VariationOrderStatus.VO_DRAFT);

        TRANSITION_STATUS_MAPPING.put("flow_approveVor_approveVor", VariationOrderStatus.VOR);
        TRANSITION_STATUS_MAPPING.put("flow_approveVor_signDvo", VariationOrderStatus.DVO_NEW);
        TRANSITION_STATUS_MAPPING.put("flow_approveVor_signVo", VariationOrderStatus.VO);

        TRANSITION_STATUS_MAPPING.put("flow_signVo_contrasignVo", VariationOrderStatus.VO);
        TRANSITION_STATUS_MAPPING.put("flow_signDvo_contrasignDvo", VariationOrderStatus.DVO_NEW);

        TRANSITION_STATUS_MAPPING.put("flow_contrasignVo_approveContrasignedVo", VariationOrderStatus.VO_CONTRASIGNED);
        TRANSITION_STATUS_MAPPING.put("flow_approveContrasignedVo_contrasignVo", VariationOrderStatus.VO_RETURNED);
        TRANSITION_STATUS_MAPPING.put("flow_approveContrasignedVo_eventEnd", VariationOrderStatus.VO_CLOSED);

        TRANSITION_STATUS_MAPPING.put("flow_approveContrasignedDvo_eventEnd", VariationOrderStatus.DVO_CLOSED);
        TRANSITION_STATUS_MAPPING.put("flow_approveContrasignedDvo_contrasignDvo", VariationOrderStatus.DVO_RETURNED);
        TRANSITION_STATUS_MAPPING.put("flow_contrasignDvo_contrasignDvo", VariationOrderStatus.DVO_NEW);
        TRANSITION_STATUS_MAPPING.put("flow_contrasignDvo_approveContrasignedDvo", VariationOrderStatus.DVO_CONTRASIGNED);

        TRANSITION_STATUS_MAPPING.put("flow_contrasignVo_contrasignVo", VariationOrderStatus.VO);
    }

    public void notify(DelegateExecution execution) throws Exception
    {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Entered");
        }
        // Only "take" events carry a transition. The cast needs an InterpretableExecution. Any
        // other event or execution type skips the update and only logs.
        if ("take".equals(execution.getEventName()) && execution instanceof InterpretableExecution) {
            final TransitionImpl transition = ((InterpretableExecution) execution).getTransition();
            // This is null when the transition id is not a key in the mapping, and then nothing is
            // written.
            final VariationOrderStatus newVorStatus = TRANSITION_STATUS_MAPPING.get(transition.getId());
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Transition ID: %s, new VOR status: %s", transition.getId(), newVorStatus));
            }
            if (newVorStatus != null) {
                // Update the datalist item as the system user.
                AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
                    @Override
                    public Void doWork() throws Exception {
                        // The submit date changes only when a VOR is sent for approval or a VO
                        // goes to contrasigning. Every other mapped transition changes the status
                        // alone.
                        boolean updateSubmitDate = "flow_enterVor_approveVor".equals(transition.getId()) || "flow_signVo_contrasignVo".equals(transition.getId());
                        updateStatus(execution, newVorStatus.getValue(), updateSubmitDate);
                        return null;
                    }
                }, AuthenticationUtil.getSystemUserName());
            }
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("Finished");
        }
    }
    
    /**
     * The datalist item comes from the ASSOC_RELATED_DATALIST_ITEM execution variable. If that
     * variable is absent, an error is logged instead of an exception being thrown, so the
     * transition still completes with the status unchanged.
     */
    private void updateStatus(DelegateExecution execution, String vorStatus, boolean updateSubmitDate) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Updating status");
        }
        LyseWorkflowUtil wfUtil = LyseWorkflowUtilImpl.getInstance();
        ActivitiScriptNode relatedVorDatalistItem = (ActivitiScriptNode) wfUtil.getExecutionVar(execution, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        if (relatedVorDatalistItem != null) {
            NodeService nodeService = wfUtil.getServiceRegistry().getNodeService();
            nodeService.setProperty(relatedVorDatalistItem.getNodeRef(), LyseDatalistModel.PROP_VOR_STATUS, vorStatus);
            if (updateSubmitDate) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Updating submitted date");
                }
                // One Date instance is used for both the node property and the execution variable,
                // so the two hold the same timestamp.
                Date now = new Date();
                nodeService.setProperty(relatedVorDatalistItem.getNodeRef(), LyseDatalistModel.PROP_VOR_DATE, now);
                wfUtil.setExecutionVar(execution, LyseDatalistModel.PROP_VOR_DATE, now);
            }
        } else {
            // The current activity id is logged under the label "task ID".
            LOG.error(String.format("Could not find the datalist item related to workflow with process ID=%s, task ID=%s", execution.getProcessInstanceId(),
                    execution.getCurrentActivityId()));
        }
    }
}
