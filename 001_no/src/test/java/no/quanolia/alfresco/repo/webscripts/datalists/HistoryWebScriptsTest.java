/*
 * Tests of the version-history, revision-history and measured-quantity-info web scripts, each on
 * new sites and items from SiteListItems, so no test shares data with another. The tests build
 * history with four helpers: comment posts a comment through a web script, set writes a property
 * directly as system, version creates a version as ADMIN with the given type, and count tallies a
 * boolean field. The expected version numbers rely on items getting 1.0 when they are created and
 * a minor version for each comment or property change.
 */
package no.quanolia.alfresco.repo.webscripts.datalists;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.nodePath;
import static no.quanolia.alfresco.repo.HostTestSupport.post;
import static no.quanolia.alfresco.repo.HostTestSupport.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.cmr.version.VersionType;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import no.quanolia.alfresco.repo.webscripts.SiteListItems;

/**
 * GET /api/lyse/version-history, /api/lyse/revision-history and /api/lyse/measured-quantity-info of
 * items with a comment and versions (the first made with the item, the others here as the workflows
 * make them), and of nodes without a comment whose history starts at a minor version.
 */
public class HistoryWebScriptsTest {

    @Test
    public void versionsAndRevisionsOfAnItem() {
        SiteListItems epc = new SiteListItems("contractor-project");
        // The item starts with heading A and version 1.0.
        String item = epc.item("lysedl:genericActionList", new JSONObject().put("prop_lyse_genericActionHeading", "A"));
        comment(item);
        set(item, "lyse:genericActionHeading", "B");
        // A major version on top of 1.2 makes 2.0.
        version(item, VersionType.MAJOR);

        // 1.0 (made with the item), 1.1 and 1.2 (the comment and the heading change version the item
        // by themselves), 2.0
        JSONArray all = get(ADMIN, "/api/lyse/version-history?nodeRef=" + item).expect(200).json().getJSONArray("versions");
        // The newest version comes first.
        assertEquals("2.0", all.getJSONObject(0).getString("version"));
        assertEquals(4, all.length());
        JSONArray majors = get(ADMIN, "/api/lyse/version-history?nodeRef=" + item + "&onlyMajorVersions=true").expect(200).json()
                .getJSONArray("versions");
        // Only 1.0 and 2.0 are left, and exactly one of them is flagged as current.
        assertEquals(2, majors.length());
        assertEquals(1, count(majors, "currentVersion", true));

        JSONArray revisions = get(ADMIN, "/api/lyse/revision-history?nodeRef=" + item + "&revisionProperty=lyse:genericActionHeading")
                .expect(200).json().getJSONArray("revisions");
        // The four versions carry only two heading values, and two revisions come back, newest
        // value B first.
        assertEquals(2, revisions.length());
        assertEquals("B", revisions.getJSONObject(0).getString("revision"));
        assertEquals("A", revisions.getJSONObject(1).getString("revision"));

        get(ADMIN, "/api/lyse/version-history?nodeRef=nonsense").expect(400);
        get(ADMIN, "/api/lyse/revision-history?nodeRef=workspace://SpacesStore/missing&revisionProperty=lyse:genericActionHeading").expect(404);
    }

    @Test
    public void historiesOfAListWithoutVersionsAndWithAMinorFirstVersion() {
        SiteListItems epc = new SiteListItems("contractor-project");
        String list = epc.list("lysedl:genericActionList");
        String revisions = "/api/lyse/revision-history?nodeRef=" + list + "&revisionProperty=cm:title";
        // A new list has no versions, so both histories are empty arrays, not errors.
        assertEquals(0, get(ADMIN, "/api/lyse/version-history?nodeRef=" + list).expect(200).json().getJSONArray("versions").length());
        assertEquals(0, get(ADMIN, revisions).expect(200).json().getJSONArray("revisions").length());

        epc.item("lysedl:genericActionList", new JSONObject().put("prop_lyse_genericActionHeading", "A"));
        // The list's first version is minor, so it is numbered 0.1, and revision-history then has
        // one entry for cm:title.
        version(list, VersionType.MINOR);
        assertEquals("0.1", get(ADMIN, "/api/lyse/version-history?nodeRef=" + list).expect(200).json().getJSONArray("versions")
                .getJSONObject(0).getString("version"));
        assertEquals(1, get(ADMIN, revisions).expect(200).json().getJSONArray("revisions").length());
    }

