/*
 * Integration test against a remote repository that checks a company representative can add an
 * item to a site's Various Documents data list. Each item gets a creator association and an
 * attached document. Before each test, setup runs as admin to build a fresh private project site
 * and users, then puts the company user in a new group that holds the SiteContributor role. It
 * clears the security context afterwards, so each test must set its own user. The tests switch to
 * the company user, look up the list in the site's dataLists container and call createVDListItem,
 * which does all node writes in one new transaction.
 */
package no.quanolia.alfresco.repo.it.workflow;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class VariousDocumentsIntegrationTest extends AbstractLyseRepoIntegrationTest {
	private static final Logger logger = Logger.getLogger(VariousDocumentsIntegrationTest.class);
	/**
	 * Static, yet reassigned by setup before every test, so each test works on the site that setup
	 * just created.
	 */
	static SiteInfo HSEsite;
	private String contractorUser;
	private String companyUser;
	private NodeRef contractorUserNodeRef;
	private NodeRef companyUserNodeRef;

	@Before
	public void beforeClassSetup() {
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		// Appending the current milliseconds keeps site, user and group names from clashing with
		// earlier runs against the same remote repository, for example millis 1700 gives the user
		// name company1700; each part calls currentTimeMillis separately, so the suffixes can
		// differ.
		HSEsite = createSite("hse-site", "HSESite" + System.currentTimeMillis(),
			SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
		Assert.assertNotNull(HSEsite);

		// create and assign company user to the site.
		contractorUser = "contractor" + System.currentTimeMillis();
		contractorUserNodeRef = createUser(contractorUser);
		Assert.assertNotNull(contractorUserNodeRef);

		companyUser = "company" + System.currentTimeMillis();
		companyUserNodeRef = createUser(companyUser);
		Assert.assertNotNull(companyUserNodeRef);
		// The new group, not the user, becomes the site member, so the company user gets
		// SiteContributor rights only through membership of this group.
		String createAuthorityCompanyRepGroup = _authorityService.createAuthority(AuthorityType.GROUP, "companyRep" + System.currentTimeMillis());
		_authorityService.addAuthority(createAuthorityCompanyRepGroup, companyUser);
		// From here on companyUserNodeRef holds the group's node, so createVDListItem links the
		// group, not the person, as the item's creator.
		companyUserNodeRef = _authorityService.getAuthorityNodeRef(createAuthorityCompanyRepGroup);
		setSiteMembership(HSEsite.getShortName(), createAuthorityCompanyRepGroup, "SiteContributor");
		// Dropping the admin context means no test inherits admin rights; each test must set its
		// user before touching the site.
		_authenticationComponent.clearCurrentSecurityContext();
	}

	private NodeRef createVDListItem(final NodeRef VDList) {
		final PropertyMap properties = new PropertyMap();
		// The flags ask for a writable (readOnly false) new transaction (requiresNew true); if the
		// helper retries the callback, the puts overwrite the same keys in the shared properties
		// map, so the retried node gets identical values.
		final NodeRef VDListItemNodeRef = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>(){
			@Override
			public NodeRef execute() throws Throwable {

				// Add various document item properties
				properties.put(LyseModel.PROP_HSE_VD_VARIOUS_DOCUMENT_TYPE, "Other");
				properties.put(LyseModel.PROP_HSE_VD_LANGUAGE, "ENG");
				properties.put(LyseModel.PROP_HSE_VD_REVNO, "AAA123");
				properties.put(LyseModel.PROP_HSE_VD_CREATED, new DateTime(2016, 10, 21, 11, 0, 0, 0).toDate());

				// create the node
				final NodeRef VDListItemNodeRef = _nodeService.createNode(VDList, ContentModel.ASSOC_CONTAINS,
						QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_HSE_VARIOUS_DOCUMENTS_LIST, properties)
						.getChildRef();

				// create association
				_nodeService.createAssociation(VDListItemNodeRef, companyUserNodeRef, LyseModel.ASSOC_HSE_VD_CREATOR);

				//create document and associate to various documents datalist item node ref
				final NodeRef Attachment = createDocument(_siteService.getContainer(HSEsite.getShortName(), "documentLibrary"), GUID.generate());
				Assert.assertNotNull(Attachment);
				// The document itself lives in the site's documentLibrary; the list item only
				// points to it through the attachments association.
				_nodeService.createAssociation(VDListItemNodeRef,Attachment,LyseDatalistModel.ASSOC_ATTACHMENTS);
				return VDListItemNodeRef;
			}
		}, false, true);
		return VDListItemNodeRef;
	}

	@Test
	public void testVD() throws Exception {
		Assert.assertNotNull(companyUser);
		_authenticationComponent.setCurrentUser(companyUser);
		// Checks for the container first so that a site preset lacking data lists fails with a
		// readable message.
		if (!_siteService.hasContainer(HSEsite.getShortName(), "dataLists")) {
			Assert.fail("Datalist container gone missing!");
		}
		final NodeRef datalistContainer = _siteService.getContainer(HSEsite.getShortName(), "dataLists");
		// The list is looked up by its display name, so the site preset must have created a list
		// titled Various Documents.
		final NodeRef VDList = projectService.getDataListByName(datalistContainer, "Various Documents");
		final NodeRef VDListItemNodeRef = createVDListItem(VDList);
		Assert.assertNotNull(VDListItemNodeRef);
	}

	/**
	 * Follows the same path as testVD as the company user, then removes the new item through
	 * deleteNode from the base class.
	 */
	public void testDeleteDatalistItem() throws JSONException {
		_authenticationComponent.setCurrentUser(companyUser);
		if (!_siteService.hasContainer(HSEsite.getShortName(), "dataLists")) {
			Assert.fail("Datalist container gone missing!");
		}
		final NodeRef datalistContainer = _siteService.getContainer(HSEsite.getShortName(), "dataLists");
		final NodeRef vdList = projectService.getDataListByName(datalistContainer, "Various Documents");
		final NodeRef datalistItemNodeRef = createVDListItem(vdList);
		deleteNode(datalistItemNodeRef);
	}
}
