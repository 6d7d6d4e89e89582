/*
 * Tests the document and folder policies of project items. Items are created and edited through
 * the forms; some nodes are created directly through the node service inside inTxn as a given
 * user, so that user is the creator. The tests check placeholders and folders, aspects, parents,
 * permission entries as "authority=role" strings, inheritance and activities. Local helpers make a
 * site member in a role group, read whether a node inherits permissions, create folders and
 * content nodes, and write plain-text content.
 */
package no.quanolia.alfresco.repo.policy;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.addGroupMember;
import static no.quanolia.alfresco.repo.HostTestSupport.addSiteMember;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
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
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.hasAspect;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.inTxn;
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
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.ContentModel;
import org.alfresco.model.ForumModel;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.junit.Test;

/**
 * Documents and folders of project items: contract and company document items get their locked
 * placeholder (ContractPolicies, CompanysDocumentPolicies), an NEC item its restricted attachment
 * folder (NecPolicy), a generic document is shared by the side of its creator (GenericDocumentPolicy,
 * ProjectPermissionPolicy), an item's discussion is open to site consumers (CreateDatalistForumPolicy),
 * folders below an attachment folder are editable and kept while not empty (FolderPolicy), and a
 * document gets its file extension and reports its metadata changes (LyseDocumentPolicies).
 */
public class DocumentPoliciesTest {

