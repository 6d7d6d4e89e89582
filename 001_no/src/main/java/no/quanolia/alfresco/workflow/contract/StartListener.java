package no.quanolia.alfresco.workflow.contract;

import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractStartListener;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.model.ContentModel;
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

/**
 * Start listener for the contract review: puts the contract document in the package, sets the due
 * date, the contractor reviewers (one discussion task each) and the contractor review responsible,
 * and resets the item to company review. The contract counterpart of the civil contract review's
 * start listener.
 */
public class StartListener extends AbstractStartListener {
    private static final long serialVersionUID = 6084219771560371128L;
    private static final Logger logger = Logger.getLogger(StartListener.class);

    @Override
    public void notify(DelegateExecution execution) throws Exception {
        if (logger.isTraceEnabled())
            logger.trace("Execute");

        getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 0);

        NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();

        initializeWorkflowPackage(execution);

        ActivitiScriptNode datalistContractItemScriptNode = (ActivitiScriptNode)
                getLyseWorkflowUtil().getExecutionVar(execution, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        NodeRef datalistContractItem = datalistContractItemScriptNode.getNodeRef();

        // The last linked contract document goes into the package.
        NodeRef contractDocument = null;
        for (AssociationRef documentAssoc : nodeService.getTargetAssocs(datalistContractItem, LyseModel.ASSOC_CDL_DOCUMENT)) {
            contractDocument = documentAssoc.getTargetRef();
        }
        if (contractDocument != null) {
            ActivitiScriptNode bpmPackage = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(execution, WorkflowModel.ASSOC_PACKAGE);
            String fileName = (String) nodeService.getProperty(contractDocument, ContentModel.PROP_NAME);
            nodeService.addChild(bpmPackage.getNodeRef(), contractDocument, WorkflowModel.ASSOC_PACKAGE_CONTAINS,
                    QName.createQName(ContentModel.PROP_NAME.getNamespaceURI(), QName.createValidLocalName(fileName)));
        }

        String revisionNumber = (String) nodeService.getProperty(datalistContractItem, LyseModel.PROP_CDL_REV_NUMBER);
        getLyseWorkflowUtil().setExecutionVar(execution, LyseModel.PROP_CDL_REV_NUMBER, revisionNumber);

        // Due 14 days after today's midnight.
        DateTime inFourteenDays = new DateMidnight().toDateTime().plusDays(14);
        getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_WORKFLOW_DUE_DATE, inFourteenDays.toDate());

        ActivitiScriptNodeList assignees = new ActivitiScriptNodeList();
        for (AssociationRef reviewerAssoc : nodeService.getTargetAssocs(datalistContractItem, LyseDatalistModel.ASSOC_CONTRACT_CONTRACTOR_REVIEWERS)) {
            assignees.add(new ActivitiScriptNode(reviewerAssoc.getTargetRef(), getLyseWorkflowUtil().getServiceRegistry()));
        }
        getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.ASSOC_ASSIGNEES, assignees);

        // The last linked responsible reviews; none leaves the empty string.
        String responsible = "";
        List<AssociationRef> responsibleAssocs = nodeService.getTargetAssocs(datalistContractItem, LyseDatalistModel.ASSOC_CONTRACT_CONTRACTOR_REVIEW_RESPONSIBLE);
        for (AssociationRef responsibleAssoc : responsibleAssocs) {
            responsible = (String) nodeService.getProperty(responsibleAssoc.getTargetRef(), ContentModel.PROP_USERNAME);
        }
        getLyseWorkflowUtil().setExecutionVar(execution, LyseWorkflowModel.PROP_CONTRACT_CONTRACTOR_REVIEW_USERTASK_ASSIGNEE, responsible);

        if (nodeService.hasAspect(datalistContractItem, LyseModel.ASPECT_DOCUMENT_IS_REVIEWED)) {
            nodeService.removeAspect(datalistContractItem, LyseModel.ASPECT_DOCUMENT_IS_REVIEWED);
        }

        nodeService.setProperty(datalistContractItem, LyseModel.PROP_CDL_REVIEW_DUE_DATE, inFourteenDays.toDate());
        nodeService.setProperty(datalistContractItem, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.COMPANY_REVIEW.getValue());

        if (logger.isTraceEnabled())
            logger.trace("End");
    }
}
