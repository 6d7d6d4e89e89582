/*
 * Lists the members of one site as JSON for a web script template, optionally filtered by a name
 * pattern, each with the site-specific groups they belong to. Each member returned by the site
 * service is resolved to a person, matched against the "nf" pattern, then given the display names
 * of their non-role groups for this site. The services are injected by setters and must all be set
 * before Spring's afterPropertiesSet check passes.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.commons.lang.StringUtils;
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

public class GetSiteUsersForSite extends DeclarativeWebScript implements InitializingBean {

    private static final Logger LOGGER = Logger.getLogger(GetSiteUsersForSite.class);

    private SiteService siteService;
    private AuthorityService authorityService;
    private PersonService personService;
    private NodeService nodeService;

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();

        // The site short name comes from the URL template variable "shortname" and is used both to
        // list members and to pick out this site's groups by name.
        final String siteShortName = templateVars.get("shortname");

        // Lists every member of the site with no name or role filter and a size of 0; the map keys
        // are user names, which the loop uses for all later lookups.
        Map<String, String> users = siteService.listMembers(siteShortName, null, null, 0, true);

        Collection<JSONObject> items = new ArrayList<>();

        Map<String, Object> model = new HashMap<String, Object>(1);

        String searchTerm = req.getParameter("nf");
        // Turns the "nf" wildcard text into a regex matched against the whole name, with each "*"
        // standing for any run of characters; for example "jo*n" becomes "(.*)jo(.*)n(.*)", and a
        // missing "nf" gives "(.*)(.*)", which matches every name.
        String search = "(.*)" + StringUtils.defaultString(searchTerm).replaceAll("\\*", "(.*)") + "(.*)";
        for (Map.Entry<String, String> user : users.entrySet()) {
            // The inner call maps the user name to the person node and the outer call loads that
            // node's person details.
            PersonService.PersonInfo userObj = personService.getPerson(personService.getPerson(user.getKey()));
            NodeRef userNodeRef = userObj.getNodeRef();

            if (!StringUtils.isEmpty(search)) {
                String fullName = userObj.getFirstName() + (StringUtils.isEmpty(userObj.getLastName()) ? ""
                        : (" " + userObj.getLastName()));
                // A member is kept if the pattern matches the full name, first name, last name or
                // user name; both sides are lower-cased, so the match ignores case.
                if (!fullName.toLowerCase().matches(search.toLowerCase()) && !userObj.getFirstName().toLowerCase().matches(search.toLowerCase())
                        && !userObj.getLastName().toLowerCase().matches(search.toLowerCase())
                        && !userObj.getUserName().toLowerCase().matches(search.toLowerCase())) {
                    continue;
                }
            }

            Set<String> userGroups = new HashSet<String>();
            for (String group : authorityService.getAuthoritiesForUser(user.getKey())) {
                // Keeps only groups whose name contains the site short name followed by "_" and
                // skips the standard site role groups and any name ending in the short name; for
                // site "alpha", a group named "GROUP_alpha_Reviewers" is kept, but
                // "GROUP_alpha_SiteManager" is not.
                if ((!group.contains(siteShortName + "_")) || group.contains("SiteConsumer") || group.contains("SiteCollaborator") || group.contains("SiteContributor")
                        || group.contains("SiteManager") || group.endsWith(siteShortName))
                    continue;
                userGroups.add(authorityService.getAuthorityDisplayName(group));
            }

            JSONObject userInfo = new JSONObject();
            JSONObject memberObject = new JSONObject();
            try {

                userInfo.put("authorityType", "USER");
                userInfo.put("fullName", user.getKey());
                userInfo.put("userName", userObj.getUserName());
                userInfo.put("firstName", userObj.getFirstName());
                userInfo.put("lastName", userObj.getLastName());
                userInfo.put("url", "/alfresco/s/api/people/" + user.getKey());

                // put extra information
                userInfo.put("organization", nodeService.getProperty(userNodeRef, ContentModel.PROP_ORGANIZATION));
                userInfo.put("jobtitle", nodeService.getProperty(userNodeRef, ContentModel.PROP_JOBTITLE));

                memberObject.put("role", userGroups);
                // Records whether the member's site role comes through a group rather than a
                // direct membership.
                memberObject.put("isMemberOfGroup", siteService.getMembersRoleInfo(siteShortName, user.getKey()).isMemberOfGroup());
                memberObject.put("authority", userInfo);
                memberObject.put("url", "/alfresco/s/api/sites/" + siteShortName + "/people/" + user.getKey());

                items.add(memberObject);
            } catch (JSONException e) {
                // A member whose JSON could not be built is logged and left out, and the remaining
                // members are still returned.
                LOGGER.error(e.toString());
            }

        }

        // The template reads the member list from the single "data" entry.
        model.put("data", new JSONArray(items));
        return model;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(siteService);
        Assert.notNull(authorityService);
        Assert.notNull(personService);
        Assert.notNull(nodeService);
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }
}
