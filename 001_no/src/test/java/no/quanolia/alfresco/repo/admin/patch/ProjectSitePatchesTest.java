/*
 * Tests the project-site patches on a small project hierarchy that is built once for the class.
 * setUpSites creates a project and links an EPC sub-site, an interface site and an HSE sub-site to
 * it. Each test deletes or changes the list, category, link, group or membership that its patch
 * restores. It then runs the patch through applyFresh and compares the result text, whose counts
 * depend on this exact hierarchy, before checking the repository. The private helpers fetch
 * services from the shared static context and wrap each service call in runAsSystem.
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * Patches that act on every project site of a kind, applied to real sites (set up by the module when created) that
 * are first put back into the state the patch fixes. The patches meet only these sites: the project sites of other
 * patch tests are removed before, and these after.
 */
public class ProjectSitePatchesTest {

    /**
     * Prefix of the XPath to a site's categories; the site short name, then "/cm:" and the
     * category name, are appended after it.
     */
    private static final String CATEGORIES = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:";

    /**
     * The other three sites take their names from HostTestSupport.unique, and the tests refer to
     * them only through these constants.
     */
    private static final String PROJECT = HostTestSupport.unique("proj");
    private static final String INTERFACE = HostTestSupport.unique("intf");
    private static final String HSE = HostTestSupport.unique("hse");
    /** The contract list patch names its sites in its configuration. */
    private static final String EPC = "pd-epc-a";

    /**
     * Set in setUpSites and read by every helper, so no helper works before the class set-up has
     * run.
     */
    private static ApplicationContext context;

    /**
     * The project must exist before each site is linked to it. The two sub-site links and the
     * interface link give the project three linked sites, the number the sub-site group patch
     * reports.
     */
    @BeforeClass
    public static void setUpSites() {
        context = HostTestSupport.context();
        PatchTestSupport.removeProjectSites();
        NodeRef project = createProjectSite(PROJECT, "lyse-project");
        link(project, createProjectSite(EPC, "contractor-project"), LyseProjectModel.ASSOC_SUB_PROJECT);
        link(project, createProjectSite(INTERFACE, "interface-site"), LyseProjectModel.ASSOC_INTERFACE_PROJECT);
        link(project, createProjectSite(HSE, "hse-site"), LyseProjectModel.ASSOC_SUB_PROJECT);
    }

    @AfterClass
    public static void removeSites() {
        PatchTestSupport.removeProjectSites();
    }

    /**
     * runAsSystem takes a work object whose method may throw, so a lambda adapts the Callable,
     * lets its checked exceptions pass through and hands back its value.
     */
    private static <T> T system(Callable<T> work) {
        return AuthenticationUtil.runAsSystem(() -> work.call());
    }

    private static NodeService nodeService() {
        return context.getBean("NodeService", NodeService.class);
    }

    private static AuthorityService authorityService() {
        return context.getBean("AuthorityService", AuthorityService.class);
    }

    /**
     * Gives the name of the group that holds the role in the site, as the SiteService builds it;
     * the group need not exist, which the Unosys administrator check below relies on.
     */
    private static String group(String site, String role) {
        return context.getBean("SiteService", SiteService.class).getSiteRoleGroup(site, role);
    }

    /**
     * Finds a data list by its name among the children of the site's dataLists container.
     */
    private static NodeRef list(String site, String name) {
        return system(() -> nodeService().getChildByName(
                context.getBean("SiteService", SiteService.class).getContainer(site, "dataLists"), ContentModel.ASSOC_CONTAINS, name));
    }

    /**
     * Runs an XPath search; for example, category(HSE, "generic-document-type-prop4") searches
     * CATEGORIES + HSE + "/cm:generic-document-type-prop4". It returns the first match, or null
     * when nothing matches, which lets tests assert that a category is absent.
     */
    private static NodeRef category(String site, String name) {
        List<NodeRef> found = system(() -> context.getBean("SearchService", SearchService.class).selectNodes(
                nodeService().getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE), CATEGORIES + site + "/cm:" + name, null,
                context.getBean("NamespaceService", NamespaceService.class), false));
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The Callable must return a value, so the deletion returns null.
     */
    private static void delete(NodeRef node) {
        system(() -> {
            nodeService().deleteNode(node);
            return null;
        });
    }

