/*
 * Handles completion of the VOR approval task. It reads the approval outcome, locks documents when
 * the outcome is a signing, moves and locks any attachments under the related data list item, and
 * stores the consequence fields. Task variables are copied to the execution scope before anything
 * is read. The repository work runs inside a runAsSystem callback. postTaskTransitionActivity is
 * called only after that callback returns, and it receives the outcome's string value.
 */
package no.quanolia.alfresco.workflow.civilvor;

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

/**
 * Listener that is invoked when the VOR workflow's "Approval" task completes.
 * 
 */
public class VORApprovalTaskCompleteListener extends VORAbstractTaskListener {

    private static final long serialVersionUID = -866184095010095924L;

    private Logger LOG = Logger.getLogger(VORApprovalTaskCompleteListener.class);
    
    /**
     * These property names are handed to updateState, which writes them to the related data list
     * item. No associations are written, so the list below is empty.
     */
    private static final Collection<QName> propertiesToUpdate = Arrays.asList(new QName[] { 
	    LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE, 
	    LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK,
	    LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR,
	    LyseDatalistModel.PROP_CIVIL_VOR_SCHEDULE_CONSEQUENCE,
	    LyseDatalistModel.PROP_CIVIL_VOR_CONSEQUENCE_SCHEDULE
            });
    private static final Collection<QName> associationsToUpdate = Collections.emptyList();

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Entering");
        }

	// Copies the task variables to the execution before the related item and outcome are read
	// below. updateState copies them again later, after the consequence values have been
	// normalised.
	LyseWorkflowUtilImpl.getInstance().copyTaskVariablesToExecutionScope(task);
        final NodeService nodeService = workflowUtil.getServiceRegistry().getNodeService();
        final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

        // forValue maps the stored outcome string to the enum. The enum's getValue is what
        // postTaskTransitionActivity receives after the system work finishes.
        final LyseWorkflowModel.CivilApproveVorTaskOutcome approvalOutcome = LyseWorkflowModel.CivilApproveVorTaskOutcome.forValue((String) workflowUtil.getTaskVar(task,
                LyseWorkflowModel.PROP_CIVIL_VOR_APPROVAL_TASK_OUTCOME));

        lyseAuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {

        	// When signing, lock the VOR documents
        	if (LyseWorkflowModel.CivilApproveVorTaskOutcome.SIGN_VO.equals(approvalOutcome) || LyseWorkflowModel.CivilApproveVorTaskOutcome.SIGN_DVO.equals(approvalOutcome)) {
        	    // This runs only for the SIGN_VO and SIGN_DVO outcomes. It locks the nodes held in
        	    // the task variable named by the data list model's attachments QName. The block
        	    // below reads the workflow model's attachments list through getNodeList instead.
        	    ActivitiScriptNodeList vorDocuments = (ActivitiScriptNodeList) workflowUtil.getTaskVar(task, LyseDatalistModel.ASSOC_ATTACHMENTS);
        	    workflowUtil.lockNodes(vorDocuments);
        	}

        	
        	// Move any attached documents to the Data List attachments folder and lock them.
        	final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        	if (attachments != null) {
        	    // The item id is read as an Integer and turned into text as the folder key under
        	    // the "VO-VOR" prefix. The files are moved first, then associated to the item,
        	    // then locked.
        	    final Integer itemId = (Integer) nodeService.getProperty(relatedDatalistItem.getNodeRef(), DatalistIDService.PROP_DATALISTITEM_ID);
        	    moveToAttachmentsFolder("VO-VOR", itemId.toString(), relatedDatalistItem.getNodeRef(), attachments.getNodeReferences());
        	    associateToDatalist(relatedDatalistItem.getNodeRef(), attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
        	    workflowUtil.lockNodes(attachments);
        	}

        	// This runs inside the same callback as the moves and locks, so the item update
        	// happens under the same identity.
        	updateState(task, propertiesToUpdate, associationsToUpdate);
        	return null;
            }
        });
        postTaskTransitionActivity(task, relatedDatalistItem.getNodeRef(), approvalOutcome.getValue());

        if (LOG.isTraceEnabled()) {
            LOG.trace("Finished");
        }
    }
}
