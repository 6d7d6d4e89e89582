package no.quanolia.alfresco.repo.policy;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.aces;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.activities;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.authority;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.deleteNode;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.document;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.edit;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.exists;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.field;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.group;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.hasAspect;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.label;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.list;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.newItem;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.newList;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.parent;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.prop;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.site;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.targets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.junit.Test;

/**
 * The MCC site's items, edited through the item forms: MC and commissioning packages keep each
 * other's link and status in step and file their attachments (MCCPackagesPolicy,
 * MCCCommissioningPackagesPolicy), cables and signals of a package get the package contractor's
 * access (MCCCablePolicy, MCCSignalPolicy), a work permit names its contractor site
 * (MCCSafeWorkPermitPolicy), everyone may read a document item (ProjectPermissionPolicy) and its owner
 * gets access to it (MCCVariousDocumentsPolicy)
 * and an MCC action keeps its status (MccActionListPolicies).
 */
public class MccPoliciesTest {

    private static final String ATTACHMENTS = field(LyseDatalistModel.ASSOC_ATTACHMENTS, "");

    @Test
    public void packagesAndCommissioningPackagesLinkBothWaysAndFileAttachments() {
        String site = site("mcc", "mcc-site");
        NodeRef first = newItem(ADMIN, list(site, "MC packages"), LyseDatalistModel.TYPE_MCC_PACKAGES, LyseModel.PROP_MCC_PACKAGES_MC_PACKAGE, "MC-1");
        NodeRef second = newItem(ADMIN, list(site, "MC packages"), LyseDatalistModel.TYPE_MCC_PACKAGES, LyseModel.PROP_MCC_PACKAGES_MC_PACKAGE, "MC-2");
        assertEquals("new", prop(second, LyseModel.PROP_MCC_PACKAGES_STATUS));
        assertEquals(1, targets(second, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER).size());
        NodeRef secondFolder = targets(second, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER).get(0);
        assertEquals("Packages-" + prop(second, LyseDatalistModel.PROP_DATALISTITEM_ID) + "-attachments", prop(secondFolder, ContentModel.PROP_NAME));
        assertEquals("MC packages", prop(parent(secondFolder), ContentModel.PROP_NAME));

        String mcPackages = field(LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE, "");
        NodeRef cp = newItem(ADMIN, list(site, "Commissioning packages"), LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES,
                mcPackages + "_added", first);
        assertEquals("start", prop(cp, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS));
        assertEquals("start", prop(first, LyseModel.PROP_MCC_PACKAGES_COMMISSIONING_STATUS));
        assertEquals(List.of(cp), targets(first, LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE));
        NodeRef cpFolder = targets(cp, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER).get(0);
        assertEquals("Commissioning packages", prop(parent(cpFolder), ContentModel.PROP_NAME));

        edit(ADMIN, cp, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS, "commissioning_for_approval").expect(200);
        assertEquals("commissioning_for_approval", prop(first, LyseModel.PROP_MCC_PACKAGES_COMMISSIONING_STATUS));
        edit(ADMIN, first, LyseModel.PROP_MCC_PACKAGES_MC_PACKAGE, "MC-1b").expect(200);
        assertEquals(prop(first, LyseDatalistModel.PROP_DATALISTITEM_ID) + " - MC-1b",
                prop(cp, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE_AS_TEXT));

        NodeRef checklist = document(ADMIN, site, "checklist.txt");
        edit(ADMIN, cp, ATTACHMENTS + "_added", checklist).expect(200);
        assertEquals(cpFolder, parent(checklist));
        assertTrue("attached past the start status", hasAspect(checklist, ContentModel.ASPECT_UNDELETABLE));
        NodeRef drawing = document(ADMIN, site, "drawing.txt");
        edit(ADMIN, second, ATTACHMENTS + "_added", drawing).expect(200);
        assertEquals(secondFolder, parent(drawing));
        assertFalse("a new package's attachment stays deletable", hasAspect(drawing, ContentModel.ASPECT_UNDELETABLE));

        edit(ADMIN, cp, mcPackages + "_removed", first, mcPackages + "_added", second).expect(200);
        assertEquals(List.of(), targets(first, LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE));
        assertNull(prop(first, LyseModel.PROP_MCC_PACKAGES_COMMISSIONING_STATUS));
        assertEquals(List.of(cp), targets(second, LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE));
        assertEquals("commissioning_for_approval", prop(second, LyseModel.PROP_MCC_PACKAGES_COMMISSIONING_STATUS));

        deleteNode(ADMIN, cp);
        assertFalse(exists(checklist));
        assertTrue(exists(drawing));
        assertEquals("no.quanolia.datalist.mcc-commissioning-packages-deleted", activities(site).get(0));
    }

