/*
 * Writes the results of a completed For Clarification task back to the site query datalist item
 * linked to the execution, running everything as the system user. Only the reference property is
 * copied to the item. The clarification outcome is then promoted to an execution variable, and the
 * initiator and responsible authority strings are rebuilt from the item into execution variables.
 * Finally it posts the transition activity and files any attachments into the item's folder.
 * Unlike the Consider Reply completion, it performs no responsible-party check and produces no
 * error key, so the run-as result is ignored.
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
 * Handle the complete event of For Clarification task.
 */
@Component("lyse.workflow.siteQueryNg.ForClarificationCompleteListener")
public class ForClarificationUserTaskCompleteListener extends AbstractTaskListener {
    private static final long serialVersionUID = 8639411947614051616L;
    /** Logger */
    private static final Logger LOG = Logger.getLogger(ForClarificationUserTaskCompleteListener.class);
    /**
     * Task properties that should be copied to the DataListItem
     */
    private static final Collection<QName> PROPERTIES = 
            Arrays.asList(new QName[] { 
                    LyseModel.PROP_SITE_QUERY_NG_REFERENCE});

    /**
     * Task associations that should be copied to the DataListItem
     */
    private static final Collection<QName> ASSOCIATIONS = Collections.emptyList();    

    /**
     * Read only for the item's datalist ID when filing attachments.
     */
    @Autowired
    private NodeService nodeService;
    /**
     * Resolves the item's associated users and groups into strings for execution variables.
     */
    @Autowired
    @Qualifier("lyse.nodeUtils")
    private LyseNodeUtils lyseNodeUtils;
    
    /**
     * Called by the base listener when the task completes.
     */
    @Override
    protected void notifyInternal(final DelegateTask task) {

        if (LOG.isTraceEnabled()) {
            LOG.trace("Entered notifyInternal");
        }

        // Copy task fields to the datalist item.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                final ActivitiScriptNode relatedDatalistItem = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
                copyToDatalist(relatedDatalistItem.getNodeRef(), task, PROPERTIES,ASSOCIATIONS);
                // Kept as an execution variable under the same name so it remains available after
                // the task ends; it is also passed to the activity post.
                String outcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_SITE_QUERY_NG_FOR_CLARIFICATION_OUTCOME);
                getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.PROP_SITE_QUERY_NG_FOR_CLARIFICATION_OUTCOME, outcome);
                // Each string is built from the item's associations: users by user name, groups by
                // authority name.
                getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseModel.ASSOC_SITE_QUERY_NG_INITIATOR_USERS, lyseNodeUtils.getAuthoritiesString(relatedDatalistItem.getNodeRef(), LyseModel.ASSOC_SITE_QUERY_NG_INITIATOR_USERS, ContentModel.PROP_USERNAME));
                getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseModel.ASSOC_SITE_QUERY_NG_INITIATOR_GROUPS, lyseNodeUtils.getAuthoritiesString(relatedDatalistItem.getNodeRef(), LyseModel.ASSOC_SITE_QUERY_NG_INITIATOR_GROUPS, ContentModel.PROP_AUTHORITY_NAME));
                getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_USERS, lyseNodeUtils.getAuthoritiesString(relatedDatalistItem.getNodeRef(), LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_USERS, ContentModel.PROP_USERNAME));
                getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_GROUPS, lyseNodeUtils.getAuthoritiesString(relatedDatalistItem.getNodeRef(), LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_GROUPS, ContentModel.PROP_AUTHORITY_NAME));
                postTaskTransitionActivity(task, relatedDatalistItem.getNodeRef(), outcome);
                ActivitiScriptNodeList attachments = workflowUtil.getNodeList(task, LyseWorkflowModel.ASSOC_ATTACHMENTS);
                // Without the attachment variable, nothing is moved, linked or locked.
                if (attachments != null) {
                    // The item's datalist ID must be present, since its string form names the
                    // item's folder under "Site Queries".
                    Integer itemId = (Integer) nodeService.getProperty(relatedDatalistItem.getNodeRef(), DatalistIDService.PROP_DATALISTITEM_ID);
                    moveToAttachmentsFolder("Site Queries", itemId.toString(), relatedDatalistItem.getNodeRef(), attachments.getNodeReferences());
                    associateToDatalist(relatedDatalistItem.getNodeRef(), attachments.getNodeReferences(), LyseDatalistModel.ASSOC_ATTACHMENTS);
                    workflowUtil.lockNodes(attachments);
                }
                // The run-as result is not used by the caller.
                return null;
            }
            
        });
        
    }
   
}
