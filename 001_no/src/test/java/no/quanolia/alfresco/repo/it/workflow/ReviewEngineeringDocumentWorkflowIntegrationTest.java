/*
 * Integration tests drive the engineering-document review workflow from start to finish against a
 * running repository. A one-time setup builds a project site linked to contractor, interface and
 * civil sites, places users in site role groups, and stores everything in static fields shared by
 * every test. Each test creates a draft row in the contractor site's engineering data list and
 * starts the workflow on it. It then switches the current user to each participant in turn, finds
 * that user's assigned or pooled task, optionally attaches a file, sets an outcome and ends the
 * task. Assertions check task counts, the row's review status, attachments copied to the row,
 * comments, and that the process ends and clears the row's workflow id.
 */
package no.quanolia.alfresco.repo.it.workflow;

import java.io.InputStream;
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
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(value = AlfrescoTestRunner.class)
public class ReviewEngineeringDocumentWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {
	/**
	 * These fields are static because JUnit builds a new instance for each test method while the
	 * fixtures are created only once. Every name carries a millisecond timestamp, so repeated runs
	 * against the same repository do not collide.
	 */
	private static String siteManagerUser;
	private static String contractorTechUser;
	private static String companyUser;
	private static String companyDiscusserUser;
	private static String companyDiscusserUser2;

	private static String civilConstructionManagerUser;
	private static String civilContractorUser;

	/**
	 * The interface reviewer reaches a row only through the group held in
	 * interfaceReviewGroupNodeRef; the user itself is never associated with a row.
	 */
	private static String interfaceReviewerUser;
	private static String interfaceReviewerGroupName;
	private static String civilConstructionManagerGroup;

	private static SiteInfo contractorSite;
	private static SiteInfo projectSite;
	private static SiteInfo interfaceSite;
	private static SiteInfo civilSite;

	private static NodeRef civilConstructionManagerUserNodeRef;
	private static NodeRef civilContractorUserNodeRef;

	private static NodeRef companyUserNodeRef;
	private static NodeRef companyDiscusserNodeRef;
	private static NodeRef companyDiscusser2NodeRef;

	private static NodeRef civilConstructionManagerGroupNodeRef;
	private static NodeRef interfaceReviewGroupNodeRef;

	private static NodeRef interfaceReviewerUserNodeRef;

	private static NodeRef contractorTechUserNodeRef;
	private static NodeRef siteManagerUserNodeRef;

	/**
	 * Tracks, per test class, whether the fixture block in beforeClassSetup has already run.
	 */
	private static InitClassHelper initClassHelper = new InitClassHelper(ReviewEngineeringDocumentWorkflowIntegrationTest.class);

