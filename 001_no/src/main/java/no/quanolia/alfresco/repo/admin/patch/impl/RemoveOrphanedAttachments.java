/*
 * Deletes plain content nodes inside site document libraries that RemoveAttachment reports as
 * having no associations. execute lists the sites, selects all descendants of each site's
 * documentLibrary by XPath, and deletes each qualifying node in its own retrying transaction. It
 * counts the deletions for the result message, and applyInternal simply delegates to execute.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import no.quanolia.alfresco.repo.policy.RemoveAttachment;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class RemoveOrphanedAttachments extends AbstractPatch {

	private SiteService siteService;

	@Autowired
	@Qualifier("lyse.removeAttachment")
	RemoveAttachment removeAttachment;

	Logger logger = Logger.getLogger(RemoveOrphanedAttachments.class);

	public String execute() {
		// A mutable holder is needed because the transaction callback cannot assign a captured
		// local variable.
		AtomicInteger deleteCount = new AtomicInteger(0);
		for (SiteInfo site : siteService.findSites(null, null, 0)) {
			List<NodeRef> res = searchService.selectNodes(
					nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE),
					String.format("/app:company_home/st:sites/cm:%s/cm:documentLibrary//*", site.getShortName()), null,
					namespaceService, false);
			logger.info(String
					.format("Processing attachments in site: %s. There are %s number of attachments to process.",
							site.getTitle(), res.size()));
			for (final NodeRef node : res) {
				// The type check uses equals, so only nodes of exactly cm:content qualify and
				// subtypes are left alone.
				if (nodeService.getType(node).equals(ContentModel.TYPE_CONTENT) && !removeAttachment.hasAssocs(node)) {
						
					// The arguments false and true request a writable new transaction, so each
					// deletion commits on its own and a failure on one node does not roll back
					// earlier deletions.
					transactionService.getRetryingTransactionHelper().doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

						@Override
						public Void execute() throws Throwable {
							nodeService.deleteNode(node);
							deleteCount.incrementAndGet();
										
							return null;
						}
					},false,true);
				}
			}
		}
        return String.format("Deleted %s orphaned attachments", deleteCount.get());
	}

	@Override
	protected String applyInternal() throws Exception {
		return execute();
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
    }
}
