/*
 * Integration test that runs against a remote repository through the runner. It creates one
 * private site for each of six presets, inside a block guarded by a static helper so that site
 * creation does not repeat across test instances. Before every test it creates a new user, makes
 * that user SiteManager of the shared site and runs the test as that user. Each test checks that
 * the workspace SpacesStore has at least one root node. cleanUp removes the per-test user.
 */
package no.quanolia.alfresco.repo.it;

import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class BootstrapIntegrationTest extends AbstractLyseRepoIntegrationTest {


    /**
     * The field is static so its value outlives each test instance. Each createSiteType call
     * overwrites it, so after the guarded block it holds the last site made, the interface-site
     * one.
     */
    private static SiteInfo site;
    private String siteManagerUser;

    /**
     * The guarded block runs only while isClassInitialzed returns false.
     * disableNotNeededInBeforeClass is called last in that block, after all six sites exist.
     */
    private static final InitClassHelper initClassHelper = new InitClassHelper(BootstrapIntegrationTest.class);

    @Before
    public void beforeClassSetup() {
        // Creating sites and users needs admin. Only at the end of this method does the current
        // user switch to the new site manager.
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
        if (!initClassHelper.isClassInitialzed()) {
            createSiteType("lyse-project", LyseProjectModel.TYPE_PROJECT);
            createSiteType("contractor-project", LyseProjectModel.TYPE_PROJECT);
            createSiteType("site-dashboard", SiteModel.TYPE_SITE);
            createSiteType("mcc-site", LyseProjectModel.TYPE_PROJECT);
            createSiteType("hse-site", LyseProjectModel.TYPE_PROJECT);
            createSiteType("interface-site", LyseProjectModel.TYPE_PROJECT);

            initClassHelper.disableNotNeededInBeforeClass();
        }

        siteManagerUser = "sitemanager" + System.currentTimeMillis();
        createUser(siteManagerUser);
        // The membership goes to whichever site the static field holds; on later tests the guarded
        // block is skipped, so this is the site set during the first setup.
        setSiteMembership(site.getShortName(), siteManagerUser, "SiteManager");
        _authenticationComponent.setCurrentUser(siteManagerUser);
    }

    /*
    Removes the site manager user created for the test.
     */
    @Override
    public void cleanUp() {

        // The authentication is removed only when one exists, so an account created without one
        // does not fail here; the person is deleted after that in any case.
        if (_authenticationService.authenticationExists(siteManagerUser)) {
            getServiceRegistry().getAuthenticationService().deleteAuthentication(siteManagerUser);
        }

        deleteUser(siteManagerUser);
    }


    /**
     * All six tests make this same check, run as the site manager user set in setup.
     */
    @Test
    public void testProject() {

        Set<NodeRef> allRootNodes = _nodeService
                .getAllRootNodes(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);

        Assert.assertNotNull(allRootNodes);
        Assert.assertTrue(allRootNodes.size() > 0);
    }


    @Test
    public void testContractor() {

        Set<NodeRef> allRootNodes = _nodeService
                .getAllRootNodes(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);

        Assert.assertNotNull(allRootNodes);
        Assert.assertTrue(allRootNodes.size() > 0);
    }


    @Test
    public void testStdSite() {

        Set<NodeRef> allRootNodes = _nodeService
                .getAllRootNodes(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);

        Assert.assertNotNull(allRootNodes);
        Assert.assertTrue(allRootNodes.size() > 0);
    }

    @Test
    public void testMCC() {

        Set<NodeRef> allRootNodes = _nodeService
                .getAllRootNodes(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);

        Assert.assertNotNull(allRootNodes);
        Assert.assertTrue(allRootNodes.size() > 0);
    }

    @Test
    public void testHSE() {

        Set<NodeRef> allRootNodes = _nodeService
                .getAllRootNodes(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);

        Assert.assertNotNull(allRootNodes);
        Assert.assertTrue(allRootNodes.size() > 0);
    }

    @Test
    public void testInterface() {

        Set<NodeRef> allRootNodes = _nodeService
                .getAllRootNodes(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);

        Assert.assertNotNull(allRootNodes);
        Assert.assertTrue(allRootNodes.size() > 0);
    }

    /**
     * The preset chooses the site's layout and siteType sets the node type of the site. The new
     * site replaces the one stored in the static field.
     */
    private void createSiteType(String preset, QName siteType) {
        site = createSite(preset, "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, siteType, null);
        Assert.assertNotNull(site);
    }


}
