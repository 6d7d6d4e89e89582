/*
 * Integration tests for comment logging on issue list items: each creates content and an item in a
 * site's document library, then reads the item's comments. Two tests link the content to the item
 * by the attachments association and then either remove the link or delete the content, expecting
 * a comment containing the text deleted attachment. The third deletes content that was never
 * linked and expects no comment. The site is created once per class and shared through a static
 * field.
 */
package no.quanolia.alfresco.repo.it.policy;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.it.InitClassHelper;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.query.PagingRequest;
import org.alfresco.query.PagingResults;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint="http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class LogAttachmentRemovalWithCommentPolicyIntegrationTest
		extends AbstractLyseRepoIntegrationTest {
	
	/**
	 * Static so the site from the first setup call is reused by later test instances.
	 */
	private static SiteInfo site;
	private final static InitClassHelper initClassHelper = 
			new InitClassHelper(LogAttachmentRemovalWithCommentPolicyIntegrationTest.class);
	
	
	/**
	 * Runs as admin before every test, with only the first call creating the site; the security
	 * context is not cleared, so the tests also run as admin.
	 */
	@Before public void setUp() throws Exception {
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		if (!initClassHelper.isClassInitialzed()) {
			site = createSite("contractor-project", "firstSite" + System.currentTimeMillis(), 
					SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
			Assert.assertNotNull(site);
			initClassHelper.disableNotNeededInBeforeClass();
		}
	}
	
	
	@Test
	public void removeAssociation() throws Exception {
		NodeRef container = _siteService.getContainer(site.getShortName(), "documentLibrary");
		// Both nodes sit directly in documentLibrary with GUID names, so tests never clash by
		// association name.
		NodeRef attachment = _nodeService.createNode(container, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), ContentModel.TYPE_CONTENT).getChildRef();
		NodeRef dlItem = _nodeService.createNode(container, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_ISSUE_LIST).getChildRef();
		_nodeService.createAssociation(dlItem, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
		// Only the association is removed; the content node stays, so the comment must come from
		// the unlinking itself.
		_nodeService.removeAssociation(dlItem, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
		// Page size 10, and only the first comment returned is checked.
		PagingResults<NodeRef> res = commentService.listComments(dlItem, new PagingRequest(10));
		NodeRef comment = res.getPage().get(0);
		Assert.assertTrue(_contentService.getReader(comment, ContentModel.PROP_CONTENT).getContentString().contains("deleted attachment"));
	}
	
	@Test
	public void removeActualDocument() throws Exception {
		NodeRef container = _siteService.getContainer(site.getShortName(), "documentLibrary");
		NodeRef attachment = _nodeService.createNode(container, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), ContentModel.TYPE_CONTENT).getChildRef();
		NodeRef dlItem = _nodeService.createNode(container, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_ISSUE_LIST).getChildRef();
		_nodeService.createAssociation(dlItem, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
		// Deleting the linked content directly, without removing the association first, is
		// expected to log the same comment.
		_nodeService.deleteNode(attachment);
		PagingResults<NodeRef> res = commentService.listComments(dlItem, new PagingRequest(10));
		NodeRef comment = res.getPage().get(0);
		Assert.assertTrue(_contentService.getReader(comment, ContentModel.PROP_CONTENT).getContentString().contains("deleted attachment"));
	}
	
	@Test
	public void removeNonAffectedDocument() throws Exception {
		NodeRef container = _siteService.getContainer(site.getShortName(), "documentLibrary");
		NodeRef attachment = _nodeService.createNode(container, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), ContentModel.TYPE_CONTENT).getChildRef();
		NodeRef dlItem = _nodeService.createNode(container, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_ISSUE_LIST).getChildRef();
		// Nothing links this content to the item, so its deletion must leave the item without
		// comments.
		deleteNode(attachment);
		PagingResults<NodeRef> res = commentService.listComments(dlItem, new PagingRequest(10));
		Assert.assertTrue(res.getPage().isEmpty());
	}
	
}
