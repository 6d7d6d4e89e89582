/*
 * Completes the Sign VO task by copying task data onto the related datalist item and filing the
 * task's documents against that item. notifyInternal first reads the datalist item, its numeric
 * item ID, the signed-document list and the task outcome in the caller's context. It then does
 * every repository write inside one runAsSystem block: the state update through updateState, the
 * workflow description, and, for signed documents and for attachments, a move into the item's
 * attachment folder, an association from the item and a lock. postTaskTransitionActivity runs with
 * the outcome only after that block returns.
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
 * Task listener for completion of the 'Sign VO' task.
 * Sets the signed documents on the datalist item and moves the attachments on the task.
 *
 */
public class VORSignVOTaskCompleteListener extends VORAbstractTaskListener
{
    private static final Logger LOG = Logger.getLogger(VORSignVOTaskCompleteListener.class);
    
    /**
     * These are the task properties handed to updateState. Arrays.asList returns a fixed-size
     * list, so the set cannot grow or shrink at run time.
     */
    private static final Collection<QName> propertiesToUpdate = 
	    Arrays.asList(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE,
                      LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK,
                      LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR,
                      LyseDatalistModel.PROP_CIVIL_VOR_SCHEDULE_CONSEQUENCE,
                      LyseDatalistModel.PROP_CIVIL_VOR_CONSEQUENCE_SCHEDULE,
                      LyseDatalistModel.PROP_CIVIL_VOR_HEADING,
                      LyseDatalistModel.PROP_CIVIL_VOR_DESCRIPTION,
                      LyseDatalistModel.PROP_CIVIL_VOR_REVISION);

    private static final Collection<QName> associationsToUpdate = 
	    Collections.singleton(LyseDatalistModel.ASSOC_SIGNED_DOCUMENTS);

    private static final long serialVersionUID = 8328162323918610636L;

    /**
     * Field initializers run after the superclass constructor, so workflowUtil must already be
     * usable when this listener is constructed. The bean is looked up once per instance.
     */
    private final LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) workflowUtil.getAlfrescoContextBean("lyse.workflowService");

	@Override
	public void notifyInternal(final DelegateTask task)
	{
	    if (LOG.isTraceEnabled()) { LOG.trace("Entering"); }
	    
	    // The execution variable must hold the datalist item. If it is absent, the next line fails
	    // on getNodeRef.
	    final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) workflowUtil.getExecutionVar(task.getExecution(),
	    			                                                                                 LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        // This value is read once here for the signed-document move. The attachments branch reads
        // the same property again inside the system block.
        final Integer itemId = (Integer) workflowUtil.getServiceRegistry().getNodeService().getProperty(relatedDatalistItem.getNodeRef(), 
        		                                                                                         DatalistIDService.PROP_DATALISTITEM_ID); 
        
        // Task inputs are read before switching to the system user, so they reflect the task as
        // submitted.
        final ActivitiScriptNodeList signedDocuments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_CIVIL_SIGNED_DOCUMENT);
        final String outcome = (String) workflowUtil.getTaskVar(task, LyseWorkflowModel.PROP_CIVIL_VOR_SIGN_VO_TASK_OUTCOME);

        if (LOG.isTraceEnabled()) { LOG.trace(String.format("Datalist item: %s, item ID: %s, signedDocuments: %s",
        		                                            relatedDatalistItem, itemId, signedDocuments)); }
        
        lyseAuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>()
        {
			@Override
			public Void doWork() throws Exception
			{
			    final NodeService nodeService = workflowUtil.getServiceRegistry().getNodeService();
			    
			    // updateState runs before the description is computed from the same item node at
			    // the next step.
			    updateState(task, propertiesToUpdate, associationsToUpdate);
	            
		        // Set description
		        workflowUtil.setExecutionVar(task.getExecution(), WorkflowModel.PROP_WORKFLOW_DESCRIPTION,
		        							 lyseWorkflowService.getWorkflowDescription(relatedDatalistItem.getNodeRef()));

		        if (signedDocuments != null)
				{
					// Both document sets go to the folder keyed by "VO-VOR" and the item ID. The
					// toString call requires the item to carry an ID property.
					moveToAttachmentsFolder("VO-VOR", itemId.toString(), 
											relatedDatalistItem.getNodeRef(), 
											signedDocuments.getNodeReferences());
					// The hasAspect check stops a repeated completion from adding the aspect a
					// second time. The aspect is therefore in place before the association below
					// is written.
					if (!nodeService.hasAspect(relatedDatalistItem.getNodeRef(), LyseDatalistModel.ASPECT_CIVIL_SIGNED_DOCUMENTS))
					{
                        nodeService.addAspect(relatedDatalistItem.getNodeRef(), LyseDatalistModel.ASPECT_CIVIL_SIGNED_DOCUMENTS, null);
					}
					// Set the association
					nodeService.setAssociations(relatedDatalistItem.getNodeRef(), LyseDatalistModel.ASSOC_CIVIL_SIGNED_DOCUMENTS, signedDocuments.getNodeReferences());
					
					workflowUtil.lockNodes(signedDocuments);
				}
	
				// Attachments are optional: a null list skips this whole branch. It runs
				// independently of whether signed documents were present.
				final ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
				if (attachments != null) {
					final Integer datalistItemId = (Integer) nodeService.getProperty(relatedDatalistItem.getNodeRef(), DatalistIDService.PROP_DATALISTITEM_ID);
					moveToAttachmentsFolder("VO-VOR", datalistItemId.toString(), 
											relatedDatalistItem.getNodeRef(), attachments.getNodeReferences());
												
					// Set attachment association on datalist
					associateToDatalist(relatedDatalistItem.getNodeRef(), attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
	
					workflowUtil.lockNodes(attachments);
				}
				
				return null;
			}
        });
        
        // This runs outside the system block, under the calling user, and only after every
        // repository write above has finished.
        postTaskTransitionActivity(task, relatedDatalistItem.getNodeRef(), outcome);
        
        if (LOG.isTraceEnabled()) { LOG.trace("Exiting"); }
	}
}
