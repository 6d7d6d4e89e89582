/*
 * Base class for functional tests that drive a running repository over HTTP with RestAssured and
 * parse the JSON replies with org.json. Each helper builds its own request against getBaseUri()
 * and declares its expected status and content type. A mismatch fails the call at once through
 * RestAssured. Three lookups search for a group or user node through the slingshot FTS search and
 * retry it while the results array is empty. The other helpers create sites, upload documents,
 * post form data, and start or delete workflows. Site, datalist and node ids returned by one
 * helper are passed straight into the next.
 */
package no.quanolia.alfresco.repo.ft;

import com.jayway.restassured.RestAssured;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.response.Response;
import com.jayway.restassured.specification.RequestSpecification;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hamcrest.Matchers;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.redpill.alfresco.test.AbstractRepoFunctionalTest;

public abstract class AbstractLyseRepoFunctionalTest extends AbstractRepoFunctionalTest {
  
  private static final Logger LOG = Logger.getLogger(AbstractLyseRepoFunctionalTest.class);
  
  /**
   * Caps each search polling loop; with the 2000 ms sleep, one lookup waits about 50 × 2 s = 100 s
   * before giving up.
   */
  private static final int TIMEOUT_ITERATIONS = 50;
  
  /**
   * Matches the group by display name, so siteName "testsite_1" and name "SiteManager" search for
   * cm:authorityDisplayName:site_testsite_1_SiteManager. Unlike the other two lookups, this one
   * returns null after the last attempt instead of throwing.
   */
  protected String getGroupNodeRef(String siteName, String name) throws JSONException {
    RequestSpecification request = RestAssured.given().baseUri(getBaseUri()).and().contentType(ContentType.JSON.withCharset("UTF-8"));

    for (int i = 0; i < TIMEOUT_ITERATIONS; ++i) {
      // Each pass runs the search again; a non-200 status fails the call at once instead of
      // counting as an empty attempt.
      Response response = request.expect().statusCode(200).and().contentType(ContentType.JSON).when().get("/slingshot/node/search?q=cm:authorityDisplayName:site_" + siteName + "_" + name
              + "&lang=fts-alfresco&store=workspace://SpacesStore&maxResults=100");

      JSONArray results = new JSONObject(response.asString()).getJSONArray("results");

      if (results.length() > 0) {
        // When several nodes match, only the first result's nodeRef is returned.
        return results.getJSONObject(0).getString("nodeRef");
      }
      
      try {
        LOG.info("getGroupNodeRef attempt #" + i);
        
        Thread.sleep(2000);
      } catch (InterruptedException e) {
        // The interrupt flag is restored, so each later Thread.sleep throws at once and the
        // remaining attempts run back to back.
        Thread.currentThread().interrupt();
      }
    }

    return null;
  }
  
  public String startWorkflow(String itemRef) throws Exception {
    return startWorkflow(Collections.singletonList(itemRef));
  }
  
  /**
   * Sends {"firstUserTask":"default","nodes":[{"nodeRef":...},...]} with one entry per item, in
   * list order.
   */
  public String startWorkflow(List<String> nodes) throws Exception {
    JSONObject payload = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    for (String ref : nodes) {
      JSONObject node = new JSONObject();
      node.put("nodeRef", ref);
      jsonArray.put(node);
    }
    payload.put("firstUserTask", "default");
    payload.put("nodes", jsonArray);
    
    RequestSpecification request = RestAssured.given().baseUri(getBaseUri()).and().body(payload.toString()).contentType(ContentType.JSON);
    Response response = request.expect().statusCode(200).expect().contentType(ContentType.JSON).when().post("/lyse/api/start-workflow");
    
    JSONObject json = new JSONObject(response.asString());
    // Only the first entry of data.workflows is read; if that array is empty, getJSONObject(0)
    // throws JSONException.
    JSONArray workflows = (JSONArray) ((JSONObject) json.get("data")).get("workflows");
    JSONObject workflowId = workflows.getJSONObject(0);
    return workflowId.get("workflowId").toString();
  }
  
