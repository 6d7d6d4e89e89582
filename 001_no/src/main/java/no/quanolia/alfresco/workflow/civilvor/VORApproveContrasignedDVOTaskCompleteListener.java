/*
 * Handles completion of the task that approves a contrasigned DVO. It locks the signed document,
 * moves and locks any attachments under the related data list item, and writes the consequence and
 * revision fields to that item. The item and the outcome are read before the repository work,
 * which runs in a runAsSystem callback. postTaskTransitionActivity follows only after that
 * callback returns.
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
 * Listener that is invoked when the VOR "Approve Contrasigned DVO" task completes.
 * 
 */
public class VORApproveContrasignedDVOTaskCompleteListener extends VORAbstractTaskListener {

    private static final Logger LOG = Logger.getLogger(VORApproveContrasignedVOTaskCompleteListener.class);
    /**
     * These are the same consequence fields as in the approval listener, plus the revision.
     * updateState writes all of them to the data list item, and no associations are written.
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

    private static final long serialVersionUID = 1439667344488220094L;

    @Override
    public void notifyInternal(final DelegateTask task) {
	if (LOG.isTraceEnabled()) {
	    LOG.trace("Entering");
	}

	final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(),
		LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
	final NodeService nodeService = workflowUtil.getServiceRegistry().getNodeService();
	final LyseWorkflowModel.CivilApproveContrasignedDisputedVariationOrderTaskOutcome outcome = LyseWorkflowModel.CivilApproveContrasignedDisputedVariationOrderTaskOutcome
		.forValue((String) workflowUtil.getTaskVar(task, LyseWorkflowModel.PROP_CIVIL_APPROVE_CONTRASIGNED_DVO_TASK_OUTCOME));

	lyseAuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {

	    @Override
	    public Void doWork() throws Exception {
		// Lock the signed document
		ActivitiScriptNode attachment = (ActivitiScriptNode) workflowUtil.getTaskVar(task, LyseWorkflowModel.ASSOC_CIVIL_SIGNED_DOCUMENT);
		// The signed document is read as a single node, not a list, and locked with lockNode
		// before any attachments are handled.
		workflowUtil.lockNode(attachment);

		// Move any attachments to the Data List attachments folder and lock them
		final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		if (attachments != null) {
		    // The item id is read as an Integer and turned into text for the attachments folder
		    // under the "VO-VOR" prefix. The attachments are moved, associated to the item under
		    // the attachments association, then locked, in that order.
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

	// This runs outside the system callback, after all locks and the item update have been
	// applied. It receives the enum's string value.
	postTaskTransitionActivity(task, relatedDatalistItem.getNodeRef(), outcome.getValue());

	if (LOG.isTraceEnabled()) {
	    LOG.trace("Exiting");
	}
    }
}
