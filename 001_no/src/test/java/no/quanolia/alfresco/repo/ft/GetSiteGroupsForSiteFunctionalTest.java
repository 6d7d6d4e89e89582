/*
 * Tests the people/groups-in-site web script, using one private HSE project site and a user who is
 * added to it as SiteManager. The test turns the site's node value into a workspace store
 * reference and asks for that user's groups in the site. It expects both the contractor group list
 * and the company group list to be empty, since the user was only given the site manager role.
 */
package no.quanolia.alfresco.repo.ft;

import com.jayway.restassured.RestAssured;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.parsing.Parser;
import com.jayway.restassured.response.Response;

import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class GetSiteGroupsForSiteFunctionalTest extends AbstractLyseRepoFunctionalTest {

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

		createUser(_user1, _user1, _user1, _user1, "test@user.com");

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
	public void getSiteGroupsForSiteOkButStillNotOk() throws JSONException {
		
		JSONObject obj = getSite(_site);
		String siteNodeRef = obj.get("node").toString();
		siteNodeRef = "workspace://SpacesStore/" + siteNodeRef.substring(siteNodeRef.lastIndexOf("/") + 1, siteNodeRef.length());
		
		Response response =
		// Setup expectations
		RestAssured.given()
		.baseUri(getBaseUri()).pathParam("nodeRef", siteNodeRef).pathParam("userName", _user1)
		.expect().statusCode(200)
		.expect().contentType(ContentType.JSON)
		// Send request
		.when()
		.get("/api/lyse/people/groups-in-site?nodeRef={nodeRef}&userName={userName}");
		JSONObject jsonObject = new JSONObject(response.asString());
		// Compares the string form of the arrays, so an empty JSON array must print as "[]"; any
		// group entry would make the test fail.
		Assert.assertEquals(jsonObject.get("contractorGroups").toString(), "[]");
		Assert.assertEquals(jsonObject.get("companyGroups").toString(), "[]");
	}

}
