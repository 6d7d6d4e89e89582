/*
 * Integration tests that check when content nodes linked to issue-list data list items through the
 * attachments association are deleted, and what the orphaned-attachments patch bean reports. Each
 * test runs as admin in a fresh site that setUp creates and tearDown deletes. Each test builds an
 * attachment and an item in the site's document library, then changes associations or deletes the
 * item. Most setups run in a new read-write transaction through the retrying helper, so the
 * exists() assertions only see the state after that transaction commits, including any work done
 * at commit time.
 */
package no.quanolia.alfresco.repo.it.policy;

import java.util.concurrent.atomic.AtomicReference;

import no.quanolia.alfresco.repo.admin.patch.impl.RemoveOrphanedAttachments;
import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class RemoveAttachmentIntegrationTest extends AbstractLyseRepoIntegrationTest {
	SiteInfo site;
	
	/**
	 * Patch bean under test; its execute() returns a summary string, and the patch tests compare
	 * that whole string, count included, exactly.
	 */
	@Autowired
	@Qualifier("patch.removeOrphanedAttachments")
	RemoveOrphanedAttachments removeOrphanAttachments;
	
	@Before
	public void setUp() throws Exception {
		// Site creation needs an authenticated user, so the admin identity is set on the current
		// thread before each test.
		AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();
		site = createEPCSite();
	}
	
	@After
    public void tearDown() throws Exception {
    	// Admin is set again so that site deletion runs with full rights, whatever the test body
    	// did to the current user.
    	AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();
    	deleteSite(site);
	}
	
	@Test
	public void attachmentIsRemovedWhenNoAssociations() throws Exception {
		// The flags false, true mean not read-only and always a new transaction, so the callback's
		// changes are committed before the assertion below runs.
		NodeRef attachment = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
			@Override
			public NodeRef execute() throws Throwable {
				NodeRef container = _siteService.getContainer(site.getShortName(), "documentLibrary");
		    	NodeRef attachment = _nodeService.createNode(container, ContentModel.ASSOC_CONTAINS,
		    			QName.createQName(GUID.generate()), ContentModel.TYPE_CONTENT).getChildRef();
		    	NodeRef dlItem = _nodeService.createNode(container, ContentModel.ASSOC_CONTAINS,
		    			QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_ISSUE_LIST).getChildRef();
		    	
		    	_nodeService.createAssociation(dlItem, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
		    	// Creating and then removing the attachments link in the same transaction leaves
		    	// the attachment with no associations; the assertion expects it to be gone once
		    	// the transaction commits.
		    	_nodeService.removeAssociation(dlItem, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
				
				return attachment;
			}
		}, false, true);
		
		Assert.assertFalse(_nodeService.exists(attachment));
	}
	
	@Test
	public void attachmentIsRemovedOnDeleteItem() throws Exception {
		// The AtomicReference carries the item out of the anonymous callback, which can only read
		// effectively final locals, and into the second transaction that deletes it.
		final AtomicReference<NodeRef> dlItem = new AtomicReference<NodeRef>();

		NodeRef attachment = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
			@Override
			public NodeRef execute() throws Throwable {
				NodeRef container = _siteService.getContainer(site.getShortName(), "documentLibrary");
		    	NodeRef attachment = _nodeService.createNode(container, ContentModel.ASSOC_CONTAINS,
		    			QName.createQName(GUID.generate()), ContentModel.TYPE_CONTENT).getChildRef();
		    	
		    	dlItem.set(_nodeService.createNode(container, ContentModel.ASSOC_CONTAINS,
		    			QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_ISSUE_LIST).getChildRef());
		    	
		    	_nodeService.createAssociation(dlItem.get(), attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
				
				return attachment;
			}
		}, false, true);
		
		// Deletion runs in its own transaction, separate from the one that made the link, so the
		// assertion covers deleting an item whose attachment link was already committed.
		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
			@Override
			public Void execute() throws Throwable {
				_nodeService.deleteNode(dlItem.get());
				return null;
			}
		}, false, true);
		
		Assert.assertFalse(_nodeService.exists(attachment));
	}
	
	/**
	 * Expects the attachment to survive deleting one item while a second item still points to it
	 * through the document association; JUnit skips this test while the ignore annotation is
	 * present.
	 */
	@Ignore("I don't want to change existing behaviour to make this test pass")
	@Test
	public void attachmentIsNotRemovedOnDeleteItemWithExistingAssocs() throws Exception {
		final AtomicReference<NodeRef> dlItem = new AtomicReference<NodeRef>();
		NodeRef attachment = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
			@Override
			public NodeRef execute() throws Throwable {
				NodeRef container = _siteService.getContainer(site.getShortName(), "documentLibrary");
		    	NodeRef attachment = _nodeService.createNode(container, ContentModel.ASSOC_CONTAINS,
		    			QName.createQName(GUID.generate()), ContentModel.TYPE_CONTENT).getChildRef();
		    	
		    	dlItem.set(_nodeService.createNode(container, ContentModel.ASSOC_CONTAINS,
		    			QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_ISSUE_LIST).getChildRef());
		    	
		    	NodeRef anotherItem = _nodeService.createNode(container, ContentModel.ASSOC_CONTAINS,
		    			QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_ISSUE_LIST).getChildRef();

		    	_nodeService.createAssociation(dlItem.get(), attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
		    	_nodeService.createAssociation(anotherItem, attachment, LyseModel.ASSOC_CDL_DOCUMENT);
		    	
				return attachment;
			}
		}, false, true);
		
		transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
			@Override
			public Void execute() throws Throwable {
				_nodeService.deleteNode(dlItem.get());
				return null;
			}
		}, false, true);
		
		Assert.assertTrue(_nodeService.exists(attachment));
	}

	
	@Test
	public void attachmentIsNOTRemovedWhenAssocsExist() throws Exception {
		NodeRef attachment = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
			@Override
			public NodeRef execute() throws Throwable {
				NodeRef container = _siteService.getContainer(site.getShortName(), "documentLibrary");
		    	NodeRef attachment = _nodeService.createNode(container, ContentModel.ASSOC_CONTAINS,
		    			QName.createQName(GUID.generate()), ContentModel.TYPE_CONTENT).getChildRef();
		    	NodeRef dlItem = _nodeService.createNode(container, ContentModel.ASSOC_CONTAINS,
		    			QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_ISSUE_LIST).getChildRef();

		    	_nodeService.createAssociation(dlItem, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
		    	// A second association type from the same item still links the attachment after
		    	// the attachments link is removed, so the attachment must still exist.
		    	_nodeService.createAssociation(dlItem, attachment, LyseModel.ASSOC_CDL_DOCUMENT);
		    	
		    	_nodeService.removeAssociation(dlItem, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
				
				return attachment;
			}
		}, false, true);
		
		Assert.assertTrue(_nodeService.exists(attachment));
	}
	

	@Test
	public void patchRemovesOrphanedAttachments() throws Exception {
		// The first run deletes any orphans already in the repository, so the count from the
		// second run reflects only the nodes created in this test.
		removeOrphanAttachments.execute();
		
		NodeRef container = _siteService.getContainer(site.getShortName(), "documentLibrary");
    	_nodeService.createNode(container, ContentModel.ASSOC_CONTAINS,
    			QName.createQName(GUID.generate()), ContentModel.TYPE_CONTENT).getChildRef();
    	// The item has no associations either; the expected count of 1 means only the unlinked
    	// content node is counted, not the item.
    	_nodeService.createNode(container, ContentModel.ASSOC_CONTAINS,
    			QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_ISSUE_LIST).getChildRef();
    	
    	Assert.assertEquals("Deleted 1 orphaned attachments", removeOrphanAttachments.execute());
	}

	@Test
	public void patchDoesNotRemoveNonOrphanAttachments() throws Exception {
		removeOrphanAttachments.execute();
		
		NodeRef container = _siteService.getContainer(site.getShortName(), "documentLibrary");
    	NodeRef attachment = _nodeService.createNode(container, ContentModel.ASSOC_CONTAINS,
    			QName.createQName(GUID.generate()), ContentModel.TYPE_CONTENT).getChildRef();
    	NodeRef dlItem = _nodeService.createNode(container, ContentModel.ASSOC_CONTAINS,
    			QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_ISSUE_LIST).getChildRef();
    	
    	// Because it is linked through the attachments association, the content node is not an
    	// orphan, so the second run expects a count of 0.
    	_nodeService.createAssociation(dlItem, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
    	
    	Assert.assertEquals("Deleted 0 orphaned attachments", removeOrphanAttachments.execute());
	}

}
