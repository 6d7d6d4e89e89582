/*
 * Completes the for-closing step of the risk reducing measures workflow by pushing the task's
 * results onto the related datalist item. The outcome comes from one of two task variables, each
 * belonging to a form variant with its own set of outcomes. The chosen outcome is mapped to a new
 * status and written back to the execution under the variable it came from. Inside a system run
 * the listener then copies fields, resets responsibility on an identified risk, saves the status,
 * posts a transition activity, and files, links and locks any attachments.
 */
package no.quanolia.alfresco.workflow.riskreducingmeasures;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseModel.RiskReducingMeasuresStatus;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.RiskReducingMeasures.ForClosingUserTask2Outcome;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.RiskReducingMeasures.ForClosingUserTaskOutcome;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Used for updating the status of the related risk reducing measures datalistitem and copying variables to it
 * when the rrm for closing user task is completed.
 *
 */
@Component("lyse.workflow.rrm_ForClosingCompleteListener")
public class ForClosingUserTaskCompleteListener extends AbstractTaskListener {

    private static final Logger LOG = Logger.getLogger(ForClosingUserTaskCompleteListener.class);
    
    private static final long serialVersionUID = -1720403574887654059L;
    /**
     * Task properties that copyToDatalist writes onto the related datalist item when the task
     * completes.
     */
    private static final Collection<QName> PROPERTIES = Arrays.asList(
    	LyseModel.PROP_RRM_RISK_SHA,
    	LyseModel.PROP_RRM_RISK_REDUCING_MEASURES,
    	LyseModel.PROP_HSE_DUE_DATE,
    	LyseModel.PROP_HSE_ACTION_MEETING_NOTES,
    	LyseModel.PROP_RRM_RISK_SHA
    	);
    /**
     * Responsible group and user associations are copied the same way, and on an identified risk
     * they are emptied again after copying.
     */
    private static final Collection<QName> ASSOCIATIONS = Arrays.asList(
    	LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP,
    	LyseModel.ASSOC_HSE_RESPONSIBLE_USER);
    @Autowired
    private NodeService nodeService;

    @Override
    protected void notifyInternal(final DelegateTask task) {
    	// Read outside the system run and captured by the anonymous work below, which is why it is
    	// final.
    	final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
    	
    	String determineOutcomeVar = null;
    	boolean isVersionTwo = false;
    	// A non-null value in the first outcome variable selects the first form variant. Otherwise
    	// the second variable is read and the second variant is assumed, even if that value is
    	// also null.
    	if (getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_RRM_FOR_CLOSING_OUTCOME) != null) {
    		determineOutcomeVar = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_RRM_FOR_CLOSING_OUTCOME);
    	} else {
    		determineOutcomeVar = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_RRM_FOR_CLOSING_OUTCOME2);
    		isVersionTwo = true;
    	}
    	if (LOG.isTraceEnabled()) {
        	LOG.trace("Outcome: " + determineOutcomeVar);
        }
    	final String outcome = determineOutcomeVar; // Has to be final, so we need another var..
    	// Final copy of the flag so the anonymous RunAsWork can read it.
    	final Boolean theVersionTwo = isVersionTwo;
    	// The datalist updates below run with the system user's authority rather than as the
    	// task's user.
    	AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
            @Override
            public Object doWork() throws Exception {
            	// Stays null when the outcome matches none of the values checked for its variant.
            	RiskReducingMeasuresStatus newStatus = null;
            	// The second variant maps only CLOSE and FOR_ACTION, while RISK_IDENTIFIED is
            	// mapped only in the first variant.
            	if (theVersionTwo) {
            		if (ForClosingUserTask2Outcome.CLOSE.getValue().equals(outcome)) {
            			newStatus = RiskReducingMeasuresStatus.CLOSED;
            		} else if (ForClosingUserTask2Outcome.FOR_ACTION.getValue().equals(outcome)) {
            			newStatus = RiskReducingMeasuresStatus.FOR_ACTION;
            		}
            		// The outcome is stored on the execution under the same variable it was read
            		// from, so it outlives the task.
            		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.PROP_RRM_FOR_CLOSING_OUTCOME2, outcome);
            	} else {
            		if (ForClosingUserTaskOutcome.CLOSE.getValue().equals(outcome)) {
            			newStatus = RiskReducingMeasuresStatus.CLOSED;
            		} else if (ForClosingUserTaskOutcome.FOR_ACTION.getValue().equals(outcome)) {
            			newStatus = RiskReducingMeasuresStatus.FOR_ACTION;
            		} else if (ForClosingUserTaskOutcome.RISK_IDENTIFIED.getValue().equals(outcome)) {
            			newStatus = RiskReducingMeasuresStatus.IDENTIFIED_RISK;
            		}
            		getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.PROP_RRM_FOR_CLOSING_OUTCOME, outcome);
            	}
            	
            	// Copying comes before the reset below, so on an identified risk the copied
            	// responsible group, user and due date are replaced with empty values rather than
            	// kept.
            	copyToDatalist(relatedDatalistItem.getNodeRef(), task, PROPERTIES, ASSOCIATIONS);
            	if (LOG.isTraceEnabled()) {
            		LOG.trace("New status: " + newStatus);
            	}
                // Example: in the first variant, an outcome equal to RISK_IDENTIFIED gives
                // IDENTIFIED_RISK, so both responsible associations are emptied and the due date
                // is cleared.
                if (RiskReducingMeasuresStatus.IDENTIFIED_RISK.equals(newStatus)) {
                	// Reset responsible group, responsible user and due date
                	nodeService.setAssociations(relatedDatalistItem.getNodeRef(), LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP, Collections.emptyList());
                	nodeService.setAssociations(relatedDatalistItem.getNodeRef(), LyseModel.ASSOC_HSE_RESPONSIBLE_USER, Collections.emptyList());
                	nodeService.setProperty(relatedDatalistItem.getNodeRef(), LyseModel.PROP_HSE_DUE_DATE, null);
                }
                // The status is written after any reset, as the value string of the chosen status.
                nodeService.setProperty(relatedDatalistItem.getNodeRef(), LyseModel.PROP_RRM_STATUS, newStatus.getValue());
            	
                // Report
            	postTaskTransitionActivity(task, relatedDatalistItem.getNodeRef(), outcome);
            	
            	// Attachments retrieved through task variable, NOT form!!
		        ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
		        if (attachments != null) { // Can be null if no attachment was added from the task form
		        	// The item's datalist ID is turned into text and, together with the fixed list
		        	// name, passed to moveToAttachmentsFolder to choose where this item's
		        	// attachments go.
		        	Integer itemId = (Integer) nodeService.getProperty(relatedDatalistItem.getNodeRef(), DatalistIDService.PROP_DATALISTITEM_ID);
		        	moveToAttachmentsFolder("Risks and Risk Reducing Measures", itemId.toString(), relatedDatalistItem.getNodeRef(), attachments.getNodeReferences());
		        	associateToDatalist(relatedDatalistItem.getNodeRef(), attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
			        // Locking comes after the move and the association, once the attachments are
			        // filed under the item.
			        workflowUtil.lockNodes(attachments);
		        }
            	// RunAsWork needs a return value, but nothing is used from it.
            	return null;
            }
        });
    }

    
}
