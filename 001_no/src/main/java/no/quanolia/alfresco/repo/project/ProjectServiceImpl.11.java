package no.quanolia.alfresco.repo.project;

import de.torletix.alfresco.repo.datalist.DatalistIDService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import no.quanolia.alfresco.repo.bean.QueryListBean;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.policy.CopyAssociationAsTextPolicy;
import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.service.cmr.links.LinkInfo;
import org.alfresco.service.cmr.links.LinksService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.ResultSetRow;
import org.alfresco.service.cmr.search.SearchParameters;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.alfresco.util.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.surf.util.I18NUtil;

public class ProjectServiceImpl implements ProjectService, InitializingBean {
	
	private static final Logger LOGGER = Logger.getLogger(ProjectServiceImpl.class);
	
	private NodeService nodeService;
	private SiteService siteService;
	private SearchService searchService;
	private NamespaceService namespaceService;
	private LinksService linksService;
	
	@Override
	public void runDatalistsInAsTextConfig(String[] datalists, CopyAssociationAsTextPolicy asTextPolicy) {
		//Iterate datalists
			//Retrieve fields to patch
				//Iterate each fields
					//Update line items to update the field properties based on the assocRef
		
		Map<String,Map<String,String>> jsMap = asTextPolicy.getTypes();
		
		for(String dl : datalists) {
			QName dlItem = QName.createQName(dl, namespaceService);
			// The policy map is keyed by the full string form of the type QName, so the short name
			// from the caller must be resolved before lookup.
			Map<String,String> fields = jsMap.get(dlItem.toString());
			
			List<String> property = new ArrayList<String>();
			List<String> assoc = new ArrayList<String>();
			
			// Types without configured fields are skipped, so an unknown or empty datalist name
			// patches nothing.
			if(fields == null || fields.isEmpty()) {
				continue;
			} else {
				for(Map.Entry<String, String> f : fields.entrySet()) {
					property.add(f.getKey().replace("prop_lysedl_","{http://ns.quanolia.no/model/datalist/1.0}").replace("prop_lyse_","{http://ns.quanolia.no/model/1.0}"));
					assoc.add(f.getValue());
				}
			}
			
			// Both arrays are filled in the same loop, so position i of assoc always pairs with
			// position i of property.
			patchAsTextProperties(dl, assoc.toArray(new String[assoc.size()]), property.toArray(new String[property.size()]));
		}
			
	}
	
