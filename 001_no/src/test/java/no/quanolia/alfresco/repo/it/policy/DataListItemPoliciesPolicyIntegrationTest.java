/*
 * Integration tests, run by the Alfresco test runner against a remote repository, for the
 * behaviour that fires when data list items are created. Before each test, setUp creates three
 * fresh private project sites under the admin user. Each test then adds items to named data lists
 * in those sites. It checks what the repository filled in: a name of the form "<number or ID> -
 * <text>", auto-versioning switched on, and default status values. Because every site name carries
 * a new GUID, each test starts with empty lists and its numbering starts again at 1.
 */
package no.quanolia.alfresco.repo.it.policy;

import java.util.Date;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The runner executes these tests inside the repository at the given endpoint, so the data list
 * behaviour under test is the one deployed there.
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class DataListItemPoliciesPolicyIntegrationTest extends AbstractLyseRepoIntegrationTest {
    /**
     * Holds the project site used for action, site query and milestone lists; setUp replaces it
     * before every test.
     */
    private SiteInfo site;
    /**
     * Site whose RUI list is numbered on its own, apart from the other sites' lists.
     */
    private SiteInfo hseSite;
    /**
     * Site whose action items are checked for a default review status filled in when none is
     * supplied.
     */
    private SiteInfo mccSite;

    @Before
    public void setUp() {
        // Site creation runs as the admin user; every later repository call in setUp depends on
        // this identity.
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

        // Create a test site for documents...
        site = createSite("contractor-project", "EPC" + GUID.generate(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
        // Fails the test early, so a failed site creation is not reported later as a naming error.
        Assert.assertNotNull(site);

        // Create a test site for documents...
        hseSite = createSite("hse-site", "HSE" + GUID.generate(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
        Assert.assertNotNull(hseSite);

        // Create a test site for documents...
        mccSite = createSite("mcc-site", "MCC" + GUID.generate(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
        Assert.assertNotNull(mccSite);
    }

    @Test
    public void onCreateNodePolicy() {
        // Set again here so the test's own calls run as admin, whatever identity setUp left
        // behind.
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
        PropertyMap properties = new PropertyMap();
        // This first item sets its review status explicitly; the MCC item further down leaves it
        // out to test the default.
        properties.put(LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS, LyseDatalistModel.IssueStatus.DRAFT.getValue());
        properties.put(LyseModel.PROP_GENERIC_ACTION_HEADING, "My first action!");
        properties.put(LyseModel.PROP_GENERIC_ACTION_DESCRIPTION, "My first action description!");
        properties.put(LyseModel.PROP_GENERIC_ACTION_DUE_DATE, new DateTime(2014, 10, 21, 11, 0, 0, 0).toDate());
        // createDatalistItem adds the item to the list with this name in the given site. The
        // expected name joins the list's running number to the heading, so the first item is "1 -
        // My first action!".
        NodeRef actionItem = createDatalistItem(site, "Actions", properties, LyseDatalistModel.TYPE_GENERIC_ACTION_LIST);
        Assert.assertNotNull(actionItem);
        Assert.assertEquals("1 - My first action!", _nodeService.getProperty(actionItem, ContentModel.PROP_NAME).toString());
        // Checked for null before the Boolean cast below, so a missing value fails as an assertion
        // and not as a NullPointerException on unboxing.
        Assert.assertNotNull(_nodeService.getProperty(actionItem, ContentModel.PROP_AUTO_VERSION));
        Assert.assertTrue((Boolean) _nodeService.getProperty(actionItem, ContentModel.PROP_AUTO_VERSION));

        properties = new PropertyMap();
        properties.put(LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS, LyseDatalistModel.IssueStatus.DRAFT.getValue());
        properties.put(LyseModel.PROP_GENERIC_ACTION_HEADING, "My first action!");
        properties.put(LyseModel.PROP_GENERIC_ACTION_DESCRIPTION, "My first action description!");
        properties.put(LyseModel.PROP_GENERIC_ACTION_DUE_DATE, new DateTime(2014, 10, 21, 11, 0, 0, 0).toDate());
        // Same heading and the same list as the first item, so only the number changes: the
        // counter moves to 2 and the name does not clash.
        NodeRef actionItem2 = createDatalistItem(site, "Actions", properties, LyseDatalistModel.TYPE_GENERIC_ACTION_LIST);
        Assert.assertEquals("2 - My first action!", _nodeService.getProperty(actionItem2, ContentModel.PROP_NAME).toString());
        Assert.assertNotNull(_nodeService.getProperty(actionItem2, ContentModel.PROP_AUTO_VERSION));
        Assert.assertTrue((Boolean) _nodeService.getProperty(actionItem2, ContentModel.PROP_AUTO_VERSION));

        //Test RUI
        properties = new PropertyMap();
        // RUI items use their own status enum and property set, separate from the generic action
        // properties.
        properties.put(LyseModel.PROP_RUI_REVIEW_STATUS, LyseModel.RUIReviewStatus.NEW);
        properties.put(LyseModel.PROP_RUI_TYPE, "rui type1");
        properties.put(LyseModel.PROP_RUI_SAFETY_INSPECTION_DATE, new Date());
        properties.put(LyseModel.PROP_RUI_AREA, "rui area1");
        properties.put(LyseModel.PROP_HSE_DESCRIPTION, "rui description");
        properties.put(LyseModel.PROP_RUI_CONSEQUENCE, "rui consequence");
        properties.put(LyseModel.PROP_RUI_SEVERITY, "Very serious");
        properties.put(LyseModel.PROP_RUI_REASON, "rui reasons");
        properties.put(LyseModel.PROP_RUI_IMMEDIATE_ACTION, "rui reasons");
        properties.put(LyseModel.PROP_RUI_INCIDENT_DATE, new Date());
        properties.put(LyseModel.PROP_HSE_ACTION_MEETING_NOTES, "rui reasons");
        properties.put(LyseModel.PROP_HSE_DUE_DATE, new Date());
        // For RUI items the name text comes from the HSE description property, and numbering
        // starts at 1 again because this is a different list in a different site.
        NodeRef ruiItem = createDatalistItem(hseSite, "RUI", properties, LyseDatalistModel.TYPE_RUI_LIST);
        Assert.assertNotNull(ruiItem);
        Assert.assertEquals("1 - rui description", _nodeService.getProperty(ruiItem, ContentModel.PROP_NAME).toString());
        Assert.assertNotNull(_nodeService.getProperty(ruiItem, ContentModel.PROP_AUTO_VERSION));
        Assert.assertTrue((Boolean) _nodeService.getProperty(ruiItem, ContentModel.PROP_AUTO_VERSION));

        properties = new PropertyMap();
        properties.put(LyseModel.PROP_RUI_REVIEW_STATUS, LyseModel.RUIReviewStatus.NEW);
        properties.put(LyseModel.PROP_RUI_TYPE, "rui type1");
        properties.put(LyseModel.PROP_RUI_SAFETY_INSPECTION_DATE, new Date());
        properties.put(LyseModel.PROP_RUI_AREA, "rui area1");
        properties.put(LyseModel.PROP_HSE_DESCRIPTION, "rui description");
        properties.put(LyseModel.PROP_RUI_CONSEQUENCE, "rui consequence");
        properties.put(LyseModel.PROP_RUI_SEVERITY, "Very serious");
        properties.put(LyseModel.PROP_RUI_REASON, "rui reasons");
        properties.put(LyseModel.PROP_RUI_IMMEDIATE_ACTION, "rui reasons");
        properties.put(LyseModel.PROP_RUI_INCIDENT_DATE, new Date());
        properties.put(LyseModel.PROP_HSE_ACTION_MEETING_NOTES, "rui reasons");
        properties.put(LyseModel.PROP_HSE_DUE_DATE, new Date());
        // Second RUI item in the same list; the expected "2 - rui description" shows that the
        // counter is kept per list.
        NodeRef ruiItem2 = createDatalistItem(hseSite, "RUI", properties, LyseDatalistModel.TYPE_RUI_LIST);
        Assert.assertNotNull(ruiItem2);
        Assert.assertEquals("2 - rui description", _nodeService.getProperty(ruiItem2, ContentModel.PROP_NAME).toString());
        Assert.assertNotNull(_nodeService.getProperty(ruiItem2, ContentModel.PROP_AUTO_VERSION));
        Assert.assertTrue((Boolean) _nodeService.getProperty(ruiItem2, ContentModel.PROP_AUTO_VERSION));


        properties = new PropertyMap();
        properties.put(LyseModel.PROP_GENERIC_ACTION_HEADING, "My first action");
        properties.put(LyseModel.PROP_GENERIC_ACTION_DESCRIPTION, "My first action description!");
        // No review status is supplied here, yet the assertion below expects the MCC action DRAFT
        // value, so the repository must fill it in on creation.
        NodeRef mccAction = createDatalistItem(mccSite, "Actions", properties, LyseDatalistModel.TYPE_GENERIC_ACTION_LIST);
        Assert.assertNotNull(mccAction);
        Assert.assertEquals("1 - My first action", _nodeService.getProperty(mccAction, ContentModel.PROP_NAME).toString());
        Assert.assertNotNull(_nodeService.getProperty(mccAction, ContentModel.PROP_AUTO_VERSION));
        Assert.assertTrue((Boolean) _nodeService.getProperty(mccAction, ContentModel.PROP_AUTO_VERSION));
        Assert.assertEquals(LyseModel.MccActionReviewStatus.DRAFT.getValue(), _nodeService.getProperty(mccAction, LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS).toString());


        properties = new PropertyMap();
        properties.put(LyseModel.PROP_SITE_QUERY_DESCRIPTION, "heading");
        // A site query in the same site as the actions still gets number 1, which shows the
        // counter belongs to each list and not to the site.
        NodeRef siteQuery = createDatalistItem(site, "Site Queries", properties, LyseDatalistModel.TYPE_SITE_QUERY_LIST);
        Assert.assertNotNull(siteQuery);
        Assert.assertEquals("1 - heading", _nodeService.getProperty(siteQuery, ContentModel.PROP_NAME).toString());
        Assert.assertNotNull(_nodeService.getProperty(siteQuery, ContentModel.PROP_AUTO_VERSION));
        Assert.assertTrue((Boolean) _nodeService.getProperty(siteQuery, ContentModel.PROP_AUTO_VERSION));
        // The status was not set, and the expected default comes from the site query status enum.
        Assert.assertEquals(LyseModel.SiteQueryStatus.DRAFT.getValue(), _nodeService.getProperty(siteQuery, LyseModel.PROP_SITE_QUERY_STATUS).toString());
    }

    @Test
    public void UpdateDatalistNamePolicy_setPropertyIsNotBlank() {
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
        PropertyMap properties = new PropertyMap();
        properties.put(LyseModel.PROP_GENERIC_ACTION_HEADING, "My first action.");
        NodeRef actionItem = createDatalistItem(site, "Actions", properties, LyseDatalistModel.TYPE_GENERIC_ACTION_LIST);
        Assert.assertNotNull(actionItem);
        // "My first action." loses its trailing dot and becomes "1 - My first action".
        Assert.assertEquals("1 - My first action", _nodeService.getProperty(actionItem, ContentModel.PROP_NAME).toString());

        properties = new PropertyMap();
        properties.put(LyseModel.PROP_GENERIC_ACTION_HEADING, "My first action..");
        NodeRef actionItem2 = createDatalistItem(site, "Actions", properties, LyseDatalistModel.TYPE_GENERIC_ACTION_LIST);
        Assert.assertNotNull(actionItem2);

        // Two trailing dots are both removed, which gives "2 - My first action".
        Assert.assertEquals("2 - My first action", _nodeService.getProperty(actionItem2, ContentModel.PROP_NAME).toString());

        properties = new PropertyMap();
        properties.put(LyseModel.PROP_GENERIC_ACTION_HEADING, "My first action...");
        NodeRef actionItem3 = createDatalistItem(site, "Actions", properties, LyseDatalistModel.TYPE_GENERIC_ACTION_LIST);
        Assert.assertNotNull(actionItem3);

        Assert.assertEquals("3 - My first action", _nodeService.getProperty(actionItem3, ContentModel.PROP_NAME).toString());

        properties = new PropertyMap();
        properties.put(LyseModel.PROP_GENERIC_ACTION_HEADING, "My first action..?");
        NodeRef actionItem4 = createDatalistItem(site, "Actions", properties, LyseDatalistModel.TYPE_GENERIC_ACTION_LIST);
        Assert.assertNotNull(actionItem4);

        // "My first action..?" has '?' replaced by '_', so the name no longer ends in a dot and
        // the two dots stay: "4 - My first action.._".
        Assert.assertEquals("4 - My first action.._", _nodeService.getProperty(actionItem4, ContentModel.PROP_NAME).toString());

        properties = new PropertyMap();
        properties.put(LyseModel.PROP_GENERIC_ACTION_HEADING, "My first action..\"*<>.??:.|");
        NodeRef actionItem5 = createDatalistItem(site, "Actions", properties, LyseDatalistModel.TYPE_GENERIC_ACTION_LIST);
        Assert.assertNotNull(actionItem5);

        // Each of " * < > ? ? : | is replaced one for one by '_', while the dots between them
        // stay. "..\"*<>.??:.|" becomes "..____.___._" and, as it now ends in '_', nothing is
        // trimmed.
        Assert.assertEquals("5 - My first action..____.___._", _nodeService.getProperty(actionItem5, ContentModel.PROP_NAME).toString());
    }

    @Test
    public void testDuplicateNameError() {
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
        PropertyMap properties = new PropertyMap();
        properties.put(LyseDatalistModel.PROP_MILESTONE_HEADING, "Milestone heading");
        properties.put(LyseDatalistModel.PROP_MILESTONE_ID, "M01");
        NodeRef milestoneItem = createDatalistItem(site, "Milestones and invoicing", properties, LyseDatalistModel.TYPE_MILESTONE_ITEM);
        Assert.assertNotNull(milestoneItem);
        // Expected "M01 - Milestone heading": the ID and the heading joined with " - ".
        Assert.assertEquals("M01 - Milestone heading", _nodeService.getProperty(milestoneItem, ContentModel.PROP_NAME).toString());
        // The same map is reused with the same values, so the second item is an exact duplicate of
        // the first.
        properties.put(LyseDatalistModel.PROP_MILESTONE_HEADING, "Milestone heading");
        properties.put(LyseDatalistModel.PROP_MILESTONE_ID, "M01");
        // Creating the duplicate must not throw, even though the name it would get already exists
        // in the list.
        NodeRef milestoneItem2 = createDatalistItem(site, "Milestones and invoicing", properties, LyseDatalistModel.TYPE_MILESTONE_ITEM);
        Assert.assertNotNull(milestoneItem2);
        // Only containment is asserted, because the duplicate gets a changed name that starts from
        // the same base text; its exact form is not fixed here.
        Assert.assertTrue(_nodeService.getProperty(milestoneItem2, ContentModel.PROP_NAME).toString().contains("M01 - Milestone heading"));
    }

}
