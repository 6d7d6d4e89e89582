/*
 * Imports contract-appendix categories under the project category of each contractor-project site
 * that has a contract data list. setUp first resolves the Sites folder by XPath, using names from
 * the bootstrap configuration; applyInternal depends on this and calls it before anything else.
 * For each matching site, addAppendixCategoryToContractListToEpcSite finds the site's project
 * category and checks for an existing "contract-appendix" child. Only when that child is absent
 * does importCategories read the bundled XML view and import it at that category path.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.project.ProjectServiceImpl;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.importer.ImporterBootstrap;
import org.alfresco.repo.model.Repository;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.admin.PatchException;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.CategoryService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.view.ImporterService;
import org.alfresco.service.cmr.view.Location;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.util.I18NUtil;

public class AddAppendixCategoryToContractPatch extends AbstractPatch {

	private static final String PATCH_ID = "patch.addAppendixCategoryToContractPatch";

	private static final String MSG_SUCCESS = "patch.addAppendixCategoryToContractPatch.result";

	/**
	 * Existence of a child category with this name marks a site as already done, so a rerun skips
	 * it.
	 */
	private static final String CONTRACT_APPENDIX_SYSTEM_CATEGORY_NAME = "contract-appendix";
	/**
	 * Filled by setUp and read by applyInternal.
	 */
	private NodeRef sitesNodeRef;
	private ImporterBootstrap importerBootstrap;
	private ProjectService projectService;
	private ImporterService importerService;
	private Repository repository;
	private CategoryService categoryService;

	private static final Logger LOGGER = Logger.getLogger(AddAppendixCategoryToContractPatch.class);

	/**
	 * Keys looked up in the importer bootstrap configuration to build the Sites path.
	 */
	private static final String PROPERTY_COMPANY_HOME_CHILDNAME = "spaces.company_home.childname";
	private static final String PROPERTY_SITES_CHILDNAME = "spaces.sites.childname";


	/**
	 * Determine the 'Sites' space by first finding the 'Company Home' space
     * using the same method used by ImportBootStrap.
	 * 
	 * @see ImporterBootstrap
	 */
	protected void setUp() throws Exception {
		// get the store ref
		StoreRef storeRef = importerBootstrap.getStoreRef();
		if (storeRef == null) {
			throw new PatchException("Bootstrap store has not been set");
		}
		NodeRef storeRootNodeRef = nodeService.getRootNode(storeRef);
		// get the root name 
		Properties configuration = importerBootstrap.getConfiguration();
		// A missing or empty name aborts the patch, and so does a missing or empty Sites name
		// below.
		String companyHomeChildName = configuration.getProperty(PROPERTY_COMPANY_HOME_CHILDNAME);
		if (companyHomeChildName == null || companyHomeChildName.length() == 0) {
			throw new PatchException("Bootstrap property '" + PROPERTY_COMPANY_HOME_CHILDNAME + "' is not present");
		}
		String sitesChildName = configuration.getProperty(PROPERTY_SITES_CHILDNAME);
		if (sitesChildName == null || sitesChildName.length() == 0) {
			throw new PatchException("Bootstrap property '" + PROPERTY_SITES_CHILDNAME + "' is not present");
		}

		// create the xpath
		StringBuilder sb = new StringBuilder(256);
		// With, for example, child names "app:company_home" and "st:sites", the XPath becomes
		// "/app:company_home/st:sites".
		sb.append("/").append(companyHomeChildName);		// company home
		sb.append("/").append(sitesChildName);				// sites 
		String xpath = sb.toString();
		
		List<NodeRef> nodeRefs = searchService.selectNodes(
				storeRootNodeRef,
				xpath, 
				null, 
				namespaceService, 
				false);
		// Exactly one match is required; zero or several abort with a PatchException that shows
		// the root and the XPath.
		if (nodeRefs.size() == 0) {
			throw new PatchException("XPath didn't return any results: \n" +
					"   root: " + storeRootNodeRef + "\n" +
					"   xpath: " + xpath);
		} else if (nodeRefs.size() > 1) {
			throw new PatchException("XPath returned too many results: \n" +
					"   root: " + storeRootNodeRef + "\n" +
					"   xpath: " + xpath + "\n" +
					"   results: " + nodeRefs);
		}
		sitesNodeRef = nodeRefs.get(0);
	}

	@Override
	protected String applyInternal() throws Exception {
		// Must run first, since it is what sets sitesNodeRef.
		setUp();
		
		NodeRef sitesSpace = sitesNodeRef;
		if (sitesSpace == null || !nodeService.exists(sitesSpace))
		{
			throw new IllegalStateException("Sites Space not found in Company Home!");
		}
		
		// A single-element set, so capacity 1 with load factor 1.0 avoids resizing.
		Set<QName> types = new HashSet<QName>(1, 1.0f);
		types.add(LyseProjectModel.TYPE_PROJECT);
		List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(sitesSpace, types);
		for (ChildAssociationRef siteChildAssoc : childAssocs) {
			NodeRef siteNodeRef = siteChildAssoc.getChildRef();
			
			String sitePreset = (String) nodeService.getProperty(siteNodeRef, SiteModel.PROP_SITE_PRESET);
			
			// The literal comes first so that a site with no preset simply does not match.
			if ("contractor-project".equals(sitePreset)) {
				
				// The dataLists folder is looked up by name directly under the site node through
				// the contains association.
				NodeRef datalistFolder = nodeService.getChildByName(siteNodeRef, ContentModel.ASSOC_CONTAINS,
						"dataLists");
				if (datalistFolder != null && nodeService.exists(datalistFolder)) {
					List<ChildAssociationRef> datalistChildList = nodeService.getChildAssocs(datalistFolder);
					for (ChildAssociationRef childRef : datalistChildList) {
						// The stored item type is a prefixed string, so the contract type is
						// rendered with its prefix before comparing; a missing property never
						// matches. The break imports once per site even when several contract
						// lists exist.
						if (LyseDatalistModel.TYPE_CONTRACT.toPrefixString(namespaceService).equals(nodeService.getProperty(childRef.getChildRef(), DataListModel.PROP_DATALIST_ITEM_TYPE))) {
							addAppendixCategoryToContractListToEpcSite(siteNodeRef);
							break;
						}
					}
				}
			}
		}
		String message = I18NUtil.getMessage(MSG_SUCCESS);
		return message; 

	}

	/**
	 * Imports the contract appendix categories below the project's root category, unless the category already exists
	 *
	 * @param epcSite the epc site to add the categories to
	 */
	private void addAppendixCategoryToContractListToEpcSite(final NodeRef epcSite) {

		// The site's cm:name becomes the last step of the category XPath.
		final String siteShortName = (String) nodeService.getProperty(epcSite,ContentModel.PROP_NAME);
		final SiteInfo epcProjectNode = projectService.getProjectForNode(epcSite);

		LOGGER.info("adding user feedback list to epc site " + siteShortName);

		// For a site named "abc", the path ends in "/cm:Prosjekt/cm:abc".
		String xpath = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:" + siteShortName;
		List<NodeRef> projectRootCategories = searchService.selectNodes(repository.getRootHome(), xpath, null, namespaceService, false);

		NodeRef projectRootCategory = null;
		// The category stays null unless the search finds exactly one match.
		if (projectRootCategories != null && projectRootCategories.size() == 1) {
			projectRootCategory = projectRootCategories.get(0);
		}

		// The import happens only when the project category has no "contract-appendix" child.
		if (categoryService.getCategory(projectRootCategory, null, CONTRACT_APPENDIX_SYSTEM_CATEGORY_NAME) == null) {
			String areaXml = "alfresco/module/lyse-repo/context/bootstrap/civil/lyse-civil-contracts-categories.xml";

			importCategories(epcProjectNode, xpath, areaXml);
		}
	}

	/**
	 * Reads the view as UTF-8 through projectService and imports it into the workspace SpacesStore
	 * at the given XPath with ProjectServiceImpl.REPLACE_BINDING, then closes the reader.
	 */
	private void importCategories(SiteInfo epcSite, String xpath, String view) {
		LOGGER.info("creating category for area system in parent project " + epcSite.getShortName());

		Reader viewReader = null;
			viewReader = projectService.getReader(view, "UTF-8");

		Location location = new Location(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
		location.setPath(xpath);

		importerService.importView(viewReader, location, ProjectServiceImpl.REPLACE_BINDING, null);

		try {
			viewReader.close();
		} catch (IOException e) {
			LOGGER.error("An error occurred while importing categories for project " + epcSite.getShortName(), e);
		}
	}
	

	/**
	 * The importer bootstrap supplies both the store and the configuration that setUp reads.
	 */
	public void setImporterBootstrap(ImporterBootstrap importerBootstrap) {
		this.importerBootstrap = importerBootstrap;
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	public void setImporterService(ImporterService importerService) {
		this.importerService = importerService;
	}

	public void setRepository(Repository repository) {
		this.repository = repository;
	}

	public void setCategoryService(CategoryService categoryService) {
		this.categoryService = categoryService;
	}
}
