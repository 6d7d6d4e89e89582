/*
 * Gives every MCC site that lacks a SiteProjectAdministrator group such a group and fills it with
 * the direct members of the site's SiteMCCProjectAdmin group. setUp locates the sites space by
 * building an XPath from two importer bootstrap properties and requiring exactly one match;
 * applyInternal calls it first and then reads the stored node. Sites are project-typed children of
 * that space whose preset is "mcc-site". The number of sites where the group was created and
 * filled goes into the success message, and a failure on one site is logged without stopping the
 * others.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.importer.ImporterBootstrap;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.admin.PatchException;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Creates the SiteProjectAdministrator group on all MCC sites that lack it
 *
 */
public class AddProjectAdministratorGroupToMccPatch extends AbstractPatch {
	private static final Logger logger = Logger.getLogger(AddProjectAdministratorGroupToMccPatch.class);
    
    /**
     * Message key; the count of sites that received the group is passed as its argument.
     */
    private static final String MSG_SUCCESS = "patch.addProjectAdministratorToMccPatch.result";
    private static final String PROPERTY_COMPANY_HOME_CHILDNAME = "spaces.company_home.childname";
    private static final String PROPERTY_SITES_CHILDNAME = "spaces.sites.childname";

    /**
     * Set by setUp and read by applyInternal, so setUp must run first.
     */
    private NodeRef sitesNodeRef;
    
    private ImporterBootstrap importerBootstrap;
    private ProjectService projectService;
    private SiteService siteService;
	private AuthorityService authorityService;
    
    public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}
    
    public void setAuthorityService(AuthorityService authorityService) {
		this.authorityService = authorityService;
	}
    
    public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}
    
    public void setImporterBootstrap(ImporterBootstrap importerBootstrap)
    {
        this.importerBootstrap = importerBootstrap;
    }
    
    /**
     * Adds checks on injected collaborators to the base patch checks, so a missing bean fails
     * before the patch runs.
     */
    @Override
    protected void checkProperties()
    {
        super.checkProperties();
        
        checkPropertyNotNull(importerBootstrap, "importerBootstrap");
		checkPropertyNotNull(projectService, "projectService");
		checkPropertyNotNull(siteService, "siteService");
    }
    
    /**
     * Gets the required nodes
     */
    protected void setUp() throws Exception
    {
        // Without a store there is no root node to search from, so the patch stops here.
        StoreRef storeRef = importerBootstrap.getStoreRef();
        if (storeRef == null)
        {
            throw new PatchException("Bootstrap store has not been set");
        }
        NodeRef storeRootNodeRef = nodeService.getRootNode(storeRef);

        Properties configuration = importerBootstrap.getConfiguration();

        String companyHomeChildName = configuration.getProperty(PROPERTY_COMPANY_HOME_CHILDNAME);
        // A missing or empty value is rejected alike, since either would give a broken path.
        if (companyHomeChildName == null || companyHomeChildName.length() == 0)
        {
            throw new PatchException("Bootstrap property 'spaces.company_home.childname' is not present");
        }
        String sitesChildName = configuration.getProperty(PROPERTY_SITES_CHILDNAME);
        if (sitesChildName == null || sitesChildName.length() == 0)
        {
            throw new PatchException("Bootstrap property 'spaces.sites.childname' is not present");
        }

        // build the xpath to the sites space under company home
        StringBuilder sb = new StringBuilder(256);
        // Example: child names "x:home" and "x:sites" give the path "/x:home/x:sites".
        sb.append("/").append(companyHomeChildName);
        sb.append("/").append(sitesChildName);
        String xpath = sb.toString();
        // The last argument is false, so parent links other than the primary one are not followed.
        List<NodeRef> nodeRefs = searchService.selectNodes(storeRootNodeRef, xpath, null, namespaceService, false);
        // Exactly one match is required; none or several both abort the patch with the root and
        // path in the message.
        if (nodeRefs.size() == 0)
        {
            throw new PatchException( "XPath didn't return any results: \n" +
                    "   root: " + storeRootNodeRef + "\n" +
                    "   xpath: " + xpath);
        }
        else if (nodeRefs.size() > 1)
        {
            throw new PatchException( "XPath returned too many results: \n" +
                    "   root: " + storeRootNodeRef + "\n" +
                    "   xpath: " + xpath + "\n" +
                    "   results: " + nodeRefs);
        }
        this.sitesNodeRef = nodeRefs.get(0);

    }

    @Override
    protected String applyInternal() throws Exception
	{
        // setUp is called here, so the sites node is resolved on every run of the patch.
        this.setUp();
    	
    	NodeRef sitesSpace = this.sitesNodeRef;
        // Guards against the resolved node having been removed before use.
        if (sitesSpace == null || nodeService.exists(sitesSpace) == false)
        {
            throw new IllegalStateException("Sites Space not found in Company Home!");
        }
        
        // Set sized exactly for its single type.
        final Set<QName> types = new HashSet<QName>(1,1.0f);
        types.add(LyseProjectModel.TYPE_PROJECT);
        
        List<NodeRef> childProjects = new ArrayList<NodeRef>();
        
        List<ChildAssociationRef> childAssocs = this.nodeService.getChildAssocs(sitesSpace, types);
        for (ChildAssociationRef siteChildAssoc : childAssocs)
        {
        	NodeRef siteNodeRef = siteChildAssoc.getChildRef();
        	
        	// Compared with StringUtils.equals, so a site with no preset simply does not match.
        	String sitePreset = (String)this.nodeService.getProperty(siteNodeRef, SiteModel.PROP_SITE_PRESET);
        	
        	if (StringUtils.equals(sitePreset, "mcc-site")){
        		childProjects.add(siteNodeRef);
        	}
        }

        // Only sites where the group was created and filled are counted.
        int count = 0;

        for (NodeRef childProject : childProjects) {
        	if(addPAGroupToChildSite(childProject)){
        		count++;
        	}
		}
        
        String msg = I18NUtil.getMessage(MSG_SUCCESS, new Object[] {Integer.valueOf(count)});
        return msg;
	}
    
    /**
     * Returns true only when the group was missing and both creating it and copying members
     * finished without an exception; a site that already has the group returns false.
     */
    private boolean addPAGroupToChildSite(NodeRef childSite){
    	SiteInfo site = siteService.getSite(childSite);
    	List<String> projectAdmin = projectService.getSiteGroups(site.getShortName(), "SiteProjectAdministrator");
    	
    	if(CollectionUtils.isEmpty(projectAdmin)){
    		try{
    			// The group's display title is the site title followed by " Project
    			// Administrator".
    			projectService.createGroup(site.getShortName(), "SiteProjectAdministrator", "SiteManager", site.getTitle() + " Project Administrator");
    			
    			// Add any MCC PA users as PAs. 
    			String mccProjectAdministatorString = siteService.getSiteRoleGroup(site.getShortName(), "SiteMCCProjectAdmin");
    			String projectAdministratorGroupString = siteService.getSiteRoleGroup(site.getShortName(), "SiteProjectAdministrator");
    			// A null type with true returns only direct members, of any authority type, so
    			// nested groups are added as groups rather than expanded.
    			Set<String> users = authorityService.getContainedAuthorities(null, mccProjectAdministatorString, true);
    			for(String user : users)
    				authorityService.addAuthority(projectAdministratorGroupString, user);
    			
    			return true;
    		}
    		catch(Exception e){
                logger.error("Failed to create project collaborator group for site with shortname " + site.getShortName(), e);
                return false;
    		}
    	}
    	
    	return false;
    }
}
