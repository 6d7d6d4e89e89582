/*
 * Creates two people with the same unique first name and searches for the start of that name
 * through the autocomplete endpoint. The answer is an object keyed by person nodeRef, and each
 * entry carries the user name as "value" and the full name as "name".
 */
package no.quanolia.alfresco.repo.webscripts;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class AutocompletePersonSearchTest {

    @Test
    public void findsPeopleByTheStartOfTheirFirstName() {
        // Both people share this first name, so a single query must find both.
        String first = unique("Astrid");
        String a = unique("a");
        String b = unique("b");
        String nodeRef = createPerson(a, first, "Berg", a + "@example.com").getString("nodeRef");
        createPerson(b, first, "Dahl", b + "@example.com");

        // Only the first ten characters are sent, so matching the start of the name is enough.
        JSONObject result = get(ADMIN, "/api/lyse/autocomplete/person/" + first.substring(0, 10)).expect(200).json()
                .getJSONObject("result");
        // Two keys means one entry per matching person and no others.
        assertEquals(2, result.length());
        assertEquals(a, result.getJSONObject(nodeRef).getString("value"));
        assertEquals(first + " Berg", result.getJSONObject(nodeRef).getString("name"));
    }
}
