/*
 * Integration test, run through the Alfresco test runner against a remote repository, that checks
 * how owner and attachment associations on a "Various documents" datalist item change group
 * permissions. Before each test, running as admin, it creates one private project site per class,
 * then fresh users and groups. It adds those users to the site's role groups and gives them
 * contributor membership. The test creates an item as the company user and attaches documents. It
 * then adds and removes the owner association, reading back directly set permissions after each
 * step to check when the company group holds SiteCollaborator.
 */
package no.quanolia.alfresco.repo.it.policy;

import java.util.Date;
import java.util.Set;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.it.InitClassHelper;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint="http://localhost:8765/alfresco") //TODO externalize the endpoint
@RunWith(AlfrescoTestRunner.class)
public class MCCVariousDocumentsPolicyIntegrationTest extends AbstractLyseRepoIntegrationTest {

	// site for the new MCC datalist
	private static SiteInfo site;

	/**
	 * User names carry a millisecond suffix, so every test gets brand-new accounts; the distinct
	 * prefixes keep the two names apart even within the same millisecond.
	 */
	private String companyUser;
	private String contractorUser;

	private NodeRef contractorUserNodeRef;
	private NodeRef contractorGroupNodeRef;
	/**
	 * Only this group's authority-name property is compared in the permission assertions.
	 */
	private NodeRef companyGroupNodeRef;
	private NodeRef companyUserNodeRef;

	/**
	 * Static so the "site already created" state survives across test instances, since JUnit
	 * builds a new instance for each test method.
	 */
	private static final InitClassHelper initClassHelper = new InitClassHelper(MCCVariousDocumentsPolicyIntegrationTest.class);
	
