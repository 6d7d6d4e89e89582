/*
 * Prepares a company document review workflow when it starts. It places the company document
 * linked to the related datalist item into the workflow package and copies data from the item into
 * process variables. Those variables are the revision number, a due date, the reviewer assignees,
 * the interface assignees gathered from the reviewer groups, and the review responsible's user
 * name. It also writes back to the item: it sets the interface-reviewed flag, removes the reviewed
 * aspect, and sets the review due date and the company review status.
 */
package no.quanolia.alfresco.workflow.companydocuments;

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

public class StartListener extends AbstractStartListener
{
	private static final Logger logger = Logger.getLogger(StartListener.class);
	private static final long serialVersionUID = -5431044599709890593L;

	@Override
	public void notify(DelegateExecution execution) throws Exception
	{
		if (logger.isTraceEnabled())
		{
			logger.trace("Execute");
		}
		// Progress starts at zero for each new process instance.
		getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 0);

		// The initiator's name is used only in the debug message.
		String initiator = AuthenticationUtil.getFullyAuthenticatedUser();
		if (logger.isDebugEnabled())
		{
			logger.debug(initiator + " started this workflow");
		}

		NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
		AuthorityService authorityService = getLyseWorkflowUtil().getServiceRegistry().getAuthorityService();

		/**
		 * Put the company document into the workflow package
		 */
		this.initializeWorkflowPackage(execution);

		// The cast expects the related item variable to hold an ActivitiScriptNode that was set
		// when the workflow was started.
		ActivitiScriptNode datalistCompanyDocumentItemScriptNode = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(execution, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		NodeRef datalistCompanyDocumentItem = datalistCompanyDocumentItemScriptNode.getNodeRef();
		List<AssociationRef> companyDocumentAssocs = nodeService.getTargetAssocs(datalistCompanyDocumentItem, LyseModel.ASSOC_COMPANY_DOCUMENT);
		NodeRef companyDocument = null;
		// If several company documents are associated, the last one wins; with none,
		// companyDocument stays null and no document is added to the package.
		for (AssociationRef companyDocumentAssoc : companyDocumentAssocs)
		{
			companyDocument = companyDocumentAssoc.getTargetRef();
		}

		// The package variable is read after initializeWorkflowPackage has run, and the document
		// is added to it as a child through the package-contains association.
		ActivitiScriptNode bpmPackage = (ActivitiScriptNode) getLyseWorkflowUtil().getExecutionVar(execution, WorkflowModel.ASSOC_PACKAGE);
		if (companyDocument != null)
		{
			String fileName = (String) nodeService.getProperty(companyDocument, ContentModel.PROP_NAME);
			// The child association name is built from "cm:" followed by the document's name
			// property.
			nodeService.addChild(bpmPackage.getNodeRef(), companyDocument, WorkflowModel.ASSOC_PACKAGE_CONTAINS, QName.createQName("cm:" + fileName));
		}

		/**
		 * Revisionnumber
		 */
		String revisionNumber = (String) nodeService.getProperty(datalistCompanyDocumentItem, LyseModel.PROP_CDL_REV_NUMBER);
		getLyseWorkflowUtil().setExecutionVar(execution, LyseModel.PROP_CDL_REV_NUMBER, revisionNumber);

		if (logger.isTraceEnabled())
		{
			logger.trace("End");
		}

		/*
		 * Due date for tasks 14 days from now
		 */
		DateTime today = new DateMidnight().toDateTime();
		DateTime inFourteenDays = today.plusDays(14);
		getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_WORKFLOW_DUE_DATE, inFourteenDays.toDate());

		/**
		 * Setting the assignees for company review
		 */
		ActivitiScriptNodeList assignees = new ActivitiScriptNodeList();
		// Each reviewer target node is wrapped as it is, in association order; with no reviewers
		// an empty list is still stored.
		List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(datalistCompanyDocumentItem, LyseDatalistModel.ASSOC_COMPANYS_DOCUMENT_COMPANY_REVIEWERS);
		for (AssociationRef reviewerAssoc : targetAssocs)
		{
			assignees.add(new ActivitiScriptNode(reviewerAssoc.getTargetRef(), getLyseWorkflowUtil().getServiceRegistry()));
		}

		getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.ASSOC_ASSIGNEES, assignees);

		/**
		 * Setting the interface assignees for company review
		 */
		ActivitiScriptNodeList interfaceAssignees = new ActivitiScriptNodeList();
		List<AssociationRef> interfaceTargetAssocs = nodeService.getTargetAssocs(datalistCompanyDocumentItem, LyseDatalistModel.ASSOC_COMPANYS_DOCUMENT_INTERFACE_REVIEWERS);
		// The interface-reviewed flag is only ever set to true, and only when at least one
		// interface reviewer is linked; it is never reset to false here.
		if(!CollectionUtils.isEmpty(interfaceTargetAssocs))
		{
			nodeService.setProperty(datalistCompanyDocumentItem, LyseModel.PROP_COMPANY_DOCUMENT_INTERFACE_REVIEWED, true);
		}
		
		for (AssociationRef interfaceReviewerAssoc : interfaceTargetAssocs)
		{
			// Each target is treated as a group. Its authority name is expanded into user members,
			// and passing false for the immediate argument also includes users in nested groups.
			String groupName = (String) nodeService.getProperty(interfaceReviewerAssoc.getTargetRef(),ContentModel.PROP_AUTHORITY_NAME);
			Set<String> containedUsers = authorityService.getContainedAuthorities(AuthorityType.USER, groupName, false);

			for (String user : containedUsers)
			{
				ActivitiScriptNode userNode = new ActivitiScriptNode(authorityService.getAuthorityNodeRef(user),getLyseWorkflowUtil().getServiceRegistry());
				// A user who belongs to two linked groups is added only once; this check relies on
				// ActivitiScriptNode equality.
				if (!interfaceAssignees.contains(userNode))
				{
					interfaceAssignees.add(userNode);
				}
			}
		}
		getLyseWorkflowUtil().setExecutionVar(execution, LyseWorkflowModel.ASSOC_LYSE_INTERFACE_ASSIGNEES, interfaceAssignees);
		
		
		/**
		 * Setting the review responsible for company review
		 */
		String responsible = "";
		List<AssociationRef> responsibleAssocs = nodeService.getTargetAssocs(datalistCompanyDocumentItem, LyseDatalistModel.ASSOC_COMPANYS_DOCUMENT_COMPANY_REVIEW_RESPONSIBLE);
		for (AssociationRef responsibleAssoc : responsibleAssocs)
		{
			responsible = (String) nodeService.getProperty(responsibleAssoc.getTargetRef(), ContentModel.PROP_USERNAME);
		}
		getLyseWorkflowUtil().setExecutionVar(execution, LyseWorkflowModel.PROP_COMPANY_DOCUMENT_COMPANY_REVIEW_USERTASK_ASSIGNEE, responsible);

		// A new review run clears any earlier reviewed aspect, so the item does not carry it
		// during this review.
		if (nodeService.hasAspect(datalistCompanyDocumentItem, LyseModel.ASPECT_DOCUMENT_IS_REVIEWED))
		{
			nodeService.removeAspect(datalistCompanyDocumentItem, LyseModel.ASPECT_DOCUMENT_IS_REVIEWED);
		}

		/**
		 * Setting due date and review status in company document datalist
		 */
		nodeService.setProperty(datalistCompanyDocumentItem, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_DUE_DATE, inFourteenDays.toDate());
		nodeService.setProperty(datalistCompanyDocumentItem, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS, LyseModel.CompanysDocumentReviewStatus.COMPANY_REVIEW.getValue());

	}
}
