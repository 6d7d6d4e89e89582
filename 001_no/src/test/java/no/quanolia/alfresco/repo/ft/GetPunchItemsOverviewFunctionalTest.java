/*
 * Tests the punch-items-overview web script using two private project sites per test: one holding
 * an MC package list and a contractor project site holding a punch list. The test creates an MC
 * package in the first site and then a punch item in the second site that is associated with it.
 * It queries the overview by the MC package's node reference, so the result must include the punch
 * item from the other site. Teardown removes both sites and the user.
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
public class GetPunchItemsOverviewFunctionalTest extends AbstractLyseRepoFunctionalTest {

	private static String _site;
	private static String _site2;
	private static String _user1;
	private static String _user1NodeRef;
	private static String _siteManagerGroupNodeRef;
	private static String punchItem;
	private static String mcPackages;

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
		// Both names may share the same millisecond suffix; the different prefixes still keep the
		// two site names apart.
		_site2 = "testsite2_" + System.currentTimeMillis();

		createSite("mcc-site", _site, SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT);
		// Only this second site supplies the punch list; the MC package list comes from the first
		// site.
		createSite("contractor-project", _site2, SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT);
		getSite(_site);
		getSite(_site2);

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

		// Sites are deleted in the reverse order of their creation, followed by the user.
		deleteSite(_site2);
		deleteSite(_site);
		deleteUser(_user1);

		RestAssured.reset();

	}

	@Test
	public void getMCPackagesOverviewOk() throws JSONException {

		// The MC package must exist first because the punch item's association needs its
		// reference; the overview is then queried by the MC package, not by the punch item.
		mcPackages = createMCPackages();
		punchItem = createPunchItem(mcPackages);

		Response response =
		// Setup expectations
		RestAssured.given()
		.baseUri(getBaseUri()).pathParam("nodeRef", mcPackages)
		.expect().statusCode(200)
		.expect().contentType(ContentType.JSON)
		// Send request
		.when()
		.get("/api/lyse/punch-items-overview?nodeRef={nodeRef}&sort='punchItem'&dir='desc'");
		// The expected values trace back to createPunchItem. The description comes back prefixed
		// with "1 - ", and a new item reports "Draft". Category and type are returned unchanged,
		// and the ISO due date is reformatted as abbreviated month, day and year. The length check
		// makes sure index 0 exists before the fields are read.
		JSONObject jsonObject = new JSONObject(response.asString());
		final JSONArray punchItemz = (JSONArray) jsonObject.get("punchItems");
		Assert.assertNotNull(punchItemz);
		Assert.assertTrue(punchItemz.length() > 0);
		Assert.assertEquals("1 - Description123", punchItemz.getJSONObject(0).get("punchItem"));
		Assert.assertEquals(punchItem, punchItemz.getJSONObject(0).get("noderef"));
		Assert.assertEquals("Draft", punchItemz.getJSONObject(0).get("status"));
		Assert.assertEquals("PB", punchItemz.getJSONObject(0).get("punchCategory"));
		Assert.assertEquals("Apr 6, 2017", punchItemz.getJSONObject(0).get("duedate"));
		Assert.assertEquals("Punch item", punchItemz.getJSONObject(0).get("punchType"));
	}

	/*
	 * 
	 * Helpers
	 */
	
	private String createMCPackages() throws JSONException {
		// Unlike the commissioning package test, this MC package gets only the contract
		// association; no commissioning package is linked.
		final JSONObject mccPackagesDatalist = getSpecificDataList(getDatalists(_site).getJSONArray("datalists"), "lysedl:mccPackages");
        Assert.assertNotNull(mccPackagesDatalist);
        
        final JSONObject json = new JSONObject();
        json.put("alf_destination", mccPackagesDatalist.getString("nodeRef"));
        json.put("prop_lyse_mccPackagesMCPackage", "MC package 1234");
        json.put("prop_lyse_mccPackagesMCForecast", "2016-10-11");
        json.put("prop_lyse_mccPackagesMCPlanned", "2016-10-11");
        json.put("prop_lyse_mccPackagesFAT", "false");
        json.put("prop_lyse_mccPackagesArea", "Area lol");
        json.put("assoc_lyse_mccPackagesContract_added", _siteManagerGroupNodeRef);
        
        JSONObject responseJson = createNodeFormProcessor(json, "type", "lysedl:mccPackages");
        return responseJson.getString("persistedObject");
	}
	
	private String createPunchItem(final String mcPackageNodeRef) throws JSONException {
		// The punch list is taken from the second site, so the item's association to the MC
		// package crosses sites.
		final JSONObject punchDatalist = getSpecificDataList(getDatalists(_site2).getJSONArray("datalists"), "lysedl:punchList");
        Assert.assertNotNull(punchDatalist);
        
        final JSONObject json = new JSONObject();
        json.put("alf_destination", punchDatalist.getString("nodeRef"));
        json.put("assoc_lyse_punchMCPackage_added", mcPackageNodeRef);
        json.put("prop_lyse_punchCategory", "PB");
        json.put("prop_lyse_punchDescription", "Description123");
        json.put("prop_lyse_punchDueDate", "2017-04-06");
        json.put("prop_lyse_punchType", "Punch item");
        
        JSONObject responseJson = createNodeFormProcessor(json, "type", "lysedl:punchList");
        return responseJson.getString("persistedObject");
	}

}
