/*
 * Tests the civil site's item policies end to end. Each test makes a civil-site (one also makes a
 * contractor project), then creates items, edits them through the item forms and deletes them. It
 * asserts properties, aspects, parents, the newest activity and permission entries, which aces
 * gives as "authority=role" strings. label(constraint, value) gives the display text that a status
 * mirror in PROP_HSE_STATUS is expected to hold. Two local helpers read a node's current version
 * label and create a named folder at a site's document library root.
 */
package no.quanolia.alfresco.repo.policy;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.aces;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.activities;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.asAdmin;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.assertSharedAttachmentStaysWhenRemovedFromOne;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.bean;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.deleteNode;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.document;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.edit;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.exists;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.field;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.group;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.hasAspect;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.inTxn;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.label;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.list;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.newItem;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.newList;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.nodeService;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.parent;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.prop;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.props;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.site;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.targets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.junit.Test;

/**
 * The civil site's items, edited through the item forms: actions and punch items start as draft and
 * mirror their status (CivilActionListPolicies, CivilPunchListPolicies), a contract gets its locked
 * placeholder (CivilContractPolicies), a contractor's document asks for a responsible before a
 * review and shares itself with its interface reviewers (CivilCdlPolicies), measured quantities and
 * quality controls file their attachments (CivilMeasuredQuantityPolicy, CivilQcPolicy), a measured
 * quantity's versions are minor while it carries lyse:triggerMinorVersion (CivilMeasuredQuantityPolicy), and reports
 * move into their document library folder once it exists (CivilReportingPolicy, MonthlyReportPolicy).
 */
public class CivilPoliciesTest {

    /**
     * Bare form field name of the attachments association, shared by the tests; each edit adds
     * "_added" or "_removed".
     */
    private static final String ATTACHMENTS = field(LyseDatalistModel.ASSOC_ATTACHMENTS, "");

    @Test
    public void actionsAndPunchItemsStartAsDraftMirrorTheirStatusAndTakeTheirAttachments() {
        String site = site("civil", "civil-site");
        // The actions list is created with newList for the given item type, while the punch list
        // is looked up by name with list.
        NodeRef action = newItem(ADMIN, newList(site, "Civil actions", LyseDatalistModel.TYPE_CIVIL_ACTION), LyseDatalistModel.TYPE_CIVIL_ACTION);
        NodeRef punch = newItem(ADMIN, list(site, "Punch list"), LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST, LyseModel.PROP_CIVIL_PUNCH_CATEGORY, "PA");
        // A second punch item is left unedited so its mirror can show that editing one item does
        // not touch another.
        NodeRef punch2 = newItem(ADMIN, list(site, "Punch list"), LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST, LyseModel.PROP_CIVIL_PUNCH_CATEGORY, "PB");
        assertEquals("draft", prop(action, LyseModel.PROP_CIVIL_ACTION_REVIEW_STATUS));
        assertEquals("draft", prop(punch, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS));
        assertEquals("draft", prop(punch2, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS));

        edit(ADMIN, action, LyseModel.PROP_CIVIL_ACTION_REVIEW_STATUS, "done").expect(200);
        edit(ADMIN, punch, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS, "done").expect(200);
        // The mirror holds the constraint's label for "done", not the raw value. punch2 still
        // shows the label of "draft", the status it got on create.
        assertEquals(label("civilActionReviewStatusConstraint", "done"), prop(action, LyseModel.PROP_HSE_STATUS));
        assertEquals(label("civilpunchReviewStatusConstraint", "done"), prop(punch, LyseModel.PROP_HSE_STATUS));
        assertEquals(label("civilpunchReviewStatusConstraint", "draft"), prop(punch2, LyseModel.PROP_HSE_STATUS));

        SiteService siteService = bean("SiteService");
        // A plain project document is created and deleted. The loop then checks that none of the
        // item-deletion activities was posted for a node that is not a data list item.
        NodeRef plain = asAdmin(() -> nodeService().createNode(siteService.getContainer(site, SiteService.DOCUMENT_LIBRARY),
                ContentModel.ASSOC_CONTAINS, QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "plain"), LyseModel.TYPE_DOCUMENT,
                props(ContentModel.PROP_NAME, "plain.txt")).getChildRef());
        deleteNode(ADMIN, plain);
        for (String type : new String[] {"civil-punch-deleted", "civil.action-deleted", "cdl-civil-deleted", "cdl-contract-deleted",
                "civil-mq-deleted", "company-document-deleted", "cdl-deleted"}) {
            assertFalse(type, activities(site).contains("no.quanolia.datalist." + type));
        }

