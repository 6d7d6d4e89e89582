/*
 * Guards the deletion of nodes that carry the workflow-related or share-history aspect, and
 * removes the workflows those nodes record. Before a delete, the current user must pass the
 * workflow service's delete-permission check, or the delete is aborted with an exception. It then
 * switches to the system user, reads the current workflow ID and both historical ID lists from the
 * node, and deletes each workflow that still exists. afterPropertiesSet binds the same method to
 * both aspects, so a node with either one triggers it.
 */
package no.quanolia.alfresco.repo.policy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;
import no.quanolia.alfresco.repo.utils.LyseAuthenticationUtilImpl;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.dictionary.InvalidAspectException;
import org.alfresco.service.cmr.repository.InvalidNodeRefException;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Deletes all workflows related to a datalist when it is being deleted.
 * 
 * 
 */
public class DeleteDatalistWorkflowPolicy extends AbstractPolicy implements InitializingBean,
        NodeServicePolicies.BeforeDeleteNodePolicy{

	private static final Logger LOGGER = Logger.getLogger(DeleteDatalistWorkflowPolicy.class);

	private WorkflowService workflowService;

	/**
	 * Supplies the permission check that can veto a delete.
	 */
	private LyseWorkflowService lyseWorkflowService;

	/**
	 * Runs inside the deleting transaction, before the node is gone, so the workflow properties
	 * can still be read.
	 */
	@Override
	public void beforeDeleteNode(final NodeRef nodeRef) {
		// This check runs as the current user, before the switch to system. Throwing here makes
		// the delete call itself fail.
		final boolean canDelete = lyseWorkflowService.hasDeletePermission(nodeRef,true);
		if(!canDelete){
			throw new AlfrescoRuntimeException("Could not delete datalist item, there are ongoing workflow(s) for this item");
		}
		try {
			// The property reads and workflow deletions need system rights, which the deleting
			// user may not hold.
			LyseAuthenticationUtilImpl.getInstance().runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
				@Override
				public Void doWork() throws Exception {
					String workflowId = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
					// The cast needs the stored value to be an ArrayList; any other collection
					// type would throw ClassCastException here.
					ArrayList<String> historicalWorkflowIds = (ArrayList<String>) nodeService.getProperty(nodeRef,
							LyseDatalistModel.PROP_HISTORICAL_WORKFLOW_IDS);

					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace(String.format("Deleting workflows related to data list %s", nodeRef));
					}

					// A null, empty or whitespace-only ID is skipped, so an item with no current
					// workflow still deletes.
					if (StringUtils.isNotBlank(workflowId)) {
						deleteWorkflows(Collections.singleton(workflowId));
					}

					if (historicalWorkflowIds != null && !historicalWorkflowIds.isEmpty()) {
						if (LOGGER.isTraceEnabled()) {
							LOGGER.trace("Deleting workflow history");
						}
						deleteWorkflows(historicalWorkflowIds);
					}
					
					// This list belongs to the share-history aspect and is read on its own, so a
					// node carrying only that aspect still has its workflows removed.
					ArrayList<String> historicalShareWorkflows = (ArrayList<String>) nodeService.getProperty(
							nodeRef, LyseModel.PROP_SHARE_HISTORY_WORKFLOW_IDS);
					if (historicalShareWorkflows != null && !historicalShareWorkflows.isEmpty()) {
						if (LOGGER.isTraceEnabled()) {
							LOGGER.trace("Deleting workflow history");
						}
						deleteWorkflows(historicalShareWorkflows);
					}

					return null;
				}
			});
		} catch (InvalidNodeRefException e) {
			LOGGER.error("Error while deleting data list related workflows", e);
			throw e;
		} catch (InvalidAspectException e) {
			LOGGER.error("Error while deleting data list related workflows", e);
			throw e;
		}
	}

	/**
	 * Only workflowService is asserted; a missing lyseWorkflowService would surface only on the
	 * first delete.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(workflowService, "No workflow service set!");

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Initializing component");
		}
		// FIRST_EVENT calls the behaviour right away within the transaction, not at commit, so the
		// permission veto can stop the delete.
		policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, LyseDatalistModel.ASPECT_WORKFLOW_RELATED,
				new JavaBehaviour(this, NodeServicePolicies.BeforeDeleteNodePolicy.QNAME.getLocalName(),
						Behaviour.NotificationFrequency.FIRST_EVENT));
		policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, LyseModel.ASPECT_SHARE_HISTORY,
				new JavaBehaviour(this, NodeServicePolicies.BeforeDeleteNodePolicy.QNAME.getLocalName(),
						Behaviour.NotificationFrequency.FIRST_EVENT));
	}

	@Override
	public void setWorkflowService(WorkflowService workflowService) {
		this.workflowService = workflowService;
	}

	public void setLyseWorkflowService(LyseWorkflowService lyseWorkflowService) {
		this.lyseWorkflowService = lyseWorkflowService;
	}

	/**
	 * An ID with no matching workflow is logged as a warning and skipped rather than thrown, so
	 * stale IDs in the properties do not block the node's deletion.
	 */
	private void deleteWorkflows(Collection<String> workflowIds) {
		for (String workflowId : workflowIds) {
			WorkflowInstance workflowInstance = workflowService.getWorkflowById(workflowId);
			
			if(workflowInstance != null){
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(String.format("Deleting workflow with ID %s", workflowId));
				}
				// Deletes by the ID held on the loaded instance, not by the stored string.
				workflowService.deleteWorkflow(workflowInstance.getId());
			} else {
				LOGGER.warn(String.format("Tried deleting non-existing workflow with ID %s", workflowId));
			}
		}
	}

}
