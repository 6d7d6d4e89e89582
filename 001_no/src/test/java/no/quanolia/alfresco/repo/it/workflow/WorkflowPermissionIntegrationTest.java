/*
 * Integration test against a remote repository that starts the NCR approval workflow on a data
 * list item and checks who may see its task. Before each test, setup runs as admin to create a
 * private project site and three users. The contractor joins the site's SiteContractorRep role
 * group, the company user joins SiteCompanyRep, and the third user joins no group. The test
 * creates the NCR as the contractor and starts the workflow through start. It then inspects and
 * updates the pooled task as the company user, and finally expects the ungrouped user to be
 * refused the task.
 */
package no.quanolia.alfresco.repo.it.workflow;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.permissions.AccessDeniedException;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class WorkflowPermissionIntegrationTest extends AbstractLyseRepoIntegrationTest {

	static SiteInfo site;
	static String contractorUser;
	static String companyUser;
	static String nonPermittedUser;
	private static NodeRef contractorUserNodeRef;
	private static NodeRef companyUserNodeRef;
	private static NodeRef nonPermittedUserNodeRef;

	@Before
	public void setup() {
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		site = createSite("contractor-project", "firstSite" + System.currentTimeMillis(),
			SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
		Assert.assertNotNull(site);

		contractorUser = "contractor" + System.currentTimeMillis();
		contractorUserNodeRef = createUser(contractorUser);

		companyUser = "company" + System.currentTimeMillis();
		companyUserNodeRef = createUser(companyUser);

		nonPermittedUser = "forbidden" + System.currentTimeMillis();
		nonPermittedUserNodeRef = createUser(nonPermittedUser);

		// getSiteRoleGroup returns the authority name of the site's group for that role, so users
		// gain their site role through group membership rather than a direct site membership.
		String siteContractorRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorRep");
		_authorityService.addAuthority(siteContractorRepGroupShortName, contractorUser);
		String siteCompanyRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyRep");
		_authorityService.addAuthority(siteCompanyRepGroupShortName, companyUser);
		_authenticationComponent.clearCurrentSecurityContext();
	}

	/**
	 * Runs as whichever user is current, so the caller must set the user first; it finds the list
	 * named NCR in the site's dataLists container and hands it to the overload below.
	 */
	private NodeRef createNcr() {
		if(!_siteService.hasContainer(site.getShortName(), "dataLists")) {
			Assert.fail("Datalist container gone missing!");
		}
		final NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
		final NodeRef ncrList = projectService.getDataListByName(datalistContainer, "NCR");

		final NodeRef ncrNodeRef = createNcr(ncrList);
		return ncrNodeRef;
	}

	/**
	 * Every NCR starts in DRAFT status with fixed text fields; testApproveWithComments reads these
	 * same values back from the task, so changing one here means changing its assertion too.
	 */
	private NodeRef createNcr(NodeRef ncrList) {
		final PropertyMap properties = new PropertyMap();
		properties.put(LyseDatalistModel.PROP_NCR_STATUS, LyseDatalistModel.NcrStatus.DRAFT.getValue());
		properties.put(LyseDatalistModel.PROP_NCR_HEADING, "my first test NCR!");
		properties.put(LyseDatalistModel.PROP_NCR_DATE, new DateTime(2014, 10, 17, 11, 0, 0, 0).toDate());
		properties.put(LyseDatalistModel.PROP_NCR_CONSEQUENCES, "The consequence");
		properties.put(LyseDatalistModel.PROP_NCR_REASON, "The reason");
		properties.put(LyseDatalistModel.PROP_NCR_DESCRIPTION, "The description");
		properties.put(LyseDatalistModel.PROP_NCR_RESPONSE, "Response comment");

		ChildAssociationRef ncrChildNodeRef = null;
		try {
			ncrChildNodeRef = _nodeService.createNode(ncrList, ContentModel.ASSOC_CONTAINS,
				QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_NCR_LIST, properties);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return ncrChildNodeRef.getChildRef();
	}

	/**
	 * Runs startWorkflow in a new writable transaction, which commits before this returns, so the
	 * caller can then read the node and query tasks; the result is the workflow instance id.
	 */
	private String start(final NodeRef ncrNodeRef) {
		return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<String>() {

			@Override
			public String execute() throws Throwable {
				return lyseWorkflowService.startWorkflow(ncrNodeRef);
			}
		}, false, true);
	}

	@Test
	public void testApproveWithComments() throws Exception {

		_authenticationComponent.setCurrentUser(contractorUser);
		// Given an NCR datalist item
		final NodeRef ncrNodeRef = createNcr();

		// When the NCR is submitted
		String workflowInstanceId = start(ncrNodeRef);

		// Then the workflow is started, and tagged on the NCR
		Assert.assertNotNull(workflowInstanceId);
		// Starting the workflow is expected to have written the instance id onto the NCR's
		// workflow id property.
		Assert.assertEquals(workflowInstanceId, _nodeService.getProperty(ncrNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID));

		// And the workflow tasks exist
		_authenticationComponent.setCurrentUser(companyUser);
		// Exactly one pooled task is expected for the company user, who can reach it only through
		// the SiteCompanyRep group joined in setup.
		List<WorkflowTask> tasks = workflowService.getPooledTasks(companyUser);
		Assert.assertEquals(1, tasks.size());
		WorkflowTask ncrApprovalTask = tasks.get(0);
		Assert.assertEquals("lysewf:ncrApprovalTask", ncrApprovalTask.getName());

		// And the tags on the node are correct
		Assert.assertEquals(_nodeService.getProperty(ncrNodeRef, LyseDatalistModel.PROP_NCR_STATUS), LyseDatalistModel.NcrStatus.REVIEW.getValue());

		// Besides, the properties are correct
		Map<QName, Serializable> taskProperties = ncrApprovalTask.getProperties();
		// Each task property must equal the value createNcr put on the node, including the same
		// DateTime value.
		Assert.assertEquals("my first test NCR!", taskProperties.get(LyseWorkflowModel.PROP_NCR_HEADING));
		Assert.assertEquals(new DateTime(2014, 10, 17, 11, 0, 0, 0).toDate(), taskProperties.get(LyseWorkflowModel.PROP_NCR_DATE));
		Assert.assertEquals("The consequence", taskProperties.get(LyseWorkflowModel.PROP_NCR_CONSEQUENCES));
		Assert.assertEquals("The reason", taskProperties.get(LyseWorkflowModel.PROP_NCR_REASON));
		Assert.assertEquals("The description", taskProperties.get(LyseWorkflowModel.PROP_NCR_DESCRIPTION));
		Assert.assertEquals("Response comment", taskProperties.get(LyseWorkflowModel.PROP_NCR_RESPONSE));

		// attachFile is given the local taskProperties map and the attachments association; the
		// map only reaches the task through the updateTask call below.
		attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"), taskProperties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

		// And the task is updated with the attachment
		workflowService.updateTask(ncrApprovalTask.getId(), taskProperties, null, null);

		// Back as the contractor, the heading is changed in its own new transaction while the task
		// is still open; the test asserts nothing about this change.
		_authenticationComponent.setCurrentUser(contractorUser);
		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
			@Override
			public Void execute() throws Throwable {
				_nodeService.setProperty(ncrNodeRef, LyseDatalistModel.PROP_NCR_HEADING, "New heading");
				return null;
			}
		}, false, true);

		// The ungrouped user must be refused the task: reaching Assert.fail means access was
		// granted, while an AccessDeniedException is the passing outcome.
		_authenticationComponent.setCurrentUser(nonPermittedUser);
		try {
			workflowService.getTaskById(ncrApprovalTask.getId()).getProperties();
			Assert.fail("Should have thrown exception");
		} catch (AccessDeniedException e) {
			Assert.assertTrue(e instanceof AccessDeniedException);
		}
	}
}
