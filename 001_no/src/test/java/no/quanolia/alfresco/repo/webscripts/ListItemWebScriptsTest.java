package no.quanolia.alfresco.repo.webscripts;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.addGroupMember;
import static no.quanolia.alfresco.repo.HostTestSupport.addSiteMember;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.createSite;
import static no.quanolia.alfresco.repo.HostTestSupport.formProcessor;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.nodePath;
import static no.quanolia.alfresco.repo.HostTestSupport.post;
import static no.quanolia.alfresco.repo.HostTestSupport.put;
import static no.quanolia.alfresco.repo.HostTestSupport.send;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static no.quanolia.alfresco.repo.HostTestSupport.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The root web scripts that work on data lists, their items and documents: a contractor-project
 * site set up by the module, its users and items made through the host's API.
 */
public class ListItemWebScriptsTest {

    private static String site, company, companyNode, consumer, outsider;

    @BeforeClass
    public static void createSiteAndUsers() {
        site = unique("items");
        createSite(ADMIN, site, "Items", "contractor-project", "PUBLIC");
        company = unique("company");
        consumer = unique("consumer");
        outsider = unique("outsider");
        companyNode = createPerson(company, "Anna", "Berg", company + "@example.com").getString("nodeRef");
        createPerson(consumer, "Bob", "Stone", consumer + "@example.com");
        createPerson(outsider, "Carl", "Moe", outsider + "@example.com");
        addSiteMember(site, company, "SiteCollaborator");
        addSiteMember(site, consumer, "SiteConsumer");
        addGroupMember("site_" + site + "_SiteCompanyBase", company);
    }

    private static JSONObject lists() {
        return get(ADMIN, "/lyse/api/sitedatalists/" + site).expect(200).json();
    }