  /**
   * Matches the exact authority name in quotes, so siteName "s1" and name "SiteManager" search for
   * 'GROUP_site_s1_SiteManager'. After 50 empty attempts it throws rather than returning null.
   */
  protected String getGroupNodeRefByAuthorityName(String siteName, String name) throws JSONException {
    RequestSpecification request = RestAssured.given().baseUri(getBaseUri()).and().contentType(ContentType.JSON.withCharset("UTF-8"));

    for (int i = 0; i < TIMEOUT_ITERATIONS; ++i) {
      Response response = request.expect().statusCode(200).and().contentType(ContentType.JSON).when()
              .get("/slingshot/node/search?q=cm:authorityName:'GROUP_site_" + siteName + "_" 
                      + name + "'&lang=fts-alfresco&store=workspace://SpacesStore&maxResults=100");

      JSONArray results = new JSONObject(response.asString()).getJSONArray("results");

      if (results.length() > 0) {
        return results.getJSONObject(0).getString("nodeRef");
      }

      try {
        LOG.info("getGroupNodeRef attempt #" + i);
        Thread.sleep(2000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }

    throw new RuntimeException(String.format("Could not find group in site %s with name %s", siteName, name));
  }

  /**
   * Polls the search on cm:userName and throws AlfrescoRuntimeException once all attempts find
   * nothing.
   */
  protected String getUserNodeRef(String userName) throws JSONException {
    RequestSpecification request = RestAssured.given().baseUri(getBaseUri()).and().contentType(ContentType.JSON.withCharset("UTF-8"));

    for (int i = 0; i < TIMEOUT_ITERATIONS; ++i) {
      Response response = request.expect().statusCode(200).and().contentType(ContentType.JSON).when().get("/slingshot/node/search?q=cm:userName:" + userName
              + "&lang=fts-alfresco&store=workspace://SpacesStore&maxResults=100");

      JSONArray results = new JSONObject(response.asString()).getJSONArray("results");

      if (results.length() > 0) {
        return results.getJSONObject(0).getString("nodeRef");
      }
      
      try {
        LOG.info("getUserNodeRef attempt #" + i);
        
        Thread.sleep(2000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }

    throw new AlfrescoRuntimeException("Could not get user " + userName);
  }
  
  /**
   * Returns the whole reply; callers read its "datalists" array, for example through
   * getSpecificDataList.
   */
  protected JSONObject getDatalists(String site) throws JSONException {
    RequestSpecification request = RestAssured.given().baseUri(getBaseUri()).and().pathParameter("shortName", site).and().contentType(ContentType.JSON.withCharset("UTF-8"));
    Response response = request.expect().statusCode(200).and().contentType(ContentType.JSON).when().get("/slingshot/datalists/lists/site/{shortName}/dataLists");
    
    return new JSONObject(response.asString());
  }

  /**
   * The 200 expectation makes this a check that the site exists; the parsed body is returned as
   * well.
   */
  protected JSONObject getSite(String site) throws JSONException {
    RequestSpecification request = RestAssured.given().baseUri(getBaseUri()).and().pathParameter("shortName", site).and().contentType(ContentType.JSON.withCharset("UTF-8"));
    Response response = request.expect().statusCode(200).and().contentType(ContentType.JSON).when().get("/api/sites/{shortName}");
    
    return new JSONObject(response.asString());
  }

  /**
   * Posts to /api/<itemKind>/<itemId>/formprocessor and checks only the 200 status, not the
   * content type.
   */
  protected JSONObject createNodeFormProcessor(JSONObject json, String itemKind, String itemId) throws JSONException {
    RequestSpecification request = RestAssured.given().baseUri(getBaseUri()).and().request().body(json.toString()).and()
            .contentType(ContentType.JSON.withCharset("UTF-8"));
    Response response = request.expect().statusCode(200).when().post("/api" + "/" + itemKind + "/" + itemId + "/" + "formprocessor");

    return new JSONObject(response.asString());
  }

  protected JSONObject createNodeFormProcessor(JSONObject json, String itemId) throws JSONException {
    return createNodeFormProcessor(json, "type", itemId);
  }

  /**
   * Takes the bare node id, not a full nodeRef string, because the store is fixed in the path. A
   * body that is not valid JSON is rethrown unchecked.
   */
  protected JSONObject deleteNode(String nodeRefId) {
    RequestSpecification request = RestAssured.given().baseUri(getBaseUri()).pathParam("id", nodeRefId).contentType(ContentType.JSON.withCharset("UTF-8"));
    Response response = request.expect().statusCode(200).and().contentType(ContentType.JSON).when().delete("/api/node/workspace/SpacesStore/{id}");

    try {
      return new JSONObject(response.body().asString());
    } catch (JSONException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * The file is read from the classpath by name and uploaded into the site's documentLibrary under
   * newfilename.
   */
  protected String uploadDocument(String filename, String newfilename, String site, String folder, String contentType) {
    InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(filename);

    RequestSpecification request = RestAssured.given().baseUri(getBaseUri()).and().multiPart("filedata", filename, inputStream).and().formParam("filename", newfilename).and()
            .formParam("siteid", site).and().formParam("containerid", "documentLibrary").and().contentType("multipart/form-data");

    // The upload directory and content type are sent only when non-blank, so null or whitespace
    // leaves them out of the form.
    if (StringUtils.isNotBlank(folder)) {
      request.formParam("uploaddirectory", folder);
    }

    if (StringUtils.isNotBlank(contentType)) {
      request.formParam("contenttype", contentType);
    }

    Response response = request.expect().statusCode(200).and().contentType(ContentType.JSON).when().post("/api/upload");

    if (LOG.isDebugEnabled()) {
      response.prettyPrint();
    }

    // Reads the new node's reference from the nodeRef field of the JSON reply.
    return response.path("nodeRef");
  }

  /**
   * Posts to the project endpoint rather than the plain site API. Besides status and content type,
   * the reply's shortName must equal siteName.
   */
  protected JSONObject createSite(final String preset, final String siteName, final SiteVisibility siteVisibility, final QName siteType) throws JSONException {
    JSONObject json = new JSONObject();
    json.put("visibility", siteVisibility.toString());
    json.put("description", "This is a description");
    json.put("title", "FTDemoSite");
    json.put("type", siteType);
    json.put("shortName", siteName);
    json.put("sitePreset", preset);

    RequestSpecification request = RestAssured.given().baseUri(getBaseUri()).and().body(json.toString()).and().contentType(ContentType.JSON.withCharset("UTF-8"));

    Response response = request.expect().contentType(ContentType.JSON).and().statusCode(200).and().body("shortName", Matchers.equalTo(siteName)).when().post("/lyse/project");

    return new JSONObject(response.body().asString());
  }

  /**
   * Scans the entries in order and returns the first whose itemType equals the argument, or null
   * when none match. An entry without itemType makes getString throw.
   */
  protected JSONObject getSpecificDataList(final JSONArray datalists, final String itemType) throws JSONException {
    for (int i = 0; i < datalists.length(); ++i) {
      JSONObject datalist = datalists.getJSONObject(i);
      String currentType = datalist.getString("itemType");

      if (itemType.equals(currentType)) {
        return datalist;
      }
    }

    return null;
  }
  
  /**
   * Success or failure shows only through the 200 and JSON expectations; nothing from the reply is
   * returned.
   */
  protected void deleteWorkflow(String workflowId) {
    RequestSpecification request = RestAssured.given().baseUri(getBaseUri()).pathParam("workflowId", workflowId).contentType(ContentType.JSON.withCharset("UTF-8"));
    Response response = request.expect().statusCode(200).and().contentType(ContentType.JSON).when().delete("/api/lyse/delete-workflow/{workflowId}");
  }
  
}