	/**
	 * Runs before every test despite the method name; only the site creation is guarded, while
	 * users, groups and memberships are rebuilt each time.
	 */
	@Before
	public void beforeClassSetup() {		
		// Admin rights are needed to create sites, users, groups and role memberships.
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		// The site field is static, so later test instances reuse the site created by the first
		// one.
		if (!initClassHelper.isClassInitialzed()) {			
			// create site			
			site = createSite("mcc-site", "mccSite" + System.currentTimeMillis(),  SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);			
			Assert.assertNotNull(site);
			initClassHelper.disableNotNeededInBeforeClass();
		}

		// create users		
		// company
		companyUser = "companyUser" + System.currentTimeMillis();
		// The returned person node is kept but the tests work with the user name.
		companyUserNodeRef = createUser(companyUser);
		// contractor
		contractorUser = "contractorUser" + System.currentTimeMillis();		
		contractorUserNodeRef = createUser(contractorUser);

		// groups
		// contractor
		String contractorGroup = _authorityService.createAuthority(AuthorityType.GROUP, "contractorGroup" + System.currentTimeMillis());
		// createAuthority returns the full authority name, which is then used to add the user and
		// to fetch the group node.
		Assert.assertNotNull(contractorGroup);
		_authorityService.addAuthority(contractorGroup, contractorUser);
		contractorGroupNodeRef = _authorityService.getAuthorityNodeRef(contractorGroup);
		//company
		String companyGroup = _authorityService.createAuthority(AuthorityType.GROUP, "companyGroup" + System.currentTimeMillis());		
		Assert.assertNotNull(companyGroup);
		_authorityService.addAuthority(companyGroup, companyUser);
		companyGroupNodeRef = _authorityService.getAuthorityNodeRef(companyGroup);

		// site membership
		// site:contractor membership
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(site.getShortName(), "SiteMCCContractors"), contractorUser);
		// site:company membership
		_authorityService.addAuthority(_siteService.getSiteRoleGroup(site.getShortName(), "SiteMCCCompanyMC"), companyUser);
		//set site access
		setSiteMembership(site.getShortName(), companyUser, "SiteContributor");
		// Both users also get SiteContributor membership; the security context is then cleared so
		// each test chooses which user it runs as.
		setSiteMembership(site.getShortName(), contractorUser, "SiteContributor");	
		// clear security context
		_authenticationComponent.clearCurrentSecurityContext();
		}

	/**
	 * Deletes both per-test users created in setup.
	 */
	protected void cleanUp() {
		// delete user
		deleteUser(companyUser);
		deleteUser(contractorUser);
	}
	
	/**
	 * Each authentication is removed only if it still exists, so calling this twice or after
	 * partial setup does not fail.
	 */
	protected void cleanUserAndSite() {
		// delete authentications
    	if (_authenticationService.authenticationExists(companyUser)) {
    		getServiceRegistry().getAuthenticationService().deleteAuthentication(companyUser);
    	}
		if (_authenticationService.authenticationExists(contractorUser)) {
			getServiceRegistry().getAuthenticationService().deleteAuthentication(contractorUser);
    	}
	}

	/**
	 * Runs as the company user, so item creation and association changes happen under that user's
	 * permissions.
	 */
	@Test
	public void testGOGO() {
		//will be company
		_authenticationComponent.setCurrentUser(companyUser);

		NodeRef variousNodeRef = createMCCVariousDocuments();
		org.springframework.util.Assert.notNull(variousNodeRef);
		
		// Document goes into the site's documentLibrary under a random GUID name, so repeated runs
		// never clash.
		NodeRef attachment = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
		Assert.assertNotNull(attachment);
		
		// Attaching before any owner is set gives the group nothing to be granted.
		_nodeService.createAssociation(variousNodeRef, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
		
		// With no owner association yet, the company group must not hold SiteCollaborator on the
		// item.
		Assert.assertFalse(nodePermissionContainsGroup(variousNodeRef, (String) _nodeService.getProperty(companyGroupNodeRef, ContentModel.PROP_AUTHORITY_NAME), "SiteCollaborator"));
		Assert.assertFalse(nodePermissionContainsGroup(variousNodeRef, (String) _nodeService.getProperty(companyGroupNodeRef, ContentModel.PROP_AUTHORITY_NAME), "SiteCollaborator"));
		
		// The owner target is the group node itself, not a user.
		_nodeService.createAssociation(variousNodeRef, companyGroupNodeRef, LyseModel.ASSOC_VD_OWNER);
		
		Assert.assertTrue(nodePermissionContainsGroup(variousNodeRef, (String) _nodeService.getProperty(companyGroupNodeRef, ContentModel.PROP_AUTHORITY_NAME), "SiteCollaborator"));
		Assert.assertTrue(nodePermissionContainsGroup(variousNodeRef, (String) _nodeService.getProperty(companyGroupNodeRef, ContentModel.PROP_AUTHORITY_NAME), "SiteCollaborator"));

		NodeRef attachment1 = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
		Assert.assertNotNull(attachment1);

		// This attachment is added after the owner exists, so it should receive the owner group's
		// permission.
		_nodeService.createAssociation(variousNodeRef, attachment1, LyseDatalistModel.ASSOC_ATTACHMENTS);

		Assert.assertTrue(nodePermissionContainsGroup(attachment1, (String) _nodeService.getProperty(companyGroupNodeRef, ContentModel.PROP_AUTHORITY_NAME), "SiteCollaborator"));
		
		_nodeService.removeAssociation(variousNodeRef, attachment1, LyseDatalistModel.ASSOC_ATTACHMENTS);
		
		// Removing the attachment association must revoke the group's permission on that document.
		Assert.assertFalse(nodePermissionContainsGroup(attachment1, (String) _nodeService.getProperty(companyGroupNodeRef, ContentModel.PROP_AUTHORITY_NAME), "SiteCollaborator"));
		
		_nodeService.removeAssociation(variousNodeRef, companyGroupNodeRef, LyseModel.ASSOC_VD_OWNER);
		
		// Removing the owner association must revoke the group's permission on the item.
		Assert.assertFalse(nodePermissionContainsGroup(variousNodeRef, (String) _nodeService.getProperty(companyGroupNodeRef, ContentModel.PROP_AUTHORITY_NAME), "SiteCollaborator"));
		Assert.assertFalse(nodePermissionContainsGroup(variousNodeRef, (String) _nodeService.getProperty(companyGroupNodeRef, ContentModel.PROP_AUTHORITY_NAME), "SiteCollaborator"));

		// The first attachment is detached last, and nothing is asserted after it.
		_nodeService.removeAssociation(variousNodeRef, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
		
		
	}
	
	/**
	 * Scans every permission set on the node for an exact string match on both authority and
	 * permission name; an empty set gives false.
	 */
	private boolean nodePermissionContainsGroup(NodeRef noderef, String authority, String permission) {
		Set<AccessPermission> permissions = _permissionService.getAllSetPermissions(noderef);
		for (AccessPermission p : permissions) {
			if (p.getAuthority().equals(authority) && p.getPermission().equals(permission)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Fails the test at once if the site has no dataLists container, then looks up the "Various
	 * documents" list by name.
	 */
	private NodeRef createMCCVariousDocuments() {
        if (! _siteService.hasContainer(site.getShortName(), "dataLists")) {
            Assert.fail("Datalist container gone missing!");
        }
        NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
        NodeRef nodeRef = projectService.getDataListByName(datalistContainer, "Various documents");
         
		return createMCCVariousDocumentsItem(nodeRef);
		
	}

	/**
	 * Creates the item in a new, writable retrying transaction (readOnly false, requiresNew true),
	 * so it is committed before the caller continues.
	 */
	private NodeRef createMCCVariousDocumentsItem(final NodeRef nodeRef) {
		// Final so the anonymous callback can fill it; a retry puts the same keys again, giving
		// the same map.
		final PropertyMap properties = new PropertyMap();
		
		 NodeRef variousDocNodeRef = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
			@Override
			public NodeRef execute() throws Throwable {				
				properties.put(LyseModel.PROP_HSE_VD_REVNO, "1337");
				properties.put(LyseModel.PROP_HSE_VD_VARIOUS_DOCUMENT_TYPE, "MC checklist");
				properties.put(ContentModel.PROP_TITLE, "Very nice title");
				properties.put(LyseModel.PROP_REV_DATE, new Date());
				// Child association name is a random GUID QName; the node type is the list item
				// type the permission behaviour is tested on.
				NodeRef variousDocNodeRef = _nodeService.createNode(nodeRef, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_MCC_VARIOUS_DOCUMENTS_LIST, properties).getChildRef();
				return variousDocNodeRef;
			}
		}, false, true);
		return variousDocNodeRef;
	}

}
