/*
 * Repository patch that, for each chosen contractor-project site under the Sites space, makes sure
 * the parent project has three contract categories, creates an Attachments/Contract folder marked
 * contract-related, and adds a "Contract" data list. applyInternal first runs setUp, which finds
 * the Sites space from the importer bootstrap's store and configured child names. It then keeps
 * only project-type children whose site preset is "contractor-project" and whose name is in
 * sitesToAddListTo. Each kept site goes through addContractListToEpcSite, which calls
 * importCategories for any missing category. The number of newly created lists goes into the
 * result message.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.project.ProjectServiceImpl;

import org.alfresco.model.ContentModel;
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
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.view.ImporterService;
import org.alfresco.service.cmr.view.Location;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * This patch will ensure that a contract list is added to all sites of type 'contractor-project'
 * whose short names are in the configured list of sites. 
 * <p>
 * It will also ensure the categories 'contract-Area-system', 'contract-Title-1' and 'contract-Title-2'
 * are present in the parent project.
 *
 */
public class AddContractListToNamedEPCSitesPatch extends AbstractPatch
{
	private static final Logger LOGGER = Logger.getLogger(AddContractListToNamedEPCSitesPatch.class);
	
	/**
	 * Category names looked up under the parent project's category node; each missing one triggers
	 * the import of its own bootstrap view.
	 */
	private static final String CONTRACT_TITLE1_CATEGORY_NAME = "contract-Title-1";
	private static final String CONTRACT_TITLE2_CATEGORY_NAME = "contract-Title-2";
	private static final String CONTRACT_AREA_SYSTEM_CATEGORY_NAME = "contract-Area-system";

	/**
	 * Message key for the result; its single argument is the number of sites that got a new
	 * Contract data list.
	 */
	private static final String MSG_SUCCESS = "patch.addContractListToNamedEPCSites.result";
	/**
	 * Keys read from the importer bootstrap configuration in setUp to build the XPath of the Sites
	 * space.
	 */
	private static final String PROPERTY_COMPANY_HOME_CHILDNAME = "spaces.company_home.childname";
	private static final String PROPERTY_SITES_CHILDNAME = "spaces.sites.childname";

    protected ImporterService importerService;
	private SiteService siteService;
	private CategoryService categoryService;
	private Repository repositoryHelper;
	private ProjectService projectService;
	/**
	 * Assigned only by setUp, so applyInternal must run setUp before reading it.
	 */
	private NodeRef sitesNodeRef;
	private ImporterBootstrap importerBootstrap;

	/**
	 * Short names of the sites the patch may touch; each is matched exactly against a site's
	 * cm:name.
	 */
	private List<String> sitesToAddListTo = new ArrayList<String>(); 

	/**
	 * Appends rather than replaces, so repeated calls add up; a duplicate name only repeats a list
	 * entry, since matching uses contains.
	 */
	public void setSitesToAddListTo(List<String> shortnames)
	{
		for (String shortname : shortnames)
		{
			sitesToAddListTo.add(shortname);
		}
	}

    
    /**
     * Checks that all required properties have been set
     */
    @Override
    protected void checkProperties()
    {
        // Runs the base class checks before the ones for the services this patch adds.
        super.checkProperties();
        
        checkPropertyNotNull(importerBootstrap, "importerBootstrap");
        checkPropertyNotNull(projectService, "projectService");
        checkPropertyNotNull(importerService, "importerService");
        checkPropertyNotNull(repositoryHelper, "repositoryHelper");
        checkPropertyNotNull(categoryService, "categoryService");
    }
    
