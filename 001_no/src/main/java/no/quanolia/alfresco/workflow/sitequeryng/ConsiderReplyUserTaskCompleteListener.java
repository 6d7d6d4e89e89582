/*
 * Writes the results of a completed Consider Reply task back to the site query datalist item
 * linked to the workflow execution. All work runs as the system user. It first requires at least
 * one responsible user or group on the task. It then copies the reference, due date and
 * responsible assignments to the item, and stores the task outcome as an execution variable. A
 * CLOSE outcome copies the conclusion into the item, and any other outcome adds it as a comment.
 * Next it refreshes the initiator and responsible authority strings in execution variables from
 * the item, posts a transition activity and files any task attachments. A non-null message key
 * returned from the work is rethrown after the system block ends.
 */
package no.quanolia.alfresco.workflow.sitequeryng;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;
import no.quanolia.alfresco.workflow.AbstractTaskListener;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Handle the complete event of Consider Reply task.
 */
@Component("lyse.workflow.siteQueryNg.ConsiderReplyCompleteListener")
public class ConsiderReplyUserTaskCompleteListener extends AbstractTaskListener {

    private static final long serialVersionUID = 239259440374393405L;
    /** Logger */
    private static final Logger LOG = Logger.getLogger(ConsiderReplyUserTaskCompleteListener.class);
    /**
     * Task properties that should be copied to the DataListItem
     */
    private static final Collection<QName> PROPERTIES = 
            Arrays.asList(new QName[] { 
                    LyseModel.PROP_SITE_QUERY_NG_REFERENCE, 
                    LyseModel.PROP_SITE_QUERY_NG_DUE_DATE});

    /**
     * Task associations that should be copied to the DataListItem
     */
    private static final Collection<QName> ASSOCIATIONS = 
            Arrays.asList(new QName[] {
                    LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_USERS,
                    LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_GROUPS, });

    /**
     * Used here only to read the item's datalist ID property when filing attachments.
     */
    @Autowired
    private NodeService nodeService;
    /**
     * Turns the authorities associated to the datalist item into strings that are stored as
     * execution variables.
     */
    @Autowired
    @Qualifier("lyse.nodeUtils")
    private LyseNodeUtils lyseNodeUtils;
    
    /**
     * The result of the system-run work doubles as a validation result: null means success, and
     * any other value is a message key thrown after the block returns.
     */
    @Override
    protected void notifyInternal(final DelegateTask task) {

        if (LOG.isTraceEnabled()) {
            LOG.trace("Entered notifyInternal");
        }

        // Copy task fields to the datalist item.
        String error = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<String>() {
            @Override
            public String doWork() throws Exception {
                // Looked up once and reused by every copy, comment, activity and attachment step
                // below.
                final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) getLyseWorkflowUtil()
                        .getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

                // Task variables are read as raw collections, and an unfilled field may come back
                // null, so null and empty are both treated as unset.
                Collection<?> responsibleGroups = (Collection<?>) getLyseWorkflowUtil().getTaskVar(task, LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_GROUPS);
                Collection<?> responsibleUsers = (Collection<?>) getLyseWorkflowUtil().getTaskVar(task, LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_USERS);
                // The check runs before any copy, so a rejected completion leaves the datalist
                // item untouched; the key is returned rather than thrown inside the run-as block.
                if ((responsibleGroups == null || responsibleGroups.isEmpty()) && (responsibleUsers == null || responsibleUsers.isEmpty())) {
                    return "error.responsible_user_or_group_is_not_set";
                }
                
                // Start copying
                copyToDatalist(relatedDatalistItem.getNodeRef(), task, PROPERTIES,ASSOCIATIONS);

                // The outcome is promoted to an execution variable so it outlives the task, and
                // the same value is passed to the transition activity below.
                String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_SITE_QUERY_NG_CONSIDER_REPLY_OUTCOME);
                getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.PROP_SITE_QUERY_NG_CONSIDER_REPLY_OUTCOME, outcome);
                String conclusion = (String) getLyseWorkflowUtil().getTaskVar(task, LyseModel.PROP_SITE_QUERY_NG_CONCLUSION);
                // Only an outcome equal to CLOSE's value writes the conclusion property on the
                // item; any other value, including null, leaves that property alone and records
                // the conclusion text as a comment instead.
                if (LyseWorkflowModel.SiteQueryNgConsiderReplyUserTaskOutcome.CLOSE.getValue().equals(outcome)) {
                    // Copy conclusion to datalist
                    copyToDatalist(relatedDatalistItem.getNodeRef(), task, Collections.singletonList(LyseModel.PROP_SITE_QUERY_NG_CONCLUSION), null);
                } else {
                    // Add conclusion as comment on datalist item
                    addDatalistComment(relatedDatalistItem.getNodeRef(), task, conclusion);
                }
                
                // Store copies in process variables.
                getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseModel.ASSOC_SITE_QUERY_NG_INITIATOR_USERS, lyseNodeUtils.getAuthoritiesString(relatedDatalistItem.getNodeRef(), LyseModel.ASSOC_SITE_QUERY_NG_INITIATOR_USERS, ContentModel.PROP_USERNAME));
                // These values are read back from the item after the copy above, so the
                // responsible authorities reflect this task's edits; users are rendered by user
                // name and groups by authority name.
                getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseModel.ASSOC_SITE_QUERY_NG_INITIATOR_GROUPS, lyseNodeUtils.getAuthoritiesString(relatedDatalistItem.getNodeRef(), LyseModel.ASSOC_SITE_QUERY_NG_INITIATOR_GROUPS, ContentModel.PROP_AUTHORITY_NAME));
                getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_USERS, lyseNodeUtils.getAuthoritiesString(relatedDatalistItem.getNodeRef(), LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_USERS, ContentModel.PROP_USERNAME));
                getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_GROUPS, lyseNodeUtils.getAuthoritiesString(relatedDatalistItem.getNodeRef(), LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_GROUPS, ContentModel.PROP_AUTHORITY_NAME));
                
                // Post the task transition activity.
                postTaskTransitionActivity(task, relatedDatalistItem.getNodeRef(), outcome);

                // Move attachments to folder and link them to DL item.
                ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
                // Attachments are optional; without the attachment variable, the move, link and
                // lock steps are all skipped.
                if (attachments != null) {
                    // The item must carry its datalist ID here, because the ID's string form names
                    // the item's own folder under "Site Queries".
                    Integer itemId = (Integer) nodeService.getProperty(relatedDatalistItem.getNodeRef(), DatalistIDService.PROP_DATALISTITEM_ID);
                    moveToAttachmentsFolder("Site Queries", itemId.toString(), relatedDatalistItem.getNodeRef(), attachments.getNodeReferences());
                    associateToDatalist(relatedDatalistItem.getNodeRef(), attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
                    // The attachments are locked only after they are moved and associated to the
                    // item.
                    workflowUtil.lockNodes(attachments);
                }
                
                return null;
            }
            
        });
        
        // Thrown outside the system block, so the task completion fails with the validation
        // message key.
        if (error != null) {
            throw new AlfrescoRuntimeException(error);
        }
        
    }
   
}
