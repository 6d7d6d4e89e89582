/*
 * Reads and writes a node's permissions through the module's permissions endpoint, using a new
 * person node as the target. At first the node reports only inheritance. After two fresh groups
 * are written through a PUT, a read with system groups excluded lists both groups, with the group
 * name as display name.
 */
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

public class GetPermissionsOnNoderefTest {

    @Test
    public void answersInheritOrTheGroupsWithTheirDisplayNames() {
        String user = unique("user");
        // nodePath turns the nodeRef into the path segments the endpoint expects.
        String node = nodePath(createPerson(user, "Get", "Perm", user + "@example.com").getString("nodeRef"));
        String path = "/api/lyse/permissions/" + node + "?excludeSystemGroups=true";
        // Before any PUT, the first entry reports inheritance as true.
        assertTrue(get(ADMIN, path).expect(200).json().getJSONArray("data").getJSONObject(0).getBoolean("inherit"));

        String first = unique("first");
        String second = unique("second");
        // Both groups get the user as a member, so they exist before the PUT refers to them.
        addGroupMember(first, user);
        addGroupMember(second, user);
        // Each group is named by its full authority name with the GROUP_ prefix.
        JSONArray groups = new JSONArray().put(new JSONObject().put("itemName", "GROUP_" + first))
                .put(new JSONObject().put("itemName", "GROUP_" + second));
        // The groups array is sent as a JSON string inside the "groups" field, not as a nested
        // array.
        put(ADMIN, "/api/lyse/permissions/" + node, new JSONObject().put("groups", groups.toString())).expect(200);

        JSONArray data = get(ADMIN, path).expect(200).json().getJSONArray("data");
        // With system groups excluded, exactly the two written groups remain.
        assertEquals(2, data.length());
        // The display name is the short name without the GROUP_ prefix.
        assertTrue(data.toString().contains("\"displayName\":\"" + first + "\""));
    }
}
