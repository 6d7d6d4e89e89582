/*
 * Functional test for the correspondence report web script. Setup creates a private project site
 * and a user, adds that user as SiteManager and adds admin to SiteCompanyRep. The test then fills
 * the site's correspondence datalist through the form processor, starting a workflow for some
 * items. It reads the report over HTTP and checks how many items it counts as overdue, then
 * deletes the workflows it started.
 */
package no.quanolia.alfresco.repo.ft;

import com.jayway.restassured.RestAssured;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.parsing.Parser;
import com.jayway.restassured.response.Response;

import junit.framework.TestCase;

import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class ReportCorrespondenceWebScriptFunctionalTest extends AbstractLyseRepoFunctionalTest {

	private static String site;
	private static String user;
	private static String userRef;
	private static NodeRef meetingsNodeRef;

	/**
	 * Runs before each test method
	 * 
	 * @throws JSONException
	 */
	@Before
	public void setup() throws JSONException {
		// This runs the base class setup before the RestAssured defaults below are set.
		super.setUp();
		RestAssured.defaultParser = Parser.JSON;
		RestAssured.authentication = RestAssured.preemptive().basic("admin", "admin");
		user = "testUser1" + System.currentTimeMillis();
		site = "testsite_" + System.currentTimeMillis();
		createSite("contractor-project", site, SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT);
		getSite(site);
		createUser(user, user, user, user, "test@user.com");

		userRef = getUserNodeRef(user);
		TestCase.assertNotNull(userRef);

		// This only asserts that the site's SiteManager group exists; the value is not used
		// afterwards.
		String _siteManagerGroupNodeRef = getGroupNodeRef(site, "SiteManager");
		TestCase.assertNotNull(_siteManagerGroupNodeRef);

		addSiteMembership(site, user, "SiteManager");
		// This admin membership is in the same SiteCompanyRep group that createCorrespondenceItem
		// sets as the responsible group.
		addSiteMembership(site, "admin", "SiteCompanyRep");
	}

	/**
	 * Creates one item in the site's lysedl:correspondenceItem datalist with the given due date.
	 * If startWorkflow is true it returns the id from startWorkflow; otherwise it returns null and
	 * the item stays without a workflow.
	 */
	private String createCorrespondenceItem(String dueDate, boolean startWorkflow) throws Exception {
		JSONObject correspondenceYo = getSpecificDataList(
				getDatalists(site).getJSONArray("datalists"), "lysedl:correspondenceItem");

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("alf_destination", correspondenceYo.get("nodeRef"));
		jsonObject.put("prop_lysedl_correspondenceTitle", "tets");
		jsonObject.put("prop_lysedl_correspondencePurpose", "action");
		jsonObject.put("prop_lysedl_correspondenceDate", "2017-03-09");
		// The due date is the only field that changes between calls; it decides whether an item
		// with a workflow counts as overdue.
		jsonObject.put("prop_lysedl_correspondenceDueDate", dueDate);
		jsonObject.put("assoc_lysedl_responsibleGroups_added",
				getGroupNodeRefByAuthorityName(site, "SiteCompanyRep"));

		JSONObject obj = createNodeFormProcessor(jsonObject, "lysedl:correspondenceItem");
		if (startWorkflow) {
			// The form processor reply names the new node in persistedObject, and that node is
			// what the workflow starts on.
			return startWorkflow(obj.getString("persistedObject"));
		}

		return null;
	}

	@After
	public void teardown() {
		deleteSite(site);
		deleteUser(user);
		RestAssured.reset();
	}

	@Test
	public void overdueCountTest() throws Exception {

		// This one does not have a running workflow, should thus not be counted.
		createCorrespondenceItem("2016-01-01", false);

		// And due date is in the past, should be counted.
		String workflowId1 = createCorrespondenceItem("2016-01-01", true);

		// But due date is in the future, should not be counted.
		String workflowId2 = createCorrespondenceItem("3000-01-01", true);
		
		// The test expects a 200 JSON reply whose results array holds the count in its first
		// entry, as a string.
		Response response = RestAssured.given().baseUri(getBaseUri())
				.pathParam("site", site).expect().statusCode(200).expect().contentType(ContentType.JSON).when().get("/lyse/report/correspondence/{site}");
		JSONObject json = new JSONObject(response.asString());
		// Only the overdue item with a running workflow is counted
		TestCase.assertEquals("1", ((JSONObject)((JSONArray)json.get("results")).get(0)).getString("count"));
		
		// Only the two items that got a workflow have one to delete; the first call returned null.
		deleteWorkflow(workflowId1);
		deleteWorkflow(workflowId2);
	}
}
