/*
 * Checks that approving a civil contract document sets the approved review status and removes the
 * is-reviewed aspect. Both sites are created once for the class and kept in static fields. Each
 * test gets a new user who is both contractor and company representative on the contractor site.
 * The test creates a contract-list item with that user as review responsible, then calls
 * SetApprovedStatus.changeStatus and reads the node back. The web script beans are fetched from
 * the running web application context when each test instance is built.
 */
package no.quanolia.alfresco.repo.it;

import junit.framework.TestCase;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.webscripts.VoidDocumentWebScript;
import no.quanolia.alfresco.repo.webscripts.workflow.SetApprovedStatus;

import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.web.context.ContextLoader;

@Remote(endpoint="http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class SetApprovedAndVoidIntegrationTest extends AbstractLyseRepoIntegrationTest {

	/**
	 * Static so the sites outlive each per-test instance and setUp can reuse them once the class
	 * is marked initialized.
	 */
	static SiteInfo contractorSite;
	static SiteInfo projectSite;
	
	String user;
	NodeRef userNodeRef;

	/**
	 * Looked up by bean id from ContextLoader, which only yields a context when the test executes
	 * inside the repository web application.
	 */
	SetApprovedStatus setApprovedStatus = (SetApprovedStatus) ContextLoader
			.getCurrentWebApplicationContext().getBean("webscript.no.lyse.alfresco.repo.workflow.set-approved.put", SetApprovedStatus.class);
	
	VoidDocumentWebScript voidDocumentWebScript = (VoidDocumentWebScript) ContextLoader
			.getCurrentWebApplicationContext().getBean("webscript.no.lyse.alfresco.repo.void-document.post", VoidDocumentWebScript.class);
	
	/**
	 * Tracks for this class whether the one-time site creation in setUp has already run.
	 */
	private static InitClassHelper initClassHelper = new InitClassHelper(SetApprovedAndVoidIntegrationTest.class);

	
	@Before
	public void setUp() throws Exception {
		// Admin rights are needed to create sites, users and group memberships; the context is
		// cleared before the test body sets its own user.
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		
		// The sites are shared by all tests of this class and created only once
		if(!initClassHelper.isClassInitialzed()){
			projectSite = createSite("lyse-project", "projectSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
			TestCase.assertNotNull(projectSite);
			
			contractorSite = createSite("civil-site", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
			TestCase.assertNotNull(contractorSite);

			initClassHelper.disableNotNeededInBeforeClass();
		}
	
		// A new user per test keeps tests independent; cleanUp deletes it afterwards.
		user = "user" + GUID.generate();
		userNodeRef = createUser(user);

		// Putting the user in both role groups lets one account act as both contractor and company
		// representative on the contract.
		String siteContractorRepGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteContractorRep");
		_authorityService.addAuthority(siteContractorRepGroupShortName, user);
		String siteCompanyRepGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteCompanyRep");
		_authorityService.addAuthority(siteCompanyRepGroupShortName, user);

		_authenticationComponent.clearCurrentSecurityContext();
	}
	
	@After
	public void tearDown() throws Exception {
	}
	
	@Override
	protected void cleanUp() {
		deleteUser(user);
	}

	
	@Test
	public void setsStatusToApproved() throws Exception {
		AuthenticationUtil.setFullyAuthenticatedUser(user);
		
		NodeRef ref = createContract();
		// The status is already APPROVED before changeStatus(ref, true), so the assertion checks
		// that approving keeps it APPROVED.
		_nodeService.setProperty(ref, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.APPROVED.getValue());
		setApprovedStatus.changeStatus(ref, new Boolean("true"));

		TestCase.assertEquals(LyseModel.CdlReviewStatus.APPROVED.getValue(), _nodeService.getProperty(ref, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS).toString());
	}

	@Test
	public void isReviewedAspectRemoved() throws Exception {
		AuthenticationUtil.setFullyAuthenticatedUser(user);
		
		NodeRef ref = createContract();
		
		// The aspect is added with no properties only so the test can check that changeStatus
		// removes it.
		_nodeService.addAspect(ref, LyseModel.ASPECT_DOCUMENT_IS_REVIEWED, null);
		_nodeService.setProperty(ref, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.APPROVED.getValue());
		setApprovedStatus.changeStatus(ref, new Boolean("true"));

		TestCase.assertEquals(LyseModel.CdlReviewStatus.APPROVED.getValue(), _nodeService.getProperty(ref, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS).toString());
		TestCase.assertTrue( !_nodeService.hasAspect(ref, LyseModel.ASPECT_DOCUMENT_IS_REVIEWED));
	}

	
	private NodeRef createContract() {
		// The contract list is found by the name Contracts inside the site's dataLists container.
		final NodeRef datalistContainer = _siteService.getContainer(contractorSite.getShortName(), "dataLists");
		final NodeRef contractList = projectService.getDataListByName(datalistContainer, "Contracts");
		
		final PropertyMap properties = new PropertyMap();
		
		return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
			@Override
			public NodeRef execute() throws Throwable {
				// The item starts as APPROVED_WITH_COMMENTS; both tests overwrite this before
				// calling changeStatus.
				properties.put(LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.APPROVED_WITH_COMMENTS.getValue());
				properties.put(LyseModel.PROP_CIVIL_TITLE1, "Lysebotn II Kraftverk");
				properties.put(LyseModel.PROP_CIVIL_TITLE4, "\u00f8versiktsplan");
				properties.put(LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_TYPE, "Technical Specification");
				properties.put(LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_NUMBER, "123");
				properties.put(LyseModel.PROP_CDL_REV_NUMBER, "A");
				// The Joda DateTime is converted to java.util.Date to use as the node's property
				// value.
				properties.put(LyseModel.PROP_CDL_REV_DATE, new DateTime(2014,9,24,11,0,0,0).toDate());
				properties.put(LyseModel.PROP_CIVIL_CDL_CONTRACT, "Main contract");
				properties.put(LyseModel.PROP_APPENDIX, "Appendix G");
				
				NodeRef contractNodeRef = _nodeService.createNode(contractList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST,  properties).getChildRef();
				// The review-responsible association links the contract to the test user created
				// in setUp, captured through the instance field.
				_nodeService.createAssociation(contractNodeRef, userNodeRef, LyseDatalistModel.ASSOC_CIVIL_CONTRACT_CONTRACTOR_REVIEW_RESPONSIBLE);
				
				return contractNodeRef;
			}
		}, false, true);
	}
	
}
