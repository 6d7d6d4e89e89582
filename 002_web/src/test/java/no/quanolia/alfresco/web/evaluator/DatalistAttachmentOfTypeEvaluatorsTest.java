/*
 * Runs one parameterized test per row of cases(). Each row names an IsDatalistAttachmentOfType
 * evaluator bean, a label, a way to pick a node from the fixture and the expected answer. For
 * every row the test builds the fixture and applies the row's function to get the node id. It then
 * checks decision for the company user against the expectation. Most evaluators get a passing and
 * a failing row, so an evaluator that accepts everything, or nothing, is caught.
 */
package no.quanolia.alfresco.web.evaluator;

import static no.quanolia.alfresco.web.WebUiTestSupport.decision;
import static no.quanolia.alfresco.web.WebUiTestSupport.nodes;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import no.quanolia.alfresco.web.WebUiTestSupport.Nodes;

/**
 * The IsDatalistAttachmentOfType* evaluators (document-library actions and page sub-components):
 * each decides from the list type of the item its document or folder is attached to.
 */
@RunWith(Parameterized.class)
public class DatalistAttachmentOfTypeEvaluatorsTest {

    /**
     * Prefix of the document-library action evaluators. A row appends a suffix, for example ACTION
     * + "Cdl" gives lyse.evaluator.doclib.isDatalistAttachmentOfTypeCdl.
     */
    private static final String ACTION = "lyse.evaluator.doclib.isDatalistAttachmentOfType";
    /**
     * Prefix of the page sub-component evaluators. It differs from ACTION only in lacking the
     * doclib segment, so the two families are distinct beans with the same suffixes.
     */
    private static final String PANEL = "lyse.evaluator.isDatalistAttachmentOfType";

    /**
     * The test name uses the evaluator id, the label and the expected value. A row reads, for
     * example, lyse.evaluator.isDatalistAttachmentOfTypeQc on NEC attachment: false.
     */
    @Parameters(name = "{0} on {1}: {3}")
    public static Collection<Object[]> cases() {
        // cases() is static and runs before any test has called nodes(). Each row therefore stores
        // a function that picks the node id from the Nodes built later in the test. The casts are
        // needed because a lambda inside an Object array has no target type.
        return Arrays.asList(new Object[][] {
            {ACTION + "Cdl", "CDL attachment", (Function<Nodes, String>) n -> n.cdl, true},
            {ACTION + "Cdl", "company's document", (Function<Nodes, String>) n -> n.companysDocument, false},
            {ACTION + "CompanysDocument", "company's document", (Function<Nodes, String>) n -> n.companysDocument, true},
            {ACTION + "CompanysDocument", "CDL attachment", (Function<Nodes, String>) n -> n.cdl, false},
            {ACTION + "Contract", "contract attachment", (Function<Nodes, String>) n -> n.contract, true},
            {ACTION + "Contract", "plain document", (Function<Nodes, String>) n -> n.plain, false},
            {ACTION + "GD", "generic document", (Function<Nodes, String>) n -> n.genericDocument, true},
            {ACTION + "MCC", "MCC package attachment", (Function<Nodes, String>) n -> n.mcc, true},
            {ACTION + "MCC", "commissioning package attachment", (Function<Nodes, String>) n -> n.mccCommissioning, true},
            {ACTION + "MCC", "MCC package folder", (Function<Nodes, String>) n -> n.mccFolder, true},
            {ACTION + "MCC", "generic document", (Function<Nodes, String>) n -> n.genericDocument, false},
            {ACTION + "Meeting", "meeting minutes attachment", (Function<Nodes, String>) n -> n.meeting, true},
            {ACTION + "Meeting", "contract attachment", (Function<Nodes, String>) n -> n.contract, false},
            {PANEL + "GD", "generic document", (Function<Nodes, String>) n -> n.genericDocument, true},
            {PANEL + "GD", "MCC package attachment", (Function<Nodes, String>) n -> n.mcc, false},
            {PANEL + "MCC", "MCC package folder", (Function<Nodes, String>) n -> n.mccFolder, true},
            {PANEL + "MCC", "commissioning package attachment", (Function<Nodes, String>) n -> n.mccCommissioning, true},
            {PANEL + "MCC", "measured quantity document", (Function<Nodes, String>) n -> n.measuredQuantity, false},
            {PANEL + "MQ", "measured quantity document", (Function<Nodes, String>) n -> n.measuredQuantity, true},
            {PANEL + "MQ", "quality control attachment", (Function<Nodes, String>) n -> n.qualityControl, false},
            {PANEL + "Nec", "NEC attachment", (Function<Nodes, String>) n -> n.nec, true},
            {PANEL + "Nec", "quality control attachment", (Function<Nodes, String>) n -> n.qualityControl, false},
            {PANEL + "Qc", "quality control attachment", (Function<Nodes, String>) n -> n.qualityControl, true},
            {PANEL + "Qc", "NEC attachment", (Function<Nodes, String>) n -> n.nec, false},
        });
    }

    private final String evaluator;
    private final Function<Nodes, String> node;
    private final boolean expected;

    /**
     * kind is the label that only feeds the test name, so the constructor does not keep it.
     */
    public DatalistAttachmentOfTypeEvaluatorsTest(String evaluator, String kind, Function<Nodes, String> node, boolean expected) {
        this.evaluator = evaluator;
        this.node = node;
        this.expected = expected;
    }

    @Test
    public void decidesFromTheListTypeOfTheItem() {
        Nodes nodes = nodes();
        // The node is picked from this test's own fixture, so the ids always belong to the Nodes
        // passed to decision.
        assertEquals(expected, decision(nodes.company, node.apply(nodes), evaluator));
    }
}
