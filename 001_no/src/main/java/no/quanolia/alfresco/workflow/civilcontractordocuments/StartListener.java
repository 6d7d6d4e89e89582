/*
 * Prepares a civil contractor document review when the workflow starts, using the datalist item
 * held in the related-datalist-item execution variable. It resets completion, initializes the
 * package, puts the item's linked document into the package, copies the revision number and sets a
 * due date fourteen days out. It then builds the company assignee list and a separate interface
 * assignee list from the users inside each interface reviewer group. It also picks the company
 * review responsible for a user task and writes the due date and company-review status back onto
 * the item.
 */
package no.quanolia.alfresco.workflow.civilcontractordocuments;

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

    private static final Logger logger = Logger.getLogger(StartListener.class);

    private static final long serialVersionUID = -5615511515102398075L;

    @Override
    public void notify(DelegateExecution execution) throws Exception {
    	
        if(logger.isTraceEnabled())
            logger.trace("Execute");
        
                // Init workflow with 0 percent completion
        getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_PERCENT_COMPLETE, 0);
        
        // The initiator is used only in the debug message below.
        final String initiator = AuthenticationUtil.getFullyAuthenticatedUser();
        
        if(logger.isDebugEnabled())
        {
            logger.debug(initiator + " started this workflow");
        }
        
        NodeService nodeService = getLyseWorkflowUtil().getServiceRegistry().getNodeService();
        AuthorityService authorityService = getLyseWorkflowUtil().getServiceRegistry().getAuthorityService();


        /*
         * Initialize the workflow package
         */

        initializeWorkflowPackage(execution);


        // The variable must hold an ActivitiScriptNode; a null or differently typed value makes
        // the listener throw here, after completion and package setup have already run.
        ActivitiScriptNode datalistCdlItemScriptNode = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(execution, LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
		NodeRef datalistCdlItem = datalistCdlItemScriptNode.getNodeRef();
		
		List<AssociationRef> cdlDocumentAssocs = nodeService.getTargetAssocs(datalistCdlItem, LyseModel.ASSOC_CIVIL_CDL_DOCUMENT);
		NodeRef cdlDocument = null;
		// If several documents are associated, the last one returned wins; with none, cdlDocument
		// stays null and no document is added to the package.
		for (AssociationRef cdlDocumentAssoc : cdlDocumentAssocs) {
			cdlDocument = cdlDocumentAssoc.getTargetRef();
		}
		
        // Add the CDL document to the workflow package
        ActivitiScriptNode bpmPackage = (ActivitiScriptNode)getLyseWorkflowUtil().getExecutionVar(execution, WorkflowModel.ASSOC_PACKAGE);
        
        if (cdlDocument != null) {
        // The child association name is "cm:" followed by the document's name, so a document named
        // plan.pdf is linked as "cm:plan.pdf".
        String fileName = (String) nodeService.getProperty(cdlDocument, ContentModel.PROP_NAME);
        
        nodeService.addChild(
                bpmPackage.getNodeRef(),
                cdlDocument,
                WorkflowModel.ASSOC_PACKAGE_CONTAINS,
                QName.createQName("cm:" + fileName));
        }
        
        // Null when the item has no revision number, and that null is copied to the execution as
        // is.
        String revisionNumber = (String)nodeService.getProperty(datalistCdlItem, LyseModel.PROP_CDL_REV_NUMBER);
        
        // Set revision Number to execution
        getLyseWorkflowUtil().setExecutionVar(execution, LyseModel.PROP_CDL_REV_NUMBER, revisionNumber);


        
        if(logger.isTraceEnabled())
            logger.trace("End");
        
        // DateMidnight drops the time part in the default time zone, so a start at 15:30 gives
        // 00:00 of the start day and a due value of 00:00 fourteen days later; the same value is
        // stored on the item further down.
        DateTime today = new DateMidnight().toDateTime();
        
        // Due date is 14 days from today's midnight
        DateTime inFourteenDays = today.plusDays(14);
        
        // Setting the due date
        getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.PROP_WORKFLOW_DUE_DATE, inFourteenDays.toDate());


		// Add company reviewer as assignee
		ActivitiScriptNodeList assignees = new ActivitiScriptNodeList();
		// Each company reviewer target becomes one assignee, with no duplicate check; with no
		// reviewers an empty list is still stored.
		List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(datalistCdlItem, LyseDatalistModel.ASSOC_CIVIL_CDL_COMPANY_REVIEWERS);
		
		for (AssociationRef reviewerAssoc : targetAssocs) {
			
			assignees.add(new ActivitiScriptNode(reviewerAssoc.getTargetRef(), getLyseWorkflowUtil().getServiceRegistry()));
		}
		
		getLyseWorkflowUtil().setExecutionVar(execution, WorkflowModel.ASSOC_ASSIGNEES, assignees);


		// Add interface reviewers as assignee
		ActivitiScriptNodeList interfaceAssignees = new ActivitiScriptNodeList();
		List<AssociationRef> interfaceTargetAssocs = nodeService.getTargetAssocs(datalistCdlItem, LyseDatalistModel.ASSOC_CIVIL_CDL_INTERFACE_REVIEWERS);

		// The interface-reviewed flag is set to true only when at least one interface reviewer
		// exists; it is never set to false here.
		if(!CollectionUtils.isEmpty(interfaceTargetAssocs)) {
			
			nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CIVIL_CDL_INTERFACE_REVIEWED, true);
		}

		for (AssociationRef interfaceReviewerAssoc : interfaceTargetAssocs) {
			
			
			// The target's authority name is passed to getContainedAuthorities with immediate set
			// to false, so users in nested subgroups are included too.
			String groupName = (String) nodeService.getProperty(interfaceReviewerAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_NAME);
			
			Set<String> containedUsers = authorityService.getContainedAuthorities(AuthorityType.USER, groupName, false);
			
			for (String user : containedUsers) {
				
				ActivitiScriptNode userNode = new ActivitiScriptNode(
						authorityService.getAuthorityNodeRef(user),
						getLyseWorkflowUtil().getServiceRegistry());
								
				// A user who belongs to several reviewer groups is added only once, as judged by
				// the list's contains check.
				if (!interfaceAssignees.contains(userNode)) {
					interfaceAssignees.add(userNode);
				}
			}
		}
		
		getLyseWorkflowUtil().setExecutionVar(execution, LyseWorkflowModel.ASSOC_LYSE_INTERFACE_ASSIGNEES, interfaceAssignees);

		
		
		// Get responsible of company review
		String responsible = "";
		
        // If several responsibles are linked the last one returned wins; with none, the user task
        // assignee is stored as an empty string.
        List<AssociationRef> responsibleAssocs = nodeService.getTargetAssocs(datalistCdlItem, LyseDatalistModel.ASSOC_CIVIL_CDL_COMPANY_REVIEW_RESPONSIBLE);
        
        for (AssociationRef responsibleAssoc : responsibleAssocs) {

        	responsible = (String) nodeService.getProperty(responsibleAssoc.getTargetRef(), ContentModel.PROP_USERNAME);
        }

        
        // Assign to user task
        
        getLyseWorkflowUtil().setExecutionVar(execution, LyseWorkflowModel.PROP_CIVIL_CDL_COMPANY_REVIEW_USERTASK_ASSIGNEE, responsible);
        
        // Set revision due date
        nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CIVIL_CDL_REVIEW_DUE_DATE, inFourteenDays.toDate());
        
        // The review status is written last, after the due date, moving the item to company
        // review.
        nodeService.setProperty(datalistCdlItem, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.COMPANY_REVIEW.getValue());
    }
}
