/*
 * Integration tests, run through the Alfresco test runner against a remote repository, that drive
 * the review workflow for one item in a "Companys Documents" data list from start to finished
 * state. A guarded setup creates three linked sites, the users and groups, and the data list once,
 * and keeps them in static fields that every test reuses. Each test creates a fresh list item,
 * starts the workflow through the service, then switches the current user to complete each
 * assigned or pooled task in turn. After each step the tests check how many attachments the item
 * has, its review status, its workflow id and the decision comment text.
 */
package no.quanolia.alfresco.repo.it.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;
import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.it.InitClassHelper;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.PostCommentParameter;

import org.alfresco.model.ContentModel;
import org.alfresco.query.PagingRequest;
import org.alfresco.query.PagingResults;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.extensions.surf.util.I18NUtil;

@RunWith(AlfrescoTestRunner.class)
@Remote(endpoint = "http://localhost:8765/alfresco")
public class ReviewCompanysDocumentWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {
	/**
	 * Fixtures are static because JUnit builds a new test instance for each test method, so only
	 * static fields let later tests see what the one-time setup created.
	 */
	private static SiteInfo contractorSite;
    private static SiteInfo projectSite;
    private static SiteInfo interfaceSite;
	/**
	 * User and group names get a millisecond suffix when created, so repeated runs against the
	 * same remote repository never collide with authorities left by earlier runs.
	 */
	private static String siteManagerUser;
	private static String companyTechUser;
	private static String companyUser;
	private static String companyDiscusserUser;
	private static String companyDiscusserUser2;
	private static String interfaceReviewerUser;
	/**
	 * Holds only the short group name; the full authority name returned by createAuthority is used
	 * for membership and lookups.
	 */
	private static String interfaceReviewerGroupName;
	/**
	 * These node refs are the association targets used when building list items, so they must be
	 * filled before any test creates one.
	 */
	private static NodeRef interfaceReviewerUserNodeRef;
	private static NodeRef companyTechUserNodeRef;
	private static NodeRef siteManagerUserNodeRef;
	private static NodeRef companyUserNodeRef;
	private static NodeRef interfaceReviewGroupNodeRef;
	private static NodeRef companyDiscusserNodeRef;
	private static NodeRef companyDiscusser2NodeRef;

	/**
	 * Shared by all instances, so the once-only guard in the setup survives across the per-test
	 * instances.
	 */
	private final static InitClassHelper initClassHelper = new InitClassHelper(ReviewCompanysDocumentWorkflowIntegrationTest.class);