        // The photo goes to the punch item and the notes to the action, so each delete below can
        // be seen to take only its own item's attachment.
        NodeRef photo = document(ADMIN, site, "crack.txt");
        NodeRef notes = document(ADMIN, site, "notes.txt");
        edit(ADMIN, action, ATTACHMENTS + "_added", notes).expect(200);
        edit(ADMIN, punch, ATTACHMENTS + "_added", photo).expect(200);
        // The punch delete runs in a transaction that then throws, which rolls the delete back.
        // fail() is reached only if the exception does not come out of inTxn.
        try {
            inTxn(ADMIN, () -> {
                nodeService().deleteNode(punch);
                throw new IllegalStateException("undone");
            });
            fail();
        } catch (IllegalStateException expected) {
        }
        // The photo must still exist after both the rolled-back delete of punch and a committed
        // delete of punch2, which holds no attachment.
        deleteNode(ADMIN, punch2);
        assertTrue("the attachment of an item whose delete was undone stays", exists(photo));
        // Each committed delete removes only that item's attachment, and its own deletion activity
        // becomes the newest.
        deleteNode(ADMIN, punch);
        assertFalse(exists(photo));
        assertTrue(exists(notes));
        assertEquals("no.quanolia.datalist.civil-punch-deleted", activities(site).get(0));
        deleteNode(ADMIN, action);
        assertFalse(exists(notes));
        assertEquals("no.quanolia.datalist.civil.action-deleted", activities(site).get(0));
    }

    @Test
    public void aContractGetsALockedPlaceholderThatGoesWithIt() {
        String site = site("civil", "civil-site");
        // Two contracts are made so the placeholders can be shown to sit in different folders.
        NodeRef first = newItem(ADMIN, list(site, "Contracts"), LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST);
        NodeRef second = newItem(ADMIN, list(site, "Contracts"), LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST);
        assertEquals("draft", prop(first, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS));
        NodeRef placeholder = targets(first, LyseModel.ASSOC_CIVIL_CDL_DOCUMENT).get(0);
        // The placeholder is named from the item's id followed by "-fileholder.txt", so an id X
        // gives "X-fileholder.txt".
        assertEquals(prop(first, LyseDatalistModel.PROP_DATALISTITEM_ID) + "-fileholder.txt", prop(placeholder, ContentModel.PROP_NAME));
        // The placeholder sits in a per-item folder whose own parent is named "Contracts"; the
        // check after this shows the second contract gets a separate folder.
        assertEquals("Contracts", prop(parent(parent(placeholder)), ContentModel.PROP_NAME));
        assertTrue(hasAspect(placeholder, LyseModel.ASPECT_CONTRACT_RELATED));
        assertTrue(hasAspect(placeholder, LyseModel.ASPECT_LOCKED));
        NodeRef other = targets(second, LyseModel.ASSOC_CIVIL_CDL_DOCUMENT).get(0);
        assertFalse(parent(placeholder).equals(parent(other)));

        // Approving the second contract mirrors the label of "approved" into its status mirror.
        edit(ADMIN, second, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, "approved").expect(200);
        assertEquals(label("civilCdlReviewStatusConstraint", "approved"), prop(second, LyseModel.PROP_HSE_STATUS));

        // Deleting the first contract removes its placeholder only; the second contract's
        // placeholder survives, and the contract-deletion activity is newest.
        deleteNode(ADMIN, first);
        assertFalse(exists(placeholder));
        assertTrue(exists(other));
        assertEquals("no.quanolia.datalist.cdl-contract-deleted", activities(site).get(0));
    }

    @Test
    public void aContractorsDocumentNeedsAResponsibleForAReviewAndSharesWithItsReviewers() {
        String site = site("civil", "civil-site");
        // Authority name of the site's Reviewers group as it appears in permission entries.
        // group(...) creates that group and returns its node, which the association field needs.
        String reviewers = "GROUP_site_" + site + "_Reviewers";
        NodeRef reviewerGroup = group(site, "Reviewers", "Reviewers");
        NodeRef cdlList = newList(site, "Civil contractor documents", LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT);
        NodeRef item = newItem(ADMIN, cdlList, LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT);
        assertEquals("draft", prop(item, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS));
        assertEquals(label("civilCdlReviewStatusConstraint", "draft"), prop(item, LyseModel.PROP_HSE_STATUS));

        // Saving "approvedWithComments" and then saving start-new-review as false leaves the
        // status at "approved".
        edit(ADMIN, item, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, "approvedWithComments").expect(200);
        edit(ADMIN, item, LyseModel.PROP_CIVIL_CDL_START_NEW_REVIEW, false).expect(200);
        assertEquals("approved", prop(item, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS));

        // With no responsible set, starting a review is refused. The edit does not return 200, the
        // flag is not stored as true, and no workflow id is recorded.
        assertFalse("no review without a responsible", edit(ADMIN, item, LyseModel.PROP_CIVIL_CDL_START_NEW_REVIEW, true).code == 200);
        assertFalse(Boolean.TRUE.equals(prop(item, LyseModel.PROP_CIVIL_CDL_START_NEW_REVIEW)));
        assertNull(prop(item, LyseDatalistModel.PROP_WORKFLOW_ID));

        NodeRef drawing = document(ADMIN, site, "drawing.txt");
        // The reviewer group and an attachment are linked in one edit. Afterwards both the item
        // and the attachment grant the reviewers SiteConsumer.
        edit(ADMIN, item, field(LyseDatalistModel.ASSOC_CIVIL_CDL_INTERFACE_REVIEWERS, "_added"), reviewerGroup,
                ATTACHMENTS + "_added", drawing).expect(200);
        assertTrue(aces(item).toString(), aces(item).contains(reviewers + "=SiteConsumer"));
        assertTrue(aces(drawing).toString(), aces(drawing).contains(reviewers + "=SiteConsumer"));

        // Unlinking the reviewers withdraws that entry from the item and also from the attachment
        // that is still linked.
        edit(ADMIN, item, field(LyseDatalistModel.ASSOC_CIVIL_CDL_INTERFACE_REVIEWERS, "_removed"), reviewerGroup).expect(200);
        assertFalse(aces(item).toString(), aces(item).contains(reviewers + "=SiteConsumer"));
        assertFalse(aces(drawing).toString(), aces(drawing).contains(reviewers + "=SiteConsumer"));

        // The drawing is linked only to this item, so unlinking deletes it.
        edit(ADMIN, item, ATTACHMENTS + "_removed", drawing).expect(200);
        assertFalse("an unlinked attachment is deleted", exists(drawing));
        deleteNode(ADMIN, item);
        assertEquals("no.quanolia.datalist.cdl-civil-deleted", activities(site).get(0));
    }

    @Test
    public void measuredQuantitiesFileTheirAttachmentsAndShareTheirDocument() {
        String site = site("civil", "civil-site");
        NodeRef first = newItem(ADMIN, list(site, "Measured quantity"), LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY);
        NodeRef second = newItem(ADMIN, list(site, "Measured quantity"), LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY);
        // A new measured quantity starts as "not_started" with an accumulated quantity of 0 and
        // carries the minor-version aspect. The quantity is read as a Number, so any numeric
        // property type passes.
        assertEquals("not_started", prop(first, LyseModel.PROP_CIVIL_MQ_STATUS));
        assertEquals(0, ((Number) prop(first, LyseModel.PROP_CIVIL_MQ_ACCUMULATED_QUANTITY)).intValue());
        assertTrue(hasAspect(first, LyseModel.ASPECT_TRIGGER_MINOR_VERSION));
        NodeRef folder = targets(second, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER).get(0);
        // The folder name is "Measured quantities-", then the item id, then "-attachments".
        assertEquals("Measured quantities-" + prop(second, LyseDatalistModel.PROP_DATALISTITEM_ID) + "-attachments",
                prop(folder, ContentModel.PROP_NAME));
        assertTrue(hasAspect(folder, LyseModel.ASPECT_HSE_NEC_RELATED));
        // The SiteCompanyRep collaborator entry is checked on the folder's parent, not on the
        // folder itself.
        assertTrue(aces(parent(folder)).toString(), aces(parent(folder)).contains("GROUP_site_" + site + "_SiteCompanyRep=SiteCollaborator"));
        assertEquals(label("civilMqStatusConstraint", "not_started"), prop(second, LyseModel.PROP_HSE_STATUS));

        NodeRef sheet = document(ADMIN, site, "sheet.txt");
        NodeRef bill = document(ADMIN, site, "bill.txt");
        // One edit adds an attachment and links a document through the separate measured-quantity
        // document association. Only the linked document gains the SiteContractorRep collaborator
        // entry; the attachment is just moved into the folder.
        edit(ADMIN, second, ATTACHMENTS + "_added", sheet, field(LyseModel.ASSOC_CIVIL_MQ_DOCUMENT, "_added"), bill).expect(200);
        assertEquals(folder, parent(sheet));
        assertTrue(aces(bill).toString(), aces(bill).contains("GROUP_site_" + site + "_SiteContractorRep=SiteCollaborator"));
        assertFalse(aces(sheet).toString(), aces(sheet).contains("GROUP_site_" + site + "_SiteContractorRep=SiteCollaborator"));

        edit(ADMIN, second, ATTACHMENTS + "_removed", sheet).expect(200);
        // Unlinking the sheet removes it from the folder and from the repository.
        assertFalse("an unlinked attachment leaves its folder", exists(sheet));
        deleteNode(ADMIN, second);
        assertEquals("no.quanolia.datalist.civil-mq-deleted", activities(site).get(0));
    }

    @Test
    public void anAttachmentAnotherMeasuredQuantityHoldsStaysWhenRemovedFromOne() {
        assertSharedAttachmentStaysWhenRemovedFromOne(site("civil", "civil-site"), "Measured quantity", LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY);
    }

    @Test
    public void aMeasuredQuantityVersionsMinorWhileMarkedForItAndMajorOtherwise() {
        // Version labels are checked after each heading edit.
        NodeRef item = newItem(ADMIN, list(site("civil", "civil-site"), "Measured quantity"), LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY);
        edit(ADMIN, item, LyseModel.PROP_CIVIL_MQ_HEADING, "Concrete").expect(200);
        // While the item carries the minor-version aspect, the heading edit gives "1.1".
        assertEquals("1.1", version(item));
        asAdmin(() -> {
            nodeService().removeAspect(item, LyseModel.ASPECT_TRIGGER_MINOR_VERSION);
            return null;
        });
        // With the aspect removed, the next edit jumps to the next major version, "1.1" to "2.0".
        edit(ADMIN, item, LyseModel.PROP_CIVIL_MQ_HEADING, "Steel").expect(200);
        assertEquals("2.0", version(item));
    }

    /**
     * Label of the node's current version from the VersionService bean, such as "1.1".
     */
    private static String version(NodeRef item) {
        return PolicyTestSupport.<VersionService>bean("VersionService").getCurrentVersion(item).getVersionLabel();
    }

    @Test
    public void anAttachmentAnotherQualityControlHoldsStaysWhenRemovedFromOne() {
        assertSharedAttachmentStaysWhenRemovedFromOne(site("civil", "civil-site"), "Quality control", LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL);
    }

    @Test
    public void qualityControlsFileTheirAttachmentsAndKeepMonthAndWeekApart() {
        String site = site("civil", "civil-site");
        // The item is created with a month set, so the week/month checks below start from a month
        // value.
        NodeRef qc = newItem(ADMIN, list(site, "Quality control"), LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL, LyseModel.PROP_MONTH, "March");
        NodeRef folder = targets(qc, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER).get(0);
        // Folder name is "Qc-", then the item id, then "-attachments". The folder sits under a
        // folder named "Quality control" and carries the civil QC aspect.
        assertEquals("Qc-" + prop(qc, LyseDatalistModel.PROP_DATALISTITEM_ID) + "-attachments", prop(folder, ContentModel.PROP_NAME));
        assertEquals("Quality control", prop(parent(folder), ContentModel.PROP_NAME));
        assertTrue(hasAspect(folder, LyseModel.ASPECT_CIVIL_QC_RELATED));

        NodeRef report = document(ADMIN, site, "inspection.txt");
        edit(ADMIN, qc, ATTACHMENTS + "_added", report).expect(200);
        assertEquals(folder, parent(report));

        // Week and month exclude each other. Setting week 12 blanks the month to an empty string,
        // while setting "April" then clears the week to null.
        edit(ADMIN, qc, LyseModel.PROP_WEEK, 12).expect(200);
        assertEquals("", prop(qc, LyseModel.PROP_MONTH));
        assertEquals(12, prop(qc, LyseModel.PROP_WEEK));
        edit(ADMIN, qc, LyseModel.PROP_MONTH, "April").expect(200);
        assertEquals("April", prop(qc, LyseModel.PROP_MONTH));
        assertNull(prop(qc, LyseModel.PROP_WEEK));

        edit(ADMIN, qc, ATTACHMENTS + "_removed", report).expect(200);
        assertFalse(exists(report));

        // An item created with no month can take a week directly, and the week is kept.
        NodeRef weekly = newItem(ADMIN, list(site, "Quality control"), LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL);
        edit(ADMIN, weekly, LyseModel.PROP_WEEK, 9).expect(200);
        assertEquals(9, prop(weekly, LyseModel.PROP_WEEK));
    }

    @Test
    public void reportsMoveIntoTheirFolderOnlyOnceItExists() {
        String civil = site("civil", "civil-site");
        String contractor = site("contractor", "contractor-project");
        NodeRef civilReports = list(civil, "Reporting");
        NodeRef monthlyReports = list(contractor, "Monthly Reports");
        // No document library folder of the list's name exists yet, so both reports stay in their
        // data lists.
        NodeRef before = newItem(ADMIN, civilReports, LyseDatalistModel.TYPE_CIVIL_REPORTING, LyseModel.PROP_WEEK, 3);
        NodeRef monthlyBefore = newItem(ADMIN, monthlyReports, LyseDatalistModel.TYPE_MONTHLY_REPORT);
        assertEquals(civilReports, parent(before));
        assertEquals(monthlyReports, parent(monthlyBefore));

        // Folders named like the lists are created at the document library root. Reports made
        // after that move into them, while the earlier report stays where it was.
        NodeRef reporting = folder(civil, "Reporting");
        NodeRef monthly = folder(contractor, "Monthly Reports");
        NodeRef after = newItem(ADMIN, civilReports, LyseDatalistModel.TYPE_CIVIL_REPORTING, LyseModel.PROP_WEEK, 4);
        NodeRef monthlyAfter = newItem(ADMIN, monthlyReports, LyseDatalistModel.TYPE_MONTHLY_REPORT);
        assertEquals(reporting, parent(after));
        assertEquals(monthly, parent(monthlyAfter));
        assertEquals(civilReports, parent(before));

        // Civil reports follow the same week/month exclusion as quality controls: month clears
        // week to null, and week blanks month to "".
        edit(ADMIN, after, LyseModel.PROP_MONTH, "May").expect(200);
        assertNull(prop(after, LyseModel.PROP_WEEK));
        edit(ADMIN, after, LyseModel.PROP_WEEK, 5).expect(200);
        assertEquals("", prop(after, LyseModel.PROP_MONTH));

        NodeRef weekly = newItem(ADMIN, civilReports, LyseDatalistModel.TYPE_CIVIL_REPORTING);
        edit(ADMIN, weekly, LyseModel.PROP_WEEK, 6).expect(200);
        assertEquals(6, prop(weekly, LyseModel.PROP_WEEK));
    }

    /** Creates a folder of the name at the root of the site's document library. */
    private static NodeRef folder(String site, String name) {
        SiteService siteService = bean("SiteService");
        return asAdmin(() -> nodeService().createNode(siteService.getContainer(site, SiteService.DOCUMENT_LIBRARY),
                ContentModel.ASSOC_CONTAINS, QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(name)),
                ContentModel.TYPE_FOLDER, props(ContentModel.PROP_NAME, name)).getChildRef());
    }
}