	@Before
	public void beforeClassSetup() {
		// Setup runs as admin so it can create sites, users and groups. The context is cleared at
		// the end, so each test must set its own current user before calling any service.
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		if (!initClassHelper.isClassInitialzed()) {
			projectSite = createSite("lyse-project",
			                         "projectSite" + System.currentTimeMillis(),
			                         SiteVisibility.PRIVATE,
			                         LyseProjectModel.TYPE_PROJECT,
			                         null);

			Assert.assertNotNull(projectSite);

			// The contractor site holds the engineering data list used by every test. Its members
			// get base site roles from setSiteMembership and their workflow roles from the role
			// groups below.
			contractorSite = createSite("epc-engineering-site",
			                            "firstSite" + System.currentTimeMillis(),
			                            SiteVisibility.PRIVATE,
			                            LyseProjectModel.TYPE_PROJECT,
			                            null);

			Assert.assertNotNull(contractorSite);

			siteManagerUser = "sitemanager" + System.currentTimeMillis();
			siteManagerUserNodeRef = createUser(siteManagerUser);

			contractorTechUser = "contractorTech" + System.currentTimeMillis();
			contractorTechUserNodeRef = createUser(contractorTechUser);

			companyUser = "company" + System.currentTimeMillis();
			companyUserNodeRef = createUser(companyUser);

			companyDiscusserUser = "companyDiscusser" + System.currentTimeMillis();
			companyDiscusserNodeRef = createUser(companyDiscusserUser);

			companyDiscusserUser2 = "companyDiscusser2" + System.currentTimeMillis();
			companyDiscusser2NodeRef = createUser(companyDiscusserUser2);

			setSiteMembership(contractorSite.getShortName(), siteManagerUser, "SiteManager");
			setSiteMembership(contractorSite.getShortName(), companyUser, "SiteContributor");
			setSiteMembership(contractorSite.getShortName(), companyDiscusserUser, "SiteContributor");
			setSiteMembership(contractorSite.getShortName(), companyDiscusserUser2, "SiteContributor");

			setSiteMembership(contractorSite.getShortName(), contractorTechUser, "SiteContributor");

			// getSiteRoleGroup returns the group behind a custom site role. companyUser becomes
			// the company representative, both discussers join the on-site company group, and
			// contractorTechUser joins the contractor tech group.
			String siteCompanyRepGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteCompanyRep");
			_authorityService.addAuthority(siteCompanyRepGroupShortName, companyUser);

			String siteCompanySiteGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteCompanyOnSite");
			_authorityService.addAuthority(siteCompanySiteGroupShortName, companyDiscusserUser);
			_authorityService.addAuthority(siteCompanySiteGroupShortName, companyDiscusserUser2);

			String siteContractorTechGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteContractorTech");
			_authorityService.addAuthority(siteContractorTechGroupShortName, contractorTechUser);

			interfaceSite = createSite("interface-site",
			                           "interfaceSite" + System.currentTimeMillis(),
			                           SiteVisibility.PRIVATE,
			                           LyseProjectModel.TYPE_PROJECT,
			                           null);

			Assert.assertNotNull(interfaceSite);

			// These three association types tie the contractor, interface and civil sites to one
			// project site; no other link between those sites is made here.
			_nodeService.createAssociation(projectSite.getNodeRef(),
			                               contractorSite.getNodeRef(),
			                               LyseProjectModel.ASSOC_SUB_PROJECT);

			_nodeService.createAssociation(projectSite.getNodeRef(),
			                               interfaceSite.getNodeRef(),
			                               LyseProjectModel.ASSOC_INTERFACE_PROJECT);

			interfaceReviewerUser = "interfaceReviewer" + System.currentTimeMillis();
			interfaceReviewerUserNodeRef = createUser(interfaceReviewerUser);

			interfaceReviewerGroupName = "interfaceReviewerGroup" + System.currentTimeMillis();
			// createAuthority returns the full authority name. That full name, not the short name
			// passed in, is used for the group membership, the node lookup and the site membership
			// below.
			String createAuthority = _authorityService.createAuthority(AuthorityType.GROUP, interfaceReviewerGroupName);

			_authorityService.addAuthority(createAuthority, interfaceReviewerUser);

			interfaceReviewGroupNodeRef = _authorityService.getAuthorityNodeRef(createAuthority);

			// The group, not the user, becomes a contributor of the interface site.
			setSiteMembership(interfaceSite.getShortName(), createAuthority, "SiteContributor");

			// This confirms that any task the reviewer later receives on a contractor-site row
			// cannot come from direct membership of the contractor site.
			Assert.assertFalse(_siteService.isMember(contractorSite.getShortName(),
			                                         interfaceReviewerUser));

			civilSite = createSite("civil-site",
			                       "civilSite" + System.currentTimeMillis(),
			                       SiteVisibility.PRIVATE,
			                       LyseProjectModel.TYPE_PROJECT,
			                       null);

			Assert.assertNotNull(civilSite);

			_nodeService.createAssociation(projectSite.getNodeRef(),
			                               civilSite.getNodeRef(),
			                               LyseProjectModel.ASSOC_CIVIL_PROJECT);

			civilConstructionManagerUser = "civilConstructionManager" + System.currentTimeMillis();
			civilConstructionManagerUserNodeRef = createUser(civilConstructionManagerUser);

			civilContractorUser = "civilContractorUser" + System.currentTimeMillis();
			civilContractorUserNodeRef = createUser(civilContractorUser);

			// Civil users are only put into civil-site role groups and never get
			// setSiteMembership; the asserts below confirm that neither is a member of the
			// contractor site.
			String siteContractorConstructionManagement = _siteService.getSiteRoleGroup(civilSite.getShortName(), "SiteContractorConstructionManagement");
			_authorityService.addAuthority(siteContractorConstructionManagement, civilConstructionManagerUser);

			String siteCivilContractorRepGroup = _siteService.getSiteRoleGroup(civilSite.getShortName(), "SiteContractorRep");
			_authorityService.addAuthority(siteCivilContractorRepGroup, civilContractorUser);

			Assert.assertFalse(_siteService.isMember(contractorSite.getShortName(), civilConstructionManagerUser));
			Assert.assertFalse(_siteService.isMember(contractorSite.getShortName(), civilContractorUser));

			initClassHelper.disableNotNeededInBeforeClass();
		}
		_authenticationComponent.clearCurrentSecurityContext();
	}