    @Test
    public void measuredQuantitiesOfTheRevisionsOfACivilItem() {
        SiteListItems civil = new SiteListItems("civil-site");
        String item = civil.item("lysedl:civilMeasuredQuantity", new JSONObject());
        // A fresh civil item has no entries in measured-quantity-info.
        assertEquals(0, get(ADMIN, "/api/lyse/measured-quantity-info?nodeRef=" + item).expect(200).json().getJSONArray("versions").length());
        // Two major versions are made, with revision 1 at quantity 10.5 and revision 2 at quantity
        // 4.0.
        comment(item);
        set(item, "lyse:civilMqRevNo", 1L);
        set(item, "lyse:civilMqBillQuantity", 10.5);
        version(item, VersionType.MAJOR);
        set(item, "lyse:civilMqRevNo", 2L);
        set(item, "lyse:civilMqBillQuantity", 4.0);
        version(item, VersionType.MAJOR);

        JSONObject info = get(ADMIN, "/api/lyse/measured-quantity-info?nodeRef=" + item).expect(200).json();
        JSONArray versions = info.getJSONArray("versions");
        // Only the two major versions are listed, newest first. totalQuantity sums them: 10.5 +
        // 4.0 = 14.5.
        assertEquals(2, versions.length());
        assertEquals("2", versions.getJSONObject(0).getString("revNo"));
        assertEquals(10.5, versions.getJSONObject(1).getDouble("quantity"), 0.001);
        assertEquals(14.5, info.getJSONArray("totalQuantity").getJSONObject(0).getDouble("total"), 0.001);
        get(ADMIN, "/api/lyse/measured-quantity-info?nodeRef=workspace://SpacesStore/missing").expect(500);
    }

    @Test
    public void historiesStartingAtAMinorVersionWithoutComments() {
        SiteListItems epc = new SiteListItems("contractor-project");
        // A plain text file is uploaded to the root of the document library.
        String document = upload(ADMIN, epc.site, "documentLibrary", "", "plan.txt", "plan");
        version(document, VersionType.MINOR);
        JSONArray revisions = get(ADMIN, "/api/lyse/revision-history?nodeRef=" + document + "&revisionProperty=cm:name")
                .expect(200).json().getJSONArray("revisions");
        // The first version is the minor 0.1. No comment was made, so comments is null in both
        // histories.
        assertEquals("0.1", revisions.getJSONObject(0).getString("version"));
        assertTrue(revisions.getJSONObject(0).isNull("comments"));
        assertTrue(get(ADMIN, "/api/lyse/version-history?nodeRef=" + document).expect(200).json().getJSONArray("versions")
                .getJSONObject(0).isNull("comments"));

        SiteListItems civil = new SiteListItems("civil-site");
        // prop_cm_initialVersion false keeps the item from getting a version when it is created,
        // so the version below is its first.
        String quantity = civil.item("lysedl:civilMeasuredQuantity", new JSONObject().put("prop_cm_initialVersion", false));
        set(quantity, "lyse:civilMqRevNo", 1L);
        // No version type is passed, and the first version is expected to be 0.1.
        version(quantity, null);
        JSONArray versions = get(ADMIN, "/api/lyse/measured-quantity-info?nodeRef=" + quantity).expect(200).json().getJSONArray("versions");
        assertEquals("0.1", versions.getJSONObject(0).getString("version"));
    }

    /**
     * Counts the objects whose boolean under key equals value. getBoolean throws if a key is
     * missing.
     */
    private static int count(JSONArray versions, String key, boolean value) {
        int count = 0;
        for (int i = 0; i < versions.length(); i++) {
            count += versions.getJSONObject(i).getBoolean(key) == value ? 1 : 0;
        }
        return count;
    }

    private static void comment(String item) {
        // Posts the comment through the module's comments endpoint, with nodePath turning the node
        // ref into path segments. That post by itself adds a version.
        post(ADMIN, "/api/lyse/node/" + nodePath(item) + "/comments", new JSONObject().put("content", "noted")).expect(200);
    }

    private static void set(String item, String property, Serializable value) {
        NodeService nodeService = context().getBean("NodeService", NodeService.class);
        NamespaceService namespaces = context().getBean("NamespaceService", NamespaceService.class);
        // The write runs as system. The QName is resolved from its prefix:name form through
        // NamespaceService.
        AuthenticationUtil.runAsSystem(() -> {
            nodeService.setProperty(new NodeRef(item), QName.createQName(property, namespaces), value);
            return null;
        });
    }

    private static void version(String item, VersionType type) {
        VersionService versionService = context().getBean("VersionService", VersionService.class);
        Map<String, Serializable> properties = new HashMap<String, Serializable>();
        // The type is stored under versionType even when it is null.
        properties.put("versionType", type);
        // Runs as ADMIN, so ADMIN is the user who creates the version.
        AuthenticationUtil.runAs(() -> versionService.createVersion(new NodeRef(item), properties), ADMIN);
    }
}