    @Test
    public void contractAndCompanyDocumentItemsGetTheirLockedPlaceholder() {
        String site = site("documents", "contractor-project");
        // Two company document items are made so their linked folders can be shown to differ.
        NodeRef contract = newItem(ADMIN, list(site, "Contract"), LyseDatalistModel.TYPE_CONTRACT_LIST);
        NodeRef companysList = newList(site, "Companys Documents", LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST);
        NodeRef companys = newItem(ADMIN, companysList, LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST);
        NodeRef other = newItem(ADMIN, companysList, LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST);
        assertEquals("draft", prop(contract, LyseModel.PROP_CDL_REVIEW_STATUS));
        assertEquals("draft", prop(companys, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS));

        // The contract placeholder is named from the item id with "-fileholder.txt" and sits in a
        // per-item folder under "Contract".
        NodeRef contractDoc = targets(contract, LyseModel.ASSOC_CDL_DOCUMENT).get(0);
        assertEquals(prop(contract, LyseDatalistModel.PROP_DATALISTITEM_ID) + "-fileholder.txt", prop(contractDoc, ContentModel.PROP_NAME));
        assertEquals("Contract", prop(parent(parent(contractDoc)), ContentModel.PROP_NAME));
        assertTrue(hasAspect(contractDoc, LyseModel.ASPECT_CONTRACT_RELATED));
        assertTrue(hasAspect(contractDoc, LyseModel.ASPECT_LOCKED));

        // The company document lies in the item's linked folder, which sits under "Companys
        // Documents".
        NodeRef companysDoc = targets(companys, LyseModel.ASSOC_COMPANY_DOCUMENT).get(0);
        NodeRef folder = targets(companys, LyseDatalistModel.ASSOC_LINKED_DOCLIB_FOLDER).get(0);
        assertEquals(folder, parent(companysDoc));
        assertEquals("Companys Documents", prop(parent(folder), ContentModel.PROP_NAME));
        assertTrue(hasAspect(companysDoc, LyseModel.ASPECT_COMPANY_DOCUMENT_RELATED));
        // The item stores the site's short name.
        assertEquals(site, prop(companys, LyseModel.PROP_SHORTNAME));
        assertFalse(folder.equals(targets(other, LyseDatalistModel.ASSOC_LINKED_DOCLIB_FOLDER).get(0)));

        // A second company document is created directly in the first item's folder and given the
        // company-document aspect before it is linked to the other item.
        NodeRef linked = inTxn(ADMIN, () -> {
            NodeRef doc = nodeService().createNode(folder, ContentModel.ASSOC_CONTAINS,
                    QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "revision"), LyseModel.TYPE_CONTENT,
                    props(ContentModel.PROP_NAME, "revision.txt")).getChildRef();
            nodeService().addAspect(doc, LyseModel.ASPECT_COMPANY_DOCUMENT_RELATED, null);
            return doc;
        });
        edit(ADMIN, other, field(LyseModel.ASSOC_COMPANY_DOCUMENT, "_added"), linked).expect(200);
        // Deleting the linked document must throw a runtime exception whose message contains
        // "linkedCdl". String.valueOf turns a null message into "null", so the check fails as an
        // assertion rather than throwing.
        try {
            deleteNode(ADMIN, linked);
            fail("a company document linked to its item cannot be deleted");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), String.valueOf(expected.getMessage()).contains("linkedCdl"));
        }
        assertTrue(exists(linked));

        // Deleting each item removes its placeholder and posts that item's deletion activity as
        // the newest.
        deleteNode(ADMIN, contract);
        assertFalse(exists(contractDoc));
        assertEquals("no.quanolia.datalist.cdl-contract-deleted", activities(site).get(0));
        deleteNode(ADMIN, companys);
        assertFalse(exists(companysDoc));
        assertEquals("no.quanolia.datalist.company-document-deleted", activities(site).get(0));
    }

    @Test
    public void anNecItemGetsAnAttachmentFolderForItsSite() {
        String site = site("hse", "hse-site");
        NodeRef first = newItem(ADMIN, list(site, "Natural Environment Control"), LyseDatalistModel.TYPE_NEC_LIST);
        NodeRef second = newItem(ADMIN, list(site, "Natural Environment Control"), LyseDatalistModel.TYPE_NEC_LIST);
        NodeRef folder = targets(second, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER).get(0);
        assertEquals("NEC-" + prop(second, LyseDatalistModel.PROP_DATALISTITEM_ID) + "-attachments", prop(folder, ContentModel.PROP_NAME));
        // The parent folder is "Natural environment control", with different capitals from the
        // list name "Natural Environment Control".
        assertEquals("Natural environment control", prop(parent(folder), ContentModel.PROP_NAME));
        assertTrue(hasAspect(folder, LyseModel.ASPECT_HSE_NEC_RELATED));
        // The NEC folder does not inherit permissions and grants SiteCompanyBase SiteCollaborator.
        assertFalse(inheritsPermissions(folder));
        assertTrue(aces(folder).toString(), aces(folder).contains("GROUP_site_" + site + "_SiteCompanyBase=SiteCollaborator"));
        assertFalse(folder.equals(targets(first, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER).get(0)));

        NodeRef report = document(ADMIN, site, "discharge.txt");
        // Linking moves the document into the folder; unlinking it, the only link, deletes it.
        edit(ADMIN, second, field(LyseDatalistModel.ASSOC_ATTACHMENTS, "_added"), report).expect(200);
        assertEquals(folder, parent(report));
        edit(ADMIN, second, field(LyseDatalistModel.ASSOC_ATTACHMENTS, "_removed"), report).expect(200);
        assertFalse(exists(report));
    }

    @Test
    public void anAttachmentAnotherNecItemHoldsStaysWhenRemovedFromOne() {
        assertSharedAttachmentStaysWhenRemovedFromOne(site("necshared", "hse-site"), "Natural Environment Control", LyseDatalistModel.TYPE_NEC_LIST);
    }

    @Test
    public void anAttachmentAnotherGenericDocumentHoldsStaysWhenRemovedFromOne() {
        assertSharedAttachmentStaysWhenRemovedFromOne(site("docshared", "contractor-project"), "Documents", LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST);
    }

    @Test
    public void aGenericDocumentIsSharedByTheSideOfItsCreator() {
        String site = site("generic", "contractor-project");
        // Each user is put in the site role group named by the role, so the item created below is
        // attributed to that side.
        String contractor = member(site, "SiteContractorRep");
        String company = member(site, "SiteCompanyRep");
        String contractorBase = "GROUP_site_" + site + "_SiteContractorBase";
        String companyBase = "GROUP_site_" + site + "_SiteCompanyBase";

        // The creator's side decides the roles: its base group gets SiteCollaborator and the other
        // side's base group gets SiteContributor.
        NodeRef byContractor = newItem(contractor, list(site, "Documents"), LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST);
        NodeRef byCompany = newItem(company, list(site, "Documents"), LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST);
        // The attachment folder is a child of the item itself, not of the document library.
        NodeRef folder = targets(byContractor, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER).get(0);
        assertEquals(byContractor, parent(folder));
        // The placeholder lies in that folder and is both hidden and locked.
        NodeRef placeholder = targets(byContractor, LyseModel.ASSOC_GENERIC_DOCUMENT).get(0);
        assertEquals(folder, parent(placeholder));
        assertEquals(prop(byContractor, LyseDatalistModel.PROP_DATALISTITEM_ID) + "-fileholder.txt", prop(placeholder, ContentModel.PROP_NAME));
        assertTrue(hasAspect(placeholder, ContentModel.ASPECT_HIDDEN));
        assertTrue(hasAspect(placeholder, LyseModel.ASPECT_LOCKED));

        assertFalse(inheritsPermissions(byContractor));
        assertTrue(aces(byContractor).toString(), aces(byContractor).contains(contractorBase + "=SiteCollaborator"));
        assertTrue(aces(byContractor).contains(companyBase + "=SiteContributor"));
        assertTrue(aces(placeholder).contains(contractorBase + "=SiteCollaborator"));
        assertTrue(aces(byCompany).toString(), aces(byCompany).contains(companyBase + "=SiteCollaborator"));
        assertTrue(aces(byCompany).contains(contractorBase + "=SiteContributor"));
        // The folder grants SiteCollaborator to both sides' base groups.
        assertTrue(aces(folder).containsAll(List.of(contractorBase + "=SiteCollaborator", companyBase + "=SiteCollaborator")));

        // The subfolder and file are created as the contractor user. The file below it stops
        // inheriting and takes the contractor side's entries, not the folder's two-sided ones.
        NodeRef sub = inTxn(contractor, () -> nodeService().createNode(folder, ContentModel.ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "photos"), ContentModel.TYPE_FOLDER,
                props(ContentModel.PROP_NAME, "photos")).getChildRef());
        NodeRef photo = file(contractor, sub, "pump.txt");
        assertFalse("a file below a child attachment folder keeps to its creator's side", inheritsPermissions(photo));
        assertTrue(aces(photo).toString(), aces(photo).contains(contractorBase + "=SiteCollaborator"));
        assertTrue(aces(photo).contains(companyBase + "=SiteContributor"));
    }

    @Test
    public void itemDiscussionsAndAttachmentSubfoldersFollowTheirItem() {
        String site = site("folders", "contractor-project");
        NodeRef item = newItem(ADMIN, list(site, "Actions"), LyseDatalistModel.TYPE_GENERIC_ACTION_LIST, LyseModel.PROP_GENERIC_ACTION_HEADING, "Paint");
        // The discussable aspect and the forum child are made in one transaction. The forum grants
        // SiteConsumer SiteContributor and still inherits from the item.
        NodeRef forum = inTxn(ADMIN, () -> {
            nodeService().addAspect(item, ForumModel.ASPECT_DISCUSSABLE, null);
            return nodeService().createNode(item, ForumModel.ASSOC_DISCUSSION,
                    QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "discussion"), ForumModel.TYPE_FORUM).getChildRef();
        });
        assertTrue(aces(forum).toString(), aces(forum).contains("GROUP_site_" + site + "_SiteConsumer=SiteContributor"));
        assertTrue(inheritsPermissions(forum));

        NodeRef attachments = targets(item, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER).get(0);
        // A subfolder of the attachment folder gets the editable aspect, while a folder made at
        // the document library root does not.
        NodeRef sub = folder(attachments, "sketches");
        NodeRef elsewhere = folder(asAdmin(() -> ((SiteService) bean("SiteService")).getContainer(site, SiteService.DOCUMENT_LIBRARY)), "plain");
        assertTrue(hasAspect(sub, LyseModel.ASPECT_FOLDER_EDITABLE));
        assertFalse("a folder outside attachment folders is left alone", hasAspect(elsewhere, LyseModel.ASPECT_FOLDER_EDITABLE));

        // The undeletable aspect follows whether the folder holds files: it is added with the
        // first file and removed when the folder is emptied. A folder outside attachment folders
        // never gets it.
        NodeRef sketch = file(ADMIN, sub, "sketch.txt");
        assertTrue("a folder with files cannot be deleted", hasAspect(sub, ContentModel.ASPECT_UNDELETABLE));
        file(ADMIN, elsewhere, "note.txt");
        assertFalse(hasAspect(elsewhere, ContentModel.ASPECT_UNDELETABLE));
        deleteNode(ADMIN, sketch);
        assertFalse("an emptied folder can be deleted again", hasAspect(sub, ContentModel.ASPECT_UNDELETABLE));
    }

    @Test
    public void aDocumentGetsItsExtensionAndReportsItsMetadataChanges() throws Exception {
        String site = site("docs", "contractor-project");
        NodeRef doclib = asAdmin(() -> ((SiteService) bean("SiteService")).getContainer(site, SiteService.DOCUMENT_LIBRARY));
        NodeRef report = inTxn(ADMIN, () -> nodeService().createNode(doclib, ContentModel.ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "report"), LyseModel.TYPE_DOCUMENT,
                props(ContentModel.PROP_NAME, "report")).getChildRef());
        NodeRef notes = inTxn(ADMIN, () -> nodeService().createNode(doclib, ContentModel.ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "notes"), LyseModel.TYPE_DOCUMENT,
                props(ContentModel.PROP_NAME, "notes.txt")).getChildRef());
        // Writing plain-text content adds ".txt" to a name without an extension. "notes.txt"
        // already has one and is left unchanged.
        write(report);
        write(notes);
        assertEquals("report.txt", prop(report, ContentModel.PROP_NAME));
        assertEquals("notes.txt", prop(notes, ContentModel.PROP_NAME));

        inTxn(ADMIN, () -> {
            nodeService().setProperty(notes, ContentModel.PROP_TITLE, "Meeting notes");
            return null;
        });
        // The metadata activity is polled for up to 50 times at 100 ms, about 5 seconds, before
        // the final assertion.
        for (int i = 0; i < 50 && !activities(site).contains("no.quanolia.document.metadata-updated"); i++) {
            Thread.sleep(100);
        }
        assertTrue(activities(site).toString(), activities(site).contains("no.quanolia.document.metadata-updated"));
    }

    private static String member(String site, String role) {
        // unique(...) derives the user name from the lower-cased role. The user joins the site as
        // SiteCollaborator and the group "site_<site>_<role>", whose authority name
        // "GROUP_site_<site>_<role>" is what permission entries show.
        String user = unique(role.toLowerCase());
        createPerson(user, "First", role, user + "@example.com");
        addSiteMember(site, user, "SiteCollaborator");
        addGroupMember("site_" + site + "_" + role, user);
        return user;
    }

    private static boolean inheritsPermissions(NodeRef node) {
        PermissionService permissionService = bean("PermissionService");
        // Reads, as admin, whether the node takes its parent's permissions.
        return asAdmin(() -> permissionService.getInheritParentPermissions(node));
    }

    private static NodeRef folder(NodeRef parent, String name) {
        // Creates the folder as admin in its own transaction; QName local name and PROP_NAME are
        // both the given name.
        return inTxn(ADMIN, () -> nodeService().createNode(parent, ContentModel.ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, name), ContentModel.TYPE_FOLDER,
                props(ContentModel.PROP_NAME, name)).getChildRef());
    }

    private static NodeRef file(String user, NodeRef parent, String name) {
        // Created as the given user, so policies that act on the creator see that user.
        return inTxn(user, () -> nodeService().createNode(parent, ContentModel.ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, name), ContentModel.TYPE_CONTENT,
                props(ContentModel.PROP_NAME, name)).getChildRef());
    }

    private static void write(NodeRef node) {
        ContentService contentService = bean("ContentService");
        inTxn(ADMIN, () -> {
            // The writer is taken with update true so the content is saved to the node. The
            // mimetype is set before putContent stores the text.
            ContentWriter writer = contentService.getWriter(node, ContentModel.PROP_CONTENT, true);
            writer.setMimetype("text/plain");
            writer.putContent("text");
            return null;
        });
    }
}
