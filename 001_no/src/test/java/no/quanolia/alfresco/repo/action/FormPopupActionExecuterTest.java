/*
 * Runs the form-popup action on a private civil site as a user whose only role is membership of
 * the site's project administrator group. The action must replace the members of a named site
 * group with the given users, so the old member disappears and only the new person remains. A
 * second run without the site parameter must answer 500 with error.notInSiteContext and leave the
 * group as the first run left it. Membership is read as the system user, so the check doesn't
 * depend on who is calling.
 */
package no.quanolia.alfresco.repo.action;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.addGroupMember;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.createSite;
import static no.quanolia.alfresco.repo.HostTestSupport.post;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FormPopupActionExecuterTest {

    @Test
    public void aProjectAdministratorReplacesTheMembersOfASiteGroup() {
        String site = unique("civil");
        String node = createSite(ADMIN, site, "Civil site", "civil-site", "PRIVATE").getString("node");
        String admin = unique("padmin");
        createPerson(admin, "Pia", "Admin", admin + "@example.com");
        // addGroupMember is given the group name without the GROUP_ prefix that the group variable
        // below carries.
        addGroupMember("site_" + site + "_SiteProjectAdministrator", admin);
        String old = unique("old");
        String fresh = unique("new");
        createPerson(old, "Old", "Member", old + "@example.com");
        // The users parameter takes person node references, so the new person's nodeRef is kept,
        // while the group parameter takes the full authority name.
        String freshPerson = createPerson(fresh, "New", "Member", fresh + "@example.com").getString("nodeRef");
        String group = "GROUP_site_" + site + "_SiteContractorBase";
        addGroupMember("site_" + site + "_SiteContractorBase", old);

        JSONObject parameters = new JSONObject().put("site", new JSONArray().put(site)).put("group", new JSONArray().put(group))
                .put("users", new JSONArray().put(freshPerson));
        post(admin, "/api/actionQueue", new JSONObject().put("actionDefinitionName", "lyse.action.form-popup")
                .put("actionedUponNode", node).put("parameterValues", parameters)).expect(200);
        // This equality holds only if the old member was taken out, not merely the new one added.
        assertEquals(Set.of(fresh), members(group));

        // The copy goes through the JSON text, so removing site from it leaves the first request's
        // parameters unchanged.
        JSONObject noSite = new JSONObject(parameters.toString());
        noSite.remove("site");
        String answer = post(admin, "/api/actionQueue", new JSONObject().put("actionDefinitionName", "lyse.action.form-popup")
                .put("actionedUponNode", node).put("parameterValues", noSite)).expect(500).body;
        assertTrue(answer.contains("error.notInSiteContext"));
        // Unchanged after the failed run, so the missing site context stops the action before it
        // touches the group.
        assertEquals(Set.of(fresh), members(group));
    }

    /**
     * User names in the group, including users of nested groups because of the true flag.
     */
    private static Set<String> members(String group) {
        AuthorityService authorityService = (AuthorityService) context().getBean("AuthorityService");
        return AuthenticationUtil.runAsSystem(() -> authorityService.getContainedAuthorities(AuthorityType.USER, group, true));
    }
}
