// Stand-in for the test library's functional-test base: REST calls to a running repository program.
package org.redpill.alfresco.test;

import com.jayway.restassured.RestAssured;
import com.jayway.restassured.http.ContentType;
import org.json.JSONObject;
import org.junit.Before;

public abstract class AbstractRepoFunctionalTest {

    /**
     * The repository program's service URL, from the setting repo.baseUri; by default the program's
     * own port (repo.port, else 8080) on this machine, as the tests run inside the program.
     */
    public String getBaseUri() {
        return System.getProperty("repo.baseUri", "http://localhost:" + Integer.getInteger("repo.port", 8080) + "/alfresco/service");
    }

    @Before
    public void setUp() {
        RestAssured.defaultParser = com.jayway.restassured.parsing.Parser.JSON;
        RestAssured.authentication = RestAssured.preemptive().basic("admin", "admin");
    }

    protected void createUser(String userName, String password, String firstName, String lastName, String email) {
        JSONObject person = new JSONObject().put("userName", userName).put("password", password)
                .put("firstName", firstName).put("lastName", lastName).put("email", email);
        RestAssured.given().baseUri(getBaseUri()).contentType(ContentType.JSON).body(person.toString())
                .expect().statusCode(200).when().post("/api/people");
    }

    protected void deleteUser(String userName) {
        RestAssured.given().baseUri(getBaseUri()).expect().statusCode(200).when().delete("/api/people/" + userName);
    }

    protected void addSiteMembership(String site, String userName, String role) {
        JSONObject membership = new JSONObject().put("role", role).put("person", new JSONObject().put("userName", userName));
        RestAssured.given().baseUri(getBaseUri()).contentType(ContentType.JSON).body(membership.toString())
                .expect().statusCode(200).when().post("/api/sites/" + site + "/memberships");
    }

    protected void deleteSite(String site) {
        RestAssured.given().baseUri(getBaseUri()).expect().statusCode(200).when().delete("/api/sites/" + site);
    }
}
