/*
 * Repository patch that finds each project-type child of the Sites space whose site preset is
 * "hse-site". In each site's data lists container, it tags every list whose item type is the RUI
 * list type with the generic-properties metadata aspect, and tags that list's RUI-type children
 * with the generic-properties aspect. It also imports a bootstrap category view unless the site's
 * generic-document-type-prop4 category already exists. applyInternal calls setUp itself to find
 * the Sites space from the importer bootstrap configuration, and the result message reports how
 * many lists and items were tagged.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.DataListModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.importer.ImporterBootstrap;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.admin.PatchException;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * This patch will ensure that project sites with a preset of 'hse-site'
 *  have the generic properties aspect on all their RUI lists and list items
 *  and that they have the list of categories available.
 *
 */
public class AddGenericPropertiesAspectToRuiListsPatch extends AbstractPatch
{
	/**
	 * Message key taking two arguments: the number of lists tagged and the number of list items
	 * tagged.
	 */
	private static final String MSG_SUCCESS = "patch.addGenericPropertiesAspectToRuiListsPatch.result";
	private static final String PROPERTY_COMPANY_HOME_CHILDNAME = "spaces.company_home.childname";
	private static final String PROPERTY_SITES_CHILDNAME = "spaces.sites.childname";

	private SiteService siteService;
	private NodeRef sitesNodeRef;
	private ProjectService projectService;
	private ImporterBootstrap importerBootstrap;

	/**
	 * Root of the project category tree; each site's categories are looked up under it at
	 * /cm:<site short name>.
	 */
	private static final String XPATH = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt";
	
    public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}
    
	/**
	 * @param siteService the siteService to set
	 */
	public void setSiteService(SiteService siteService)
	{
		this.siteService = siteService;
	}

	public void setImporterBootstrap(ImporterBootstrap importerBootstrap) {
		this.importerBootstrap = importerBootstrap;
	}

	/**
     * Checks that all required properties have been set
     */
    @Override
    protected void checkProperties()
    {
        super.checkProperties();
        
        checkPropertyNotNull(importerBootstrap, "importerBootstrap");
        checkPropertyNotNull(siteService, "siteService");
        checkPropertyNotNull(projectService, "projectService");
    }
    
    /**
     * Finds the single Sites space node by evaluating /<company home child name>/<sites child
     * name> from the bootstrap store root. Missing settings, or zero or several matches, abort the
     * patch with a PatchException.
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
    	// Assigns sitesNodeRef, which the check below depends on.
    	setUp();
    	
    	NodeRef sitesSpace = this.sitesNodeRef;
        if (sitesSpace == null || !nodeService.exists(sitesSpace))
        {
            throw new IllegalStateException("Sites Space not found in Company Home!");
        }
        
    	// Get all top-level project sites
        Set<QName> types = new HashSet<QName>(1, 1.0F);
        types.add(LyseProjectModel.TYPE_PROJECT);
        
        List<NodeRef> hseSites = new ArrayList<NodeRef>();
        List<ChildAssociationRef> childAssocs = this.nodeService.getChildAssocs(sitesSpace, types);
        for (ChildAssociationRef siteChildAssoc : childAssocs)
        {
            NodeRef siteNodeRef = siteChildAssoc.getChildRef();
            String sitePreset = (String)this.nodeService.getProperty(siteNodeRef, SiteModel.PROP_SITE_PRESET);
            // Only the site preset decides here; the site's name plays no part.
            if ("hse-site".equals(sitePreset))
            {
            	hseSites.add(siteNodeRef);
            }
        }

        int count = 0;
        int listItemsCount = 0;
        for (NodeRef hseSite : hseSites)
        {
        	SiteInfo site = siteService.getSite(hseSite);
        	// A site without a dataLists container skips tagging but still gets the category check
        	// below.
        	NodeRef dataListsContainer = siteService.getContainer(site.getShortName(), "dataLists");
        	if (dataListsContainer != null)
        	{
            	List<ChildAssociationRef> dataLists = this.nodeService.getChildAssocs(dataListsContainer);
            	for (ChildAssociationRef dataList : dataLists)
            	{
                	NodeRef dataListRef = dataList.getChildRef();
                    String dataListType = (String) this.nodeService.getProperty(dataListRef, DataListModel.PROP_DATALIST_ITEM_TYPE);
                    // The blank check comes first because the item type property may be absent.
                    // The stored prefixed string is then resolved to a full QName through
                    // namespaceService before it is compared.
                    if (StringUtils.isNotBlank(dataListType) && LyseDatalistModel.TYPE_RUI_LIST.isMatch(QName.createQName(dataListType, namespaceService)))
                    {
    		        	nodeService.addAspect(dataListRef, LyseModel.ASPECT_GENERIC_PROPERTIES_METADATA, null);
    		        	// Counts every matching list found on this run, whether or not it already
    		        	// had the aspect.
    		        	count++;
    		        	
    		        	// Only children whose type is the RUI list type itself are tagged;
    		        	// children of other types are left alone.
    		        	List<ChildAssociationRef> ruiItems = nodeService.getChildAssocs(dataListRef, Collections.singleton(LyseDatalistModel.TYPE_RUI_LIST));
    		        	for(ChildAssociationRef childAssoc : ruiItems)
    		        	{
    		        		nodeService.addAspect(childAssoc.getChildRef(), LyseModel.ASPECT_GENERIC_PROPERTIES, null);
    		        		listItemsCount++;
    		        	}    		
                    }
            	}
        	}
        	
			// This category node marks that the site's categories were already imported, so a
			// rerun does not import them again.
			String xPathGenericProp4 = XPATH + "/cm:" + site.getShortName() + "/cm:generic-document-type-prop4";
	    	List<NodeRef> nodeRefs = searchService.selectNodes(nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE), xPathGenericProp4, null, namespaceService, false);
	    	if(nodeRefs.isEmpty()){
	    		// The import is given the category root XPATH, not the site's own category path.
	    		projectService.importViewFromXML(hseSite,
	    				XPATH,
	    				"alfresco/module/lyse-repo/context/bootstrap/hse/lyse-rui-generic-props-categories.xml");
	    	}    		
        }
        
        String msg = I18NUtil.getMessage(MSG_SUCCESS, count,listItemsCount);
        return msg;
    }
}
