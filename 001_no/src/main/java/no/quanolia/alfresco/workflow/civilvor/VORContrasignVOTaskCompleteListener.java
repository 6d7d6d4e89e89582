/*
 * Completes the contrasign task of a VOR workflow by carrying the task's results over to the
 * datalist item the workflow is tied to. It reads the related item, its numeric ID, the
 * contrasigned documents and the outcome from task and execution variables. Inside the RunAsWork
 * handed to runAsSystem, it calls updateState, then moves, links and locks the contrasigned
 * documents and any general attachments. Only after that block returns does it call
 * postTaskTransitionActivity with the outcome read earlier.
 */
package no.quanolia.alfresco.workflow.civilvor;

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

/**
 * Task completion {@link TaskListener} for the "VO - Contrasign VO" user task.
 * 
 */
public class VORContrasignVOTaskCompleteListener extends VORAbstractTaskListener {
    private static final Logger LOG = Logger.getLogger(VORContrasignVOTaskCompleteListener.class);

    /**
     * @see VORAbstractTaskListener#propertiesToUpdate
     */
    private static final Collection<QName> propertiesToUpdate = Arrays.asList(
            LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE,
            LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK,
            LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR,
            LyseDatalistModel.PROP_CIVIL_VOR_SCHEDULE_CONSEQUENCE,
            LyseDatalistModel.PROP_CIVIL_VOR_CONSEQUENCE_SCHEDULE);

    /**
     * @see VORAbstractTaskListener#associationsToUpdate
     */
    private static final Collection<QName> associationsToUpdate = Collections.singletonList(LyseDatalistModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENTS);

    private static final long serialVersionUID = 258899508079618719L;

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (LOG.isTraceEnabled()) LOG.trace("Entering");
        // The workflow must carry a related datalist item; if this variable is null, the
        // getNodeRef call on the next statement throws before anything is updated.
        final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(),
                LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        // Read before the system block. The item must carry an ID whenever contrasigned documents
        // are present, because itemId.toString() is called on that path.
        final Integer itemId = (Integer) workflowUtil.getServiceRegistry().getNodeService().getProperty(relatedDatalistItem.getNodeRef(),
                DatalistIDService.PROP_DATALISTITEM_ID);
        final ActivitiScriptNodeList contrasignedDocuments;
        contrasignedDocuments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENT);

        final String outcome;
        // The outcome is captured here but used only at the very end, as the argument to
        // postTaskTransitionActivity.
        outcome = (String) workflowUtil.getTaskVar(task, LyseWorkflowModel.PROP_CIVIL_CONTRASIGN_VO_TASK_OUTCOME);

        if (LOG.isTraceEnabled())
            LOG.trace(String.format("Datalist item: %s, item ID: %s, contraSignedDocuments: %s",
                    relatedDatalistItem, itemId, contrasignedDocuments));
        lyseAuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                NodeService nodeService = workflowUtil.getServiceRegistry().getNodeService();

                // updateState runs before any document is moved, and it is given only the five
                // cost and schedule properties and the single contrasigned-documents association
                // listed above.
                updateState(task, propertiesToUpdate, associationsToUpdate);

                // A null list skips moving, linking and locking contrasigned documents; the
                // attachments branch below still runs on its own check.
                if (contrasignedDocuments != null) {
                    moveToAttachmentsFolder("VO-VOR", itemId.toString(),
                            relatedDatalistItem.getNodeRef(), contrasignedDocuments.getNodeReferences());

                    // Associate the contra-signed attachments
                    if (!nodeService.hasAspect(relatedDatalistItem.getNodeRef(), LyseDatalistModel.ASPECT_CIVIL_CONTRASIGNED_DOCUMENTS))
                        nodeService.addAspect(relatedDatalistItem.getNodeRef(), LyseDatalistModel.ASPECT_CIVIL_CONTRASIGNED_DOCUMENTS, null);
                    // NodeService.setAssociations makes the given documents the complete set of
                    // targets for this association, so documents linked in an earlier round are
                    // replaced, not added to.
                    nodeService.setAssociations(relatedDatalistItem.getNodeRef(), LyseDatalistModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENTS,
                            contrasignedDocuments.getNodeReferences());

                    // Lock the attachments
                    workflowUtil.lockNodes(contrasignedDocuments);
                }

                // General task attachments come from a different task variable than the
                // contrasigned list, and they are linked through associateToDatalist instead of
                // setAssociations.
                ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
                if (attachments != null) {

                    // Re-read the item ID of the datalist item
                    Integer itemId = (Integer) nodeService.getProperty(relatedDatalistItem.getNodeRef(),
                            DatalistIDService.PROP_DATALISTITEM_ID);

                    // This uses the freshly read inner itemId, which shadows the outer one, so the
                    // folder follows the ID stored on the item after updateState has run.
                    moveToAttachmentsFolder("VO-VOR", itemId.toString(),
                            relatedDatalistItem.getNodeRef(), attachments.getNodeReferences());

                    associateToDatalist(relatedDatalistItem.getNodeRef(),
                            attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);

                    // Locking comes last, after the move and the association, in the same order as
                    // the contrasigned branch.
                    workflowUtil.lockNodes(attachments);
                }
                return null;
            }
        });
        // This runs outside runAsSystem, so the transition work runs under the task's own
        // authentication and only after all moves, links and locks are done.
        postTaskTransitionActivity(task, relatedDatalistItem.getNodeRef(), outcome);

        if (LOG.isTraceEnabled()) LOG.trace("Exiting");
    }
}
