package no.quanolia.alfresco.repo.policy;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.activities;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.edit;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.list;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.newItem;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.prop;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.site;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.Test;

/**
 * A new item of a listed type, created through the type form, runs the create pipeline at commit
 * (DelegatedPolicies): its id in the list and auto versioning (DataListItemPolicies), its name
 * (UpdateDatalistItemNamePolicy, again on edit), the type's start values (DatalistPolicies, here
 * QAListPolicies) and the "added" activity (DatalistItemActivityPolicy). A type not listed keeps its name.
 */
public class DatalistItemCreatePipelineTest {

    @Test
    public void newItemsGetIdNameStartStatusAndActivity() {
        String site = site("pipeline", "contractor-project");
        NodeRef actions = list(site, "Actions");

        // Names are built as "<list id> - <heading>"; a trailing "." is dropped and "?" becomes
        // "_", so "Weld check." gives "1 - Weld check" and "Weld check?" gives "2 - Weld check_".
        NodeRef first = newItem(ADMIN, actions, LyseDatalistModel.TYPE_GENERIC_ACTION_LIST,
                LyseModel.PROP_GENERIC_ACTION_HEADING, "Weld check.");
        NodeRef second = newItem(ADMIN, actions, LyseDatalistModel.TYPE_GENERIC_ACTION_LIST,
                LyseModel.PROP_GENERIC_ACTION_HEADING, "Weld check?");
        assertEquals(1, prop(first, DatalistIDService.PROP_DATALISTITEM_ID));
        assertEquals("1 - Weld check", prop(first, ContentModel.PROP_NAME));
        assertEquals("2 - Weld check_", prop(second, ContentModel.PROP_NAME));
        assertEquals(Boolean.TRUE, prop(second, ContentModel.PROP_AUTO_VERSION));

        // The name is rebuilt on edit and keeps the item's list id.
        edit(ADMIN, first, LyseModel.PROP_GENERIC_ACTION_HEADING, "Paint check").expect(200);
        assertEquals("1 - Paint check", prop(first, ContentModel.PROP_NAME));

        // A milestone's name takes its milestone id instead of the list id: "M01 - Foundation".
        NodeRef milestone = newItem(ADMIN, list(site, "Milestones and Invoicing"), LyseDatalistModel.TYPE_MILESTONE_ITEM,
                LyseDatalistModel.PROP_MILESTONE_ID, "M01", LyseDatalistModel.PROP_MILESTONE_HEADING, "Foundation");
        assertEquals("M01 - Foundation", prop(milestone, ContentModel.PROP_NAME));

        NodeRef qa = newItem(ADMIN, list(site, "Quality Activities"), LyseDatalistModel.TYPE_QA_LIST,
                LyseModel.PROP_QA_HEADING, "Bolts");
        assertEquals("draft", prop(qa, LyseModel.PROP_QA_REVIEW_STATUS));
        assertTrue(activities(site).toString(), activities(site).contains("no.quanolia.datalist.qa-added"));

        // This type is not handled by the pipeline, so its given name "letter" stays unchanged.
        NodeRef letter = newItem(ADMIN, list(site, "Various Documents"), LyseDatalistModel.TYPE_DOCUMENT,
                ContentModel.PROP_NAME, "letter");
        assertEquals("letter", prop(letter, ContentModel.PROP_NAME));
    }
}