    /**
     * With no property the item gets only its name; otherwise the name and the property go into a
     * HashMap built from Map.of. The child association is named after the item in the content
     * model namespace.
     */
    private static NodeRef createItem(NodeRef list, QName type, String name, QName property, Serializable value) {
        return system(() -> nodeService().createNode(list, ContentModel.ASSOC_CONTAINS,
                QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, name), type,
                property == null ? Collections.singletonMap(ContentModel.PROP_NAME, name)
                        : new java.util.HashMap<QName, Serializable>(java.util.Map.of(ContentModel.PROP_NAME, name, property, value)))
                .getChildRef());
    }

    /** Makes the group a member of the site in the role only, as a site of an older version had it. */
    private static void putInRole(String site, String group, String role) {
        system(() -> {
            // Taking the group out of all four standard role groups first leaves it in the given
            // role only, which the assertion below confirms through the site's reported role.
            for (String each : new String[] {"SiteConsumer", "SiteCollaborator", "SiteContributor", "SiteManager"}) {
                if (authorityService().getContainedAuthorities(null, group(site, each), true).contains(group)) {
                    authorityService().removeAuthority(group(site, each), group);
                }
            }
            authorityService().addAuthority(group(site, role), group);
            return null;
        });
        assertEquals(role, role(site, group));
    }

    private static String role(String site, String group) {
        return system(() -> context.getBean("SiteService", SiteService.class).getMembersRole(site, group));
    }

    /**
     * Only direct members count here, because the last argument limits the search to immediate
     * members.
     */
    private static boolean contains(String site, String role, String group) {
        return system(() -> authorityService().getContainedAuthorities(null, group(site, role), true).contains(group));
    }

    /**
     * Removing the list and its category puts the interface site back into the state the patch
     * fixes. Only one interface site is present, so the patch reports 1 added and 0 skipped.
     */
    @Test
    public void interfaceSitesGetTheMasterEquipmentListAndItsCategories() {
        delete(list(INTERFACE, "Master Equipment List"));
        delete(category(INTERFACE, "MEL-Area"));
        assertEquals("Added the master equipment list to 1 interface sites, skipped 0.",
                applyFresh("patch.addMelAndCategoriesToInterfaceSites"));
        assertEquals("lysedl:melList", system(() -> nodeService().getProperty(list(INTERFACE, "Master Equipment List"),
                DataListModel.PROP_DATALIST_ITEM_TYPE)));
        assertNotNull(category(INTERFACE, "MEL-Area"));
    }

    /**
     * Only the list is removed from the EPC site; the contract categories are checked on the
     * parent project, which must not hold them before the patch.
     */
    @Test
    public void namedEpcSitesGetTheContractListAndTheProjectTheContractCategories() {
        delete(list(EPC, "Contract"));
        assertNull(category(PROJECT, "contract-Area-system"));
        assertEquals("Added the contract list to 1 EPC sites.", applyFresh("patch.addContractListToNamedEPCSites"));
        assertEquals("lysedl:contractDataList", system(() -> nodeService().getProperty(list(EPC, "Contract"),
                DataListModel.PROP_DATALIST_ITEM_TYPE)));
        assertNotNull(category(PROJECT, "contract-Area-system"));
        assertNotNull(category(PROJECT, "contract-Title-1"));
        assertNotNull(category(PROJECT, "contract-Title-2"));
    }

    /**
     * The result may count 0 or 1 sites; what is required is that the project carries the feedback
     * status category afterwards.
     */
    @Test
    public void epcProjectsGetTheUserFeedbackCategories() {
        assertNull(category(PROJECT, "feedback-unosys-status"));
        String result = applyFresh("patch.addUserFeedbackListToExistingEPCSites");
        assertTrue(result, result.matches("Added the user feedback categories to [01] EPC sites."));
        assertNotNull(category(PROJECT, "feedback-unosys-status"));
    }

    @Test
    public void epcSitesGetTheUnosysAdministratorsAndOpenFeedbackBecomesNew() {
        // Builds a "Feedback Unosys" data list on the EPC site holding one item whose status is
        // "Open", the state the patch moves to the new status.
        NodeRef feedback = system(() -> nodeService().createNode(context.getBean("SiteService", SiteService.class)
                .getContainer(EPC, "dataLists"), ContentModel.ASSOC_CONTAINS, ContentModel.ASSOC_CONTAINS,
                DataListModel.TYPE_DATALIST, Collections.singletonMap(ContentModel.PROP_NAME, "Feedback Unosys")).getChildRef());
        NodeRef open = createItem(feedback, LyseDatalistModel.TYPE_USER_FEEDBACK, "Slow search",
                LyseDatalistModel.PROP_USER_FEEDBACK_STATUS, "Open");
        String administrators = group(EPC, "SiteUnosysAdministrator");
        // The site's Unosys administrator group must not exist yet, so the patch has to create it.
        assertFalse(system(() -> authorityService().authorityExists(administrators)));
        // An EPC site without a data list container is passed over.
        String bare = HostTestSupport.unique("bare");
        SiteService siteService = context.getBean("SiteService", SiteService.class);
        // The bare site uses the contractor-project preset, yet the result still counts 1 site, so
        // the patch must pass it over. The finally block deletes it even when the assertion fails,
        // so it does not reach other tests.
        system(() -> siteService.createSite("contractor-project", bare, bare, "", SiteVisibility.PUBLIC, LyseProjectModel.TYPE_PROJECT));
        try {
            assertEquals("Moved the user feedback items of 1 EPC sites to the new status.",
                    applyFresh("patch.addUserFeedbackWorkflowToExistingEPCSitesPatch"));
        } finally {
            system(() -> {
                siteService.deleteSite(bare);
                return null;
            });
        }
        // After the patch, the new administrator group sits directly in the EPC site's manager
        // group, and the open item holds the NEW status value.
        assertTrue(system(() -> authorityService().getContainedAuthorities(null, group(EPC, "SiteManager"), true)
                .contains(administrators)));
        assertEquals(LyseDatalistModel.FeedbackStatus.NEW.getValue(),
                system(() -> nodeService().getProperty(open, LyseDatalistModel.PROP_USER_FEEDBACK_STATUS)));
    }

    @Test
    public void ruiListsAndItemsGetTheGenericProperties() {
        // Removing the metadata aspect from the list and the generic aspect from a new item gives
        // the patch 1 list and 1 item to fix, matching the counts in its result.
        NodeRef rui = list(HSE, "RUI");
        system(() -> {
            nodeService().removeAspect(rui, LyseModel.ASPECT_GENERIC_PROPERTIES_METADATA);
            return null;
        });
        NodeRef item = createItem(rui, LyseDatalistModel.TYPE_RUI_LIST, "Spill", null, null);
        system(() -> {
            nodeService().removeAspect(item, LyseModel.ASPECT_GENERIC_PROPERTIES);
            return null;
        });
        assertNull(category(HSE, "generic-document-type-prop4"));
        assertEquals("Added the generic properties to 1 RUI lists and 1 RUI items.",
                applyFresh("patch.addGenericPropertiesAspectToRuiListsPatch"));
        assertTrue(system(() -> nodeService().hasAspect(rui, LyseModel.ASPECT_GENERIC_PROPERTIES_METADATA)));
        assertTrue(system(() -> nodeService().hasAspect(item, LyseModel.ASPECT_GENERIC_PROPERTIES)));
        assertNotNull(category(HSE, "generic-document-type-prop4"));
    }

    @Test
    public void interfaceSitesGetTheLinkToTheContractorsQueryList() {
        ProjectService projectService = context.getBean("lyse.projectService", ProjectService.class);
        SiteService siteService = context.getBean("SiteService", SiteService.class);
        // The query-list URL is computed first, so that every link in the interface site's links
        // container whose properties hold it can be deleted. The patch must then add one interface
        // link and no drawing link.
        String url = system(() -> projectService.getLinkUrlToQueryList(INTERFACE, "Interface Documents"));
        for (ChildAssociationRef link : system(() -> nodeService().getChildAssocs(siteService.getContainer(INTERFACE, "links")))) {
            if (system(() -> nodeService().getProperties(link.getChildRef()).containsValue(url))) {
                delete(link.getChildRef());
            }
        }
        assertFalse(system(() -> projectService.hasQueryListLink(siteService.getSite(INTERFACE), "Interface Documents")));
        assertEquals("Added 1 interface query list links and 0 drawing links.",
                applyFresh("patch.addQueryListLinksToQueryListSites"));
        assertTrue(system(() -> projectService.hasQueryListLink(siteService.getSite(INTERFACE), "Interface Documents")));
    }

    @Test
    public void interfaceAndHseGroupsAreRenamedOrCreated() {
        String accommodation = group(INTERFACE, "InterfaceCompanyAccommodationGroups");
        String safety = group(HSE, "SiteHSEContractorSafety");
        // The accommodation group gets a stale display name and the safety group is deleted if
        // present, so the patch has to both rename and create groups; it reports 8 groups over the
        // 2 sites.
        system(() -> {
            authorityService().setAuthorityDisplayName(accommodation, "Accommodation");
            if (authorityService().authorityExists(safety)) {
                authorityService().deleteAuthority(safety);
            }
            return null;
        });
        assertEquals("Changed 8 groups in 2 sites.", applyFresh("patch.changeSiteGroupsPatch"));
        assertEquals(INTERFACE + " title Company Accommodation", system(() -> authorityService().getAuthorityDisplayName(accommodation)));
        // The recreated safety group gets the site-based display name and is placed directly in
        // the HSE site's contributor group.
        assertEquals(HSE + " title Contractor Safety", system(() -> authorityService().getAuthorityDisplayName(safety)));
        assertTrue(system(() -> authorityService().getContainedAuthorities(null, group(HSE, "SiteContributor"), true)
                .contains(safety)));
    }

    @Test
    public void subSiteGroupsBecomeConsumersOfTheirProject() {
        // Before the patch, the EPC manager group is not a direct member of the project's consumer
        // group.
        String consumers = group(PROJECT, "SiteConsumer");
        assertFalse(system(() -> authorityService().getContainedAuthorities(null, consumers, true)
                .contains(group(EPC, "SiteManager"))));
        // The patch counts the sub-sites it adds to their project.
        assertEquals("Added the sub-site groups to 3 projects.", applyFresh("patch.addSubSitesGroupsToProjectConsumerGroupPatch"));
        // Afterwards, every role group of each of the three linked sites must be a direct member
        // of that consumer group.
        for (String site : new String[] {EPC, INTERFACE, HSE}) {
            for (String role : new String[] {"SiteConsumer", "SiteCollaborator", "SiteContributor", "SiteManager"}) {
                assertTrue(site + " " + role, system(() -> authorityService().getContainedAuthorities(null, consumers, true)
                        .contains(group(site, role))));
            }
        }
    }

    @Test
    public void projectControllersOfEpcSitesBecomeContributors() {
        String controllers = group(EPC, "SiteProjectController");
        // Putting the controller group in the collaborator role only recreates the older layout;
        // the patch must report 1 group moved and leave it out of the collaborator group.
        putInRole(EPC, controllers, "SiteCollaborator");
        assertEquals("Moved 1 project controller groups to the SiteContributor role.",
                applyFresh("patch.setProjectControllerToSiteContributorPatch"));
        assertEquals("SiteContributor", role(EPC, controllers));
        assertFalse(contains(EPC, "SiteCollaborator", controllers));
    }

    @Test
    public void interfaceCompanyGroupsBecomeContributors() {
        String accommodation = group(INTERFACE, "InterfaceCompanyAccommodationGroups");
        String companyRep = group(INTERFACE, "SiteCompanyRep");
        // Both groups start as managers; the patch reports 2 groups moved, and each must
        // afterwards hold only the contributor role.
        putInRole(INTERFACE, accommodation, "SiteManager");
        putInRole(INTERFACE, companyRep, "SiteManager");
        assertEquals("Moved 2 interface groups to the SiteContributor role.",
                applyFresh("patch.correctInterfaceGroupAuthorityPermissionsPatch"));
        for (String moved : new String[] {accommodation, companyRep}) {
            assertEquals(moved, "SiteContributor", role(INTERFACE, moved));
            assertFalse(moved, contains(INTERFACE, "SiteManager", moved));
        }
    }
}
