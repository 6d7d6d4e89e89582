/*
 * Prepares a new Consider Reply task from the site query datalist item linked to the workflow
 * execution. It marks both the task variable and the item's status as REPLIED. It then copies the
 * item's ID, type, heading, due date, query, conclusion and reference, and its attachment,
 * initiator and responsible associations, into task variables. Finally it records the task start
 * time through the base class. The status is not in the copied property list, so the copy does not
 * overwrite the value set here.
 */
package no.quanolia.alfresco.workflow.sitequeryng;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.Arrays;
import java.util.Collection;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handle the create event of Consider Reply task.
 */
@Component("lyse.workflow.siteQueryNg.ConsiderReplyCreateListener")
public class ConsiderReplyUserTaskCreateListener extends AbstractTaskListener {

    /** Logger */
    private static final Logger LOG = Logger.getLogger(ConsiderReplyUserTaskCreateListener.class);

    private static final long serialVersionUID = -8983008702517770492L;
    /**
     * All property fields of type QName that is present on DataListItem that should
     * be copied to task parameters
     */
    private static final Collection<QName> PROPERTIES = 
            Arrays.asList(new QName[] { 
                    DatalistIDService.PROP_DATALISTITEM_ID,
                    LyseModel.PROP_SITE_QUERY_NG_TYPE, 
                    LyseModel.PROP_SITE_QUERY_NG_HEADING, 
                    LyseModel.PROP_SITE_QUERY_NG_DUE_DATE, 
                    LyseModel.PROP_SITE_QUERY_NG_QUERY,
                    LyseModel.PROP_SITE_QUERY_NG_CONCLUSION,
                    LyseModel.PROP_SITE_QUERY_NG_REFERENCE});

    /**
     * All association fields of type QName that is present on DataListItem that
     * should be copied to task parameters
     */
    private static final Collection<QName> ASSOCIATIONS = 
            Arrays.asList(new QName[] { 
                    LyseDatalistModel.ASSOC_ATTACHMENTS,
                    LyseModel.ASSOC_SITE_QUERY_NG_INITIATOR_GROUPS, 
                    LyseModel.ASSOC_SITE_QUERY_NG_INITIATOR_USERS, 
                    LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_GROUPS, 
                    LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_USERS, });

    /**
     * Used only to write the status property directly onto the datalist item.
     */
    @Autowired
    private NodeService nodeService;

    
    /**
     * Runs on task creation and expects the execution to hold the related datalist item, which is
     * cast to ActivitiScriptNode for its node reference.
     */
    @Override
    protected void notifyInternal(final DelegateTask task) {

        if (LOG.isTraceEnabled()) {
            LOG.trace("Entered notifyInternal");
        }

        ActivitiScriptNode dlItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

        // Set status
        String newStatus = LyseModel.SiteQueryNgStatus.REPLIED.getValue();
        // The same status string goes to the task variable and to the item, keeping the two in
        // step.
        getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_SITE_QUERY_NG_STATUS, newStatus);
        nodeService.setProperty(dlItem.getNodeRef(), LyseModel.PROP_SITE_QUERY_NG_STATUS, newStatus);

        // Copy fields from datalist item.
        copyFromDatalist(dlItem.getNodeRef(), task, PROPERTIES, ASSOCIATIONS);
        
        // Record the task start time.
        super.setTaskStartTime(task);
    }
    
}
