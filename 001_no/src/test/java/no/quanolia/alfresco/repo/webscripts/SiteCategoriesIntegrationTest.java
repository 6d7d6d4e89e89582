/*
 * Tests the site category web scripts against an Alfresco repository reached through the remote
 * test runner. Before every test a new private civil site and two timestamped users are created as
 * admin. The contractor user is put into the site's SiteProjectAdministrator group and the company
 * user into SiteContractorBase. GetSiteCategories and PostSiteCategory are then built and wired
 * with the test's repository services. The tests check which users see categories as deletable and
 * who may create a category.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.List;

import no.quanolia.alfresco.repo.bean.CategoryManagerBean;
import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.webscripts.sitecategorymanager.GetSiteCategories;
import no.quanolia.alfresco.repo.webscripts.sitecategorymanager.PostSiteCategory;

import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.runner.RunWith;
import org.springframework.extensions.webscripts.WebScriptException;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class SiteCategoriesIntegrationTest extends AbstractLyseRepoIntegrationTest {
  /**
   * Static, but reassigned in every before-method, so each test works on the site and users
   * created just before it.
   */
  static SiteInfo civilSite;
  static String companyUser;
  static String contractorUser;
  static NodeRef companyUserNodeRef;
  static NodeRef contractorUserNodeRef;

  /**
   * Both web scripts are rebuilt before every test, so no state carries over between tests.
   */
  private GetSiteCategories getSiteCategories;
  private PostSiteCategory postSiteCategory;

  @Before
  public void beforeClassSetup() {
    AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();
    civilSite = createSite("civil-site", "civilSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE,
        LyseProjectModel.TYPE_PROJECT, null);
    Assert.assertNotNull(civilSite);

    companyUser = "companyUser" + System.currentTimeMillis();
    companyUserNodeRef = createUser(companyUser);
    contractorUser = "contractorUser" + System.currentTimeMillis();
    contractorUserNodeRef = createUser(contractorUser);

    _authorityService.addAuthority(_siteService.getSiteRoleGroup(civilSite.getShortName(), "SiteProjectAdministrator"),
        contractorUser);
    _authorityService.addAuthority(_siteService.getSiteRoleGroup(civilSite.getShortName(), "SiteContractorBase"),
        companyUser);
  }

  @Before
  public void setup() {
    getSiteCategories = new GetSiteCategories();
    getSiteCategories.setSearchService(_searchService);
    getSiteCategories.setNamespaceService(_namespaceService);
    getSiteCategories.setNodeService(_nodeService);
    getSiteCategories.setAuthorityService(_authorityService);
    getSiteCategories.setRepository(_repository);

    postSiteCategory = new PostSiteCategory();
    postSiteCategory.setSearchService(_searchService);
    postSiteCategory.setNamespaceService(_namespaceService);
    postSiteCategory.setAuthorityService(_authorityService);
    postSiteCategory.setSiteService(_siteService);
    postSiteCategory.setProjectService(projectService);
    postSiteCategory.setCategoryService(categoryService);
    postSiteCategory.setNodeService(_nodeService);
    postSiteCategory.setRepository(_repository);
  }

  /**
   * Reset to none for each test, so only a test that calls expect requires an exception to be
   * thrown.
   */
  @Rule
  public ExpectedException expectedEx = ExpectedException.none();

  @Test
  public void okGetSiteCategoriesWithAdmin() {
    AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();
    // Passes null as the first argument together with the site's short name, and expects a
    // non-empty list whose first entry has the delete flag set when called as admin.
    List<CategoryManagerBean> subCategories = getSiteCategories.getSubCategories(null, civilSite.getShortName());
    Assert.assertFalse(subCategories.isEmpty());
    Assert.assertTrue(subCategories.get(0).getIsDelete());
  }

  @Test
  public void okGetSiteCategoriesWithContractorUser() {
    // Switches to the user placed in SiteProjectAdministrator; the first category is expected to
    // come back with the delete flag cleared.
    _authenticationComponent.setCurrentUser(contractorUser);

    List<CategoryManagerBean> subCategories = getSiteCategories.getSubCategories(null, civilSite.getShortName());
    Assert.assertFalse(subCategories.isEmpty());
    Assert.assertFalse(subCategories.get(0).getIsDelete());
  }

  @Test
  public void postSiteCategoryUnauthorized() {
    // Digits removed so the generated message id doesn't break the comparison.
    final String message = new WebScriptException(401,
        "You need to be a global administrator or a project administrator to be able to modify the catetory tree.")
        .getMessage().replaceAll("\\d", "");

    // The expectations must be set before the throwing call; expectMessage checks that the thrown
    // message contains this digit-free text.
    expectedEx.expect(WebScriptException.class);
    expectedEx.expectMessage(message);

    // The company user belongs only to SiteContractorBase, so createCategory is expected to throw
    // the 401 WebScriptException.
    _authenticationComponent.setCurrentUser(companyUser);
    postSiteCategory.createCategory("niceCategory", null, civilSite.getShortName());
  }

  @Test
  public void okPostSiteCategory() {
    AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();
    // As admin the same call succeeds and returns the new category's node.
    NodeRef category = postSiteCategory.createCategory("niceCategory", null, civilSite.getShortName());
    Assert.assertNotNull(category);
  }
}
