/*
 * Checks what project data-list items get when they are created, edited and deleted through the
 * form helpers: a forced start status, a status label mirrored into the HSE status, attachments
 * deleted with their item, party names copied into text properties, and a meeting's PDFs removed.
 * Each test makes its own site from a preset, builds lists and items as the admin user, then
 * checks node properties, node existence and the site's activity feed. Deletes that throw inside
 * inTxn are rolled back, and those tests show that attachment cleanup waits for a committed
 * delete.
 */
package no.quanolia.alfresco.repo.policy;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.activities;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.bean;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.deleteNode;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.document;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.edit;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.exists;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.field;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.group;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.inTxn;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.label;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.list;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.newItem;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.newList;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.nodeService;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.prop;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.props;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.site;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.targets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.junit.Test;

/**
 * Project list items edited through the item forms: action-like items start as draft and mirror their
 * status (ActionWithProjectPolicies, SiteQueryPolicies, HseActionListPolicies); interface and punch
 * items start as draft and take their attachments along when deleted (IasPolicies,
 * IAccommodationPolicies, IssuePunchListPolicies, EpcFeedbackPolicies); punch items log their
 * attachments (PunchListPolicies); EPB and IRL items copy the names of their parties (EpbPolicies,
 * IrlPolicies); a meeting's generated PDFs go when unlinked or with the meeting (MeetingsPolicy).
 */
public class ProjectItemPoliciesTest {

    /**
     * Base form field for the attachments association; tests append "_added" or "_removed" to it
     * to link or unlink documents.
     */
    private static final String ATTACHMENTS = field(LyseDatalistModel.ASSOC_ATTACHMENTS, "");

    @Test
    public void actionItemsStartAsDraftMirrorTheirStatusAndTakeTheirAttachments() {
        String site = site("actions", "hse-site");
        // Each row pairs an item type with the status property its policy sets on creation, and
        // the loop runs the same checks for every row.
        QName[][] kinds = {
                {LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST, LyseModel.PROP_ACTION_WITH_PROJECT_REVIEW_STATUS},
                {LyseDatalistModel.TYPE_SITE_QUERY_LIST, LyseModel.PROP_SITE_QUERY_STATUS},
                {LyseDatalistModel.TYPE_HSE_ACTION_LIST, LyseModel.PROP_HSE_ACTION_REVIEW_STATUS}};
        // Activity suffix expected on delete, matched to the rows of kinds by index; the HSE
        // action row expects the same action-deleted activity as the action-with-project row.
        String[] deleted = {"action-deleted", "site-query-deleted", "action-deleted"};
        for (int i = 0; i < kinds.length; i++) {
            QName type = kinds[i][0];
            QName status = kinds[i][1];
            // Constraint whose labels are mirrored: the status property's local name followed by
            // "Constraint".
            String constraint = status.getLocalName() + "Constraint";
            NodeRef list = newList(site, type.getLocalName(), type);
            // first is created with its status field set to "Status" and second with no status,
            // yet first must read draft, so the start status overrides what the form sends.
            NodeRef first = newItem(ADMIN, list, type, status, "Status");
            NodeRef second = newItem(ADMIN, list, type);
            assertEquals(type.toString(), "draft", prop(first, status));
            // label gives the display text of a constraint value, so second's HSE status must hold
            // the display text of draft, not the raw value.
            assertEquals(label(constraint, "draft"), prop(second, LyseModel.PROP_HSE_STATUS));

            // Editing first must change only first's mirror; second keeps the draft label, so the
            // mirror works per node.
            edit(ADMIN, first, status, "done").expect(200);
            assertEquals(label(constraint, "done"), prop(first, LyseModel.PROP_HSE_STATUS));
            assertEquals(label(constraint, "draft"), prop(second, LyseModel.PROP_HSE_STATUS));

            // Naming the document after the type gives each loop pass its own file name in the
            // shared site.
            NodeRef attachment = document(ADMIN, site, type.getLocalName() + ".txt");
            edit(ADMIN, first, ATTACHMENTS + "_added", attachment).expect(200);
            // Deleting the item must delete its linked attachment and put the matching deleted
            // activity first in the site's feed.
            deleteNode(ADMIN, first);
            assertFalse(type.toString(), exists(attachment));
            assertEquals("no.quanolia.datalist." + deleted[i], activities(site).get(0));
        }
    }

