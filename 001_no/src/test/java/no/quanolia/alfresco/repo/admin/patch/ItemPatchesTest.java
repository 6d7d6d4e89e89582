/*
 * Applies repository patches to data lists and items that were built in the state each patch
 * mends, then reads them back and checks the message applyFresh returns. setUpSites clears earlier
 * project sites, then builds a lyse-project site linked to an EPC sub-project, an interface
 * project and an HSE sub-project, plus civil and MCC sites with no link. It also makes two people
 * and one group for the tests to use as association targets. Every read and write goes through
 * system, which runs as the system user in a new writable transaction, so each helper call commits
 * before the next one starts. The sites are removed again after the class has run.
 */
package no.quanolia.alfresco.repo.admin.patch;

import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.applyFresh;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.createProjectSite;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.link;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * Patches that mend the lists and list items of every project site, applied to lists and items made in the state the
 * patch fixes, in real sites of their own (the project sites of the other patch tests are removed before, and these
 * after).
 */
public class ItemPatchesTest {

    /**
     * Unique short names keep the sites of each run apart from other sites in the same repository.
     */
    private static final String PROJECT = HostTestSupport.unique("iproj");
    private static final String EPC = HostTestSupport.unique("iepc");
    private static final String INTERFACE = HostTestSupport.unique("iintf");
    private static final String HSE = HostTestSupport.unique("ihse");
    private static final String CIVIL = HostTestSupport.unique("icivil");
    private static final String MCC = HostTestSupport.unique("imcc");

    /**
     * The context and the three authority nodes are set once in setUpSites and then only read by
     * the tests.
     */
    private static ApplicationContext context;
    private static NodeRef anna;
    private static NodeRef bent;
    private static NodeRef welders;

    @BeforeClass
    public static void setUpSites() {
        context = HostTestSupport.context();
        // The old project sites are removed first, so the item counts in the patch messages come
        // only from the lists these tests make.
        PatchTestSupport.removeProjectSites();
        NodeRef project = createProjectSite(PROJECT, "lyse-project");
        // link joins the main project to a child site by the named association; the civil and MCC
        // sites stay unlinked.
        link(project, createProjectSite(EPC, "contractor-project"), LyseProjectModel.ASSOC_SUB_PROJECT);
        link(project, createProjectSite(INTERFACE, "interface-site"), LyseProjectModel.ASSOC_INTERFACE_PROJECT);
        link(project, createProjectSite(HSE, "hse-site"), LyseProjectModel.ASSOC_SUB_PROJECT);
        createProjectSite(CIVIL, "civil-site");
        createProjectSite(MCC, "mcc-site");
        anna = person("Anna", "Berg");
        bent = person("Bent", "Dahl");
        // The group name is unique, but its display name is the fixed "Welders", which is what the
        // text fields are expected to show.
        String group = HostTestSupport.unique("welders");
        welders = system(() -> {
            AuthorityService authorityService = context.getBean("AuthorityService", AuthorityService.class);
            // createAuthority returns the full authority name with its GROUP_ prefix, and that
            // full name is what the display-name call and the node lookup take.
            String name = authorityService.createAuthority(AuthorityType.GROUP, group);
            authorityService.setAuthorityDisplayName(name, "Welders");
            return authorityService.getAuthorityNodeRef(name);
        });
    }

    @AfterClass
    public static void removeSites() {
        PatchTestSupport.removeProjectSites();
    }

    /**
     * doInTransaction(work, false, true) asks for a new read-write transaction, and the retrying
     * helper may run work again on a retryable failure, so each callable should be able to repeat.
     */
    private static <T> T system(Callable<T> work) {
        RetryingTransactionHelper helper = context.getBean("retryingTransactionHelper", RetryingTransactionHelper.class);
        return AuthenticationUtil.runAsSystem(() -> helper.doInTransaction(() -> work.call(), false, true));
    }

    private static NodeService nodeService() {
        return context.getBean("NodeService", NodeService.class);
    }

