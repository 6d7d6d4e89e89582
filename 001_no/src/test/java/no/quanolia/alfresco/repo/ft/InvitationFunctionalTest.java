/*
 * Functional test for the site-invitation REST endpoint, which it calls over HTTP through
 * RestAssured with preemptive basic admin credentials. Before each test it creates a fresh private
 * project site and a fresh user, and after each test it deletes both. Each test posts a JSON
 * nominated-invitation body to /api/sites/{site}/invitations and checks the status code, and for
 * the error cases also the message text in the JSON reply. The static fields are reassigned in
 * every setup, so they only carry state from setup to the test and teardown of the same run.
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
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.extensions.webscripts.GUID;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class InvitationFunctionalTest extends AbstractLyseRepoFunctionalTest {
	
	private static String site;
	private static String user1;
	private static String user1NodeRef;

	
	/**
	 * Runs before each test method
	 * 
	 * @throws JSONException
	 */
	@Before
	public void setup() throws JSONException {
		RestAssured.defaultParser = Parser.JSON;
		RestAssured.authentication = RestAssured.preemptive().basic("admin", "admin");
		// The millisecond suffix gives every run new user and site names, so leftovers from an
		// earlier run cannot clash with them.
		user1 = "testUser1" + System.currentTimeMillis();
		site = "testsite_" + System.currentTimeMillis();
		createSite("contractor-project", site, SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT);
		getSite(site);
		// The email given here is the one reused as the invitee address in the two error-case
		// tests.
		createUser(user1, user1, user1, user1,"test@user.com");
	
		user1NodeRef = getUserNodeRef(user1);
		Assert.assertNotNull(user1NodeRef);		
	}

	@After
	public void teardown() {
		deleteSite(site);
		deleteUser(user1);
		// RestAssured keeps the parser and authentication in static defaults, so resetting stops
		// them from leaking into later test classes in the same JVM.
		RestAssured.reset();
	}
	
	@Test
	public void testInvite() throws JSONException {
		// A GUID-based address is very unlikely to match any existing person, so the server sees a
		// brand-new invitee.
		String randomEmail = GUID.generate() + "@invitees.example";
		
		JSONObject json = new JSONObject();
		json.put("acceptURL", "page/accept-invite");
		json.put("invitationType", "NOMINATED");
		json.put("inviteeEmail", randomEmail);
		json.put("inviteeFirstName", "Kalle");
		json.put("inviteeLastName", "Anka");
		json.put("inviteeUserName", "");
		json.put("inviteeRoleName", "SiteCompanyRep");
		json.put("rejectURL", "page/reject-invite");
		json.put("serverPath", "http://localhost:%s/alfresco/service");

		RequestSpecification request = RestAssured.given().baseUri(getBaseUri()).and().request().body(json.toString()).and()
				.contentType(ContentType.JSON.withCharset("UTF-8"));
		// expect().statusCode(201) makes RestAssured fail the call itself on any other status, so
		// the assertion below only restates that check.
		Response response = request.expect().statusCode(201).when().post("/api/sites/" + site + "/invitations");
		Assert.assertTrue(response.getStatusCode() == 201);	
	}
	/**
	 * This test is skipped by JUnit. When enabled, it expects 400 because the invitee email
	 * matches the one user1 got in setup.
	 */
	@Ignore
	@Test
	public void testInviteEmailExists() throws JSONException {
		
		JSONObject json = new JSONObject();
		json.put("acceptURL", "page/accept-invite");
		json.put("invitationType", "NOMINATED");
		json.put("inviteeEmail", "test@user.com");
		json.put("inviteeFirstName", "Kalle");
		json.put("inviteeLastName", "Anka");
		json.put("inviteeUserName", "");
		json.put("inviteeRoleName", "SiteCompanyBase");
		json.put("rejectURL", "page/reject-invite");
		json.put("serverPath", "http://localhost:%s/alfresco/service");

		RequestSpecification request = RestAssured.given().baseUri(getBaseUri()).and().request().body(json.toString()).and()
				.contentType(ContentType.JSON.withCharset("UTF-8"));
		// There is no expect() here, so an error status does not throw and can be asserted on the
		// next lines.
		Response response = request.when().post("/api/sites/" + site + "/invitations");
		
		Assert.assertTrue(response.getStatusCode() == 400);	
		JSONObject jsonResponse = new JSONObject(response.asString());
		Assert.assertTrue(jsonResponse.get("message").toString().contains("Try inviting an existing user instead"));
	}	
	
	@Ignore
	@Test
	public void testInviteUserAlreadySiteMember() throws JSONException {
		// user1 joins the site first, so an invitation carrying user1's names and email reaches
		// the already-a-member case.
		addSiteMembership(site, user1, "SiteManager");
		
		JSONObject json = new JSONObject();
		json.put("acceptURL", "page/accept-invite");
		json.put("invitationType", "NOMINATED");
		json.put("inviteeEmail", "test@user.com");
		json.put("inviteeFirstName", user1);
		json.put("inviteeLastName", user1);
		json.put("inviteeUserName", "");
		json.put("inviteeRoleName", "SiteCompanyRep");
		json.put("rejectURL", "page/reject-invite");
		json.put("serverPath", "http://localhost:%s/alfresco/service");

		RequestSpecification request = RestAssured.given().baseUri(getBaseUri()).and().request().body(json.toString()).and()
				.contentType(ContentType.JSON.withCharset("UTF-8"));
		Response response = request.when().post("/api/sites/" + site + "/invitations");
		// getStatusCode returns an int, which widens to long, so assertEquals(long, long) compares
		// the two numbers directly.
		Assert.assertEquals(409L, response.getStatusCode());	
		JSONObject jsonResponse = new JSONObject(response.asString());
		Assert.assertTrue(jsonResponse.get("message").toString().contains("and cannot be invited again"));	
		
		Assert.assertEquals(409L, response.getStatusCode());
	}
	
}
