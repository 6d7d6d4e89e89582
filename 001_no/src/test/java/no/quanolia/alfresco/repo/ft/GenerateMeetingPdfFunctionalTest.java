/*
 * Functional tests, run against a remote repository, of the meeting PDF web script, which is
 * addressed by store type, store id and node id as path segments. Each test gets a fresh private
 * HSE project site with a SiteManager user. Helpers create items in four HSE data lists through
 * the form processor, then create a meeting item whose meetingItems association links them. Three
 * cases are checked: a node that does not exist gives 400 with the InvalidNodeRefException text; a
 * meeting with linked items gives 200 with the meeting node ref as the body; a meeting with no
 * items gives 400 with "No items are selected". The site and user are removed after each test.
 */
package no.quanolia.alfresco.repo.ft;

import com.jayway.restassured.RestAssured;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.parsing.Parser;
import com.jayway.restassured.response.Response;

import java.util.ArrayList;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.service.cmr.repository.InvalidNodeRefException;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class GenerateMeetingPdfFunctionalTest extends AbstractLyseRepoFunctionalTest {

    /**
     * Static fields filled by setup and read by the helpers and by teardown; each test run
     * reassigns them.
     */
    private static String _site;

    private static String _user1, _user1NodeRef;

    private static String _siteManagerGroupNodeRef;

    /**
     * Each test assigns this before its request, so no test depends on the value left by another.
     */
    private static NodeRef meetingsNodeRef;


    @Before
    public void setup() throws JSONException {
        // Global RestAssured settings for JSON parsing and preemptive admin basic auth, undone by
        // reset in teardown.
        RestAssured.defaultParser = Parser.JSON;
        RestAssured.authentication = RestAssured.preemptive().basic("admin", "admin");

        _user1 = "testUser1" + System.currentTimeMillis();
        _site = "testsite_" + System.currentTimeMillis();

        // The "hse-site" preset is expected to create the meeting, RUI, SJA,
        // risk-reducing-measures and generic action lists that the helpers look up.
        createSite("hse-site", _site, SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT);
        getSite(_site);

        createUser(_user1, _user1, _user1, _user1, "test@user.com");
        _user1NodeRef = getUserNodeRef(_user1);
        Assert.assertNotNull(_user1NodeRef);

        // The SiteManager group ref is reused by the item helpers as the contractor, observer and
        // relevant-for association target.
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
    public void generatePdfInvalidNodeException() throws JSONException {
        // A well-formed node ref that matches no node, used to reach the invalid-node branch of
        // the web script.
        meetingsNodeRef = new NodeRef("workspace://SpacesStore/5bb7a7b1-aac9-4a8c-acd7-1337");

        // The path params fill the URL template; store type and id are fixed to workspace and
        // SpacesStore, and only the id part of the node ref varies.
        Response response =
                RestAssured.given()
                        .baseUri(getBaseUri())
                        .pathParam("store_type", "workspace")
                        .pathParam("store_id", "SpacesStore")
                        .pathParam("id",meetingsNodeRef.getId())
                .expect()
                        .statusCode(400)
                .expect()
                        .contentType(ContentType.JSON)
                .when()
                        .get("/lyse/api/generate-meeting-pdf/{store_type}/{store_id}/{id}");


        JSONObject json = new JSONObject(response.asString());
        // The expected message is the toString of an InvalidNodeRefException built locally for the
        // same ref, and the server message only has to contain it.
        Assert.assertTrue(json.get("message").toString().contains(new InvalidNodeRefException(meetingsNodeRef).toString()));
    }


    @Test
    public void generatePdfOk() throws JSONException {
        // create hse objects
        String ruiNodeRef = createRui();
        // Each helper returns the persisted node ref string of the item it created.
        String sjaNodeRef = createSja();
        String rrmNodeRef = createRRM();
        String actionNodeRef = createAction();

        // create hse documents/forms to add to hse meeting
        List<String> meetingItems = new ArrayList<String>();
        meetingItems.add(ruiNodeRef);
        meetingItems.add(sjaNodeRef);
        meetingItems.add(rrmNodeRef);
        meetingItems.add(actionNodeRef);

        // create a hse meeting and link previously created HSE forms/documents to the meeting
        meetingsNodeRef = new NodeRef(createMeeting(meetingItems));

        Response response =
                RestAssured.given()
                        .baseUri(getBaseUri())
                        .pathParam("store_type", "workspace")
                        .pathParam("store_id", "SpacesStore")
                        .pathParam("id",meetingsNodeRef.getId())
                .expect()
                        .statusCode(200)
                .expect()
                        .contentType(ContentType.JSON)
                .when()
                        .get("/lyse/api/generate-meeting-pdf/{store_type}/{store_id}/{id}");

        Assert.assertEquals(meetingsNodeRef.toString(), response.asString());
    }


    @Test
    public void generatePdfNoItems() throws JSONException {
        // A null list becomes an empty association field, so the meeting is saved with no linked
        // items.
        meetingsNodeRef = new NodeRef(createMeeting(null));

        Response response =
                RestAssured.given()
                        .baseUri(getBaseUri())
                        .pathParam("store_type", "workspace")
                        .pathParam("store_id", "SpacesStore")
                        .pathParam("id",meetingsNodeRef.getId())
                .expect()
                        .statusCode(400)
                .expect()
                        .contentType(ContentType.JSON)
                .when()
                        .get("/lyse/api/generate-meeting-pdf/{store_type}/{store_id}/{id}");


        JSONObject json = new JSONObject(response.asString());
        Assert.assertTrue(json.get("message").toString().contains("No items are selected"));
    }
    /**
     * Create a HSE meeting and link meetingItems to it
     *
     * @param meetingItems document/list items to link to the meeting item
     *
     * @return nodeRef for newly created HSE Meeting item
     */
    private String createMeeting(List<String> meetingItems) throws JSONException {

        // Finds the site's meeting list; the assertion fails the test if the preset did not create
        // it.
        JSONObject meetingDatalist = getSpecificDataList(getDatalists(_site).getJSONArray("datalists"), "lysedl:hseMeetingList");
        Assert.assertNotNull(meetingDatalist);

        // An empty string rather than null keeps the field in the form; a list [a, b] becomes
        // "a,b".
        String meetingCSV = "";
        if (meetingItems != null) {
            meetingCSV = StringUtils.join(meetingItems, ',');
        }

        JSONObject json = new JSONObject();
        json.put("alf_destination", meetingDatalist.getString("nodeRef"));
        // Keys ending in _added add association targets: the comma-separated items here, and the
        // single user ref as project participant.
        json.put("assoc_lyse_meetingItems_added", meetingCSV);
        json.put("assoc_lyse_meetingProjectParticipants_added", _user1NodeRef);
        json.put("prop_cm_title", "Title 123");
        json.put("prop_lyse_meetingDate", "2016-10-20");
        json.put("prop_lyse_meetingDocumentType", "Agenda");
        json.put("prop_lyse_meetingExternalParticipants", "participant@company.example");
        json.put("prop_lyse_meetingLocation", "area 51");
        json.put("prop_lyse_meetingNumber", "1337");
        json.put("prop_lyse_meetingText", "meeeting text hello world");
        json.put("prop_lyse_meetingType", "Natural environment inspection");

        // persistedObject is the new meeting node's ref string.
        return createNodeFormProcessor(json, "type", "lysedl:hseMeetingList").getString("persistedObject");
    }


    /**
     * Creates an item in lysedl:ruiList with the user as responsible and the site manager group as
     * contractor and observer, and returns its node ref.
     */
    private String createRui() throws JSONException {

        JSONObject ruiDatalist = getSpecificDataList(getDatalists(_site).getJSONArray("datalists"), "lysedl:ruiList");
        Assert.assertNotNull(ruiDatalist);

        JSONObject json = new JSONObject();
        json.put("alf_destination", ruiDatalist.getString("nodeRef"));
        json.put("assoc_lyse_hseResponsibleUser_added", _user1NodeRef);
        json.put("assoc_lyse_ruiContractor_added", _siteManagerGroupNodeRef);
        json.put("assoc_lyse_ruiObservedBy_added", _siteManagerGroupNodeRef);
        json.put("prop_lyse_hseActionMeetingNotes", "meeting notes");
        json.put("prop_lyse_hseDescription", "description");
        json.put("prop_lyse_hseDueDate", "2016-10-20");
        json.put("prop_lyse_ruiArea", "Safety");
        json.put("prop_lyse_ruiConsequence", "consequence123");
        json.put("prop_lyse_ruiImmediateAction", "Immediate action");
        json.put("prop_lyse_ruiIncidentDate", "2016-10-18");
        json.put("prop_lyse_ruiReason", "Reason 123");
        json.put("prop_lyse_ruiSafetyInspectionDate", "2016-10-20");
        json.put("prop_lyse_ruiSeverity", "Serious");
        json.put("prop_lyse_ruiType", "RUI");

        return createNodeFormProcessor(json, "type", "lysedl:ruiList").getString("persistedObject");
    }


    /**
     * Creates an item in lysedl:sjaDataList with the user as responsible and the group as
     * contractor; the description is sent as an HTML fragment.
     */
    private String createSja() throws JSONException {

        JSONObject sjaDatalist = getSpecificDataList(getDatalists(_site).getJSONArray("datalists"), "lysedl:sjaDataList");
        Assert.assertNotNull(sjaDatalist);

        JSONObject json = new JSONObject();
        json.put("alf_destination", sjaDatalist.getString("nodeRef"));
        json.put("assoc_lyse_hseResponsibleUser_added", _user1NodeRef);
        json.put("assoc_lyse_sjaContractor_added", _siteManagerGroupNodeRef);
        json.put("prop_lyse_hseDescription", "<p>description</p>");
        json.put("prop_lyse_hseDueDate", "2016-10-11");
        json.put("prop_lyse_hseHeading", "heading 123");

        return createNodeFormProcessor(json, "type", "lysedl:sjaDataList").getString("persistedObject");
    }


    /**
     * Creates an item in lysedl:riskReducingMeasures with the user as responsible and the group as
     * the relevant-for target.
     */
    private String createRRM() throws JSONException {

        JSONObject rrmDatalist = getSpecificDataList(getDatalists(_site).getJSONArray("datalists"), "lysedl:riskReducingMeasures");
        Assert.assertNotNull(rrmDatalist);

        JSONObject json = new JSONObject();
        json.put("alf_destination", rrmDatalist.getString("nodeRef"));
        json.put("assoc_lyse_hseResponsibleUser_added", _user1NodeRef);
        json.put("assoc_lyse_rrmRelevantFor_added", _siteManagerGroupNodeRef);
        json.put("prop_lyse_hseDescription", "<p>description123</p>");
        json.put("prop_lyse_hseDueDate", "2016-10-11");
        json.put("prop_lyse_hseHeading", "heading 123");
        json.put("prop_lyse_rrmIdentifiedRisk", "yellow");
        json.put("prop_lyse_rrmRiskReducingMeasures", "Risk reducing measures123");

        return createNodeFormProcessor(json, "type", "lysedl:riskReducingMeasures").getString("persistedObject");
    }


    /**
     * Creates an item in lysedl:genericActionList with the group as relevant contract and the user
     * as responsible, and returns its node ref.
     */
    private String createAction() throws JSONException {
        JSONObject actionDatalist = getSpecificDataList(getDatalists(_site).getJSONArray("datalists"), "lysedl:genericActionList");
        Assert.assertNotNull(actionDatalist);

        JSONObject json = new JSONObject();
        json.put("alf_destination", actionDatalist.getString("nodeRef"));
        json.put("assoc_lyse_hseRelevantForContract_added", _siteManagerGroupNodeRef);
        json.put("assoc_lyse_hseResponsibleUser_added", _user1NodeRef);
        json.put("prop_lyse_hseDescription", "<p>description 123</p>");
        json.put("prop_lyse_hseDueDate", "2016-10-14");
        json.put("prop_lyse_hseHeading", "headin 123");

        return createNodeFormProcessor(json, "type", "lysedl:genericActionList").getString("persistedObject");
    }
}
