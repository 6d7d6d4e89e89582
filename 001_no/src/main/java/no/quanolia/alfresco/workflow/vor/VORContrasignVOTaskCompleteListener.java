/*
 * Completes the contrasign task for a VOR datalist item. It copies the edited cost and schedule
 * fields and the contrasigned-documents association back to the item. It files the contrasigned
 * documents and any extra attachments under the item's "VO-VOR" attachments folder, links them to
 * the item and locks them. Last, it passes the task outcome to the shared transition step. The
 * item and its numeric ID are read first, the repository changes run inside a system-user block,
 * and the transition runs after that block returns.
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

public class VORContrasignVOTaskCompleteListener extends VORAbstractTaskListener {

	private static final Logger LOG = Logger.getLogger(VORContrasignVOTaskCompleteListener.class);

	/**
	 * Item properties that updateState syncs from the task; Arrays.asList gives a fixed-size list,
	 * so entries cannot be added at runtime.
	 */
	private static final Collection<QName> propertiesToUpdate = Arrays.asList(
            LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE,
            LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK,
            LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR,
            LyseDatalistModel.PROP_VOR_SCHEDULE_CONSEQUENCE,
            LyseDatalistModel.PROP_VOR_CONSEQUENCE_SCHEDULE);

    private static final Collection<QName> associationsToUpdate = Collections.singletonList(LyseDatalistModel.ASSOC_CONTRASIGNED_DOCUMENTS);

	@Override
	public void notifyInternal(final DelegateTask task) {
    	if (LOG.isTraceEnabled()) {
    		LOG.trace("Entering");
    	}

    	// The item comes from the execution, not the task, so every task of one process instance
    	// works on the same item; if the variable is absent the getNodeRef call below throws.
    	final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final Integer itemId = (Integer)workflowUtil.getServiceRegistry().getNodeService().getProperty(relatedDatalistItem.getNodeRef(), DatalistIDService.PROP_DATALISTITEM_ID);
        final ActivitiScriptNodeList contrasignedDocuments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_CONTRASIGNED_DOCUMENT);

        // The outcome is captured here so it can be handed to postTaskTransitionActivity after the
        // system block.
        final String outcome = (String) workflowUtil.getTaskVar(task, LyseWorkflowModel.PROP_CONTRASIGN_VO_TASK_OUTCOME);

    	if (LOG.isTraceEnabled()) {
    		LOG.trace(String.format("Datalist item: %s, item ID: %s, contraSignedDocuments: %s", relatedDatalistItem, itemId, contrasignedDocuments));
    	}

        lyseAuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
            	final NodeService nodeService = workflowUtil.getServiceRegistry().getNodeService();

            	// State sync runs first, before any document is moved, linked or locked.
            	updateState(task, propertiesToUpdate, associationsToUpdate);

                // move files and set association on list node
                if (contrasignedDocuments != null) {
        	        // The outer itemId names the target folder; a null contrasigned list skips
        	        // moving, aspect, association and locking altogether.
        	        moveToAttachmentsFolder("VO-VOR", itemId.toString(), relatedDatalistItem.getNodeRef(), contrasignedDocuments.getNodeReferences());

                	// The aspect is added only when absent; setAssociations then replaces the
                	// item's whole contrasigned-document target set with this task's list rather
                	// than appending.
                	if (!nodeService.hasAspect(relatedDatalistItem.getNodeRef(), LyseDatalistModel.ASPECT_CONTRASIGNED_DOCUMENTS)) {
                		nodeService.addAspect(relatedDatalistItem.getNodeRef(), LyseDatalistModel.ASPECT_CONTRASIGNED_DOCUMENTS, null);
                	}
    	            nodeService.setAssociations(relatedDatalistItem.getNodeRef(), LyseDatalistModel.ASSOC_CONTRASIGNED_DOCUMENTS, contrasignedDocuments.getNodeReferences());

    	            // Locking comes after the move and link, and undoes the unlock done by the
    	            // contrasign create listener when the task opened.
    	            workflowUtil.lockNodes(contrasignedDocuments);
                }

                final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);

                if (attachments != null) {
                	// The ID is reread with the system node service and names the same folder used
                	// for the contrasigned documents.
                	final Integer itemId = (Integer)nodeService.getProperty(relatedDatalistItem.getNodeRef(), DatalistIDService.PROP_DATALISTITEM_ID);

    	            moveToAttachmentsFolder("VO-VOR", itemId.toString(), relatedDatalistItem.getNodeRef(), attachments.getNodeReferences());
    	            // Extra attachments are linked through associateToDatalist instead of
    	            // setAssociations.
    	            associateToDatalist(relatedDatalistItem.getNodeRef(), attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
    	            workflowUtil.lockNodes(attachments);
    			}
    			return null;
            }
        });

        // Runs outside the system block, only after all document handling has finished.
        postTaskTransitionActivity(task, relatedDatalistItem.getNodeRef(), outcome);

    	if (LOG.isTraceEnabled()) {
    		LOG.trace("Exiting");
    	}
	}

}
