/*
 * Runs when the confirm-outcome task of an NCR workflow is completed. First it resolves the site's
 * contractor-rep group for the NCR datalist item and stores it on the execution. Then it reads the
 * confirm outcome. Under the system user it sets the NCR status back to review when the outcome is
 * RETURN, and in a second system block it reconciles the attachments. It finishes with
 * postTaskTransitionActivity and copies the task variables to execution scope.
 */
package no.quanolia.alfresco.workflow.ncr;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseDatalistModel.NcrStatus;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.NCRConfirmTaskOutcome;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.log4j.Logger;

public class ConfirmOutcomeUserTaskCompleteListener extends AbstractNcrTaskListener
{

    private static final long serialVersionUID = -3005812784349310334L;

    private static final Logger logger = Logger.getLogger(ConfirmOutcomeUserTaskCompleteListener.class);

    @Override
    public void notifyInternal(final DelegateTask task)
    {
        if (logger.isTraceEnabled())
            logger.trace("Execute");

        final ActivitiScriptNode datalistNcrItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(
                task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final NodeRef datalistNcrItem = datalistNcrItemScriptNode.getNodeRef();

        SiteService siteService = getLyseWorkflowUtil().getServiceRegistry().getSiteService();
        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        // The datalist item must lie in a site, because site.getShortName() is called on the
        // result.
        SiteInfo site = siteService.getSite(datalistNcrItem);
        String contractorRepGroup = getLyseWorkflowUtil().getServiceRegistry().getSiteService()
                .getSiteRoleGroup(site.getShortName(), "SiteContractorRep");
        // The group is stored before any status change, as the completing user. The company-review
        // listener does the same lookup after its system work.
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.CONTRACTOR_GROUP_REP,
                contractorRepGroup);

        final String confirmTaskOutcome = (String) getLyseWorkflowUtil().getTaskVar(task,
                LyseWorkflowModel.PROP_NCR_CONFIRM_USERTASK_OUTCOME);

        AuthenticationUtil.runAsSystem(new RunAsWork<Object>()
        {
            @Override
            public Object doWork() throws Exception
            {
                // Only RETURN changes anything here. It sets status REVIEW on both the task
                // variable and the item. Any other outcome leaves the status as it was.
                if (NCRConfirmTaskOutcome.RETURN.getValue().equals(confirmTaskOutcome))
                {
                    getLyseWorkflowUtil().setTaskVar(task, LyseDatalistModel.PROP_NCR_STATUS,
                            NcrStatus.REVIEW.getValue());
                    nodeService.setProperty(datalistNcrItem, LyseDatalistModel.PROP_NCR_STATUS,
                            NcrStatus.REVIEW.getValue());
                }

                return null;
            }
        });

        // The attachment work runs in its own system block, after the status block has returned.
        AuthenticationUtil.runAsSystem(new RunAsWork<Object>()
        {
            @Override
            public Object doWork() throws Exception
            {
                copyNcrTaskVariablesToDatalistItem(task);
                return null;
            }
        });

        // The same outcome string read above drives the transition activity, outside the system
        // context.
        postTaskTransitionActivity(task, datalistNcrItem, confirmTaskOutcome);
        getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

        if (logger.isTraceEnabled())
            logger.trace("End");
    }
}
