/*
 * Walks every child of the sites folder that the bootstrap configuration points to. For each node
 * of the project type, it makes sure a SiteProjectAdministrator role group exists and grants that
 * group the site manager permission on the dataLists and links containers and on their direct
 * children. applyInternal first calls setUp, which resolves the sites folder into sitesNodeRef,
 * then calls addProjectAdminPermissions for each project and counts the sites that return true. A
 * site whose group creation or permission steps throw is logged and left out of the count, and
 * processing moves on to the next site.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.List;
import java.util.Properties;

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
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.util.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Makes sure every project has a project administrator group and gives that group manager permissions
 * on the data lists and links containers.
 */
public class SetPermissionsForProjectAdminPatch  extends AbstractPatch {

	private static final Logger logger = Logger.getLogger(SetPermissionsForProjectAdminPatch.class);
			
	/* Patch language resources */
    private static final String MSG_SUCCESS = "patch.setPermissionsForProjectAdminPatch.result";

	/**
	 * Keys read from the importer bootstrap configuration in setUp; their values give the two path
	 * steps of the sites folder XPath.
	 */
	private static final String PROPERTY_COMPANY_HOME_CHILDNAME = "spaces.company_home.childname";
	private static final String PROPERTY_SITES_CHILDNAME = "spaces.sites.childname";
	
    /**
     * Sites folder found by setUp; it stays null until setUp has run, which is why applyInternal
     * calls setUp before reading it.
     */
    private NodeRef sitesNodeRef;
	private ImporterBootstrap importerBootstrap;
    private ProjectService projectService;
    private SiteService siteService;
	private AuthorityService authorityService;
	private PermissionService permissionService;

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	/**
	 * @param siteService	the siteService to set
	 */
	public void setSiteService(SiteService siteService)
	{
		this.siteService = siteService;
	}
	
    /**
     * Spring required property
     */
    public void setImporterBootstrap(ImporterBootstrap importerBootstrap) {
        this.importerBootstrap = importerBootstrap;
    }
	
	public void setAuthorityService(AuthorityService authorityService) {
		this.authorityService = authorityService;
	}
	
	public void setPermissionService(PermissionService permissionService) {
		this.permissionService = permissionService;
	}
	
    /**
     * Check properties
     */
    protected void checkProperties() {
        // Stops the patch before it runs if an injected bean is missing; the inherited call checks
        // the base class services, and the lines below check the ones injected here.
        super.checkProperties();

        checkPropertyNotNull(importerBootstrap, "importerBootstrap");
        checkPropertyNotNull(projectService, "projectService");
        checkPropertyNotNull(siteService, "siteService");
		checkPropertyNotNull(authorityService, "authorityService");
		checkPropertyNotNull(permissionService, "permissionService");
    }

    /**
     * Resolves the sites folder by joining the two configured child names into an absolute XPath
     * from the bootstrap store root, and fails the patch unless exactly one node matches.
     */
    protected void setUp() throws Exception {
    	StoreRef storeRef = importerBootstrap.getStoreRef();
        if (storeRef == null) {
            throw new PatchException("Bootstrap store has not been set");
        }
        // get the root node
        NodeRef storeRootNodeRef = nodeService.getRootNode(storeRef);
        // now perform the search using XPATH
        Properties configuration = importerBootstrap.getConfiguration();
        // get the company home child name
        String companyHomeChildName = configuration.getProperty(PROPERTY_COMPANY_HOME_CHILDNAME);
        // An absent or empty name would give a path with an empty step, so the patch stops here
        // instead.
        if (companyHomeChildName == null || companyHomeChildName.length() == 0) {
            throw new PatchException("Bootstrap property '" + PROPERTY_COMPANY_HOME_CHILDNAME + "' is not present");
        }
        String sitesChildName = configuration.getProperty(PROPERTY_SITES_CHILDNAME);
        if (sitesChildName == null || sitesChildName.length() == 0) {
            throw new PatchException("Bootstrap property '" + PROPERTY_SITES_CHILDNAME + "' is not present");
        }
        // build an XPath
        StringBuilder sb = new StringBuilder(256);
        // For example, the names app:company_home and st:sites give the path
        // /app:company_home/st:sites.
        sb.append("/").append(companyHomeChildName);
        sb.append("/").append(sitesChildName);
        String xpath = sb.toString();
        List<NodeRef> nodeRefs = searchService.selectNodes(storeRootNodeRef, xpath, null, namespaceService, false);
        // Zero matches and several matches both abort, so sitesNodeRef is only ever assigned a
        // single node.
        if (nodeRefs.size() == 0) {
            throw new PatchException(
                    "XPath didn't return any results: \n" +
                    "   root: " + storeRootNodeRef + "\n" +
                    "   xpath: " + xpath);
        } else if (nodeRefs.size() > 1) {
            throw new PatchException(
                    "XPath returned too many results: \n" +
                    "   root: " + storeRootNodeRef + "\n" +
                    "   xpath: " + xpath + "\n" +
                    "   results: " + nodeRefs);
        }
        // store the results
        sitesNodeRef = nodeRefs.get(0);
    }
    