    @Test
    public void interfaceAndIssueItemsStartAsDraftAndTakeTheirAttachments() {
        String site = site("interface", "interface-site");
        // The IAS and accommodation lists are looked up by title in the site preset; the issue and
        // feedback lists are created here.
        NodeRef ias = newItem(ADMIN, list(site, "Interface Access Schedule"), LyseDatalistModel.TYPE_IAS_LIST);
        NodeRef acco = newItem(ADMIN, list(site, "Accommodation"), LyseDatalistModel.TYPE_INTERFACE_ACCOMMODATION_LIST);
        NodeRef issue = newItem(ADMIN, newList(site, "Issues", LyseDatalistModel.TYPE_ISSUE_PUNCH_LIST), LyseDatalistModel.TYPE_ISSUE_PUNCH_LIST);
        NodeRef feedback = newItem(ADMIN, newList(site, "Feedback", LyseDatalistModel.TYPE_USER_FEEDBACK), LyseDatalistModel.TYPE_USER_FEEDBACK);
        // Only three of the four items have a start status to check; the feedback item is checked
        // only for attachment cleanup below.
        assertEquals("draft", prop(ias, LyseModel.PROP_IAS_REVIEW_STATUS));
        assertEquals("draft", prop(acco, LyseModel.PROP_INTERFACE_ACCO_STATUS));
        assertEquals("draft", prop(issue, LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS));

        // items and deleted are paired by index, and each deleted name also names that item's
        // attachment, so every document is distinct.
        NodeRef[] items = {ias, acco, issue, feedback};
        String[] deleted = {"ias-deleted", "iaccommodation-deleted", "issuepunch-deleted", "feedback-deleted"};
        // kept is linked to no item; the last assertion shows that cleanup removes only the
        // deleted item's attachments, not every document in the site.
        NodeRef kept = document(ADMIN, site, "kept.txt");
        for (int i = 0; i < items.length; i++) {
            NodeRef attachment = document(ADMIN, site, deleted[i] + ".txt");
            edit(ADMIN, items[i], ATTACHMENTS + "_added", attachment).expect(200);
            deleteNode(ADMIN, items[i]);
            assertFalse(deleted[i], exists(attachment));
            assertEquals("no.quanolia.datalist." + deleted[i], activities(site).get(0));
        }
        assertTrue("a document linked to no item stays", exists(kept));
    }

    @Test
    public void aDeleteThatFailsLeavesTheItemsDocumentsToTheNextDelete() {
        String site = site("rollback", "contractor-project");
        // Ten item types whose delete handling must not remove documents unless the delete
        // commits.
        QName[] types = {LyseDatalistModel.TYPE_IAS_LIST, LyseDatalistModel.TYPE_INTERFACE_ACCOMMODATION_LIST,
                LyseDatalistModel.TYPE_IRL_LIST, LyseDatalistModel.TYPE_USER_FEEDBACK, LyseDatalistModel.TYPE_HSE_ACTION_LIST,
                LyseDatalistModel.TYPE_HSE_SJA_LIST, LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST,
                LyseDatalistModel.TYPE_GENERIC_ACTION_LIST, LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST, LyseDatalistModel.TYPE_CONTRACT_LIST};
        for (QName type : types) {
            NodeRef list = newList(site, type.getLocalName(), type);
            NodeRef item = newItem(ADMIN, list, type);
            // other sits in the same list; deleting it after the rollback shows that a later
            // committed delete does not remove the documents of the cancelled one.
            NodeRef other = newItem(ADMIN, list, type);
            edit(ADMIN, item, ATTACHMENTS + "_added", document(ADMIN, site, type.getLocalName() + ".txt")).expect(200);
            // Collects the documents linked by attachments and by the CDL document association
            // before the delete, so both links are checked; addAll needs targets to return a
            // modifiable list.
            List<NodeRef> documents = targets(item, LyseDatalistModel.ASSOC_ATTACHMENTS);
            documents.addAll(targets(item, LyseModel.ASSOC_CDL_DOCUMENT));
            try {
                // The delete runs in a transaction that then throws, so it is rolled back; fail()
                // is reached only if no exception comes out of inTxn.
                inTxn(ADMIN, () -> {
                    nodeService().deleteNode(item);
                    throw new IllegalStateException("cancelled");
                });
                fail();
            } catch (IllegalStateException expected) {
            }
            // A committed delete of another item; after it, every document collected from the
            // rolled-back item must still exist.
            deleteNode(ADMIN, other);
            for (NodeRef document : documents) {
                assertTrue(type.toString(), exists(document));
            }
        }
    }

