/*
 * Runs when a contractor-document review workflow starts and seeds the execution from the related
 * datalist item. It puts the item's contract document into the workflow package and copies the
 * revision number. It sets a due date fourteen days from today's midnight and builds two assignee
 * lists. Company reviewers are taken directly, while interface reviewers are expanded from groups
 * into their distinct users. It stores the responsible username, then marks the item as being in
 * company review: it removes the reviewed aspect and writes the due date and the COMPANY_REVIEW
 * status.
 */
package no.quanolia.alfresco.workflow.contractordocuments;

import java.util.List;
import java.util.Set;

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
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class StartListener extends AbstractStartListener {
    private static final long serialVersionUID = 2289244946241254716L;
    private static final Logger logger = Logger.getLogger(StartListener.class);

    @Override
    public void notify(DelegateExecution execution) throws Exception {
        if (logger.isTraceEnabled()) logger.trace("Execute");

        // Progress starts at zero for every new run.
        getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 0);

        // The initiator is only used for the debug message.
        String initiator = AuthenticationUtil.getFullyAuthenticatedUser();
        if (logger.isDebugEnabled()) logger.debug(initiator + " started this workflow");

        NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        AuthorityService authorityService = getLyseWorkflowUtil().getServiceRegistry().getAuthorityService();

        // Create workflow package and add contract document to the package.
        initializeWorkflowPackage(execution);

        ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(execution, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();

        // Get contract document node reference from datalist item node reference.
        List<AssociationRef> cdlDocumentAssocs = nodeService.getTargetAssocs(datalistCdlItem, LyseModel.ASSOC_CDL_DOCUMENT);
        NodeRef cdlDocument = null;
        // With several document targets the last one is used; with none, cdlDocument stays null
        // and no document is added to the package.
        for (AssociationRef cdlDocumentAssoc : cdlDocumentAssocs) {
            cdlDocument = cdlDocumentAssoc.getTargetRef();
        }

        // Read only after initializeWorkflowPackage has run above, so it sees the package set up
        // for this execution.
        ActivitiScriptNode bpmPackage = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(execution, WorkflowModel.ASSOC_PACKAGE);
        if (cdlDocument != null) {
            String fileName = (String)nodeService.getProperty(cdlDocument, ContentModel.PROP_NAME);

            // The child association name is the document's name with a "cm:" prefix; for example,
            // "Spec.pdf" becomes "cm:Spec.pdf".
            nodeService.addChild(bpmPackage.getNodeRef(), cdlDocument, WorkflowModel.ASSOC_PACKAGE_CONTAINS, QName.createQName("cm:" + fileName));
        }


        String revisionNumber = (String) nodeService.getProperty(datalistCdlItem, LyseModel.PROP_CDL_REV_NUMBER);
        getLyseWorkflowUtil().setExecutionVar(execution, LyseModel.PROP_CDL_REV_NUMBER, revisionNumber);

        if (logger.isTraceEnabled()) logger.trace("End");

        // Set due date to 14 days from today
        DateTime today = new DateMidnight().toDateTime();
        DateTime inFourteenDays = today.plusDays(14);
        getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_WORKFLOW_DUE_DATE, inFourteenDays.toDate());

        // Get company reviewers and set assignees
        ActivitiScriptNodeList assignees = new ActivitiScriptNodeList();
        // Each company reviewer target becomes one assignee, in association order with no
        // de-duplication. With no reviewers, an empty list is stored.
        List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(datalistCdlItem, LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEWERS);
        for (AssociationRef reviewerAssoc : targetAssocs) {
            assignees.add(new ActivitiScriptNode(reviewerAssoc.getTargetRef(), getLyseWorkflowUtil().getServiceRegistry()));
        }
        getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.ASSOC_ASSIGNEES, assignees);

        // Get interface reviewers and set other interface discussion assignees
        ActivitiScriptNodeList interfaceAssignees = new ActivitiScriptNodeList();
        List<AssociationRef> interfaceTargetAssocs = nodeService.getTargetAssocs(datalistCdlItem, LyseDatalistModel.ASSOC_CDL_INTERFACE_REVIEWERS);

        // The interface-reviewed flag is set to true only when at least one interface reviewer
        // exists. It is never reset to false here.
        if (!CollectionUtils.isEmpty(interfaceTargetAssocs)) {
            nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CDL_INTERFACE_REVIEWED, true);
        }

        for (AssociationRef interfaceReviewerAssoc : interfaceTargetAssocs) {
            // Interface reviewer targets are group authorities. Passing false for immediate makes
            // getContainedAuthorities return users nested at any depth, not just direct members.
            String groupName = (String) nodeService.getProperty(interfaceReviewerAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_NAME);
            Set<String> containedUsers = authorityService.getContainedAuthorities(AuthorityType.USER, groupName, false);
            for (String user : containedUsers) {
                ActivitiScriptNode userNode = new ActivitiScriptNode(authorityService.getAuthorityNodeRef(user), getLyseWorkflowUtil().getServiceRegistry());
                // A user who belongs to several reviewer groups is added only once.
                if(!interfaceAssignees.contains(userNode)) {
                    interfaceAssignees.add(userNode);
                }
            }
        }

        // interface reviewers list is now created and stored
        getLyseWorkflowUtil().setExecutionVar(execution, LyseWorkflowModel.ASSOC_LYSE_INTERFACE_ASSIGNEES, interfaceAssignees);


        // Company review owner/responsible
        String responsible = "";
        // If several responsible targets exist, the last one's username wins; if there are none,
        // the empty string is stored as the user task assignee.
        List<AssociationRef> responsibleAssocs = nodeService.getTargetAssocs(datalistCdlItem, LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEW_RESPONSIBLE);
        for (AssociationRef responsibleAssoc : responsibleAssocs) {
            responsible = (String) nodeService.getProperty(responsibleAssoc.getTargetRef(), ContentModel.PROP_USERNAME);
        }

        // Clear the reviewed marker so the new review starts unreviewed
        if (nodeService.hasAspect(datalistCdlItem, LyseModel.ASPECT_DOCUMENT_IS_REVIEWED)) {
            nodeService.removeAspect(datalistCdlItem, LyseModel.ASPECT_DOCUMENT_IS_REVIEWED);
        }
        getLyseWorkflowUtil().setExecutionVar(execution, LyseWorkflowModel.PROP_CDL_COMPANY_REVIEW_USERTASK_ASSIGNEE, responsible);

        // The item's due date and the workflow due date come from the same fourteen-day value, so
        // they match.
        nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CDL_REVIEW_DUE_DATE, inFourteenDays.toDate());
        // This is the same COMPANY_REVIEW value that the "for action" complete listener writes
        // again later.
        nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.COMPANY_REVIEW.getValue());
    }
}
