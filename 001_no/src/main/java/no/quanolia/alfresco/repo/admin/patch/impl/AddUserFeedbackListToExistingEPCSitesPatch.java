/*
 * Finds the project-type sites in the sites space whose preset is "contractor-project" and, for
 * each, checks the feedback-status category under the parent project's category, importing it from
 * a bootstrap view when it is absent. It also asks the project service for an "Attachments" folder
 * in the document library. setUp resolves the sites node from the importer bootstrap configuration
 * and stores it in sitesNodeRef, and applyInternal calls setUp first so that the field is set
 * before use. The result message gives how many of those sites have a "dataLists" container but no
 * "Feedback Unosys" list.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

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
 * nodeService, searchService and namespaceService used below are inherited from AbstractPatch, not
 * injected by the setters here.
 */
public class AddUserFeedbackListToExistingEPCSitesPatch extends AbstractPatch {

    private static final Logger logger = Logger.getLogger(AddUserFeedbackListToExistingEPCSitesPatch.class);
	/**
	 * Name of the category looked up under the parent project's category; when it is absent, the
	 * bootstrap view is imported to supply it.
	 */
	private static final String FEEDBACK_UNOSYS_STATUS_CATEGORY_NAME = "feedback-unosys-status";

    /**
     * Message key whose only argument is the count of sites reported by applyInternal.
     */
    private static final String MSG_SUCCESS = "patch.addUserFeedbackListToExistingEPCSites.result";

    /** property names */
    private static final String PROPERTY_COMPANY_HOME_CHILDNAME = "spaces.company_home.childname";
    /**
     * Both child names come from the importer bootstrap configuration and are joined into the path
     * of the sites node.
     */
    private static final String PROPERTY_SITES_CHILDNAME = "spaces.sites.childname";

    /** sites root node */
    private NodeRef sitesNodeRef;

    /** Importer bootstrap */
    private ImporterBootstrap importerBootstrap;

    /** Injected services */
	protected ImporterService importerService;
	private ProjectService projectService;
	private Repository repositoryHelper;
	private CategoryService categoryService;
	private SiteService siteService;

