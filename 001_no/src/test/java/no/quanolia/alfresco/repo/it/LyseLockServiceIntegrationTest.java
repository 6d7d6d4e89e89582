/*
 * Integration tests, run against a remote repository, that check which data list items the lock
 * service lets the current user lock. They also check that locking puts a read-only lock on an
 * item, its attachment folder and its attachments, and that a comment can still be posted on a
 * locked item. Setup creates four private project sites once per class, then creates two fresh
 * users before every test and puts them in site role groups; the overrides below remove those
 * memberships and delete the users. Each create helper adds one node to a named data list in a
 * site's dataLists container. Tests then call canLock or lock, switching the current user between
 * calls to compare the answers.
 */
package no.quanolia.alfresco.repo.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.service.LyseLockService;
import no.quanolia.alfresco.repo.service.PostCommentParameter;

import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.node.integrity.IntegrityChecker;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.service.cmr.lock.LockType;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The test runner executes these tests against the repository at this endpoint, so that repository
 * must already be running.
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class LyseLockServiceIntegrationTest extends AbstractLyseRepoIntegrationTest {
	
	
	/**
	 * Static because JUnit creates a new test instance for every test method; the sites created by
	 * the first test must still be reachable from later instances.
	 */
	private static SiteInfo epcSite, psSite, civilSite, hseSite;
	
	/**
	 * Recreated before every test, so no test sees role changes made by another.
	 */
	private String companyUser, contractorUser;
	/**
	 * Kept so createHSEMeetingItem can link companyUser as a meeting participant.
	 */
	private NodeRef companyUserNodeRef, contractorUserNodeRef;
	
	/**
	 * Holds the once-per-class state that the guard in setup reads to skip site creation.
	 */
	private final static InitClassHelper initClassHelper = new InitClassHelper(LyseLockServiceIntegrationTest.class);
	
	/**
	 * Runs before every test despite its name; everything below runs as admin.
	 */
	@Before
	public void beforeClassSetup() {
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		
		// The four sites are created only while the helper reports the class as uninitialised, and
		// later tests reuse the static references. Each short name gets a millisecond suffix, so
		// runs against the same repository get distinct sites.
		if (!initClassHelper.isClassInitialzed()) {
			epcSite = createSite("contractor-project", "epcSite"+System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
			assertNotNull(epcSite);
			
			psSite = createSite("ps-site", "psSite"+System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
			assertNotNull(psSite);
			
			civilSite = createSite("civil-site", "civilSite"+System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
			assertNotNull(civilSite);
			
			hseSite = createSite("hse-site", "hseSite"+System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
			assertNotNull(hseSite);
			
			// Called only after all four sites exist, so a failed assertion above leaves site
			// creation to be attempted again by the next test.
			initClassHelper.disableNotNeededInBeforeClass();
		}
		
		// Both user names get a millisecond suffix; even if the two suffixes are equal, the
		// different prefixes keep the names apart.
		companyUser = "companyUser"+System.currentTimeMillis();
		
		companyUserNodeRef = createUser(companyUser);
		
		contractorUser = "contractorUser"+System.currentTimeMillis();
		
		contractorUserNodeRef = createUser(contractorUser);
		
		// Role layout the canLock assertions rely on: companyUser is company rep in the epc, hse
		// and civil sites and PS project manager in the ps site. contractorUser is contractor rep
		// in epc and hse, company base in ps, and has no role in civil.
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(epcSite.getShortName(), "SiteCompanyRep"), companyUser);
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(epcSite.getShortName(), "SiteContractorRep"), contractorUser);
		
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(psSite.getShortName(), "SitePSProjectManager"), companyUser);
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(psSite.getShortName(), "SiteCompanyBase"), contractorUser);
		
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(hseSite.getShortName(), "SiteCompanyRep"), companyUser);
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(hseSite.getShortName(), "SiteContractorRep"), contractorUser);
		
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(civilSite.getShortName(), "SiteCompanyRep"), companyUser);
	}
	
	@Override
	protected void cleanUp() {
		// Integrity checking is turned off only around the user deletions; the finally block turns
		// it back on even if a deletion throws, so it never stays off for later tests.
		IntegrityChecker integrityChecker = (IntegrityChecker) getApplicationContext().getBean("integrityChecker", IntegrityChecker.class);
		try {
			integrityChecker.setEnabled(false);
			
			deleteUser(companyUser);
			deleteUser(contractorUser);
		} finally {
			integrityChecker.setEnabled(true);
		}
	}
	
	@Override
	protected void cleanUserAndSite() {
		// Removes exactly the memberships added in setup; keep both lists in step when roles
		// change.
		_authorityService.removeAuthority(_siteService.getSiteRoleGroup(epcSite.getShortName(), "SiteCompanyRep"), companyUser);
		_authorityService.removeAuthority(_siteService.getSiteRoleGroup(epcSite.getShortName(), "SiteContractorRep"), contractorUser);
		
		_authorityService.removeAuthority(_siteService.getSiteRoleGroup(psSite.getShortName(), "SitePSProjectManager"), companyUser);
		_authorityService.removeAuthority(_siteService.getSiteRoleGroup(psSite.getShortName(), "SiteCompanyBase"), contractorUser);
		
		_authorityService.removeAuthority(_siteService.getSiteRoleGroup(hseSite.getShortName(), "SiteCompanyRep"), companyUser);
		_authorityService.removeAuthority(_siteService.getSiteRoleGroup(hseSite.getShortName(), "SiteContractorRep"), contractorUser);
		
		_authorityService.removeAuthority(_siteService.getSiteRoleGroup(civilSite.getShortName(), "SiteCompanyRep"), companyUser);
	}
	
	/**
	 * Creates a civil quality control item with no properties, as whoever is the current user. The
	 * flags ask for a writable, new transaction, so the node is committed when this returns even
	 * if it is called inside another transaction, as in testLock.
	 */
	private NodeRef createQCItem() {
		return (NodeRef) transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {

			@Override
			public NodeRef execute() throws Throwable {
				NodeRef datalistContainer = _siteService.getContainer(civilSite.getShortName(), "dataLists");
				
				NodeRef actionList = projectService.getDataListByName(datalistContainer, "Quality control");
				
				PropertyMap properties = new PropertyMap();
				
				// A random GUID is used as the association name, so repeated items never clash
				// within the list.
				return _nodeService.createNode(actionList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL, properties).getChildRef();
			}
		}, false, true);
	}
	
	/**
	 * Creates a generic document list item in the epc site's "Documents" list, owned by the
	 * current user; the epc test relies on who created it.
	 */
	private NodeRef createGenericForEpcSiteDocumentItem() {
		return (NodeRef) transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {

			@Override
			public NodeRef execute() throws Throwable {
				NodeRef datalistContainer = _siteService.getContainer(epcSite.getShortName(), "dataLists");
				
				NodeRef actionList = projectService.getDataListByName(datalistContainer, "Documents");
				
				PropertyMap properties = new PropertyMap();
				
				return _nodeService.createNode(actionList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST, properties).getChildRef();
			}
		}, false, true);
	}
	
	/**
	 * Same as the epc variant, but in the ps site, where the assertions show the creator does not
	 * decide the outcome.
	 */
	private NodeRef createGenericDocumentForPSSiteItem() {
		return (NodeRef) transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {

			@Override
			public NodeRef execute() throws Throwable {
				NodeRef datalistContainer = _siteService.getContainer(psSite.getShortName(), "dataLists");
				
				NodeRef actionList = projectService.getDataListByName(datalistContainer, "Documents");
				
				PropertyMap properties = new PropertyMap();
				
				return _nodeService.createNode(actionList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST, properties).getChildRef();
			}
		}, false, true);
	}
	
	/**
	 * Creates an item in the hse site's "Natural Environment Control" list.
	 */
	private NodeRef createNECItem() {
		return (NodeRef) transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {

			@Override
			public NodeRef execute() throws Throwable {
				NodeRef datalistContainer = _siteService.getContainer(hseSite.getShortName(), "dataLists");
				
				NodeRef actionList = projectService.getDataListByName(datalistContainer, "Natural Environment Control");
				
				PropertyMap properties = new PropertyMap();
				
				return _nodeService.createNode(actionList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_NEC_LIST, properties).getChildRef();
			}
		}, false, true);
	}
	
	/**
	 * Fills in the punch properties, starting from draft review status, so the node has real punch
	 * data; testLockNotSupportedDatalist still expects canLock to refuse it.
	 */
	private NodeRef createPunchItem() {
		return (NodeRef) transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {
			
			@Override
			public NodeRef execute() throws Throwable {
				NodeRef datalistContainer = _siteService.getContainer(epcSite.getShortName(), "dataLists");
				
				NodeRef datalist = projectService.getDataListByName(datalistContainer, "Punch List");
				
				PropertyMap properties = new PropertyMap();
				properties.put(LyseModel.PROP_PUNCH_REVIEW_STATUS, LyseModel.PunchReviewStatus.DRAFT);
				properties.put(LyseModel.PROP_PUNCH_DESCRIPTION, "Punch smakar bra.");
				properties.put(LyseModel.PROP_PUNCH_CATEGORY, "Punch Category");
				properties.put(LyseModel.PROP_PUNCH_MC_PACKAGE, "MC package for punch");
				properties.put(LyseModel.PROP_PUNCH_TYPE, "Punch Type");
				properties.put(LyseModel.PROP_PUNCH_DUE_DATE, new Date());
				return _nodeService.createNode(datalist, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()),
						LyseDatalistModel.TYPE_PUNCH_LIST, properties)
					.getChildRef();
			}
		}, false, true);
	}
	
	/**
	 * Creates an HSE meeting item and links companyUser as a participant in the same new
	 * transaction, so both are committed together.
	 */
	private NodeRef createHSEMeetingItem() {
		return (NodeRef) transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {

			@Override
			public NodeRef execute() throws Throwable {
				NodeRef datalistContainer = _siteService.getContainer(hseSite.getShortName(), "dataLists");
				
				NodeRef actionList = projectService.getDataListByName(datalistContainer, "Meetings");
				
				PropertyMap properties = new PropertyMap();
				
				NodeRef hseItem = _nodeService.createNode(actionList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()),
						LyseDatalistModel.TYPE_HSE_MEETING_LIST, properties).getChildRef();
				
				_nodeService.createAssociation(hseItem, companyUserNodeRef, LyseModel.ASSOC_MEETING_PROJECT_PARTICIPANTS);
				
				return hseItem;
			}
		}, false, true);
	}
	
	/**
	 * The punch item is created and checked as admin, so the false result comes from the list type
	 * and not from a missing role.
	 */
	@Test
	public void testLockNotSupportedDatalist() {
		final NodeRef item = createPunchItem();
		
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
			
			@Override
			public Void execute() throws Throwable {
				assertFalse(lyseLockService.canLock(item));
				
				return null;
			}
		}, false, true);
		
	}
	
	/**
	 * Locking as admin must leave a read-only lock, which is the lock type the other tests also
	 * check for.
	 */
	@Test
	public void testLock() throws Exception {
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				NodeRef item = createQCItem();
				
				lyseLockService.lock(item);
				
				Assert.assertEquals(LockType.READ_ONLY_LOCK, lockService.getLockType(item));
				
				return null;
			}
		}, false, true);
	}
	
	/**
	 * Traced outcome: the item created by companyUser can be locked by companyUser but not by
	 * contractorUser; item2, created by contractorUser, can be locked by contractorUser but not by
	 * companyUser. In this site the creator is the one who may lock.
	 */
	@Test
	public void testGenericDocumentEPCSite() throws Exception {
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				_authenticationComponent.setCurrentUser(companyUser);
				
				NodeRef item = createGenericForEpcSiteDocumentItem();
				
				assertTrue(lyseLockService.canLock(item));
				
				_authenticationComponent.setCurrentUser(contractorUser);
				assertFalse(lyseLockService.canLock(item));
				
				NodeRef item2 = createGenericForEpcSiteDocumentItem();
				
				assertTrue(lyseLockService.canLock(item2));
				
				_authenticationComponent.setCurrentUser(companyUser);
				assertFalse(lyseLockService.canLock(item2));
				
				return null;
			}
		}, false, true);
	}
	
	/**
	 * Traced outcome: companyUser (PS project manager) can lock both items, including item2
	 * created by contractorUser. contractorUser (company base) can lock neither, not even the one
	 * it created.
	 */
	@Test
	public void testGenericDocumentPSSite() throws Exception {
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				_authenticationComponent.setCurrentUser(companyUser);
				
				NodeRef item = createGenericDocumentForPSSiteItem();
				
				assertTrue(lyseLockService.canLock(item));
				
				_authenticationComponent.setCurrentUser(contractorUser);
				assertFalse(lyseLockService.canLock(item));
				
				NodeRef item2 = createGenericDocumentForPSSiteItem();
				
				assertFalse(lyseLockService.canLock(item2));
				
				_authenticationComponent.setCurrentUser(companyUser);
				assertTrue(lyseLockService.canLock(item2));
				
				return null;
			}
		}, false, true);
	}
	
	/**
	 * The item is created as admin, so neither user owns it: companyUser may lock it and
	 * contractorUser may not, until contractorUser joins the safety coordinator group.
	 */
	@Test
	public void testGenericDocumentNEC() throws Exception {
		final NodeRef item = createNECItem();
		
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				_authenticationComponent.setCurrentUser(companyUser);
				
				assertTrue(lyseLockService.canLock(item));
				
				_authenticationComponent.setCurrentUser(contractorUser);
				assertFalse(lyseLockService.canLock(item));
				
				// The group change is made as admin and the user is switched back afterwards, so
				// the final check runs as contractorUser with the new role.
				AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();
				
				_authorityService.addAuthority(_siteService.getSiteRoleGroup(hseSite.getShortName(), "SiteHSECompanySafetyCoordinator"), contractorUser);
				
				_authenticationComponent.setCurrentUser(contractorUser);
				
				assertTrue(lyseLockService.canLock(item));
				
				return null;
			}
		}, false, true);
	}
	
	/**
	 * companyUser creates the item in the civil site, where it is company rep, and then checks
	 * canLock while still the current user.
	 */
	@Test
	public void testOwnerMayLock() throws Exception {
		_authenticationComponent.setCurrentUser(companyUser);
		final NodeRef item = createQCItem();
		
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				assertTrue(lyseLockService.canLock(item));
				
				return null;
			}
		}, false, true);
	}
	
	/**
	 * The meeting item is created by companyUser, its participant, who locks it. canLock then
	 * returns false, so an item that is already locked is not offered for locking again.
	 */
	@Test
	public void testLockedTryingToUnlock() throws Exception {
		_authenticationComponent.setCurrentUser(companyUser);
		final NodeRef item = createHSEMeetingItem();
		
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				lyseLockService.lock(item);

				Assert.assertEquals(LockType.READ_ONLY_LOCK, lockService.getLockType(item));
				
				assertFalse(lyseLockService.canLock(item));
				
				return null;
			}
		}, false, true);
	}
	
	/**
	 * The item, its attachment folder and an attachment document are all created and committed
	 * before locking, so the assertions show that the lock reaches down to the attachment folder
	 * and its contents.
	 */
	@Test
	public void attachmentsAreLocked() throws Exception {
		final NodeRef item = createQCItem();
		final NodeRef attachmentFolder = getAttachmentFolder(item);
		assertNotNull(attachmentFolder);
		final NodeRef attachment = createDocument(attachmentFolder, "dererererp");
		
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
			
			@Override
			public Void execute() throws Throwable {
				lyseLockService.lock(item);
				assertEquals(LockType.READ_ONLY_LOCK, lockService.getLockType(item));
				assertEquals(LockType.READ_ONLY_LOCK, lockService.getLockType(attachmentFolder));
				assertEquals(LockType.READ_ONLY_LOCK, lockService.getLockType(attachment));
				
				return null;
			}
		}, false, true);
	}
	
	/**
	 * Locks as admin in its own transaction; the comment is then posted after that transaction has
	 * committed.
	 */
	@Test
	public void canComment() throws Exception {
		
		AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();
		
		final NodeRef item = createQCItem();
		
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				
				lyseLockService.lock(item);
				
				Assert.assertEquals(LockType.READ_ONLY_LOCK, lockService.getLockType(item));

				return null;
			}
		}, false, true);
		
		// Posting must succeed on a read-only locked item, and the comment text must then appear
		// among the item's comments.
		lyseCommentService.postComment(new PostCommentParameter(item, "derp"));
		Assert.assertTrue("comments didnt contain 'derp' comment", getComments(item).contains("derp"));
		
		
	}
	
	/**
	 * Uses the two-argument call, which runs in the caller's transaction rather than a required
	 * new one.
	 */
	@Test
	public void testLockNoPermission() throws Exception {
		transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
			
			@Override
			public Void execute() throws Throwable {
				// A plain content node in the document library, which is not a data list item, is
				// the case that lock must reject.
				NodeRef notItem = _nodeService.createNode(_siteService.getContainer(civilSite.getShortName(), "documentLibrary"), ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), ContentModel.TYPE_CONTENT).getChildRef();
				boolean noLockPermissionCaught = false;
				// Only NoLockPermission is caught; any other exception from lock escapes the
				// callback and fails the test.
				try {
					lyseLockService.lock(notItem);
				} catch (LyseLockService.NoLockPermission e) {
					noLockPermissionCaught = true;
				}
				
				assertTrue(noLockPermissionCaught);
				
				return null;
			}
		});
	}
	
}
