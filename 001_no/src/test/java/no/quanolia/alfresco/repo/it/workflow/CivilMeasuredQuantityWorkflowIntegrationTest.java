/*
 * Integration test that drives one civil measured-quantity data list item through its whole
 * workflow and checks the item after every step. It runs against a live repository through the
 * Alfresco test runner's remote endpoint. setup creates a company rep and a contractor rep and
 * puts them in site role groups, which decide whose pooled task list each step lands in. The
 * single test passes through these rounds: start, approval, return, correction, approval, a
 * manually signalled new-version step, then start and approval with the complete flag set. After
 * each step it checks the item's status, version label, bill values, attachments and comments.
 * Private helpers post and collect comments, compare task properties with item properties, and
 * create the item with a fixed set of initial values inside a transaction.
 */
package no.quanolia.alfresco.repo.it.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;
import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.it.InitClassHelper;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseModel.CivilMQStatus;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.CivilMeasuredQuantityForApprovalUserTaskOutcome;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.CivilMeasuredQuantityForCorrectionUserTaskOutcome;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel.CivilMeasuredQuantityStartWFUserTaskOutcome;
import no.quanolia.alfresco.repo.service.PostCommentParameter;

import org.activiti.engine.runtime.Execution;
import org.alfresco.model.ContentModel;
import org.alfresco.model.ForumModel;
import org.alfresco.query.PagingRequest;
import org.alfresco.query.PagingResults;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Test the flow of the CivilMeasuredQuantityWorkflow 
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class CivilMeasuredQuantityWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {

	private static final String WORKFLOW_NAME = "activiti$lyseCivilMeasuredQuantity";

	/**
	 * Static so that the site, created once per class in setup, is shared by every test method and
	 * not rebuilt for each one.
	 */
	private static SiteInfo site;
	
	/**
	 * User names are rebuilt with a timestamp suffix before every test, and cleanUp and
	 * cleanUserAndSite delete by these same names.
	 */
	private String companyRepUser;
	private String contractorRepUser;
	
	private NodeRef contractorRepUserNodeRef;
	private NodeRef companyGroupNodeRef;
	private NodeRef contractorGroupNodeRef;

	/**
	 * Tracks whether class-level setup has already run, so the site branch in setup executes only
	 * on the first test method.
	 */
	private static final InitClassHelper initClassHelper = new InitClassHelper(CivilMeasuredQuantityWorkflowIntegrationTest.class);

	@Before
	public void setup() {
		// Setup runs as admin because creating a site, users, groups and site memberships needs
		// those rights; the test later switches user itself.
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		// On the first call only, this creates a private project-type site with a timestamped
		// name, then marks class init as done through the helper.
		if (!initClassHelper.isClassInitialzed()) {
			site = createSite("civil-site", "civilSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
			assertNotNull(site);
			
			initClassHelper.disableNotNeededInBeforeClass();
		}

		// The timestamp suffix keeps user and group names unique across test methods and repeated
		// runs against the same repository.
		companyRepUser = "companyRepUser" + System.currentTimeMillis();
		createUser(companyRepUser);
		contractorRepUser = "contractorUser" + System.currentTimeMillis();
		contractorRepUserNodeRef = createUser(contractorRepUser);
		
		
		// Each rep goes into a fresh group of its own, and the group node refs are kept in fields.
		String contractorGroup = _authorityService.createAuthority(AuthorityType.GROUP, "contractorGroup" + System.currentTimeMillis());
		assertNotNull(contractorGroup);
		_authorityService.addAuthority(contractorGroup, contractorRepUser);
		contractorGroupNodeRef = _authorityService.getAuthorityNodeRef(contractorGroup);
		
		String companyGroup = _authorityService.createAuthority(AuthorityType.GROUP, "companyGroup" + System.currentTimeMillis());
		assertNotNull(companyGroup);
		_authorityService.addAuthority(companyGroup, companyRepUser);
		companyGroupNodeRef = _authorityService.getAuthorityNodeRef(companyGroup);
		
		// The site role groups decide which pooled tasks each user sees. The test expects start
		// and correction tasks for the contractor rep (SiteContractorRep,
		// SiteContractorConstructionManagement) and approval tasks for the company rep
		// (SiteCompanyRep). SiteContributor membership gives both users access to the site.
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorRep"), contractorRepUser);
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorConstructionManagement"), contractorRepUser);
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyRep"), companyRepUser);
		setSiteMembership(site.getShortName(), companyRepUser, "SiteContributor");
		setSiteMembership(site.getShortName(), contractorRepUser, "SiteContributor");
	}

	@Override
	protected void cleanUp() {
		// Removes the two per-test users by the names setup generated.
		deleteUser(companyRepUser);
		deleteUser(contractorRepUser);
	}

	@Override
	protected void cleanUserAndSite() {
		// Delete authentication for users
		if (_authenticationService.authenticationExists(companyRepUser)) {
			getServiceRegistry().getAuthenticationService().deleteAuthentication(companyRepUser);
		}
		if (_authenticationService.authenticationExists(contractorRepUser)) {
			getServiceRegistry().getAuthenticationService().deleteAuthentication(contractorRepUser);
		}
	}

	@Test
	public void testCivilMeasuredQuantity() {
		// The company rep creates the item, which starts at version 1.0. Starting the workflow
		// must raise it to 1.1 and store the engine's instance id on the item's workflow id
		// property.
		_authenticationComponent.setCurrentUser(companyRepUser);
		NodeRef civilMeasuredQuantityItem = createCivilMeasuredQuantity();
		assertVersionLabel(civilMeasuredQuantityItem, "1.0");
		String workflowInstanceId = startWorkflowId(civilMeasuredQuantityItem);
		assertVersionLabel(civilMeasuredQuantityItem, "1.1");
		String workflowId = (String) _nodeService.getProperty(civilMeasuredQuantityItem, LyseDatalistModel.PROP_WORKFLOW_ID);
		assertEquals(workflowInstanceId, workflowId);

		// Pooled tasks are read as the user who owns them. Each step checks that exactly one task
		// went to the expected user and none to the other.
		_authenticationComponent.setCurrentUser(contractorRepUser);
		List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorRepUser);
		List<WorkflowTask> noTasks = workflowService.getPooledTasks(companyRepUser);
		WorkflowTask startWF = tasks.get(0);
		Map<QName, Serializable> taskProperties = startWF.getProperties();
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());
		assertEquals("lysewf:civilMeasuredQuantityStartWFUserTask", startWF.getName());
		// Once started, the item's status must be FOR_ACTION. The start task must mirror the
		// item's properties, but without a bill number.
		assertEquals(CivilMQStatus.FOR_ACTION.getValue(), _nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_STATUS));
		assertTaskProperties(civilMeasuredQuantityItem, startWF, taskProperties);
		assertEquals(null, taskProperties.get(LyseModel.PROP_CIVIL_MQ_BILL_NUMBER));
		
		List<AssociationRef> datalistAttachment = _nodeService.getTargetAssocs(civilMeasuredQuantityItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
		assertNotNull(datalistAttachment);
		// The attachment created together with the item in createCivilMeasuredQuantityItem is why
		// this list is already non-empty before any task adds one.
		assertFalse(datalistAttachment.isEmpty());
		
		// Test the values
		Date date = new Date();
		// Bill date and quantity are written into the start task's property map. After the
		// transition the item must carry them (date equal, quantity 20).
		startWF.getProperties().put(LyseModel.PROP_CIVIL_MQ_BILL_DATE, date);
		startWF.getProperties().put(LyseModel.PROP_CIVIL_MQ_BILL_QUANTITY, 20);
		
		// Test attachments
		attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseDatalistModel.ASSOC_ATTACHMENTS);
		// The returned node is kept so the test can later check that it is the item's single MQ
		// document and that it carries and then loses the undeletable aspect.
		NodeRef newMQDocument = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseModel.ASSOC_CIVIL_MQ_DOCUMENT);
		NodeRef comment = postComment(civilMeasuredQuantityItem, "Funny comment");
		assertNotNull(comment);
		// Posting a comment is expected to raise the minor version, from 1.1 to 1.2.
		assertVersionLabel(civilMeasuredQuantityItem, "1.2");
		
		// Choosing FOR_APPROVAL on the start task must raise the version to 1.3, set the status to
		// FOR_APPROVAL and move the task to the company rep's pool.
		transitionWithOutcome(
				startWF,
				LyseWorkflowModel.PROP_CIVIL_MEASURED_QUANTITY_START_WF_TASK_OUTCOME,
				CivilMeasuredQuantityStartWFUserTaskOutcome.FOR_APPROVAL.getValue());
		assertVersionLabel(civilMeasuredQuantityItem, "1.3");
		
		_authenticationComponent.setCurrentUser(companyRepUser);
		tasks = workflowService.getPooledTasks(companyRepUser);
		noTasks = workflowService.getPooledTasks(contractorRepUser);
		WorkflowTask forApproval = tasks.get(0);
		taskProperties = forApproval.getProperties();
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());
		assertEquals("lysewf:civilMeasuredQuantityForApprovalUserTask", forApproval.getName());
		assertEquals(CivilMQStatus.FOR_APPROVAL.getValue(), (String) _nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_STATUS));
		assertTaskProperties(civilMeasuredQuantityItem, forApproval, taskProperties);
		// No bill number has been entered yet, so the item still has none after the first
		// submission.
		assertEquals(null, _nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_BILL_NUMBER));
		assertEquals(_nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_BILL_DATE), date);
		// The quantity is parsed through its string form so the check holds whether it is stored
		// as an integer or a floating type. The tolerance is 1e-15.
		assertEquals(Double.parseDouble(_nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_BILL_QUANTITY).toString()), 20, 0.000000000000001);
		datalistAttachment = _nodeService.getTargetAssocs(civilMeasuredQuantityItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
		assertNotNull(datalistAttachment);
		assertFalse(datalistAttachment.isEmpty());
		// Exactly one datalist attachment is expected here even though the start task attached
		// another file.
		assertEquals(1, datalistAttachment.size());
		List<AssociationRef> mqDocumentAttachments= _nodeService.getTargetAssocs(civilMeasuredQuantityItem, LyseModel.ASSOC_CIVIL_MQ_DOCUMENT);
		assertNotNull(mqDocumentAttachments);
		assertFalse(mqDocumentAttachments.isEmpty());
		assertEquals(1, mqDocumentAttachments.size());
		assertTrue(mqDocumentAttachments.get(0).getTargetRef().equals(newMQDocument));
		
		// A file is attached during the approval task as well. After the return below, the item
		// must still show exactly one datalist attachment.
		attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseDatalistModel.ASSOC_ATTACHMENTS);
		
		//Confirm the undeletable aspect
		assertTrue(_nodeService.hasAspect(newMQDocument, ContentModel.ASPECT_UNDELETABLE));
		
		// A RETURNED outcome must remove the undeletable aspect from the MQ document, raise the
		// version to 1.4, set the status to RETURNED and put a correction task in the contractor
		// rep's pool.
		transitionWithOutcome(
				forApproval,
				LyseWorkflowModel.PROP_CIVIL_MEASURED_QUANTITY_FOR_APROVAL_TASK_OUTCOME,
				CivilMeasuredQuantityForApprovalUserTaskOutcome.RETURNED.getValue());
		
		//Confirm the non-undeletable aspect
		assertFalse(_nodeService.hasAspect(newMQDocument, ContentModel.ASPECT_UNDELETABLE));
		
		assertVersionLabel(civilMeasuredQuantityItem, "1.4");
		
		_authenticationComponent.setCurrentUser(contractorRepUser);
		tasks = workflowService.getPooledTasks(contractorRepUser);
		noTasks = workflowService.getPooledTasks(companyRepUser);
		WorkflowTask forCorrection = tasks.get(0);
		taskProperties = forCorrection.getProperties();
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());
		assertEquals("lysewf:civilMeasuredQuantityForCorrectionUserTask", forCorrection.getName());
		assertEquals(CivilMQStatus.RETURNED.getValue(), (String) _nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_STATUS));
		assertTaskProperties(civilMeasuredQuantityItem, forCorrection, taskProperties);
		datalistAttachment = _nodeService.getTargetAssocs(civilMeasuredQuantityItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
		assertNotNull(datalistAttachment);
		assertFalse(datalistAttachment.isEmpty());
		assertEquals(1, datalistAttachment.size());
		
		// Test the values
		Date date2 = new Date();
		// Bill number "03" is entered in the correction task. It must still be on the item in the
		// next approval round and after the new-version step.
		forCorrection.getProperties().put(LyseModel.PROP_CIVIL_MQ_BILL_NUMBER, "03");
		forCorrection.getProperties().put(LyseModel.PROP_CIVIL_MQ_BILL_DATE, date2);
		forCorrection.getProperties().put(LyseModel.PROP_CIVIL_MQ_BILL_QUANTITY, 30);
		
		// Test attachments
		attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseDatalistModel.ASSOC_ATTACHMENTS);
		NodeRef newMQDocument1 = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseModel.ASSOC_CIVIL_MQ_DOCUMENT);
		
		// Editing task properties and attaching files in the correction task must not create a
		// version, so the label stays 1.4 until the transition.
		assertVersionLabel(civilMeasuredQuantityItem, "1.4");

		transitionWithOutcome(forCorrection, LyseWorkflowModel.PROP_CIVIL_MEASURED_QUANTITY_FOR_CORRECTION_TASK_OUTCOME,
				CivilMeasuredQuantityForCorrectionUserTaskOutcome.FOR_APPROVAL.getValue());
		// Resubmitting from correction must raise the major version (1.4 to 2.0) and set the
		// status to FOR_APPROVAL2, which sets this round apart from the first approval.
		assertVersionLabel(civilMeasuredQuantityItem, "2.0");

		_authenticationComponent.setCurrentUser(companyRepUser);
		tasks = workflowService.getPooledTasks(companyRepUser);
		noTasks = workflowService.getPooledTasks(contractorRepUser);
		WorkflowTask forApproval2 = tasks.get(0);
		taskProperties = forApproval2.getProperties();
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());
		assertEquals("lysewf:civilMeasuredQuantityForApprovalUserTask", forApproval2.getName());
		assertEquals(CivilMQStatus.FOR_APPROVAL2.getValue(), (String) _nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_STATUS));
		assertTaskProperties(civilMeasuredQuantityItem, forApproval2, taskProperties);
		assertEquals("03", _nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_BILL_NUMBER));
		assertEquals(_nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_BILL_DATE), date2);
		assertEquals(Double.parseDouble(_nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_BILL_QUANTITY).toString()), 30, 0.000000000000001);
		datalistAttachment = _nodeService.getTargetAssocs(civilMeasuredQuantityItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
		assertNotNull(datalistAttachment);
		assertFalse(datalistAttachment.isEmpty());
		assertEquals(1, datalistAttachment.size());
		mqDocumentAttachments= _nodeService.getTargetAssocs(civilMeasuredQuantityItem, LyseModel.ASSOC_CIVIL_MQ_DOCUMENT);
		assertNotNull(mqDocumentAttachments);
		assertFalse(mqDocumentAttachments.isEmpty());
		assertEquals(1, mqDocumentAttachments.size());
		// The MQ document chosen in the correction task must replace the earlier one, so the
		// single target is now newMQDocument1.
		assertEquals(newMQDocument1, mqDocumentAttachments.get(0).getTargetRef());
		
		NodeRef comment3 = postComment(civilMeasuredQuantityItem, "Funny comment3");
		assertNotNull(comment3);
		// Here a comment is expected to raise the major version, 2.0 to 3.0, unlike the minor step
		// after the first comment.
		assertVersionLabel(civilMeasuredQuantityItem, "3.0");
		// Approval must leave a 3.1 version in the history with status APPROVED. The loop below
		// scans every version for that label and checks the stored status, read by the property's
		// prefixed name.
		transitionWithOutcome(forApproval2, LyseWorkflowModel.PROP_CIVIL_MEASURED_QUANTITY_FOR_APROVAL_TASK_OUTCOME,
				CivilMeasuredQuantityForApprovalUserTaskOutcome.APPROVED.getValue());
		Collection<Version> versionHistory = versionService.getVersionHistory(civilMeasuredQuantityItem).getAllVersions();
		
		Boolean specialVersion = false;
		Boolean specialStatus = false;
		for (Version version : versionHistory) {
			if (version.getVersionLabel().equals("3.1")) {
				specialVersion = true;
				if (version.getVersionProperty(LyseModel.PROP_CIVIL_MQ_STATUS.toPrefixString()).equals(CivilMQStatus.APPROVED.getValue())) {
					specialStatus = true; 
				}
			}
		}
		assertTrue(specialVersion);
		assertTrue(specialStatus);

		// After approval the process is expected to wait at the activity startNewVersionTask. The
		// stored workflow id starts with "activiti$", nine characters, so substring(9) leaves the
		// engine's own process instance id for the query. Signalling that execution resumes the
		// process.
		Execution execution = runtimeService.createExecutionQuery().processInstanceId(workflowId.substring(9)).activityId("startNewVersionTask").singleResult();
		assertNotNull(execution);
		runtimeService.signal(execution.getId());

		// The new-version step must leave version 4.0 and status NOT_COMPLETED. It must keep bill
		// number "03", clear bill date and quantity, and set the accumulated quantity to 30, the
		// quantity approved in the first round. It must also remove the MQ document link while
		// keeping the datalist attachment.
		assertVersionLabel(civilMeasuredQuantityItem, "4.0");
		assertEquals(CivilMQStatus.NOT_COMPLETED.getValue(), _nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_STATUS));

		
		_authenticationComponent.setCurrentUser(contractorRepUser);
		tasks = workflowService.getPooledTasks(contractorRepUser);
		noTasks = workflowService.getPooledTasks(companyRepUser);
		WorkflowTask startWF2 = tasks.get(0);
		taskProperties = startWF2.getProperties();
		datalistAttachment = _nodeService.getTargetAssocs(civilMeasuredQuantityItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
		mqDocumentAttachments= _nodeService.getTargetAssocs(civilMeasuredQuantityItem, LyseModel.ASSOC_CIVIL_MQ_DOCUMENT);
		List<ChildAssociationRef> comments = getTheComments(civilMeasuredQuantityItem);
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());
		assertEquals("lysewf:civilMeasuredQuantityStartWFUserTask", startWF2.getName());
		assertEquals(CivilMQStatus.NOT_COMPLETED.getValue(), (String) _nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_STATUS));
		assertEquals("03", _nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_BILL_NUMBER));
		assertEquals(null, _nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_BILL_DATE));		
		assertNull(_nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_BILL_QUANTITY));
		assertEquals(Double.valueOf(30), _nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_ACCUMULATED_QUANTITY));
		assertFalse(datalistAttachment.isEmpty());
		assertTrue(mqDocumentAttachments.isEmpty());
		assertFalse(comments.contains(comment));
		assertFalse(comments.contains(comment3));
		
		// Test the values
		Date date3 = new Date();
		// Setting the complete flag to true marks this as the last round. After its approval the
		// process must end, not wait for a new version.
		startWF2.getProperties().put(LyseModel.PROP_CIVIL_MQ_BILL_DATE, date3);
		startWF2.getProperties().put(LyseModel.PROP_CIVIL_MQ_BILL_QUANTITY, 100);
		startWF2.getProperties().put(LyseModel.PROP_CIVIL_MQ_COMPLETE, true);

		// Test attachments
		attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseDatalistModel.ASSOC_ATTACHMENTS);
		NodeRef newMQDocument2 = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseModel.ASSOC_CIVIL_MQ_DOCUMENT);
		NodeRef comment4 = postComment(civilMeasuredQuantityItem, "Funny comment4");
		assertNotNull(comment4);
		// A comment in the new round is expected to raise the major version, 4.0 to 5.0, and
		// submitting afterwards raises it to 5.1.
		assertVersionLabel(civilMeasuredQuantityItem, "5.0");

		transitionWithOutcome(
				startWF2,
				LyseWorkflowModel.PROP_CIVIL_MEASURED_QUANTITY_START_WF_TASK_OUTCOME,
				CivilMeasuredQuantityStartWFUserTaskOutcome.FOR_APPROVAL.getValue());
		assertVersionLabel(civilMeasuredQuantityItem, "5.1");

		_authenticationComponent.setCurrentUser(companyRepUser);
		tasks = workflowService.getPooledTasks(companyRepUser);
		noTasks = workflowService.getPooledTasks(contractorRepUser);
		WorkflowTask forApproval3 = tasks.get(0);
		taskProperties = forApproval3.getProperties();
		assertEquals(1, tasks.size());
		assertEquals(0, noTasks.size());
		assertEquals("lysewf:civilMeasuredQuantityForApprovalUserTask", forApproval3.getName());
		assertEquals(CivilMQStatus.FOR_APPROVAL.getValue(), (String) _nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_STATUS));
		assertTaskProperties(civilMeasuredQuantityItem, forApproval3, taskProperties);
		// The item must show bill number "04" in this round, one past the "03" entered earlier,
		// even though this round's task set no bill number.
		assertEquals("04", _nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_BILL_NUMBER));
		assertEquals(_nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_BILL_DATE), date3);
		assertEquals(_nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_COMPLETE), Boolean.valueOf(true));
		assertEquals(Double.parseDouble(_nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_BILL_QUANTITY).toString()), 100, 0.000000000000001);
		datalistAttachment = _nodeService.getTargetAssocs(civilMeasuredQuantityItem, LyseDatalistModel.ASSOC_ATTACHMENTS);
		assertNotNull(datalistAttachment);
		assertFalse(datalistAttachment.isEmpty());
		assertEquals(1, datalistAttachment.size());
		mqDocumentAttachments= _nodeService.getTargetAssocs(civilMeasuredQuantityItem, LyseModel.ASSOC_CIVIL_MQ_DOCUMENT);
		assertNotNull(mqDocumentAttachments);
		assertFalse(mqDocumentAttachments.isEmpty());
		assertEquals(1, mqDocumentAttachments.size());
		assertEquals(newMQDocument2, mqDocumentAttachments.get(0).getTargetRef());
		comments = getTheComments(civilMeasuredQuantityItem);
		assertFalse(comments.contains(comment4));
		transitionWithOutcome(forApproval3, LyseWorkflowModel.PROP_CIVIL_MEASURED_QUANTITY_FOR_APROVAL_TASK_OUTCOME,
				CivilMeasuredQuantityForApprovalUserTaskOutcome.APPROVED.getValue());
		// The final approval must not create another version, so the label stays 5.1.
		assertVersionLabel(civilMeasuredQuantityItem, "5.1");
		
		// Once the process has ended, the workflow id must be cleared from the item and the status
		// set to COMPLETED. The accumulated quantity must be 130, the 30 from the first round plus
		// the 100 from this one.
		assertProcessEnded(workflowInstanceId);
		
		workflowId = (String) _nodeService.getProperty(civilMeasuredQuantityItem, LyseDatalistModel.PROP_WORKFLOW_ID);
		assertNull(workflowId);
		assertEquals(CivilMQStatus.COMPLETED.getValue(), (String) _nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_STATUS));
		assertEquals(_nodeService.getProperty(civilMeasuredQuantityItem, LyseModel.PROP_CIVIL_MQ_ACCUMULATED_QUANTITY), Double.valueOf(130));
		
		// Unlock the item as admin
		transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {
			@Override
			public NodeRef execute() throws Throwable {
				_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
				lyseLockService.unlock(civilMeasuredQuantityItem);
				return null;
			}
		}, false, true);
	}
	
	/**
	 * Posts an EXTERNAL comment through the comment service field and then lists every comment on
	 * the item in one page of Integer.MAX_VALUE entries. It returns the first comment whose
	 * content text equals commentContent, or null if none matches. Callers therefore use distinct
	 * texts so the match is the comment just posted.
	 */
	private NodeRef postComment(final NodeRef civilMeasuredQuantityItem, String commentContent) {
		final PostCommentParameter postCommentParameter = new PostCommentParameter(civilMeasuredQuantityItem, null, commentContent, CommentRestriction.EXTERNAL.toString(), null);
		assertNotNull(lyseCommentService.postComment(postCommentParameter));
		PagingResults<NodeRef> comments = commentService.listComments(civilMeasuredQuantityItem, new PagingRequest(Integer.MAX_VALUE));
		assertNotNull(comments);
		assertFalse(comments.getPage().isEmpty());
		for (NodeRef comment : comments.getPage()) {
			if (commentContent.equals(_contentService.getReader(comment, ContentModel.PROP_CONTENT).getContentString())) {
				return comment;
			}
		}
		return null;
	}
	
	/**
	 * Collects comments by walking the node tree under the item. For each child of forum type, it
	 * takes every child of that forum and every child below those, returning the child association
	 * refs at that lowest level. Children of other types are skipped, and an item without a forum
	 * yields an empty list.
	 */
	private List<ChildAssociationRef> getTheComments(final NodeRef datalistItem) {
		final List<ChildAssociationRef> comments = new ArrayList<ChildAssociationRef>();
		for (final ChildAssociationRef discussion : _nodeService.getChildAssocs(datalistItem)) {
			final NodeRef discussionRef = discussion.getChildRef();
			if (_nodeService.getType(discussionRef).equals(ForumModel.TYPE_FORUM)) {
				for (final ChildAssociationRef commentContainer : _nodeService.getChildAssocs(discussionRef)) {
					for (final ChildAssociationRef comment : _nodeService.getChildAssocs(commentContainer.getChildRef())) {
						comments.add(comment);
					}
				}
			}
		}
		return comments;
	}

	/**
	 * Checks that the task points back to the item through the related datalist item association
	 * and that each listed MQ property matches the item's current value. A property missing on
	 * both sides passes as null equals null.
	 */
	private void assertTaskProperties(NodeRef nodeRef, WorkflowTask task, Map<QName, Serializable> taskProperties) {
		assertEquals(nodeRef, task.getProperties().get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM));
		// MQ related properties
		assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MQ_TYPE), taskProperties.get(LyseModel.PROP_CIVIL_MQ_TYPE));
		assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MQ_ITEM_NUMBER), taskProperties.get(LyseModel.PROP_CIVIL_MQ_ITEM_NUMBER));
		assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MQ_PLAN_SECTION), taskProperties.get(LyseModel.PROP_CIVIL_MQ_PLAN_SECTION));
		assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MQ_NS_CODE), taskProperties.get(LyseModel.PROP_CIVIL_MQ_NS_CODE));
		assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MQ_HEADING), taskProperties.get(LyseModel.PROP_CIVIL_MQ_HEADING));
		assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MQ_ITEM_DESCRIPTION), taskProperties.get(LyseModel.PROP_CIVIL_MQ_ITEM_DESCRIPTION));
		assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MQ_UNIT), taskProperties.get(LyseModel.PROP_CIVIL_MQ_UNIT));
		assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MQ_UNIT_PRICE), taskProperties.get(LyseModel.PROP_CIVIL_MQ_UNIT_PRICE));
		assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MQ_CONTRACT_QUANTITY), taskProperties.get(LyseModel.PROP_CIVIL_MQ_CONTRACT_QUANTITY));
		assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MQ_BILL_DATE), taskProperties.get(LyseModel.PROP_CIVIL_MQ_BILL_DATE));
		assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MQ_BILL_QUANTITY), taskProperties.get(LyseModel.PROP_CIVIL_MQ_BILL_QUANTITY));
		assertEquals(_nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MQ_COMPLETE), taskProperties.get(LyseModel.PROP_CIVIL_MQ_COMPLETE));
	}
	
	@Override
	protected void assertVersionLabel(final NodeRef nodeRef, String versionLabel) {
		// Reads the label of the item's current version. The checks in the test trace how each
		// save, comment and transition moves it, from 1.0 through 5.1.
		assertEquals(versionLabel, versionService.getCurrentVersion(nodeRef).getVersionLabel());
	}

	/**
	 * Fails at once if the site has no dataLists container. Otherwise it looks up the list named
	 * "Measured quantity" in that container and creates the item in it.
	 */
	private NodeRef createCivilMeasuredQuantity() {
		if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
			fail("Datalist container gone missing!");
		}
		NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
		NodeRef civilMeasuredQuantityDatalist = projectService.getDataListByName(datalistContainer, "Measured quantity");
		NodeRef measuredQuantityNodeRef = createCivilMeasuredQuantityItem(civilMeasuredQuantityDatalist);
		return measuredQuantityNodeRef;
	}

	/**
	 * Creates the item in a new writable retrying transaction. Its initial values are bill
	 * quantity 10, bill date now and complete false, and the workflow later replaces them. The
	 * properties map is created outside the callback, so a retry writes the same keys again and
	 * does not add new ones.
	 */
	private NodeRef createCivilMeasuredQuantityItem(final NodeRef civilMeasuredQuantityDatalist) {
		final PropertyMap properties = new PropertyMap();
		return transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {
			@Override
			public NodeRef execute() throws Throwable {

				// Start with all properties
				properties.put(LyseModel.PROP_CIVIL_MQ_STATUS, CivilMQStatus.NOT_STARTED);
				properties.put(LyseModel.PROP_CIVIL_MQ_TYPE, "VO-001");
				properties.put(LyseModel.PROP_CIVIL_MQ_ITEM_NUMBER, "1337");
				properties.put(LyseModel.PROP_CIVIL_MQ_PLAN_SECTION, "Plan section");
				properties.put(LyseModel.PROP_CIVIL_MQ_NS_CODE, "NS Code 321");
				properties.put(LyseModel.PROP_CIVIL_MQ_HEADING, "Heading 123");
				properties.put(LyseModel.PROP_CIVIL_MQ_ITEM_DESCRIPTION, "Item description 123");
				properties.put(LyseModel.PROP_CIVIL_MQ_UNIT, "kg");
				properties.put(LyseModel.PROP_CIVIL_MQ_UNIT_PRICE, 5);
				properties.put(LyseModel.PROP_CIVIL_MQ_CONTRACT_QUANTITY, 7);
				properties.put(LyseModel.PROP_CIVIL_MQ_BILL_DATE, new Date());
				properties.put(LyseModel.PROP_CIVIL_MQ_BILL_QUANTITY, 10);
				properties.put(LyseModel.PROP_CIVIL_MQ_COMPLETE, false);
				// A random GUID gives the child association a unique name, so repeated runs never
				// collide inside the same list.
				NodeRef measuredQuantityNodeRef = _nodeService.createNode(civilMeasuredQuantityDatalist, ContentModel.ASSOC_CONTAINS,
						QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY, properties).getChildRef();
				
				//Create a datalist attachment
				NodeRef attachment = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
				assertNotNull(attachment);
				_nodeService.createAssociation(measuredQuantityNodeRef, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);


				return measuredQuantityNodeRef;
			}
		}, false, true);
	}
}
