/*
 * Handles completion of the task that approves a contrasigned VO. It locks the signed documents,
 * moves and locks any attachments under the related data list item, and writes the consequence and
 * revision fields to that item. The item and the outcome enum are resolved before the repository
 * work, which runs in a runAsSystem callback. postTaskTransitionActivity is called after that
 * callback returns, with the outcome's string value.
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
 * Listener that is invoked when the VOR "Approve Contrasigned VO" task completes.
 * 
 */
public class VORApproveContrasignedVOTaskCompleteListener extends VORAbstractTaskListener {

    private static final Logger LOG = Logger.getLogger(VORApproveContrasignedVOTaskCompleteListener.class);
    /**
     * These are the consequence fields plus the revision, passed to updateState for the data list
     * item. The empty association list means no associations are written.
     */
    private static final Collection<QName> propertiesToUpdate = Arrays.asList(new QName[] {
	    LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE, 
	    LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK,
	    LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR,
	    LyseDatalistModel.PROP_CIVIL_VOR_SCHEDULE_CONSEQUENCE,
	    LyseDatalistModel.PROP_CIVIL_VOR_CONSEQUENCE_SCHEDULE,
	    LyseDatalistModel.PROP_CIVIL_VOR_REVISION
            });
    private static final Collection<QName> associationsToUpdate = Collections.emptyList();

    private static final long serialVersionUID = -6338730434569475888L;

    @Override
    public void notifyInternal(final DelegateTask task) {
	if (LOG.isTraceEnabled()) {
	    LOG.trace("Entering");
	}

	final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(),
		LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
	final NodeService nodeService = workflowUtil.getServiceRegistry().getNodeService();
	final LyseWorkflowModel.CivilApproveContrasignedVariationOrderTaskOutcome outcome = LyseWorkflowModel.CivilApproveContrasignedVariationOrderTaskOutcome
		.forValue((String) workflowUtil.getTaskVar(task, LyseWorkflowModel.PROP_CIVIL_APPROVE_CONTRASIGNED_VO_TASK_OUTCOME));

	lyseAuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {

	    @Override
	    public Void doWork() throws Exception {
		// Lock the signed document
		final ActivitiScriptNodeList signedDocuments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_CIVIL_SIGNED_DOCUMENT);
		// The signed documents are read as a list and locked together, whereas the DVO listener
		// reads a single node and uses lockNode.
		workflowUtil.lockNodes(signedDocuments);

		// Move any attachments to the Data List attachments folder and lock them
		final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		if (attachments != null) {
		    // The item id is read as an Integer and turned into text as the folder key under the
		    // "VO-VOR" prefix. The attachments are moved, associated under the attachments
		    // association, then locked, in that order.
		    final Integer itemId = (Integer) nodeService.getProperty(relatedDatalistItem.getNodeRef(), DatalistIDService.PROP_DATALISTITEM_ID);
		    moveToAttachmentsFolder("VO-VOR", itemId.toString(), relatedDatalistItem.getNodeRef(), attachments.getNodeReferences());
		    associateToDatalist(relatedDatalistItem.getNodeRef(), attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
		    workflowUtil.lockNodes(attachments);
		}

		// Store consequence/revision variables on datalist item and task instance
		updateState(task, propertiesToUpdate, associationsToUpdate);
		return null;
	    }
	});

	// This runs outside the callback, once the locks and the data list update inside it are done.
	postTaskTransitionActivity(task, relatedDatalistItem.getNodeRef(), outcome.getValue());

	if (LOG.isTraceEnabled()) {
	    LOG.trace("Exiting");
	}
    }
}
