/*
 * Functional tests for the bulk-import endpoint, run against a remote repository. Before each test
 * a fresh private project site and user are created with timestamped names; the user's and the
 * SiteManager group's nodes are looked up, and the user is added as SiteManager. After each test
 * the site and user are deleted. Each test posts to lyse/api/bulk-import with one combination of
 * query parameters and multipart file, and checks the status and a fragment of the JSON "message".
 * Only validateOK expects success: a one-sheet .xlsx whose top row is frozen as a header pane.
 */
package no.quanolia.alfresco.repo.ft;

import com.jayway.restassured.RestAssured;
import com.jayway.restassured.http.ContentType;
import com.jayway.restassured.parsing.Parser;
import com.jayway.restassured.response.Response;
import com.jayway.restassured.specification.ResponseSpecification;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import no.quanolia.alfresco.repo.it.InitClassHelper;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class BulkImportPostFunctionalTest extends AbstractLyseRepoFunctionalTest {

  private static String _site;
  private static String _user1;
  private static String _user1NodeRef;
  private static String _siteManagerGroupNodeRef;
  private static final InitClassHelper initClassHelper = new InitClassHelper(BulkImportPostFunctionalTest.class);

  @Before
  public void setup() throws JSONException {
    RestAssured.defaultParser = Parser.JSON;
    // Preemptive basic auth sends the credentials with every request; reset() in teardown clears
    // it.
    RestAssured.authentication = RestAssured.preemptive().basic("admin", "admin");
    
    // The millisecond suffix keeps the user name distinct from earlier runs whose cleanup did not
    // finish.
    _user1 = "testUser1" + System.currentTimeMillis();

    // Create a site to start all your work in.
    _site = "testsite_" + System.currentTimeMillis();
    createSite("mcc-site", _site, SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT);

    // Fails setup early if site creation did not leave a readable site.
    getSite(_site); // make sure site exists.

    // create users and add site membership
    createUser(_user1, _user1, _user1, _user1, "test@user.com");
    // The user's node is kept because typeFromNodeRefNotFound uses it as a nodeRef that is not a
    // datalist.
    _user1NodeRef = getUserNodeRef(_user1);
    Assert.assertNotNull(_user1NodeRef);

    // Only the existence of the group is asserted; the ref is not used by any test.
    _siteManagerGroupNodeRef = getGroupNodeRef(_site, "SiteManager");
    Assert.assertNotNull(_siteManagerGroupNodeRef);

    // Membership is added after both lookups, so the user node and the group exist before they are
    // linked.
    addSiteMembership(_site, _user1, "SiteManager");
  }

  @After
  public void teardown() {
    // Runs after failed tests too, so the per-test site and user do not pile up on the server.
    deleteSite(_site);
    deleteUser(_user1);
    RestAssured.reset();
  }
  
  /**
   * JUnit creates and deletes this folder for each test; the .xlsx fixtures are written into it.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  
  @Test
  public void missingValidateQueryParam() throws JSONException {
    // Sends nodeRef without validate, so the missing-validate check is what triggers the 400.
    String fakeNodeRef = new NodeRef("workspace://SpacesStore/5bb7a7b1-aac9-4a8c-acd7-1337").toString();
    ResponseSpecification request = RestAssured.given().baseUri(getBaseUri()).expect().statusCode(400).expect().contentType(ContentType.JSON);
    
    Response response = request.when().post("lyse/api/bulk-import?nodeRef=" + fakeNodeRef);
    
    JSONObject json = new JSONObject(response.asString());
    
    Assert.assertTrue(((json.get("message").toString()).contains("Missing validate query parameter")));
  }
  
  @Test
  public void missingNodeRefParameter() throws JSONException {
    ResponseSpecification request = RestAssured.given().baseUri(getBaseUri()).expect().statusCode(400).expect().contentType(ContentType.JSON);
    
    // The reverse of the previous test: validate is present and nodeRef is absent.
    Response response = request.when().post("lyse/api/bulk-import?validate=true");
    
    JSONObject json = new JSONObject(response.asString());
    
    Assert.assertTrue(((json.get("message").toString()).contains("Missing nodeRef query parameter")));
  }
  
  @Test
  public void nodeRefParameterDoesNotExist() throws JSONException {
    // A well-formed reference the test expects not to exist; the message must echo it verbatim.
    String fakeNodeRef = new NodeRef("workspace://SpacesStore/5bb7a7b1-aac9-4a8c-acd7-1337").toString();
    ResponseSpecification request = RestAssured.given().baseUri(getBaseUri()).expect().statusCode(400).expect().contentType(ContentType.JSON);
    
    Response response = request.when().post("lyse/api/bulk-import?validate=true&nodeRef=" + fakeNodeRef);
    
    JSONObject json = new JSONObject(response.asString());
    
    Assert.assertTrue(((json.get("message").toString()).contains("Noderef: " + fakeNodeRef + " does not exist")));
  }
  
  @Test
  public void typeFromQueryParamUnresolved() throws JSONException {
    String type = "notareal:type";
    // The test relies on the freshly created site already holding a datalist of item type
    // lysedl:mccPackages.
    JSONObject mccPackagesDatalist = getSpecificDataList(getDatalists(_site).getJSONArray("datalists"), "lysedl:mccPackages");
    Assert.assertNotNull(mccPackagesDatalist);
    String dlNodeRef = new NodeRef(mccPackagesDatalist.getString("nodeRef")).toString();
    
    ResponseSpecification request = RestAssured.given().baseUri(getBaseUri()).expect().statusCode(400).expect().contentType(ContentType.JSON);
    
    // The nodeRef is valid, so only the unresolvable type parameter should cause the 400.
    Response response = request.when().post("lyse/api/bulk-import?validate=true&nodeRef=" + dlNodeRef + "&type=" + type);
    
    JSONObject json = new JSONObject(response.asString());
    
    Assert.assertTrue(((json.get("message").toString()).contains("Type: " + type + " could not be resolved to a type")));
  }
  
  @Test
  public void typeFromNodeRefNotFound() throws JSONException {
    // A user node has no dataListItemType, and no type parameter is sent, so the type cannot be
    // found either way.
    String dlNodeRef = _user1NodeRef;
    
    ResponseSpecification request = RestAssured.given().baseUri(getBaseUri()).expect().statusCode(400).expect().contentType(ContentType.JSON);
    
    Response response = request.when().post("lyse/api/bulk-import?validate=true&nodeRef=" + dlNodeRef);
    
    JSONObject json = new JSONObject(response.asString());
    
    Assert.assertTrue(((json.get("message").toString()).contains("Missing type from query parameter or type from nodeRef (dataListItemType) could not be found")));
  }
  
  @Test
  public void missingFile() throws JSONException {
    JSONObject mccPackagesDatalist = getSpecificDataList(getDatalists(_site).getJSONArray("datalists"), "lysedl:mccPackages");
    Assert.assertNotNull(mccPackagesDatalist);
    String dlNodeRef = new NodeRef(mccPackagesDatalist.getString("nodeRef")).toString();
    
    ResponseSpecification request = RestAssured.given().baseUri(getBaseUri()).expect().statusCode(400).expect().contentType(ContentType.JSON);
    
    // The nodeRef and type are valid and no multipart body is sent, so the missing file is the
    // reported fault.
    Response response = request.when().post("lyse/api/bulk-import?validate=true&nodeRef=" + dlNodeRef);
    
    JSONObject json = new JSONObject(response.asString());
    
    Assert.assertTrue(((json.get("message").toString()).contains("The file uploaded is missing or not correct")));
  }
  
  @Test
  public void failingToProcessFile() throws JSONException, IOException {
    JSONObject mccPackagesDatalist = getSpecificDataList(getDatalists(_site).getJSONArray("datalists"), "lysedl:mccPackages");
    Assert.assertNotNull(mccPackagesDatalist);
    String dlNodeRef = new NodeRef(mccPackagesDatalist.getString("nodeRef")).toString();

    // The "file" part carries the short text "lol" instead of a file, which the endpoint must
    // report as unprocessable.
    ResponseSpecification request = RestAssured.given().baseUri(getBaseUri()).multiPart("file", "lol").formParam("", "")
            .contentType("multipart/form-data").expect().statusCode(400).expect().contentType(ContentType.JSON);

    Response response = request.when().post("lyse/api/bulk-import?validate=true&nodeRef=" + dlNodeRef);
    
    JSONObject json = new JSONObject(response.asString());
    
    Assert.assertTrue(((json.get("message").toString()).contains("Failed to process file")));
  }
  
  @Test
  public void wrongFileExtension() throws JSONException, IOException {
    JSONObject mccPackagesDatalist = getSpecificDataList(getDatalists(_site).getJSONArray("datalists"), "lysedl:mccPackages");
    Assert.assertNotNull(mccPackagesDatalist);
    String dlNodeRef = new NodeRef(mccPackagesDatalist.getString("nodeRef")).toString();

    // An empty temporary .txt file gives an upload whose extension is not .xlsx.
    ResponseSpecification request = RestAssured.given().baseUri(getBaseUri()).multiPart("file", File.createTempFile("file-name", ".txt")).formParam("file", "testfile")
            .contentType("multipart/form-data").expect().statusCode(400).expect().contentType(ContentType.JSON);

    Response response = request.when().post("lyse/api/bulk-import?validate=true&nodeRef=" + dlNodeRef);
    
    JSONObject json = new JSONObject(response.asString());
    
    Assert.assertTrue(((json.get("message").toString()).contains("The file uploaded is missing or has wrong file extension (we only support xlxs right now)")));
  }
  
  @Test
  public void missingHeaderPane() throws JSONException, IOException, InvalidFormatException {
    JSONObject mccPackagesDatalist = getSpecificDataList(getDatalists(_site).getJSONArray("datalists"), "lysedl:mccPackages");
    Assert.assertNotNull(mccPackagesDatalist);
    String dlNodeRef = new NodeRef(mccPackagesDatalist.getString("nodeRef")).toString();
    Workbook wb = null;
    // newFile creates an empty file in the rule's folder, so both checks below pass for this name.
    File file = folder.newFile("file4.xlsx");
    if (file.exists()) {
      if (file.toString().endsWith(".xlsx")) {
        wb = new XSSFWorkbook();
        wb.createSheet();
        // The sheet is fetched but gets no freeze pane; that missing header pane is the case under
        // test.
        wb.getSheetAt(0);
        // The workbook is written over the empty file before it is attached to the request.
        FileOutputStream out = new FileOutputStream(file);
        wb.write(out);
        out.close();
      }
    }

    ResponseSpecification request = RestAssured.given().baseUri(getBaseUri()).multiPart("file", file).formParam("file", "file4.xlsx")
                                    .contentType("multipart/form-data").expect().statusCode(400).expect().contentType(ContentType.JSON);

    Response response = request.when().post("lyse/api/bulk-import?validate=true&nodeRef=" + dlNodeRef);
    
    JSONObject json = new JSONObject(response.asString());
    
    Assert.assertTrue(((json.get("message").toString()).contains("Missing header pane in the file.")));
  }
  
  @Test
  public void validateOK() throws JSONException, IOException, InvalidFormatException {
    JSONObject mccPackagesDatalist = getSpecificDataList(getDatalists(_site).getJSONArray("datalists"), "lysedl:mccPackages");
    Assert.assertNotNull(mccPackagesDatalist);
    String dlNodeRef = new NodeRef(mccPackagesDatalist.getString("nodeRef")).toString();
    Workbook wb = null;
    File file = folder.newFile("file5.xlsx");
    if (file.exists()) {
      if (file.toString().endsWith(".xlsx")) {
        wb = new XSSFWorkbook();
        wb.createSheet();
        Sheet s = wb.getSheetAt(0);
        // colSplit 0 and rowSplit 1, with leftmost column 0 and top visible row 1, freeze only the
        // first row. That frozen row is the header pane the endpoint checks for.
        s.createFreezePane(0,1,0,1);
        FileOutputStream out = new FileOutputStream(file);
        wb.write(out);
        out.close();
      }
    }

    // Same request shape as missingHeaderPane; only the freeze pane in the file differs, and 200
    // is now expected.
    ResponseSpecification request = RestAssured.given().baseUri(getBaseUri()).multiPart("file", file).formParam("file", "file5.xlsx")
                                    .contentType("multipart/form-data").expect().statusCode(200).expect().contentType(ContentType.JSON);
    
    Response response = request.when().post("lyse/api/bulk-import?validate=true&nodeRef=" + dlNodeRef);
    
    JSONObject json = new JSONObject(response.asString());
    
    // Only the presence of "data" is asserted, not its contents.
    Assert.assertNotNull(json.get("data"));
  }
}
