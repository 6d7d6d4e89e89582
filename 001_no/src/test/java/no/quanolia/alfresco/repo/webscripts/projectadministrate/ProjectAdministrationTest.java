/*
 * Tests the project administration web scripts against one lyse-project site built in
 * createProject and shared by all tests through static fields. A contractor site and a civil site
 * are linked to it as sub-project and civil project through the form processor. An administrator
 * user is put in the project's SiteProjectAdministrator group and in the contractor site only,
 * while the outsider has no membership anywhere. The tests cover the project lookup and site
 * listing, phase changes with the locked and disabled flags, relocking when a project is enabled
 * again, and cancelling the workflows of sub-projects. The phase test ends by setting
 * Execution/false, which leaves the shared project enabled and unlocked again.
 */
package no.quanolia.alfresco.repo.webscripts.projectadministrate;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.addGroupMember;
import static no.quanolia.alfresco.repo.HostTestSupport.addSiteMember;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.formProcessor;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.nodePath;
import static no.quanolia.alfresco.repo.HostTestSupport.post;
import static no.quanolia.alfresco.repo.HostTestSupport.put;
import static no.quanolia.alfresco.repo.HostTestSupport.send;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import no.quanolia.alfresco.repo.webscripts.SiteListItems;

/**
 * The project administration web scripts on a lyse-project site with a contractor and a civil
 * sub-project; the administrator is a member of the project's SiteProjectAdministrator group.
 */
public class ProjectAdministrationTest {

    private static SiteListItems project, epc, civil;
    private static String administrator, outsider, administratorNode;

    @BeforeClass
    public static void createProject() {
        project = new SiteListItems("lyse-project");
        epc = new SiteListItems("contractor-project");
        civil = new SiteListItems("civil-site");
        // The project site node is edited through the node form processor, adding the contractor
        // site as sub-project and the civil site as civil project in one request.
        formProcessor(ADMIN, "node", project.siteNode, new JSONObject().put("assoc_lysep_subProject_added", epc.siteNode)
                .put("assoc_lysep_civilProject_added", civil.siteNode)).expect(200);
        administrator = unique("padmin");
        outsider = unique("outsider");
        // The person's nodeRef is kept because the query items later name the administrator
        // through an association, which takes a node rather than a user name.
        administratorNode = createPerson(administrator, "Anna", "Berg", administrator + "@example.com").getString("nodeRef");
        createPerson(outsider, "Carl", "Moe", outsider + "@example.com");
        // The group name is built as "site_" + short name + "_SiteProjectAdministrator"; group
        // membership is what grants the administrator the project rights tested below.
        addGroupMember("site_" + project.site + "_SiteProjectAdministrator", administrator);
        // The administrator joins epc but not civil, which is why the project's site listing
        // returns 2 items for admin and 1 for the administrator.
        addSiteMember(epc.site, administrator, "SiteCollaborator");
    }

    @Test
    public void theProjectOfASiteItsSitesAndTheProjectList() {
        // A sub-project resolves to its parent project, with a url under /alfresco/s/api/sites/
        // followed by the project's short name.
        JSONObject ofEpc = get(ADMIN, "/api/lyse/sites/" + epc.site + "/project").expect(200).json().getJSONObject("project");
        assertEquals(project.site, ofEpc.getString("shortName"));
        assertEquals("/alfresco/s/api/sites/" + project.site, ofEpc.getString("url"));

        JSONArray sites = get(ADMIN, "/api/lyse/projects/" + project.site + "/sites").expect(200).json().getJSONArray("items");
        assertEquals(2, sites.length());
        assertEquals(1, get(administrator, "/api/lyse/projects/" + project.site + "/sites").expect(200).json().getJSONArray("items").length());
        get(ADMIN, "/api/lyse/projects/" + unique("none") + "/sites").expect(404);

        // The all filter lists the project for the administrator, a member of its group, but not
        // for the outsider.
        assertTrue(contains(get(administrator, "/api/lyse/projects?filter=all").expect(200).json().getJSONArray("items"), project.site));
        assertFalse(contains(get(outsider, "/api/lyse/projects?filter=all").expect(200).json().getJSONArray("items"), project.site));
    }

    @Test
    public void thePhaseIsSetWithItsProgressAndTheProjectDisabledAndEnabled() throws InterruptedException {
        // A fresh project offers five phase categories and is unlocked.
        JSONObject phases = get(ADMIN, "/api/lyse/projects/" + project.site + "/phases").expect(200).json();
        assertEquals(5, phases.getJSONArray("categories").length());
        assertFalse(phases.getBoolean("locked"));

        // Phase changes use the /lyse/api prefix, not /api/lyse; the outsider gets 403 and the
        // project administrator 200.
        put(outsider, "/lyse/api/projects/" + project.site + "/phase/Completed/true", new JSONObject()).expect(403);
        put(administrator, "/lyse/api/projects/" + project.site + "/phase/Completed/true", new JSONObject()).expect(200);
        assertEquals("Done", get(administrator, "/lyse/api/projects/phase-progress?site=" + project.site).expect(200).json().getString("text"));
        phases = get(ADMIN, "/api/lyse/projects/" + project.site + "/phases").expect(200).json();
        // After completion, Completed is the first category, the project is locked, the
        // sub-project reports disabled as the string "true", and the project appears under the
        // inactive filter.
        assertEquals("Completed", phases.getJSONArray("categories").getString(0));
        assertTrue(phases.getBoolean("locked"));
        JSONObject disabled = get(ADMIN, "/api/lyse/sites/" + epc.site + "/project").expect(200).json().getJSONObject("project");
        assertEquals("true", disabled.getString("disabled"));
        assertTrue(contains(get(administrator, "/api/lyse/projects?filter=inactive").expect(200).json().getJSONArray("items"), project.site));

        // Moving back to Execution with false reverses all three effects; sub-project phase and
        // disabled are returned as strings.
        put(administrator, "/lyse/api/projects/" + project.site + "/phase/Execution/false", new JSONObject()).expect(200);
        JSONObject enabled = get(ADMIN, "/api/lyse/sites/" + epc.site + "/project").expect(200).json().getJSONObject("project");
        assertEquals("Execution", enabled.getString("phase"));
        assertEquals("false", enabled.getString("disabled"));
        assertFalse(get(ADMIN, "/api/lyse/projects/" + project.site + "/phases").expect(200).json().getBoolean("locked"));
        get(ADMIN, "/lyse/api/projects/phase-progress?site=" + unique("none")).expect(500);
    }

