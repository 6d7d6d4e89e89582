/*
 * Each test takes one list, folder or category away from the fixture sites, applies a fresh copy
 * of one patch bean through applyFresh, checks the exact summary text the patch answers, and then
 * checks the restored structure. Summary counts also include sites a patch skips because they
 * still have what it adds, so a count such as 1 added and 1 skipped depends on which project sites
 * exist at that moment. All tests share the four sites made once before the class, so each test
 * removes only what it then expects back. Lookups go through helpers that run as the system user.
 */
package no.quanolia.alfresco.repo.admin.patch;

import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.applyFresh;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.category;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.createProjectSite;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.delete;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.group;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.link;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.list;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.system;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.search.CategoryService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * Patches that add lists, folders and categories to project sites, applied to real sites (set up by the module when
 * created) from which the list or category the patch restores was first taken away. The patches meet only these
 * sites: the project sites of other patch tests are removed before, and these after.
 */
public class CategoryListPatchesTest {

    /**
     * A parent project site and three sites linked to it as contractor, interface and MCC sites;
     * unique names keep them apart from sites of other runs.
     */
    private static final String PROJECT = HostTestSupport.unique("cproj");
    private static final String EPC = HostTestSupport.unique("cepc");
    private static final String INTERFACE = HostTestSupport.unique("cintf");
    private static final String MCC = HostTestSupport.unique("cmcc");

    private static ApplicationContext context;

    @BeforeClass
    public static void setUpSites() {
        // Clearing every project site first means the patches, which act on all project sites of a
        // kind, see only the four made here. Each site gets its preset's set-up, and the three
        // sub-sites are each linked to the project by the association for their kind.
        context = HostTestSupport.context();
        PatchTestSupport.removeProjectSites();
        NodeRef project = createProjectSite(PROJECT, "lyse-project");
        link(project, createProjectSite(EPC, "contractor-project"), LyseProjectModel.ASSOC_SUB_PROJECT);
        link(project, createProjectSite(INTERFACE, "interface-site"), LyseProjectModel.ASSOC_INTERFACE_PROJECT);
        link(project, createProjectSite(MCC, "mcc-site"), LyseProjectModel.ASSOC_MCC_PROJECT);
    }

    @AfterClass
    public static void removeSites() {
        PatchTestSupport.removeProjectSites();
    }

    private static NodeService nodeService() {
        return context.getBean("NodeService", NodeService.class);
    }

    /**
     * Walks the path by name down from the site's documentLibrary, one child per step. Once a step
     * finds nothing, every later step keeps null instead of calling getChildByName with a null
     * parent.
     */
    private static NodeRef folder(String site, String... path) {
        NodeRef folder = system(() -> context.getBean("SiteService", SiteService.class).getContainer(site, "documentLibrary"));
        for (String name : path) {
            NodeRef parent = folder;
            folder = parent == null ? null : system(() -> nodeService().getChildByName(parent, ContentModel.ASSOC_CONTAINS, name));
        }
        return folder;
    }

    /**
     * The data list's item type, such as the contract or QA list type, which tells which kind of
     * list a patch created.
     */
    private static Object itemType(NodeRef list) {
        return system(() -> nodeService().getProperty(list, DataListModel.PROP_DATALIST_ITEM_TYPE));
    }

    @Test
    public void projectsLoseTheProjectPhaseCategory() {
        // The parent project's own category, named by its short name under CATEGORIES; node()
        // fails unless exactly one node matches the path.
        NodeRef projectCategory = PatchTestSupport.node(PatchTestSupport.CATEGORIES + PROJECT);
        system(() -> context.getBean("CategoryService", CategoryService.class).createCategory(projectCategory, "Project-category"));
        assertNotNull(category(PROJECT, "Project-category"));
        // 1 project and 0 skipped: the fixture project is the only project the patch can meet,
        // since other project sites were removed before the class.
        assertEquals("Deleted the project phase category in 1 projects, skipped 0.",
                applyFresh("patch.removeProjectPhaseCategoryToProjectsPath"));
        assertNull(category(PROJECT, "Project-category"));
    }

    @Test
    public void epcAndInterfaceSitesGetTheMeetingCategories() {
        // Only the contractor site loses its meeting categories, so the patch adds them to 1 site
        // and skips the interface site, which still has them.
        delete(category(EPC, "EPC-Meeting-types"));
        NodeRef kept = category(INTERFACE, "EPC-Meeting-types");
        assertNotNull(kept);
        assertEquals("Added the meeting categories to 1 sites, skipped 1.",
                applyFresh("patch.AddMeetingCategoriesToEPCandInterfaceSitesPatch"));
        assertNotNull(category(EPC, "EPC-Meeting-types/cm:Progress_x0020_meeting"));
        // The skipped site keeps the same category node, so the patch didn't recreate categories
        // that were already there.
        assertEquals(kept, category(INTERFACE, "EPC-Meeting-types"));
    }

    @Test
    public void genericDocumentListsGetTheirListboxCategories() {
        NodeRef documents = list(EPC, "Documents");
        // Checked first because the patch's count of 1 list relies on this list being of the
        // generic document type.
        assertEquals("lysedl:genericDocumentList", itemType(documents));
        delete(category(EPC, "Documents-Documents-area"));
        assertEquals("Added the generic document categories for 1 lists, skipped 0.",
                applyFresh("patch.addMissingGenericDocumentCategoriesPatch"));
        assertNotNull(category(EPC, "Documents-Documents-area/cm:area_x0020_1"));
    }

