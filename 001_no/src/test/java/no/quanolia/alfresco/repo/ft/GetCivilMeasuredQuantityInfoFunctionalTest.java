/*
 * Functional tests, run against a remote repository, of the measured-quantity info web script,
 * with a fresh private civil project site and SiteManager user for each test. One test sends a
 * node ref that does not exist and expects a 500 JSON response. The other creates a civil
 * measured-quantity item through the form processor and reads the versions array from the JSON
 * reply. Teardown deletes the site and user and resets the global REST client settings.
 */
package no.quanolia.alfresco.repo.ft;

import com.jayway.restassured.RestAssured;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.parsing.Parser;
import com.jayway.restassured.response.Response;

import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class GetCivilMeasuredQuantityInfoFunctionalTest extends AbstractLyseRepoFunctionalTest {

    /**
     * Static fields filled by setup before every test and read by the tests, the helper and
     * teardown.
     */
    private static String _site;
    private static String _user1, _user1NodeRef;
    private static String _siteManagerGroupNodeRef;
    /**
     * Data list type used both to find the site's measured-quantity list and as the item type
     * given to the form processor.
     */
    private static String CIVIL_MQ = "lysedl:civilMeasuredQuantity";


    @Before
    public void setup() throws JSONException {
        // Global RestAssured settings: JSON parsing and preemptive admin basic auth, both cleared
        // by reset in teardown.
        RestAssured.defaultParser = Parser.JSON;
        RestAssured.authentication = RestAssured.preemptive().basic("admin", "admin");

        // Millisecond timestamps keep user and site names unique across runs.
        _user1 = "testUser1" + System.currentTimeMillis();
        _site = "testsite_" + System.currentTimeMillis();

        // The "civil-site" preset is expected to create the measured-quantity data list that
        // createMQItem looks up.
        createSite("civil-site", _site, SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT);
        getSite(_site);

        createUser(_user1, _user1, _user1, _user1, "test@user.com");
        _user1NodeRef = getUserNodeRef(_user1);
        Assert.assertNotNull(_user1NodeRef);

        _siteManagerGroupNodeRef = getGroupNodeRef(_site, "SiteManager");
        Assert.assertNotNull(_siteManagerGroupNodeRef);

        addSiteMembership(_site, _user1, "SiteManager");
    }


    @After
    public void teardown() {
        deleteSite(_site);
        deleteUser(_user1);

        RestAssured.reset();
    }


    @Test
    public void getCivilMeasuredQuanatityInfoInvalidNodeException() throws JSONException {
        // A well-formed node ref whose id matches no node, which should drive the web script into
        // its error path.
        NodeRef fakeNodeRef = new NodeRef("workspace://SpacesStore/5bb7a7b1-aac9-4a8c-acd7-1337");

        // only the HTTP status and content type are checked
        Response response =
                RestAssured.given()
                        .baseUri(getBaseUri())
                .expect()
                        .statusCode(500)
                .expect()
                        .contentType(ContentType.JSON)
                .when()
                        .get("/api/lyse/measured-quantity-info?nodeRef=" + fakeNodeRef);
    }


    @Test
    public void getCivilMeasuredQuanatityOk() throws JSONException {
        // The item is created fresh in this test's site, so its version history starts from
        // creation.
        NodeRef mqNodeRef = new NodeRef(createMQItem());

        Response response =
                RestAssured.given()
                        .baseUri(getBaseUri())
                .expect()
                        .statusCode(200)
                .expect()
                        .contentType(ContentType.JSON)
                .when()
                        .get("/api/lyse/measured-quantity-info?nodeRef=" + mqNodeRef);

        // The versions array is read from the top level of the JSON reply.
        JSONArray jsonResponse = new JSONObject(response.asString()).getJSONArray("versions");

        // A newly created item is expected to report an empty versions array.
        Assert.assertEquals(0, jsonResponse.length());
        for (int i = 0; i < jsonResponse.length(); i++) {
            JSONObject json = jsonResponse.getJSONObject(i);

            Assert.assertEquals("1.0", json.get("version").toString());
            Assert.assertEquals(mqNodeRef.toString(), json.get("nodeRef").toString());
            Assert.assertEquals("0", json.get("quantity").toString());
            Assert.assertEquals("true", json.get("currentVersion").toString());
            Assert.assertEquals("(none)", json.get("status").toString());
            Assert.assertTrue(json.get("versionRef").toString().length() > 0);
            Assert.assertTrue(json.get("startDate").toString().length() > 0);
            Assert.assertTrue(json.get("endDate").toString().length() > 0);
        }
    }


    /**
     * Create a civil measured quantity list item
     *
     * @return nodeRef for newly created MQ item
     */
    private String createMQItem() throws JSONException {
        // Picks the measured-quantity list from the site's data lists; the assertion fails the
        // test if it is missing.
        JSONObject MQDatalist = getSpecificDataList(getDatalists(_site).getJSONArray("datalists"), CIVIL_MQ);
        Assert.assertNotNull(MQDatalist);

        JSONObject json = new JSONObject();
        // alf_destination names the receiving data list, and each prop_ key sets one model
        // property, all sent as strings.
        json.put("alf_destination", MQDatalist.getString("nodeRef"));
        json.put("prop_lyse_civilMqContractQuantity", "10");
        json.put("prop_lyse_civilMqHeading", "this is heading");
        json.put("prop_lyse_civilMqItemDescription", "this is description");
        json.put("prop_lyse_civilMqItemNumber", "no 1030");
        json.put("prop_lyse_civilMqNsCode", "ns code 321");
        json.put("prop_lyse_civilMqPlanSection", "Plan section123");
        json.put("prop_lyse_civilMqType", "VO-001");
        json.put("prop_lyse_civilMqUnit", "ks");
        json.put("prop_lyse_civilMqUnitPrice", "100");

        // persistedObject is the new item's node ref string, which the test wraps in a NodeRef.
        return createNodeFormProcessor(json, "type", CIVIL_MQ).getString("persistedObject");
    }
}
