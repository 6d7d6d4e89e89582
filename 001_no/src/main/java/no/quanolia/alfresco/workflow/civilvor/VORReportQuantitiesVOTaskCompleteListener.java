/*
 * Completes the report quantities task of a VOR workflow and carries its results over to the
 * related datalist item. It reads the item, its ID, the contrasigned documents and this task's own
 * outcome variable. Inside the RunAsWork given to runAsSystem, it calls updateState, then moves,
 * links and locks the contrasigned documents and the general attachments. After that block
 * returns, it calls postTaskTransitionActivity. The steps match the contrasign completion
 * listener; only the outcome variable differs.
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
 * Task completion {@link TaskListener} for the "VOR - Report Quantities VO" user task.
 * 
 */
public class VORReportQuantitiesVOTaskCompleteListener extends VORAbstractTaskListener {
    private static final Logger LOG = Logger.getLogger(VORReportQuantitiesVOTaskCompleteListener.class);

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
        // A null related item makes the getNodeRef call on the next statement throw, so the
        // workflow must always set this variable before this task completes.
        final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(),
                LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        // The ID is read before the system block; it must be present when contrasigned documents
        // exist, because its toString() is used to name the target folder.
        final Integer itemId = (Integer) workflowUtil.getServiceRegistry().getNodeService().getProperty(relatedDatalistItem.getNodeRef(),
                DatalistIDService.PROP_DATALISTITEM_ID);
        final ActivitiScriptNodeList contrasignedDocuments;
        contrasignedDocuments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENT);

        final String outcome;
        // The outcome comes from this task's report-quantities variable and is held until after
        // the system block.
        outcome = (String) workflowUtil.getTaskVar(task, LyseWorkflowModel.PROP_CIVIL_REPORT_QUANTITIES_VO_TASK_OUTCOME);

        if (LOG.isTraceEnabled())
            LOG.trace(String.format("Datalist item: %s, item ID: %s, contraSignedDocuments: %s",
                    relatedDatalistItem, itemId, contrasignedDocuments));
        lyseAuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                NodeService nodeService = workflowUtil.getServiceRegistry().getNodeService();

                // Only the five cost and schedule properties and the contrasigned-documents
                // association are passed on. Heading, description and revision are left out of
                // this task's update.
                updateState(task, propertiesToUpdate, associationsToUpdate);

                // When the list is null, the aspect is not added and no contrasigned documents are
                // moved or locked.
                if (contrasignedDocuments != null) {
                    moveToAttachmentsFolder("VO-VOR", itemId.toString(),
                            relatedDatalistItem.getNodeRef(), contrasignedDocuments.getNodeReferences());

                    // Associate the contra-signed attachments
                    if (!nodeService.hasAspect(relatedDatalistItem.getNodeRef(), LyseDatalistModel.ASPECT_CIVIL_CONTRASIGNED_DOCUMENTS))
                        nodeService.addAspect(relatedDatalistItem.getNodeRef(), LyseDatalistModel.ASPECT_CIVIL_CONTRASIGNED_DOCUMENTS, null);
                    // The aspect is ensured just above, before this association is set.
                    // setAssociations then replaces any previously linked contrasigned documents
                    // with this list.
                    nodeService.setAssociations(relatedDatalistItem.getNodeRef(), LyseDatalistModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENTS,
                            contrasignedDocuments.getNodeReferences());

                    // Lock the attachments
                    workflowUtil.lockNodes(contrasignedDocuments);
                }

                // Attachments are read from their own task variable and handled independently of
                // the contrasigned documents.
                ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
                if (attachments != null) {

                    // Re-read the item ID of the datalist item
                    Integer itemId = (Integer) nodeService.getProperty(relatedDatalistItem.getNodeRef(),
                            DatalistIDService.PROP_DATALISTITEM_ID);

                    // This uses the inner, shadowing itemId that was re-read after updateState.
                    moveToAttachmentsFolder("VO-VOR", itemId.toString(),
                            relatedDatalistItem.getNodeRef(), attachments.getNodeReferences());

                    associateToDatalist(relatedDatalistItem.getNodeRef(),
                            attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);

                    workflowUtil.lockNodes(attachments);

                }
                return null;
            }
        });
        // This executes after runAsSystem returns, under the task's own authentication, using the
        // outcome captured before the block.
        postTaskTransitionActivity(task, relatedDatalistItem.getNodeRef(), outcome);

        if (LOG.isTraceEnabled()) LOG.trace("Exiting");
    }
}
