/*
 * Checks that the site-roles web script returns a fixed number of roles for each of seven private
 * project sites, run through the remote test runner against a repository at the annotated
 * endpoint. Each test instance builds all seven sites in its field initialisers. The
 * before-methods authenticate as admin and wire a fresh web script to the site service. Each test
 * compares the size of getSiteRoles for one site's short name with an expected count and deletes
 * that site, and the after-method removes any of the seven that are left.
 */
package no.quanolia.alfresco.repo.webscripts;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class GetLyseSiteRolesWebScriptIntegrationTest extends AbstractLyseRepoIntegrationTest {

  /**
   * Field initialisers run for every test instance, so all seven sites are created before each
   * test; each test deletes its own and the rest are deleted after the test. The timestamp suffix
   * keeps the repeated short names distinct.
   */
  private final SiteInfo epcSite = createSite("contractor-project", "epcSite" + System.currentTimeMillis(),
      SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
  private final SiteInfo psSite = createSite("ps-site", "psSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE,
      LyseProjectModel.TYPE_PROJECT, null);
  private final SiteInfo civilSite = createSite("civil-site", "civilSite" + System.currentTimeMillis(),
      SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
  private final SiteInfo hseSite = createSite("hse-site", "hseSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE,
      LyseProjectModel.TYPE_PROJECT, null);
  private final SiteInfo mccSite = createSite("mcc-site", "mccSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE,
      LyseProjectModel.TYPE_PROJECT, null);
  private final SiteInfo epcEngineeringSite = createSite("epc-engineering-site",
      "epcEngineeringSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
  private final SiteInfo interfaceSite = createSite("interface-site", "interfaceSite" + System.currentTimeMillis(),
      SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);

  /**
   * Rebuilt before every test and given only the site service, so getSiteRoles works from nothing
   * but the short name passed in.
   */
  private GetLyseSiteRolesWebScript getLyseSiteRolesWebScript;

  @Before
  public void beforeClassSetup() {
    // Runs before every test, not once per class, so each test calls the web script as admin.
    AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();
  }

  @Before
  public void setup() {
    getLyseSiteRolesWebScript = new GetLyseSiteRolesWebScript();
    getLyseSiteRolesWebScript.setSiteService(_siteService);
  }

  @After
  public void deleteRemainingSites() {
    // Visits all seven sites because each test deletes only its own.
    for (SiteInfo site : new SiteInfo[] { epcSite, psSite, civilSite, hseSite, mccSite, epcEngineeringSite,
        interfaceSite }) {
      // The lookup skips a site the test already deleted, and the null check skips a field whose
      // creation returned nothing.
      if (site != null && _siteService.getSite(site.getShortName()) != null) {
        deleteSite(site);
      }
    }
  }

  @Test
  public void okEpc() {
    // A null site means creation failed, so the test stops before it calls getShortName on null.
    Assert.assertNotNull(epcSite);

    // Expects 16 + 2, which is 18 roles for the site created from the first argument
    // "contractor-project".
    Assert.assertEquals(16 + 2, getLyseSiteRolesWebScript.getSiteRoles(epcSite.getShortName()).size());
    // Deletion sits after the assertion, so a failing count leaves the site to the cleanup after the test.
    deleteSite(epcSite);
  }

  // 6 + 1
  @Test
  public void okMcc() {
    Assert.assertNotNull(mccSite);

    // Expects 6 + 1, which is 7 roles for the site created from "mcc-site".
    Assert.assertEquals(6 + 1, getLyseSiteRolesWebScript.getSiteRoles(mccSite.getShortName()).size());
    deleteSite(mccSite);
  }

  @Test
  public void okCivil() {
    Assert.assertNotNull(civilSite);

    // Expects 15 + 2, which is 17 roles for the site created from "civil-site".
    Assert.assertEquals(15 + 2, getLyseSiteRolesWebScript.getSiteRoles(civilSite.getShortName()).size());
    deleteSite(civilSite);
  }

  // 16 + 2
  @Test
  public void okEpcEngineering() {
    Assert.assertNotNull(epcEngineeringSite);

    // Expects 16 + 2, which is 18, the same count as the first test, for the site created from
    // "epc-engineering-site".
    Assert.assertEquals(16 + 2, getLyseSiteRolesWebScript.getSiteRoles(epcEngineeringSite.getShortName()).size());
    deleteSite(epcEngineeringSite);
  }

  // 6 + 1
  @Test
  public void okHse() {
    Assert.assertNotNull(hseSite);

    // Expects 6 + 1, which is 7, the same count as the mcc site.
    Assert.assertEquals(6 + 1, getLyseSiteRolesWebScript.getSiteRoles(hseSite.getShortName()).size());
    deleteSite(hseSite);
  }

  // 1 + 3
  @Test
  public void okInterface() {
    Assert.assertNotNull(interfaceSite);

    // Expects 1 + 3, which is 4 roles for the site created from "interface-site".
    Assert.assertEquals(1 + 3, getLyseSiteRolesWebScript.getSiteRoles(interfaceSite.getShortName()).size());
    deleteSite(interfaceSite);
  }

  // 6
  @Test
  public void okPs() {
    Assert.assertNotNull(psSite);

    // Expects 5 + 1, which is 6 roles for the site created from "ps-site".
    Assert.assertEquals(5 + 1, getLyseSiteRolesWebScript.getSiteRoles(psSite.getShortName()).size());
    deleteSite(psSite);
  }
}