	@Before
	public void beforeClassSetup() {
		// Setup needs admin rights to create sites, users and groups; the security context is
		// cleared at the end so each test must choose its own user.
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

		// Although this runs before every test, the body runs only while the helper reports the
		// class as not yet initialised, so the sites and users are built once per class.
		if (!initClassHelper.isClassInitialzed()) {
		    // The project site is the parent that the contractor and interface sites are later
		    // linked under by association.
		    projectSite = createSite("lyse-project", "projectSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            assertNotNull(projectSite);

			contractorSite = createSite("contractor-project", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
			assertNotNull(contractorSite);

			siteManagerUser = "sitemanager" + System.currentTimeMillis();
			siteManagerUserNodeRef = createUser(siteManagerUser);

			companyTechUser = "companytech" + System.currentTimeMillis();
			companyTechUserNodeRef = createUser(companyTechUser);

			companyUser = "company" + System.currentTimeMillis();
			companyUserNodeRef = createUser(companyUser);

			companyDiscusserUser = "companyDiscusser"+System.currentTimeMillis();
			companyDiscusserNodeRef = createUser(companyDiscusserUser);
			companyDiscusserUser2 = "companyDiscusser2"+System.currentTimeMillis();
			companyDiscusser2NodeRef = createUser(companyDiscusserUser2);

			// Plain site roles give the users access to the contractor site; the role groups
			// filled below are additional site groups that the workflow can assign tasks through.
			setSiteMembership(contractorSite.getShortName(), siteManagerUser, "SiteManager");
			setSiteMembership(contractorSite.getShortName(), companyTechUser, "SiteContributor");
			setSiteMembership(contractorSite.getShortName(), companyUser, "SiteContributor");
			setSiteMembership(contractorSite.getShortName(), companyDiscusserUser, "SiteContributor");
			setSiteMembership(contractorSite.getShortName(), companyDiscusserUser2, "SiteContributor");

			// Add companyTechUser to the SiteCompanyTech group
			String siteCompanyTechGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteCompanyTech");
			// Putting the tech user in this group is what later lets him see the confirm-outcome
			// task through getPooledTasks rather than as a directly assigned task.
			_authorityService.addAuthority(siteCompanyTechGroupShortName, companyTechUser);
			
			// Add companyUser to the SiteCompanyRep group
			String siteCompanyRepGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteCompanyRep");
			_authorityService.addAuthority(siteCompanyRepGroupShortName, companyUser);
			
			String siteCompanySiteGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteCompanyOnSite");
			// Both discussers join this role group; the item links them individually, and each is
			// then expected to have exactly one discussion task.
			_authorityService.addAuthority(siteCompanySiteGroupShortName, companyDiscusserUser);
			_authorityService.addAuthority(siteCompanySiteGroupShortName, companyDiscusserUser2);
			
			interfaceSite = createSite("interface-site", "interfaceSite"+ System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
			assertNotNull(interfaceSite);
			
			// These two associations tie the contractor site and the interface site to the same
			// parent project site.
			_nodeService.createAssociation(projectSite.getNodeRef(), contractorSite.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);
			_nodeService.createAssociation(projectSite.getNodeRef(), interfaceSite.getNodeRef(), LyseProjectModel.ASSOC_INTERFACE_PROJECT);
			
			interfaceReviewerUser = "interfaceReviewer" + System.currentTimeMillis();
			interfaceReviewerUserNodeRef = createUser(interfaceReviewerUser);
			
			interfaceReviewerGroupName = "interfaceReviewerGroup" + System.currentTimeMillis();
			String createAuthority = _authorityService.createAuthority(AuthorityType.GROUP, interfaceReviewerGroupName);
			// The reviewer belongs to the contractor project only through this group, which is
			// made a contributor of the interface site, not of the contractor site.
			_authorityService.addAuthority(createAuthority, interfaceReviewerUser);
			
			interfaceReviewGroupNodeRef = _authorityService.getAuthorityNodeRef(createAuthority);
			setSiteMembership(interfaceSite.getShortName(), createAuthority, "SiteContributor");
			// Confirms the interface reviewer has no membership in the contractor site, so any
			// task he gets comes from the group link on the item and not from site membership.
			assertFalse(_siteService.isMember(contractorSite.getShortName(), interfaceReviewerUser));

            NodeRef datalistContainer = _siteService.getContainer(contractorSite.getShortName(), "dataLists");

            // The second string is the list name that both createCompanysDocument and
            // deleteAllCompanysDocuments later look up, so the two must stay equal; the bootstrap
            // path supplies the category definitions for the list.
            projectService.createDatalistAndCategoryAndLink(
                    datalistContainer,
                    "Company's Documents",
                    "Companys Documents",
                    I18NUtil.getMessage("epc.companysDocument.description"),
                    "lysedl:companysDocumentDataList",
                    contractorSite,
                    "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-company-documents-categories.xml"
            );

            // Called last, after every fixture above exists, so a failure earlier in the block
            // leaves the helper untouched.
            initClassHelper.disableNotNeededInBeforeClass();
		}

		_authenticationComponent.clearCurrentSecurityContext();
	}

	/**
	 * Creates one list item in its own transaction and returns its node ref. The two flags choose
	 * whether the discusser and interface-reviewer associations are added; the review-responsible
	 * association to companyUser is always created.
	 */
	private NodeRef createCompanysDocument(final NodeRef cdrList, final boolean addCompanyDiscussers, final boolean addInterfaceReviewers) {
	    // The map is filled inside the callback; if the transaction is retried, the same keys are
	    // put again with the same values, so a retry builds an identical item.
	    final PropertyMap properties = new PropertyMap();

		NodeRef cdrNodeRef = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
			@Override
			public NodeRef execute() throws Throwable {
	            // Set model specific properties
			    properties.put(LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS, LyseModel.CompanysDocumentReviewStatus.DRAFT.getValue());
                // These values are checked again on the company review task by
                // assertCompanyReviewTaskProperties, so changing one here means changing it there
                // too.
                properties.put(LyseModel.PROP_COMPANY_DOCUMENT_TITLE1, "Lysebotn II Kraftverk");
                properties.put(LyseModel.PROP_COMPANY_DOCUMENT_TITLE4, "øversiktsplan");
                properties.put(LyseModel.PROP_COMPANY_DOCUMENT_TYPE, "Technical Specification");
                properties.put(LyseModel.PROP_COMPANY_DOCUMENT_NUMBER, "123");
                // Revision "A" also shows up inside the expected decision comment prefix "(Rev. A,
                // Company Review, Decision)".
                properties.put(LyseModel.PROP_CDL_REV_NUMBER, "A");
                properties.put(LyseModel.PROP_CDL_REV_DATE, new DateTime(2014, 9, 24, 11, 00, 00, 000).toDate());
                properties.put(LyseModel.PROP_COMPANY_DOCUMENT_DUE_DATE, new DateTime(2018, 2, 5, 11, 00, 00, 000).toDate());

                // Create CDR
				NodeRef companysDocNodeRef = _nodeService.createNode(cdrList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST, properties).getChildRef();
                
                // Create association from CDR to 'Company Review Responsible'
                _nodeService.createAssociation(companysDocNodeRef, companyUserNodeRef, LyseDatalistModel.ASSOC_COMPANYS_DOCUMENT_COMPANY_REVIEW_RESPONSIBLE);

                // Two discusser associations means two parallel discussion tasks, one per user,
                // which assertDiscusserTasks checks.
                if(addCompanyDiscussers) {
                    // Create association from CDR to 'Company Discussers'
                    _nodeService.createAssociation(companysDocNodeRef, companyDiscusserNodeRef, LyseDatalistModel.ASSOC_COMPANYS_DOCUMENT_COMPANY_REVIEWERS);
                    _nodeService.createAssociation(companysDocNodeRef, companyDiscusser2NodeRef, LyseDatalistModel.ASSOC_COMPANYS_DOCUMENT_COMPANY_REVIEWERS);
                }
                // The association targets the group node, not the user, so the interface review
                // task reaches interfaceReviewerUser through his group membership.
                if(addInterfaceReviewers) {
                    // Create association from CDR to 'Interface Reviewers'
                    _nodeService.createAssociation(companysDocNodeRef, interfaceReviewGroupNodeRef, LyseDatalistModel.ASSOC_COMPANYS_DOCUMENT_INTERFACE_REVIEWERS);
                }
                
                return companysDocNodeRef;
			}
		}, false, true);
		
		return cdrNodeRef;
	}
	
	private void deleteAllCompanysDocuments() {
        NodeRef datalistContainer = _siteService.getContainer(contractorSite.getShortName(), "dataLists");
        NodeRef companysDocList = projectService.getDataListByName(datalistContainer, "Companys Documents");

        List<ChildAssociationRef> childAssocs = _nodeService.getChildAssocs(companysDocList);
        
        for (ChildAssociationRef companysDocAssoc : childAssocs) {
            NodeRef companysDocNodeRef = companysDocAssoc.getChildRef();
            
            List<AssociationRef> targetAssocs = _nodeService.getTargetAssocs(companysDocNodeRef, LyseModel.ASSOC_COMPANY_DOCUMENT);
            for (AssociationRef docAssoc : targetAssocs) {
                _nodeService.removeAspect(docAssoc.getTargetRef(), LyseModel.ASPECT_COMPANY_DOCUMENT_RELATED);
                deleteNode(docAssoc.getTargetRef());
            }
        }
	}
	
	@Test
	public void testApprove() throws Exception {
		_authenticationComponent.setCurrentUser(companyTechUser);

		final NodeRef companysDocNodeRef = createCompanysDocument(true, true);
		
		// createCompanysDocument never sets these text properties, so they are non-null only if
		// the repository fills them from the three associations when the item is created.
		assertNotNull(_nodeService.getProperty(companysDocNodeRef, LyseDatalistModel.PROP_COMPANYS_DOCUMENT_COMPANY_REVIEW_RESPONSIBLE_AS_TEXT));
		assertNotNull(_nodeService.getProperty(companysDocNodeRef, LyseDatalistModel.PROP_COMPANYS_DOCUMENT_COMPANY_REVIEWERS_AS_TEXT));
		assertNotNull(_nodeService.getProperty(companysDocNodeRef, LyseDatalistModel.PROP_COMPANYS_DOCUMENT_INTERFACE_REVIEWERS_AS_TEXT));

		String workflowInstanceId = start(companysDocNodeRef);
		
		// Starting the workflow records the instance id on the item; it is checked here and must
		// be null again once the process ends.
		String workflowId = (String) _nodeService.getProperty(companysDocNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		assertEquals(workflowInstanceId, workflowId);

		// Interface review
		assertInterfaceReviewTask();
		
        _authenticationComponent.setCurrentUser(interfaceReviewerUser);
        // Tasks are queried for the user who owns them, after switching to that user, because the
        // task queries run as the current user.
        List<WorkflowTask> tasks = workflowService.getAssignedTasks(interfaceReviewerUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());
        
        // Get his task
        WorkflowTask interfaceReviewerTask = tasks.get(0);

        // Update data and add attachment		
        Map<QName, Serializable> taskProperties = interfaceReviewerTask.getProperties();
        // attachFile puts the new file under the workflow attachments association inside
        // taskProperties; the file is saved on the task only by the updateTask call that follows.
        NodeRef attachment = attachFile(_siteService.getContainer(interfaceSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        
        workflowService.updateTask(interfaceReviewerTask.getId(), taskProperties, null, null);
        
        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
            public Void execute() throws Throwable {
                // Ending the task runs in its own new transaction, so the copy of task attachments
                // onto the item has committed before the count below is read.
                workflowService.endTask(interfaceReviewerTask.getId(), null);
                return null;
            }
        }, false, true);
		
		// After the interface review the item holds exactly the one file attached on that task.
		Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(companysDocNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		assertEquals(1, dlAttachments.size());
		assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
		
        // Posted as the interface reviewer with the EXTERNAL restriction; the test only checks
        // that a comment node is returned.
        NodeRef commentNodeRef = lyseCommentService.postComment(new PostCommentParameter(companysDocNodeRef, null, "Comment from interface reviewer", CommentRestriction.EXTERNAL.toString(), null));
        assertNotNull(commentNodeRef);

        // Both discussers should have a task
        assertDiscusserTasks();
        
        _authenticationComponent.setCurrentUser(companyDiscusserUser);
        tasks = workflowService.getAssignedTasks(companyDiscusserUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());

        WorkflowTask companyDiscusserTask = tasks.get(0);
        assertEquals("lysewf:companysDocumentCompanyDiscussionUserTask", companyDiscusserTask.getName());

        // Update data and add attachment
        taskProperties = companyDiscusserTask.getProperties();
        
        attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        workflowService.updateTask(companyDiscusserTask.getId(), taskProperties, null, null);

        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
            public Void execute() throws Throwable {
                workflowService.endTask(companyDiscusserTask.getId(), null);
                return null;
            }
        }, false, true);

        dlAttachments = lyseNodeUtils.getTargetNodes(companysDocNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // Count goes from 1 to 2: the interface reviewer's file plus the discusser's file.
        assertEquals(2, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
		
		// Company review
		_authenticationComponent.setCurrentUser(companyUser);
		tasks = workflowService.getAssignedTasks(companyUser, WorkflowTaskState.IN_PROGRESS);
		assertEquals(1, tasks.size());

		WorkflowTask companyReviewTask = tasks.get(0);
		assertEquals("lysewf:companysDocumentCompanyReviewUserTask", companyReviewTask.getName());
		// Returns the task's own properties map, so the attachment added next and the outcome set
		// in companyReview go into the same map that is sent with updateTask.
		taskProperties = assertCompanyReviewTaskProperties(companysDocNodeRef, companyReviewTask);
		
        // Update data and add attachment
        attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        
        // Plain approval needs no final comment, so null is passed and no comment property is
        // written.
        companyReview(companyReviewTask, LyseWorkflowModel.CompanysDocumentReviewOutcome.APPROVED.getValue(), null, taskProperties);
        
        // Check that attachment is present
        dlAttachments = lyseNodeUtils.getTargetNodes(companysDocNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // Count goes from 2 to 3 with the company reviewer's file.
        assertEquals(3, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
		
        // Waits for the process to end before reading the item, since the status and workflow id
        // are written as the process finishes.
        assertProcessEnded(workflowInstanceId);

		// CDR item is approved
		workflowId = (String) _nodeService.getProperty(companysDocNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		assertNull(workflowId);
		
		String companysDocItemReviewStatus = (String) _nodeService.getProperty(companysDocNodeRef, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS);
		// Plain approval goes straight to APPROVED, with no confirm-outcome step.
		assertEquals(LyseModel.CompanysDocumentReviewStatus.APPROVED.getValue(), companysDocItemReviewStatus);
		
        _authenticationComponent.setCurrentUser(companyTechUser);
	}
	
	@Test
	public void testApproveWithoutDiscussers() throws Exception {
		_authenticationComponent.setCurrentUser(companyTechUser);

		final NodeRef companysDocNodeRef = createCompanysDocument(false, true);
		
		String workflowInstanceId = start(companysDocNodeRef);
		
		String workflowId = (String) _nodeService.getProperty(companysDocNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		assertEquals(workflowInstanceId, workflowId);
		
		// Interface review
		assertInterfaceReviewTask();
		
		_authenticationComponent.setCurrentUser(companyUser);
		List<WorkflowTask> tasks = workflowService.getAssignedTasks(companyUser, WorkflowTaskState.IN_PROGRESS);
		assertEquals(1, tasks.size());

		WorkflowTask companyReviewTask = tasks.get(0);
		assertEquals("lysewf:companysDocumentCompanyReviewUserTask", companyReviewTask.getName());

		Map<QName, Serializable> taskProperties = assertCompanyReviewTaskProperties(companysDocNodeRef, companyReviewTask);

        // Update data and add attachment
        NodeRef attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        
        companyReview(companyReviewTask, LyseWorkflowModel.CompanysDocumentReviewOutcome.APPROVED.getValue(), null, taskProperties);
        
         // Check that attachment is present
        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(companysDocNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
         // Only one attachment here because no discussion task ran, and the interface task was
         // checked but never ended.
         assertEquals(1, dlAttachments.size());
         assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        
        assertProcessEnded(workflowInstanceId);
        
        workflowId = (String) _nodeService.getProperty(companysDocNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        assertNull(workflowId);
        
        String companysDocItemReviewStatus = (String) _nodeService.getProperty(companysDocNodeRef, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS);
        assertEquals(LyseModel.CompanysDocumentReviewStatus.APPROVED.getValue(), companysDocItemReviewStatus);
		
        _authenticationComponent.setCurrentUser(companyTechUser);
	}

	/**
	 * Writes the outcome and an optional final comment into the given map, saves them with
	 * updateTask, then ends the task in a separate new transaction. The outcome must be saved
	 * before the end call, because ending the task is what makes the workflow act on it.
	 */
	private void companyReview(WorkflowTask companyReviewTask, String outcome, final String reviewFinalComment, Map<QName, Serializable> taskProperties) {
		taskProperties.put(LyseWorkflowModel.PROP_COMPANY_DOCUMENT_COMPANY_REVIEW_USERTASK_OUTCOME, outcome);

		// A null comment leaves any comment already in the map unchanged rather than clearing it.
		if (reviewFinalComment != null) {
			taskProperties.put(WorkflowModel.PROP_COMMENT, reviewFinalComment);
		}
		
		workflowService.updateTask(companyReviewTask.getId(), taskProperties, null, null);
		
		// A final local copy lets the anonymous callback refer to the task.
		final WorkflowTask task = companyReviewTask;
        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
            public Void execute() throws Throwable {
                workflowService.endTask(task.getId(), null);
                return null;
            }
        }, false, true);
	}

	/**
	 * Checks that the company review task carries the COMPANY_REVIEW status and the values set on
	 * the item at creation, and that the item's review due date was set; it returns the task's
	 * property map for the caller to change further.
	 */
	private Map<QName, Serializable> assertCompanyReviewTaskProperties(NodeRef companysDocNodeRef, WorkflowTask companyReviewTask) {
		Map<QName, Serializable> taskProperties = companyReviewTask.getProperties();
		// The status is read from the task map; the item's own status is only checked after the
		// process ends.
		assertEquals(LyseModel.CompanysDocumentReviewStatus.COMPANY_REVIEW.getValue(), taskProperties.get(LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS));

		assertEquals("Lysebotn II Kraftverk", taskProperties.get(LyseModel.PROP_COMPANY_DOCUMENT_TITLE1));
        assertEquals("øversiktsplan", taskProperties.get(LyseModel.PROP_COMPANY_DOCUMENT_TITLE4));
        assertEquals("Technical Specification", taskProperties.get(LyseModel.PROP_COMPANY_DOCUMENT_TYPE));
        assertEquals("123", taskProperties.get(LyseModel.PROP_COMPANY_DOCUMENT_NUMBER));
        // Rebuilds the same Joda DateTime in the default time zone used at creation, so the two
        // Date values compare equal.
        assertEquals(new DateTime(2014, 9, 24, 11, 00, 00, 000).toDate(), taskProperties.get(LyseModel.PROP_CDL_REV_DATE));
		assertEquals("A", taskProperties.get(LyseModel.PROP_CDL_REV_NUMBER));
		
		// Review due date is 14 days from today's midnight
        DateTime midnight = new DateTime().withTimeAtStartOfDay();
        // Example: run at 15:30 on any day, the expected value is 00:00 of the day fourteen days
        // later, in the JVM default time zone.
        Date thisMidnight = midnight.plusDays(14).toDate();
        
        // The due date is read from the item node, not from the task, so this checks that the
        // workflow wrote it back to the item.
        Date dueDate = (Date) _nodeService.getProperty(companysDocNodeRef, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_DUE_DATE);
		assertEquals(thisMidnight, dueDate);
		
		return taskProperties;
	}
	
	/**
	 * Checks that each discusser has exactly one open task. It leaves the current user set to
	 * companyDiscusserUser2, so callers set the user again before continuing.
	 */
	private void assertDiscusserTasks() {
	    _authenticationComponent.setCurrentUser(companyDiscusserUser);
	    List<WorkflowTask> discusser1tasks = workflowService.getAssignedTasks(companyDiscusserUser, WorkflowTaskState.IN_PROGRESS);
	    assertEquals(1, discusser1tasks.size());
	    
	    _authenticationComponent.setCurrentUser(companyDiscusserUser2);
	    List<WorkflowTask> discusser2tasks = workflowService.getAssignedTasks(companyDiscusserUser2, WorkflowTaskState.IN_PROGRESS);
	    assertEquals(1, discusser2tasks.size());
	}
	
	/**
	 * Checks that the interface reviewer has exactly one open task; it leaves him as the current
	 * user until the caller switches.
	 */
	private void assertInterfaceReviewTask() {
		_authenticationComponent.setCurrentUser(interfaceReviewerUser);
        List<WorkflowTask> interfaceReviewerTask = workflowService.getAssignedTasks(interfaceReviewerUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, interfaceReviewerTask.size());
	}
	
	/**
	 * Finds the list by the name given at setup in the contractor site's data-list container, then
	 * delegates to the three-argument overload. The check first fails the test with a clear
	 * message if the container is gone, instead of failing later on a null node.
	 */
	private NodeRef createCompanysDocument(boolean addCompanyDiscussers, boolean addInterfaceReviewers) {
        // Check that the datalist container exists
        if (!_siteService.hasContainer(contractorSite.getShortName(), "dataLists")) {
            Assert.fail("Datalist container gone missing!");
        }

        // Find datalist container
        NodeRef datalistContainer = _siteService.getContainer(contractorSite.getShortName(), "dataLists");

        // Find the CompanysDocument list
        NodeRef companysDocList = projectService.getDataListByName(datalistContainer, "Companys Documents");

        final NodeRef companysDocNodeRef = createCompanysDocument(companysDocList, addCompanyDiscussers, addInterfaceReviewers);
        
        return companysDocNodeRef;
	}

    /**
     * Starts the workflow on the item in a new, committed transaction and returns the instance id
     * that the service reports.
     */
    private String start(final NodeRef companysDocNodeRef) {
        // Start the workflow
        String workflowInstanceId = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<String>() {
            @Override
            public String execute() throws Throwable {
                return lyseWorkflowService.startWorkflow(companysDocNodeRef);
            }
        }, false, true);
        return workflowInstanceId;
    }
    
    @Test
    public void testReject() throws Exception {
        _authenticationComponent.setCurrentUser(companyTechUser);
        
        final NodeRef companysDocNodeRef = createCompanysDocument(true, true);
        
        String workflowInstanceId = start(companysDocNodeRef);
        
        // The item's workflow id is read as companyUser, who then takes the company review task
        // without the interface review or discussion tasks being ended first.
        _authenticationComponent.setCurrentUser(companyUser);
        String workflowId = (String) _nodeService.getProperty(companysDocNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        assertEquals(workflowInstanceId, workflowId);
        
        // Company review - reject
        List<WorkflowTask> tasks = workflowService.getAssignedTasks(companyUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());

        WorkflowTask companyReviewTask = tasks.get(0);
        Map<QName, Serializable> taskProperties = assertCompanyReviewTaskProperties(companysDocNodeRef, companyReviewTask);
        
        companyReview(companyReviewTask, LyseWorkflowModel.CompanysDocumentReviewOutcome.REJECTED.getValue(), "This is a rejection comment", taskProperties);

        // Review confirm outcome
        _authenticationComponent.setCurrentUser(companyTechUser);
        
        // The confirm-outcome task is pooled to the SiteCompanyTech group rather than assigned to
        // a user, so it is found through getPooledTasks.
        tasks = workflowService.getPooledTasks(companyTechUser);
        assertEquals(1, tasks.size());

        final WorkflowTask confirmOutcomeUserTask = tasks.get(0);
        
        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
            public Void execute() throws Throwable {
                // Ended without updating any properties, so the outcome already set on the company
                // review task decides the final status.
                workflowService.endTask(confirmOutcomeUserTask.getId(), null);
                return null;
            }
        }, false, true);
        
        // Wait for process to end
        assertProcessEnded(workflowInstanceId);
        
        // CDR item is in a rejected state
        String companysDocItemReviewStatus = (String) _nodeService.getProperty(companysDocNodeRef, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS);
        assertEquals(LyseModel.CompanysDocumentReviewStatus.REJECTED.getValue(), companysDocItemReviewStatus);
        
        // Check workflow comment
        PagingRequest pagingRequest = new PagingRequest(10);
        PagingResults<NodeRef> comments = commentService.listComments(companysDocNodeRef, pagingRequest);

        // Check the first ordered comment
        List<NodeRef> page = comments.getPage();
        
        ContentReader reader = _contentService.getReader(page.get(0), ContentModel.PROP_CONTENT);
        String comment = reader.getContentString();

        // The posted text is the final comment wrapped in a paragraph tag, after a prefix built
        // from revision number "A", the "Company Review" step and "Decision".
        assertEquals("(Rev. A, Company Review, Decision): <p>This is a rejection comment</p>", comment);
        
        _authenticationComponent.setCurrentUser(companyTechUser);
    }
    
    @Test
    public void testApproveWithComment() throws Exception {
        _authenticationComponent.setCurrentUser(companyUser);
        final NodeRef companysDocNodeRef = createCompanysDocument(true, true);
        
        String workflowInstanceId = start(companysDocNodeRef);
        
        String workflowId = (String) _nodeService.getProperty(companysDocNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        assertEquals(workflowInstanceId, workflowId);
        
        // Team review 
        assertDiscusserTasks();
        
        _authenticationComponent.setCurrentUser(companyDiscusserUser);
        List<WorkflowTask> tasks = workflowService.getAssignedTasks(companyDiscusserUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());

        WorkflowTask companyDiscusserTask = tasks.get(0);
        assertEquals("lysewf:companysDocumentCompanyDiscussionUserTask", companyDiscusserTask.getName());

        // Update data and add attachment
        Map<QName, Serializable> taskProperties = companyDiscusserTask.getProperties();
        
        NodeRef attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        workflowService.updateTask(companyDiscusserTask.getId(), taskProperties, null, null);

        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
            public Void execute() throws Throwable {
                workflowService.endTask(companyDiscusserTask.getId(), null);
                return null;
            }
        }, false, true);
        
        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(companysDocNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
         // Only the discusser's file is on the item at this point, so the count is 1.
         assertEquals(1, dlAttachments.size());
         assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

        // Company review
        _authenticationComponent.setCurrentUser(companyUser);
        tasks = workflowService.getAssignedTasks(companyUser, WorkflowTaskState.IN_PROGRESS);
        assertEquals(1, tasks.size());

        WorkflowTask companyReviewTask = tasks.get(0);
        taskProperties = assertCompanyReviewTaskProperties(companysDocNodeRef, companyReviewTask);

        // Update data and add attachment
        attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        // Action the task
        companyReview(companyReviewTask, LyseWorkflowModel.CompanysDocumentReviewOutcome.APPROVED_WITH_COMMENTS.getValue(), "This is an approval comment", taskProperties);

        // Check that we have two attachments
        dlAttachments = lyseNodeUtils.getTargetNodes(companysDocNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // Count goes from 1 to 2 with the company reviewer's file.
        assertEquals(2, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

        // Review confirm outcome
        _authenticationComponent.setCurrentUser(companyTechUser);
        
        tasks = workflowService.getPooledTasks(companyTechUser);
        assertEquals(1, tasks.size());

        WorkflowTask confirmOutcomeUserTask = tasks.get(0);
        assertEquals("lysewf:companysDocumentConfirmOutcomeUserTask", confirmOutcomeUserTask.getName());
        
        // Update data and add attachment
        taskProperties = confirmOutcomeUserTask.getProperties();
        attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        // updateTask returns the updated task, which replaces the old reference so the end call
        // below uses the current state.
        confirmOutcomeUserTask = workflowService.updateTask(confirmOutcomeUserTask.getId(), taskProperties, null, null);
        
        final WorkflowTask finalConfirmOutcomeUserTask = confirmOutcomeUserTask;
        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
            public Void execute() throws Throwable {
                workflowService.endTask(finalConfirmOutcomeUserTask.getId(), null);
                return null;
            }
        }, false, true);
        
        // Check that attachments are present - we should have three
        dlAttachments = lyseNodeUtils.getTargetNodes(companysDocNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // Count goes from 2 to 3 with the file added on the confirm-outcome task.
        assertEquals(3, dlAttachments.size());
        assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

        // Wait for process to end
        assertProcessEnded(workflowInstanceId);

        // CDR item is approved with comments
        assertEquals(LyseModel.CompanysDocumentReviewStatus.APPROVED_WITH_COMMENTS.getValue(), (String) _nodeService.getProperty(companysDocNodeRef, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS));

        // Check workflow comment
        PagingRequest pagingRequest = new PagingRequest(10);
        PagingResults<NodeRef> comments = commentService.listComments(companysDocNodeRef, pagingRequest);

        // Check the first ordered comment
        List<NodeRef> page = comments.getPage();
        
        ContentReader reader = _contentService.getReader(page.get(0), ContentModel.PROP_CONTENT);
        String comment = reader.getContentString();

        // Same prefix format as the rejection test, with the approval comment as the body.
        assertEquals("(Rev. A, Company Review, Decision): <p>This is an approval comment</p>", comment);
        
        _authenticationComponent.setCurrentUser(companyTechUser);
    }
    
	public void testDeleteDatalistItem() throws JSONException{
		_authenticationComponent.setCurrentUser(companyUser);
		NodeRef datalistItemNodeRef = createCompanysDocument(true, true);

		Map<String, Object> jsonResult = startWorkflow(datalistItemNodeRef);

		assertNotNull(jsonResult);
		assertNotNull(jsonResult.get("workflows"));

		JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
		assertEquals(1, jsonWorkflows.length());

		JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);
		assertNotNull(jsonWorkflow);

		String workflowId = jsonWorkflow.getString("workflowId");
		assertNotNull("Workflow ID is empty", workflowId);
		
		deleteNode(datalistItemNodeRef);
	}
}
