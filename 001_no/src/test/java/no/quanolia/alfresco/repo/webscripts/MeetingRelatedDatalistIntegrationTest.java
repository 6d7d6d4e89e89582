/*
 * Checks how MeetingRelatedDatalist.isMeetingRelated classifies nodes in an HSE project site's
 * data lists. One private site is kept in a static field and shared by the test instances. Its
 * creation is gated by InitClassHelper, which also counts finished tests so that the last one
 * deletes the site. Two users with timestamped names are created before each test and put into two
 * of the site's role groups, then deleted after it. Helper methods build a RUI list item and a
 * meeting item in their own read-write transactions, linking the meeting to the contractor user
 * and to the given items.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.ArrayList;
import java.util.Date;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.it.InitClassHelper;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.webscripts.pdf.MeetingRelatedDatalist;

import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class MeetingRelatedDatalistIntegrationTest extends AbstractLyseRepoIntegrationTest {
  /**
   * Static so that a site created by one test instance is still there for the next; JUnit builds a
   * new instance for every test.
   */
  static SiteInfo hseSite;
  String companyUser;
  String contractorUser;
  NodeRef companyUserNodeRef;
  NodeRef contractorUserNodeRef;

  private MeetingRelatedDatalist meetingRelatedDatalist;

  private static final InitClassHelper initClassHelper = new InitClassHelper(MeetingRelatedDatalistIntegrationTest.class);

  @Before
  public void beforeClassSetup() {
    AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();
    // Site creation runs only while the helper reports the class as not yet initialised, so later
    // tests reuse the site stored in the static field.
    if (!initClassHelper.isClassInitialzed()) {
      hseSite = createSite("hse-site", "hse" + System.currentTimeMillis(), SiteVisibility.PRIVATE,
          LyseProjectModel.TYPE_PROJECT, null);
      Assert.assertNotNull(hseSite);
      initClassHelper.disableNotNeededInBeforeClass();
    }
    // The users are recreated for every test, and the timestamp suffix keeps their names apart
    // from the previous test's users, which cleanUp removed.
    companyUser = "companyUser" + System.currentTimeMillis();
    companyUserNodeRef = createUser(companyUser);
    contractorUser = "contractorUser" + System.currentTimeMillis();
    contractorUserNodeRef = createUser(contractorUser);

    // The contractor user goes into the SiteProjectAdministrator group and the company user into
    // SiteHSEContractor, each group looked up by the shared site's short name.
    _authorityService.addAuthority(_siteService.getSiteRoleGroup(hseSite.getShortName(), "SiteProjectAdministrator"),
        contractorUser);
    _authorityService.addAuthority(_siteService.getSiteRoleGroup(hseSite.getShortName(), "SiteHSEContractor"),
        companyUser);
  }

  @Before
  public void setup() {
    meetingRelatedDatalist = new MeetingRelatedDatalist();
    meetingRelatedDatalist.setNodeService(_nodeService);
  }

  @After
  public void afterClassSetup() {

    // Cleanup switches to the system user first so that deletion does not depend on whatever user
    // the test left authenticated.
    _authenticationComponent.setCurrentUser(AuthenticationUtil.getSystemUserName());
    // On the call where allTestsDone is true, the site and users are deleted, the counter is reset
    // and the security context is cleared; on every other call only the users are removed and the
    // counter is increased.
    if (initClassHelper.allTestsDone()) {
      deleteSite(hseSite);
      cleanUp();

      initClassHelper.resetTestsDone();
      _authenticationService.clearCurrentSecurityContext();
    } else {
      cleanUp();
      initClassHelper.increaseTestsDone();
    }
  }

  /**
   * Replaces the inherited cleanup with deletion of just the two per-test users; the shared site
   * is handled separately in the after-method.
   */
  @Override
  protected void cleanUp() {
    deleteUser(companyUser);
    deleteUser(contractorUser);
  }

  @Test
  public void isNotMeetingRelatedDatalist() {
    NodeRef datalistContainer = _siteService.getContainer(hseSite.getShortName(), "dataLists");
    // Passes the "Various Documents" data list node itself, not an item inside it, and expects it
    // to be classed as not meeting related.
    NodeRef actionList = projectService.getDataListByName(datalistContainer, "Various Documents");
    Assert.assertFalse(meetingRelatedDatalist.isMeetingRelated(actionList));
  }

  @Test
  public void isMeetingRelatedDatalist() {
    // The RUI item is created and committed first so that it exists as a node when the meeting
    // item is associated with it.
    NodeRef ruiItem = createRuiItem();

    ArrayList<NodeRef> items = new ArrayList<NodeRef>();
    items.add(ruiItem);

    NodeRef meetingsItem = createMeetingsItem(items);
    Assert.assertTrue(meetingRelatedDatalist.isMeetingRelated(meetingsItem));
  }

  private NodeRef createRuiItem() {
    // The flags false and true ask for a read-write transaction that is new rather than joined, so
    // the item is committed before the caller reads it.
    return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {

      public NodeRef execute() throws Throwable {
        NodeRef datalistContainer = _siteService.getContainer(hseSite.getShortName(), "dataLists");
        NodeRef ruiList = projectService.getDataListByName(datalistContainer, "RUI");

        PropertyMap properties = new PropertyMap();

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

        // The child association is named with a random GUID, so repeated calls never clash within
        // the RUI list.
        NodeRef ruiNodeRef = _nodeService.createNode(ruiList, ContentModel.ASSOC_CONTAINS,
            QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_RUI_LIST, properties).getChildRef();

        return ruiNodeRef;

      }
    }, false, true);
  }

  private NodeRef createMeetingsItem(ArrayList<NodeRef> items) {
    return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {

      public NodeRef execute() throws Throwable {
        NodeRef datalistContainer = _siteService.getContainer(hseSite.getShortName(), "dataLists");
        NodeRef actionList = projectService.getDataListByName(datalistContainer, "Meetings");

        PropertyMap properties = new PropertyMap();
        // The meeting is created with an empty property map, so only its type and its associations
        // set it apart.
        NodeRef meeting = _nodeService.createNode(actionList, ContentModel.ASSOC_CONTAINS,
            QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_HSE_MEETING_LIST, properties).getChildRef();

        // The contractor user becomes a project participant, and each node in items is linked as a
        // meeting item; an empty list leaves the meeting with no items.
        _nodeService.createAssociation(meeting, contractorUserNodeRef, LyseModel.ASSOC_MEETING_PROJECT_PARTICIPANTS);
        for (NodeRef item : items) {
          _nodeService.createAssociation(meeting, item, LyseModel.ASSOC_MEETING_ITEMS);
        }
        return meeting;

      }
    }, false, true);
  }
}
