/*
 * Runs against a remote repository over HTTP: before each test it creates a private project site,
 * a fresh user and that user's SiteManager membership, and after each test it deletes them again.
 * The one test creates a commissioning package data-list item, then an MC package item linked to
 * it. It then asks the mc-packages-overview web script for the packages under that commissioning
 * package. The order is required, because the MC package needs the commissioning package's node
 * reference for its association.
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
public class GetMCPackagesOverviewFunctionalTest extends AbstractLyseRepoFunctionalTest {

	/**
	 * These static fields are reassigned by setup before every test; the timestamp suffixes give
	 * each run new site and user names.
	 */
	private static String _site;
	private static String _user1;
	private static String _user1NodeRef;
	private static String _siteManagerGroupNodeRef;
	private static String commissioningPackage;
	private static String mcPackages;

	/**
	 * Setup users and sites used in all tests.
	 * 
	 * @throws JSONException
	 */
	@Before
	public void setup() throws JSONException {

		// Global RestAssured defaults apply to every request in the test: responses are parsed as
		// JSON and basic credentials are sent preemptively. teardown clears them again.
		RestAssured.defaultParser = Parser.JSON;
		RestAssured.authentication = RestAssured.preemptive().basic("admin", "admin");

		// First create user
		_user1 = "testUser1" + System.currentTimeMillis();
		// First create site
		_site = "testsite_" + System.currentTimeMillis();

		// The data lists looked up later by item type are read from this site, so it has to exist
		// before any item is created.
		createSite("mcc-site", _site, SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT);
		getSite(_site);

		createUser(_user1, _user1, _user1, _user1, "test@user.com");

		// Both node references are asserted here, so a failed lookup stops the test during setup
		// instead of failing later with a less clear error.
		_user1NodeRef = getUserNodeRef(_user1);
		Assert.assertNotNull(_user1NodeRef);

		// The site's SiteManager group is used later as the contract association target of the MC
		// package.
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

		// Resetting the global RestAssured state keeps the parser and credentials set in setup
		// from carrying over into other test classes run in the same JVM.
		RestAssured.reset();

	}

	@Test
	public void getMCPackagesOverviewOk() throws JSONException {
		
		// The commissioning package is created first because its reference is both the MC
		// package's association target and the nodeRef query parameter.
		commissioningPackage = createCommissioningPackages();
		mcPackages = createMCPackages(commissioningPackage);

		Response response =
		// Setup expectations
		RestAssured.given()
		.baseUri(getBaseUri()).pathParam("nodeRef", commissioningPackage)
		.expect().statusCode(200)
		.expect().contentType(ContentType.JSON)
		// Send request
		.when()
		.get("/api/lyse/mc-packages-overview?nodeRef={nodeRef}&sort='mcpackage'&dir='desc'");
		// The expected values trace back to createMCPackages. The package name comes back prefixed
		// with "1 - ", FAT false is shown as "No", and a new package reports "New". Both ISO dates
		// come back as abbreviated month, day and year. Only index 0 is checked, so the created
		// package must sort first.
		JSONObject jsonObject = new JSONObject(response.asString());
		final JSONArray mcPackage = (JSONArray) jsonObject.get("mcPackages");
		Assert.assertNotNull(mcPackage);
		Assert.assertEquals("Area lol", mcPackage.getJSONObject(0).get("area"));
		Assert.assertEquals("1 - MC package 1234", mcPackage.getJSONObject(0).get("mcpackage"));
		Assert.assertEquals(mcPackages, mcPackage.getJSONObject(0).get("noderef"));
		Assert.assertEquals("New", mcPackage.getJSONObject(0).get("status"));
		Assert.assertEquals("No", mcPackage.getJSONObject(0).get("fat"));
		Assert.assertEquals("Oct 11, 2016", mcPackage.getJSONObject(0).get("mcplanned"));
		Assert.assertEquals("Oct 11, 2016", mcPackage.getJSONObject(0).get("mcforecast"));
	}
	
	/*
	 * 
	 * Helpers
	 */
	
	private String createMCPackages(final String commissioningNodeRef) throws JSONException {
		// Picks, among all data lists of the test site, the one whose item type is
		// lysedl:mccPackages; the assertion fails the test if no such list is found.
		final JSONObject mccPackagesDatalist = getSpecificDataList(getDatalists(_site).getJSONArray("datalists"), "lysedl:mccPackages");
        Assert.assertNotNull(mccPackagesDatalist);
        
        // Form field keys follow the form processor convention: alf_destination names the parent
        // list, prop_ keys set properties and assoc_..._added keys add association targets by node
        // reference.
        final JSONObject json = new JSONObject();
        json.put("alf_destination", mccPackagesDatalist.getString("nodeRef"));
        json.put("prop_lyse_mccPackagesMCPackage", "MC package 1234");
        json.put("prop_lyse_mccPackagesMCForecast", "2016-10-11");
        json.put("prop_lyse_mccPackagesMCPlanned", "2016-10-11");
        json.put("prop_lyse_mccPackagesFAT", "false");
        json.put("prop_lyse_mccPackagesArea", "Area lol");
        json.put("assoc_lyse_mccPackagesContract_added", _siteManagerGroupNodeRef);
        json.put("assoc_lyse_mccPackagesCommissioningPackage_added", commissioningNodeRef);
        
        // persistedObject is the new item's node reference, which the test later compares with the
        // overview's noderef field.
        JSONObject responseJson = createNodeFormProcessor(json, "type", "lysedl:mccPackages");
        return responseJson.getString("persistedObject");
	}
	
	private String createCommissioningPackages() throws JSONException {
		// Same pattern as createMCPackages, but for the commissioning package list; its returned
		// reference is the node the overview is queried by.
		final JSONObject mccCommissioningPackagesDatalist = getSpecificDataList(getDatalists(_site).getJSONArray("datalists"), "lysedl:mccCommissioningPackages");
        Assert.assertNotNull(mccCommissioningPackagesDatalist);
        
        final JSONObject json = new JSONObject();
        json.put("alf_destination", mccCommissioningPackagesDatalist.getString("nodeRef"));
        json.put("prop_lyse_mccCommissioningPackagesArea", "Area 54");
        json.put("prop_lyse_mccCommissioningPackagesTrialRun", "true");
        json.put("prop_lyse_mccCommissioningPackagesCommissioningPackage", "Commissioning package 123");
        
        JSONObject responseJson = createNodeFormProcessor(json, "type", "lysedl:mccCommissioningPackages");
        return responseJson.getString("persistedObject");
	}
	
	
	
}
