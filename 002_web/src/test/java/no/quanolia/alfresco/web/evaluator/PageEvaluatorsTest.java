/*
 * Checks evaluators that decide from the page, its parameters and the user. Most tests go through
 * decision. The embedded document library test also builds a request for the document-details page
 * itself. It fetches the module evaluator bean from the share context and calls applyModule
 * directly. That way it shows the evaluator gives false when the page is the document-details
 * page.
 */
package no.quanolia.alfresco.web.evaluator;

import static no.quanolia.alfresco.web.WebUiTestSupport.ADMIN;
import static no.quanolia.alfresco.web.WebUiTestSupport.decision;
import static no.quanolia.alfresco.web.WebUiTestSupport.nodes;
import static no.quanolia.alfresco.web.WebUiTestSupport.share;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.extensions.surf.RequestContext;
import org.springframework.extensions.surf.extensibility.ExtensionModuleEvaluator;

import no.quanolia.alfresco.web.WebUiTestSupport.Nodes;
import stubs.share.ShareSession;

/** The evaluators that decide from the page, its parameters and the user. */
public class PageEvaluatorsTest {

    @Test
    public void embeddedDoclibOnItsPagesOnly() throws Exception {
        Nodes n = nodes();
        // Through decision the company user on the plain document is expected to pass. This gives
        // the positive case before the same node is tried on another page.
        assertTrue(decision(n.company, n.plain, "lyse.evaluator.module.embeddedDoclib"));
        Map<String, String> params = new HashMap<String, String>();
        params.put("nodeRef", n.plain);
        // Request for the document-details page with the same nodeRef and the company user in the
        // session. Only the page changes from the passing case above.
        RequestContext documentDetails = share().newRequest("document-details", params, new HashMap<String, String>(),
                new ShareSession(n.company, n.company));
        ExtensionModuleEvaluator evaluator = share().getContext().getBean("lyse.evaluator.module.embeddedDoclib", ExtensionModuleEvaluator.class);
        // applyModule gets an empty map of evaluator properties and is expected to give false, so
        // the page alone must rule the module out.
        assertFalse(evaluator.applyModule(documentDetails, new HashMap<String, String>()));
    }

    @Test
    public void datalistHasWorkflowWhenTheItemHasOne() {
        Nodes n = nodes();
        // Only the item changes, so whether the item has a workflow decides the result. Going by
        // the expectations, the action item has one and the contract item does not.
        assertTrue(decision(n.company, n.actionItem, "lyse.evaluator.datalistHasWorkflow"));
        assertFalse(decision(n.company, n.contractItem, "lyse.evaluator.datalistHasWorkflow"));
    }

    @Test
    public void isAdminForTheAdministratorOnly() {
        Nodes n = nodes();
        // ADMIN passes and the company user fails on the same plain node. The result therefore
        // depends on the user alone.
        assertTrue(decision(ADMIN, n.plain, "lyse.evaluator.doclib.isAdmin"));
        assertFalse(decision(n.company, n.plain, "lyse.evaluator.doclib.isAdmin"));
    }
}