    /**
     * Resolves the Sites space node. It builds /<company home child name>/<sites child name> from
     * the bootstrap configuration, so app:company_home and st:sites give
     * /app:company_home/st:sites, and evaluates that path from the bootstrap store's root. A
     * missing setting, or a result that is not exactly one node, aborts the patch with a
     * PatchException.
     */
    protected void setUp() throws Exception
    {
    	// find the Sites Space within the content store
		StoreRef storeRef = importerBootstrap.getStoreRef();
        if (storeRef == null)
        {
    		throw new PatchException("Bootstrap store has not been set");
        }
        NodeRef storeRootNodeRef = nodeService.getRootNode(storeRef);
        
        Properties configuration = importerBootstrap.getConfiguration();
        
        String companyHomeChildName = configuration.getProperty(PROPERTY_COMPANY_HOME_CHILDNAME);
        if (companyHomeChildName == null || companyHomeChildName.length() == 0)
        {
    		throw new PatchException("Bootstrap property '" + PROPERTY_COMPANY_HOME_CHILDNAME + "' is not present");
        }
        String sitesChildName = configuration.getProperty(PROPERTY_SITES_CHILDNAME);
        if (sitesChildName == null || sitesChildName.length() == 0)
        {
    		throw new PatchException("Bootstrap property '" + PROPERTY_SITES_CHILDNAME + "' is not present");
        }
    	StringBuilder sb = new StringBuilder(256);
    	sb.append("/").append(companyHomeChildName);
    	sb.append("/").append(sitesChildName);
    	String xpath = sb.toString();
    	
    	// Prefixes in the path are resolved through namespaceService, and no query parameters are
    	// passed.
    	List<NodeRef> nodeRefs = searchService.selectNodes(
        		storeRootNodeRef,
        		xpath,
        		null,
        		namespaceService,
        		false);
        if (nodeRefs.size() == 0)
        {
    		throw new PatchException(
    				"XPath didn't return any results: \n" +
    				"   root: " + storeRootNodeRef + "\n" +
    				"   xpath: " + xpath);
        }
        else if (nodeRefs.size() > 1)
        {
    		throw new PatchException(
    				"XPath returned too many results: \n" +
    				"   root: " + storeRootNodeRef + "\n" +
    				"   xpath: " + xpath + "\n" +
    				"   results: " + nodeRefs);
        }
        sitesNodeRef = nodeRefs.get(0);
    }
    
    @Override
    protected String applyInternal() throws Exception
    {
    	// setUp has to come before the null and exists check below, because it is what assigns
    	// sitesNodeRef.
    	setUp();
    	
    	NodeRef sitesSpace = this.sitesNodeRef;
        if (sitesSpace == null || !nodeService.exists(sitesSpace))
        {
            throw new IllegalStateException("Sites Space not found in Company Home!");
        }
        
    	// Get all top-level project sites
        Set<QName> types = new HashSet<QName>(1, 1.0F);
        types.add(LyseProjectModel.TYPE_PROJECT);
        
        List<NodeRef> epcSites = new ArrayList<NodeRef>();
        List<ChildAssociationRef> childAssocs = this.nodeService.getChildAssocs(sitesSpace, types);
        for (ChildAssociationRef siteChildAssoc : childAssocs)
        {
            NodeRef siteNodeRef = siteChildAssoc.getChildRef();
            String sitePreset = (String)this.nodeService.getProperty(siteNodeRef, SiteModel.PROP_SITE_PRESET);
            String siteShortName = (String)this.nodeService.getProperty(siteNodeRef, ContentModel.PROP_NAME);
            // Both conditions must hold: a listed name on a site with another preset is skipped,
            // and so is a contractor-project site that is not listed.
            if ("contractor-project".equals(sitePreset) && sitesToAddListTo.contains(siteShortName))
            {
            	epcSites.add(siteNodeRef);
            }
        }

        // Counts only sites where a new Contract data list was created; sites that already had one
        // still get categories and folders but add nothing here.
        int count = 0;
        for (NodeRef epcSite : epcSites)
        {
        	if(addContractListToEpcSite(epcSite)) count++;
        }
    	
        String msg = I18NUtil.getMessage(MSG_SUCCESS, count);
        return msg;
    }

