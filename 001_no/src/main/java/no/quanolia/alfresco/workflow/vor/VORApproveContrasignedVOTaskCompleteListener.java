/*
 * Completes the approval of a contrasigned variation order. Under the system account it locks the
 * signed document and moves any task attachments into the "VO-VOR" folder of the related datalist
 * item. It then associates them to the item and locks them. updateState writes the consequence
 * fields and revision back to that item. The outcome read from the task is passed to
 * postTaskTransitionActivity after the system block.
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

public class VORApproveContrasignedVOTaskCompleteListener extends VORAbstractTaskListener {
    private static final Logger LOG = Logger.getLogger(VORApproveContrasignedVOTaskCompleteListener.class);

    /**
     * Consequence fields plus the revision, the set this task writes back to the datalist item.
     */
    private static final Collection<QName> propertiesToUpdate = Arrays.asList(
            LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE, LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK,
            LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR, LyseDatalistModel.PROP_VOR_SCHEDULE_CONSEQUENCE,
            LyseDatalistModel.PROP_VOR_CONSEQUENCE_SCHEDULE, LyseDatalistModel.PROP_VOR_REVISION);
    /**
     * Empty, so updateState writes no associations; the attachment association is created directly
     * in doWork.
     */
    private static final Collection<QName> associationsToUpdate = Collections.emptyList();

    private static final long serialVersionUID = 6764108760897802921L;

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (LOG.isTraceEnabled())
            LOG.trace("Entering");

        final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(
                task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final NodeService nodeService = workflowUtil.getServiceRegistry().getNodeService();
        // Resolved before the system block so its value is still available for
        // postTaskTransitionActivity afterwards.
        final LyseWorkflowModel.ApproveContrasignedVariationOrderTaskOutcome outcome = LyseWorkflowModel.ApproveContrasignedVariationOrderTaskOutcome
                .forValue((String) workflowUtil.getTaskVar(task,
                        LyseWorkflowModel.PROP_APPROVE_CONTRASIGNED_VO_TASK_OUTCOME));

        lyseAuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {

                // Every completion locks the signed document regardless of outcome, undoing the
                // unlock made when this task was created.
                ActivitiScriptNode attachment = (ActivitiScriptNode) workflowUtil.getTaskVar(task,
                        LyseWorkflowModel.ASSOC_SIGNED_DOCUMENT);
                workflowUtil.lockNode(attachment);

                ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task,
                        LyseWorkflowModel.ASSOC_ATTACHMENTS);
                // Attachments are optional; if present, the item's numeric ID is turned into a
                // string to name the folder under "VO-VOR", then the files are associated and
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

        // Assumes a related datalist item exists, since its node reference is read here without a
        // null check.
        postTaskTransitionActivity(task, relatedDatalistItem.getNodeRef(), outcome.getValue());

        if (LOG.isTraceEnabled())
            LOG.trace("Exiting");
    }
}
