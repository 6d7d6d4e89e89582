/*
 * Completes the approval of a contrasigned disputed variation order. Under the system account it
 * locks the signed document and files any task attachments under the related datalist item. The
 * attachments are moved, associated and locked. updateState then writes the consequence fields and
 * revision back to the item. After that block, the outcome taken from the task goes to
 * postTaskTransitionActivity.
 */
package no.quanolia.alfresco.workflow.vor;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;

public class VORApproveContrasignedDVOTaskCompleteListener extends VORAbstractTaskListener {
    private static final Logger LOG = Logger.getLogger(VORApproveContrasignedVOTaskCompleteListener.class);

    /**
     * Same consequence fields as the approval task, plus the revision, which this task can change.
     */
    private static final Collection<QName> propertiesToUpdate = Arrays.asList(
            LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE, LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK,
            LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR, LyseDatalistModel.PROP_VOR_SCHEDULE_CONSEQUENCE,
            LyseDatalistModel.PROP_VOR_CONSEQUENCE_SCHEDULE, LyseDatalistModel.PROP_VOR_REVISION);
    /**
     * Empty, so updateState writes no associations; attachments are associated explicitly in
     * doWork.
     */
    private static final Collection<QName> associationsToUpdate = Collections.emptyList();

    private static final long serialVersionUID = 865315080166796085L;

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (LOG.isTraceEnabled())
            LOG.trace("Entering");

        final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(
                task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final NodeService nodeService = workflowUtil.getServiceRegistry().getNodeService();
        // The outcome is read before the system block because postTaskTransitionActivity needs its
        // value after the block returns.
        final LyseWorkflowModel.ApproveContrasignedDisputedVariationOrderTaskOutcome outcome = LyseWorkflowModel.ApproveContrasignedDisputedVariationOrderTaskOutcome
                .forValue((String) workflowUtil.getTaskVar(task,
                        LyseWorkflowModel.PROP_APPROVE_CONTRASIGNED_DVO_TASK_OUTCOME));

        lyseAuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {

                // The signed document is locked on every completion, whatever the outcome; the
                // create listener for this task unlocked it.
                ActivitiScriptNode attachment = (ActivitiScriptNode) workflowUtil.getTaskVar(task,
                        LyseWorkflowModel.ASSOC_SIGNED_DOCUMENT);
                workflowUtil.lockNode(attachment);

                ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task,
                        LyseWorkflowModel.ASSOC_ATTACHMENTS);
                // When attachments exist, the item's numeric ID, e.g. 42 giving "42", names the
                // folder under the "VO-VOR" prefix; the files are then associated to the item and
                // locked.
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

        // relatedDatalistItem must be present here, since its node reference is taken without a
        // null check.
        postTaskTransitionActivity(task, relatedDatalistItem.getNodeRef(), outcome.getValue());

        if (LOG.isTraceEnabled())
            LOG.trace("Exiting");
    }
}
