/*
 * Tests the noderef-from-workflowid web script, with the same per-test site and user setup as the
 * sibling tests but using an HSE project site. A request without a workflow id must still return
 * 200 with a nodeRef value containing "null". An unknown id must return 404. The last test creates
 * an SJA data-list item and starts a workflow on it through the start-workflow endpoint. It then
 * polls until the workflow id resolves back to that item, and deletes the workflow before its
 * final assertion.
 */
package no.quanolia.alfresco.repo.ft;

import com.jayway.restassured.RestAssured;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.parsing.Parser;
import com.jayway.restassured.response.Response;
import com.jayway.restassured.specification.RequestSpecification;

import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.apache.log4j.Logger;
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
public class GetNodeRefFromWorkflowIdFunctionalTest extends AbstractLyseRepoFunctionalTest {

	/**
	 * Used only to log each failed polling attempt.
	 */
	private static final Logger LOG = Logger.getLogger(GetNodeRefFromWorkflowIdFunctionalTest.class);

	private static String _site;
	private static String _user1;
	private static String _user1NodeRef;
	private static String _siteManagerGroupNodeRef;

	/**
	 * Setup users and sites used in all tests.
	 * 
	 * @throws JSONException
	 */
	@Before
	public void setup() throws JSONException {

		RestAssured.defaultParser = Parser.JSON;
		RestAssured.authentication = RestAssured.preemptive().basic("admin", "admin");

		// First create user
		_user1 = "testUser1" + System.currentTimeMillis();
		// First create site
		_site = "testsite_" + System.currentTimeMillis();

		createSite("hse-site", _site, SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT);
		getSite(_site);

		// The email value also gets a timestamp suffix here, so it differs on each run.
		createUser(_user1, _user1, _user1, _user1, "test@user.com" + System.currentTimeMillis());

		_user1NodeRef = getUserNodeRef(_user1);
		Assert.assertNotNull(_user1NodeRef);

		_siteManagerGroupNodeRef = getGroupNodeRef(_site, "SiteManager");
		Assert.assertNotNull(_siteManagerGroupNodeRef);

		addSiteMembership(_site, _user1, "SiteManager");

	}

	/**
	 * Cleanup sites and users created in test.
	 */
	@After
	public void teardown() {

		deleteSite(_site);
		deleteUser(_user1);

		RestAssured.reset();

	}

	@Test
	public void getNodeRefFromWorkflowIdNull() throws JSONException {
		
		Response response =
		// Setup expectations
		RestAssured.given()
		.baseUri(getBaseUri())
		.expect().statusCode(200)
		.expect().contentType(ContentType.JSON)
		// Send request
		.when()
		.get("/api/lyse/noderef-from-workflowid/");
		JSONObject jsonObject = new JSONObject(response.asString());
		// The check uses contains rather than equals, so it passes when the value is a JSON null,
		// which prints as "null".
		Assert.assertTrue(jsonObject.get("nodeRef").toString().contains("null"));
	}
	
	/**
	 * "blabla" matches no workflow; the test expects a 404 status that still has a JSON content
	 * type.
	 */
	@Test
	public void getNodeRefFromWorkflowId500() throws JSONException {
		
		// Setup expectations
		RestAssured.given()
		.baseUri(getBaseUri()).pathParam("workflowId", "blabla")
		.expect().statusCode(404)
		.expect().contentType(ContentType.JSON)
		// Send request
		.when()
		.get("/api/lyse/noderef-from-workflowid/{workflowId}");

	}

	@Test
	public void getNodeRefFromWorkflowOK() throws JSONException {
		
		String sjaNodeRef = createSja();
		
		// Builds the start-workflow body, e.g.
		// {"firstUserTask":"default","nodes":[{"nodeRef":"<SJA item ref>"}]}, with one node: the
		// item just created.
		JSONObject json = new JSONObject();
		JSONObject nodes = new JSONObject();
		nodes.put("nodeRef", sjaNodeRef);
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(nodes);
		json.put("firstUserTask", "default");
		json.put("nodes", jsonArray);

		// The request is built without expectations so they can be attached just before the POST;
		// the body is declared as UTF-8 JSON.
		RequestSpecification request = RestAssured
		.given()
		.baseUri(getBaseUri())
		.and()
		.request()
		.body(json.toString())
		.and()
		.contentType(ContentType.JSON.withCharset("UTF-8"));
		
		Response response =
		request
		.expect().statusCode(200)
		.when()
		.post("/lyse/api/start-workflow");
		JSONObject jsonResult = new JSONObject(response.asString());
		// Reads data.workflows[0].workflowId; only the first workflow in the response is used,
		// matching the single node that was sent.
		final String workflowId = ((JSONArray) ((JSONObject) jsonResult.get("data")).get("workflows")).getJSONObject(0).get("workflowId").toString();
		
		// The workflow package may not be resolvable right away, so poll a number of times
		boolean found = false;
		// Makes up to 25 attempts and pauses 2 seconds after each failure, so it waits about 50
		// seconds at most. An AssertionError from the status or content-type expectation or from
		// the contains check means "not resolved yet". Any other exception ends the test.
		for (int i = 0; i < 25; i++) {
			try {
				response =
				// Setup expectations
				RestAssured.given()
				.baseUri(getBaseUri()).pathParam("workflowId", workflowId)
				.expect().statusCode(200)
				.expect().contentType(ContentType.JSON)
				// Send request
				.when()
				.get("/api/lyse/noderef-from-workflowid/{workflowId}");
				json = new JSONObject(response.asString());
				Assert.assertTrue(json.get("nodeRef").toString().contains(sjaNodeRef));
				found = true;
				break;
			} catch (final AssertionError e) {
				try {
					LOG.info("getNodeRefFromWorkflowOK attempt #" + i);
					Thread.sleep(2000);
				} catch (final InterruptedException ie) {
					// Restores the interrupt flag instead of swallowing it; the loop then goes on
					// to the next attempt.
					Thread.currentThread().interrupt();
				}
			}
		}

		// The workflow is deleted before the assertion, so a lookup that never succeeded still
		// removes it.
		deleteWorkflow(workflowId);
		Assert.assertTrue("Expected nodeRef not returned for workflow " + workflowId, found);
		
	}
	
	private String createSja() throws JSONException {
		// The SJA item gets the test user as responsible person and the SiteManager group as
		// contractor, which is why setup looks up both references.
		final JSONObject sjaDatalist = getSpecificDataList(getDatalists(_site).getJSONArray("datalists"), "lysedl:sjaDataList");
        Assert.assertNotNull(sjaDatalist);
        
        final JSONObject json = new JSONObject();
        json.put("alf_destination", sjaDatalist.getString("nodeRef"));
		json.put("assoc_lyse_hseResponsibleUser_added", _user1NodeRef);
		json.put("assoc_lyse_sjaContractor_added", _siteManagerGroupNodeRef);
		json.put("prop_lyse_hseDescription", "<p>description</p>");
		json.put("prop_lyse_hseDueDate", "2016-10-11");
		json.put("prop_lyse_hseHeading", "heading 123");
        
        JSONObject responseJson = createNodeFormProcessor(json, "type", "lysedl:sjaDataList");
        return responseJson.getString("persistedObject");
	}
	
}
