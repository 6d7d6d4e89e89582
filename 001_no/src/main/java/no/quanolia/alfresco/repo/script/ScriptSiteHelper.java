package no.quanolia.alfresco.repo.script;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.jscript.BaseScopableProcessorExtension;
import org.alfresco.repo.jscript.ScriptNode;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.SiteServiceImpl;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Script extension with helpers for sites in Lyse.
 */
public class ScriptSiteHelper extends BaseScopableProcessorExtension {

	private SiteServiceImpl siteService;
	private ProjectService projectService;
	private AuthorityService authorityService;
	private NodeService nodeService;
	private NamespaceService namespaceService;
	private LyseNodeUtils lyseNodeUtils;
	private WorkflowService workflowService;
	
    private static final Logger logger = Logger.getLogger(ScriptSiteHelper.class);

	public void setSiteService(SiteService siteService) {
		// The cast means only a SiteServiceImpl can be injected; any other SiteService
		// implementation fails here with a ClassCastException.
		this.siteService = (SiteServiceImpl) siteService;
	}

	public void setAuthorityService(AuthorityService authorityService) {
		this.authorityService = authorityService;
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setNamespaceService(NamespaceService namespaceService) {
		this.namespaceService = namespaceService;
	}

	public void setLyseNodeUtils(LyseNodeUtils lyseNodeUtils) {
		this.lyseNodeUtils = lyseNodeUtils;
	}

	public void setWorkflowService(WorkflowService workflowService) {
		this.workflowService = workflowService;
	}

	/**
	 * Get the short name of the site the provided node belongs to.
	 * 
	 * @return the site's short name
	 */
	public String getSiteShortName(final ScriptNode nodeRef) {
		// Runs as system so the site lookup works even when the calling user cannot read the node
		// or its ancestors.
		String result = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<String>() {
			@Override
			public String doWork() throws Exception {
				return siteService.getSiteShortName(nodeRef.getNodeRef());
			}
		});
		return result;
	}
	
