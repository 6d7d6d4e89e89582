/*
 * Functional tests, run against a remote repository, of a web script that starts a new-version
 * task on a civil measured-quantity data list item. Before each test a uniquely named private
 * civil project site and a user are created, the user is made SiteManager, and the site's
 * SiteManager group node ref is looked up. After each test the site and user are deleted and the
 * global REST client settings are reset. The active test sends a node ref that does not exist and
 * checks the 500 JSON error message. A second test, which is ignored, creates an item through the
 * inherited form processor helper, starts a workflow on it and checks an error response.
 */
package no.quanolia.alfresco.repo.ft;

import com.jayway.restassured.RestAssured;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.parsing.Parser;
import com.jayway.restassured.response.Response;
import com.jayway.restassured.specification.RequestSpecification;

import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.error.AlfrescoRuntimeException;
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
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The runner sends these tests to a repository already listening on this endpoint rather than
 * starting one itself.
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class CivilMQStartNewVersionTaskFunctionalTest extends AbstractLyseRepoFunctionalTest {

    /**
     * Static fields hold the names and node refs made by setup; they are reassigned before every
     * test and read by the tests and by teardown.
     */
    private static String _site;

    private static String _user1, _user1NodeRef;

    private static String _siteManagerGroupNodeRef;

    /**
     * Data list type used twice: to find the site's measured-quantity list, and as the item type
     * passed to the form processor.
     */
    private static String CIVIL_MQ = "lysedl:civilMeasuredQuantity";


    @Before
    public void setup() throws JSONException {
        // Both settings are global to RestAssured: responses are parsed as JSON whatever their
        // content type header, and every request carries preemptive basic auth as admin until
        // reset runs in teardown.
        RestAssured.defaultParser = Parser.JSON;
        RestAssured.authentication = RestAssured.preemptive().basic("admin", "admin");

        // The millisecond timestamp gives each run unique user and site names, so leftovers from
        // an earlier run whose teardown failed do not clash.
        _user1 = "testUser1" + System.currentTimeMillis();
        _site = "testsite_" + System.currentTimeMillis();

        // The "civil-site" preset is expected to provision the data lists that createMQItem
        // searches.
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
        // Reset clears the global parser and auth set in setup so they do not carry over into
        // other test classes.
        deleteSite(_site);
        deleteUser(_user1);

        RestAssured.reset();
    }



    @Test
    public void civilMQStartNewVersionTaskInvalidNodeRefException() throws JSONException {
        // A well-formed node ref whose id matches no node, so the web script must fail the lookup.
        NodeRef fakeNodeRef = new NodeRef("workspace://SpacesStore/5bb7a7b1-aac9-4a8c-acd7-1337");

        // Both expect() calls add to the same response spec, so status 500 and JSON content type
        // are checked together when get runs.
        Response response =
                RestAssured.given()
                        .baseUri(getBaseUri())
                .expect()
                        .statusCode(500)
                .expect()
                        .contentType(ContentType.JSON)
                .when()
                        .get("/lyse/api/civil-mq-start-new-version-task?nodeRef=" + fakeNodeRef);


        JSONObject json = new JSONObject(response.asString());
        // Only a substring of the message is checked, so any text the server wraps around "Node
        // does not exist: <ref>" is tolerated.
        Assert.assertTrue(json.get("message").toString().contains("Node does not exist: " + fakeNodeRef));
    }


    @Ignore("Ignore for now, can't trigger the start-workflow webscript for some reason")
    @Test
    public void civilMQStartNewVersionTaskAlfrescoRuntimeException() throws JSONException {
        NodeRef mqNodeRef = new NodeRef(createMQItem());

        // create a WF on the item
        JSONObject json = new JSONObject();
        json.put("nodeRef", mqNodeRef);

        RequestSpecification requestSpec =
                RestAssured.given()
                        .baseUri(getBaseUri())
                .and()
                        .request()
                        .body(json.toString())
                .and()
                        .contentType(ContentType.JSON.withCharset("UTF-8"));

        // create WF
        Response response = requestSpec.expect().statusCode(200).when().post("/lyse/api/start-workflow");
        // The start-workflow response carries a data array; every entry's workflows text must
        // mention the item's node ref and the workflow title.
        JSONArray jsonResponse = new JSONObject(response.asString()).getJSONArray("data");

        // Requiring a non-empty array keeps the loop below from passing without checking anything.
        Assert.assertTrue(jsonResponse.length() > 0);
        for (int i = 0; i < jsonResponse.length(); i++) {
            JSONObject jsonObject = jsonResponse.getJSONObject(i);
            Assert.assertTrue(jsonObject.get("workflows").toString().contains(mqNodeRef.toString()));
            // this is the title of the workflow
            Assert.assertTrue(jsonObject.get("workflows").toString().contains("Start WF"));
        }

        Response webscriptResponse =
                RestAssured.given()
                        .baseUri(getBaseUri())
                .expect()
                        .statusCode(500)
                .expect()
                        .contentType(ContentType.JSON)
                .when()
                        .get("/lyse/api/start-workflow?nodeRef=" + mqNodeRef);

        JSONObject jsonResponse2 = new JSONObject(webscriptResponse.asString());

        // The expected text comes from building the same exception locally and taking its
        // toString, so the check follows however that class formats its message.
        Assert.assertTrue(jsonResponse2.get("message").toString().contains(new AlfrescoRuntimeException("Error, could not find execution ID. Probably not in the correct WF step?").toString()));
    }


    /**
     * Create a civil measured quantity list item
     *
     * @return nodeRef for newly created MQ item
     */
    private String createMQItem() throws JSONException {
        // Picks the civil measured-quantity list out of the site's data lists; the assertion fails
        // the test if the preset did not create it.
        JSONObject MQDatalist = getSpecificDataList(getDatalists(_site).getJSONArray("datalists"), CIVIL_MQ);
        Assert.assertNotNull(MQDatalist);

        JSONObject json = new JSONObject();
        // alf_destination names the data list that receives the new node, and each prop_ key sets
        // one model property.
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

        // persistedObject holds the new node's ref string, which callers wrap in a NodeRef.
        return createNodeFormProcessor(json, "type", CIVIL_MQ).getString("persistedObject");
    }
}
