/*
 * Each test takes a role group, a group membership or a permission away from sites made once
 * before the class, applies a fresh copy of one patch bean, and checks the patch's exact summary
 * text. It then checks what was restored: the group's display name, its site role, its members or
 * its permissions. Display names follow the site title, which createProjectSite sets to the short
 * name followed by the word title, plus a role label. One project with five sub-sites of different
 * kinds means each summary count reflects how many sites of that kind exist.
 */
package no.quanolia.alfresco.repo.admin.patch;

import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.applyFresh;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.createProjectSite;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.group;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.link;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.member;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.system;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * Patches that create or fill the role groups of project sites, applied to real sites (set up by the module when
 * created and linked to their project) from which the groups or memberships the patch restores were first taken
 * away. The patches meet only these sites: the project sites of other patch tests are removed before, and these after.
 */
public class GroupPatchesTest {

    /**
     * One project and one site of each sub-site kind; unique names keep them apart from other
     * runs.
     */
    private static final String PROJECT = HostTestSupport.unique("gproj");
    private static final String EPC = HostTestSupport.unique("gepc");
    private static final String HSE = HostTestSupport.unique("ghse");
    private static final String INTERFACE = HostTestSupport.unique("gintf");
    private static final String CIVIL = HostTestSupport.unique("gcivil");
    private static final String MCC = HostTestSupport.unique("gmcc");

    private static ApplicationContext context;

    @BeforeClass
    public static void setUpSites() {
        // Each sub-site is linked by the association for its kind; the contractor and HSE sites
        // both use the sub-project association.
        context = HostTestSupport.context();
        PatchTestSupport.removeProjectSites();
        NodeRef project = createProjectSite(PROJECT, "lyse-project");
        link(project, createProjectSite(EPC, "contractor-project"), LyseProjectModel.ASSOC_SUB_PROJECT);
        link(project, createProjectSite(HSE, "hse-site"), LyseProjectModel.ASSOC_SUB_PROJECT);
        link(project, createProjectSite(INTERFACE, "interface-site"), LyseProjectModel.ASSOC_INTERFACE_PROJECT);
        link(project, createProjectSite(CIVIL, "civil-site"), LyseProjectModel.ASSOC_CIVIL_PROJECT);
        link(project, createProjectSite(MCC, "mcc-site"), LyseProjectModel.ASSOC_MCC_PROJECT);
    }

    @AfterClass
    public static void removeSites() {
        PatchTestSupport.removeProjectSites();
    }

    private static AuthorityService authorityService() {
        return context.getBean("AuthorityService", AuthorityService.class);
    }

    /**
     * Checked as the system user, so the answer doesn't depend on who runs the test.
     */
    private static boolean exists(String group) {
        return system(() -> authorityService().authorityExists(group));
    }

    private static void deleteGroup(String group) {
        system(() -> {
            authorityService().deleteAuthority(group);
            return null;
        });
        // Confirming the group is gone means a later check that it exists shows the patch's work,
        // not a leftover.
        assertFalse(group, exists(group));
    }

    /** Takes the member out of the group, as a site of an older version had it. */
    private static void takeOut(String group, String member) {
        system(() -> {
            authorityService().removeAuthority(group, member);
            return null;
        });
        // member() also looks through nested groups, so this shows the member can't be reached by
        // any other path either.
        assertFalse(member, member(group, member));
    }

    /**
     * The role the group holds as a site member; SiteService answers null when the group isn't a
     * member.
     */
    private static String role(String site, String group) {
        return system(() -> context.getBean("SiteService", SiteService.class).getMembersRole(site, group));
    }

    @Test
    public void civilSitesGetTheCompanyHseGroup() {
        String companyHse = group(CIVIL, "SiteCompanyHSE");
        // Deleted only when present, so the test also runs on a civil site that never had the
        // group.
        if (exists(companyHse)) {
            deleteGroup(companyHse);
        }
        // One civil site and one HSE site: the patch counts each.
        assertEquals("Updated the groups of 2 sites.", applyFresh("patch.updateSiteGroupsPatch"));
        // The recreated group gets the civil site's title with the Company HSE label as its
        // display name.
        assertEquals(CIVIL + " title Company HSE", system(() -> authorityService().getAuthorityDisplayName(companyHse)));
        assertEquals("SiteContributor", role(CIVIL, companyHse));
    }

    @Test
    public void hseSitesGetTheEpcGroupsBack() {
        String hseContractors = group(HSE, "SiteHSEContractor");
        String contractorBase = group(EPC, "SiteContractorBase");
        // The single HSE site's contractor group loses the contractor site's base group, which the
        // patch must put back.
        takeOut(hseContractors, contractorBase);
        assertEquals("Synchronized the base groups of 1 HSE sites.", applyFresh("patch.synchronizeHseBaseGroupsPatch"));
        assertTrue(member(hseContractors, contractorBase));
    }

