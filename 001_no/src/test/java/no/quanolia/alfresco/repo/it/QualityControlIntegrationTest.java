/*
 * Checks who may edit a quality control data-list item on a private civil site. Before each test,
 * setUp runs as admin: it creates two sites and three users with unique names, and puts each user
 * into a different role group on the second site. The test then creates an item as the company
 * representative. In one transaction it switches users and asks lyseWorkflowService.canEdit: both
 * representatives must get true and the observer false.
 */
package no.quanolia.alfresco.repo.it;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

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
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The AlfrescoTestRunner runs these tests inside the repository at this endpoint, so the
 * repository services and test helpers act on that live instance.
 */
@Remote(endpoint="http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class QualityControlIntegrationTest extends AbstractLyseRepoIntegrationTest {
	SiteInfo site;
	String companyRepUser;
	String contractorRepUser;
	String companyObserver;
	SiteInfo projectSite;
	
	@Before
	public void setUp() throws Exception {
		// Creating sites and users and changing group membership needs admin rights; the context
		// is cleared again at the end so each test picks its own user.
		AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();

		projectSite = createSite("lyse-project", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
		site = createSite("civil-site", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
		
		// The GUID suffix gives each run new user names, so createUser does not meet users left by
		// earlier runs.
		companyRepUser = "companyRepUser" + GUID.generate();
		contractorRepUser = "contractorRepUser" + GUID.generate();
		companyObserver = "companyObserver" + GUID.generate();
		
		createUser(companyObserver);
		createUser(companyRepUser);
		createUser(contractorRepUser);
		
		// getSiteRoleGroup resolves the group for a role on `site` only, so these memberships
		// grant nothing on projectSite.
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyRep"), companyRepUser);
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorRep"), contractorRepUser);
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyObs"), companyObserver);
		
		AuthenticationUtil.clearCurrentSecurityContext();
	}
	
	@Test
	public void permissionsForEveryone() throws Exception {
		// Being authenticated here makes companyRepUser the creator of the item.
		AuthenticationUtil.setFullyAuthenticatedUser(companyRepUser);
		
		final NodeRef ref = createQCItem();

		// The two flags make the callback read-write and force a new transaction.
		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
			@Override
			public Void execute() throws Throwable {
				// Switching users inside one transaction evaluates canEdit for each role against
				// the same committed node.
				AuthenticationUtil.setFullyAuthenticatedUser(companyRepUser);
				Assert.assertTrue(lyseWorkflowService.canEdit(ref));

				AuthenticationUtil.setFullyAuthenticatedUser(contractorRepUser);
				Assert.assertTrue(lyseWorkflowService.canEdit(ref));

				AuthenticationUtil.setFullyAuthenticatedUser(companyObserver);
				Assert.assertFalse(lyseWorkflowService.canEdit(ref));
				
				return null;
			}
		}, false, true);
	}
	
	private NodeRef createQCItem() {
		// The list is found by its name in the site's dataLists container, so the site type must
		// have created a list called Quality control.
		final NodeRef dataList = projectService.getDataListByName(_siteService.getContainer(site.getShortName(), "dataLists"), "Quality control");
		final PropertyMap properties = new PropertyMap();
		NodeRef qcItem = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
			@Override
			public NodeRef execute() throws Throwable {
				properties.put(LyseModel.PROP_YEAR, 2017);
				properties.put(LyseModel.PROP_MONTH, "January");
				properties.put(LyseModel.PROP_WEEK, 12);
				properties.put(ContentModel.PROP_NAME, "HEJHEJ");
				properties.put(LyseModel.PROP_CIVIL_QC_FORM, "QC-FORM");
				// A random association name keeps items from clashing when several are created in
				// one list; getChildRef returns the new node.
				return _nodeService.createNode(dataList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL, properties).getChildRef();
			}
		}, false, true);
		
		return qcItem;
	}
}
