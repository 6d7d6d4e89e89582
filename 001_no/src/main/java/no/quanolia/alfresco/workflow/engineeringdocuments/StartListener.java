/*
 * Prepares a new engineering-document review process from its related datalist item. It resets
 * progress to 0, initializes the package and adds the item's document to it. It copies the IFC and
 * redlined attachment lists and the revision number into process variables, then sets a due date
 * 14 days after today's midnight. From the item's associations it derives the company reviewers, a
 * duplicate-free user list expanded from the interface reviewer groups, and one company-response
 * username. Finally the same due date and the COMPANY_REVIEW status are written back to the item.
 * The package has to be initialized before the document is added to it.
 */
package no.quanolia.alfresco.workflow.engineeringdocuments;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.workflow.AbstractStartListener;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtil;
import no.quanolia.alfresco.workflow.utils.LyseWorkflowUtilImpl;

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

    /**
     * Separate utility reference from the singleton, used here only for its QName-to-name
     * converter; every other call goes through getLyseWorkflowUtil().
     */
    protected LyseWorkflowUtil workflowUtil = LyseWorkflowUtilImpl.getInstance();

    @Override
    public void notify(DelegateExecution execution) throws Exception {
        if (logger.isTraceEnabled()) {
            logger.trace("Execute");
        }

        getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 0);

        // The initiator is only used for the debug message below.
        String initiator = AuthenticationUtil.getFullyAuthenticatedUser();
        if (logger.isDebugEnabled()) {
            logger.debug(initiator + " started this workflow");
        }

        NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        AuthorityService authorityService = getLyseWorkflowUtil().getServiceRegistry().getAuthorityService();

        // Initialize workflow package
        initializeWorkflowPackage(execution);

        // The related datalist item must already be a process variable when the process starts; if
        // it is missing, getNodeRef throws a NullPointerException.
        ActivitiScriptNode datalistEngItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(
                execution, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        NodeRef datalistEngItem = datalistEngItemScriptNode.getNodeRef();

        List<AssociationRef> engDocumentAssocs = nodeService.getTargetAssocs(datalistEngItem,
                LyseModel.ASSOC_CDL_DOCUMENT);
        NodeRef engDocument = null;
        // Only the last associated document is kept; with none, engDocument stays null and no
        // document is added to the package.
        for (AssociationRef engDocumentAssoc : engDocumentAssocs) {
            engDocument = engDocumentAssoc.getTargetRef();
        }

        // Add the engineering document to workflow package
        ActivitiScriptNode bpmPackage = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(execution,
                WorkflowModel.ASSOC_PACKAGE);
        // The child association name comes from the document's cm:name, so "spec.pdf" gives
        // cm:spec.pdf. addChild adds the document to the package as a further child and leaves its
        // existing parent in place.
        if (engDocument != null) {
            String fileName = (String) nodeService.getProperty(engDocument, ContentModel.PROP_NAME);
            nodeService.addChild(bpmPackage.getNodeRef(), engDocument, WorkflowModel.ASSOC_PACKAGE_CONTAINS,
                    QName.createQName("cm:" + fileName));
        }

        // IFC attachment
        ActivitiScriptNodeList ifcAttachment = getLyseWorkflowUtil().getDatalistContentAssocAsScriptNodeList(
                datalistEngItem, Collections.singleton(LyseModel.ASSOC_ENG_IFC_ATTACHMENT));
        // Attachment lists are stored under the converted variable name, because setVariable takes
        // a plain string key rather than the model QName.
        String localName = workflowUtil.getWorkflowQNameConverter().mapQNameToName(
                LyseWorkflowModel.ASSOC_IFC_ATTACHMENT);
        execution.setVariable(localName, ifcAttachment);

        // Redlined attachment
        ActivitiScriptNodeList redlinedAttachment = getLyseWorkflowUtil().getDatalistContentAssocAsScriptNodeList(
                datalistEngItem, Collections.singleton(LyseModel.ASSOC_ENG_REDLINED_ATTACHMENT));
        localName = workflowUtil.getWorkflowQNameConverter()
                .mapQNameToName(LyseWorkflowModel.ASSOC_REDLINED_ATTACHMENT);
        execution.setVariable(localName, redlinedAttachment);

        // Revision number
        String revisionNumber = (String) nodeService.getProperty(datalistEngItem, LyseModel.PROP_CDL_REV_NUMBER);
        // Copies the item's revision number as it stands at start; later changes on the item are
        // not reflected in this variable.
        getLyseWorkflowUtil().setExecutionVar(execution, LyseModel.PROP_CDL_REV_NUMBER, revisionNumber);

        if (logger.isTraceEnabled()) {
            logger.trace("End");
        }

        // Set due date
        DateTime today = new DateMidnight().toDateTime();
        // DateMidnight gives the start of today in the default time zone, so a process started at
        // any hour on the 3rd gets midnight at the start of the 17th as its due date.
        DateTime inFourteenDays = today.plusDays(14);
        getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_WORKFLOW_DUE_DATE,
                inFourteenDays.toDate());

        // Set company reviewers as workflow assignees
        ActivitiScriptNodeList assignees = new ActivitiScriptNodeList();
        // Each company-reviewer association becomes one assignee node, in association order, with
        // no duplicate check.
        List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(datalistEngItem,
                LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEWERS);
        for (AssociationRef reviewerAssoc : targetAssocs) {
            assignees.add(new ActivitiScriptNode(reviewerAssoc.getTargetRef(), getLyseWorkflowUtil()
                    .getServiceRegistry()));
        }
        getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.ASSOC_ASSIGNEES, assignees);

        // LYSE Interface assignees
        ActivitiScriptNodeList interfaceAssignees = new ActivitiScriptNodeList();
        List<AssociationRef> interfaceTargetAssocs = nodeService.getTargetAssocs(datalistEngItem,
                LyseDatalistModel.ASSOC_CDL_INTERFACE_REVIEWERS);
        // Set properties indicating that interface groups are set
        if (!CollectionUtils.isEmpty(interfaceTargetAssocs)) {
            // The flag is only set to true, and only when at least one interface group is linked;
            // it is never set to false here.
            nodeService.setProperty(datalistEngItem, LyseModel.PROP_CDL_INTERFACE_REVIEWED, true);
        }
        for (AssociationRef interfaceReviewerAssoc : interfaceTargetAssocs) {
            String groupName = (String) nodeService.getProperty(interfaceReviewerAssoc.getTargetRef(),
                    ContentModel.PROP_AUTHORITY_NAME);
            // Passing false for immediate also returns users in nested subgroups, not just direct
            // members.
            Set<String> containedUsers = authorityService.getContainedAuthorities(AuthorityType.USER, groupName, false);
            for (String user : containedUsers) {
                ActivitiScriptNode userNode = new ActivitiScriptNode(authorityService.getAuthorityNodeRef(user),
                        getLyseWorkflowUtil().getServiceRegistry());
                // A user found in several selected groups, or through nesting, is added only once.
                if (!interfaceAssignees.contains(userNode)) {
                    interfaceAssignees.add(userNode);
                }
            }
        }
        getLyseWorkflowUtil().setExecutionVar(execution, LyseWorkflowModel.ASSOC_LYSE_INTERFACE_ASSIGNEES,
                interfaceAssignees);

        // Set "Company response" assignee
        String responsible = "";
        List<AssociationRef> responsibleAssocs = nodeService.getTargetAssocs(datalistEngItem,
                LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEW_RESPONSIBLE);
        // With several responsible associations only the last username is kept, and the loop
        // leaves the initial value when there are none.
        for (AssociationRef responsibleAssoc : responsibleAssocs) {
            responsible = (String) nodeService
                    .getProperty(responsibleAssoc.getTargetRef(), ContentModel.PROP_USERNAME);
        }
        getLyseWorkflowUtil().setExecutionVar(execution,
                LyseWorkflowModel.PROP_ENG_COMPANY_REVIEW_USERTASK_ASSIGNEE, responsible);

        // Set due date and review status on datalist item
        nodeService.setProperty(datalistEngItem, LyseModel.PROP_CDL_REVIEW_DUE_DATE, inFourteenDays.toDate());
        // These writes run without runAs, so they use the permissions of the user starting the
        // process.
        nodeService.setProperty(datalistEngItem, LyseModel.PROP_CDL_REVIEW_STATUS,
                LyseModel.CdlReviewStatus.COMPANY_REVIEW.getValue());
    }

}