    @Test
    public void contractSitesGetTheAppendixCategories() {
        // Adds a data list with the contract item type to the contractor site's dataLists, giving
        // the patch a contract list on that site.
        NodeRef contract = system(() -> nodeService().createNode(context.getBean("SiteService", SiteService.class)
                .getContainer(EPC, "dataLists"), ContentModel.ASSOC_CONTAINS, ContentModel.ASSOC_CONTAINS,
                DataListModel.TYPE_DATALIST, java.util.Map.of(ContentModel.PROP_NAME, "Contract",
                        DataListModel.PROP_DATALIST_ITEM_TYPE, "lysedl:contract")).getChildRef());
        assertNotNull(contract);
        // The site as it was before the appendix categories: a new contractor site has them already.
        delete(category(EPC, "contract-appendix"));
        // This summary carries no counts, so only the category checked below shows that the patch
        // did its work.
        assertEquals("Added the contract appendix categories.", applyFresh("patch.addAppendixCategoryToContractPatch"));
        assertNotNull(category(EPC, "contract-appendix"));
    }

    @Test
    public void epcSitesGetTheQualityActivitiesList() {
        // A new contractor site already has this list; it is deleted together with its attachment
        // folder, so the patch must recreate both.
        delete(list(EPC, "Quality Activities"));
        NodeRef qaFolder = folder(EPC, "Attachments", "QA list");
        // The folder may be absent, because folder() answers null as soon as any step of the path
        // is missing.
        if (qaFolder != null) {
            delete(qaFolder);
        }
        assertEquals("Added the quality activities list to 1 EPC sites.", applyFresh("patch.addQAListToExistingEPCSites"));
        assertEquals("lysedl:qaList", itemType(list(EPC, "Quality Activities")));
        assertNotNull(folder(EPC, "Attachments", "QA list"));
    }

    @Test
    public void interfaceSitesGetTheLogisticSchedule() {
        // Both the list and one of its categories are taken away; the last check covers a quay
        // entry under that category.
        delete(list(INTERFACE, "Logistic Schedule"));
        delete(category(INTERFACE, "Occupied-Quay"));
        assertEquals("Added the logistic schedule to 1 interface sites, skipped 0.",
                applyFresh("patch.addLogisticScheduleToInterfaceSites"));
        assertEquals("lysedl:logisticScheduleDatalist", itemType(list(INTERFACE, "Logistic Schedule")));
        assertNotNull(category(INTERFACE, "Occupied-Quay/cm:Quay_x0020_1"));
    }

    @Test
    public void interfaceSitesWithoutDataListsAreSkippedByTheLogisticSchedule() {
        SiteService siteService = context.getBean("SiteService", SiteService.class);
        String plain = HostTestSupport.unique("cplain");
        // Created through SiteService alone, without initiateProjectSite, so this interface site
        // lacks the data lists that the project set-up adds.
        system(() -> siteService.createSite("interface-site", plain, plain, "", SiteVisibility.PUBLIC, LyseProjectModel.TYPE_PROJECT));
        try {
            // Skipped 2: the plain site, which has no data lists, and the fixture interface site,
            // which still has its schedule.
            assertEquals("Added the logistic schedule to 0 interface sites, skipped 2.",
                    applyFresh("patch.addLogisticScheduleToInterfaceSites"));
        } finally {
            system(() -> {
                siteService.deleteSite(plain);
                return null;
            });
        }
    }

    @Test
    public void interfaceSitesGetACategoryPerContractor() {
        // The contractor category may already exist from the site set-up; deleting it, if present,
        // leaves the patch something to add.
        NodeRef other = category(INTERFACE, "Contractor-Other");
        if (other != null) {
            delete(other);
        }
        // The summary names each interface site it changed, followed by tab-indented lines for its
        // contractors: here the one interface site and the one contractor site of the same
        // project.
        assertEquals(INTERFACE + "\n\t - " + EPC + "\n", applyFresh("patch.addLogisticScheduleContractCategories"));
        assertNotNull(category(INTERFACE, "Contractor-Other/cm:" + EPC));
    }

    @Test
    public void mccSitesGetTheSafeWorkPermitListAndItsSafetyManagers() {
        delete(list(MCC, "Safe Work Permits"));
        // The group's authority name is taken before the group is deleted, so the same name can be
        // checked after the patch recreates it.
        String safetyManagers = group(MCC, "SiteMCCSafetyManagers");
        AuthorityService authorityService = context.getBean("AuthorityService", AuthorityService.class);
        system(() -> {
            authorityService.deleteAuthority(safetyManagers);
            return null;
        });
        assertEquals("Added the safe work permit list to 1 MCC sites.", applyFresh("patch.addSafeWorkPermitListToExistingMccSites"));
        NodeRef permits = list(MCC, "Safe Work Permits");
        assertEquals("lysedl:safeWorkPermitItem", itemType(permits));
        // Besides the item type, the new list carries the safe-work-permit configuration aspect.
        assertTrue(system(() -> nodeService().hasAspect(permits, LyseModel.ASPECT_SWP_CONFIG)));
        // The recreated group is a site member with the contributor role, and the next check shows
        // it is not nested in the site manager group.
        assertEquals("SiteContributor", system(() -> context.getBean("SiteService", SiteService.class).getMembersRole(MCC, safetyManagers)));
        assertFalse(system(() -> authorityService.getContainedAuthorities(null, group(MCC, "SiteManager"), true).contains(safetyManagers)));
    }
}
