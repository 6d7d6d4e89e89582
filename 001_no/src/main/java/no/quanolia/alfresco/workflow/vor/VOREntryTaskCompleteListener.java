/*
 * Completes the VOR entry task. It stores the task's VOR document list on the execution and syncs
 * heading, description, consequences and revision to the related datalist item. It then refreshes
 * the workflow description and files and locks the VOR documents and any attachments under the
 * item's "VO-VOR" folder. Finally, it triggers the transition with a fixed submit outcome.
 * Repository work runs inside a system-user block, and the item, its ID and the document list are
 * read before it.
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

public class VOREntryTaskCompleteListener extends VORAbstractTaskListener {

	private static final long serialVersionUID = -4757627682686208860L;

	private static Logger LOG = Logger.getLogger(VOREntryTaskCompleteListener.class);

	/**
	 * Properties updateState copies from the task to the item; unlike the contrasign task, this
	 * one also writes heading, description and revision.
	 */
	private static final Collection<QName> propertiesToUpdate = Arrays.asList(
			LyseDatalistModel.PROP_VOR_HEADING,
			LyseDatalistModel.PROP_VOR_DESCRIPTION,
            LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE,
            LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_NOK,
            LyseDatalistModel.PROP_VOR_COST_CONSEQUENCE_EUR,
            LyseDatalistModel.PROP_VOR_SCHEDULE_CONSEQUENCE,
            LyseDatalistModel.PROP_VOR_CONSEQUENCE_SCHEDULE,
            LyseDatalistModel.PROP_VOR_REVISION);

	/**
	 * updateState syncs no association here; the VOR documents are linked explicitly further down.
	 */
	private static final Collection<QName> associationsToUpdate = Collections.emptyList();

	/**
	 * Looked up when the listener is constructed; subclass field initialisers run after the
	 * superclass constructor, so workflowUtil must already be set by then.
	 */
	private final LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) workflowUtil.getAlfrescoContextBean("lyse.workflowService");

	@Override
	public void notifyInternal(final DelegateTask task) {
    	if (LOG.isTraceEnabled()) {
    		LOG.trace("Entering");
    	}

        final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final Integer itemId = (Integer)workflowUtil.getServiceRegistry().getNodeService().getProperty(relatedDatalistItem.getNodeRef(), DatalistIDService.PROP_DATALISTITEM_ID);
        // VOR documents use the datalist model's attachments association, which is a different
        // constant from the workflow model's attachments read later.
        final ActivitiScriptNodeList vorAttachments = workflowUtil.getNodeList(task, LyseDatalistModel.ASSOC_ATTACHMENTS);

        // store vorAttachments for later
        workflowUtil.setExecutionVar(task.getExecution(), LyseDatalistModel.ASSOC_ATTACHMENTS, vorAttachments);

    	// The outcome is fixed; unlike the other complete listeners, no outcome task variable is
    	// read.
    	String outcome = LyseWorkflowModel.EnterVorTaskOutcome.SUBMIT_TO_COMPANY.getValue();

    	lyseAuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
    		@Override
    		public Void doWork() throws Exception {
    			updateState(task, propertiesToUpdate, associationsToUpdate);

    			// Computed after updateState has run, so anything it reads from the item already
    			// includes this task's values.
    			workflowUtil.setExecutionVar(task.getExecution(),
    					WorkflowModel.PROP_WORKFLOW_DESCRIPTION,
    					lyseWorkflowService.getWorkflowDescription(relatedDatalistItem.getNodeRef()));

    			final NodeService nodeService = workflowUtil.getServiceRegistry().getNodeService();

    			if (vorAttachments != null) {
    				// A null VOR list skips filing, aspect, association and locking.
    				moveToAttachmentsFolder("VO-VOR", itemId.toString(), relatedDatalistItem.getNodeRef(), vorAttachments.getNodeReferences());

    				// The VOR-documents aspect is added only if absent; setAssociations then makes
    				// this list the item's complete set of VOR-document targets.
    				if (!nodeService.hasAspect(relatedDatalistItem.getNodeRef(), LyseDatalistModel.ASPECT_VOR_DOCUMENTS)) {
    					nodeService.addAspect(relatedDatalistItem.getNodeRef(), LyseDatalistModel.ASPECT_VOR_DOCUMENTS, null);
    				}
    				nodeService.setAssociations(relatedDatalistItem.getNodeRef(), LyseDatalistModel.ASSOC_VOR_DOCUMENTS, vorAttachments.getNodeReferences());

    				// Locked after linking; the entry create listener unlocks this same list when
    				// the task opens.
    				workflowUtil.lockNodes(vorAttachments);
    			}

    			final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);

    			if (attachments != null) {
    				// Reread with the system node service; it yields the same folder name as the
    				// outer value.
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

    	// Runs after the system block returns, with the fixed submit outcome.
    	postTaskTransitionActivity(task, relatedDatalistItem.getNodeRef(), outcome);

    	if (LOG.isTraceEnabled()) {
    		LOG.trace("Exiting");
    	}
	}

}