    @Test
    public void interfaceSitesGetTheirMissingGroupsAndTheEpcGroups() {
        String contractorObs = group(INTERFACE, "siteInterfaceContractorObs");
        // One run of the patch must both recreate a deleted group and restore a lost membership on
        // the same interface site.
        deleteGroup(contractorObs);
        String interfaceContractors = group(INTERFACE, "siteInterfaceContractors");
        String contractorTech = group(EPC, "SiteContractorTech");
        takeOut(interfaceContractors, contractorTech);
        assertEquals("Synchronized the groups of 1 interface sites.",
                applyFresh("patch.synchronizeAndUpdateInterfaceGroupsPatch"));
        assertEquals(INTERFACE + " title Interface contractor obs",
                system(() -> authorityService().getAuthorityDisplayName(contractorObs)));
        // The recreated observer group joins the site with the read-only consumer role.
        assertEquals("SiteConsumer", role(INTERFACE, contractorObs));
        assertTrue(member(interfaceContractors, contractorTech));
    }

    @Test
    public void mccSitesGetTheCivilGroupsBack() {
        String mccContractors = group(MCC, "SiteMCCContractors");
        String civilBase = group(CIVIL, "SiteContractorBase");
        takeOut(mccContractors, civilBase);
        assertEquals("Added the civil groups to 1 MCC sites.", applyFresh("patch.synchronizeCivilGroupsToMCCGroupContainer"));
        assertTrue(member(mccContractors, civilBase));
    }

    @Test
    public void projectAdministratorsManageTheListsAndLinks() {
        String administrators = group(EPC, "SiteProjectAdministrator");
        // The contractor site's administrator group is deleted and its entries on the dataLists
        // and links containers are cleared, so the patch must both recreate the group and grant it
        // access again.
        deleteGroup(administrators);
        SiteService siteService = context.getBean("SiteService", SiteService.class);
        PermissionService permissionService = context.getBean("PermissionService", PermissionService.class);
        NodeRef dataLists = system(() -> siteService.getContainer(EPC, "dataLists"));
        NodeRef links = system(() -> siteService.getContainer(EPC, "links"));
        for (NodeRef container : new NodeRef[] {dataLists, links}) {
            system(() -> {
                permissionService.clearPermission(container, administrators);
                return null;
            });
        }
        // Every project site: the project and its five sub-sites.
        assertEquals("Set the project administrator permissions in 6 projects.",
                applyFresh("patch.setPermissionsForProjectAdminPatch"));
        // The recreated group gets the site title with the Project Administrator label, and the
        // next check shows it joins the site as manager.
        assertEquals(EPC + " title Project Administrator", system(() -> authorityService().getAuthorityDisplayName(administrators)));
        assertEquals("SiteManager", role(EPC, administrators));
        // Each container needs a SiteManager entry for the group; other entries on the container
        // don't affect the check.
        for (NodeRef container : new NodeRef[] {dataLists, links}) {
            Set<AccessPermission> set = system(() -> permissionService.getAllSetPermissions(container));
            assertTrue(container.toString(), set.stream().anyMatch(permission -> administrators.equals(permission.getAuthority())
                    && PermissionService.SITE_MANAGER.equals(permission.getPermission())));
        }
    }

    @Test
    public void mccSitesGetTheProjectAdministratorsWithTheMccProjectAdministrators() {
        String administrators = group(MCC, "SiteProjectAdministrator");
        deleteGroup(administrators);
        // Older MCC sites had their own project administrator group, which new sites no longer get.
        String mccAdministrators = group(MCC, "SiteMCCProjectAdmin");
        // New MCC sites don't have this group, so the test creates one through ProjectService, as
        // an older site had it, and adds admin as its member.
        assertFalse(exists(mccAdministrators));
        context.getBean("lyse.projectService", ProjectService.class).createGroup(MCC, "SiteMCCProjectAdmin", "SiteManager",
                MCC + " title MCC Project Administrator");
        system(() -> {
            authorityService().addAuthority(mccAdministrators, HostTestSupport.ADMIN);
            return null;
        });
        // admin belonged only to the old MCC administrator group, so finding admin in the new
        // group shows the patch carried that membership over.
        assertEquals("Added the project administrator group to 1 MCC sites.", applyFresh("patch.addProjectAdministratorToMccPatch"));
        assertEquals("SiteManager", role(MCC, administrators));
        assertTrue(member(administrators, HostTestSupport.ADMIN));
    }
}
