/*
 * Runs when the company-review task of an NCR workflow is completed. It reads the related NCR
 * datalist item and the review outcome. Then, under the system user, it builds a response stamp
 * for the user completing the task and copies the NCR response text onto the item. Depending on
 * the outcome it sets the NCR status and related task variables, and it reconciles the
 * attachments. After that it stores the site's contractor-rep group on the execution, runs
 * postTaskTransitionActivity and copies the task variables to execution scope.
 */
package no.quanolia.alfresco.workflow.ncr;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseDatalistModel.NcrStatus;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.NCRApprovalTaskOutcome;

import org.activiti.engine.delegate.DelegateTask;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.extensions.surf.util.I18NUtil;

public class CompanyReviewUserTaskCompleteListener extends AbstractNcrTaskListener {

    private static final long serialVersionUID = 3887656450055368910L;
    private static final Logger logger = Logger.getLogger(CompanyReviewUserTaskCompleteListener.class);

    @Override
    public void notifyInternal(final DelegateTask task) {
        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }

        ActivitiScriptNode datalistNCRItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(
                task.getExecution(), LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        final NodeRef datalistNcrItem = datalistNCRItemScriptNode.getNodeRef();

        // The outcome is read before the system block because it is used both inside that block
        // and in postTaskTransitionActivity.
        final String companyReviewTaskOutcome = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_NCR_APPROVAL_USERTASK_OUTCOME);

        AuthenticationUtil.runAsSystem(new RunAsWork<Object>() {

            @Override
            public Object doWork() throws Exception {
                final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
                final DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
                // Inside runAsSystem the fully authenticated user is still the real user
                // completing the task, so the stamp names that person and not the system user.
                final String userId = AuthenticationUtil.getFullyAuthenticatedUser();
                final NodeRef userNodeRef = getLyseWorkflowUtil().getServiceRegistry().getPersonService().getPerson(userId);
                final String firstName = (String) nodeService.getProperty(userNodeRef, ContentModel.PROP_FIRSTNAME);
                final String lastName = (String) nodeService.getProperty(userNodeRef, ContentModel.PROP_LASTNAME);

                // The stamp has the form "Company response, yyyy-MM-dd, first last", using today's
                // date. A missing first or last name appears as "null".
                String response = "Company response, " + fmt.print(new DateTime()) + ", " + firstName + " " + lastName;
                String ncrResponse = (String) getLyseWorkflowUtil().getTaskVar(task, LyseWorkflowModel.PROP_NCR_RESPONSE);
                // The response text is copied onto the item for every outcome, including one that
                // matches none of the branches below.
                nodeService.setProperty(datalistNcrItem, LyseDatalistModel.PROP_NCR_RESPONSE, ncrResponse);

                // APPROVED sets only the status task variable. It does not write a review status,
                // a response stamp or the item's status property.
                if (NCRApprovalTaskOutcome.APPROVED.getValue().equals(companyReviewTaskOutcome)) {

                    getLyseWorkflowUtil().setTaskVar(task, LyseDatalistModel.PROP_NCR_STATUS, NcrStatus.APPROVED.getValue());

                } else if (NCRApprovalTaskOutcome.APPROVED_WITH_COMMENTS.getValue().equals(companyReviewTaskOutcome)) {

                    getLyseWorkflowUtil().setTaskVar(task, LyseDatalistModel.PROP_NCR_STATUS, NcrStatus.APPROVEDWITHCOMMENTS.getValue());
                    // The review-status label comes from the message bundle. Its key is built from
                    // the fixed prefix plus the status value.
                    getLyseWorkflowUtil().setTaskVar(task, LyseWorkflowModel.PROP_NCR_REVIEW_STATUS, I18NUtil.getMessage("listconstraint.lysewf_ncrApprovalOutcomeOptions." + NcrStatus.APPROVEDWITHCOMMENTS.getValue()));
                    getLyseWorkflowUtil().setTaskVar(task, LyseWorkflowModel.PROP_NCR_COMPANY_RESPONSE, response);

                    nodeService.setProperty(datalistNcrItem, LyseDatalistModel.PROP_NCR_STATUS, NcrStatus.APPROVEDWITHCOMMENTS.getValue());

                } else if (NCRApprovalTaskOutcome.REJECTED.getValue().equals(companyReviewTaskOutcome)) {

                    getLyseWorkflowUtil().setTaskVar(task, LyseDatalistModel.PROP_NCR_STATUS, NcrStatus.REJECTED.getValue());
                    // Same label lookup as above, using the rejected status value.
                    getLyseWorkflowUtil().setTaskVar(task, LyseWorkflowModel.PROP_NCR_REVIEW_STATUS, I18NUtil.getMessage("listconstraint.lysewf_ncrApprovalOutcomeOptions." + NcrStatus.REJECTED.getValue()));
                    getLyseWorkflowUtil().setTaskVar(task, LyseWorkflowModel.PROP_NCR_COMPANY_RESPONSE, response);

                    nodeService.setProperty(datalistNcrItem, LyseDatalistModel.PROP_NCR_STATUS, NcrStatus.REJECTED.getValue());
                }
                // Runs after the status writes, still inside the system block, so the attachment
                // moves and associations also run with system rights.
                copyNcrTaskVariablesToDatalistItem(task);
                return null;
            }
        });

        // Runs as the completing user. The datalist item must lie in a site, because
        // site.getShortName() is called on the result.
        SiteService siteService = getLyseWorkflowUtil().getServiceRegistry().getSiteService();
        SiteInfo site = siteService.getSite(datalistNcrItem);
        // The group for the site role "SiteContractorRep" is stored as an execution variable so
        // that later steps of the process can read it.
        String contractorRepGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorRep");
        getLyseWorkflowUtil().setExecutionVar(task.getExecution(), LyseWorkflowModel.CONTRACTOR_GROUP_REP, contractorRepGroup);

        postTaskTransitionActivity(task, datalistNcrItem, companyReviewTaskOutcome);
        // Copied last, so the status, review-status and company-response task variables set above
        // are included.
        getLyseWorkflowUtil().copyTaskVariablesToExecutionScope(task);

        if (logger.isTraceEnabled()) {
            logger.trace("End");
        }
    }
}
