/*
 * Functional test, run against a remote repository, that creates a uniquely named private
 * contractor project site and a SiteManager user before each test, and deletes both afterwards.
 * The single test only fetches the site's data lists and asserts nothing itself, so its outcome
 * rests on whatever the inherited getDatalists checks.
 */
package no.quanolia.alfresco.repo.ft;

import com.jayway.restassured.RestAssured;
import com.jayway.restassured.parsing.Parser;

import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.json.JSONException;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class DatalistMetadataFunctionalTest extends AbstractLyseRepoFunctionalTest {

    String user, userNoderef;
    String site;

    @Before
    public void setup() throws JSONException {

        // Global RestAssured settings: JSON parsing and preemptive admin basic auth, both cleared
        // by reset in teardown.
        RestAssured.defaultParser = Parser.JSON;
        RestAssured.authentication = RestAssured.preemptive().basic("admin", "admin");

        // Timestamp suffixes keep user and site names unique across runs.
        user = "testUser1" + System.currentTimeMillis();
        site = "testsite_" + System.currentTimeMillis();

        createSite("contractor-project", site, SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT);

        createUser(user, user, user, user, "test@user.com");

        userNoderef = getUserNodeRef(user);
        Assert.assertNotNull(userNoderef);

        addSiteMembership(site, user, "SiteManager");
    }

    @After
    public void teardown() {
        deleteSite(site);
        deleteUser(user);
        RestAssured.reset();
    }

    @Test
    public void getMetadata()  throws Exception {

        getDatalists(site);

    }
}
