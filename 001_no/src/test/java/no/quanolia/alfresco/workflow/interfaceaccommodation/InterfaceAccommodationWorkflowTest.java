/*
 * Drives one accommodation data-list item through its workflow. Two site contributors are placed
 * in the company and contractor accommodation role groups. The contractor creates the item for a
 * year and week and starts the workflow. After each completed task the test reads the item's
 * status property, and it checks that the contractor's Monday value reaches the item. When the
 * workflow ends, the item's workflow id property must be empty.
 */
package no.quanolia.alfresco.workflow.interfaceaccommodation;

import static no.quanolia.alfresco.workflow.DocumentWorkflowTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The interface accommodation order from start to end: the contractor's accommodation group prepares
 * the order, the company's processes it and the contractor's closes it.
 */
public class InterfaceAccommodationWorkflowTest {

    /**
     * The status and Monday properties are read by QName. Over the run the status goes from
     * prepare_order to process_order to closed.
     */
    private static final QName STATUS = QName.createQName("http://ns.quanolia.no/model/1.0", "accoStatus");
    private static final QName MONDAY = QName.createQName("http://ns.quanolia.no/model/1.0", "accoMonday");

    @Test
    public void orderIsPreparedProcessedAndClosed() {
        String site = HostTestSupport.unique("accommodation");
        NodeRef list = site(site, "interface-site", "lysedl:accommodationDataList", "Interface Requirement list");
        String company = person("company");
        String contractor = person("contractor");
        // Both users get the same site role, so the two role groups added below are all that tells
        // them apart.
        for (String user : new String[] {company, contractor}) {
            HostTestSupport.addSiteMember(site, user, "SiteContributor");
        }
        addToRoleGroup(site, "InterfaceCompanyAccommodationGroups", company);
        addToRoleGroup(site, "InterfaceContractorAccommodationGroups", contractor);
        NodeRef item = createItem(contractor, "lysedl:accommodationDataList", list, new JSONObject()
                .put("prop_lyse_accoYear", "2030").put("prop_lyse_accoWeek", "5"));

        // The status already reads prepare_order right after the start, before any task is
        // completed.
        startWorkflow(contractor, item, null).expect(200);
        assertEquals("prepare_order", property(item, STATUS));

        // The Monday field is sent as a form value with the completion, and the check below shows
        // it is copied onto the item.
        completeTask(contractor, task(contractor, "lysewf:prepareOrderAccommodationUserTask"), "prepare_order",
                new JSONObject().put("prop_lyse_accoMonday", "3"));
        // Comparing through String.valueOf lets "3" match whether the property comes back as text
        // or as a number.
        assertEquals("3", String.valueOf(property(item, MONDAY)));

        completeTask(company, task(company, "lysewf:processOrderAccommodationUserTask"), "process_order", null);
        assertEquals("process_order", property(item, STATUS));

        completeTask(contractor, task(contractor, "lysewf:closeOrderAccommodationUserTask"), "closed", null);
        assertEquals("closed", property(item, STATUS));
        // An empty workflow id after closing shows the item is no longer linked to a running
        // workflow.
        assertNull(property(item, LyseDatalistModel.PROP_WORKFLOW_ID));
    }
}
