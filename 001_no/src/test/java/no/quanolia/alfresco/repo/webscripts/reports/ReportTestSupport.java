package no.quanolia.alfresco.repo.webscripts.reports;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;

import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.HostTestSupport;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteService;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Steps of the report tests: a site, data lists and items made through the host's site and form
 * API, and a report read over HTTP as admin.
 */
final class ReportTestSupport {

    /** A due date in the past and one in the future, as the form API takes them. */
    static final String PAST = "2016-01-01";
    /**
     * Both are form date strings; the year 3000 keeps FUTURE ahead of any run.
     */
    static final String FUTURE = "3000-01-01";

    private ReportTestSupport() {
    }

    /** Creates a site (preset site-dashboard, which makes no lists but the generic action list "Actions"). */
    static String site(String prefix) {
        return site(prefix, "site-dashboard");
    }

    /** Creates a site with the preset (which makes the preset's lists and role groups). */
    static String site(String prefix, String preset) {
        // A unique name per call, so sites from earlier tests in the same repository never
        // collide.
        String site = HostTestSupport.unique(prefix);
        // Created as admin, public, with the unique name as both short name and title.
        HostTestSupport.createSite(ADMIN, site, site, preset, "PUBLIC");
        return site;
    }

    /** The site's visible list of the item type (as the visible-datalists report shows it), else a new one. */
    static String list(String site, String itemType) {
        // The preset's own list of the type is reused first; a new list is made only when the
        // preset made none.
        JSONArray lists = report("visible-datalists/" + site).expect(200).json().getJSONArray("results");
        for (int i = 0; i < lists.length(); i++) {
            // optString skips a list with no "type" rather than throwing.
            if (itemType.equals(lists.getJSONObject(i).optString("type"))) {
                return lists.getJSONObject(i).getString("nodeRef");
            }
        }
        return list(site, "Report list", itemType);
    }

    /** Creates a data list (name = title) of the item type (e.g. "lysedl:qaList") in the site's dataLists container. */
    static String list(String site, String name, String itemType) {
        // The container is looked up as system.
        NodeRef container = AuthenticationUtil.runAsSystem(() -> siteService().getContainer(site, "dataLists"));
        JSONObject data = new JSONObject().put("alf_destination", container.toString()).put("prop_cm_name", name)
                .put("prop_cm_title", name).put("prop_dl_dataListItemType", itemType);
        // persistedObject is the new node's nodeRef string.
        return HostTestSupport.formProcessor(ADMIN, "type", "dl:dataList", data).expect(200).json().getString("persistedObject");
    }

    /** Creates an item of the type in the list; fields are form fields (prop_lysedl_xxx ...); answers its nodeRef. */
    static String item(String list, String itemType, JSONObject fields) {
        return item(ADMIN, list, itemType, fields);
    }

    /** Creates an item of the type in the list as the user; answers its nodeRef. */
    static String item(String user, String list, String itemType, JSONObject fields) {
        // Parsing a copy keeps alf_destination out of the caller's object.
        JSONObject data = new JSONObject(fields.toString()).put("alf_destination", list);
        return HostTestSupport.formProcessor(user, "type", itemType, data).expect(200).json().getString("persistedObject");
    }

    /** Saves the form fields on the node (as a user edits an item, e.g. to move it to another status). */
    static void edit(String node, JSONObject fields) {
        edit(ADMIN, node, fields);
    }

    /** Saves the form fields on the node as the user. */
    static void edit(String user, String node, JSONObject fields) {
        // Mode "node" saves onto the existing node; only the 200 is checked.
        HostTestSupport.formProcessor(user, "node", node, fields).expect(200);
    }

    /** GET /lyse/report/{path} as admin. */
    static HostTestSupport.Result report(String path) {
        return HostTestSupport.get(ADMIN, "/lyse/report/" + path);
    }

    /** The rows of a report answer by their key, upper-cased (sorted reports key by enum constant). */
    static Map<String, JSONObject> rows(JSONObject answer) {
        Map<String, JSONObject> rows = new HashMap<String, JSONObject>();
        JSONArray results = answer.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            JSONObject row = results.getJSONObject(i);
            // Keys are upper-cased so sorted and unsorted reports are looked up the same way; two
            // keys that differ only in case collapse, and the later row wins.
            rows.put(row.getString("key").toUpperCase(), row);
        }
        return rows;
    }

    /** The count of the row with the key (any case), 0 when there is no such row. */
    static int count(Map<String, JSONObject> rows, String key) {
        JSONObject row = rows.get(key.toUpperCase());
        // The count is a string in the answer; a non-numeric one throws.
        return row == null ? 0 : Integer.parseInt(row.getString("count"));
    }

    /**
     * A new user, collaborator of the site. Tests put their own user into a site's role group, not
     * admin: the module takes a user in any site's company or contractor group as a company or
     * contractor user on every site (ProjectService.getUserType), so admin there would change the
     * permissions of every site admin creates in later tests.
     */
    static String siteUser(String site) {
        String user = HostTestSupport.unique("reporter");
        HostTestSupport.createPerson(user, user, "Tester", user + "@example.com");
        HostTestSupport.addSiteMember(site, user, "SiteCollaborator");
        return user;
    }

    /** Adds the authority to the site's role group (e.g. SiteCompanyRep); answers the group's nodeRef. */
    static String addToRoleGroup(String site, String role, String authority) {
        // getSiteRoleGroup gives the full name with "GROUP_", which addGroupMember takes without.
        String group = AuthenticationUtil.runAsSystem(() -> siteService().getSiteRoleGroup(site, role));
        HostTestSupport.addGroupMember(group.substring("GROUP_".length()), authority);
        return groupNodeRef(group);
    }

    /** The nodeRef of the group (full authority name, e.g. GROUP_crew). */
    static String groupNodeRef(String group) {
        // Looked up as system.
        return AuthenticationUtil.runAsSystem(() -> ((AuthorityService) HostTestSupport.context().getBean("AuthorityService"))
                .getAuthorityNodeRef(group).toString());
    }

    static SiteService siteService() {
        return (SiteService) HostTestSupport.context().getBean("SiteService");
    }
}