    /**
     * The user name is a unique lowercased form of the first name, and the returned person node
     * carries the first and last names that the patched text fields are expected to show, such as
     * "Anna Berg".
     */
    private static NodeRef person(String firstName, String lastName) {
        String userName = HostTestSupport.unique(firstName.toLowerCase());
        HostTestSupport.createPerson(userName, firstName, lastName, userName + "@example.com");
        return system(() -> context.getBean("PersonService", PersonService.class).getPerson(userName));
    }

    /** A new data list for items of the type in the site. */
    private static NodeRef newList(String site, String name, QName itemType) {
        // The list is made in the site's dataLists container with the description "Old
        // description", which lets tests check that lists of other types keep it.
        return system(() -> {
            NodeRef container = context.getBean("SiteService", SiteService.class).getContainer(site, "dataLists");
            Map<QName, Serializable> props = new HashMap<QName, Serializable>();
            props.put(ContentModel.PROP_NAME, name);
            props.put(ContentModel.PROP_TITLE, name);
            props.put(ContentModel.PROP_DESCRIPTION, "Old description");
            // The item type is stored as a prefixed string such as lysedl:hseMeetingList, the same
            // form the assertions compare against.
            props.put(DataListModel.PROP_DATALIST_ITEM_TYPE,
                    itemType.toPrefixString(context.getBean("NamespaceService", NamespaceService.class)));
            return nodeService().createNode(container, ContentModel.ASSOC_CONTAINS,
                    QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(name)),
                    DataListModel.TYPE_DATALIST, props).getChildRef();
        });
    }

    /**
     * propsAndValues is a flat run of property, value pairs; for example "Leak",
     * PROP_PUNCH_CATEGORY, "PA" gives the item that name and category PA. An odd count fails at
     * propsAndValues[i + 1].
     */
    private static NodeRef item(NodeRef list, QName type, String name, Object... propsAndValues) {
        return system(() -> {
            Map<QName, Serializable> props = new HashMap<QName, Serializable>();
            props.put(ContentModel.PROP_NAME, name);
            for (int i = 0; i < propsAndValues.length; i += 2) {
                props.put((QName) propsAndValues[i], (Serializable) propsAndValues[i + 1]);
            }
            return nodeService().createNode(list, ContentModel.ASSOC_CONTAINS,
                    QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(name)), type, props)
                    .getChildRef();
        });
    }

    /**
     * All targets are linked in one transaction and in the order given, and the tests expect the
     * patched text lists in that same order.
     */
    private static void associate(NodeRef source, QName assoc, NodeRef... targets) {
        system(() -> {
            for (NodeRef target : targets) {
                nodeService().createAssociation(source, target, assoc);
            }
            return null;
        });
    }

    /**
     * Passing null clears a property, which is how the tests put the text fields back into the
     * state the patches mend.
     */
    private static void set(NodeRef node, QName property, Serializable value) {
        system(() -> {
            nodeService().setProperty(node, property, value);
            return null;
        });
    }

    private static Serializable get(NodeRef node, QName property) {
        return system(() -> nodeService().getProperty(node, property));
    }

    private static boolean hasAspect(NodeRef node, QName aspect) {
        return system(() -> nodeService().hasAspect(node, aspect));
    }

    private static void removeAspect(NodeRef node, QName aspect) {
        system(() -> {
            nodeService().removeAspect(node, aspect);
            return null;
        });
    }

    /**
     * Resolves the key in the current I18N locale, so the expected descriptions match whatever
     * locale the test runs in.
     */
    private static String message(String key) {
        return org.springframework.extensions.surf.util.I18NUtil.getMessage(key);
    }

    @Test
    public void civilMeetingListsBecomeHseMeetingLists() {
        NodeRef list = newList(CIVIL, "Site meetings", LyseDatalistModel.TYPE_CIVIL_MEETING_LIST);
        NodeRef kickOff = item(list, LyseDatalistModel.TYPE_CIVIL_MEETING_LIST, "Kick-off");
        NodeRef weekly = item(list, LyseDatalistModel.TYPE_CIVIL_MEETING_LIST, "Weekly");
        // A list that already has the HSE item type is a control, and it must still read
        // lysedl:hseMeetingList after the patch.
        NodeRef hseList = newList(HSE, "HSE meetings", LyseDatalistModel.TYPE_HSE_MEETING_LIST);
        assertEquals("Changed the civil meeting lists to HSE meeting lists.",
                applyFresh("patch.updateCivilMeetingDataListItemTypeToHsePatch"));
        // The patch rewrites the list's item-type property and also changes the node type of each
        // item in the list.
        assertEquals("lysedl:hseMeetingList", get(list, DataListModel.PROP_DATALIST_ITEM_TYPE));
        for (NodeRef item : new NodeRef[] {kickOff, weekly}) {
            assertEquals(LyseDatalistModel.TYPE_HSE_MEETING_LIST, system(() -> nodeService().getType(item)));
        }
        assertEquals("lysedl:hseMeetingList", get(hseList, DataListModel.PROP_DATALIST_ITEM_TYPE));
    }

    @Test
    public void companyDocumentListsGetTheirDescription() {
        NodeRef list = newList(INTERFACE, "Company documents old", LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST);
        // A list of another item type keeps "Old description", which shows that the patch picks
        // lists by their item type.
        NodeRef other = newList(INTERFACE, "Actions old", LyseDatalistModel.TYPE_INTERFACE_ACTION);
        assertEquals("Changed the description of the company document lists.",
                applyFresh("patch.companyDocumentsChangeDescription"));
        // Checking that the message exists first keeps the next assertion from passing by
        // comparing null with null.
        assertNotNull(message("common.companysDocument.description"));
        assertEquals(message("common.companysDocument.description"), get(list, ContentModel.PROP_DESCRIPTION));
        assertEquals("Old description", get(other, ContentModel.PROP_DESCRIPTION));
    }

    @Test
    public void contractorDocumentListsGetTheirDescription() {
        NodeRef cdl = newList(EPC, "Contractor documents old", LyseDatalistModel.TYPE_CDL_LIST);
        NodeRef civil = newList(CIVIL, "Civil contractor documents old", LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT);
        assertEquals("Changed the description of the contractor document lists.",
                applyFresh("patch.contractorsDocumentsChangeDescription"));
        // The CDL list gets a fixed English description, while the civil list gets its description
        // from the message bundle.
        assertEquals("Documents delivered by the contractor for review", get(cdl, ContentModel.PROP_DESCRIPTION));
        assertNotNull(message("civil.datalist.contractors-documents.description"));
        assertEquals(message("civil.datalist.contractors-documents.description"), get(civil, ContentModel.PROP_DESCRIPTION));
    }

    @Test
    public void companyDocumentItemsReplicateTheSiteShortName() {
        NodeRef list = newList(EPC, "Company documents", LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST);
        NodeRef drawing = item(list, LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST, "Drawing");
        NodeRef spec = item(list, LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST, "Specification");
        for (NodeRef item : new NodeRef[] {drawing, spec}) {
            // The aspect is stripped and checked as gone, so the "2" in the patch message counts
            // exactly these two items.
            removeAspect(item, LyseModel.ASPECT_REPLICATE_SHORTNAME);
            assertFalse(hasAspect(item, LyseModel.ASPECT_REPLICATE_SHORTNAME));
        }
        assertEquals("Added the replicate short name aspect to 2 company document items.",
                applyFresh("patch.CompanysDocumentAddReplicateShortnameAspectPatch"));
        for (NodeRef item : new NodeRef[] {drawing, spec}) {
            assertTrue(hasAspect(item, LyseModel.ASPECT_REPLICATE_SHORTNAME));
        }
    }

    @Test
    public void contractorDocumentItemsGetTheirReviewersAsText() {
        NodeRef list = newList(EPC, "Contractor documents", LyseDatalistModel.TYPE_CDL_LIST);
        NodeRef reviewed = item(list, LyseDatalistModel.TYPE_CDL_LIST, "P&ID");
        NodeRef loose = item(list, LyseDatalistModel.TYPE_CDL_LIST, "Layout");
        associate(reviewed, LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEW_RESPONSIBLE, anna);
        associate(reviewed, LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEWERS, anna, bent);
        associate(reviewed, LyseDatalistModel.ASSOC_CDL_INTERFACE_REVIEWERS, welders);
        // Both items lose all three text fields; only reviewed has associations, while loose has
        // none.
        for (NodeRef item : new NodeRef[] {reviewed, loose}) {
            set(item, LyseDatalistModel.PROP_CDL_COMPANY_REVIEW_RESPONSIBLE_AS_TEXT, null);
            set(item, LyseDatalistModel.PROP_CDL_COMPANY_REVIEWERS_AS_TEXT, null);
            set(item, LyseDatalistModel.PROP_CDL_INTERFACE_REVIEWERS_AS_TEXT, null);
        }
        assertEquals("Updated the text fields of 2 contractor document items.",
                applyFresh("patch.contractorsDocumentsUpdateAsTextFields"));
        // A single-valued association becomes one string, a multi-valued one becomes a list of
        // full names in association order, and a group shows its display name.
        assertEquals("Anna Berg", get(reviewed, LyseDatalistModel.PROP_CDL_COMPANY_REVIEW_RESPONSIBLE_AS_TEXT));
        assertEquals(Arrays.asList("Anna Berg", "Bent Dahl"), get(reviewed, LyseDatalistModel.PROP_CDL_COMPANY_REVIEWERS_AS_TEXT));
        assertEquals(Arrays.asList("Welders"), get(reviewed, LyseDatalistModel.PROP_CDL_INTERFACE_REVIEWERS_AS_TEXT));
        // An item with no associations gets an empty string instead of staying null.
        assertEquals("", get(loose, LyseDatalistModel.PROP_CDL_COMPANY_REVIEW_RESPONSIBLE_AS_TEXT));
    }

    @Test
    public void hseActionItemsGetRelevantForAsText() {
        NodeRef list = newList(HSE, "HSE actions", LyseDatalistModel.TYPE_HSE_ACTION_LIST);
        NodeRef fence = item(list, LyseDatalistModel.TYPE_HSE_ACTION_LIST, "Fence");
        NodeRef signs = item(list, LyseDatalistModel.TYPE_HSE_ACTION_LIST, "Signs");
        // Only fence gets associations and a cleared text field, yet the patch reports 2 items
        // because signs in the same list is updated as well.
        associate(fence, LyseModel.ASSOC_HSE_RELEVANT_FOR, bent, welders);
        set(fence, LyseModel.PROP_HSE_RELEVANT_FOR_AS_TEXT, null);
        assertEquals("Updated the relevant-for text of 2 HSE action items.",
                applyFresh("patch.HSEActionUpdateRelevantForAsTextFieldsPatch"));
        assertEquals(Arrays.asList("Bent Dahl", "Welders"), get(fence, LyseModel.PROP_HSE_RELEVANT_FOR_AS_TEXT));
        // An item with nothing relevant ends with an empty list, not null.
        assertEquals(Arrays.asList(), get(signs, LyseModel.PROP_HSE_RELEVANT_FOR_AS_TEXT));
    }

    @Test
    public void iasItemsGetSupplierAndReceiverAsText() {
        NodeRef list = newList(INTERFACE, "Interface agreements", LyseDatalistModel.TYPE_IAS_LIST);
        NodeRef power = item(list, LyseDatalistModel.TYPE_IAS_LIST, "Power supply");
        NodeRef water = item(list, LyseDatalistModel.TYPE_IAS_LIST, "Water");
        associate(power, LyseDatalistModel.ASSOC_IAS_INTERFACE_SUPPLIER, anna);
        associate(power, LyseDatalistModel.ASSOC_IAS_INTERFACE_RECEIVER, bent, welders);
        set(power, LyseDatalistModel.PROP_IAS_INTERFACE_SUPPLIER_AS_TEXT, null);
        set(power, LyseDatalistModel.PROP_IAS_INTERFACE_RECEIVER_AS_TEXT, null);
        assertEquals("Updated the text fields of 2 IAS items.", applyFresh("patch.IASUpdateAsTextFieldsPatch"));
        assertEquals("Anna Berg", get(power, LyseDatalistModel.PROP_IAS_INTERFACE_SUPPLIER_AS_TEXT));
        // Unlike the list-valued fields elsewhere, the IAS receiver text is one string joined by a
        // comma with no space.
        assertEquals("Bent Dahl,Welders", get(power, LyseDatalistModel.PROP_IAS_INTERFACE_RECEIVER_AS_TEXT));
        // The supplier text of an item with no supplier becomes an empty string.
        assertEquals("", get(water, LyseDatalistModel.PROP_IAS_INTERFACE_SUPPLIER_AS_TEXT));
    }

    @Test
    public void riskReducingMeasuresGetRelevantForAsText() {
        NodeRef list = newList(HSE, "Risks", LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES);
        NodeRef fall = item(list, LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES, "Fall");
        NodeRef noise = item(list, LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES, "Noise");
        associate(fall, LyseModel.ASSOC_RRM_RELEVANT_FOR, anna);
        // Welders is linked before Bent Dahl here, so the expected list keeps that order rather
        // than sorting it.
        associate(noise, LyseModel.ASSOC_RRM_RELEVANT_FOR, welders, bent);
        set(fall, LyseModel.PROP_RRM_RELEVANT_FOR_AS_TEXT, null);
        set(noise, LyseModel.PROP_RRM_RELEVANT_FOR_AS_TEXT, null);
        assertEquals("Updated the relevant-for text of 2 risk reducing measure items.",
                applyFresh("patch.RRMUpdateRelevantForAsTextFieldsPatch"));
        assertEquals(Arrays.asList("Anna Berg"), get(fall, LyseModel.PROP_RRM_RELEVANT_FOR_AS_TEXT));
        assertEquals(Arrays.asList("Welders", "Bent Dahl"), get(noise, LyseModel.PROP_RRM_RELEVANT_FOR_AS_TEXT));
    }

    @Test
    public void necItemsAndAttachmentFoldersGetTheNecPermissions() {
        NodeRef list = newList(HSE, "Environment", LyseDatalistModel.TYPE_NEC_LIST);
        NodeRef oil = item(list, LyseDatalistModel.TYPE_NEC_LIST, "Oil spill");
        // The item's existing attachment-folder target is used if it has one; otherwise a folder
        // is made in the HSE document library and linked, so the test works either way.
        NodeRef folder = system(() -> {
            List<AssociationRef> folders = nodeService().getTargetAssocs(oil, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
            if (!folders.isEmpty()) {
                return folders.get(0).getTargetRef();
            }
            NodeRef doclib = context.getBean("SiteService", SiteService.class).getContainer(HSE, SiteService.DOCUMENT_LIBRARY);
            NodeRef made = nodeService().createNode(doclib, ContentModel.ASSOC_CONTAINS,
                    QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "oil"), ContentModel.TYPE_FOLDER,
                    new HashMap<QName, Serializable>(Map.of(ContentModel.PROP_NAME, "Oil spill attachments"))).getChildRef();
            nodeService().createAssociation(oil, made, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
            return made;
        });
        NodeRef photo = system(() -> nodeService().createNode(folder, ContentModel.ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "photo"), ContentModel.TYPE_CONTENT,
                new HashMap<QName, Serializable>(Map.of(ContentModel.PROP_NAME, "photo.jpg"))).getChildRef());
        PermissionService permissionService = context.getBean("PermissionService", PermissionService.class);
        // This builds the state the patch mends: the folder loses the NEC aspect and inherits with
        // an EVERYONE Consumer grant, the item loses its own permissions, and the photo stops
        // inheriting and gets its own EVERYONE grant.
        system(() -> {
            nodeService().removeAspect(folder, LyseModel.ASPECT_HSE_NEC_RELATED);
            permissionService.deletePermissions(oil);
            permissionService.setInheritParentPermissions(folder, true);
            permissionService.setPermission(folder, "GROUP_EVERYONE", "Consumer", true);
            permissionService.setInheritParentPermissions(photo, false);
            permissionService.setPermission(photo, "GROUP_EVERYONE", "Consumer", true);
            return null;
        });
        assertEquals("Reset the permissions of 1 NEC items.", applyFresh("patch.addNecRelatedAspect"));
        assertTrue(hasAspect(folder, LyseModel.ASPECT_HSE_NEC_RELATED));
        // After the patch the folder stops inheriting, has its own set permissions without any for
        // GROUP_EVERYONE, and the item has set permissions again.
        assertFalse(system(() -> permissionService.getInheritParentPermissions(folder)));
        assertFalse(system(() -> permissionService.getAllSetPermissions(folder)).isEmpty());
        assertTrue(system(() -> permissionService.getAllSetPermissions(folder)).stream()
                .noneMatch(permission -> "GROUP_EVERYONE".equals(permission.getAuthority())));
        assertFalse(system(() -> permissionService.getAllSetPermissions(oil)).isEmpty());
        // The photo inherits again and keeps no directly set entries, so its access now comes from
        // the folder.
        assertTrue(system(() -> permissionService.getInheritParentPermissions(photo)));
        assertTrue(system(() -> permissionService.getAllSetPermissions(photo)).stream().noneMatch(AccessPermission::isSetDirectly));
    }

    @Test
    public void genericPropertyListsGetTheDefaultListboxes() {
        NodeRef list = newList(PROJECT, "Generic documents", LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST);
        NodeRef named = newList(EPC, "Named generic documents", LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST);
        system(() -> {
            nodeService().addAspect(list, LyseModel.ASPECT_GENERIC_PROPERTIES_METADATA, null);
            nodeService().addAspect(named, LyseModel.ASPECT_GENERIC_PROPERTIES_METADATA, null);
            // The first list has all three listbox labels cleared, while the second has two of
            // them set to kind and size, which must survive the patch.
            nodeService().setProperty(list, LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL4_LISTBOXCATEGORY, null);
            nodeService().setProperty(list, LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL5_LISTBOXCATEGORY, null);
            nodeService().setProperty(list, LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL6_LISTBOXCATEGORY, null);
            nodeService().setProperty(named, LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL4_LISTBOXCATEGORY, "kind");
            nodeService().setProperty(named, LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL5_LISTBOXCATEGORY, "size");
            return null;
        });
        assertEquals("Set the default listbox labels of the generic properties.",
                applyFresh("patch.setGenericPropertiesDefaultListbox"));
        DictionaryService dictionaryService = context.getBean("DictionaryService", DictionaryService.class);
        QName[] listboxes = {LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL4_LISTBOXCATEGORY,
                LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL5_LISTBOXCATEGORY, LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL6_LISTBOXCATEGORY};
        for (int i = 0; i < listboxes.length; i++) {
            // The expected default comes from the dictionary and must follow the label number; for
            // i = 0 that is label 4 and "generic-document-type-prop4".
            String defaultValue = dictionaryService.getProperty(listboxes[i]).getDefaultValue();
            assertEquals("generic-document-type-prop" + (i + 4), defaultValue);
            assertEquals(defaultValue, get(list, listboxes[i]));
        }
        assertEquals("kind", get(named, LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL4_LISTBOXCATEGORY));
        assertEquals("size", get(named, LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL5_LISTBOXCATEGORY));
    }

    @Test
    public void mccPackagesGetTheirPunchItemsCounted() {
        NodeRef packages = newList(MCC, "Packages", LyseDatalistModel.TYPE_MCC_PACKAGES);
        NodeRef pump = item(packages, LyseDatalistModel.TYPE_MCC_PACKAGES, "Pump station");
        NodeRef crane = item(packages, LyseDatalistModel.TYPE_MCC_PACKAGES, "Crane");
        NodeRef punch = newList(MCC, "Punches", LyseDatalistModel.TYPE_PUNCH_LIST);
        NodeRef civilPunch = newList(MCC, "Civil punches", LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST);
        NodeRef leak = item(punch, LyseDatalistModel.TYPE_PUNCH_LIST, "Leak", LyseModel.PROP_PUNCH_CATEGORY, "PA");
        NodeRef paint = item(punch, LyseDatalistModel.TYPE_PUNCH_LIST, "Paint", LyseModel.PROP_PUNCH_CATEGORY, "PB");
        NodeRef crack = item(civilPunch, LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST, "Crack", LyseModel.PROP_CIVIL_PUNCH_CATEGORY, "PA");
        associate(leak, LyseModel.ASSOC_PUNCH_MC_PACKAGE, pump);
        associate(paint, LyseModel.ASSOC_PUNCH_MC_PACKAGE, pump, crane);
        associate(crack, LyseModel.ASSOC_CIVIL_PUNCH_MC_PACKAGE, pump);
        // Both packages start at a wrong count of 9, so the checked values can only come from a
        // recount.
        for (NodeRef item : new NodeRef[] {pump, crane}) {
            set(item, LyseModel.PROP_MCC_PACKAGES_PA_PUNCH_ITEMS, 9);
            set(item, LyseModel.PROP_MCC_PACKAGES_PB_PUNCH_ITEMS, 9);
        }
        assertEquals("Recounted the punch items of 2 MCC packages.", applyFresh("patch.updateMCCPackagesPunchItemsPatch"));
        // Pump counts PA from leak and from crack in the civil punch list, which gives 2, and PB
        // from paint, which gives 1. Crane is linked only by paint, so it has PA 0 and PB 1.
        assertEquals(2, get(pump, LyseModel.PROP_MCC_PACKAGES_PA_PUNCH_ITEMS));
        assertEquals(1, get(pump, LyseModel.PROP_MCC_PACKAGES_PB_PUNCH_ITEMS));
        assertEquals(0, get(crane, LyseModel.PROP_MCC_PACKAGES_PA_PUNCH_ITEMS));
        assertEquals(1, get(crane, LyseModel.PROP_MCC_PACKAGES_PB_PUNCH_ITEMS));
        // The punch items go before their packages: the module recounts a package when a punch item leaves it.
        system(() -> {
            for (NodeRef each : new NodeRef[] {leak, paint, crack}) {
                nodeService().deleteNode(each);
            }
            return null;
        });
    }

    @Test
    public void hseVariousDocumentsGetTheirDocumentTypeInTheirName() {
        // getChildByName returns null when the HSE site has no "Various Documents" list, and only
        // then is one made.
        NodeRef list = system(() -> nodeService().getChildByName(
                context.getBean("SiteService", SiteService.class).getContainer(HSE, "dataLists"), ContentModel.ASSOC_CONTAINS,
                "Various Documents"));
        NodeRef various = list != null ? list : newList(HSE, "Various Documents", LyseDatalistModel.TYPE_HSE_VARIOUS_DOCUMENTS_LIST);
        // A name holding the {3} placeholder and an item with a document type has the placeholder
        // replaced by the type, so "Doc.type_ {3} 1" with Manual becomes "Doc.type_ Manual 1".
        NodeRef manual = item(various, LyseDatalistModel.TYPE_HSE_VARIOUS_DOCUMENTS_LIST, "Doc.type_ {3} 1",
                LyseModel.PROP_HSE_VD_VARIOUS_DOCUMENT_TYPE, "Manual");
        NodeRef plan = item(various, LyseDatalistModel.TYPE_HSE_VARIOUS_DOCUMENTS_LIST, "Doc.type_ {3} 2",
                LyseModel.PROP_HSE_VD_VARIOUS_DOCUMENT_TYPE, "Plan");
        NodeRef named = item(various, LyseDatalistModel.TYPE_HSE_VARIOUS_DOCUMENTS_LIST, "Site rules",
                LyseModel.PROP_HSE_VD_VARIOUS_DOCUMENT_TYPE, "Rules");
        NodeRef untyped = item(various, LyseDatalistModel.TYPE_HSE_VARIOUS_DOCUMENTS_LIST, "Doc.type_ {3} 3");
        assertEquals("Updated the names of 2 HSE various documents items.",
                applyFresh("patch.updateVariousDocTeksterToExistingHSESitesPatch"));
        assertEquals("Doc.type_ Manual 1", get(manual, ContentModel.PROP_NAME));
        assertEquals("Doc.type_ Plan 2", get(plan, ContentModel.PROP_NAME));
        // A name without the placeholder, or an item without a type, is left alone, which is why
        // the message counts 2 of the 4 items.
        assertEquals("Site rules", get(named, ContentModel.PROP_NAME));
        assertEquals("Doc.type_ {3} 3", get(untyped, ContentModel.PROP_NAME));
        // After the rename the old name no longer finds a child in the list.
        assertNull(system(() -> nodeService().getChildByName(various, ContentModel.ASSOC_CONTAINS, "Doc.type_ {3} 1")));
    }
}
