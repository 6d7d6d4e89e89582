/*
 * Serves an interface-site's groups as display-name pairs for a picker, optionally narrowed by a
 * search term. executeImpl reads the site short name from the URL template and the optional
 * searchTerm parameter, then looks up the site. Sites with any other preset get an empty model.
 * For interface sites it reads the groups nested under the contractor role group if that group
 * exists, and otherwise those under the site's InterfaceGroups group. It drops standard role
 * groups, applies the search filter, resolves each remaining group's display name through the node
 * service, and returns the list under "groups".
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import no.quanolia.alfresco.repo.bean.LabelValueBean;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.commons.lang.StringUtils;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class GetInterfaceGroupsWebscript extends DeclarativeWebScript 
{

	/**
	 * The three services are set through the setters below, and executeImpl uses all of them, so
	 * each must be set before a request is served.
	 */
	private NodeService nodeService;
	private SiteService siteService;
	private AuthorityService authorityService;
    
   
	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, 
			                                  Status status, 
			                                  Cache cache) 
	{
	    Map<String,Object> result = new HashMap<String, Object>();
	    
	    Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
	    String siteShortName = templateVars.get("siteShortName");
	    String searchTermRegexp = req.getParameter("searchTerm");
    	if (StringUtils.isNotBlank(searchTermRegexp)) 
    	{
    		// String.matches must match the whole string, so the quoted term is wrapped in ".*" to
    		// act as a case-sensitive "contains" with no regex meaning; for example "a.b" becomes
    		// ".*\Qa.b\E.*", which matches "GROUP_xa.by" but not "GROUP_xaxb".
    		searchTermRegexp = ".*"+Pattern.quote(searchTermRegexp)+".*";
    	}	    
	    
	    SiteInfo site = siteService.getSite(siteShortName);
	    
	    if (!site.getSitePreset().equals("interface-site"))
	    {
	    	// The empty model has no "groups" key at all, rather than an empty list.
	    	return result;
	    }
	    
	    String siteGroup = siteService.getSiteGroup(site.getShortName());
	    
	    // Get the role group for contractors
	    String contractorInterfaceGroups = siteService.getSiteRoleGroup(siteShortName, "siteInterfaceContractors");
	    
	    // This empty set is always replaced by one of the two branches below.
	    Set<String> interfaceGroups = new HashSet<String>();
	    
	    if (authorityService.authorityExists(contractorInterfaceGroups))
	    {
	    	// The false argument asks for contained groups at every depth, not just direct
	    	// children.
	    	interfaceGroups = authorityService.getContainedAuthorities(AuthorityType.GROUP,
	    			siteGroup+"_siteInterfaceContractors", false);
	    }
	    // Else use the InterfaceGroups group
	    else
	    {
	    	interfaceGroups = authorityService.getContainedAuthorities(AuthorityType.GROUP,
	    			siteGroup+"_InterfaceGroups", false);
	    }
	    
	    // A negative lookahead: a name matches only if none of these role words appears anywhere
	    // in it, so any group whose name contains e.g. "SiteManager" is skipped.
	    String ignorePattern = "^(?!.*(SiteCollaborator|SiteContributor|SiteManager|SiteConsumer|SiteCompanyObs|SiteContractorObs|SiteCompanyBase|SiteContractorBase)).*$";

	    // Building up result
	    List<LabelValueBean> groupResult = new ArrayList<LabelValueBean>();

	    for (String group: interfaceGroups)
	    {
	    	if (group.matches(ignorePattern)) 
	    	{
	    		// The search is tested against the authority name (such as "GROUP_..."), not the
	    		// display name that is returned.
	    		if (StringUtils.isNotBlank(searchTermRegexp) && group.matches(searchTermRegexp)) 
	        	{
	        		NodeRef authorityNodeRef = authorityService.getAuthorityNodeRef(group);
	    	    	String authorityDisplayName = 
	    	    			(String) nodeService.getProperty(authorityNodeRef, ContentModel.PROP_AUTHORITY_DISPLAY_NAME);
	    	    	
	    	    	// The display name serves as both label and value.
	    	    	groupResult.add(new LabelValueBean(authorityDisplayName, authorityDisplayName));
	        	}	
	        	else if(StringUtils.isBlank(searchTermRegexp))
	        	{
	        		NodeRef authorityNodeRef = authorityService.getAuthorityNodeRef(group);
	    	    	String authorityDisplayName = 
	    	    			(String) nodeService.getProperty(authorityNodeRef, ContentModel.PROP_AUTHORITY_DISPLAY_NAME);
	    	    	
	    	    	groupResult.add(new LabelValueBean(authorityDisplayName, authorityDisplayName));	
	        	}
			}
	    }
	    result.put("groups", groupResult);
		
		return result;
	}

	/**
	 * @param siteService the siteService to set
	 */
	public void setSiteService(SiteService siteService) 
	{
		this.siteService = siteService;
	}
	
	
	/**
	 * @param nodeService the nodeService to set
	 */
	public void setNodeService(NodeService nodeService) 
	{
		this.nodeService = nodeService;
	}

	/**
	 * @param authorityService the authorityService to set
	 */
	public void setAuthorityService(AuthorityService authorityService) 
	{
		this.authorityService = authorityService;
	}
	
}
