/*
 * Completes the VOR approval task under the system account. Depending on the chosen outcome it may
 * lock the VOR documents. It files any task attachments under the related datalist item and locks
 * them. Through updateState it writes the cost and schedule consequence fields back to that item.
 * Last, it hands the outcome to postTaskTransitionActivity.
 */
package no.quanolia.alfresco.workflow.vor;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtilImpl;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;

public class VORApprovalTaskCompleteListener extends VORAbstractTaskListener {
    private static final long serialVersionUID = -3249689626249626333L;

    private Logger LOG = Logger.getLogger(VORApprovalTaskCompleteListener.class);

    /**
     * The five consequence fields this task may change; unlike the contrasigned-approval
     * listeners, the revision is not written back here.
     */
    private static final Collection<QName> propertiesToUpdate = Arrays.asList(
            LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE, LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK,
            LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR, LyseDatalistModel.PROP_VOR_SCHEDULE_CONSEQUENCE,
            LyseDatalistModel.PROP_VOR_CONSEQUENCE_SCHEDULE);
    /**
     * Empty, so updateState writes no associations; the attachment association is made directly in
     * doWork instead.
     */
    private static final Collection<QName> associationsToUpdate = Collections.emptyList();

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (LOG.isTraceEnabled())
            LOG.trace("Entering");
        // Variables reach execution scope here, before the system block, and are copied again
        // inside updateState after the consequence values are normalised.
        LyseWorkflowUtilImpl.getInstance().copyTaskVariablesToExecutionScope(task);
        final NodeService nodeService = workflowUtil.getServiceRegistry().getNodeService();
        final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(
                task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

        // Resolved outside the system block because the outcome is needed both inside it and
        // afterwards for postTaskTransitionActivity.
        final LyseWorkflowModel.ApproveVorTaskOutcome approvalOutcome = LyseWorkflowModel.ApproveVorTaskOutcome
                .forValue((String) workflowUtil.getTaskVar(task, LyseWorkflowModel.PROP_VOR_APPROVAL_TASK_OUTCOME));

        lyseAuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                // Only the SIGN_VO and SIGN_DVO outcomes lock the VOR documents; any other outcome
                // leaves them as they are.
                if (LyseWorkflowModel.ApproveVorTaskOutcome.SIGN_VO.equals(approvalOutcome)
                        || LyseWorkflowModel.ApproveVorTaskOutcome.SIGN_DVO.equals(approvalOutcome)) {
                    ActivitiScriptNodeList vorDocuments = (ActivitiScriptNodeList) workflowUtil.getTaskVar(task,
                            LyseDatalistModel.ASSOC_ATTACHMENTS);
                    workflowUtil.lockNodes(vorDocuments);
                }

                ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task,
                        LyseWorkflowModel.ASSOC_ATTACHMENTS);
                // Attachments are optional; when present, the datalist item's numeric ID names the
                // target folder under the "VO-VOR" prefix, then the files are associated to the
                // item and locked, in that order.
                if (attachments != null) {
                    Integer itemId = (Integer) nodeService.getProperty(relatedDatalistItem.getNodeRef(),
                            DatalistIDService.PROP_DATALISTITEM_ID);
                    moveToAttachmentsFolder("VO-VOR", itemId.toString(), relatedDatalistItem.getNodeRef(),
                            attachments.getNodeReferences());
                    associateToDatalist(relatedDatalistItem.getNodeRef(), attachments.getNodeReferences(),
                            LyseDatalistModel.ASSOC_ATTACHMENTS);
                    workflowUtil.lockNodes(attachments);
                }

                updateState(task, propertiesToUpdate, associationsToUpdate);
                return null;
            }

        });

        // Requires relatedDatalistItem to be set: this call and the attachment branch dereference
        // it without the null check that updateState makes.
        postTaskTransitionActivity(task, relatedDatalistItem.getNodeRef(), approvalOutcome.getValue());

        if (LOG.isTraceEnabled())
            LOG.trace("Finished");
    }

}
