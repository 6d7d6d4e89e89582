/*
 * Completes the VO signing task for a VOR datalist item, and through its subclass the DVO signing
 * task too. It syncs all VOR fields and the signed-documents association to the item, then
 * refreshes the workflow description. It files the signed documents and any extra attachments
 * under the item's "VO-VOR" folder, links them and locks them. Last, it passes the task outcome to
 * the transition step. The item, ID, signed list and outcome are read first; repository changes
 * run in a system-user block, and the transition follows it.
 */
package no.quanolia.alfresco.workflow.vor;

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

public class VORSignVOTaskCompleteListener extends VORAbstractTaskListener {

	private static final Logger LOG = Logger.getLogger(VORSignVOTaskCompleteListener.class);

	/**
	 * The widest property set of these listeners: the consequence fields plus heading, description
	 * and revision, all copied by updateState.
	 */
	private static final Collection<QName> propertiesToUpdate = Arrays.asList(
            LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE,
            LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK,
            LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR,
            LyseDatalistModel.PROP_VOR_SCHEDULE_CONSEQUENCE,
            LyseDatalistModel.PROP_VOR_CONSEQUENCE_SCHEDULE,
            LyseDatalistModel.PROP_VOR_HEADING,
            LyseDatalistModel.PROP_VOR_DESCRIPTION,
            LyseDatalistModel.PROP_VOR_REVISION);

    /**
     * Collections.singleton returns an immutable set, so this holds only the signed-documents
     * association.
     */
    private static final Collection<QName> associationsToUpdate = Collections.singleton(LyseDatalistModel.ASSOC_SIGNED_DOCUMENTS);

	private static final long serialVersionUID = 2483178861157292389L;

	/**
	 * Resolved at construction; it relies on workflowUtil being set before subclass field
	 * initialisers run, which happens after the superclass constructor.
	 */
	private final LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) workflowUtil.getAlfrescoContextBean("lyse.workflowService");


	@Override
	public void notifyInternal(final DelegateTask task) {
    	if (LOG.isTraceEnabled()) {
    		LOG.trace("Entering");
    	}

    	// Taken from the execution, so the signing task acts on the same item as the earlier tasks
    	// of the process.
    	final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final Integer itemId = (Integer)workflowUtil.getServiceRegistry().getNodeService().getProperty(relatedDatalistItem.getNodeRef(), DatalistIDService.PROP_DATALISTITEM_ID);
        final ActivitiScriptNodeList signedDocuments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_SIGNED_DOCUMENT);
        // Read before the system block and passed to postTaskTransitionActivity at the end.
        final String outcome = (String) workflowUtil.getTaskVar(task, LyseWorkflowModel.PROP_VOR_SIGN_VO_TASK_OUTCOME);

        if (LOG.isTraceEnabled()) {
    		LOG.trace(String.format("Datalist item: %s, item ID: %s, signedDocuments: %s",
    				relatedDatalistItem, itemId, signedDocuments));
    	}

        lyseAuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
            	final NodeService nodeService = workflowUtil.getServiceRegistry().getNodeService();

            	// updateState runs before the description is recomputed and before any file moves.
            	updateState(task, propertiesToUpdate, associationsToUpdate);

    			// Computed after updateState, so it can pick up values this task just copied to
    			// the item.
    			workflowUtil.setExecutionVar(task.getExecution(),
    					WorkflowModel.PROP_WORKFLOW_DESCRIPTION,
    					lyseWorkflowService.getWorkflowDescription(relatedDatalistItem.getNodeRef()));

                // move files and set association on list node
                if (signedDocuments != null) {
        	        // The outer itemId names the target folder; a null signed list skips this
        	        // whole branch.
        	        moveToAttachmentsFolder("VO-VOR", itemId.toString(), relatedDatalistItem.getNodeRef(), signedDocuments.getNodeReferences());
        	        if (!nodeService.hasAspect(relatedDatalistItem.getNodeRef(), LyseDatalistModel.ASPECT_SIGNED_DOCUMENTS)) {
        	        	nodeService.addAspect(relatedDatalistItem.getNodeRef(), LyseDatalistModel.ASPECT_SIGNED_DOCUMENTS, null);
        	        }
    	            // Once the aspect is ensured, setAssociations makes this task's list the
    	            // complete set of signed-document targets on the item.
    	            nodeService.setAssociations(relatedDatalistItem.getNodeRef(), LyseDatalistModel.ASSOC_SIGNED_DOCUMENTS, signedDocuments.getNodeReferences());
    	            // Locking follows the move and link; the sign create listeners here unlock no
    	            // documents.
    	            workflowUtil.lockNodes(signedDocuments);
                }

                final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);

                if (attachments != null) {
                	// Reread with the system node service to name the attachments folder.
                	final Integer itemId = (Integer)nodeService.getProperty(relatedDatalistItem.getNodeRef(), DatalistIDService.PROP_DATALISTITEM_ID);

    	            moveToAttachmentsFolder("VO-VOR", itemId.toString(), relatedDatalistItem.getNodeRef(), attachments.getNodeReferences());
    	            // Attachments are linked through associateToDatalist rather than
    	            // setAssociations.
    	            associateToDatalist(relatedDatalistItem.getNodeRef(), attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
    	            workflowUtil.lockNodes(attachments);
    			}

    			return null;
            }
        });

        // Triggered only after the system block has completed, using the outcome captured at the
        // start.
        postTaskTransitionActivity(task, relatedDatalistItem.getNodeRef(), outcome);

        if (LOG.isTraceEnabled()) {
    		LOG.trace("Exiting");
    	}
	}

}
