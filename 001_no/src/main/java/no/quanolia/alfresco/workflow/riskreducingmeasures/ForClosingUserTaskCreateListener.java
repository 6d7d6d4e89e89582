/*
 * When the for-closing task is created, pulls the related datalist item from the execution, copies
 * its attachments association onto the task, and offers the task to the site's HSE company safety
 * coordinator groups. The task's due date is taken from the item's due date property when that is
 * set, and the task start time is recorded last.
 */
package no.quanolia.alfresco.workflow.riskreducingmeasures;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Used for copying values from the related datalistitem to the task and setting candidate groups
 * and due date when the for closing task is created.
 *
 */
@Component("lyse.workflow.rrm_ForClosingCreateListener")
public class ForClosingUserTaskCreateListener extends AbstractTaskListener {

    private static final Logger LOG = Logger.getLogger(ForClosingUserTaskCreateListener.class);
    
    private static final long serialVersionUID = -508214979615556342L;

    /**
     * Resolves the site's groups for a given role name.
     */
    @Autowired
    @Qualifier("lyse.projectService")
    private ProjectService projectService;
    
    @Autowired
    private NodeService nodeService;
    
    @Override
	protected void notifyInternal(final DelegateTask task) {
		if (LOG.isTraceEnabled()) {
            LOG.trace("Entered notifyInternal");
        }
		
		final ActivitiScriptNode dlItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        // Only the attachments association is copied, and no property list is passed.
        copyFromDatalist(dlItem.getNodeRef(), task, null, Collections.singleton(LyseDatalistModel.ASSOC_ATTACHMENTS));

        final String site = (String) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.SITE);
        // Without a site this listener adds no candidate groups.
        if (site != null) {
        	final Collection<String> candidateGroups = projectService.getSiteGroups(site, "SiteHSECompanySafetyCoordinator");
        	if (LOG.isTraceEnabled()) {
        		LOG.trace("Setting candidateGroups: " + candidateGroups);
        	}
        	// The groups are added as candidates, so their members can claim the task instead of
        	// it going to one assignee.
        	task.addCandidateGroups(candidateGroups);
        } else {
        	// No way to know who to assign to, so it is not possible to do anything except log an error
        	LOG.error("Could not find site name!");
        	
        }
        
    	final Date dueDate = (Date) nodeService.getProperty(dlItem.getNodeRef(), LyseModel.PROP_HSE_DUE_DATE);
    	// With no due date on the item, the task keeps whatever due date it already has.
    	if (dueDate != null) {
    		if (LOG.isTraceEnabled()) {
    			LOG.trace("Setting due date to " + dueDate);
    		}
    		task.setDueDate(dueDate);
    	}
        
        // Recorded last, after the candidates and due date are set.
        super.setTaskStartTime(task);
	}
}
