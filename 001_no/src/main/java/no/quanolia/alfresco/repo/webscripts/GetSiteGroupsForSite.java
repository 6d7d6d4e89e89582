/*
 * Collects the groups that belong to a site and returns them as JSON under "data", each with its
 * users and sub-groups. For a site whose preset marks it as a project site, the associated sites
 * that are not project sites are scanned instead of the site itself. For each scanned site the
 * ProjectService supplies company, contractor and administrator groups, plus extra groups chosen
 * by the site's preset. Each group is remembered with the first site it came from. The optional
 * "nf" parameter then filters groups by display name, and each remaining group is expanded with
 * its direct users and with any groups the ProjectService reports inside it.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.RegexQNamePattern;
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

public class GetSiteGroupsForSite extends DeclarativeWebScript implements InitializingBean {

    private SiteService siteService;
    private AuthorityService authorityService;
    private ProjectService projectService;
    private PersonService personService;
    private NodeService nodeService;

    private static final Logger LOGGER = Logger.getLogger(GetSiteGroupsForSite.class);

    @Override
    protected Map<String, Object> executeImpl(
            WebScriptRequest req, Status status, Cache cache) {

        Map<String, String> templateArgs = req.getServiceMatch().getTemplateVars();
        String siteName = templateArgs.get("siteName");

        // sites holds the short names to scan. groups is a set, so a group returned for several
        // sites or roles is listed once. groupSites ties each group to the site used later for the
        // container lookup.
        List<String> sites = new ArrayList<String>();
        Map<String, Object> result = new HashMap<>();
        Set<String> groups = new HashSet<>();
        Map<String, String> groupSites = new HashMap<>();

        NodeRef nodeRef = siteService.getSite(siteName).getNodeRef();
        String sitePreset = (String) nodeService.getProperty(nodeRef, SiteModel.PROP_SITE_PRESET);
        // For a project site only target-associated sites with a different preset are scanned,
        // using their name property as the short name. A project site with no such associations
        // ends with no groups and a model without "data".
        if ("lyse-project".equals(sitePreset)) {
            List<AssociationRef> assocs = nodeService.getTargetAssocs(nodeRef, RegexQNamePattern.MATCH_ALL);
            for (AssociationRef siteAssoc : assocs) {
                NodeRef siteNodeRef = siteAssoc.getTargetRef();
                String siteType = (String) nodeService.getProperty(siteNodeRef, SiteModel.PROP_SITE_PRESET);
                if (!"lyse-project".equals(siteType)) {
                    siteName = (String) nodeService.getProperty(siteNodeRef, ContentModel.PROP_NAME);
                    sites.add(siteName);
                }
            }
        }else{
            sites.add(siteName);
        }

        for(String site: sites) {
            SiteInfo siteInfo = siteService.getSite(site);
            // A name that does not resolve to a site gives a null preset, so only the company,
            // contractor and administrator groups are added for it.
            sitePreset = siteInfo != null ? (String) nodeService.getProperty(siteInfo.getNodeRef(), SiteModel.PROP_SITE_PRESET) : null;
            groups.addAll(projectService.getAllCompanyGroups(site));
            groups.addAll(projectService.getAllContractorGroups(site));

            groups.addAll(projectService.getSiteGroups(site, "SiteProjectAdministrator"));

            // Presets other than the four listed add nothing beyond the common groups.
            if ("mcc-site".equals(sitePreset)) {
                // Add extra mcc site groups
                groups.addAll(projectService.getSiteGroups(site, "SiteMCCContractors"));
                groups.addAll(projectService.getSiteGroups(site, "SiteMCCContractorMC"));
                groups.addAll(projectService.getSiteGroups(site, "SiteMCCContractorObs"));
                groups.addAll(projectService.getSiteGroups(site, "SiteMCCContractorTech"));
            } else if ("interface-site".equals(sitePreset)) {
                // Add extra interface site groups
                groups.addAll(projectService.getSiteGroups(site, "siteInterfaceContractorObs"));
                groups.addAll(projectService.getSiteGroups(site, "siteInterfaceContractors"));
                groups.addAll(projectService.getSiteGroups(site, "InterfaceContractorAccommodationGroups"));
                groups.addAll(projectService.getSiteGroups(site, "InterfaceCompanyAccommodationGroups"));
                groups.addAll(projectService.getSiteGroups(site, "InterfaceGroups"));
            } else if ("civil-site".equals(sitePreset)) {
                groups.addAll(projectService.getSiteGroups(site, "SiteContractorConstructionManagement"));
                groups.addAll(projectService.getSiteGroups(site, "SiteCompanyConstructionManagement"));
                groups.addAll(projectService.getSiteGroups(site, "SiteEngineering"));
            } else if ("ps-site".equals(sitePreset)) {
                groups.addAll(projectService.getSiteGroups(site, "SitePSProjectManager"));
                groups.addAll(projectService.getSiteGroups(site, "SitePSProjectTeam"));
            }
            // groups accumulates across all sites, so this pass also revisits groups from earlier
            // sites. containsKey keeps the first site that produced each group, e.g. a group
            // returned by both site A and site B stays mapped to A.
            for (String group : groups) {
                if (!groupSites.containsKey(group)) {
                    groupSites.put(group, site);
                }
            }
        }

        String searchTerm = req.getParameter("nf");
        String search = null;
        // Example: "Ab*c" becomes "(.*)\Qab\E(.*)\Qc\E(.*)", which matches any lower-cased display
        // name containing "ab" followed later by "c". Without nf every collected group is
        // returned.
        if (searchTerm != null) {
            // Search term is matched literally, '*' acts as a wildcard
            search = "(.*)" + Pattern.quote(searchTerm.toLowerCase()).replace("*", "\\E(.*)\\Q") + "(.*)";
        }
        // Generate json result with groups
        if (!groups.isEmpty()) {
            // With no groups the model gets no "data" entry rather than an empty array. A
            // JSONException abandons the whole array, so "data" is then missing as well.
            try {
                Collection<JSONObject> items = new ArrayList<>();

                for (String fullname : groups) {
                    //Removed groups which doesn't match with searchText
                    if (!StringUtils.isEmpty(search)) {
                        String groupname = authorityService.getAuthorityDisplayName(fullname);
                        // String.matches must cover the whole display name; the leading and
                        // trailing (.*) turn it into a contains test.
                        if (!groupname.toLowerCase().matches(search)) {
                            continue;
                        }
                    }
                    Collection<JSONObject> members = new HashSet<>();
                    // The immediate flag is true, so only users placed directly in the group are
                    // listed; users reached only through nested groups are not.
                    for (String member : authorityService.getContainedAuthorities(AuthorityType.USER, fullname, true)) {
                        extractAndAddUser(members, member);
                    }

                    JSONObject groupObject = new JSONObject();
                    // The group's last underscore-separated segment is the container name, e.g.
                    // "GROUP_site_Engineering" gives "Engineering". It is looked up in the site
                    // recorded for the group in groupSites.
                    List<String> subGroups = projectService.getGroupsInsideContainerGroup(groupSites.get(fullname), fullname.split("_")[fullname.split("_").length - 1]);
                    boolean isContainerGroup = false;
                    if (!subGroups.isEmpty()) {
                        isContainerGroup = true;

                    }
                    Collection<JSONObject> subGroupsObject = new HashSet<>();
                    // Each sub-group gets the same fields as a top-level group except url,
                    // subGroups and isContainerGroup, and lists its own direct users.
                    for (String subGroup : subGroups) {
                        Collection<JSONObject> subGroupMembers = new HashSet<>();
                        JSONObject subGroupObject = new JSONObject();
                        subGroupObject.put("authorityType","GROUP");
                        subGroupObject.put("shortName", subGroup.replace("GROUP_", ""));
                        subGroupObject.put("fullName", subGroup);
                        subGroupObject.put("displayName", authorityService.getAuthorityDisplayName(subGroup));
                        for (String member : authorityService.getContainedAuthorities(AuthorityType.USER, subGroup, true)) {
                            extractAndAddUser(subGroupMembers, member);
                        }
                        subGroupObject.put("members", subGroupMembers);
                        subGroupsObject.add(subGroupObject);
                    }
                    groupObject.put("subGroups", subGroupsObject);
                    groupObject.put("authorityType","GROUP");
                    groupObject.put("shortName", fullname.replace("GROUP_", ""));
                    groupObject.put("fullName", fullname);
                    groupObject.put("displayName", authorityService.getAuthorityDisplayName(fullname));
                    groupObject.put("members", members);
                    groupObject.put("isContainerGroup", isContainerGroup);
                    // replace strips every "GROUP_" occurrence, not only the prefix, in both
                    // shortName and url.
                    groupObject.put("url", "/api/groups/" + fullname.replace("GROUP_", ""));
                    items.add(groupObject);
                }
                JSONArray jsonArray = new JSONArray(items);
                result.put("data", jsonArray);
            } catch (JSONException e) {
                LOGGER.error(e);
            }

        }
        return result;
    }

    /**
     * Resolves the user name to its person node and then to PersonInfo, and builds {displayName,
     * userName, nodeRef}, with the display name as first and last name joined by a space. The
     * entry is skipped if one with the same person node is already present. The scan is needed
     * because JSONObject does not override equals, so the HashSet alone would keep duplicates.
     */
    private void extractAndAddUser(Collection<JSONObject> members, String member) throws JSONException {
        PersonService.PersonInfo userObj = this.personService.getPerson(this.personService.getPerson(member));
        JSONObject memberObj = new JSONObject();
        memberObj.put("displayName", userObj.getFirstName() + " " + userObj.getLastName());
        memberObj.put("userName", userObj.getUserName());
        memberObj.put("nodeRef", userObj.getNodeRef());
        // Remove duplicates by checking if this user is already added
        for (JSONObject mem : members) {
            Object nodeRef = mem.get("nodeRef");
            if (nodeRef.equals(userObj.getNodeRef())) {
                return;
            }
        }
        members.add(memberObj);
    }


    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls this after the setters, so bean creation fails at startup if any service is
        // missing.
        Assert.notNull(siteService);
        Assert.notNull(authorityService);
        Assert.notNull(projectService);
        Assert.notNull(personService);
        Assert.notNull(nodeService);
    }

    public void setPersonService(PersonService personService) {
        this.personService = personService;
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

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }


}