	@Override
	protected String applyInternal() throws Exception {
		// setUp must run first; without it sitesNodeRef is still null and the else branch throws.
		setUp();
		NodeRef sitesSpace = sitesNodeRef;
		
		if (sitesSpace != null && nodeService.exists(sitesSpace)) {
			List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(sitesSpace);
			int count = 0;
			for (ChildAssociationRef siteChildAssoc : childAssocs) {
				NodeRef siteNodeRef = siteChildAssoc.getChildRef();
				
				// Only nodes of the project type are handled; other children are skipped and not
				// counted, and count rises only when the helper reports success.
				if (nodeService.getType(siteNodeRef).equals(LyseProjectModel.TYPE_PROJECT) && addProjectAdminPermissions(siteNodeRef)) {
					count++;
				}
            }
			// The number of updated projects is filled into the localized result message.
			String msg = I18NUtil.getMessage(MSG_SUCCESS, new Object[] { count });
			return msg;
		} else {
			throw new IllegalStateException("Sites Space not found in Company Home!");
		}

	}
	
	/**
	 * Returns true when the administrator group exists or was created and the permission block
	 * finished without an exception. Any failure is logged with the site short name and returned
	 * as false, so the caller does not count that site.
	 */
	private boolean addProjectAdminPermissions(NodeRef childSite) {
		
        SiteInfo site = siteService.getSite(childSite);
        List<String> projectAdmin = projectService.getSiteGroups(site.getShortName(),
        		"SiteProjectAdministrator");
        // A null or empty group list means the project has no administrator group yet, so one is
        // created with the SiteManager role; if that throws, the site is given up before any
        // permission is touched.
        if (CollectionUtils.isEmpty(projectAdmin)) {
        	try {
                projectService.createGroup(site.getShortName(),
                		"SiteProjectAdministrator",
                		"SiteManager", site.getTitle() + " Project Administrator");
        	} catch (Exception e) {
                logger.error("Failed to create project admin group for site with shortname " + site.getShortName());
        		return false;
        	}
        }

        // Add project admin to containers as manager:

		try {
			// Everything in this try, including this createGroup call and the container lookups,
			// turns any exception into a logged false result.
			projectService.createGroup(site.getShortName(),
					"SiteProjectAdministrator",
					"SiteManager", site.getTitle() + " Project Administrator");
	        NodeRef datalistContainer = siteService.getContainer(site.getShortName(), "dataLists");
	        NodeRef linksContainer = siteService.getContainer(site.getShortName(), "links");
			String siteAdministratorGroup = siteService.getSiteRoleGroup(
					site.getShortName(), "SiteProjectAdministrator");
			 // Permissions are granted only if the role group authority exists; if it does not,
			 // nothing is changed and the method still returns true.
			 if (authorityService.authorityExists(siteAdministratorGroup)) {
                // The grant is set on the container and then on each direct child, so existing
                // data lists get the permission explicitly; deeper descendants are not visited.
                permissionService.setPermission(datalistContainer, siteAdministratorGroup,
                        SiteModel.SITE_MANAGER, true);
                List<ChildAssociationRef> childItems = nodeService.getChildAssocs(datalistContainer);
                for (ChildAssociationRef child : childItems) {
                    permissionService.setPermission(child.getChildRef(), siteAdministratorGroup,
                            SiteModel.SITE_MANAGER, true);
                }
                
                // The links container gets the same treatment: first the container, then each of
                // its direct children.
                permissionService.setPermission(linksContainer, siteAdministratorGroup,
                        SiteModel.SITE_MANAGER, true);
                childItems = nodeService.getChildAssocs(linksContainer);
                for (ChildAssociationRef child : childItems) {
                    permissionService.setPermission(child.getChildRef(), siteAdministratorGroup,
                            SiteModel.SITE_MANAGER, true);
                }
            }
		}  catch (Exception e) {
            logger.error("Failed to add admin group to containers in site " + site.getShortName());
    		return false;
		}
		return true;		
	}
}