    @Test
    public void packagesCountTheirPunchItemsAndDropThemWithTheContract() {
        String site = site("mcc", "mcc-site");
        String contractor = site("contractor", "contractor-project");
        NodeRef contract = group(contractor, "Contract", "Contract of contractor title");
        NodeRef mcPackage = newItem(ADMIN, list(site, "MC packages"), LyseDatalistModel.TYPE_MCC_PACKAGES,
                field(LyseModel.ASSOC_MCC_PACKAGES_CONTRACT, "_added"), contract);
        String punchPackage = field(LyseModel.ASSOC_PUNCH_MC_PACKAGE, "_added");
        NodeRef punchList = list(contractor, "Punch List");
        NodeRef pa = newItem(ADMIN, punchList, LyseDatalistModel.TYPE_PUNCH_LIST, LyseModel.PROP_PUNCH_CATEGORY, "PA", punchPackage, mcPackage);
        newItem(ADMIN, punchList, LyseDatalistModel.TYPE_PUNCH_LIST, LyseModel.PROP_PUNCH_CATEGORY, "PA", punchPackage, mcPackage);
        newItem(ADMIN, punchList, LyseDatalistModel.TYPE_PUNCH_LIST, LyseModel.PROP_PUNCH_CATEGORY, "PB", punchPackage, mcPackage);
        assertEquals(2, prop(mcPackage, LyseModel.PROP_MCC_PACKAGES_PA_PUNCH_ITEMS));
        assertEquals(1, prop(mcPackage, LyseModel.PROP_MCC_PACKAGES_PB_PUNCH_ITEMS));

        edit(ADMIN, pa, field(LyseModel.ASSOC_PUNCH_MC_PACKAGE, "_removed"), mcPackage).expect(200);
        assertEquals(1, prop(mcPackage, LyseModel.PROP_MCC_PACKAGES_PA_PUNCH_ITEMS));

        edit(ADMIN, mcPackage, field(LyseModel.ASSOC_MCC_PACKAGES_CONTRACT, "_removed"), contract).expect(200);
        assertEquals("the contractor's punch items are unlinked", 0, targetsOf(mcPackage).size());
        assertEquals(0, prop(mcPackage, LyseModel.PROP_MCC_PACKAGES_PB_PUNCH_ITEMS));
    }

    @Test
    public void cablesAndSignalsOfAPackageGetTheContractorsAccess() {
        String site = site("mcc", "mcc-site");
        String contractor = site("contractor", "contractor-project");
        NodeRef contract = authority("GROUP_site_" + contractor);
        String comm = "GROUP_site_" + contractor + "_SiteContractorComm=SiteCollaborator";
        String contractField = field(LyseModel.ASSOC_MCC_PACKAGES_CONTRACT, "");
        NodeRef mcPackage = newItem(ADMIN, list(site, "MC packages"), LyseDatalistModel.TYPE_MCC_PACKAGES, contractField + "_added", contract);
        NodeRef bare = newItem(ADMIN, list(site, "MC packages"), LyseDatalistModel.TYPE_MCC_PACKAGES);

        NodeRef cable = newItem(ADMIN, newList(site, "Cables", LyseDatalistModel.TYPE_MCC_CABLES), LyseDatalistModel.TYPE_MCC_CABLES,
                field(LyseModel.ASSOC_MCC_CABLES_COMMISSIONING_PACKAGE, "_added"), mcPackage);
        assertEquals(contractor, prop(cable, LyseModel.PROP_MCC_CABLES_CONTRACT));
        assertEquals("contractor title", prop(cable, LyseModel.PROP_MCC_CABLES_CONTRACTOR_AS_TEXT));
        assertTrue(aces(cable).toString(), aces(cable).contains(comm));

        NodeRef signal = newItem(ADMIN, list(site, "Signals"), LyseDatalistModel.TYPE_MCC_SIGNAL,
                field(LyseModel.ASSOC_MCC_SIGNAL_COMMISSIONING_PACKAGE, "_added"), bare);
        assertNull("a package without a contract grants nothing", prop(signal, LyseModel.PROP_MCC_SIGNAL_CONTRACT));
        assertFalse(aces(signal).contains(comm));
        edit(ADMIN, bare, contractField + "_added", contract).expect(200);
        assertEquals(contractor, prop(signal, LyseModel.PROP_MCC_SIGNAL_CONTRACT));
        assertEquals("contractor title", prop(signal, LyseModel.PROP_MCC_SIGNAL_CONTRACT_DISPLAY_NAME));
        assertTrue(aces(signal).toString(), aces(signal).contains(comm));

        edit(ADMIN, bare, contractField + "_removed", contract).expect(200);
        assertFalse(aces(signal).toString(), aces(signal).contains(comm));
        edit(ADMIN, cable, field(LyseModel.ASSOC_MCC_CABLES_COMMISSIONING_PACKAGE, "_removed"), mcPackage).expect(200);
        assertFalse(aces(cable).toString(), aces(cable).contains(comm));
    }

