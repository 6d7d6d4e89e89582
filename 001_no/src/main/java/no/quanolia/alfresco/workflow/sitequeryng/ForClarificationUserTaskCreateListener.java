/*
 * Prepares a new For Clarification task from the site query datalist item linked to the execution.
 * It sets the status FOR_CLARIFICATION on both the task variable and the item. It then copies the
 * item's ID, type, heading, due date, query, conclusion and reference, and its attachment,
 * initiator and responsible associations, into task variables. It also puts the item's due date
 * onto the task itself and records the task start time. The status is not among the copied
 * properties, so the copy leaves the value just set in place.
 */
package no.quanolia.alfresco.workflow.sitequeryng;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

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
 * Handle the create event of For Clarification task.
 */
@Component("lyse.workflow.siteQueryNg.ForClarificationCreateListener")
public class ForClarificationUserTaskCreateListener extends AbstractTaskListener {

    /** Logger */
    private static final Logger LOG = Logger.getLogger(ForClarificationUserTaskCreateListener.class);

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
     * Used to write the status onto the item and to read the item's due date.
     */
    @Autowired
    private NodeService nodeService;

    
    /**
     * Runs on task creation and expects the related datalist item in the execution variables.
     */
    @Override
    protected void notifyInternal(final DelegateTask task) {

        if (LOG.isTraceEnabled()) {
            LOG.trace("Entered notifyInternal");
        }

        ActivitiScriptNode dlItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

        // Set status
        String newStatus = LyseModel.SiteQueryNgStatus.FOR_CLARIFICATION.getValue();
        // Task variable and item receive the same status string so the two agree.
        getLyseWorkflowUtil().setTaskVar(task, LyseModel.PROP_SITE_QUERY_NG_STATUS, newStatus);
        nodeService.setProperty(dlItem.getNodeRef(), LyseModel.PROP_SITE_QUERY_NG_STATUS, newStatus);

        // Copy fields from datalist item.
        copyFromDatalist(dlItem.getNodeRef(), task, PROPERTIES, ASSOCIATIONS);

        // Set due date
        Date dueDate = (Date) nodeService.getProperty(dlItem.getNodeRef(), LyseModel.PROP_SITE_QUERY_NG_DUE_DATE);
        // With no due date on the item, the task keeps whatever due date it already had.
        if (dueDate != null) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Setting due date to " + dueDate);
            }
            // Sets the engine's own due date on the task, which is separate from the due date
            // property copied into task variables above.
            task.setDueDate(dueDate);
        }

        // Record the task start time.
        super.setTaskStartTime(task);
    }
    
}