    @Test
    public void deletingADocumentLogsNoItemDeletion() {
        String site = site("document", "interface-site");
        // Creates a plain content node straight in the site's document library, without the item
        // forms, so no data-list item is involved.
        NodeRef plan = inTxn(ADMIN, () -> nodeService().createNode(((SiteService) bean("SiteService")).getContainer(site, SiteService.DOCUMENT_LIBRARY),
                ContentModel.ASSOC_CONTAINS, QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "plan"), LyseModel.TYPE_CONTENT,
                props(ContentModel.PROP_NAME, "plan.txt")).getChildRef());
        deleteNode(ADMIN, plan);
        // After a document is deleted, none of these item deletion activities may appear in the
        // feed.
        for (String item : new String[] {"cdl-contract-deleted", "epb-deleted", "feedback-deleted", "sja-deleted",
                "iaccommodation-deleted", "ias-deleted", "irl-deleted"}) {
            assertFalse(activities(site).toString(), activities(site).contains("no.quanolia.datalist." + item));
        }
    }

    @Test
    public void punchItemsLogTheirAttachments() {
        String site = site("punch", "contractor-project");
        // Both items come from the preset's Punch List with different categories, and both must
        // start as draft.
        NodeRef first = newItem(ADMIN, list(site, "Punch List"), LyseDatalistModel.TYPE_PUNCH_LIST, LyseModel.PROP_PUNCH_CATEGORY, "PA");
        NodeRef second = newItem(ADMIN, list(site, "Punch List"), LyseDatalistModel.TYPE_PUNCH_LIST, LyseModel.PROP_PUNCH_CATEGORY, "PB");
        assertEquals("draft", prop(first, LyseModel.PROP_PUNCH_REVIEW_STATUS));
        assertEquals("draft", prop(second, LyseModel.PROP_PUNCH_REVIEW_STATUS));

        NodeRef photo = document(ADMIN, site, "leak.txt");
        // Linking an attachment posts the uploaded-attachment activity and no deleted-attachment
        // activity; unlinking it then posts the deleted-attachment activity.
        edit(ADMIN, first, ATTACHMENTS + "_added", photo).expect(200);
        assertTrue(activities(site).toString(), activities(site).contains("no.quanolia.datalist.punch-uploaded-attachment"));
        assertFalse(activities(site).contains("no.quanolia.datalist.punch-deleted-attachment"));
        edit(ADMIN, first, ATTACHMENTS + "_removed", photo).expect(200);
        assertTrue(activities(site).toString(), activities(site).contains("no.quanolia.datalist.punch-deleted-attachment"));

        NodeRef plan = document(ADMIN, site, "plan.txt");
        edit(ADMIN, first, ATTACHMENTS + "_added", plan).expect(200);
        // The delete of first is rolled back by the exception, and the catch block checks that
        // first still exists.
        try {
            PolicyTestSupport.inTxn(ADMIN, () -> {
                PolicyTestSupport.nodeService().deleteNode(first);
                throw new IllegalStateException("the delete is rolled back");
            });
        } catch (IllegalStateException e) {
            assertTrue(exists(first));
        }
        // sketch, attached to second, goes with it, while plan, attached to the item whose delete
        // was rolled back, must stay; the newest activity is second's punch deletion.
        NodeRef sketch = document(ADMIN, site, "sketch.txt");
        edit(ADMIN, second, ATTACHMENTS + "_added", sketch).expect(200);
        deleteNode(ADMIN, second);
        assertFalse(exists(sketch));
        assertTrue("the attachment of an item kept by a rolled-back delete stays", exists(plan));
        assertEquals("no.quanolia.datalist.punch-deleted", activities(site).get(0));
    }

    @Test
    public void epbAndIrlItemsCopyTheNamesOfTheirParties() {
        String site = site("interface", "interface-site");
        // Party nodes whose names the items copy; supplier and contract are reused by both the EPB
        // and the IRL item.
        NodeRef supplier = group(site, "Supplier", "Pumps Ltd");
        NodeRef contract = group(site, "Contract", "Main contract");
        // Linking supplier and contract at creation copies both names at once; the installation
        // responsible property stays null because nothing is linked to it.
        NodeRef epb = newItem(ADMIN, newList(site, "EPB", LyseDatalistModel.TYPE_EPB_LIST), LyseDatalistModel.TYPE_EPB_LIST,
                field(LyseDatalistModel.ASSOC_EPB_SUPPLIER, "_added"), supplier, field(LyseDatalistModel.ASSOC_EPB_CONTRACT, "_added"), contract);
        assertEquals("draft", prop(epb, LyseModel.PROP_EPB_REVIEW_STATUS));
        assertEquals("Pumps Ltd", prop(epb, LyseDatalistModel.PROP_EPB_SUPPLIER));
        assertEquals("Main contract", prop(epb, LyseDatalistModel.PROP_EPB_CONTRACT));
        assertNull(prop(epb, LyseDatalistModel.PROP_EPB_INSTALLATION_RESPONSIBLE));
        // Unlinking the supplier sets its copied name to an empty string, not null, and leaves the
        // contract name unchanged.
        edit(ADMIN, epb, field(LyseDatalistModel.ASSOC_EPB_SUPPLIER, "_removed"), supplier).expect(200);
        assertEquals("", prop(epb, LyseDatalistModel.PROP_EPB_SUPPLIER));
        assertEquals("Main contract", prop(epb, LyseDatalistModel.PROP_EPB_CONTRACT));

        // The IRL item copies the supplier's name at creation and the definer's name when that
        // link is added by a later edit; unlinking the definer gives an empty string again.
        NodeRef irl = newItem(ADMIN, list(site, "Interface Requirement List"), LyseDatalistModel.TYPE_IRL_LIST,
                field(LyseDatalistModel.ASSOC_IRL_SUPPLIER, "_added"), supplier);
        assertEquals("draft", prop(irl, LyseModel.PROP_IRL_REVIEW_STATUS));
        assertEquals("Pumps Ltd", prop(irl, LyseDatalistModel.PROP_IRL_SUPPLIER));
        edit(ADMIN, irl, field(LyseDatalistModel.ASSOC_IRL_REQUIREMENT_DEFINER, "_added"), contract).expect(200);
        assertEquals("Main contract", prop(irl, LyseDatalistModel.PROP_IRL_DEFINER));
        edit(ADMIN, irl, field(LyseDatalistModel.ASSOC_IRL_REQUIREMENT_DEFINER, "_removed"), contract).expect(200);
        assertEquals("", prop(irl, LyseDatalistModel.PROP_IRL_DEFINER));

        // Each delete posts its own activity, checked as the first feed entry straight after the
        // delete.
        deleteNode(ADMIN, epb);
        assertEquals("no.quanolia.datalist.epb-deleted", activities(site).get(0));
        deleteNode(ADMIN, irl);
        assertEquals("no.quanolia.datalist.irl-deleted", activities(site).get(0));
    }

    @Test
    public void aMeetingsGeneratedPdfsGoWhenUnlinkedOrWithTheMeeting() {
        String site = site("meetings", "hse-site");
        // Form field for the meeting's generated PDF association; its "_added" value below is two
        // node refs joined by a comma.
        String pdfs = field(LyseModel.ASSOC_MEETING_GENERATED_PDF, "");
        NodeRef meeting = newItem(ADMIN, list(site, "Meetings"), LyseDatalistModel.TYPE_HSE_MEETING_LIST);
        NodeRef january = document(ADMIN, site, "january.pdf");
        NodeRef february = document(ADMIN, site, "february.pdf");
        edit(ADMIN, meeting, pdfs + "_added", january + "," + february).expect(200);

        // Unlinking one PDF deletes that document at once, while the other PDF stays linked and
        // exists.
        edit(ADMIN, meeting, pdfs + "_removed", january).expect(200);
        assertFalse("an unlinked PDF is deleted", exists(january));
        assertTrue(exists(february));

        // Deleting the meeting removes the remaining PDF and posts the meeting-deleted activity.
        deleteNode(ADMIN, meeting);
        assertFalse(exists(february));
        assertEquals("no.quanolia.datalist.meeting-deleted", activities(site).get(0));
    }
}