    @Test
    public void aWorkPermitNamesItsContractorSite() {
        String site = site("mcc", "mcc-site");
        String contractor = site("contractor", "contractor-project");
        NodeRef group = authority("GROUP_site_" + contractor + "_SiteContractorRep");
        String contractorField = field(LyseModel.ASSOC_SWP_CONTRACTOR, "");
        NodeRef permit = newItem(ADMIN, list(site, "Safe Work Permits"), LyseDatalistModel.TYPE_MCC_SAFE_WORK_PERMIT,
                LyseModel.PROP_SWP_TITLE, "Hot work", contractorField + "_added", group);
        NodeRef other = newItem(ADMIN, list(site, "Safe Work Permits"), LyseDatalistModel.TYPE_MCC_SAFE_WORK_PERMIT, LyseModel.PROP_SWP_TITLE, "Cold work");
        assertEquals(contractor, prop(permit, LyseModel.PROP_SWP_CONTRACTOR_SITE_NAME));
        assertEquals("contractor title", prop(permit, LyseModel.PROP_SWP_CONTRACTOR_SITE_DISPLAY_NAME));
        assertNull(prop(other, LyseModel.PROP_SWP_CONTRACTOR_SITE_NAME));

        edit(ADMIN, permit, contractorField + "_removed", group).expect(200);
        assertNull(prop(permit, LyseModel.PROP_SWP_CONTRACTOR_SITE_NAME));
        assertNull(prop(permit, LyseModel.PROP_SWP_CONTRACTOR_SITE_DISPLAY_NAME));
    }

    @Test
    public void aDocumentOwnerMayEditTheDocumentAndItsAttachments() {
        String site = site("mcc", "mcc-site");
        String owner = "GROUP_site_" + site + "_SiteMCCContractors";
        String ownerAce = owner + "=SiteCollaborator";
        String ownerField = field(LyseModel.ASSOC_VD_OWNER, "");
        NodeRef item = newItem(ADMIN, list(site, "Various documents"), LyseDatalistModel.TYPE_MCC_VARIOUS_DOCUMENTS_LIST);
        assertTrue(aces(item).toString(), aces(item).contains("GROUP_EVERYONE=SiteConsumer"));
        NodeRef early = document(ADMIN, site, "early.txt");
        edit(ADMIN, item, ATTACHMENTS + "_added", early).expect(200);
        assertFalse("no owner, no grant", aces(early).contains(ownerAce));

        edit(ADMIN, item, ownerField + "_added", authority(owner)).expect(200);
        assertTrue(aces(item).toString(), aces(item).contains(ownerAce));
        assertTrue(aces(early).contains(ownerAce));
        NodeRef late = document(ADMIN, site, "late.txt");
        edit(ADMIN, item, ATTACHMENTS + "_added", late).expect(200);
        assertTrue(aces(late).toString(), aces(late).contains(ownerAce));

        edit(ADMIN, item, ATTACHMENTS + "_removed", late).expect(200);
        assertFalse(aces(late).contains(ownerAce));
        edit(ADMIN, item, ownerField + "_removed", authority(owner)).expect(200);
        assertFalse(aces(item).contains(ownerAce));
        assertFalse(aces(early).contains(ownerAce));
    }

    @Test
    public void mccActionsStartAsDraftMirrorTheirStatusAndTakeTheirAttachments() {
        String site = site("mcc", "mcc-site");
        NodeRef actions = newList(site, "MCC actions", LyseDatalistModel.TYPE_MCC_ACTION_LIST);
        NodeRef first = newItem(ADMIN, actions, LyseDatalistModel.TYPE_MCC_ACTION_LIST, LyseModel.PROP_MCC_HEADING, "Flush pipes");
        NodeRef second = newItem(ADMIN, actions, LyseDatalistModel.TYPE_MCC_ACTION_LIST, LyseModel.PROP_MCC_HEADING, "Test valves");
        assertEquals("draft", prop(first, LyseModel.PROP_MCC_ACTION_REVIEW_STATUS));
        assertEquals("draft", prop(second, LyseModel.PROP_MCC_ACTION_REVIEW_STATUS));

        edit(ADMIN, first, LyseModel.PROP_MCC_ACTION_REVIEW_STATUS, "done").expect(200);
        assertEquals(label("mccActionReviewStatusConstraint", "done"), prop(first, LyseModel.PROP_HSE_STATUS));
        assertEquals("the start status is mirrored too", label("mccActionReviewStatusConstraint", "draft"), prop(second, LyseModel.PROP_HSE_STATUS));

        NodeRef report = document(ADMIN, site, "flushing.txt");
        edit(ADMIN, first, ATTACHMENTS + "_added", report).expect(200);
        deleteNode(ADMIN, first);
        assertFalse(exists(report));
        assertEquals("no.quanolia.datalist.action-deleted", activities(site).get(0));
    }

    private static List<NodeRef> targetsOf(NodeRef mcPackage) {
        List<NodeRef> punchItems = new java.util.ArrayList<NodeRef>();
        for (org.alfresco.service.cmr.repository.AssociationRef ref : PolicyTestSupport.asAdmin(
                () -> PolicyTestSupport.nodeService().getSourceAssocs(mcPackage, LyseModel.ASSOC_PUNCH_MC_PACKAGE))) {
            punchItems.add(ref.getSourceRef());
        }
        return punchItems;
    }
}
