package no.quanolia.alfresco.repo.webscripts;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.addGroupMember;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.nodePath;
import static no.quanolia.alfresco.repo.HostTestSupport.put;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SetPermissionNoderefTest {

    @Test
    public void givesGroupsAccessAndInheritsAgainWithoutGroups() {
        String user = unique("user");
        String node = nodePath(createPerson(user, "Per", "Mission", user + "@example.com").getString("nodeRef"));
        String group = unique("group");
        addGroupMember(group, user);
        String path = "/api/lyse/permissions/" + node;

        JSONArray groups = new JSONArray().put(new JSONObject().put("itemName", "GROUP_" + group));
        put(ADMIN, path, new JSONObject().put("groups", groups.toString())).expect(200);
        assertEquals("GROUP_" + group, get(ADMIN, path).expect(200).json().getJSONArray("data").getJSONObject(0)
                .getString("itemName"));

        put(ADMIN, path, new JSONObject().put("groups", "")).expect(200);
        assertTrue(get(ADMIN, path).expect(200).json().getJSONArray("data").getJSONObject(0).getBoolean("inherit"));
    }
}
