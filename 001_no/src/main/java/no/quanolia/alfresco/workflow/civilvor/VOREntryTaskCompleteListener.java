/*
 * Completes the contractor entry task of a VOR workflow and submits the entry onward with a fixed
 * outcome. It reads the related datalist item and its ID, then copies the task's VOR attachment
 * list into an execution variable. Inside the RunAsWork passed to runAsSystem, it calls
 * updateState, refreshes the workflow description from the item, and moves, links and locks two
 * separately held attachment lists. Afterwards it calls postTaskTransitionActivity. The
 * lyseWorkflowService field is looked up once when each instance is built.
 */
package no.quanolia.alfresco.workflow.civilvor;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;

/**
 * Task completion {@link TaskListener} for the "VOR - Contractor entry" user task.
 *
 */
public class VOREntryTaskCompleteListener extends VORAbstractTaskListener {
    private static final long serialVersionUID = -5240207686455675654L;
    private static Logger LOG = Logger.getLogger(VOREntryTaskCompleteListener.class);

    /**
     * @see VORAbstractTaskListener#propertiesToUpdate
     */
    private static final Collection<QName> propertiesToUpdate = Arrays.asList(
            LyseDatalistModel.PROP_CIVIL_VOR_HEADING,
            LyseDatalistModel.PROP_CIVIL_VOR_DESCRIPTION,
            LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE,
            LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK,
            LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR,
            LyseDatalistModel.PROP_CIVIL_VOR_SCHEDULE_CONSEQUENCE,
            LyseDatalistModel.PROP_CIVIL_VOR_CONSEQUENCE_SCHEDULE,
            LyseDatalistModel.PROP_CIVIL_VOR_REVISION);

    /**
     * @see VORAbstractTaskListener#associationsToUpdate
     */
    private static final Collection<QName> associationsToUpdate = Collections
            .<QName>singletonList(LyseDatalistModel.ASSOC_ATTACHMENTS);

    /**
     * Field initializers run after the superclass constructor, so workflowUtil must already be
     * usable then; the bean is fetched once per listener instance, not on each notification.
     */
    private final LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) workflowUtil
            .getAlfrescoContextBean("lyse.workflowService");

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (LOG.isTraceEnabled()) LOG.trace("Entering");
        final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(),
                LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        // The item must carry an ID whenever VOR attachments are present, since itemId.toString()
        // is called in that branch.
        final Integer itemId = (Integer) workflowUtil.getServiceRegistry().getNodeService().getProperty(relatedDatalistItem.getNodeRef(),
                DatalistIDService.PROP_DATALISTITEM_ID);

        final ActivitiScriptNodeList vorAttachments = workflowUtil.getNodeList(task,
                LyseDatalistModel.ASSOC_ATTACHMENTS);
        // This is stored on the execution outside the system block, so the list stays visible to
        // later steps even if it is null.
        workflowUtil.setExecutionVar(task.getExecution(), LyseDatalistModel.ASSOC_ATTACHMENTS, vorAttachments);

        // Unlike the other completion listeners, the outcome is not read from a task variable;
        // this task always transitions with SUBMIT_TO_COMPANY.
        final String outcome = LyseWorkflowModel.CivilEnterVorTaskOutcome.SUBMIT_TO_COMPANY.getValue();

        lyseAuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {

                // updateState receives all eight VOR properties, including heading, description
                // and revision, plus the attachments association. The description lookup that
                // follows therefore runs after this update.
                updateState(task, propertiesToUpdate, associationsToUpdate);
                // set the description based on related datalist item
                workflowUtil.setExecutionVar(task.getExecution(), WorkflowModel.PROP_WORKFLOW_DESCRIPTION,
                        lyseWorkflowService.getWorkflowDescription(relatedDatalistItem.getNodeRef()));

                // The service is fetched only after the description is set, and it is shared by
                // both attachment branches below.
                NodeService nodeService = workflowUtil.getServiceRegistry().getNodeService();

                // Associate the latest attachments
                if (vorAttachments != null) {
                    // The documents are moved first, and only then do they become the item's full
                    // set of attachment targets through setAssociations, which replaces earlier
                    // links.
                    moveToAttachmentsFolder("VO-VOR", itemId.toString(),
                            relatedDatalistItem.getNodeRef(), vorAttachments.getNodeReferences());
                    nodeService.setAssociations(relatedDatalistItem.getNodeRef(), LyseDatalistModel.ASSOC_ATTACHMENTS,
                            vorAttachments.getNodeReferences());
                    workflowUtil.lockNodes(vorAttachments);
                }

                // This is a second list, read under the workflow-model attachments QName rather
                // than the datalist-model one used for vorAttachments, and it is linked through
                // associateToDatalist.
                ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
                if (attachments != null) {

                    // Re-read the item ID of the datalist item
                    Integer itemId = (Integer) nodeService.getProperty(relatedDatalistItem.getNodeRef(),
                            DatalistIDService.PROP_DATALISTITEM_ID);

                    // The shadowing itemId read just above is used here, so the folder name
                    // reflects the item's stored ID at this point.
                    moveToAttachmentsFolder("VO-VOR", itemId.toString(),
                            relatedDatalistItem.getNodeRef(), attachments.getNodeReferences());

                    associateToDatalist(relatedDatalistItem.getNodeRef(),
                            attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);

                    workflowUtil.lockNodes(attachments);
                }

                return null;
            }
        });
        // This runs only after the system block has finished, and it is passed the fixed outcome.
        postTaskTransitionActivity(task, relatedDatalistItem.getNodeRef(), outcome);
        if (LOG.isTraceEnabled()) LOG.trace("Exiting");
    }
}
