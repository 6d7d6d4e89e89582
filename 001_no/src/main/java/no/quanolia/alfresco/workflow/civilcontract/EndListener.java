/*
 * Runs when a civil-contract process ends. It sets progress to 100 and, as the system user, writes
 * the final review status from the execution back onto the linked data-list item and stamps an
 * approved date. It then moves the current workflow id from the item's active slot into its list
 * of historical workflow ids, leaving the active slot empty.
 */
package no.quanolia.alfresco.workflow.civilcontract;

import java.util.ArrayList;
import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractEndListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

public class EndListener extends AbstractEndListener {
    private static final long serialVersionUID = 6570297658098392119L;
    private static final Logger logger = Logger.getLogger(EndListener.class);

    @Override
    public void notify(DelegateExecution execution) throws Exception {
        if (logger.isTraceEnabled())
            logger.trace("Execute");

        // This matches the 0 that the start listener sets when the process begins.
        getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 100);

        // The status arrives in the execution through the complete listener's copy of its task
        // variables. If no status was set, null is written to the item.
        final String finalReviewStatus = (String) getLyseWorkflowUtil().getExecutionVar(execution, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS);
        
        ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode)
                getLyseWorkflowUtil().getExecutionVar(execution, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

        final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();
        
        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        
        RunAsWork<Void> action = new RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS,
                        finalReviewStatus);
                // The approved date is stamped whatever the final status is, including rejected.
                nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CIVIL_CDL_APPROVED_DATE,
                        new Date());
                // The history list is null the first time a workflow on this item ends.
                ArrayList<String> historicalWorkflowIds = (ArrayList<String>) nodeService.getProperty(datalistCdlItem, LyseDatalistModel.PROP_HISTORICAL_WORKFLOW_IDS);
                String currentWorkflowId = (String) nodeService.getProperty(datalistCdlItem, LyseDatalistModel.PROP_WORKFLOW_ID);

                // The workflow id is cleared after being read; the complete listener looks up the
                // discussion tasks by this value.
                nodeService.setProperty(datalistCdlItem, LyseDatalistModel.PROP_WORKFLOW_ID, null);
                
                // For example, history [a] and current id b become [a, b], and a null history
                // becomes [b]. A repeated id is appended again, and a null current id is added as
                // a null entry.
                if (historicalWorkflowIds != null) {
                    historicalWorkflowIds.add(currentWorkflowId);
                } else {
                    historicalWorkflowIds = new ArrayList<String>();
                    historicalWorkflowIds.add(currentWorkflowId);
                }
                nodeService.setProperty(datalistCdlItem, LyseDatalistModel.PROP_HISTORICAL_WORKFLOW_IDS,
                        historicalWorkflowIds);
                
                return null;
            }
        };
        
        AuthenticationUtil.runAs(action, AuthenticationUtil.getSystemUserName());

        if (logger.isTraceEnabled())
            logger.trace("End");
    }
}
