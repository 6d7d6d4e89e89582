/*
 * Checks both outcomes of the workflow-id lookup: an empty id returns status 200 with a null
 * nodeRef, and an unknown Activiti id returns 404.
 */
package no.quanolia.alfresco.repo.webscripts;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GetNodeRefFromWorkflowIdTest {

    @Test
    public void answersNullWithoutAnIdAnd404ForAnUnknownId() {
        // The trailing slash leaves the id empty, which is not treated as an error.
        assertTrue(get(ADMIN, "/api/lyse/noderef-from-workflowid/").expect(200).json().isNull("nodeRef"));
        get(ADMIN, "/api/lyse/noderef-from-workflowid/activiti$999999").expect(404);
    }
}