    /**
     * Sets the site service
     *
     * @param sites
     */
    public void setSiteService(SiteService sites) {
        this.siteService = sites;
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

    public void setImporterBootstrap(ImporterBootstrap importerBootstrap)
    {
        this.importerBootstrap = importerBootstrap;
    }

    @Override
    protected void checkProperties()
    {
        super.checkProperties();

        // checkPropertyNotNull rejects a null dependency, so the patch fails before applyInternal
        // if one of these was not injected.
        checkPropertyNotNull(this.importerBootstrap, "importerBootstrap");
        checkPropertyNotNull(this.projectService, "projectService");
        checkPropertyNotNull(this.importerService, "importerService");
        checkPropertyNotNull(this.repositoryHelper, "repositoryHelper");
        checkPropertyNotNull(this.categoryService, "categoryService");
    }

    /**
     * Resolves the sites node. It throws PatchException when the bootstrap store is unset, when
     * either child-name property is missing or empty, or when the path matches no node or more
     * than one node.
     */
    protected void setUp() throws Exception
    {
        StoreRef storeRef = this.importerBootstrap.getStoreRef();
        if (storeRef == null)
        {
            throw new PatchException("Bootstrap store has not been set");
        }

        // get the initial nodes
        NodeRef storeRootNodeRef = this.nodeService.getRootNode(storeRef);

        // get the Sites node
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

        // get the start node using the xpath
        StringBuilder sb = new StringBuilder(256);
        // For example, child names "a" and "b" give the path "/a/b", evaluated from the store
        // root.
        sb.append("/").append(companyHomeChildName);
        sb.append("/").append(sitesChildName);
        String xpath = sb.toString();
        List<NodeRef> nodeRefs = searchService.selectNodes(
                storeRootNodeRef,
                xpath,
                null,
                this.namespaceService,
                false);
        // Exactly one match is required, so an ambiguous path fails the patch instead of picking
        // one node at random.
        if (nodeRefs.size() == 0)
        {
            throw new PatchException("XPath didn't return any results: \n" +
                    "   root: " + storeRootNodeRef + "\n" +
                    "   xpath: " + xpath);
        }
        else if (nodeRefs.size() > 1)
        {
            throw new PatchException("XPath returned too many results: \n" +
                    "   root: " + storeRootNodeRef + "\n" +
                    "   xpath: " + xpath + "\n" +
                    "   results: " + nodeRefs);
        }
        // Kept in a field for applyInternal, which runs this method first.
        this.sitesNodeRef = nodeRefs.get(0);
    }


    @Override
	protected String applyInternal()
			throws Exception {
		// setUp must run before sitesNodeRef is read. Without it the field would still be null and
		// the patch would throw IllegalStateException below.
		setUp();

        NodeRef sitesSpace = this.sitesNodeRef;
        // A missing or deleted sites node throws IllegalStateException instead of reporting a
        // count of zero.
        if(sitesSpace != null && nodeService.exists(sitesSpace)) {
        	// get all epc sites and process each of them
            Set<QName> types = new HashSet<QName>(1, 1.0f);
            types.add(LyseProjectModel.TYPE_PROJECT);
            List<NodeRef> epcSites = new ArrayList<NodeRef>();

	    	// The type set limits children to the project type. The preset test below then narrows
	    	// them to contractor projects.
	    	List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(sitesSpace, types);
	    	for(ChildAssociationRef siteChildAssoc : childAssocs) {
	    		NodeRef siteNodeRef = siteChildAssoc.getChildRef();

                String sitePreset = (String)nodeService.getProperty(siteNodeRef, SiteModel.PROP_SITE_PRESET);
	    		// Calling equals on the literal treats a null preset as no match.
	    		if ("contractor-project".equals(sitePreset))
	    		{
                    epcSites.add(siteNodeRef);
	    		}
	    	}

            int count = 0;
            for (NodeRef epcSite : epcSites) {
                if (addUserFeedbackListToEpcSite(epcSite)) {
                    count++;
                }
            }

            String msg = I18NUtil.getMessage(MSG_SUCCESS, new Object[] { count });
            return msg;
        } else {
        	throw new IllegalStateException("Sites Space not found in Company Home!");
        }
	}

    /**
     * Returns true only when the site has a "dataLists" container without a "Feedback Unosys"
     * list, and false otherwise. The category step and the folder step run before either test, so
     * they run for every site passed in, even when the result is false.
     */
    private boolean addUserFeedbackListToEpcSite(NodeRef epcSite) {
        String shortName = (String)nodeService.getProperty(epcSite, ContentModel.PROP_NAME);

    	SiteInfo epcParent = projectService.getParentProject(shortName);

		logger.info("adding user feedback list to epc site "+shortName);

		// get the stored category for the feedback list in the parent project
		String xpath = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:"+epcParent.getShortName();
		List<NodeRef> projectRootCategories = searchService.selectNodes(repositoryHelper.getRootHome(),
				xpath, null, namespaceService, false);
		NodeRef projectRootCategory = null;
		// If zero or several categories match, projectRootCategory stays null, and null is what
		// getCategory receives.
		if (projectRootCategories != null && projectRootCategories.size() == 1) {
			projectRootCategory = projectRootCategories.get(0);
		}

		// if category "feedback-unosys-status" does not exist, create it
		if (categoryService.getCategory(projectRootCategory, null, FEEDBACK_UNOSYS_STATUS_CATEGORY_NAME) == null) {
			logger.info("creating category for feedback list statuses in parent project "+epcParent.getShortName());

			Reader viewReader = null;
			String view = "alfresco/module/lyse-repo/context/bootstrap/lyse-feedback-unosys-status-categories.xml";
			// The reader is closed right after the import. A failure to close is logged and not
			// rethrown, so the site is still processed.
			viewReader = projectService.getReader(view,"UTF-8");

			Location location = new Location(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
			location.setPath(xpath);
			// The view is imported under the parent project's category path in the workspace
			// SpacesStore.
			importerService.importView(viewReader, location, ProjectServiceImpl.REPLACE_BINDING, null);
			try {
				viewReader.close();
			} catch (IOException e) {
				logger.error("An error occurred while importing categories for project "+epcParent.getShortName(), e);
			}
		}

		// create sub-folder 'Attachments' in doclib if it does not already exist
		NodeRef doclibNodeRef = nodeService.getChildByName(epcSite, ContentModel.ASSOC_CONTAINS, "documentLibrary");
		// This runs before the dataLists check, so it happens even for sites that are not counted.
		projectService.getOrCreateFolder(doclibNodeRef, "Attachments");

        NodeRef datalistContainerNodeRef = nodeService.getChildByName(epcSite,ContentModel.ASSOC_CONTAINS, "dataLists");
        // A site without a "dataLists" container is not counted.
        if (datalistContainerNodeRef == null) {
            return false;
        }
        String siteShortName = (String)nodeService.getProperty(epcSite, ContentModel.PROP_NAME);
        SiteInfo subSite = siteService.getSite(siteShortName);

        // check if the site has the list already
        NodeRef datalist = nodeService.getChildByName(datalistContainerNodeRef,ContentModel.ASSOC_CONTAINS, "Feedback Unosys");
        // Absence of the list makes the site count toward the result, and presence returns false.
        if (datalist == null) {
			return true;
        }

		return false;
    }
}
