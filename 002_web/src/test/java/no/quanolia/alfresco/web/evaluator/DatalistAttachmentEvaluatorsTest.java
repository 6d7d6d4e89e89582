/*
 * Checks the evaluators that ask whether a document is attached to a data list item, or lies in
 * the Help folder. One further check adds a workflow condition. Each test runs one evaluator as
 * the company user on several fixture nodes.
 */
package no.quanolia.alfresco.web.evaluator;

import static no.quanolia.alfresco.web.WebUiTestSupport.decision;
import static no.quanolia.alfresco.web.WebUiTestSupport.nodes;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import no.quanolia.alfresco.web.WebUiTestSupport.Nodes;

/** The evaluators that ask whether a document is attached to an item at all, or lies in the Help folder. */
public class DatalistAttachmentEvaluatorsTest {

    @Test
    public void isDatalistAttachment() {
        Nodes n = nodes();
        String evaluator = "lyse.evaluator.isDatalistAttachment";
        // The help node is expected to pass even this evaluator, which has no Help folder in its
        // name.
        assertTrue(decision(n.company, n.help, evaluator));
        assertTrue(decision(n.company, n.contract, evaluator));
        assertFalse(decision(n.company, n.plain, evaluator));
    }

    @Test
    public void isDatalistAttachmentOrInHelpFolder() {
        Nodes n = nodes();
        String evaluator = "lyse.evaluator.isDatalistAttachmentOrInHelpFolder";
        assertTrue(decision(n.company, n.help, evaluator));
        assertTrue(decision(n.company, n.nec, evaluator));
        assertFalse(decision(n.company, n.plain, evaluator));
    }

    @Test
    public void isDatalistAttachmentPartOfWorkflow() {
        Nodes n = nodes();
        String evaluator = "lyse.evaluator.doclib.isDatalistAttachmentPartOfWorkflow";
        assertTrue(decision(n.company, n.inWorkflow, evaluator));
        assertFalse(decision(n.company, n.cdl, evaluator));
        // mccInWorkflow is expected to fail although it is in a workflow, so this evaluator must
        // exclude MCC attachments as well as items without a workflow.
        assertFalse(decision(n.company, n.mccInWorkflow, evaluator));
    }
}
