/*
 * Reports which company and contractor groups a given user belongs to for the site that contains a
 * given node. The node reference and user name come from request parameters, and the site is found
 * from the node. For a site with the "ps-site" preset, the model's "json" entry is just the string
 * "{}". Otherwise the user's authorities are loaded under the system account and matched against
 * the site's company groups and each contractor site's contractor groups. The result is a JSON
 * object with "contractorGroups" and "companyGroups" arrays.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class GetSiteGroupsForUser extends DeclarativeWebScript implements InitializingBean {

    private SiteService siteService;
    private AuthorityService authorityService;
    private ProjectService projectService;

    private static final Logger LOGGER = Logger.getLogger(GetSiteGroupsForUser.class);

    @Override
    protected Map<String, Object> executeImpl(
            WebScriptRequest req, Status status, Cache cache) {

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(GetSiteGroupsForUser.class.getName() + ".executeImpl");
        }

        Map<String, Object> result = new HashMap<>();
        NodeRef nodeRef = new NodeRef(req.getParameter("nodeRef"));
        SiteInfo site = siteService.getSite(nodeRef);
        String sitePreset = site.getSitePreset();

        // The "json" entry has two shapes: a plain string here, and a JSONObject on the path
        // below.
        if ("ps-site".equals(sitePreset)) {
            result.put("json", "{}");
            return result;
        }

        final String userName = req.getParameter("userName");

        // The lookups run as the system user, so the caller's own permissions do not limit which
        // authorities or groups are read. The returned map replaces the one built above. After a
        // JSONException it has no "json" entry.
        result = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Map<String,Object>>()
        {
            public Map<String,Object> doWork() throws Exception
            {
                Map<String, Object> result = new HashMap<>();
                try {
                    // group authorities
                    Set<String> authorities = authorityService.getAuthoritiesForUser(userName);

                    JSONObject resultObj = new JSONObject();
                    resultObj.put("contractorGroups", getContractorGroupsAuthorized(site, authorities));
                    resultObj.put("companyGroups", getCompanyGroupsAuthorized(site, authorities));
                    result.put("json", resultObj);
                } catch (JSONException e) {
                    LOGGER.error(e);
                }
                return result;
            }
        });

        return result;
    }

    /**
     * Keeps each of the site's company groups that the user holds. Both "title" and "groups" carry
     * the raw group name, e.g. a match on "GROUP_x" yields {"title":"GROUP_x","groups":"GROUP_x"}.
     */
    private JSONArray getCompanyGroupsAuthorized(SiteInfo site, Set<String> authorities) throws JSONException {
        JSONArray result = new JSONArray();
        List<String> companyGroups = projectService.getAllCompanyGroups(site.getShortName());

        for(String group : companyGroups) {
            if (authorities.contains(group)) {
                JSONObject userCompanyGroups = new JSONObject();
                userCompanyGroups.put("title", group);
                userCompanyGroups.put("groups", group);
                result.put(userCompanyGroups);
            }
        }

        return result;
    }

    /**
     * Produces one entry per contractor site in which the user holds at least one contractor
     * group, giving the site's title, its short name and the matched group names as an array.
     * Contractor sites with no match are left out, so the array can be empty even when contractor
     * sites exist.
     */
    private JSONArray getContractorGroupsAuthorized(SiteInfo site, Set<String> authorities) throws JSONException {
        List<SiteInfo> contractorSites = new ArrayList<>();
        JSONArray result = new JSONArray();

        contractorSites.addAll( projectService.getContractorSites( site.getShortName() ));
        if (contractorSites.isEmpty()) return result;

        // add contractor groups

        for(SiteInfo contractorSite : contractorSites)
        {
            JSONArray jsonGroup = new JSONArray();

            List<String> contractorGroups = projectService.getAllContractorGroups(contractorSite.getShortName() );
            for(String group : contractorGroups )
            {
                if( authorities.contains( group ))
                {
                    jsonGroup.put(group);
                }
            }
            if( jsonGroup.length() > 0 )
            {
                JSONObject userContractorGroups = new JSONObject();
                userContractorGroups.put("title", contractorSite.getTitle());
                userContractorGroups.put("shortName", contractorSite.getShortName());
                userContractorGroups.put("groups", jsonGroup );
                result.put(userContractorGroups);
            }
        }

        return result;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(siteService);
        Assert.notNull(authorityService);
        Assert.notNull(projectService);
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }
}