    /** The site's data list of the item type. */
    private static String list(String type) {
        JSONArray items = lists().getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (type.equals(items.getJSONObject(i).optString("type")) && !items.getJSONObject(i).isNull("nodeRef")) {
                return items.getJSONObject(i).getString("nodeRef");
            }
        }
        throw new AssertionError("No list of " + type);
    }

    /** A new item of the type in the site's list of that type, with the given form fields. */
    private static String item(String type, JSONObject fields) {
        fields.put("alf_destination", list(type));
        return formProcessor(ADMIN, "type", type, fields).expect(200).json().getString("persistedObject");
    }

    private static String document(String name) {
        return upload(ADMIN, site, "documentLibrary", "", name, "content of " + name);
    }

    private static JSONObject node(String nodeRef) {
        return get(ADMIN, "/api/node/" + nodePath(nodeRef)).expect(200).json();
    }

    @Test
    public void createDatalistMakesGenericListsOnly() {
        String container = lists().getString("container");
        String title = unique("Extra");
        JSONObject body = new JSONObject().put("title", title).put("description", "More").put("datalistType", "lysedl:genericActionList")
                .put("datalistContainer", container);
        assertEquals("true", post(company, "/lyse/api/datalist", body).expect(200).json().getString("success"));
        assertTrue(lists().getJSONArray("items").toString().contains("\"title\":\"" + title + "\""));
        post(company, "/lyse/api/datalist", body.put("datalistType", "lysedl:ncrList")).expect(400);
    }

    @Test
    public void createDatalistIsRefusedToAUserWhoCannotAddToTheContainer() {
        String title = unique("Refused");
        JSONObject body = new JSONObject().put("title", title).put("description", "").put("datalistType", "lysedl:genericActionList")
                .put("datalistContainer", lists().getString("container"));
        post(consumer, "/lyse/api/datalist", body).expect(403);
        assertFalse(lists().getJSONArray("items").toString().contains("\"title\":\"" + title + "\""));
    }

    @Test
    public void sourceAssociatedDatalistItemForTheWebUiEvaluators() {
        String attached = document("attached.txt");
        String cdlDocument = document("cdl.txt");
        String item = item("lysedl:genericDocumentList", new JSONObject().put("assoc_lyse_genericDocument_added", attached));
        item("lysedl:cdlDataList", new JSONObject().put("assoc_lyse_cdlDocument_added", cdlDocument));
        formProcessor(ADMIN, "node", item, new JSONObject().put("prop_lysedl_workflowId", "activiti$1")).expect(200);
        String path = "/api/lyse/source-associated-datalistitem?nodeRef=";

        JSONObject data = get(company, path + attached).expect(200).json().getJSONObject("data");
        assertTrue(data.getString("datalistUrl"), data.getString("datalistUrl").endsWith("/page/site/" + site + "/data-lists?list=Documents"));
        assertEquals("lysedl:genericDocumentList", data.getString("sourceType"));
        assertTrue(data.getBoolean("partOfWorkflow"));
        assertFalse(data.getBoolean("inHelpFolder"));
        JSONObject ofCdl = get(company, path + cdlDocument).expect(200).json().getJSONObject("data");
        assertEquals("lysedl:cdlDataList", ofCdl.getString("sourceType"));
        assertFalse(ofCdl.getBoolean("partOfWorkflow"));
        assertEquals("", get(company, path + "null").expect(200).json().getJSONObject("data").getString("sourceType"));
    }

    @Test
    public void datalistAttachmentFolderOfAnItem() {
        String withFolder = item("lysedl:genericDocumentList", new JSONObject().put("prop_cm_title", "with folder"));
        String withoutFolder = item("lysedl:cdlDataList", new JSONObject().put("prop_cm_title", "without folder"));
        String folder = get(company, "/api/lyse/datalist-attachment-folder?nodeRef=" + withFolder).expect(200).json().getString("nodeRef");
        assertEquals("cm:folder", node(folder).getString("type"));
        assertTrue(get(company, "/api/lyse/datalist-attachment-folder?nodeRef=" + withoutFolder).expect(200).json().isNull("nodeRef"));
    }

    @Test
    public void fileCountOfAFolder() {
        String item = item("lysedl:genericDocumentList", new JSONObject().put("prop_cm_title", "files"));
        String folder = get(company, "/api/lyse/datalist-attachment-folder?nodeRef=" + item).expect(200).json().getString("nodeRef");
        for (String name : new String[] {"a.txt", "b.txt"}) {
            formProcessor(ADMIN, "type", "cm:content", new JSONObject().put("alf_destination", folder).put("prop_cm_name", name)).expect(200);
        }
        assertEquals(2, get(company, "/api/lyse/file-count?nodeRef=" + folder).expect(200).json().getInt("fileCount"));
        assertEquals("", get(company, "/api/lyse/file-count?nodeRef=" + document("single.txt")).expect(200).json().getString("fileCount"));
    }

    @Test
    public void lockAndUnlockItemsWithTheirAttachments() {
        String linked = document("linked.txt");
        String first = item("lysedl:genericDocumentList", new JSONObject().put("prop_cm_title", "first")
                .put("assoc_lyse_genericDocument_added", linked));
        String second = item("lysedl:genericDocumentList", new JSONObject().put("prop_cm_title", "second"));
        String items = new JSONArray().put(first).put(second).toString();
        send(ADMIN, "POST", "/lyse/api/lock-nodes", "application/json", items.getBytes(StandardCharsets.UTF_8)).expect(200);
        for (String item : new String[] {first, second}) {
            assertEquals("READ_ONLY_LOCK", node(item).getJSONObject("properties").getString("cm:lockType"));
        }
        String folder = get(ADMIN, "/api/lyse/datalist-attachment-folder?nodeRef=" + first).expect(200).json().getString("nodeRef");
        assertEquals("READ_ONLY_LOCK", node(folder).getJSONObject("properties").getString("cm:lockType"));
        assertEquals("READ_ONLY_LOCK", node(linked).getJSONObject("properties").getString("cm:lockType"));

        send(company, "POST", "/lyse/api/unlock-nodes", "application/json", items.getBytes(StandardCharsets.UTF_8)).expect(500);
        send(ADMIN, "POST", "/lyse/api/unlock-nodes", "application/json", items.getBytes(StandardCharsets.UTF_8)).expect(200);
        for (String node : new String[] {first, second, folder, linked}) {
            assertTrue(node(node).getJSONObject("properties").isNull("cm:lockType"));
        }
    }

    @Test
    public void postedCommentsAreCountedAndDated() {
        String list = list("lysedl:genericDocumentList");
        String item = item("lysedl:genericDocumentList", new JSONObject().put("prop_cm_title", "commented"));
        String path = "/api/lyse/node/" + nodePath(item) + "/comments";
        assertEquals("{'response' : 'ok'}", post(company, path, new JSONObject().put("content", "First")).expect(200).body.trim());
        post(company, path + "?restriction=INTERNAL", new JSONObject().put("content", "Second")).expect(200);
        send(company, "POST", path, "application/json", "{\"content".getBytes(StandardCharsets.UTF_8)).expect(500);

        assertEquals(2, get(company, "/api/lyse/comment-count?nodeRef=" + item).expect(200).json().getInt("commentCount"));
        assertTrue(get(company, "/api/lyse/comment-count?nodeRef=" + list).expect(200).json().getInt("commentCount") >= 2);
        assertFalse(get(company, "/api/lyse/last-comment-date?nodeRef=" + item).expect(200).json().isNull("lastComment"));
        assertTrue(get(company, "/api/lyse/last-comment-date?nodeRef=null").expect(200).json().isNull("lastComment"));
    }

    @Test
    public void voidDocumentSetsTheCdlStatusAndComments() {
        String first = item("lysedl:cdlDataList", new JSONObject().put("prop_cm_title", "void one"));
        String second = item("lysedl:cdlDataList", new JSONObject().put("prop_cm_title", "void two"));
        JSONObject body = new JSONObject().put("comment", "Superseded by rev B")
                .put("nodes", new JSONArray().put(new JSONObject().put("nodeRef", first)).put(new JSONObject().put("nodeRef", second)));
        assertTrue(post(company, "/lyse/api/void-document", body).expect(200).json().getBoolean("success"));
        for (String item : new String[] {first, second}) {
            assertEquals("void", node(item).getJSONObject("properties").getString("lyse:cdlReviewStatus"));
            assertFalse(get(company, "/api/lyse/last-comment-date?nodeRef=" + item).expect(200).json().isNull("lastComment"));
        }
        send(company, "POST", "/lyse/api/void-document", "application/json", "{nodes".getBytes(StandardCharsets.UTF_8)).expect(400);
    }

    @Test
    public void generatedFilesOfAList() {
        String container = lists().getString("container");
        String title = unique("Reports");
        JSONObject body = new JSONObject().put("title", title).put("description", "").put("datalistType", "lysedl:genericDocumentList")
                .put("datalistContainer", container);
        post(ADMIN, "/lyse/api/datalist", body).expect(200);
        String reportList = null;
        JSONArray items = lists().getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (title.equals(items.getJSONObject(i).getString("title"))) {
                reportList = items.getJSONObject(i).getString("nodeRef");
            }
        }
        String report = item("lysedl:cdlDataList", new JSONObject().put("assoc_lysedl_generatedReport_added", reportList));
        String name = node(reportList).getJSONObject("properties").getString("cm:name");
        JSONArray result = get(company, "/api/lyse/datalist-generated-files/" + name.replace(" ", "%20")).expect(200).json().getJSONArray("result");
        assertEquals(1, result.length());
        assertEquals(node(report).getJSONObject("properties").getString("cm:name"), result.getJSONObject(0).getString("filename"));
        assertEquals(0, get(company, "/api/lyse/datalist-generated-files/" + unique("none")).expect(200).json().getJSONArray("result").length());

        // a second file generated for the list is listed beside the first
        item("lysedl:cdlDataList", new JSONObject().put("assoc_lysedl_generatedReport_added", reportList));
        assertEquals(2, get(company, "/api/lyse/datalist-generated-files/" + name.replace(" ", "%20")).expect(200).json().getJSONArray("result").length());
    }

    @Test
    public void datalistTemplatesOfATypeWithoutTemplates() {
        assertEquals(0, get(company, "/api/lyse/datalist-templates/lysedl_ncrList").expect(200).json().getJSONArray("templates").length());
    }

    @Test
    public void usersWithEditPermissionAndSiteMembership() {
        String document = document("edit.txt");
        List<Object> users = get(ADMIN, "/api/lyse/users-with-edit-permission?nodeRef=" + document).expect(200).json().getJSONArray("users").toList();
        assertTrue(users.toString(), users.contains("Anna Berg"));
        assertFalse(users.toString(), users.contains("Bob Stone"));

        String path = "/api/lyse/forms/is-site-member-where-node-resides?nodeRef=" + document;
        assertTrue(get(consumer, path).expect(200).json().getBoolean("siteMember"));
        assertFalse(get(outsider, path).expect(200).json().getBoolean("siteMember"));
    }

    @Test
    public void customerServiceReadsTheHelpFolder() {
        String path = "/api/lyse/customer-service?title=documentTitle1&content=customerServiceInformation";
        String help = get(company, path).expect(200).json().getString("customerServiceNoderef");
        formProcessor(ADMIN, "node", help, new JSONObject().put("prop_lyse_customerServiceInformation", "Call 555 1234")).expect(200);
        JSONObject answer = get(company, path).expect(200).json();
        assertEquals(help, answer.getString("customerServiceNoderef"));
        assertEquals("Call 555 1234", answer.getString("content"));
        assertTrue(answer.isNull("title"));
    }

    @Test
    public void setResponsibleGivesTheItemToTheTasksNewOwner() {
        String item = item("lysedl:genericActionList", new JSONObject().put("prop_cm_name", "item").put("prop_lyse_genericActionHeading", "Paint")
                .put("prop_lyse_genericActionDueDate", "2099-01-01T00:00:00.000Z")
                .put("assoc_lyse_actionResponsibleUser_added", companyNode));
        JSONObject start = new JSONObject().put("firstUserTask", "default").put("nodes", new JSONArray().put(new JSONObject().put("nodeRef", item)));
        post(ADMIN, "/lyse/api/start-workflow", start).expect(200);
        JSONArray tasks = get(company, "/api/lyse/site-task-instances?site=" + site).expect(200).json().getJSONArray("taskInstances");
        String task = tasks.getJSONObject(0).getString("id");
        formProcessor(company, "task", task, new JSONObject().put("prop_cm_owner", consumer)).expect(200);

        put(company, "/api/lyse/task-instances/" + task + "/responsible", new JSONObject()).expect(200);
        assertEquals("Bob Stone", node(item).getJSONObject("properties").getString("lyse:actionResponsibleUserAsText"));
        assertFalse(get(company, "/api/lyse/last-comment-date?nodeRef=" + item).expect(200).json().isNull("lastComment"));
    }
}
