/*
 * Checks that putting users into site representative roles also puts them into the matching base
 * groups. Two private project sites are created once per class, and four fresh users are made and
 * placed in role groups before every test. The test then reads each user's authorities in separate
 * new transactions, as admin. It asserts that company and contractor representatives reach their
 * base groups, that the observer does not reach the company base group, and that MCC memberships
 * show up. cleanUp removes the users afterwards.
 */
package no.quanolia.alfresco.repo.it;

import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class LyseBaseGroupInterceptorIntegrationTest extends AbstractLyseRepoIntegrationTest {

	private static final Logger logger = Logger.getLogger(LyseBaseGroupInterceptorIntegrationTest.class);
	
	/**
	 * Static so that the sites created during the first setup survive the new test instance JUnit
	 * makes for each test.
	 */
	static SiteInfo site;
	static SiteInfo mccSite;

	private String contractorUser;
	private String companyObsUser;

	private String companyRepUser;

	private String contractorRepUser;
	private NodeRef contractorUserNodeRef;
	private NodeRef companyObsUserNodeRef;

	private NodeRef contractorRepUserNodeRef;

	private NodeRef companyRepUserNodeRef;
	
	private static final InitClassHelper initClassHelper = new InitClassHelper(LyseBaseGroupInterceptorIntegrationTest.class);
	
	@Before
	public void beforeClassSetup() {
		
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		
		// The helper's flag is static and shared, so both sites are built only in the first setup.
		if (!initClassHelper.isClassInitialzed()) {
			 site = createSite("contractor-project", "firstSite"+ System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
			 mccSite = createSite("mcc-site", "mccSite"+System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
			 
			 Assert.assertNotNull(mccSite);
			 Assert.assertNotNull(site);
			initClassHelper.disableNotNeededInBeforeClass();
		}
				
		// The timestamp suffix makes the names unique on every run, and the distinct prefixes keep
		// the four users apart.
		contractorUser = "contractor" + System.currentTimeMillis();
		contractorUserNodeRef = createUser(contractorUser);

		companyObsUser = "companyObs" + System.currentTimeMillis();
		companyObsUserNodeRef = createUser(companyObsUser);

		contractorRepUser = "contractorRep" + System.currentTimeMillis();
		contractorRepUserNodeRef = createUser(contractorRepUser);

		companyRepUser = "companyRep" + System.currentTimeMillis();
		companyRepUserNodeRef = createUser(companyRepUser);
		
		// contractorUser and contractorRepUser both join the same contractor representative group,
		// while companyObsUser only gets the observer role.
		String sitecontractorRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorRep");
		_authorityService.addAuthority(sitecontractorRepGroupShortName, contractorUser);
		
		String sitecompanyObsGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyObs");
		_authorityService.addAuthority(sitecompanyObsGroupShortName, companyObsUser);
		
		_authorityService.addAuthority(sitecontractorRepGroupShortName, contractorRepUser);
		String sitecompanyRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyRep");
		_authorityService.addAuthority(sitecompanyRepGroupShortName, companyRepUser);
		
		// Memberships in the MCC site feed the MCC checks later in the test.
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(mccSite.getShortName(), "SiteMCCContractors"), contractorUser);
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(mccSite.getShortName(), "SiteMCCCompanyMC"), companyRepUser);
		
		// After setup no user is current, so the test has to set admin itself before touching
		// authorities.
		_authenticationComponent.clearCurrentSecurityContext();
	}

	@Test
	public void testBaseGroupAddition() {

		//Observer groups does not have a base group.
		
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		// The company base group name is returned out of this transaction and reused in the
		// observer check. It is final so the later anonymous callback can capture it.
		final String companyBaseGroup = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<String>() {

			@Override
			public String execute() throws Throwable {
				
				Set<String> companyRepAuthorities = _authorityService.getAuthoritiesForUser(companyRepUser);
				
				String companyBaseGroup = _siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyBase");
				// A company representative is expected to have also been placed in the site's
				// company base group.
				Assert.assertTrue(companyRepAuthorities.contains(companyBaseGroup));
				
				return companyBaseGroup;
			}
		}, false, true);
		
		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				Set<String> contractorRepAuthorities = _authorityService.getAuthoritiesForUser(contractorRepUser);
				
				String contractorBaseGroup = _siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorBase");
				// Likewise, a contractor representative must also belong to the contractor base
				// group.
				Assert.assertTrue(contractorRepAuthorities.contains(contractorBaseGroup));
				
				return null;
			}
		}, false, true);
		
		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				
				Set<String> companyObsAuthorities = _authorityService.getAuthoritiesForUser(companyObsUser);
				// An observer must not be placed in the company base group.
				Assert.assertFalse(companyObsAuthorities.contains(companyBaseGroup));
				return null;
			}
		}, false, true);
		

		// The set is read in its own transaction and checked in the next one, so the assertion
		// runs against the set returned here.
		final Set<String> companyRepAuthorities = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Set<String>>() {

			@Override
			public Set<String> execute() throws Throwable {
				return _authorityService.getAuthoritiesForUser(companyRepUser);
			}
		}, false, true);
		
		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
			
				String companyBaseMccGroup = _siteService.getSiteRoleGroup(mccSite.getShortName(), "SiteMCCCompanyBase");
				// Being in the MCC company group must also bring the company representative into
				// the MCC company base group.
				Assert.assertTrue(companyRepAuthorities.contains(companyBaseMccGroup));
				
				return null;
			}
		}, false, true);
		
		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable{
				
				Set<String> contractorAuthorities = _authorityService.getAuthoritiesForUser(contractorUser);
				
				String contractorBaseMccGroup = _siteService.getSiteRoleGroup(mccSite.getShortName(), "SiteMCCContractors");
				// This checks the same MCC group contractorUser was added to directly in setup.
				Assert.assertTrue(contractorAuthorities.contains(contractorBaseMccGroup));
				
				return null;
			}
		}, false, true);
		

		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

			@Override
			public Void execute() throws Throwable {
				_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
				return null;
			}
		}, false, true);
		
		
	}
	@Override
	public void cleanUp() {
		// Runs as admin, and clears the security context once the deletions are done.
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		// An authentication is removed only if it exists, and only for the two representative
		// users.
		if (_authenticationService.authenticationExists(companyRepUser)) {
			getServiceRegistry().getAuthenticationService().deleteAuthentication(companyRepUser);
		}

		if (_authenticationService.authenticationExists(contractorRepUser)) {
			getServiceRegistry().getAuthenticationService().deleteAuthentication(contractorRepUser);
		}
		
		// All four users are removed, whichever roles they were given.
		deleteUser(contractorUser);
		deleteUser(companyObsUser);
		deleteUser(companyRepUser);
		deleteUser(contractorRepUser);
		_authenticationComponent.clearCurrentSecurityContext();
	}
}
