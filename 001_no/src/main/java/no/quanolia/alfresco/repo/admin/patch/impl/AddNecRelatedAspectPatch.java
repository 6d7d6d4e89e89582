/*
 * Resets the permissions of every NEC data list item and of the attachment folders linked to it,
 * collecting items and running them in batches the same way as the heading patch. For each item
 * the worker clears its permission entries, reads the site's contractor, company and observer
 * groups from ProjectService, and applies NEC permissions. Each linked attachment folder is marked
 * with the NEC-related aspect, cleared, cut off from its parent's permissions and given the same
 * NEC permissions. resetNecPermissions then walks everything below the folder so that nodes that
 * had stopped inheriting inherit from it again.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.model.ForumModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.batch.BatchProcessWorkProvider;
import org.alfresco.repo.batch.BatchProcessor;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.extensions.surf.util.I18NUtil;

public class AddNecRelatedAspectPatch extends AbstractPatch {
	private static final String MSG_SUCCESS = "patch.addNecRelatedAspect.result";
	private static final int LOGGING_INTERVAL = 100;
	private static final int NUM_THREADS = 4;
	/**
	 * Used both as the chunk size from getNextWork and as the processor's batch size.
	 */
	private static final int BATCH_SIZE = 100;

	private static final Log logger = LogFactory.getLog(AddNecRelatedAspectPatch.class);

	private SiteService siteService;
	private ProjectService projectService;
	private PermissionService permissionService;
	private BehaviourFilter behaviourFilter;

	public void setPermissionService(PermissionService permissionService) {
		this.permissionService = permissionService;
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
		this.behaviourFilter = behaviourFilter;
	}

	/**
	 * Builds the full work list in memory; sites lacking a data lists container and lists without
	 * an item type contribute nothing.
	 */
	private List<ChildAssociationRef> getNecNodes() {
		List<ChildAssociationRef> necNodes = new ArrayList<ChildAssociationRef>();

		NodeRef sitesRoot = siteService.getSiteRoot();

		List<ChildAssociationRef> sites = nodeService.getChildAssocs(sitesRoot,
				Collections.singleton(LyseProjectModel.TYPE_PROJECT));

		logger.info("Number of sites found: " + sites.size());

		// iterate through all sites

		for (ChildAssociationRef siteRef : sites) {
			String shortName = (String) nodeService.getProperty(siteRef.getChildRef(), ContentModel.PROP_NAME);

			logger.info("Site: " + shortName);

			// look for the data lists container

			NodeRef dataListsContainer = siteService.getContainer(shortName, "dataLists");

			if (dataListsContainer != null) {
				List<ChildAssociationRef> dataLists = nodeService.getChildAssocs(dataListsContainer);

				// iterate through data lists in the container

				for (ChildAssociationRef dataList : dataLists) {
					NodeRef dataListRef = dataList.getChildRef();

					// check if this is an NEC list

					String dataListType = (String) nodeService.getProperty(dataListRef,
							DataListModel.PROP_DATALIST_ITEM_TYPE);

					// The blank check keeps lists with no item type out of QName resolution.
					if (StringUtils.isNotBlank(dataListType)
							&& LyseDatalistModel.TYPE_NEC_LIST.isMatch(QName.createQName(dataListType,
									namespaceService))) {
						// All children of a matching list are queued, with no check on their own
						// type.
						List<ChildAssociationRef> datalistItems = nodeService.getChildAssocs(dataListRef);

						logger.info(String
								.format("Adding all children of list %s (count: %s)",
										nodeService.getProperty(dataListRef, ContentModel.PROP_NAME),
										datalistItems.size()));

						necNodes.addAll(datalistItems);
					}
				}
			}
		}

		return necNodes;
	}

	@Override
	protected String applyInternal() throws Exception {
		BatchProcessWorkProvider<ChildAssociationRef> workProvider = new BatchProcessWorkProvider<ChildAssociationRef>() {
			// Built once when the provider is created, so the item set is fixed for the whole run.
			final List<ChildAssociationRef> necNodes = getNecNodes();
			final Iterator<ChildAssociationRef> iterator = necNodes.listIterator();

			@Override
			public int getTotalEstimatedWorkSize() {
				return necNodes.size();
			}

			@Override
			public Collection<ChildAssociationRef> getNextWork() {
				List<ChildAssociationRef> sites = new ArrayList<ChildAssociationRef>(BATCH_SIZE);

				// Example: 230 items come out as chunks of 100, 100 and 30, then an empty list.
				while (iterator.hasNext() && sites.size() < BATCH_SIZE) {
					sites.add(iterator.next());
				}

				return sites;
			}
		};

		RetryingTransactionHelper txnHelper = transactionService.getRetryingTransactionHelper();
		// Forced writable so permission changes apply even in read-only mode.
		txnHelper.setForceWritable(true);

		BatchProcessor<ChildAssociationRef> batchProcessor = new BatchProcessor<ChildAssociationRef>(
				"AddNecRelatedAspectPatch", txnHelper, workProvider, NUM_THREADS, BATCH_SIZE,
				this.applicationEventPublisher, logger, LOGGING_INTERVAL);
		// Taken on the calling thread and re-applied in each worker thread through runAs, since
		// authentication is held per thread.
		String authenticatedUser = AuthenticationUtil.getFullyAuthenticatedUser();


		BatchProcessor.BatchProcessWorker<ChildAssociationRef> worker = new BatchProcessor.BatchProcessWorker<ChildAssociationRef>() {

			@Override
			public void afterProcess() throws Throwable {
			}

			@Override
			public void beforeProcess() throws Throwable {
			}

			@Override
			public String getIdentifier(ChildAssociationRef entry) {
				return entry.toString();
			}

			@Override
			public void process(final ChildAssociationRef child) throws Throwable {
				AuthenticationUtil.RunAsWork<Void> work = new AuthenticationUtil.RunAsWork<Void>() {
					@Override
					public Void doWork() throws Exception {
						try {
							// The finally block re-enables the auditable behaviour even when a
							// permission call throws.
							behaviourFilter.disableBehaviour(ContentModel.ASPECT_AUDITABLE);

							NodeRef necItem = child.getChildRef();
							
							// reset all permissions to default
							
							SiteInfo site = siteService.getSite(necItem);
							
							// Runs before setNecPermissions so the NEC entries are applied on top
							// of the cleared node; the item's inheritance flag is not changed
							// here.
							permissionService.deletePermission(necItem, null, null);

							// The four group lookups are done once per item and reused for the
							// item and each of its attachment folders.
							List<String> contractorGroups = projectService.getContractorGroups(site.getShortName());
							List<String> companyGroups = projectService.getCompanyGroups(site.getShortName());
							String contractorObsGroup = projectService.getContractorObsGroup(site.getShortName());
							String companyObsGroup = projectService.getCompanyObsGroup(site.getShortName());

							projectService.setNecPermissions(necItem, contractorGroups, companyGroups,
									contractorObsGroup, companyObsGroup);
							
							// synchronize permissions of attachment folder

							List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(necItem,
									LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
							
							for (AssociationRef targetAssoc : targetAssocs) {
								NodeRef necAttachmentFolder = targetAssoc.getTargetRef();
								
								// The aspect is added only when missing, so a rerun does not add
								// it again.
								if (!nodeService.hasAspect(necAttachmentFolder, LyseModel.ASPECT_HSE_NEC_RELATED)) {
									nodeService.addAspect(necAttachmentFolder, LyseModel.ASPECT_HSE_NEC_RELATED, null);
								}

								// Explicit entries are cleared whether or not the folder already breaks
								// inheritance, so none of them stays beside the NEC permissions.
								permissionService.deletePermission(necAttachmentFolder, null, null);

								// The folder stops inheriting from its parent, unlike its
								// descendants, which are set to inherit from the folder below.
								permissionService.setInheritParentPermissions(necAttachmentFolder, false);

								projectService.setNecPermissions(necAttachmentFolder, contractorGroups,
										companyGroups, contractorObsGroup, companyObsGroup);

								// recursively reset attachment folder permissions

								List<ChildAssociationRef> childAssocs = nodeService
										.getChildAssocs(necAttachmentFolder);

								// The folder's children are handled one by one; the folder itself
								// has already been set above.
								for (ChildAssociationRef childAssoc : childAssocs) {
									resetNecPermissions(childAssoc.getChildRef());
								}
							}
						} finally {
							behaviourFilter.enableBehaviour(ContentModel.ASPECT_AUDITABLE);
						}

						return null;
					}
				};

				AuthenticationUtil.runAs(work, authenticatedUser);
			}
		};

		int count = batchProcessor.process(worker, true);

		return I18NUtil.getMessage(AddNecRelatedAspectPatch.MSG_SUCCESS, count);
	}

	/**
	 * Depth-first walk below an attachment folder, so recursion depth follows the folder depth.
	 * Example: a subfolder that breaks inheritance has its entries cleared and inherits again,
	 * while a sibling that already inherits keeps its explicit entries untouched, and both have
	 * their children visited.
	 */
	private void resetNecPermissions(NodeRef nodeRef) {
		// Nodes that no longer exist are skipped, along with anything below them.
		if (!nodeService.exists(nodeRef)) {
			return;
		}

		// A forum post is left as is and the walk does not go into its children.
		if (nodeService.getType(nodeRef).equals(ForumModel.TYPE_POST)) {
			return;
		}
		
		// Only nodes that break inheritance are changed; explicit entries on nodes that already
		// inherit are kept.
		if (!permissionService.getInheritParentPermissions(nodeRef)) {
			permissionService.deletePermission(nodeRef, null, null);
			permissionService.setInheritParentPermissions(nodeRef, true);
		}

		// recursively reset permissions on all child nodes

		List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(nodeRef);

		for (ChildAssociationRef childAssoc : childAssocs) {
			resetNecPermissions(childAssoc.getChildRef());
		}
	}
}