    /**
     * Brings one site up to date and returns true only when it creates the Contract data list. The
     * parent project is found by the site's short name, and its category node is the single match
     * of the category XPath built from the parent's short name; if the search finds none or
     * several, projectRootCategory stays null. The category checks, folder creation and aspect all
     * come before the dataLists lookup, so they happen even when false is returned.
     */
    private boolean addContractListToEpcSite(NodeRef epcSite)
	{
    	String shortName = (String) this.nodeService.getProperty(epcSite, ContentModel.PROP_NAME);
    	SiteInfo epcParent = projectService.getParentProject(shortName);
    	LOGGER.info("adding user feedback list to epc site " + shortName);
    	
    	// The same path also serves as the import location, so imported categories land under the
    	// parent project's category node.
    	String xpath = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:" + epcParent.getShortName();
    	List<NodeRef> projectRootCategories = searchService.selectNodes(repositoryHelper.getRootHome(), xpath, null, namespaceService, false);
    	NodeRef projectRootCategory = null;
    	if(projectRootCategories != null && projectRootCategories.size() == 1){
    		projectRootCategory = projectRootCategories.get(0);
    	}
    	
    	// if the singleton contract area system category is not there
    	if(categoryService.getCategory(projectRootCategory, null, CONTRACT_AREA_SYSTEM_CATEGORY_NAME) == null){
    		// import it, which will create the category in the project
    		String areaXml = "alfresco/module/lyse-repo/context/bootstrap/lyse-contract-area-system-categories.xml";
    		importCategories(epcParent,xpath,areaXml);
    	}
    	
    	// if the singleton contract title 1 category is not there
    	if(categoryService.getCategory(projectRootCategory, null, CONTRACT_TITLE1_CATEGORY_NAME) == null){
    		// import it, which will create the category in the project
    		String contractXml = "alfresco/module/lyse-repo/context/bootstrap/lyse-contract-title1-categories.xml";
    		importCategories(epcParent,xpath,contractXml);
    	}
    	
    	// if the singleton contract title 2 category is not there
    	if(categoryService.getCategory(projectRootCategory, null, CONTRACT_TITLE2_CATEGORY_NAME) == null){
    		// import it, which will create the category in the project
    		String contract2Xml = "alfresco/module/lyse-repo/context/bootstrap/lyse-contract-title2-categories.xml";
    		importCategories(epcParent,xpath,contract2Xml);
    	}
    	
    	
		// Builds documentLibrary/Attachments/Contract and marks the innermost folder with the
		// contract-related aspect.
		NodeRef doclibNodeRef = nodeService.getChildByName(epcSite, ContentModel.ASSOC_CONTAINS, "documentLibrary");
    	NodeRef attachmentsFolder = projectService.getOrCreateFolder(doclibNodeRef, "Attachments");
    	
    	NodeRef contractAttachmentsFolder = projectService.getOrCreateFolder(attachmentsFolder, "Contract");
    	nodeService.addAspect(contractAttachmentsFolder, LyseModel.ASPECT_CONTRACT_RELATED, null);
    	
    	NodeRef datalistContainerNodeRef = nodeService.getChildByName(epcSite, ContentModel.ASSOC_CONTAINS, "dataLists");
    	// Without a dataLists container the site is not counted and no list is created.
    	if(datalistContainerNodeRef == null){
    		return false;
    	}
		String siteShortName = (String) this.nodeService.getProperty(epcSite, ContentModel.PROP_NAME);
    	SiteInfo siteInfo = siteService.getSite(siteShortName);
    	// An existing child named Contract makes the method return false, so a rerun creates no
    	// second list.
    	NodeRef datalist = nodeService.getChildByName(datalistContainerNodeRef, ContentModel.ASSOC_CONTAINS, "Contract");
    	if(datalist == null){
    		// Passes "Contract" twice, a description from the message bundle, the type string
    		// lysedl:contractDataList and the site's SiteInfo.
    		projectService.createDatalistAndCategoryAndLink(datalistContainerNodeRef, "Contract", "Contract", I18NUtil.getMessage("epc.cdl-contract.description"), "lysedl:contractDataList", siteInfo, "");
    		return true;
    	}
    	return false;
	}

	/**
	 * Imports one bootstrap view, read as UTF-8 through projectService, into the workspace
	 * SpacesStore at the given path, using the project service's replace binding. A failure to
	 * close the reader is logged and swallowed, so it never fails the patch.
	 */
	private void importCategories(SiteInfo epcParent, String xpath, String view) {
		LOGGER.info("creating category for area system in parent project " + epcParent.getShortName());
		Reader viewReader = null;
		viewReader = projectService.getReader(view, "UTF-8");
		Location location = new Location(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
		location.setPath(xpath);
		importerService.importView(viewReader, location, ProjectServiceImpl.REPLACE_BINDING, null);
		try {
			viewReader.close();
		} catch (IOException e) {
			LOGGER.error("An error occurred while importing categories for project " + epcParent.getShortName(), e);
		}
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setCategoryService(CategoryService categoryService) {
		this.categoryService = categoryService;
	}

	public void setImporterService(ImporterService importerService) {
		this.importerService = importerService;
	}

	public void setRepositoryHelper(Repository repositoryHelper) {
		this.repositoryHelper = repositoryHelper;
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	public void setImporterBootstrap(ImporterBootstrap importerBootstrap) {
		this.importerBootstrap = importerBootstrap;
	}

}