    @Test
    public void enablingAProjectLocksAgainOnlyTheItemsLockedBefore() {
        // A site of its own, so the locks set here do not touch the shared sites; the phase
        // endpoint is called with this contractor site's own short name.
        SiteListItems site = new SiteListItems("contractor-project");
        String locked = site.item("lysedl:genericDocumentList", new JSONObject().put("prop_cm_title", "locked"));
        String open = site.item("lysedl:genericDocumentList", new JSONObject().put("prop_cm_title", "open"));
        String action = site.item("lysedl:genericActionList", new JSONObject().put("prop_lyse_genericActionHeading", "Fix the fence"));
        // lock-nodes takes a raw JSON array of node references, so it is sent with an explicit
        // content type instead of through post.
        send(ADMIN, "POST", "/lyse/api/lock-nodes", "application/json", new JSONArray().put(locked).toString().getBytes(StandardCharsets.UTF_8)).expect(200);

        String phase = "/lyse/api/projects/" + site.site + "/phase/";
        // Completing the site locks every item, including the unlocked one; returning to Execution
        // unlocks open and the action again but keeps locked locked, since it was locked before
        // completion.
        put(ADMIN, phase + "Planning/false", new JSONObject()).expect(200);
        put(ADMIN, phase + "Completed/true", new JSONObject()).expect(200);
        assertTrue(isLocked(open));
        put(ADMIN, phase + "Execution/false", new JSONObject()).expect(200);
        assertTrue(isLocked(locked));
        assertFalse(isLocked(open));
        assertFalse(isLocked(action));
    }

    @Test
    public void theWorkflowsOfTheSubProjectsAreCancelled() {
        String[] queries = new String[2];
        for (int i = 0; i < queries.length; i++) {
            // Due dates are built by string concatenation, giving 2030-01-01 for i = 0 and
            // 2030-01-02 for i = 1; the pattern holds only for single-digit days.
            queries[i] = epc.item("lysedl:siteQueries", new JSONObject().put("prop_lyse_siteQueryNgDueDate", "2030-01-0" + (i + 1) + "T00:00:00.000Z")
                    .put("assoc_lyse_siteQueryNgResponsibleUsers_added", administratorNode));
        }
        // Both queries go to start-workflow in one request; only the first returned workflow id is
        // followed, and it has one task.
        JSONArray nodes = new JSONArray().put(new JSONObject().put("nodeRef", queries[0])).put(new JSONObject().put("nodeRef", queries[1]));
        JSONArray workflows = post(ADMIN, "/lyse/api/start-workflow", new JSONObject().put("nodes", nodes)).expect(200).json()
                .getJSONObject("data").getJSONArray("workflows");
        String workflowId = workflows.getJSONObject(0).getString("workflowId");
        assertEquals(1, get(ADMIN, "/api/lyse/workflow/" + workflowId + "/tasks").expect(200).json().getJSONArray("tasks").length());

        // Outsider gets 403 and an unknown project 404 before the administrator's call succeeds.
        post(outsider, "/lyse/api/projects/" + project.site + "/cancel-workflows", new JSONObject()).expect(403);
        post(administrator, "/lyse/api/projects/" + unique("none") + "/cancel-workflows", new JSONObject()).expect(404);
        post(administrator, "/lyse/api/projects/" + project.site + "/cancel-workflows", new JSONObject()).expect(200);
        assertEquals(0, get(ADMIN, "/api/lyse/workflow/" + workflowId + "/tasks").expect(200).json().getJSONArray("tasks").length());
        // After cancellation each query has its workflowId cleared and exactly one id moved into
        // lysedl:historicalWorkflowIds.
        for (String query : queries) {
            JSONObject properties = get(ADMIN, "/api/node/" + nodePath(query)).expect(200).json().getJSONObject("properties");
            assertTrue(properties.isNull("lysedl:workflowId"));
            assertEquals(1, properties.getJSONArray("lysedl:historicalWorkflowIds").length());
        }
    }

    /**
     * A node counts as locked when its JSON properties hold a non-null cm:lockType.
     */
    private static boolean isLocked(String node) {
        return !get(ADMIN, "/api/node/" + nodePath(node)).expect(200).json().getJSONObject("properties").isNull("cm:lockType");
    }

    private static boolean contains(JSONArray items, String shortName) {
        // Linear search by shortName; an empty array returns false.
        for (int i = 0; i < items.length(); i++) {
            if (shortName.equals(items.getJSONObject(i).getString("shortName"))) {
                return true;
            }
        }
        return false;
    }
}
