package no.quanolia.alfresco.repo.webscripts;

import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class SiteTaskInstancesGetTest {

    @Test
    public void answersTheTasksOfAUserWithPaging() {
        String user = unique("user");
        createPerson(user, "Task", "Less", user + "@example.com");
        JSONObject json = get(user, "/api/lyse/site-task-instances?site=allsites&maxItems=5").expect(200).json();
        assertEquals(0, json.getJSONArray("taskInstances").length());
        assertEquals(5, json.getJSONObject("paging").getInt("maxItems"));
        get(user, "/api/lyse/site-task-instances?site=allsites&state=sleeping").expect(400);
    }
}