	/**
	 * Creates one row of TYPE_CDL_LIST in the given list and returns its node. The row starts in
	 * DRAFT review status with fixed titles, document type, number, revision A, and fixed revision
	 * and due dates; assertCompanyReviewTaskProperties later expects these values on the company
	 * review task. companyUser is always set as review responsible, while discussers and the
	 * interface reviewer group are added only when the flags ask for them.
	 */
	private NodeRef createCdl(NodeRef engList, boolean addCompanyDiscussers, boolean addInterfaceReviewers) {
		// The map is built outside the callback, so a retried attempt refills the same keys with
		// the same values rather than adding new ones.
		PropertyMap properties = new PropertyMap();
		// The arguments false, true request a read-write transaction that is always new. The row
		// is therefore committed before the caller starts a workflow on it.
		NodeRef engNodeRef = transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {
			@Override
			public NodeRef execute() throws Throwable {
				properties.put(LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.DRAFT.getValue());
				properties.put(LyseModel.PROP_TITLE1, "Lysebotn II Kraftverk");
				properties.put(LyseModel.PROP_TITLE4, "øversiktsplan");
				properties.put(LyseModel.PROP_CONTRACTORS_DOCUMENT_TYPE, "Technical Specification");
				properties.put(LyseModel.PROP_CONTRACTORS_DOCUMENT_NUMBER, "123");

				properties.put(LyseModel.PROP_CDL_REV_NUMBER, "A");
				properties.put(LyseModel.PROP_CDL_REV_DATE, new DateTime(2014, 9, 24, 11, 0, 0, 0).toDate());
				properties.put(LyseModel.PROP_CDL_DUE_DATE, new DateTime(2018, 2, 5, 11, 0, 0, 0).toDate());

				// A freshly generated GUID as the association name keeps sibling rows in the list
				// from sharing a name.
				NodeRef engNodeRef = _nodeService.createNode(engList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_CDL_LIST, properties).getChildRef();
				_nodeService.createAssociation(engNodeRef, companyUserNodeRef, LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEW_RESPONSIBLE);

				if (addCompanyDiscussers) {
					_nodeService.createAssociation(engNodeRef, companyDiscusserNodeRef, LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEWERS);
					_nodeService.createAssociation(engNodeRef, companyDiscusser2NodeRef, LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEWERS);
				}
				if (addInterfaceReviewers) {
					_nodeService.createAssociation(engNodeRef, interfaceReviewGroupNodeRef, LyseDatalistModel.ASSOC_CDL_INTERFACE_REVIEWERS);
				}
				return engNodeRef;
			}
		}, false, true);
		return engNodeRef;
	}

	/**
	 * Walks every row of the contractor site's engineering list and deletes each document linked
	 * to a row through ASSOC_CDL_DOCUMENT, removing ASPECT_CDL_RELATED from the document first.
	 * The rows themselves are left in place.
	 */
	private void deleteAllEngs() {
		NodeRef datalistContainer = _siteService.getContainer(contractorSite.getShortName(), "dataLists");
		NodeRef engList = projectService.getDataListByName(datalistContainer, "Engineerings Documents");

		List<ChildAssociationRef> childAssocs = _nodeService.getChildAssocs(engList);
		for (ChildAssociationRef engAssoc : childAssocs) {
			NodeRef engNodeRef = engAssoc.getChildRef();

			List<AssociationRef> targetAssocs = _nodeService.getTargetAssocs(engNodeRef, LyseModel.ASSOC_CDL_DOCUMENT);
			for (AssociationRef docAssoc : targetAssocs) {
				_nodeService.removeAspect(docAssoc.getTargetRef(), LyseModel.ASPECT_CDL_RELATED);
				deleteNode(docAssoc.getTargetRef());
			}
		}
	}

	/**
	 * Covers the full approval path: interface review, one discussion and company approval. The
	 * process then ends with the row APPROVED and its workflow id cleared.
	 */
	@Test
	public void testApprove() throws Exception {
		_authenticationComponent.setCurrentUser(contractorTechUser);
		NodeRef engNodeRef = createCdl(true, true);

		// The as-text copies of all three reviewer associations must already be set on the row
		// right after createCdl commits, before any workflow starts.
		Assert.assertNotNull(_nodeService.getProperty(engNodeRef, LyseDatalistModel.PROP_CDL_COMPANY_REVIEW_RESPONSIBLE_AS_TEXT));
		Assert.assertNotNull(_nodeService.getProperty(engNodeRef, LyseDatalistModel.PROP_CDL_COMPANY_REVIEWERS_AS_TEXT));
		Assert.assertNotNull(_nodeService.getProperty(engNodeRef, LyseDatalistModel.PROP_CDL_INTERFACE_REVIEWERS_AS_TEXT));

		// start returns the workflow instance id, and the row must store that same id until the
		// process ends.
		String workflowInstanceId = start(engNodeRef);

		String workflowId = (String) _nodeService.getProperty(engNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertEquals(workflowInstanceId, workflowId);

		assertInterfaceReviewTask();

		//reviewer accept comment
		_authenticationComponent.setCurrentUser(interfaceReviewerUser);
		List<WorkflowTask> tasks = workflowService.getAssignedTasks(interfaceReviewerUser, WorkflowTaskState.IN_PROGRESS);
		Assert.assertEquals(1, tasks.size());
		final WorkflowTask interfaceReviewerTask = tasks.get(0);

		// Each task is ended in its own new transaction, so the next task lookups run against
		// committed workflow state.
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
			@Override
			public Void execute() throws Throwable {
				workflowService.endTask(interfaceReviewerTask.getId(), null);
				return null;
			}
		}, false, true);

		// The comment is posted as interfaceReviewerUser, who is still the current user, with
		// EXTERNAL visibility and after that reviewer's task has ended.
		NodeRef comment = lyseCommentService.postComment(new PostCommentParameter(engNodeRef, null, "Comment from interface reviewer", CommentRestriction.EXTERNAL.toString(), null));
		Assert.assertNotNull(comment);

		// After the interface review, both discussers must each hold exactly one task.
		// assertDiscusserTasks leaves the second discusser as current user, so the next line
		// switches to the first.
		assertDiscusserTasks();

		//discusser comment

		_authenticationComponent.setCurrentUser(companyDiscusserUser);
		tasks = workflowService.getAssignedTasks(companyDiscusserUser, WorkflowTaskState.IN_PROGRESS);
		Assert.assertEquals(1, tasks.size());

		final WorkflowTask companyDiscusserTask = tasks.get(0);
		Assert.assertEquals("lysewf:engCompanyDiscussionUserTask", companyDiscusserTask.getName());

		Map<QName, Serializable> taskProperties = companyDiscusserTask.getProperties();

		// attachFile receives the task's property map, and that same map is then sent back with
		// updateTask, so the attachment reaches the task before it is ended.
		NodeRef attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		workflowService.updateTask(companyDiscusserTask.getId(), taskProperties, null, null);

		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
			@Override
			public Void execute() throws Throwable {
				workflowService.endTask(companyDiscusserTask.getId(), null);
				return null;
			}
		}, false, true);

		// Ending the discussion task must copy its attachment onto the row, which now holds
		// exactly this one attachment.
		Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(engNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		Assert.assertEquals(1, dlAttachments.size());
		Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

		//Company approval

		_authenticationComponent.setCurrentUser(companyUser);
		tasks = workflowService.getAssignedTasks(companyUser, WorkflowTaskState.IN_PROGRESS);
		Assert.assertEquals(1, tasks.size());

		WorkflowTask companyReviewTask = tasks.get(0);
		Assert.assertEquals("lysewf:engCompanyReviewUserTask", companyReviewTask.getName());

		// Besides checking the copied fields, this returns the task's property map, which the next
		// steps extend and pass to companyReview.
		taskProperties = assertCompanyReviewTaskProperties(engNodeRef, companyReviewTask);

		// While the company task is open, the row must be in COMPANY_REVIEW and its drawing status
		// must be UNDER_REVISION.
		Assert.assertEquals(LyseModel.CdlReviewStatus.COMPANY_REVIEW.getValue(), (String) _nodeService.getProperty(engNodeRef, LyseModel.PROP_CDL_REVIEW_STATUS));
		Assert.assertEquals(LyseModel.EngDrawingStatus.UNDER_REVISION.getValue(), (String) _nodeService.getProperty(engNodeRef, LyseModel.PROP_ENG_DRAWING_STATUS));

		attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		companyReview(companyReviewTask, LyseWorkflowModel.CompanyReviewOutcome.APPROVED.getValue(), null, taskProperties);

		dlAttachments = lyseNodeUtils.getTargetNodes(engNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		// The company reviewer's attachment is added next to the discusser's, giving two.
		Assert.assertEquals(2, dlAttachments.size());
		Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

		assertProcessEnded(workflowInstanceId);

		Assert.assertEquals(LyseModel.CdlReviewStatus.APPROVED.getValue(), (String) _nodeService.getProperty(engNodeRef, LyseModel.PROP_CDL_REVIEW_STATUS));

		workflowId = (String) _nodeService.getProperty(engNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertNull(workflowId);

		_authenticationComponent.setCurrentUser(contractorTechUser);
	}

	/**
	 * Covers the path without discussers: the company review task is assigned once the interface
	 * task exists, and approval ends the process. The test then starts a confirmRedlined workflow
	 * as the civil construction manager and expects the row to become REDLINED.
	 */
	@Test
	public void testApproveWithoutDiscussers() throws Exception {
		_authenticationComponent.setCurrentUser(contractorTechUser);
		NodeRef engNodeRef = createCdl(false, true);

		String workflowInstanceId = start(engNodeRef);

		String workflowId = (String) _nodeService.getProperty(engNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertEquals(workflowInstanceId, workflowId);

		assertInterfaceReviewTask();

		//Company approval
		_authenticationComponent.setCurrentUser(companyUser);
		List<WorkflowTask> tasks = workflowService.getAssignedTasks(companyUser, WorkflowTaskState.IN_PROGRESS);
		Assert.assertEquals(1, tasks.size());

		final WorkflowTask companyReviewTask = tasks.get(0);
		Assert.assertEquals("lysewf:engCompanyReviewUserTask", companyReviewTask.getName());

		Map<QName, Serializable> taskProperties = assertCompanyReviewTaskProperties(engNodeRef, companyReviewTask);

		NodeRef attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		companyReview(companyReviewTask, LyseWorkflowModel.CompanyReviewOutcome.APPROVED.getValue(), null, taskProperties);

		Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(engNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		Assert.assertEquals(1, dlAttachments.size());
		Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

		assertProcessEnded(workflowInstanceId);

		workflowId = (String) _nodeService.getProperty(engNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertNull(workflowId);

		Assert.assertEquals(LyseModel.CdlReviewStatus.APPROVED.getValue(), (String) _nodeService.getProperty(engNodeRef, LyseModel.PROP_CDL_REVIEW_STATUS));


		_authenticationComponent.setCurrentUser(civilConstructionManagerUser);

		// setConstructionPermissions runs as the civil construction manager, who is not a
		// contractor-site member. The arguments false, false request a read-write transaction that
		// joins an existing one if present.
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
			@Override
			public Void execute() throws Throwable {
				projectService.setConstructionPermissions(engNodeRef);
				return null;
			}
		}, false, false);

		startWorkflow(engNodeRef, "confirmRedlined");

		_authenticationComponent.setCurrentUser(contractorTechUser);

		// The redline confirmation is offered to contractorTechUser as a pooled task rather than
		// an assigned one, hence getPooledTasks.
		tasks = workflowService.getPooledTasks(contractorTechUser);
		Assert.assertEquals(1, tasks.size());

		final WorkflowTask confirmUploadRedlinedTask = tasks.get(0);
		Assert.assertEquals("lysewf:engConfirmRedlinedDrawingUserTask", confirmUploadRedlinedTask.getName());

		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
			@Override
			public Void execute() throws Throwable {
				workflowService.endTask(confirmUploadRedlinedTask.getId(), null);

				return null;
			}
		}, false, true);

		assertProcessEnded(workflowInstanceId);

		String engItemReviewStatus = (String) _nodeService.getProperty(engNodeRef, LyseModel.PROP_CDL_REVIEW_STATUS);
		Assert.assertEquals(LyseModel.CdlReviewStatus.REDLINED.getValue(), engItemReviewStatus);

		// List.get(0) throws if no as-built attachment exists, so the redline step must have
		// linked at least one to the row.
		List<AssociationRef> asBuiltAssocs = _nodeService.getTargetAssocs(engNodeRef, LyseModel.ASSOC_ENG_AS_BUILT_ATTACHMENT);
		NodeRef asBuiltNodeRef = asBuiltAssocs.get(0).getTargetRef();

		// The third argument, true, makes the writer update the node's content property once the
		// content is written.
		ContentWriter writer = _contentService.getWriter(asBuiltNodeRef, ContentModel.PROP_CONTENT, true);

		// The test document comes from the test classpath. When it is absent, or available()
		// reports zero bytes, the as-built node gets empty content instead.
		InputStream content = Thread.currentThread().getContextClassLoader().getResourceAsStream("testdokument.odt");
		try {
			if (content != null && content.available() > 0) {
				writer.putContent(content);
			} else {
				writer.putContent("");
			}
		} catch (Exception ex) {
			// Checked exceptions from putContent are rethrown unchecked so the test fails.
			// closeQuietly also accepts a null stream.
			throw new RuntimeException(ex);
		} finally {
			IOUtils.closeQuietly(content);
		}

		String reviewStatus = (String) _nodeService.getProperty(engNodeRef, LyseModel.PROP_CDL_REVIEW_STATUS);
	}

	/**
	 * Sets the outcome passed in string on the company review task and adds the final comment only
	 * when one is given. It then saves the properties and ends the task in a new transaction.
	 */
	private void companyReview(final WorkflowTask companyReviewTask, String string, String reviewFinalComment, Map<QName, Serializable> taskProperties) {
		taskProperties.put(LyseWorkflowModel.PROP_ENG_COMPANY_REVIEW_USERTASK_OUTCOME, string);
		if (reviewFinalComment != null) {
			taskProperties.put(WorkflowModel.PROP_COMMENT, reviewFinalComment);
		}
		// The update comes before endTask, so the outcome and comment are already on the task when
		// it completes.
		workflowService.updateTask(companyReviewTask.getId(), taskProperties, null, null);

		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
			@Override
			public Void execute() throws Throwable {
				workflowService.endTask(companyReviewTask.getId(), null);

				return null;
			}
		}, false, true);
	}

	/**
	 * Checks that the row's fields were copied onto the company review task, with status
	 * COMPANY_REVIEW, and returns the task's property map for reuse.
	 */
	private Map<QName, Serializable> assertCompanyReviewTaskProperties(NodeRef engNodeRef, WorkflowTask companyReviewTask) {
		Map<QName, Serializable> taskProperties = companyReviewTask.getProperties();
		Assert.assertEquals(LyseModel.CdlReviewStatus.COMPANY_REVIEW.getValue(), taskProperties.get(LyseModel.PROP_CDL_REVIEW_STATUS));

		Assert.assertEquals("Lysebotn II Kraftverk", taskProperties.get(LyseModel.PROP_TITLE1));
		Assert.assertEquals("øversiktsplan", taskProperties.get(LyseModel.PROP_TITLE4));
		Assert.assertEquals("Technical Specification", taskProperties.get(LyseModel.PROP_CONTRACTORS_DOCUMENT_TYPE));
		Assert.assertEquals("123", taskProperties.get(LyseModel.PROP_CONTRACTORS_DOCUMENT_NUMBER));

		Assert.assertEquals(new DateTime(2014, 9, 24, 11, 0, 0, 0).toDate(), taskProperties.get(LyseModel.PROP_CDL_REV_DATE));
		Assert.assertEquals("A", taskProperties.get(LyseModel.PROP_CDL_REV_NUMBER));

		// The row's PROP_CDL_REVIEW_DUE_DATE, not the PROP_CDL_DUE_DATE set in createCdl, must
		// equal the start of today plus 14 days. For a run at any hour on day D,
		// withTimeAtStartOfDay gives D at 00:00 and plusDays(14) gives D+14 at 00:00. The expected
		// value is computed when this method runs, so it matches only if the due date was set on
		// the same calendar day.
		final DateTime midnight = new DateTime().withTimeAtStartOfDay();
		Date thisMidnight = midnight.plusDays(14).toDate();

		Date dueDate = (Date) _nodeService.getProperty(engNodeRef, LyseModel.PROP_CDL_REVIEW_DUE_DATE);
		Assert.assertEquals(thisMidnight, dueDate);
		return taskProperties;
	}

	/**
	 * Each discusser must hold exactly one in-progress task; the method leaves
	 * companyDiscusserUser2 as the current user.
	 */
	private void assertDiscusserTasks() {
		_authenticationComponent.setCurrentUser(companyDiscusserUser);
		List<WorkflowTask> discusser1tasks = workflowService.getAssignedTasks(companyDiscusserUser, WorkflowTaskState.IN_PROGRESS);
		Assert.assertEquals(1, discusser1tasks.size());

		_authenticationComponent.setCurrentUser(companyDiscusserUser2);
		List<WorkflowTask> discusser2tasks = workflowService.getAssignedTasks(companyDiscusserUser2, WorkflowTaskState.IN_PROGRESS);
		Assert.assertEquals(1, discusser2tasks.size());
	}

	/**
	 * Leaves interfaceReviewerUser as the current user, so callers switch users afterwards as
	 * needed.
	 */
	private void assertInterfaceReviewTask() {
		_authenticationComponent.setCurrentUser(interfaceReviewerUser);
		List<WorkflowTask> interfaceReviewerTask = workflowService.getAssignedTasks(interfaceReviewerUser, WorkflowTaskState.IN_PROGRESS);
		Assert.assertEquals(1, interfaceReviewerTask.size());
	}

	/**
	 * Fails at once if the contractor site has lost its dataLists container. Otherwise it looks up
	 * the list named "Engineerings Documents" and creates the row there.
	 */
	private NodeRef createCdl(boolean addCompanyDiscussers, boolean addInterfaceReviewers) {
		if (!_siteService.hasContainer(contractorSite.getShortName(), "dataLists")) {
			Assert.fail("Datalist container gone missing!");
		}
		NodeRef datalistContainer = _siteService.getContainer(contractorSite.getShortName(), "dataLists");
		NodeRef engList = projectService.getDataListByName(datalistContainer, "Engineerings Documents");
		NodeRef engNodeRef = createCdl(engList, addCompanyDiscussers, addInterfaceReviewers);
		return engNodeRef;
	}

	/**
	 * Starts the review workflow on the row in a new read-write transaction and returns the
	 * instance id it reports.
	 */
	private String start(final NodeRef engNodeRef) {
		return transactionHelper.doInTransaction(new RetryingTransactionCallback<String>() {
			@Override
			public String execute() throws Throwable {
				return lyseWorkflowService.startWorkflow(engNodeRef);
			}
		}, false, true);
	}

	/**
	 * Covers rejection: the company review task is open right after start and the rejection
	 * carries a comment. contractorTechUser then confirms the outcome from the pool, and the
	 * process ends with the row REJECTED.
	 */
	@Test
	public void testReject() throws Exception {
		_authenticationComponent.setCurrentUser(contractorTechUser);
		NodeRef engNodeRef = createCdl(true, true);
		String workflowInstanceId = start(engNodeRef);

		_authenticationComponent.setCurrentUser(companyUser);

		String workflowId = (String) _nodeService.getProperty(engNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertEquals(workflowInstanceId, workflowId);

		//Company review
		List<WorkflowTask> tasks = workflowService.getAssignedTasks(companyUser, WorkflowTaskState.IN_PROGRESS);
		Assert.assertEquals(1, tasks.size());

		final WorkflowTask companyReviewTask = tasks.get(0);
		Map<QName, Serializable> taskProperties = assertCompanyReviewTaskProperties(engNodeRef, companyReviewTask);

		companyReview(companyReviewTask, LyseWorkflowModel.EngCompanyReviewOutcome.REJECTED.getValue(), "This is a rejection comment", taskProperties);

		_authenticationComponent.setCurrentUser(contractorTechUser);

		// After a rejection, the next step is a pooled confirmation task for contractorTechUser.
		tasks = workflowService.getPooledTasks(contractorTechUser);
		Assert.assertEquals(1, tasks.size());

		final WorkflowTask confirmOutcomeUserTask = tasks.get(0);

		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
			@Override
			public Void execute() throws Throwable {
				workflowService.endTask(confirmOutcomeUserTask.getId(), null);

				return null;
			}
		}, false, true);

		assertProcessEnded(workflowInstanceId);

		String engItemReviewStatus = (String) _nodeService.getProperty(engNodeRef, LyseModel.PROP_CDL_REVIEW_STATUS);
		Assert.assertEquals(LyseModel.CdlReviewStatus.REJECTED.getValue(), engItemReviewStatus);

		// Reads the first comment in a page of at most ten; the rejection comment must be the
		// first one returned.
		PagingRequest pagingRequest = new PagingRequest(10);
		PagingResults<NodeRef> comments = commentService.listComments(engNodeRef, pagingRequest);
		List<NodeRef> page = comments.getPage();
		NodeRef commentRef = page.get(0);

		ContentReader reader = _contentService.getReader(commentRef, ContentModel.PROP_CONTENT);
		String comment = reader.getContentString();

		// The stored comment is prefixed with revision A from createCdl and the step name, and its
		// text is wrapped in a paragraph. Its visibility is ENGINEERING, even though companyReview
		// passes no restriction.
		Assert.assertEquals("(Rev. A, Company Review, Decision): <p>This is a rejection comment</p>", comment);
		Assert.assertEquals(CommentRestriction.ENGINEERING.toString(), (String) _nodeService.getProperty(commentRef, LyseModel.PROP_COMMENT_VISIBILITY));

		workflowId = (String) _nodeService.getProperty(engNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertNull(workflowId);

		_authenticationComponent.setCurrentUser(contractorTechUser);
	}

	/**
	 * Covers approval with comments, started by companyUser. A discusser, the company approval and
	 * the final confirmation by contractorTechUser each add one attachment to the row, giving one,
	 * two and then three.
	 */
	@Test
	public void testApproveWithComment() throws Exception {
		_authenticationComponent.setCurrentUser(companyUser);
		NodeRef engNodeRef = createCdl(true, true);

		String workflowInstanceId = start(engNodeRef);

		String workflowId = (String) _nodeService.getProperty(engNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertEquals(workflowInstanceId, workflowId);

		assertDiscusserTasks();

		//discusser comment
		_authenticationComponent.setCurrentUser(companyDiscusserUser);
		List<WorkflowTask> tasks = workflowService.getAssignedTasks(companyDiscusserUser, WorkflowTaskState.IN_PROGRESS);
		Assert.assertEquals(1, tasks.size());

		final WorkflowTask companyDiscusserTask = tasks.get(0);
		Assert.assertEquals("lysewf:engCompanyDiscussionUserTask", companyDiscusserTask.getName());

		Map<QName, Serializable> taskProperties = companyDiscusserTask.getProperties();

		NodeRef attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		workflowService.updateTask(companyDiscusserTask.getId(), taskProperties, null, null);

		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
			@Override
			public Void execute() throws Throwable {
				workflowService.endTask(companyDiscusserTask.getId(), null);
				return null;
			}
		}, false, true);

		Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(engNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		Assert.assertEquals(1, dlAttachments.size());
		Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

		//Company approval

		_authenticationComponent.setCurrentUser(companyUser);
		tasks = workflowService.getAssignedTasks(companyUser, WorkflowTaskState.IN_PROGRESS);
		Assert.assertEquals(1, tasks.size());

		final WorkflowTask companyReviewTask = tasks.get(0);
		taskProperties = assertCompanyReviewTaskProperties(engNodeRef, companyReviewTask);

		attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		companyReview(companyReviewTask, LyseWorkflowModel.EngCompanyReviewOutcome.APPROVED_WITH_COMMENTS.getValue(), "This is an approval comment", taskProperties);

		dlAttachments = lyseNodeUtils.getTargetNodes(engNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		Assert.assertEquals(2, dlAttachments.size());
		Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

		//Contractor tech finalizing outcome as approved with comments
		_authenticationComponent.setCurrentUser(contractorTechUser);

		tasks = workflowService.getPooledTasks(contractorTechUser);
		Assert.assertEquals(1, tasks.size());

		WorkflowTask confirmOutcomeUserTask = tasks.get(0);
		Assert.assertEquals("lysewf:engConfirmOutcomeUserTask", confirmOutcomeUserTask.getName());

		taskProperties = confirmOutcomeUserTask.getProperties();
		attachment = attachFile(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		// updateTask returns the refreshed task, which replaces the earlier reference before the
		// task is ended.
		confirmOutcomeUserTask = workflowService.updateTask(confirmOutcomeUserTask.getId(), taskProperties, null, null);

		// The anonymous callback can capture only an effectively final variable, and
		// confirmOutcomeUserTask was reassigned, hence this copy.
		final WorkflowTask finalConfirmOutcomeUserTask = confirmOutcomeUserTask;
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
			@Override
			public Void execute() throws Throwable {
				workflowService.endTask(finalConfirmOutcomeUserTask.getId(), null);
				return null;
			}
		}, false, true);

		dlAttachments = lyseNodeUtils.getTargetNodes(engNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		Assert.assertEquals(3, dlAttachments.size());
		Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));

		_authenticationComponent.setCurrentUser(contractorTechUser);

		assertProcessEnded(workflowInstanceId);

		workflowId = (String) _nodeService.getProperty(engNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		Assert.assertNull(workflowId);

		Assert.assertEquals(LyseModel.CdlReviewStatus.APPROVED_WITH_COMMENTS.getValue(), (String) _nodeService.getProperty(engNodeRef, LyseModel.PROP_CDL_REVIEW_STATUS));

		_authenticationComponent.setCurrentUser(contractorTechUser);
	}
}
