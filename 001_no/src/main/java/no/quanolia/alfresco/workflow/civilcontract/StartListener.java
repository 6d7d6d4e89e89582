/*
 * Prepares a new civil-contract review process on a data-list item. It resets progress, sets up
 * the workflow package and adds the item's linked document to it. It copies the revision number,
 * sets the due date to midnight today plus fourteen days on both the execution and the item, and
 * builds the assignee list from the item's contractor reviewers. It then picks the responsible
 * user, clears the reviewed marker and sets the status to company review. Unlike the other
 * listeners, the node writes here run as the starting user, with no RunAsWork.
 */
package no.quanolia.alfresco.workflow.civilcontract;

import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNodeList;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class StartListener extends AbstractStartListener {
    private static final long serialVersionUID = 4268233694316322159L;
    private static final Logger logger = Logger.getLogger(StartListener.class);

    public void notify(DelegateExecution execution) throws Exception {
        if (logger.isTraceEnabled())
            logger.trace("Execute");

        // Progress starts at 0; the end listener sets it to 100.
        getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 0);

        String initiator = AuthenticationUtil.getFullyAuthenticatedUser();
        if (logger.isDebugEnabled())
            logger.debug(initiator + " started this workflow");

        final NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

        // This has to run before the package variable is read below, because that variable's node
        // is used as the parent when the document is added.
        initializeWorkflowPackage(execution);

        ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode)
                getLyseWorkflowUtil().getExecutionVar(execution, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);

        final NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();

        List<AssociationRef> cdlDocumentAssocs = nodeService.getTargetAssocs(datalistCdlItem,
                LyseModel.ASSOC_CIVIL_CDL_DOCUMENT);

        NodeRef cdlDocument = null;

        // When several documents are linked, only the last one returned is used. With none,
        // cdlDocument stays null and no document is added to the package.
        for (AssociationRef cdlDocumentAssoc : cdlDocumentAssocs) {

            cdlDocument = cdlDocumentAssoc.getTargetRef();

        }

        //add cdl to package
        ActivitiScriptNode bpmPackage = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(execution, WorkflowModel.ASSOC_PACKAGE);

        if (cdlDocument != null) {
            String fileName = (String) nodeService.getProperty(cdlDocument, ContentModel.PROP_NAME);
            // The document is linked into the package as an extra child, and the association name
            // is built from its file name.
            nodeService.addChild(bpmPackage.getNodeRef(), cdlDocument, WorkflowModel.ASSOC_PACKAGE_CONTAINS, QName.createQName("cm:" + fileName));
        }

        // The revision number is cast to a String. It is copied into the execution so later steps
        // can read it without the node; the complete listener reads it from the node for its
        // response text.
        String revisionNumber = (String) nodeService.getProperty(datalistCdlItem, LyseModel.PROP_CDL_REV_NUMBER);
        getLyseWorkflowUtil().setExecutionVar(execution, LyseModel.PROP_CDL_REV_NUMBER, revisionNumber);

        if (logger.isTraceEnabled())
            logger.trace("End");

        DateTime today = new DateMidnight().toDateTime();
        DateTime inFourteenDays = today.plusDays(14);
        getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_WORKFLOW_DUE_DATE, inFourteenDays.toDate());
        
        // Each contractor reviewer association target becomes one assignee script node; with no
        // reviewers the list is set empty.
        ActivitiScriptNodeList assignees = new ActivitiScriptNodeList();
        
        List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(datalistCdlItem,
                LyseDatalistModel.ASSOC_CIVIL_CONTRACT_CONTRACTOR_REVIEWERS);
        for (AssociationRef reviewerAssoc : targetAssocs) {
            assignees.add(new ActivitiScriptNode(reviewerAssoc.getTargetRef(), getLyseWorkflowUtil().getServiceRegistry()));

        }
        getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.ASSOC_ASSIGNEES, assignees);

        // With several responsible users, the last one returned wins; with none, the variable is
        // the empty string. The complete listener later replaces this value with the user who
        // completed the task.
        String responsible = "";
        List<AssociationRef> responsibleAssocs = nodeService.getTargetAssocs(datalistCdlItem,
                LyseDatalistModel.ASSOC_CIVIL_CONTRACT_CONTRACTOR_REVIEW_RESPONSIBLE);
        for (AssociationRef responsibleAssoc : responsibleAssocs) {
            responsible = (String) nodeService.getProperty(responsibleAssoc.getTargetRef(), ContentModel.PROP_USERNAME);
        }
        getLyseWorkflowUtil().setExecutionVar(execution, LyseWorkflowModel.PROP_CIVIL_CONTRACT_CONTRACTOR_REVIEW_USERTASK_ASSIGNEE, responsible);
        
        // The reviewed marker is cleared so a restarted review begins without it; the complete
        // listener adds it again on an approved-with-comments outcome.
        if (nodeService.hasAspect(datalistCdlItem, LyseModel.ASPECT_DOCUMENT_IS_REVIEWED)) {
            nodeService.removeAspect(datalistCdlItem, LyseModel.ASPECT_DOCUMENT_IS_REVIEWED);
        }

        // The item's review due date is the same midnight-plus-fourteen-days value as the workflow
        // due date.
        nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CIVIL_CDL_REVIEW_DUE_DATE, (inFourteenDays.toDate()));
        nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, LyseModel.CivilCdlReviewStatus.COMPANY_REVIEW.getValue());
    }

}