	@Override
	public void patchAsTextProperties(String dlName, String[] assoc, String[] prop) {
		QName dlQName = QName.createQName(dlName, namespaceService);
		
		// Mismatched array lengths make the whole call a no-op; pairs are matched by index only.
		if(assoc.length == prop.length) {
			for(int i=0;i<assoc.length;i++) {
				// These strings must already be in full "{uri}local" form; no namespace resolver
				// is used here.
				QName assocQName = QName.createQName(assoc[i]);
				QName propQname = QName.createQName(prop[i]);
				// The full site scan runs once per field pair, so cost grows with fields times
				// items.
				List<ChildAssociationRef> nodes = getAllDlItemsOfType(dlQName);
				
				for (ChildAssociationRef dataListItemChildRef : nodes)
	            {
					NodeRef dlItem = dataListItemChildRef.getChildRef();
					List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(dlItem, assocQName);
					
					if (!CollectionUtils.isEmpty(targetAssocs)) {
						List<String> asText = new ArrayList<String>();
						
						for(AssociationRef target : targetAssocs) {
							NodeRef assocItem = target.getTargetRef();
							
							// Only person and group targets produce text; other target types are
							// ignored, and if none remain the property is left unchanged.
							if(nodeService.getType(assocItem).equals(ContentModel.TYPE_PERSON)) {
								asText.add(nodeService.getProperty(assocItem, ContentModel.PROP_FIRSTNAME)+" "+nodeService.getProperty(assocItem, ContentModel.PROP_LASTNAME));
							} else if(nodeService.getType(assocItem).equals(ContentModel.TYPE_AUTHORITY_CONTAINER)) {
								asText.add((String) nodeService.getProperty(assocItem, ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
							} 
						}
						
						if(!asText.isEmpty()) {
							try {
								// Names are joined with a comma and no space, e.g. "Ann
								// Berg,Project Group". A failing write is logged and the loop
								// moves on to the next item.
								nodeService.setProperty(dlItem, propQname, StringUtils.join(asText,','));
							} catch (Exception e) {
								LOGGER.warn("Could not change AsText field on noderef: "+dlItem.toString());
							}
						}
						
					} 
	            }
			}
		}
		
	}
	
	@Override
	public int patchListWithLinkedFolder(String datalistTypeShortString,
			String assocReviewDocumentString, String interfaceReviewersAssocString) {
		
		final QName datalistTypeQName = QName.createQName(datalistTypeShortString, namespaceService);
		final QName assocReviewDocumentQName = QName.createQName(assocReviewDocumentString, namespaceService);
		final QName interfaceReviewersAssocQName = QName.createQName(interfaceReviewersAssocString, namespaceService);
		
		// Runs as system so every project site and its folders can be read and changed whatever
		// the caller's permissions.
		int result = AuthenticationUtil.runAsSystem(new RunAsWork<Integer>() {
			
			@Override
			public Integer doWork() throws Exception {
				List<ChildAssociationRef> nodes = getAllDlItemsOfType(datalistTypeQName);
				int count = 0;
				
				for (ChildAssociationRef dataListItemChildRef : nodes) {
					NodeRef dlItem = dataListItemChildRef.getChildRef();
					// Each item must carry the datalist item id property; toString fails on an
					// item without it.
					String dlItemId = nodeService.getProperty(dlItem, DatalistIDService.PROP_DATALISTITEM_ID).toString();
					
					List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(
							dlItem, assocReviewDocumentQName);	
					NodeRef linkedFolderNodeRef = null;
					
					if (!CollectionUtils.isEmpty(targetAssocs)) {
						// Only the first review-document target is used; its primary parent is
						// taken to be the item's attachment folder.
						NodeRef cdlDocument = targetAssocs.get(0)
								.getTargetRef();
						linkedFolderNodeRef = nodeService.getPrimaryParent(
								cdlDocument).getParentRef();
						if (LOGGER.isDebugEnabled())
							LOGGER.debug("Found " + dlItem
									+ " setting id " + dlItem.getId()
									+ " as name on the dedicated attachment folder.");
						// The folder is renamed to the item's node id so each item gets a distinct
						// folder name.
						String attachmentFolderName = QName
								.createValidLocalName(String.valueOf(dlItem
										.getId()));
						nodeService.setProperty(linkedFolderNodeRef,
								ContentModel.PROP_NAME, attachmentFolderName);
						
						//Adding aspect and association to the linked folder on the datalist item
						if (!nodeService.hasAspect(dlItem,
								LyseDatalistModel.ASPECT_LINKED_DOCLIB_FOLDER)) {
							nodeService.addAspect(dlItem,
									LyseDatalistModel.ASPECT_LINKED_DOCLIB_FOLDER,
									null);

							nodeService.createAssociation(dlItem,
									linkedFolderNodeRef,
									LyseDatalistModel.ASSOC_LINKED_DOCLIB_FOLDER);
						}
						List<AssociationRef> attachmentAssocs = nodeService
								.getTargetAssocs(
										dlItem,
										LyseDatalistModel.ASSOC_ATTACHMENTS);
						for (AssociationRef attachmentAssoc : attachmentAssocs) {
							NodeRef nodeToMove = attachmentAssoc.getTargetRef();
							// Attachments already in the folder are skipped, so running the patch
							// again does not move or rename them.
							if (alreadyPresentInLocation(
									linkedFolderNodeRef, nodeToMove)) {
								if (LOGGER.isDebugEnabled())
									LOGGER.debug("Node " + nodeToMove
											+ " already residing in correct designated folder, move on to the next...");
								continue;
							}

							String name = (String) nodeService.getProperty(
									nodeToMove, ContentModel.PROP_NAME);
							String originalName = name;
							if (LOGGER.isTraceEnabled())
								LOGGER.trace("Moving node: " + name);
							// A free name is found before the move, since the target folder may
							// already hold a child with the same name.
							name = getUniqueChildName(linkedFolderNodeRef,
									ContentModel.ASSOC_CONTAINS, name);
							QName qname = QName
									.createQName(
											"http://www.alfresco.org/model/content/1.0",
											name);
							if (!originalName.equals(name)) {
								if (LOGGER.isTraceEnabled())
									LOGGER.trace("Updating name: " + name);
								nodeService.setProperty(nodeToMove,
										ContentModel.PROP_NAME, name);
							}
							if (LOGGER.isDebugEnabled())
								LOGGER.debug("moving node " + nodeToMove
										+ " to designated linked doclib folder "
										+ linkedFolderNodeRef);

							String parentFolderName = null;
							NodeRef parentRef = null;

							// The old parent's name is read before the move, because after
							// moveNode the primary parent is the new folder.
							if (dlItemId != null) {
								parentRef = nodeService.getPrimaryParent(
										nodeToMove).getParentRef();
								parentFolderName = (String) nodeService
										.getProperty(parentRef,
												ContentModel.PROP_NAME);

							}

							nodeService.moveNode(nodeToMove,
									linkedFolderNodeRef,
									ContentModel.ASSOC_CONTAINS, qname);

							// The old folder is removed only when its name equals the item id and
							// it is left empty, so shared folders are kept.
							if (dlItemId != null
									&& dlItemId.equals(parentFolderName)
									&& parentRef != null
									&& nodeService.exists(parentRef)) {

								List<ChildAssociationRef> childAssocs = nodeService
										.getChildAssocs(parentRef);

								if (org.alfresco.util.collections.CollectionUtils
										.isEmpty(childAssocs)) {
									// no more children, delete the old
									// foldernode (order important).
									nodeService.deleteNode(parentRef);
									if (LOGGER.isDebugEnabled())
										LOGGER.debug("deleted old association container folder named "
												+ parentFolderName);
								}
							}

							if (LOGGER.isTraceEnabled())
								LOGGER.trace("Corrected attachment structure for node: "
										+ name);
						}

						List<AssociationRef> interfaceReviewersAssocs = nodeService
								.getTargetAssocs(dlItem,
										interfaceReviewersAssocQName);
						for (AssociationRef interfaceReviewerAssoc : interfaceReviewersAssocs) {
							String interfaceReviewerAuthName = (String) nodeService
									.getProperty(
											interfaceReviewerAssoc
													.getTargetRef(),
											ContentModel.PROP_AUTHORITY_NAME);

							// Every group of each interface reviewer gets contributor rights on
							// the linked folder.
							Set<String> authorities = getAllGroups(interfaceReviewerAuthName);
							setPermissions(linkedFolderNodeRef, authorities,
									"SiteContributor", true);
						}
						count++;
						// Progress is logged every tenth item corrected.
						if (LOGGER.isInfoEnabled() && count % 10 == 0) {
							LOGGER.info("Corrected " + count + " items...");
						}
					} else {
						// Items with no review document are counted as skipped and left untouched.
						LOGGER.warn("Missing document-folder for nodeRef: "
								+ dlItem);
					}
				}

				return count;
			}
		});
		
		
		return result;
	}
	
	private boolean alreadyPresentInLocation(NodeRef parentFolder, NodeRef childNode) {
		List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(parentFolder, ContentModel.ASSOC_CONTAINS, RegexQNamePattern.MATCH_ALL);
		for (ChildAssociationRef childAssoc : childAssocs) {
			if (childNode.equals(childAssoc.getChildRef())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only direct children of the site root of the project type are scanned; lists are matched by
	 * their item type, so subtypes match as well when isMatch allows it.
	 */
	public List<ChildAssociationRef> getAllDlItemsOfType(QName datalistTypeQName) {
		List<ChildAssociationRef> nodes = new ArrayList<ChildAssociationRef>();
		NodeRef sitesRoot = siteService.getSiteRoot();
		List<ChildAssociationRef> sites = nodeService.getChildAssocs(sitesRoot, Collections.singleton(LyseProjectModel.TYPE_PROJECT));
		LOGGER.info("Number of sites found: "+sites.size());
		for (ChildAssociationRef siteRef : sites) {
			String shortName = (String) nodeService.getProperty(siteRef
					.getChildRef(), ContentModel.PROP_NAME);
			LOGGER.info("Site: " + shortName);
			NodeRef dataListsContainer = siteService.getContainer(shortName,
					"dataLists");
			// Sites with no data lists container are skipped.
			if (dataListsContainer != null) {
				List<ChildAssociationRef> dataLists = nodeService
						.getChildAssocs(dataListsContainer);
				
				for (ChildAssociationRef dataList : dataLists) {
					NodeRef dataListRef = dataList.getChildRef();
					String dataListType = (String) nodeService.getProperty(
							dataListRef, DataListModel.PROP_DATALIST_ITEM_TYPE);

					// Lists with no item type set are skipped before parsing, since an empty
					// string cannot become a QName.
					if (StringUtils.isNotBlank(dataListType)
							&& datalistTypeQName.isMatch(QName
									.createQName(dataListType, namespaceService))) {
						List<ChildAssociationRef> datalistItems = nodeService
								.getChildAssocs(dataListRef);
						LOGGER.info(String.format(
								"Adding all children of list %s (count: %s)",
								nodeService.getProperty(dataListRef,
										ContentModel.PROP_NAME),
								datalistItems.size()));
						nodes.addAll(datalistItems);
					}
				}
			}
		}
		return nodes;
	}
	
	@Override
	public String getUniqueChildName(NodeRef parentNodeRef, QName associationType, String childName) {
		String newName = childName;
		// The extension starts at the first dot, so "a.tar.gz" gives base "a" and extension
		// ".tar.gz". A dot at position 0 counts as no extension.
		int extensionPos = childName.indexOf('.');
		String baseName = extensionPos > 0 ? childName.substring(0, extensionPos) : childName;
		String extension = extensionPos > 0 ? childName.substring(extensionPos) : "";
		int count = 1;
		// Suffixes are tried in order: "report.pdf", then "report-1.pdf", "report-2.pdf" and so
		// on, until no child has that name.
		while (nodeService.getChildByName(parentNodeRef, associationType, newName) != null) {
			newName = baseName + "-" + count + extension;
			if (LOGGER.isTraceEnabled()) LOGGER.trace("Child name already exists, trying " + newName);
			count++;
		}
		if (LOGGER.isTraceEnabled()) LOGGER.trace("Returning " + newName);
		return newName;
	}
	
	private LinkInfo addCompanyDocumentsLinkToQueryListInInterfaceSiteIfMissing(final NodeRef childRef) {
		LinkInfo link = null;
		link = AuthenticationUtil.runAsSystem(new RunAsWork<LinkInfo>() {
			
			@Override
			public LinkInfo doWork() throws Exception {
				SiteInfo currentSite = siteService.getSite(childRef);
				// Assumes the current site has a parent project site through the sub-project
				// association.
				SiteInfo projectSite = getProjectSite(currentSite.getShortName(), LyseProjectModel.ASSOC_SUB_PROJECT);
				SiteInfo interfaceSite = getInterfaceSite(projectSite.getShortName());
				
				
				
				// A link is created only when an interface site exists and lacks the link;
				// otherwise null is returned.
				if(interfaceSite != null) {
					
					if(!hasQueryListLink(interfaceSite, "Interface Documents - Companys documents")) {
						LinkInfo link = linksService.createLink(interfaceSite.getShortName(), "Company's Documents - Interface", I18NUtil.getMessage("interfacedocuments.companydocs.description"), 
								getLinkUrlToQueryList(interfaceSite.getShortName(),"Interface Documents - Companys documents"), true);
						
						return link;
					}
				}
				return null;
			}
		});
		return link;
	}

	@Override
	public List<QueryListBean> getQueryListsBySitePreset(SiteInfo site) {
		
		List<QueryListBean> queryLists = new ArrayList<QueryListBean>();
		
		String sitePreset = site.getSitePreset();
		
		// Only interface and civil presets have query lists; any other preset returns null, not an
		// empty list.
		if("interface-site".equals(sitePreset)) {
			queryLists.add(new QueryListBean("Interface Documents", "Contractor's Documents - Interface", I18NUtil.getMessage("interfacedocuments.description"), 
					LyseDatalistModel.TYPE_CDL_LIST.toPrefixString(namespaceService), "interfaceDocuments", getQueryListLinkNodeRef(site,"Interface Documents")));
			queryLists.add(new QueryListBean("Interface Documents - Companys documents", "Company's Documents - Interface", I18NUtil.getMessage("interfacedocuments.companydocs.description"), 
					LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST.toPrefixString(namespaceService), "interfaceDocumentsCompanysDocuments", getQueryListLinkNodeRef(site,"Interface Documents - Companys documents")));
		} else if("civil-site".equals(sitePreset)) {
			queryLists.add(new QueryListBean("Drawings", "Drawings", I18NUtil.getMessage("interfacedocuments.drawings.description"), 
					LyseDatalistModel.TYPE_CDL_LIST.toPrefixString(namespaceService), "drawings", getQueryListLinkNodeRef(site,"Drawings")));
		} else {
			return null;
		}
		
		return queryLists;
	}
	
	@Override
	public String patchGenericPropertiesCategoryListboxNames(boolean dryRun) {
		if(dryRun) {
			LOGGER.debug("this is a dry run we will not do an acutal rename.");
		}
		
		SearchParameters sp = new SearchParameters();
        sp.addStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        sp.setLanguage(SearchService.LANGUAGE_FTS_ALFRESCO);
        final String query =
	                "+ASPECT:\"lyse:genericPropertiesMetadata\" +TYPE:\"lysedl:genericDocumentList\"";

        sp.setQuery(query);

        ResultSet results = searchService.query(sp);
        int i=0;
        // The counter counts lists, not categories; a list counts only when every rename in one
        // set succeeds.
        for (ResultSetRow row : results) {
            SiteInfo site = this.siteService.getSite(row.getNodeRef());
            String baseXPath = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:" + site.getShortName();
            // A dry run logs only the first naming set, never the fallback one.
            if (dryRun) {
            	LOGGER.debug("Will rename the category with xpath: "+baseXPath+"/cm:Documents-type-listbox1");
            	LOGGER.debug("Will rename the category with xpath: "+baseXPath+"/cm:Documents-type-listbox2");
            	LOGGER.debug("Will rename the category with xpath: "+baseXPath+"/cm:Documents-type-listbox3");
            	LOGGER.debug("Will rename the category with xpath: "+baseXPath+"/cm:Documents-type-listbox4");
            	continue;
            } else {
	            try {
	            	renameListboxCategory(row.getNodeRef(), baseXPath, "Documents-type-listbox1");
	            	renameListboxCategory(row.getNodeRef(), baseXPath, "Documents-type-listbox2");
	            	renameListboxCategory(row.getNodeRef(), baseXPath, "Documents-type-listbox3");
	            	renameListboxCategory(row.getNodeRef(), baseXPath, "Documents-type-listbox4");
	            	i++;
				} catch (ListboxCategoryDoesNotExistException e) {
					try {
						renameListboxCategory(row.getNodeRef(), baseXPath, "generic-document-type-prop4");
		            	renameListboxCategory(row.getNodeRef(), baseXPath, "generic-document-type-prop5");
		            	renameListboxCategory(row.getNodeRef(), baseXPath, "generic-document-type-prop6");
		            	i++;
					} catch (ListboxCategoryDoesNotExistException e1) {
						// A list with neither set of categories is skipped and not counted.
						continue;
					}
				}
            }
        }
        
        return "Patched "+i+" generic documents lists with default listbox names property";
	}
	
	private void renameListboxCategory(final NodeRef dataListNodeRef, final String xpath, final String listbox) throws ListboxCategoryDoesNotExistException {
		NodeRef rootNodeRef = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
		String firstXPath = xpath+"/cm:"+listbox;
        

        List<NodeRef> nodeRefs = searchService.selectNodes(rootNodeRef, firstXPath, null,
        		namespaceService, false);

        // With more than one match only the first category is renamed.
        if (nodeRefs.size() > 1) {
            LOGGER.error("Found too many categories: " + firstXPath);
            nodeRefs = Collections.singletonList(nodeRefs.get(0));
        } else if (nodeRefs.size() == 0) {
        	LOGGER.error("Did not find category for xpath " + firstXPath);
        	throw new ListboxCategoryDoesNotExistException();
        }
        final NodeRef categoryRef = nodeRefs.get(0);
        final String datalistName = (String)nodeService.getProperty(dataListNodeRef, ContentModel.PROP_NAME);
        // Example: list "Docs" with "Documents-type-listbox1" becomes
        // "Docs-Documents-type-listbox1".
        renameCategory(categoryRef, datalistName+"-"+listbox);
	}

	private void renameCategory(final NodeRef categoryRef, final String name) {
		AuthenticationUtil.runAsSystem(new RunAsWork<NodeRef>() {
	        @Override
	        public NodeRef doWork() throws Exception
	        {
	            String oldName = (String) nodeService.getProperty(categoryRef, ContentModel.PROP_NAME);
	            // An unchanged name leaves the node alone, so repeated runs do nothing further.
	            if (!oldName.equals(name))
	            {
	                nodeService.setProperty(categoryRef, ContentModel.PROP_NAME, name);
	                ChildAssociationRef assocRef = nodeService.getPrimaryParent(categoryRef);
	                if (assocRef != null)
	                {
	                    QName qname = QName.createQName(assocRef.getQName().getNamespaceURI(), QName.createValidLocalName(name));;
	                    // The node is moved onto its own parent so the association QName follows
	                    // the new name, keeping path lookups by name in line with the property.
	                    nodeService.moveNode(assocRef.getChildRef(), assocRef.getParentRef(), assocRef.getTypeQName(), qname);
	                }
	            }
	            return null;
	        }
		});
    }
}