	/**
	 * Get the sites's group name. 
	 * 
	 * @return the site's group name
	 */
	public String getSiteGroup(final ScriptNode site) {
		// Runs as system so the group name can be resolved without site read access for the
		// current user.
		String result = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<String>() {
			@Override
			public String doWork() throws Exception {
				return siteService.getSiteGroup(site.getSiteShortName()); 
			}
		});
		return result;
	}

	/**
	 * Determines whether the current user has the provided role in the provided site.
	 * @param shortName the site short name.
	 * @param siteRole the role that should be checked.
	 * @return true if the user is an admin or has the provided role in the site, false otherwise.
	 */
	public boolean hasSiteRole(String shortName, String siteRole) {
		// Authorities are those of the current (or run-as) user, which is why
		// isUsernameBaseGroupMember wraps this call in runAs.
		Set<String> authorities = authorityService.getAuthorities();
		
		// Get the group that represents the site role.
		String siteRoleGroup = siteService.getSiteRoleGroup(shortName, siteRole);
		
		// Check whether the user is a member of the site role group.
		return authorityService.hasAdminAuthority() || authorities.contains(siteRoleGroup) || authorities.contains(siteRole);
	}
	
	/**
	 * Check if the current user is a part of the CompanyUser group in the provided site.
	 * @param site the site to check.
	 * @return true if the user is a company user in the provided site, false otherwise.
	 */
	public boolean isCompanyUser(String site) {
		return projectService.isCompanyUser(site);
	}
	
	/**
	 * Check if the provided user is a part of the CompanyUser group in the provided site.
	 * @param site the site to check.
	 * @return true if the user is a company user in the provided site, false otherwise.
	 */
	public boolean isCompanyUser(String username, String site) {
		return projectService.isCompanyUser(username, site);
	}
	
	/**
	 * Check if the current user is a contractor user in the provided site.
	 * @param site the site to check.
	 * @return true if the user is a contractor user in the provided site.
	 */
	public boolean isContractorUser(String site) {
		return projectService.isContractorUser(site);
	}
	
	/**
	 * Check if the user is a contractor user in the provided site.
	 * @param user the user to check.
	 * @param site the site to check.
	 * @return true if the user is a contractor user in the provided site.
	 */
	public boolean isContractorUser(final String user, final String site) {
		// Checking another user's membership may need rights the caller lacks, so this overload
		// runs as system; the one-argument overload does not.
		return AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Boolean>() {
			@Override
			public Boolean doWork() throws Exception {
				return projectService.isContractorUser(user, site);
			}
		});
	}
	
	/**
	 * Returns the owner of the first task in the given workflow.
	 * 
	 * @param workflowId the workflow (process) id
	 * @return the owner's user name, or an empty string if the workflow has no tasks
	 */
	public String getUserWithActiveTasks(String workflowId) {
		String ownerName = "";
		WorkflowTaskQuery query = new WorkflowTaskQuery();
		query.setProcessId(workflowId);
		// Only the first returned task is examined; with several open tasks the owner returned
		// depends on query order.
		List<WorkflowTask> tasks = workflowService.queryTasks(query, false);
		if (tasks.isEmpty()) {
			return "";
		}
        Map<QName, Serializable> props = tasks.get(0).getProperties();
        // May be null when the task has no owner property, so callers can get null as well as an
        // empty string.
        ownerName = (String) props.get(ContentModel.PROP_OWNER);
		return ownerName;
	}

	/**
	 * Determines whether the provided username is a member of the
	 * given site name's BaseGroup.
	 * 
	 * @param userName
	 * @param siteShortname
	 * @return
	 */
	public boolean isUsernameBaseGroupMember(final String userName, final String siteShortname) {
		String baseGroup = null;
		// The base group is chosen by userName's company status.
		if (isCompanyUser(userName, siteShortname)) {
			baseGroup = "SiteCompanyBase";
		} else {
			baseGroup = "SiteContractorBase";
		}
		final String group = baseGroup;
		// hasSiteRole reads the current user's authorities, so it must run as userName to test
		// that user instead of the caller.
		return AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Boolean>() {
			
			@Override
			public Boolean doWork() throws Exception {
				return hasSiteRole(siteShortname, group);
			}
		},
		userName);
	}

	/**
	 * Determines whether the provided user is a member of the
	 * given site name's BaseGroup.
	 * 
	 * @param personNode
	 * @param siteShortName
	 * @return
	 */
	public boolean isUserNodeBaseGroupMember(final String personNode, final String siteShortName) {
		// personNode must be a full node reference string, since NodeRef parses it and throws on a
		// malformed value.
		String user = (String) nodeService.getProperty(new NodeRef(personNode), ContentModel.PROP_USERNAME);
		return isUsernameBaseGroupMember(user, siteShortName);
	}

	/**
	 * Determines whether the provided user is a member of the
	 * given site name.
	 * 
	 * @param currentUser
	 * @param siteShortname
	 * @return
	 */
	public boolean isSiteMember(String currentUser, String siteShortname){
		// currentUser is a person node reference string, not a user name; the user name is read
		// from that node.
		NodeRef currentUserNodeRef = new NodeRef(currentUser);
		String currentUserName = (String) nodeService.getProperty(currentUserNodeRef, ContentModel.PROP_USERNAME);
        if (logger.isDebugEnabled()) {
        	// The membership check is computed a second time here only for the log line, so debug
        	// logging doubles the lookup.
        	logger.debug("Is " + currentUserName + " member of " + siteShortname + ": " + siteService.isMember(siteShortname, currentUserName));
        }
		return siteService.isMember(siteShortname, currentUserName);
	}

    /**
     * Determines if the current user has "CreateChildren" permission
     * on @see{listNode}, ands also has the rights required to create 
     * items in the list type.
     * @param listNode
     * @return
     */
    public boolean hasCreateDatalistItemPermission(ScriptNode listNode) {
    	// Without CreateChildren nothing else is checked; list types not named below need only
    	// this permission.
    	if (!listNode.hasPermission("CreateChildren")) {
    		return false;
    	}
    	
    	boolean result = true;
    	
    	String listType = (String) nodeService.getProperty(listNode.getNodeRef(), DataListModel.PROP_DATALIST_ITEM_TYPE);
    	// The item type is stored as a prefixed string and must resolve through the namespace
    	// service before matching.
    	QName listTypeQname = QName.createQName(listType, namespaceService);
    	if (LyseDatalistModel.TYPE_RUI_LIST.isMatch(listTypeQname)) {
    		result = hasSiteRole(getSiteShortName(listNode), "SiteHSEPrincipalEnterprise");
    	} else if (LyseDatalistModel.TYPE_MCC_PACKAGES.isMatch(listTypeQname) 
    			|| LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES.isMatch(listTypeQname) 
    			|| LyseDatalistModel.TYPE_MCC_SIGNAL.isMatch(listTypeQname) 
    			|| LyseDatalistModel.TYPE_MCC_CABLES.isMatch(listTypeQname)) {
    		result = isCompanyUser(getSiteShortName(listNode));
    	} else if (LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY.isMatch(listTypeQname)) {
    		// Any one of the three company roles is enough to create measured-quantity items.
    		result = (hasSiteRole(getSiteShortName(listNode), "SiteCompanyRep") || 
    				hasSiteRole(getSiteShortName(listNode), "SiteCompanyConstructionManagement") || 
    				hasSiteRole(getSiteShortName(listNode), "SiteCompanyBase"));
    	}
    	
    	return result;
    }
    
    /**
     * Determines if the user is associated with the node through the given association,
     * either directly or as a member of an associated authority.
     * @param currentUser
     * @param node
     * @param assoc
     * @return
     */
    public boolean isAssociated(ScriptNode currentUser, final ScriptNode node, final String assoc) {
    	QName association = QName.createQName(assoc, namespaceService);
        Collection<NodeRef> targetNodes = lyseNodeUtils.getTargetNodes(node.getNodeRef(), association);
        
        // A direct association to the user's person node wins before any group lookup.
        if (targetNodes.contains(currentUser.getNodeRef())) {
        	if (logger.isTraceEnabled()) {
        		logger.trace("Found the user's nodeRef!");
        	}
            return true;
        }
        
    	// Try to match the authorities against the user's authorities.
        Set<String> authoritiesForUser = authorityService.getAuthorities();
        if (logger.isTraceEnabled()) {
        	logger.trace(String.format("Authorities for user %s: %s", AuthenticationUtil.getRunAsUser(), authoritiesForUser));
        }
		for (NodeRef targetNode : targetNodes) {
			String authority = (String) nodeService.getProperty(targetNode, ContentModel.PROP_AUTHORITY_NAME);
			if (logger.isTraceEnabled()) {
				logger.trace("Authority: " + authority);
			}
			// Target nodes without an authority name, such as person nodes, are skipped here.
			if (!StringUtils.isBlank(authority)) {
				if (authoritiesForUser.contains(authority)) {
		        	if (logger.isTraceEnabled()) {
		        		logger.trace("User is a member of authority: " + authority);
		        	}
					return true;
				}
			}
		}
    	
    	return false;
    }
    
    /**
     * Fetches the site short name on the Civil project site associated with the
     * site with the provided shortname, if any.
     * @param shortName
     * @return
     */
    public String getRelatedCivilSiteShortName(String shortName) {
        SiteInfo civilSiteForProject = projectService.getCivilSiteForProject(shortName);
        if (civilSiteForProject != null) {
            return civilSiteForProject.getShortName();
        }
    	// Null when the project has no related civil site.
    	return null;
    }
    
    public boolean isObserver(NodeRef user, String siteShortName) {
        return projectService.isObserver((String) nodeService.getProperty(user, ContentModel.PROP_USERNAME), siteShortName);    
    }
    
    public void includeInHSE(String siteShortName, boolean value) {
        projectService.addCivilGroupsToHSE(siteShortName, value);
    }
    
    public void includeInInterface(String siteShortName, boolean value) {
        projectService.addCivilGroupsToInterface(siteShortName, value);
    }
    
    public void initiateProjectSite(NodeRef siteNodeRef) {
        projectService.initiateProjectSite(siteNodeRef);
    }
    
    public void addGroupsToProjectAsSiteConsumer(String siteShortName) {
        projectService.addGroupsToProjectAsSiteConsumer(siteShortName);
    }
}
