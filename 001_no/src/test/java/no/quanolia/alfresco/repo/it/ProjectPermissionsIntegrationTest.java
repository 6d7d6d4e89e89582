/*
 * Integration test for the project site permission model, run as a single class against one
 * repository. One-time setup builds a moderated parent project site and four private sites linked
 * to it by sub-project, interface and MCC associations; before every test, fresh users are created
 * and placed in site role groups. Each test switches the current user and checks the result. It
 * creates data list items, asserts which users get Write and Read on them, and posts a comment as
 * each user. Two tests check that role groups of the contractor site appear as direct members of
 * role groups in the HSE and interface sites.
 */
package no.quanolia.alfresco.repo.it;

import java.util.Date;
import java.util.List;
import java.util.Set;

import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.service.PostCommentParameter;

import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The runner executes these tests inside a running repository reached through the remote endpoint
 * declared below, so every create, association and group change here is persisted in that
 * repository.
 */
@SuppressWarnings("unused")
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class ProjectPermissionsIntegrationTest extends AbstractLyseRepoIntegrationTest {
	
	/**
	 * Static because JUnit 4 builds a new test instance per test method; the sites are created
	 * once and must survive into later instances, while the user fields below are instance fields
	 * refilled before every test.
	 */
	private static SiteInfo projectSite;
	/**
	 * Private site linked to the parent as a sub project; it holds every contractor-role and
	 * company-role user and the "Actions" list used by testEpcPermissions.
	 */
	private static SiteInfo contractorSite;
	/**
	 * Login names of the contractor-side users, one per contractor role group of the contractor
	 * site, each made unique with a millisecond suffix.
	 */
	private String contractorBaseUser; private String contractorRepUser; private String contractorTechUser; private String contractorOnSiteUser; private String contractorHseUser;  private String contractorObsUser; private String contractorCommUser;
	/**
	 * Person nodes returned by createUser for the contractor-side users, in the same order as the
	 * names above.
	 */
	private NodeRef contractorBaseUserNodeRef; private NodeRef contractorRepUserNodeRef; private NodeRef contractorTechUserNodeRef; private NodeRef contractorOnSiteUserNodeRef; private NodeRef contractorHseUserNodeRef; private NodeRef contractorObsUserNodeRef; private NodeRef contractorCommUserNodeRef;

	/**
	 * Login names of the company-side users, one per company role group of the contractor site;
	 * several of them are also added to the HSE site.
	 */
	private String companyBaseUser; private String companyRepUser; private String companyTechUser; private String companyOnSiteUser; private String companyHseUser;  private String companyObsUser; private String companyCommUser;
	/**
	 * Person nodes for the company-side users, paired by position with the names above.
	 */
	private NodeRef companyBaseUserNodeRef; private NodeRef companyRepUserNodeRef; private NodeRef companyTechUserNodeRef; private NodeRef companyOnSiteUserNodeRef; private NodeRef companyHseUserNodeRef; private NodeRef companyObsUserNodeRef; private NodeRef companyCommUserNodeRef;
	
	/**
	 * Private site linked to the parent as a sub project; its "Actions" list is used by
	 * testHsePermissions.
	 */
	private static SiteInfo hseSite;
	/**
	 * Users that exist only for HSE-specific role groups; the company and contractor base, rep and
	 * obs users are reused in the HSE site instead of being created again.
	 */
	private String companySafetyCoordinator; private String companyEnvironmentResponsible;
	private NodeRef companySafetyCoordinatorNodeRef; private NodeRef companyEnvironmentResponsibleNodeRef;
	private String contractorSafetyCoordinator; private String contractorEnvironmentResponsible;
	private NodeRef contractorSafetyCoordinatorNodeRef; private NodeRef contractorEnvironmentResponsibleNodeRef;

	/**
	 * Private site linked to the parent through the MCC association; its "MC packages" list is
	 * used by testMCCPermissions.
	 */
	private static SiteInfo mccSite;
	/**
	 * MCC users are a separate set from the contractor-site users, with their own millisecond
	 * suffixes, so MCC group membership does not affect the other tests' users.
	 */
	private String companyBase; private String companyMC; private String companyObs;
	private String contractorBase; private String contractorMC; private String contractorObs;
	private String projectAdmin; private String companyTech;
	private NodeRef companyBaseNodeRef; private NodeRef companyMCNodeRef; private NodeRef companyObsNodeRef;
	private NodeRef contractorBaseNodeRef; private NodeRef contractorMCNodeRef; private NodeRef contractorObsNodeRef;
	/**
	 * contractorGroupNodeRef is the node of a plain group created per test; the MCC item is
	 * associated with it as its contract.
	 */
	private NodeRef projectAdminNodeRef; private NodeRef contractorGroupNodeRef; private NodeRef companyTechNodeRef;
	
	/**
	 * Private site linked to the parent through the interface association;
	 * testInterfacePermissions reads its role groups.
	 */
	private static SiteInfo interfaceSite;
	private NodeRef interfaceCompanyBaseNodeRef;
	private NodeRef interfaceCompanyRepNodeRef;
	private NodeRef interfaceSiteCompanyObsNodeRef;
	private NodeRef interfaceSiteContractorsNodeRef;
	private NodeRef interfaceSiteContractorObsNodeRef;
	
	private static final InitClassHelper initClassHelper = new InitClassHelper(ProjectPermissionsIntegrationTest.class);
	
	/**
	 * Runs before every test: the guarded block creates the sites once per class, and the rest
	 * creates new users and group memberships each time.
	 */
	@Before
	public void beforeClassSetup() {
		// Setup runs as the admin user so that site creation, user creation and group changes are
		// made with administrator rights; the tests switch to other users afterwards.
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		// Only the first test of the class enters this block; later tests reuse the static sites
		// created here.
		if(!initClassHelper.isClassInitialzed()) {
			// The flags false, true ask RetryingTransactionHelper for a read-write transaction
			// that is always new, so the sites and associations are committed when the callback
			// returns.
			transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
				@Override
				public Void execute() throws Throwable {
					// The short name gets a millisecond suffix, for example "projectSite12345", so
					// a rerun against the same repository does not clash with sites left by an
					// earlier run.
					projectSite = createSite("lyse-project", "projectSite" + System.currentTimeMillis(), SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
					Assert.assertNotNull(projectSite);
					contractorSite = createSite("contractor-project", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
					Assert.assertNotNull(contractorSite);
					// Links the contractor site under the parent as a sub project; the
					// group-membership checks in testHsePermissions and testInterfacePermissions
					// look for contractor-site role groups inside the other sites' groups.
					_nodeService.createAssociation(projectSite.getNodeRef(), contractorSite.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);

					hseSite = createSite("hse-site", "hseSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
					Assert.assertNotNull(hseSite);
					_nodeService.createAssociation(projectSite.getNodeRef(), hseSite.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);
					// Logs the two node refs so the parent and HSE site can be found in the
					// repository while a failing run is investigated.
					logger.info("created sub project assoc between " + projectSite.getNodeRef() + " and " + hseSite.getNodeRef());

					interfaceSite = createSite("interface-site", "interfaceSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
					Assert.assertNotNull(interfaceSite);
					// The interface site uses its own association type rather than the sub-project
					// association used for the contractor and HSE sites.
					_nodeService.createAssociation(projectSite.getNodeRef(), interfaceSite.getNodeRef(), LyseProjectModel.ASSOC_INTERFACE_PROJECT);

					mccSite = createSite("mcc-site", "mccSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
					Assert.assertNotNull(mccSite);
					// The MCC site is linked with a third association type, the MCC project
					// association.
					_nodeService.createAssociation(projectSite.getNodeRef(), mccSite.getNodeRef(), LyseProjectModel.ASSOC_MCC_PROJECT);
					
					return null;
				}
			}, false, true);
			// Called only after the transaction callback has returned, so the helper's state
			// changes once the shared sites are in place.
			initClassHelper.disableNotNeededInBeforeClass();
		} //end if(!isClassInitialized)
		
		//runs before every test
		contractorBaseUser = "contractorBase" + System.currentTimeMillis(); contractorBaseUserNodeRef = createUser(contractorBaseUser);
		// Each name is a fixed prefix plus the current milliseconds, for example
		// "contractorRep12345"; createUser returns the person node stored alongside the name.
		contractorRepUser = "contractorRep" + System.currentTimeMillis(); contractorRepUserNodeRef = createUser(contractorRepUser);
		contractorTechUser = "contractorTech" + System.currentTimeMillis(); contractorTechUserNodeRef = createUser(contractorTechUser);
		contractorOnSiteUser = "contractorOnSite" + System.currentTimeMillis(); contractorOnSiteUserNodeRef = createUser(contractorOnSiteUser);
		contractorHseUser = "contractorHse" + System.currentTimeMillis(); contractorHseUserNodeRef = createUser(contractorHseUser);
		contractorCommUser = "contractorComm" + System.currentTimeMillis(); contractorCommUserNodeRef = createUser(contractorCommUser);
		contractorObsUser = "contractorObs" + System.currentTimeMillis(); contractorObsUserNodeRef = createUser(contractorObsUser);
		
		companyBaseUser = "companyBase" + System.currentTimeMillis(); companyBaseUserNodeRef = createUser(companyBaseUser);
		companyRepUser = "companyRep" + System.currentTimeMillis(); companyRepUserNodeRef = createUser(companyRepUser);
		companyTechUser = "companyTech" + System.currentTimeMillis(); companyTechUserNodeRef = createUser(companyTechUser);
		companyOnSiteUser = "companyOnSite" + System.currentTimeMillis(); companyOnSiteUserNodeRef = createUser(companyOnSiteUser);
		companyHseUser = "companyHse" + System.currentTimeMillis(); companyHseUserNodeRef = createUser(companyHseUser);
		companyCommUser = "companyComm" + System.currentTimeMillis(); companyCommUserNodeRef = createUser(companyCommUser);
		companyObsUser = "companyObs" + System.currentTimeMillis(); companyObsUserNodeRef = createUser(companyObsUser);
		
		// Every user of the first two blocks joins exactly one role group of the contractor site,
		// so each test user stands for one role in the permission checks.
		addAuthority(contractorSite, "SiteContractorBase", contractorBaseUser);
		addAuthority(contractorSite, "SiteContractorRep", contractorRepUser);
		addAuthority(contractorSite, "SiteContractorTech", contractorTechUser);
		addAuthority(contractorSite, "SiteContractorOnSite", contractorOnSiteUser);
		addAuthority(contractorSite, "SiteContractorHSE", contractorHseUser);
		addAuthority(contractorSite, "SiteContractorObs", contractorObsUser);
		addAuthority(contractorSite, "SiteContractorComm", contractorCommUser);

		// Company users are members of the same contractor site, in the company role groups, so
		// both sides see the site's "Actions" list.
		addAuthority(contractorSite, "SiteCompanyBase", companyBaseUser);
		addAuthority(contractorSite, "SiteCompanyRep", companyRepUser);
		addAuthority(contractorSite, "SiteCompanyTech", companyTechUser);
		addAuthority(contractorSite, "SiteCompanyOnSite", companyOnSiteUser);
		addAuthority(contractorSite, "SiteCompanyHSE", companyHseUser);
		addAuthority(contractorSite, "SiteCompanyObs", companyObsUser);
		addAuthority(contractorSite, "SiteCompanyComm", companyCommUser);
		
		// These four users are created here and not earlier because they are only placed in HSE
		// role groups.
		companySafetyCoordinator = "companySafetyCoordinator" + System.currentTimeMillis(); companySafetyCoordinatorNodeRef = createUser(companySafetyCoordinator);
		companyEnvironmentResponsible = "companyEnvironmentResponsible" + System.currentTimeMillis(); companyEnvironmentResponsibleNodeRef = createUser(companyEnvironmentResponsible); 
		contractorSafetyCoordinator = "contractorSafetyCoordinator" + System.currentTimeMillis(); contractorSafetyCoordinatorNodeRef = createUser(contractorSafetyCoordinator);
		contractorEnvironmentResponsible = "contractorEnvironmentResponsible" + System.currentTimeMillis(); contractorEnvironmentResponsibleNodeRef = createUser(contractorEnvironmentResponsible); 
		
		// The HSE site mixes users already in the contractor site with the four HSE-only users;
		// contractorBaseUser is placed in SiteHSEContractor rather than a base role.
		addAuthority(hseSite, "SiteCompanyBase", companyBaseUser);
		addAuthority(hseSite, "SiteCompanyRep", companyRepUser);
		addAuthority(hseSite, "SiteCompanyObs", companyObsUser);
		addAuthority(hseSite, "SiteHSECompanyEnv", companyEnvironmentResponsible);
		addAuthority(hseSite, "SiteHSECompanySafetyCoordinator", companySafetyCoordinator);
		addAuthority(hseSite, "SiteHSEContractorSafety", contractorSafetyCoordinator);
		addAuthority(hseSite, "SiteContractorRep", contractorRepUser);
		addAuthority(hseSite, "SiteHSEContractor", contractorBaseUser);
		addAuthority(hseSite, "SiteHSEContractorEnvResp", contractorEnvironmentResponsible);
		// contractorObsUser and companyObsUser are the observer members checked for read-only
		// access in testHsePermissions.
		addAuthority(hseSite, "SiteContractorObs", contractorObsUser);
		
		// These users have prefixes that repeat some earlier ones, such as "companyBase", and are
		// made by separate createUser calls with their own suffixes.
		companyBase = "companyBase" + System.currentTimeMillis(); companyBaseNodeRef = createUser(companyBase);
		companyMC = "companyMC" + System.currentTimeMillis(); companyMCNodeRef = createUser(companyMC);
		companyObs = "companyObs" + System.currentTimeMillis(); companyObsNodeRef = createUser(companyObs);
		companyTech = "companyTech" + System.currentTimeMillis(); companyTechNodeRef = createUser(companyTech);
		contractorBase = "contractorBase" + System.currentTimeMillis(); contractorBaseNodeRef = createUser(contractorBase);
		contractorMC = "contractorMC" + System.currentTimeMillis(); contractorMCNodeRef = createUser(contractorMC);
		contractorObs = "contractorObs" + System.currentTimeMillis(); contractorObsNodeRef = createUser(contractorObs);
		projectAdmin = "projectAdmin" + System.currentTimeMillis(); projectAdminNodeRef = createUser(projectAdmin);
		
		// Only the four company MCC roles get users; contractorBase, contractorMC and
		// contractorObs are created but not added to any MCC role group.
		addAuthority(mccSite, "SiteMCCCompanyBase", companyBase);
		addAuthority(mccSite, "SiteMCCCompanyMC", companyMC);
		addAuthority(mccSite, "SiteMCCCompanyObs", companyObs);
		addAuthority(mccSite, "SiteMCCCompanyTech", companyTech);
		// createAuthority returns the full group name, which Alfresco prefixes with "GROUP_"; that
		// full name is what addAuthority and getAuthorityNodeRef below take.
		String contractorGroup = _authorityService.createAuthority(AuthorityType.GROUP, "contractorGroup" + System.currentTimeMillis());
		Assert.assertNotNull(contractorGroup);
		// contractorMC is the only member of the new group, and the group's node is later
		// associated with the MCC packages item.
		_authorityService.addAuthority(contractorGroup, contractorMC);
		contractorGroupNodeRef = _authorityService.getAuthorityNodeRef(contractorGroup);
	}
	
	/**
	 * Resolves the full name of a site's role group from the site short name and a role name, for
	 * example role "SiteContractorRep" on the contractor site, and adds the user as a direct
	 * member of that group.
	 */
	private void addAuthority(SiteInfo site, String role, String user) {
		String group = _siteService.getSiteRoleGroup(site.getShortName(), role);
		_authorityService.addAuthority(group, user);
	}
	
	/**
	 * Per-test teardown hook of the base class; it removes the users created in beforeClassSetup,
	 * while the static sites stay in the repository.
	 */
	@Override
	protected void cleanUp() {
		for(String user : new String[]{contractorBaseUser, contractorRepUser, contractorTechUser, contractorOnSiteUser, contractorHseUser, contractorObsUser, contractorCommUser, 
			companyBaseUser, companyRepUser, companyTechUser, companyOnSiteUser, companyHseUser, companyObsUser, companyCommUser, 
			companyBase, companyMC, companyObs, contractorBase, contractorMC, contractorObs, projectAdmin}) {
			
			// deleteUser removes the person; the check below deletes the login credentials only
			// when they still exist, so no delete is attempted for a missing authentication.
			deleteUser(user);
			if(_authenticationService.authenticationExists(user)) {
				getServiceRegistry().getAuthenticationService().deleteAuthentication(user);
			}
		}
	}

	@Test
	public void testMCCPermissions() {
		// Runs as the MCC company base user, who is a member of the MCC site's SiteMCCCompanyBase
		// role group.
		_authenticationComponent.setCurrentUser(companyBase);
		NodeRef mccDatalistContainer = _siteService.getContainer(mccSite.getShortName(), "dataLists");
		// getDataListByName looks the list up by title in the site's "dataLists" container; the
		// test expects the site to already hold a list titled "MC packages".
		NodeRef packagesNodeRef = projectService.getDataListByName(mccDatalistContainer, "MC packages");
		NodeRef packagesItem = createMCCPackagesItem(packagesNodeRef);
		// Unlike the action items in the other tests, the MCC packages item is expected to keep
		// inheriting its parent's permissions.
		Assert.assertTrue(_permissionService.getInheritParentPermissions(packagesItem));
	}
	
	/**
	 * Builds an MCC packages item with its status set to NEW, the FAT flag set and every planned
	 * and forecast date set to now, then links it to the per-test contractor group.
	 */
	private NodeRef createMCCPackagesItem(NodeRef nodeRef) {
		PropertyMap properties = new PropertyMap();
		properties.put(LyseModel.PROP_MCC_PACKAGES_STATUS, LyseModel.MCCPackagesStatus.NEW);
		properties.put(LyseModel.PROP_MCC_PACKAGES_AREA, "Area 51");
		properties.put(LyseModel.PROP_MCC_PACKAGES_FAT_FORECAST, new Date());
		properties.put(LyseModel.PROP_MCC_PACKAGES_FAT_PLANNED, new Date());
		properties.put(LyseModel.PROP_MCC_PACKAGES_MC_FORECAST, new Date());
		properties.put(LyseModel.PROP_MCC_PACKAGES_MC_PACKAGE, "mc packaged LUL");
		properties.put(LyseModel.PROP_MCC_PACKAGES_MC_PLANNED, new Date());
		properties.put(LyseModel.PROP_MCC_PACKAGES_FAT, true);
		NodeRef datalistItem = null;
		try {
			// The association name is a QName built from a fresh GUID, so repeated calls never
			// give two children of the list the same name.
			datalistItem = _nodeService.createNode(nodeRef, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_MCC_PACKAGES, properties).getChildRef();
			// contractorGroupNodeRef is set in beforeClassSetup, so this helper must only run
			// after that method.
			_nodeService.createAssociation(datalistItem, contractorGroupNodeRef, LyseModel.ASSOC_MCC_PACKAGES_CONTRACT);
			return datalistItem;
		} catch(Throwable t) {
			t.printStackTrace();
			// Rethrowing a Throwable compiles without a throws clause because the try block can
			// only throw unchecked exceptions, and Java's precise rethrow keeps that type.
			throw t;
		}
	}

	@Test
	public void testHsePermissions() {
		// The first item is created as companyRepUser, a member of the HSE site's SiteCompanyRep
		// role group; the expected permissions below depend on who created the item.
		_authenticationComponent.setCurrentUser(companyRepUser);
		NodeRef hseDatalistContainer = _siteService.getContainer(hseSite.getShortName(), "dataLists");
		NodeRef actionListNodeRef = projectService.getDataListByName(hseDatalistContainer, "Actions");
		NodeRef actionItem = createHseActionItem(actionListNodeRef, LyseModel.HseActionPurpose.ACTION);
		// The test expects the new action item to have stopped inheriting, so its access comes
		// only from permissions set on the item itself.
		Assert.assertFalse(_permissionService.getInheritParentPermissions(actionItem));

		// For the item made by companyRepUser, company observers may only read, while companyBase,
		// companyRep and the two company HSE users may write.
		_authenticationComponent.setCurrentUser(companyObsUser);
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.DENIED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Read") == AccessStatus.ALLOWED);

		// One parameter object is reused for every comment; only the text and later the target
		// node are changed, and each comment is posted with the EXTERNAL restriction.
		PostCommentParameter postCommentParameter = new PostCommentParameter(actionItem, null, "Comment by " + _authenticationComponent.getCurrentUserName(), CommentRestriction.EXTERNAL.toString(), null);
		// The observer posts a comment even though Write is denied, so posting is expected to
		// succeed with Read access alone.
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(companyBaseUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.ALLOWED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(companyRepUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.ALLOWED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(companyEnvironmentResponsible);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.ALLOWED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(companySafetyCoordinator);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.ALLOWED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		// Every contractor-side user, including contractorRepUser, is expected to be read-only on
		// an item created by the company side.
		_authenticationComponent.setCurrentUser(contractorSafetyCoordinator);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.DENIED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(contractorRepUser);
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.DENIED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(contractorBaseUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.DENIED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);
		
		_authenticationComponent.setCurrentUser(contractorEnvironmentResponsible);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.DENIED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);
		
		_authenticationComponent.setCurrentUser(contractorObsUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.DENIED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		//second action item, created by the contractor rep
		_authenticationComponent.setCurrentUser(contractorRepUser);
		NodeRef actionItem2 = createHseActionItem(actionListNodeRef, LyseModel.HseActionPurpose.ACTION);
		// Redirects the shared comment parameter to the new item; the comments below are posted on
		// actionItem2.
		postCommentParameter.setNodeRef(actionItem2);
		// The item made by the contractor side is also expected to stop inheriting permissions
		// from the list.
		Assert.assertFalse(_permissionService.getInheritParentPermissions(actionItem2));
		
		_authenticationComponent.setCurrentUser(contractorObsUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.DENIED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);
		
		_authenticationComponent.setCurrentUser(contractorBaseUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.DENIED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		// contractorRepUser is the only user in this block expected to get Write on actionItem2.
		_authenticationComponent.setCurrentUser(contractorRepUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.ALLOWED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);
		
		_authenticationComponent.setCurrentUser(contractorEnvironmentResponsible);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.DENIED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);
		
		_authenticationComponent.setCurrentUser(contractorSafetyCoordinator);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.DENIED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		// From here on, every company-side user, including companyRepUser who could write the
		// first item, is expected to be denied Write on actionItem2.
		_authenticationComponent.setCurrentUser(companySafetyCoordinator);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.DENIED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);
		
		_authenticationComponent.setCurrentUser(companyRepUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.DENIED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);
		
		_authenticationComponent.setCurrentUser(companyBaseUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.DENIED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);
		
		_authenticationComponent.setCurrentUser(companyEnvironmentResponsible);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.DENIED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);
		
		_authenticationComponent.setCurrentUser(companyObsUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.DENIED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);
		
		// The membership check runs in its own new read-write transaction, as in the setup block.
		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
			@Override
			public Void execute() throws Throwable {
				//the contractor base groups of the sub project must be members of the HSE contractor group
				String siteHseContractors = _siteService.getSiteRoleGroup(hseSite.getShortName(), "SiteHSEContractor");
				// getSiteGroups returns the names of the contractor site's groups for the given
				// roles; each must be a direct member of the HSE site's SiteHSEContractor group.
				List<String> contractorBaseGroups = projectService.getSiteGroups(contractorSite.getShortName(), new String[]{"SiteContractorBase"});
				
				Set<String> containedAuthorities = _authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseContractors, true);
				for(String contractorBaseGroup : contractorBaseGroups) {
					Assert.assertTrue(containedAuthorities.contains(contractorBaseGroup));
				}
				return null;
			}
		}, false, true);
	}

	@Test
	public void testInterfacePermissions() {
		// Runs as admin because this test only reads group memberships and creates no items.
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
			@Override
			public Void execute() throws Throwable {
				// The role name is passed exactly as written, starting with a lower-case letter,
				// because getSiteRoleGroup builds the group name from the role text it receives.
				String siteInterfaceContractors = _siteService.getSiteRoleGroup(interfaceSite.getShortName(), "siteInterfaceContractors");
				// The base, tech and rep groups of the contractor site are collected into one
				// list, and each must be a direct member of the interface site's contractor role
				// group.
				List<String> contractorGroups = projectService.getSiteGroups(contractorSite.getShortName(), new String[]{"SiteContractorBase"});
				contractorGroups.addAll(projectService.getSiteGroups(contractorSite.getShortName(), new String[]{"SiteContractorTech"}));
				contractorGroups.addAll(projectService.getSiteGroups(contractorSite.getShortName(), new String[]{"SiteContractorRep"}));
				Set<String> containedAuthorities = _authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceContractors, true);
				for(String contractorBaseGroup : contractorGroups) {
					Assert.assertTrue(containedAuthorities.contains(contractorBaseGroup));
				}
				containedAuthorities.clear();

				// Contractor observer groups are checked against a separate interface observer
				// role, so observers join the interface site with observer rights only.
				String siteInterfaceContractorObs = _siteService.getSiteRoleGroup(interfaceSite.getShortName(), "siteInterfaceContractorObs");
				List<String> contractorObsGroups = projectService.getSiteGroups(contractorSite.getShortName(), new String[]{"SiteContractorObs"});
				containedAuthorities = _authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceContractorObs, true);
				for(String contractorObsGroup : contractorObsGroups) {
					Assert.assertTrue(containedAuthorities.contains(contractorObsGroup));
				}
				containedAuthorities.clear();

				// SiteCompanyObs of the interface site is expected to hold the company observer
				// groups of the contractor site as direct members.
				String siteInterfaceCompanyObs = _siteService.getSiteRoleGroup(interfaceSite.getShortName(), "SiteCompanyObs");
				List<String> companyObsGroups = projectService.getSiteGroups(contractorSite.getShortName(), new String[]{"SiteCompanyObs"});
				containedAuthorities = _authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceCompanyObs, true);
				for(String companyObsGroup : companyObsGroups) {
					Assert.assertTrue(containedAuthorities.contains(companyObsGroup));
				}
				containedAuthorities.clear();

				// SiteCompanyBase of the interface site is expected to hold the contractor site's
				// company base groups as direct members.
				String siteInterfaceCompanyBase = _siteService.getSiteRoleGroup(interfaceSite.getShortName(), "SiteCompanyBase");
				List<String> companyBaseGroups = projectService.getSiteGroups(contractorSite.getShortName(), new String[]{"SiteCompanyBase"});
				containedAuthorities = _authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceCompanyBase, true);
				contractorGroups.addAll(projectService.getSiteGroups(contractorSite.getShortName(), new String[]{"SiteCompanyRep"}));
				for(String companyBaseGroup : companyBaseGroups) {
					Assert.assertTrue(containedAuthorities.contains(companyBaseGroup));
				}
				return null;
			}
		}, false, true);
	}

	/**
	 * Builds an action item in DRAFT review status under the given list and links the HSE site's
	 * SiteContractorRep group to it twice, once as responsible group and once as relevant-for.
	 */
	private NodeRef createHseActionItem(NodeRef actionList, LyseModel.HseActionPurpose purpose) {
		PropertyMap properties = new PropertyMap();
		// The status is stored through getValue() of the enum, so the property holds the enum's
		// value rather than the enum itself.
		properties.put(LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS, LyseModel.HseActionReviewStatus.DRAFT.getValue());
		properties.put(LyseModel.PROP_GENERIC_ACTION_HEADING, "My first heading");
		properties.put(LyseModel.PROP_GENERIC_ACTION_DESCRIPTION, "My first action description");
		// Joda DateTime builds a fixed local date and time, and toDate() turns it into the
		// java.util.Date the property map stores.
		properties.put(LyseModel.PROP_GENERIC_ACTION_DUE_DATE, new DateTime(2014, 10, 21, 11, 0, 0, 0).toDate());
		NodeRef datalistItem = null;
		try {
			// Created as the current user, so the creator set by the test before this call is the
			// user whose side owns the item in the permission checks.
			datalistItem = _nodeService.createNode(actionList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_GENERIC_ACTION_LIST, properties).getChildRef();
			// Both associations point to the node of the same group, resolved from the HSE site's
			// SiteContractorRep role.
			_nodeService.createAssociation(datalistItem, _authorityService.getAuthorityNodeRef(_siteService.getSiteRoleGroup(hseSite.getShortName(), "SiteContractorRep")), LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP);
			_nodeService.createAssociation(datalistItem, _authorityService.getAuthorityNodeRef(_siteService.getSiteRoleGroup(hseSite.getShortName(), "SiteContractorRep")), LyseModel.ASSOC_HSE_RELEVANT_FOR);
			return datalistItem;
		} catch(Throwable t) {
			t.printStackTrace();
			throw t;
		}
	}

	@Test
	public void testEpcPermissions() {
		// As contractorRepUser, the first item is created in the contractor site's "Actions" list.
		_authenticationComponent.setCurrentUser(contractorRepUser);
		NodeRef contractorDatalistContainer = _siteService.getContainer(contractorSite.getShortName(), "dataLists");
		NodeRef actionListNodeRef = projectService.getDataListByName(contractorDatalistContainer, "Actions");
		NodeRef actionItem = createEpcActionItem(actionListNodeRef);
		Assert.assertFalse(_permissionService.getInheritParentPermissions(actionItem));

		// For the item made by contractorRepUser, contractorObsUser is expected to be read-only,
		// while the other five contractor roles may write.
		_authenticationComponent.setCurrentUser(contractorObsUser);
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.DENIED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Read") == AccessStatus.ALLOWED);
		PostCommentParameter postCommentParameter = new PostCommentParameter(actionItem, null, "Comment by " + _authenticationComponent.getCurrentUserName(), CommentRestriction.EXTERNAL.toString(), null);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(contractorBaseUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(contractorTechUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(contractorOnSiteUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(contractorHseUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(contractorCommUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		// Every company-side user is expected to be able to read this item but not write it.
		_authenticationComponent.setCurrentUser(companyObsUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.DENIED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(companyBaseUser);
		// assertFalse on "== ALLOWED" passes for both DENIED and UNDETERMINED, which is looser
		// than the DENIED checks used in testHsePermissions.
		Assert.assertFalse(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.ALLOWED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(companyTechUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertFalse(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.ALLOWED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(companyOnSiteUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertFalse(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.ALLOWED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(companyHseUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertFalse(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.ALLOWED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(companyCommUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertFalse(_permissionService.hasPermission(actionItem, "Write") == AccessStatus.ALLOWED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		//second action item, created by the company rep
		_authenticationComponent.setCurrentUser(companyRepUser);
		NodeRef actionItem2 = createEpcActionItem(actionListNodeRef);
		postCommentParameter.setNodeRef(actionItem2);
		Assert.assertFalse(_permissionService.getInheritParentPermissions(actionItem2));

		_authenticationComponent.setCurrentUser(companyObsUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		// companyObsUser must not get Write on the company-created item, just as contractorObsUser
		// had none on the contractor-created one.
		Assert.assertFalse(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.ALLOWED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(companyBaseUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(companyTechUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(companyOnSiteUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(companyHseUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(companyCommUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		// From here on, every contractor-side user, including contractorRepUser who created the
		// first item, is expected to lack Write on actionItem2.
		_authenticationComponent.setCurrentUser(contractorObsUser);
		Assert.assertFalse(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.ALLOWED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(contractorBaseUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertFalse(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.ALLOWED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(contractorRepUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertFalse(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.ALLOWED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(contractorTechUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertFalse(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.ALLOWED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(contractorOnSiteUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertFalse(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.ALLOWED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(contractorHseUser);
		Assert.assertFalse(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.ALLOWED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);

		_authenticationComponent.setCurrentUser(contractorCommUser);
		postCommentParameter.setComment("Comment by " + _authenticationComponent.getCurrentUserName());
		Assert.assertFalse(_permissionService.hasPermission(actionItem2, "Write") == AccessStatus.ALLOWED);
		Assert.assertTrue(_permissionService.hasPermission(actionItem2, "Read") == AccessStatus.ALLOWED);
		lyseCommentService.postComment(postCommentParameter);
	}

	/**
	 * Builds an action item in the contractor site's list in DRAFT status, using the issue status
	 * enum of the data list model, and links the contractor site's SiteCompanyRep group as its
	 * responsible group.
	 */
	private NodeRef createEpcActionItem(NodeRef actionList) {
		PropertyMap properties = new PropertyMap();
		properties.put(LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS, LyseDatalistModel.IssueStatus.DRAFT.getValue());
		properties.put(LyseModel.PROP_GENERIC_ACTION_HEADING, "My first action");
		properties.put(LyseModel.PROP_GENERIC_ACTION_DESCRIPTION, "My first action description!");
		properties.put(LyseModel.PROP_GENERIC_ACTION_DUE_DATE, new DateTime(2014, 10, 21, 11, 0, 0, 0).toDate());
		ChildAssociationRef actionChildNodeRef = null;
		try {
			// The child association is kept rather than only its child node, and the node is read
			// from it after the try block.
			actionChildNodeRef = _nodeService.createNode(actionList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_GENERIC_ACTION_LIST, properties);
			// The responsible group is the same company rep group for both items of
			// testEpcPermissions, whichever user created them.
			_nodeService.createAssociation(actionChildNodeRef.getChildRef(), _authorityService.getAuthorityNodeRef(_siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteCompanyRep")), LyseDatalistModel.ASSOC_RESPONSIBLE_GROUPS);
		} catch(Throwable t) {
			t.printStackTrace();
		}
		return actionChildNodeRef.getChildRef();
	}
}
