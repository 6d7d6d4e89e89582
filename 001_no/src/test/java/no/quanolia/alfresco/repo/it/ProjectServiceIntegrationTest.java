/*
 * Integration tests that drive the project service against a running repository, checking site
 * classification, parent and sub-project links, group lookups, data-list creation and node
 * permissions. Before each test, setup creates a fresh moderated project site, a contractor user
 * and two groups as admin; cleanUp removes the user and clears the security context. Most tests
 * build extra sites, link them to the project site with node associations, call one service method
 * and delete those sites again. Calls that need a transaction go through transactionHelper,
 * usually inside anonymous callbacks. The private helpers at the end wrap service calls the same
 * way or create a row in the site's contractors document list.
 */
package no.quanolia.alfresco.repo.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.quanolia.alfresco.repo.bean.InterfaceDocumentBean;
import no.quanolia.alfresco.repo.bean.PersonBean;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.project.ProjectServiceImpl;

import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.view.ImporterException;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.extensions.surf.util.I18NUtil;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class ProjectServiceIntegrationTest extends AbstractLyseRepoIntegrationTest {

	/**
	 * Project site rebuilt before every test; most other tests link their own sites to it as
	 * parent or interface project.
	 */
	private SiteInfo projectSite;
	/**
	 * User name for the contractor account; a timestamp suffix keeps it unique across runs, and
	 * cleanUp deletes it by this name.
	 */
	private String contractorBaseUser;
	/**
	 * Group made in setup with no site role; several tests use it as a group that is not tied to
	 * any site.
	 */
	private String contractorGroup;
	private String companyGroup;
	/**
	 * Person node of the contractor user, kept so getPersonBean can be tested against a known user
	 * name.
	 */
	private NodeRef contractorBaseUserNodeRef;

	/**
	 * Runs before each test, not once per class, despite the method name, so every test starts
	 * with its own site, user and groups. It must run as admin for site and authority creation to
	 * succeed.
	 */
	@Before
	public void beforeClassSetup() {
		// Admin stays the current user for the test body, which the single-argument membership
		// checks further down rely on.
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		projectSite = createSite("lyse-project", "projectSite" + System.currentTimeMillis(),
			SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
		assertNotNull(projectSite);
		contractorBaseUser = "contractorBase" + System.currentTimeMillis();
		contractorBaseUserNodeRef = createUser(contractorBaseUser);

		contractorGroup = _authorityService.createAuthority(AuthorityType.GROUP, "contractorGroup" + System.currentTimeMillis());
		assertNotNull(contractorGroup);
		companyGroup = _authorityService.createAuthority(AuthorityType.GROUP, "companyGroup" + System.currentTimeMillis());
		assertNotNull(companyGroup);
	}

	/**
	 * Teardown hook of the base class. It deletes the person first, then the login only if one
	 * still exists, so a missing login does not cause an error.
	 */
	@Override
	protected void cleanUp() {
		deleteUser(contractorBaseUser);
		if (_authenticationService.authenticationExists(contractorBaseUser)) {
			getServiceRegistry().getAuthenticationService().deleteAuthentication(contractorBaseUser);
		}
		// Clears the admin identity set in setup so the next test begins without a leftover user.
		_authenticationComponent.clearCurrentSecurityContext();
	}
	@Test
	public void isProjectSite_ok() {
		// The site was created with the project preset and type, so the service is expected to
		// classify it as a project site.
		Boolean isProjectSite = projectService.isProjectSite(projectSite);
		assertTrue(isProjectSite);
	}

	@Test
	public void getProjectForNode_ok() {
		// A plain content node placed directly under the site node, with no container folder
		// between them; the lookup must still find the owning site.
		NodeRef nodeRef = _nodeService.createNode(projectSite.getNodeRef()
			, ContentModel.ASSOC_CONTAINS
			, QName.createQName("cm", "somethingsomething")
			, ContentModel.TYPE_CONTENT
			, null).getChildRef();

		SiteInfo siteInfo = projectService.getProjectForNode(nodeRef);
		assertNotNull(siteInfo);
	}

	@Test
	public void hasCyclicDependency_ok() {
		// Sets admin again, although setup already did, so creating the two extra sites does not
		// depend on setup order.
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

		SiteInfo site1 = createSite("contractor-project", "firstSite" + System.currentTimeMillis(),
			SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
		SiteInfo site2 = createSite("contractor-project", "firstSite" + System.currentTimeMillis(),
			SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);

		// Sub-project links point from the child site to its parent. This one makes site1 point to
		// projectSite.
		_nodeService.createAssociation(site1.getNodeRef(), projectSite.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);
		// site2 points to site1, so the chain is site2 → site1 → projectSite. Asking about
		// projectSite and site2 together is expected to report a cycle, since site2 already
		// reaches projectSite through site1.
		_nodeService.createAssociation(site2.getNodeRef(), site1.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);

		Boolean hasCyclicDependency = projectService.hasCyclicDependency(projectSite.getNodeRef()
			, site2.getNodeRef()
			, LyseProjectModel.ASSOC_SUB_PROJECT);
		assertTrue(hasCyclicDependency);

	}

	@Test
	public void getDocsWithProjectMetaData_ok() {
		// Goes through the private wrapper so the query runs in its own read-write transaction.
		List<NodeRef> list = getDocsWithProjectMetaData();
		assertNotNull(list);
	}

	@Test
	public void isValidSiteAndUser_ok() {
		// A null site name is passed to createSite, which leaves it to the base class to choose
		// one.
		SiteInfo contractorSite = createSite("contractor-project", null
			, SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
		assertNotNull(contractorSite);
		// Gives the user a contributor role on the new site so that both the site and the
		// membership exist for the positive check.
		setSiteMembership(contractorSite.getShortName(), contractorBaseUser, "SiteContributor");

		// A bare instance with only the site service injected, so the check under test may use
		// nothing else.
		ProjectServiceImpl pi = new ProjectServiceImpl();
		pi.setSiteService(_siteService);
		boolean valid = pi.isValidSiteAndUser(contractorSite.getShortName(), contractorBaseUser);
		assertTrue(valid);
		deleteSite(contractorSite);
	}

	/**
	 * A null site short name must give false instead of an exception.
	 */
	@Test
	public void isValidSiteAndUser_null() {
		ProjectServiceImpl pi = new ProjectServiceImpl();
		pi.setSiteService(_siteService);
		boolean valid = pi.isValidSiteAndUser(null, contractorBaseUser);
		assertFalse(valid);
	}

	/**
	 * A null user name must give false for an existing site.
	 */
	@Test
	public void isValidSiteAndUser_null1() {
		ProjectServiceImpl pi = new ProjectServiceImpl();
		pi.setSiteService(_siteService);
		boolean valid = pi.isValidSiteAndUser(projectSite.getShortName(), null);
		assertFalse(valid);
	}

	/**
	 * A site name that was never created must give false.
	 */
	@Test
	public void isValidSiteAndUser_noSite() {
		ProjectServiceImpl pi = new ProjectServiceImpl();
		pi.setSiteService(_siteService);
		boolean valid = pi.isValidSiteAndUser("fakesite", contractorBaseUser);
		assertFalse(valid);
	}

	/**
	 * Uses the bean from the application context instead of a hand-wired instance; an unknown user
	 * on a real site must give false.
	 */
	@Test
	public void isValidSiteAndUser_noUser() {
		boolean valid = ((ProjectServiceImpl) getApplicationContext().getBean("lyse.projectService", ProjectServiceImpl.class))
			.isValidSiteAndUser(projectSite.getShortName(), "fakeuser");
		assertFalse(valid);
	}

	/**
	 * A classpath resource that does not exist must surface as ImporterException and not as a raw
	 * I/O error.
	 */
	@Test(expected = ImporterException.class)
	public void getReader_ImporterException() {
		ProjectService pi = (ProjectService) getApplicationContext().getBean("lyse.projectService", ProjectServiceImpl.class);
		pi.getReader("testlul", "UTF-8");
	}

	/**
	 * The path names a bootstrap resource that exists, so the failure comes only from the invalid
	 * charset name; the checked encoding error is expected to be wrapped in ImporterException.
	 */
	@Test(expected = ImporterException.class)
	public void getReader_UnsupportedEncodingException() {
		ProjectService pi = (ProjectService) getApplicationContext().getBean("lyse.projectService", ProjectServiceImpl.class);
		pi.getReader("alfresco/module/lyse-repo/context/bootstrap/project/lyse-project-categories.xml", "LUL ENCODING HAHA");
	}

	@Test
	public void createAttachmentsFolderDataListAndLink_ok() {
		// The data-list container lives under the site node as a child named "dataLists"; the test
		// assumes the project preset created it.
		NodeRef datalistContainerNodeRef = _nodeService.getChildByName(projectSite.getNodeRef(), ContentModel.ASSOC_CONTAINS, "dataLists");
		// The site short name is read from cm:name on the site node and passed on so the service
		// can relate the new list to this site.
		String siteShortName = (String) _nodeService.getProperty(projectSite.getNodeRef(), ContentModel.PROP_NAME);
		NodeRef datalist = _nodeService.getChildByName(datalistContainerNodeRef, ContentModel.ASSOC_CONTAINS, "Logistic Schedule");
		// Checks first that no list of that name exists, so the later non-null result proves the
		// call created it.
		assertNull(datalist);
		// Name and title are both "Logistic Schedule", the description comes from the message
		// bundle, and the item type is given as a prefixed type string.
		projectService.createAttachmentsFolderDataListAndLink(datalistContainerNodeRef, "Logistic Schedule", "Logistic Schedule", I18NUtil.getMessage("interface.los.description"), "lysedl:logisticScheduleDatalist", siteShortName);
		datalist = _nodeService.getChildByName(datalistContainerNodeRef, ContentModel.ASSOC_CONTAINS, "Logistic Schedule");
		assertNotNull(datalist);

	}

	@Test
	public void getPersonBean_ok() {
		// Person lookup through the context bean; the bean's user name must match the one the
		// person was created with.
		PersonBean person = ((ProjectServiceImpl) getApplicationContext().getBean("lyse.projectService", ProjectServiceImpl.class))
			.getPersonBean(contractorBaseUserNodeRef);
		assertNotNull(person);
		assertEquals(person.getUserName(), contractorBaseUser);
	}
	/**
	 * A null node reference must give a null bean, with only the node service wired.
	 */
	@Test
	public void getPersonBean_null() {
		ProjectServiceImpl pi = new ProjectServiceImpl();
		pi.setNodeService(_nodeService);
		PersonBean person = pi.getPersonBean(null);
		assertNull(person);
	}

	@Test
	public void getSiteGroups_empty() {
		// The group made in setup holds no role on this site, so filtering the site's groups by it
		// is expected to give an empty list.
		List<String> result = projectService.getSiteGroups(projectSite.getShortName(), new String[]{contractorGroup});
		assertTrue(result.isEmpty());
	}

	@Test
	public void getAllContractorGroups_ok() {
		// A contractor-preset site is expected to come with contractor groups of its own, so the
		// list must not be empty.
		SiteInfo contractorSite = createSite("contractor-project", null
			, SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
		assertNotNull(contractorSite);

		assertFalse(getAllContractorGroups(contractorSite.getShortName()).isEmpty());
		deleteSite(contractorSite);
	}

	/**
	 * Null site name must yield null, not an exception.
	 */
	@Test
	public void getCompanyRepGroup_null() {
		assertNull(projectService.getCompanyRepGroup(null));
	}

	/**
	 * Same null contract for the contractor representative group lookup.
	 */
	@Test
	public void getContractorRepGroup_null() {
		assertNull(projectService.getContractorRepGroup(null));
	}

	@Test
	public void getContractorRepGroup_ok() {
		SiteInfo contractorSite = createSite("contractor-project", null
			, SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
		assertNotNull(contractorSite);

		// The wrapper runs the lookup in a new transaction; the group name returned for a fresh
		// contractor site must not be empty.
		assertFalse(getContractorRepGroup(contractorSite.getShortName()).isEmpty());
		deleteSite(contractorSite);
	}

	@Test
	public void getContractorSites_ok() {
		SiteInfo contractorSite = createSite("contractor-project", null
			, SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
		assertNotNull(contractorSite);
		// Links projectSite as the source of a sub-project association to the contractor site,
		// giving the contractor site a parent whose contractor sites can be listed.
		_nodeService.createAssociation(projectSite.getNodeRef(), contractorSite.getNodeRef()
			, LyseProjectModel.ASSOC_SUB_PROJECT);

		// Lookup starts from the child site's name; at least the contractor site itself is
		// expected back through its parent.
		List<SiteInfo> result = projectService.getContractorSites(contractorSite.getShortName());
		assertNotNull(result);
		assertTrue(!result.isEmpty());
		deleteSite(contractorSite);
	}

	@Test
	public void getContractorSites_noRootProjectSite() {
		SiteInfo contractorSite = createSite("contractor-project", null
			, SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
		assertNotNull(contractorSite);
		// With no parent association the lookup has nowhere to start, so an empty list is
		// expected, not null.
		List<SiteInfo> contractorSites = projectService.getContractorSites(contractorSite.getShortName());
		assertTrue(contractorSites.isEmpty());
		deleteSite(contractorSite);
	}

	@Test
	public void getContractorSites_emptyResult() {
		// An HSE-preset site linked under the project; it is expected not to count as a contractor
		// site, so the result is empty.
		SiteInfo hseSite = createSite("hse-site", null
			, SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
		assertNotNull(hseSite);
		_nodeService.createAssociation(projectSite.getNodeRef(), hseSite.getNodeRef()
			, LyseProjectModel.ASSOC_SUB_PROJECT);

		List<SiteInfo> result = projectService.getContractorSites(hseSite.getShortName());
		assertTrue(result.isEmpty());
		deleteSite(hseSite);
	}

	@Test
	public void getFilteredInterfaceDocuments_empty() {
		SiteInfo interfaceSite = createSite("interface-site", null
			, SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
		assertNotNull(interfaceSite);
		// Reads the interface-project associations in which projectSite is the target; the link
		// below is added only when that list is empty.
		List<AssociationRef> associationRefList = _nodeService.getSourceAssocs(projectSite.getNodeRef(), LyseProjectModel.ASSOC_INTERFACE_PROJECT);

		if (associationRefList.size() == 0) {
			// Makes projectSite the source of an interface-project association to the interface
			// site.
			_nodeService.createAssociation(projectSite.getNodeRef(), interfaceSite.getNodeRef(), LyseProjectModel.ASSOC_INTERFACE_PROJECT);
		}

		// The same check-then-link step for the sub-project association.
		associationRefList = _nodeService.getSourceAssocs(projectSite.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);

		if (associationRefList.size() == 0) {
			_nodeService.createAssociation(projectSite.getNodeRef(), interfaceSite.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);
		}

		// A typed null array, so the call resolves to the overload that takes String arrays for
		// the three filter lists.
		String[] nullString = null;

		// All filters, the group and the contractor site are null; only the interface site name is
		// set, and an empty, non-null list is expected.
		List<InterfaceDocumentBean> result = projectService.getFilteredInterfaceDocuments(nullString,
			nullString,
			nullString,
			null,
			null,
			interfaceSite.getShortName());

		assertNotNull(result);
		assertTrue(result.isEmpty());
		deleteSite(interfaceSite);
	}

	@Test
	public void getFilteredInterfaceDocuments_almostOk() {
		SiteInfo interfaceSite = createSite("interface-site", null
			, SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
		assertNotNull(interfaceSite);

		SiteInfo epcSite = createSite("contractor-project", null
			, SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
		assertNotNull(epcSite);

		// Only the interface-project link is created here; the contractor site gets no sub-project
		// link to projectSite.
		List<AssociationRef> _assocRefList = _nodeService.getSourceAssocs(projectSite.getNodeRef(), LyseProjectModel.ASSOC_INTERFACE_PROJECT);

		if (_assocRefList.size() == 0) {
			_nodeService.createAssociation(projectSite.getNodeRef(), interfaceSite.getNodeRef(), LyseProjectModel.ASSOC_INTERFACE_PROJECT);
		}

		// These filter values mirror the document type, review status and area that createCdl
		// writes on the row below.
		String[] dt = {"Overview"};
		String[] rs = {"draft"};
		String[] ar = {"Installation"};
		// This local shadows the field of the same name. createCdl still reads the field, so the
		// row's reviewers text holds the group from setup, not this new one.
		String contractorGroup = _authorityService.createAuthority(AuthorityType.GROUP, "contractorGroup" + System.currentTimeMillis());
		assertNotNull(contractorGroup);
		// Puts the contractor user into the new group before it is passed to the filter as the
		// group to check.
		_authorityService.addAuthority(contractorGroup, contractorBaseUser);

		// Creates one contractor document row in the contractor site's list so that the filter has
		// data to work on.
		NodeRef cdlNodeRef = createCdl(epcSite.getShortName());
		assertNotNull(cdlNodeRef);

		// Even with a matching row the result is expected to be empty, which is what the test name
		// reflects.
		List<InterfaceDocumentBean> result = projectService.getFilteredInterfaceDocuments(dt,
			rs,
			ar,
			contractorGroup,
			epcSite.getShortName(),
			interfaceSite.getShortName());

		assertNotNull(result);
		assertTrue(result.isEmpty());

		deleteSite(interfaceSite);
		deleteSite(epcSite);
	}

	@Test
	public void getEpcParent_ok() {
		SiteInfo epcSite = createSite("contractor-project", null
			, SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
		assertNotNull(epcSite);
		// Sub-project link from the project to the contractor site, so the parent lookup can find
		// the project.
		_nodeService.createAssociation(projectSite.getNodeRef()
			, epcSite.getNodeRef()
			, LyseProjectModel.ASSOC_SUB_PROJECT);

		// Lookup by the child's short name is expected to return the site that holds the
		// sub-project link.
		SiteInfo result = projectService.getParentProject(epcSite.getShortName());
		assertNotNull(result);
		assertEquals(projectSite, result);
		deleteSite(epcSite);
	}

	@Test
	public void getEpcParent_null() {
		SiteInfo epcSite = createSite("contractor-project", null
			, SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
		assertNotNull(epcSite);

		// With no link in either direction, null is expected.
		SiteInfo result = projectService.getParentProject(epcSite.getShortName());
		assertNull(result);
		deleteSite(epcSite);
	}

	@Test
	public void getInterfaceParent_null() {
		SiteInfo interfaceSite = createSite("interface-site", null
			, SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
		assertNotNull(interfaceSite);

		// An interface site with no interface-project link has no parent, so null is expected.
		SiteInfo result = projectService.getParentProject(interfaceSite.getShortName());
		assertNull(result);
		deleteSite(interfaceSite);
	}

	@Test
	public void getInterfaceParent_ok() {
		SiteInfo interfaceSite = createSite("interface-site", null
			, SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
		assertNotNull(interfaceSite);

		// An interface site is linked to its parent through the interface-project association, not
		// through the sub-project one.
		List<AssociationRef> _assocRefList = _nodeService.getSourceAssocs(projectSite.getNodeRef(), LyseProjectModel.ASSOC_INTERFACE_PROJECT);

		if (_assocRefList.size() == 0) {
			_nodeService.createAssociation(projectSite.getNodeRef(), interfaceSite.getNodeRef(), LyseProjectModel.ASSOC_INTERFACE_PROJECT);
		}

		// The parent lookup is expected to follow that link as well and return projectSite.
		SiteInfo result = projectService.getParentProject(interfaceSite.getShortName());
		assertNotNull(result);
		assertEquals(projectSite, result);
		deleteSite(interfaceSite);
	}

	@Test
	public void isObserver() throws Exception {
		final SiteInfo epcSite = createSite("contractor-project", null
			, SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
		assertNotNull(epcSite);

		// Adds the user directly to the site's observer role group, named through the site
		// service, and not through site membership.
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(epcSite.getShortName(), "SiteCompanyObs"), contractorBaseUser);
		// Runs the check in a new read-write transaction, so it reads the group change made just
		// above.
		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				assertTrue(projectService.isObserver(contractorBaseUser, epcSite.getShortName()));
				return null;
			}
		}, false, true);

		deleteSite(epcSite);
	}

	@Test
	public void isSiteGroupMember_ok() {
		List<String> groups = new ArrayList<>();
		// The current user is admin from setup, so the administrator role in the list is expected
		// to match.
		groups.add("ROLE_ADMINISTRATOR");

		boolean result = projectService.isSiteGroupMember(groups);
		assertTrue(result);
	}

	@Test
	public void isSiteGroupMember_null() {
		List<String> groups = new ArrayList<>();
		// A string that names no authority must not match.
		groups.add("not a role");

		boolean result = projectService.isSiteGroupMember(groups);
		assertFalse(result);
	}

	@Test
	public void isContractorUser_ok() {
		final SiteInfo epcSite = createSite("contractor-project", null
			, SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
		assertNotNull(epcSite);

		// Adds the user to the site's contractor base role group, so the two-argument check is
		// expected to be true.
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(epcSite.getShortName(), "SiteContractorBase"), contractorBaseUser);
		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				assertTrue(projectService.isContractorUser(contractorBaseUser, epcSite.getShortName()));

				return null;
			}
		}, false, true);

		deleteSite(epcSite);
	}

	@Test
	public void isContractorUser_notOk() {
		final SiteInfo epcSite = createSite("contractor-project", null
			, SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
		assertNotNull(epcSite);

		// Same check without adding the user to any group, so false is expected.
		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				assertFalse(projectService.isContractorUser(contractorBaseUser, epcSite.getShortName()));

				return null;
			}
		}, false, true);

		deleteSite(epcSite);
	}

	@Test
	public void isCompanyUser_notOk() {
		final SiteInfo epcSite = createSite("contractor-project", null
			, SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
		assertNotNull(epcSite);

		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				// The single-argument form checks the current user, here admin, who holds no
				// company role on the fresh site.
				assertFalse(projectService.isCompanyUser(epcSite.getShortName()));

				return null;
			}
		}, false, true);

		deleteSite(epcSite);
	}

	@Test
	public void isContractorUser1_notOk() {
		final SiteInfo epcSite = createSite("contractor-project", null
			, SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
		assertNotNull(epcSite);

		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				// Single-argument contractor check for admin, who holds no contractor role on this
				// site.
				assertFalse(projectService.isContractorUser(epcSite.getShortName()));

				return null;
			}
		}, false, true);

		deleteSite(epcSite);
	}

	@Test
	public void setPermissions() {
		// Only the permission service is wired, so the method under test may use nothing else.
		final ProjectServiceImpl pi = new ProjectServiceImpl();
		pi.setPermissionService(_permissionService);

		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				NodeRef nodeRef = _nodeService.createNode(projectSite.getNodeRef(), ContentModel.ASSOC_CONTAINS, QName.createQName("cm", "name"), ContentModel.TYPE_CONTENT, null).getChildRef();
				Set<String> authorities = new HashSet<String>();
				authorities.add(contractorGroup);
				// The last argument picks between the two modes; here the group gets
				// SiteContributor with true.
				pi.setPermissions(nodeRef, authorities, "SiteContributor", true);

				// Snapshot of the explicit permissions after the first call, used to compare with
				// the state after the second.
				Set<AccessPermission> accPermission = _permissionService.getAllSetPermissions(nodeRef);
				// Same group and role with false; the test expects the second call to leave fewer
				// explicit entries than the first.
				pi.setPermissions(nodeRef, authorities, "SiteContributor", false);

				Set<AccessPermission> accPermission2 = _permissionService.getAllSetPermissions(nodeRef);
				// For example, if the first call left one entry for the group and the second
				// removed it, the sizes are 1 and 0 and the assert holds.
				assertTrue(accPermission.size() > accPermission2.size());
				return null;
			}
		}, false, true);
	}

	@Test
	public void setNecPermissions() {
		// The NEC variant takes contractor and company group lists plus one representative group
		// of each kind.
		final ProjectServiceImpl pi = new ProjectServiceImpl();
		pi.setPermissionService(_permissionService);

		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				NodeRef nodeRef = _nodeService.createNode(projectSite.getNodeRef(), ContentModel.ASSOC_CONTAINS, QName.createQName("cm", "name"), ContentModel.TYPE_CONTENT, null).getChildRef();

				List<String> contractorGroups = new ArrayList<>();
				contractorGroups.add(contractorGroup);

				List<String> companyGroups = new ArrayList<>();
				companyGroups.add(companyGroup);

				// Permissions are read before the call because the new node starts with none of
				// its own.
				Set<AccessPermission> accPermission = _permissionService.getAllSetPermissions(nodeRef);
				pi.setNecPermissions(nodeRef, contractorGroups, companyGroups, contractorGroup, companyGroup);

				Set<AccessPermission> accPermission2 = _permissionService.getAllSetPermissions(nodeRef);
				assertNotEquals(accPermission, accPermission2);
				// Besides changing the explicit entries, the call is expected to stop the node
				// inheriting permissions from the site.
				assertFalse(_permissionService.getInheritParentPermissions(nodeRef));
				return null;
			}
		}, false, true);
	}

	/**
	 * Same contract as the NEC test, for the QC permission set.
	 */
	@Test
	public void setQcPermissions() {
		final ProjectServiceImpl pi = new ProjectServiceImpl();
		pi.setPermissionService(_permissionService);

		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				NodeRef nodeRef = _nodeService.createNode(projectSite.getNodeRef(), ContentModel.ASSOC_CONTAINS, QName.createQName("cm", "name"), ContentModel.TYPE_CONTENT, null).getChildRef();

				List<String> contractorGroups = new ArrayList<>();
				contractorGroups.add(contractorGroup);

				List<String> companyGroups = new ArrayList<>();
				companyGroups.add(companyGroup);

				Set<AccessPermission> accPermission = _permissionService.getAllSetPermissions(nodeRef);
				pi.setQcPermissions(nodeRef, contractorGroups, companyGroups, contractorGroup, companyGroup);

				Set<AccessPermission> accPermission2 = _permissionService.getAllSetPermissions(nodeRef);
				assertNotEquals(accPermission, accPermission2);
				assertFalse(_permissionService.getInheritParentPermissions(nodeRef));
				return null;
			}
		}, false, true);
	}

	@Test
	public void hasContractRelatedParent_ok() {
		// Site and node services are wired because finding the parent walks from the node up to
		// its site.
		final ProjectServiceImpl pi = new ProjectServiceImpl();
		pi.setSiteService(_siteService);
		pi.setNodeService(_nodeService);

		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				NodeRef nodeRef = _nodeService.createNode(projectSite.getNodeRef(), ContentModel.ASSOC_CONTAINS, QName.createQName("cm", "name"), ContentModel.TYPE_CONTENT, null).getChildRef();

				// The aspect is placed on the site node, the direct parent of the new node, so the
				// upward search finds it one level up.
				_nodeService.addAspect(projectSite.getNodeRef(), LyseModel.ASPECT_CONTRACT_RELATED, null);

				assertTrue(pi.hasContractRelatedParent(nodeRef));

				// Removed again within the same transaction, after the assertion.
				_nodeService.removeAspect(projectSite.getNodeRef(), LyseModel.ASPECT_CONTRACT_RELATED);

				return null;
			}
		}, false, true);
	}

	@Test
	public void hasNecRelatedParent_ok() {
		final ProjectServiceImpl pi = new ProjectServiceImpl();
		pi.setSiteService(_siteService);
		pi.setNodeService(_nodeService);

		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				NodeRef nodeRef = _nodeService.createNode(projectSite.getNodeRef(), ContentModel.ASSOC_CONTAINS, QName.createQName("cm", "name"), ContentModel.TYPE_CONTENT, null).getChildRef();

				// NEC marker on the site node; the child node is expected to report an NEC-related
				// parent.
				_nodeService.addAspect(projectSite.getNodeRef(), LyseModel.ASPECT_HSE_NEC_RELATED, null);

				assertTrue(pi.hasNecRelatedParent(nodeRef));

				_nodeService.removeAspect(projectSite.getNodeRef(), LyseModel.ASPECT_HSE_NEC_RELATED);

				return null;
			}
		}, false, true);
	}

	@Test
	public void getNecRelatedParent_ok() {
		final ProjectServiceImpl pi = new ProjectServiceImpl();
		pi.setSiteService(_siteService);
		pi.setNodeService(_nodeService);

		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				NodeRef nodeRef = _nodeService.createNode(projectSite.getNodeRef(), ContentModel.ASSOC_CONTAINS, QName.createQName("cm", "name"), ContentModel.TYPE_CONTENT, null).getChildRef();

				_nodeService.addAspect(projectSite.getNodeRef(), LyseModel.ASPECT_HSE_NEC_RELATED, null);

				// The getter returns the marked ancestor itself, which here is the site node.
				assertEquals(projectSite.getNodeRef(), pi.getNecRelatedParent(nodeRef));

				_nodeService.removeAspect(projectSite.getNodeRef(), LyseModel.ASPECT_HSE_NEC_RELATED);

				return null;
			}
		}, false, true);
	}

	@Test
	public void getNecRelatedParent_null() {
		final ProjectServiceImpl pi = new ProjectServiceImpl();
		pi.setSiteService(_siteService);
		pi.setNodeService(_nodeService);

		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				NodeRef nodeRef = _nodeService.createNode(projectSite.getNodeRef(), ContentModel.ASSOC_CONTAINS, QName.createQName("cm", "name"), ContentModel.TYPE_CONTENT, null).getChildRef();

				// No marker anywhere above the node, so null is expected, not an exception.
				assertNull(pi.getNecRelatedParent(nodeRef));

				return null;
			}
		}, false, true);
	}

	@Test
	public void hasQcRelatedParent_ok() {
		final ProjectServiceImpl pi = new ProjectServiceImpl();
		pi.setSiteService(_siteService);
		pi.setNodeService(_nodeService);

		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				NodeRef nodeRef = _nodeService.createNode(projectSite.getNodeRef(), ContentModel.ASSOC_CONTAINS, QName.createQName("cm", "name"), ContentModel.TYPE_CONTENT, null).getChildRef();

				// QC marker on the site node; the child is expected to report a QC-related parent.
				_nodeService.addAspect(projectSite.getNodeRef(), LyseModel.ASPECT_CIVIL_QC_RELATED, null);

				assertTrue(pi.hasQcRelatedParent(nodeRef));

				_nodeService.removeAspect(projectSite.getNodeRef(), LyseModel.ASPECT_CIVIL_QC_RELATED);

				return null;
			}
		}, false, true);
	}

	@Test
	public void getQcRelatedParent_ok() {
		final ProjectServiceImpl pi = new ProjectServiceImpl();
		pi.setSiteService(_siteService);
		pi.setNodeService(_nodeService);

		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				NodeRef nodeRef = _nodeService.createNode(projectSite.getNodeRef(), ContentModel.ASSOC_CONTAINS, QName.createQName("cm", "name"), ContentModel.TYPE_CONTENT, null).getChildRef();

				_nodeService.addAspect(projectSite.getNodeRef(), LyseModel.ASPECT_CIVIL_QC_RELATED, null);

				// The getter is expected to return the site node that carries the QC marker.
				assertEquals(projectSite.getNodeRef(), pi.getQcRelatedParent(nodeRef));

				_nodeService.removeAspect(projectSite.getNodeRef(), LyseModel.ASPECT_CIVIL_QC_RELATED);

				return null;
			}
		}, false, true);
	}

	@Test
	public void getQcRelatedParent_null() {
		final ProjectServiceImpl pi = new ProjectServiceImpl();
		pi.setSiteService(_siteService);
		pi.setNodeService(_nodeService);

		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				NodeRef nodeRef = _nodeService.createNode(projectSite.getNodeRef(), ContentModel.ASSOC_CONTAINS, QName.createQName("cm", "name"), ContentModel.TYPE_CONTENT, null).getChildRef();

				// Without the QC marker on any ancestor, null is expected.
				assertNull(pi.getQcRelatedParent(nodeRef));

				return null;
			}
		}, false, true);
	}

	@Test
	public void getAllGroups_ok() {
		// Only the site service is wired, so the group expansion goes through it alone.
		final ProjectServiceImpl pi = new ProjectServiceImpl();
		pi.setSiteService(_siteService);

		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				// The group passed in is expected to appear in its own result, so the expansion
				// includes the starting group.
				assertTrue(pi.getAllGroups(contractorGroup).contains(contractorGroup));

				return null;
			}

		}, false, true);
	}

	/**
	 * Finds the site's "Contractors Documents" data list and adds one row to it. The test fails at
	 * once if the site has no "dataLists" container, since every later step depends on it.
	 */
	private NodeRef createCdl(String siteShortName) {
		if (!_siteService.hasContainer(siteShortName, "dataLists")) {
			fail("Datalist container gone missing!");
		}
		NodeRef datalistContainer = _siteService.getContainer(siteShortName, "dataLists");

		// Looks the list up by name under the container; the result goes on to the NodeRef
		// overload unchecked.
		NodeRef cdlList = projectService.getDataListByName(datalistContainer, "Contractors Documents");

		// Calls the NodeRef overload, which does the write in its own transaction.
		NodeRef cdlNodeRef = createCdl(cdlList);

		return cdlNodeRef;
	}

	/**
	 * Creates a single contractor document row under the given list in a new read-write
	 * transaction and returns its node.
	 */
	private NodeRef createCdl(final NodeRef cdrList) {
		// Declared outside the callback so the anonymous class can capture it; it is final, so
		// only its contents change.
		final PropertyMap properties = new PropertyMap();

		NodeRef cdrNodeRef = transactionHelper.doInTransaction(new RetryingTransactionCallback<NodeRef>() {
			@Override
			public NodeRef execute() throws Throwable {
				// The map is filled inside the callback, so a retried attempt writes the same keys
				// again and ends in the same state.
				properties.put(LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.DRAFT.getValue());
				properties.put(LyseModel.PROP_CDL_AREA_SYSTEM, "Installation");
				properties.put(LyseModel.PROP_CONTRACTORS_DOCUMENT_TYPE, "Overview");
				properties.put(LyseDatalistModel.PROP_CDL_INTERFACE_REVIEWERS_AS_TEXT, contractorGroup);

				// A random GUID gives the association name, so repeated calls never clash on the
				// child name.
				NodeRef cdlNodeRef = _nodeService.createNode(cdrList,
					ContentModel.ASSOC_CONTAINS,
					QName.createQName(GUID.generate()),
					LyseDatalistModel.TYPE_CDL_LIST,
					properties).getChildRef();

				return cdlNodeRef;
			}
		}, false, true);

		return cdrNodeRef;
	}

	/**
	 * Runs the contractor group lookup in a new read-write transaction and returns its list
	 * unchanged.
	 */
	private List<String> getAllContractorGroups(final String siteShortName) {
		return transactionHelper.doInTransaction(new RetryingTransactionCallback<List<String>>() {
			@Override
			public List<String> execute() throws Throwable {
				return projectService.getAllContractorGroups(siteShortName);
			}
		}, false, true);

	}

	/**
	 * Runs the contractor representative group lookup in a new read-write transaction.
	 */
	private String getContractorRepGroup(final String siteShortName) {
		return transactionHelper.doInTransaction(new RetryingTransactionCallback<String>() {
			@Override
			public String execute() throws Throwable {
				return projectService.getContractorRepGroup(siteShortName);
			}
		}, false, true);

	}

	/**
	 * Queries documents under projectSite that carry project metadata, in its own transaction; the
	 * caller checks only that the list is not null.
	 */
	private List<NodeRef> getDocsWithProjectMetaData() {
		return transactionHelper.doInTransaction(new RetryingTransactionCallback<List<NodeRef>>() {
			@Override
			public List<NodeRef> execute() throws Throwable {
				return projectService.getDocsWithProjectMetaData(projectSite.getNodeRef());

			}
		}, false, true);

	}
}
