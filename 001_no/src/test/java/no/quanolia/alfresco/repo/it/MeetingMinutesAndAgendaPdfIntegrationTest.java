/*
 * Integration tests that render meeting agenda and minutes templates into PDF bytes from data-list
 * items held in a repository. Before each test, three project sites, seven item collections and
 * two fresh users are set up. The sites and collections are kept in static fields and built only
 * once per class, while the users and their site roles are made anew for every test and removed in
 * cleanUp. Each test creates a meeting-minutes node in its own transaction and passes it to the
 * datalist template service with the string forms of one item collection and a fixed map of header
 * variables. The test then writes the returned bytes under target as a PDF.
 */
package no.quanolia.alfresco.repo.it;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.service.DatalistTemplateService;

import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.node.integrity.IntegrityChecker;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.apache.commons.io.IOUtils;
import org.apache.fop.apps.FopFactory;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The runner and the remote annotation make these tests execute inside a running repository
 * reached through the configured endpoint, so the service beans and node services used below are
 * live ones.
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class MeetingMinutesAndAgendaPdfIntegrationTest extends AbstractLyseRepoIntegrationTest {

    /**
     * Number of items each create method adds to its data list, so every template is rendered
     * against ten rows.
     */
    private static final int ITEMS_IN_LIST = 10;
    private static final String AGENDA_TEMPLATE = "/alfresco/templates/dataList2Pdf/hseMeetingList/Agenda.ftl";
    private static final String MM_TEMPLATE = "/alfresco/templates/dataList2Pdf/hseMeetingList/Minutes.ftl";
    /**
     * Item description text with a literal ampersand and a greater-than sign, characters that are
     * special in XML markup, followed by filler long enough to wrap over several lines in the
     * rendered output.
     */
    private static final String LOREM_IPSUM = "1 > 0? Yeah! This & that testing &&&. Lorem ipsum dolor sit amet," +
            " consectetur adipiscing elit. Curabitur in eleifend odio. Nam laoreet volutpat maximus. Proin a lacus ac risus vulputate" +
            " pretium vel vitae justo. Ut turpis lacus, laoreet rutrum ornare vitae, malesuada sit amet nunc. Suspendisse ac neque " +
            "malesuada, fringilla nibh non, aliquam erat. Fusce scelerisque sem ligula, quis maximus odio laoreet et. Curabitur pellentesque" +
            " bibendum libero, dictum gravida orci congue at. In tincidunt nisl nec turpis ullamcorper, quis auctor ligula bibendum.";

    /**
     * Static so that the three sites built during the first test's setup stay shared by every
     * later test instance in the class.
     */
    private static SiteInfo epcSite, interfaceSite, civilSite;
    /**
     * Per-test user names and nodes, rebuilt in each setup with a timestamp suffix and deleted
     * again in cleanUp.
     */
    private String siteManagerUser, contractorUser;
    private NodeRef siteManagerUserNodeRef, contractorUserNodeRef;
    /**
     * Item NodeRefs for each data list, filled once in the guarded setup block and read by the
     * test methods.
     */
    private static Collection<NodeRef> vorList, actionList, interfaceActionList, epbList, irlList, iasList, civilVorList;
    /**
     * Looked up by bean id from the application context when each test instance is constructed, so
     * the context has to be available before any test method runs.
     */
    protected DatalistTemplateService _datalistTemplateService = (DatalistTemplateService)getApplicationContext().getBean("lyse.datalistTemplateService", DatalistTemplateService.class);

    public FopFactory getFopFactory() {
        return fopFactory;
    }

    /**
     * Created per test instance and exposed only through getFopFactory.
     */
    FopFactory fopFactory = FopFactory.newInstance();

    /**
     * Tracks for this class whether the one-time site and list creation has already run.
     */
    private static final InitClassHelper initClassHelper = new InitClassHelper(MeetingMinutesAndAgendaPdfIntegrationTest.class);

    /**
     * Runs before every test despite its name. The site and list creation inside the guard happens
     * only on the first run, but users, memberships and the current user are set on every run.
     */
    @Before
    public void beforeClassSetup() {
        // Runs as admin so that the sites, data-list items, users, memberships and group changes
        // below can all be created regardless of the previous test's user.
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
        // The sites must exist before the item lists are built, because every create method looks
        // up its data list inside one of these sites and fails the test if the dataLists container
        // is missing.
        if (!initClassHelper.isClassInitialzed()) {
            epcSite = createSite("contractor-project", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            Assert.assertNotNull(epcSite);
            interfaceSite = createSite("interface-site", "interfaceSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            Assert.assertNotNull(interfaceSite);
            civilSite = createSite("civil-site", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            Assert.assertNotNull(civilSite);

            // Each list holds ITEMS_IN_LIST nodes. The EPC site gets VO-VOR and action items, the
            // interface site gets interface action, EPB, IRL and IAS items, and the civil site
            // gets civil VO-VOR items.
            vorList = createVorList(ITEMS_IN_LIST);
            actionList = createActionList(ITEMS_IN_LIST);
            interfaceActionList = createInterfaceActions(ITEMS_IN_LIST);
            epbList = createEpbList(ITEMS_IN_LIST);
            irlList = createIrlList(ITEMS_IN_LIST);
            iasList = createIasList(ITEMS_IN_LIST);
            civilVorList = createCivilVorList(ITEMS_IN_LIST);

            // Called only after every static site and list has been assigned, so the guard above
            // is cleared only once all shared data exists.
            initClassHelper.disableNotNeededInBeforeClass();
        }
        // The millisecond suffix gives each test its own user names, e.g. "contractor" plus the
        // current time, so users from earlier tests do not collide before cleanUp removes them.
        this.siteManagerUser = "sitemanager" + System.currentTimeMillis();
        this.siteManagerUserNodeRef = createUser(siteManagerUser);
        this.contractorUser = "contractor" + System.currentTimeMillis();
        this.contractorUserNodeRef = createUser(contractorUser);

        // Both users get the same roles on all three sites: the site-manager user as SiteManager
        // and the contractor user as SiteContributor.
        setSiteMembership(epcSite.getShortName(), siteManagerUser, "SiteManager");
        setSiteMembership(epcSite.getShortName(), contractorUser, "SiteContributor");

        setSiteMembership(interfaceSite.getShortName(), siteManagerUser, "SiteManager");
        setSiteMembership(interfaceSite.getShortName(), contractorUser, "SiteContributor");

        setSiteMembership(civilSite.getShortName(), siteManagerUser, "SiteManager");
        setSiteMembership(civilSite.getShortName(), contractorUser, "SiteContributor");

        // The contractor is also put into the EPC site's SiteContractorRep group and the interface
        // site's SiteCompanyRep group. These are the same groups some list items were linked to as
        // responsible parties when the lists were built.
        final String siteContractorRepGroupShortName = _siteService.getSiteRoleGroup(epcSite.getShortName(), "SiteContractorRep");
        _authorityService.addAuthority(siteContractorRepGroupShortName, contractorUser);
        final String siteCompanyRepGroupShortName = _siteService.getSiteRoleGroup(interfaceSite.getShortName(), "SiteCompanyRep");
        _authorityService.addAuthority(siteCompanyRepGroupShortName, contractorUser);
        // Switching to the contractor last means the test body and the template service run under
        // that user's permissions, unless a test switches user again.
        _authenticationComponent.setCurrentUser(contractorUser);
    }

    /**
     * Clean up test data that is not supposed to be commited to alfresco.
     */
    @Override
    protected void cleanUp() {
        // The integrity checker bean is fetched by id so it can be switched off around the user
        // deletions.
        final IntegrityChecker integrityChecker = (IntegrityChecker) getApplicationContext().getBean("integrityChecker", IntegrityChecker.class);
        try {
            // integrity checking is turned off while the test users are deleted
            integrityChecker.setEnabled(false);
            deleteUser(siteManagerUser);
            deleteUser(contractorUser);
        } finally {
            // Re-enabled in finally so that a failing deleteUser does not leave integrity checking
            // off for later tests.
            integrityChecker.setEnabled(true);
        }
    }

    /**
     * Resolves a named data list inside a site's dataLists container. A site without that
     * container fails the test at once instead of passing a missing container on to the lookup.
     */
    private NodeRef getDataList(final SiteInfo site, String dataListName) {
        if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
            Assert.fail("Datalist container gone missing!");
        }
        final NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");

        // The name lookup is delegated to the project service with the container found above.
        return projectService.getDataListByName(datalistContainer, dataListName);
    }

    /**
     * Builds count generic action items in the interface site's Actions list and returns their
     * NodeRefs in creation order. Each item is linked to the interface site's SiteCompanyRep group
     * as a responsible group.
     */
    private Collection<NodeRef> createInterfaceActions(int count) {
        final Collection<NodeRef> result = new ArrayList<NodeRef>(count);
        final NodeRef datalist = getDataList(interfaceSite, "Actions");

        for (int i = 0; i < count; ++i) {
            PropertyMap properties = new PropertyMap();
            // The heading carries an ampersand and the loop index, e.g. "Action & stuff, item 3"
            // for i = 3, so each rendered row can be told apart.
            properties.put(LyseModel.PROP_GENERIC_ACTION_HEADING, "Action & stuff, item " + i);
            properties.put(LyseModel.PROP_GENERIC_ACTION_DUE_DATE, new Date());
            properties.put(LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS, LyseModel.GenericActionReviewStatus.DRAFT.getValue());
            // Workflow ids follow the loop, e.g. "activiti$0" through "activiti$9" for ten items.
            properties.put(LyseDatalistModel.PROP_WORKFLOW_ID, "activiti$" + i);
            
            // Each child gets a random GUID as its association name, so repeated runs never clash
            // on child names within the same list.
            ChildAssociationRef actionChildNodeRef = _nodeService.createNode(datalist, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_GENERIC_ACTION_LIST, properties);
            // The peer association points at the authority node of the site role group, resolved
            // from the group name that getSiteRoleGroup builds for the site and role.
            _nodeService.createAssociation(actionChildNodeRef.getChildRef(), _authorityService.getAuthorityNodeRef(_siteService.getSiteRoleGroup(interfaceSite.getShortName(), "SiteCompanyRep")),
                    LyseDatalistModel.ASSOC_RESPONSIBLE_GROUPS);

            result.add(actionChildNodeRef.getChildRef());
        }

        return result;
    }
    
    /**
     * Builds count EPB items, each with the long description text and both readiness dates set to
     * now, and links each to the interface site's SiteCompanyRep group as installation
     * responsible.
     */
    private Collection<NodeRef> createEpbList(int count) {
        final Collection<NodeRef> result = new ArrayList<NodeRef>(count);
        final NodeRef datalist = getDataList(interfaceSite, "Embedded Parts and Bolts");
        
        for (int i = 0; i < count; ++i) {
            PropertyMap properties = new PropertyMap();
            properties.put(LyseModel.PROP_EPB_DESCRIPTION, LOREM_IPSUM);
            properties.put(LyseModel.PROP_EPB_REVIEW_STATUS, LyseModel.EpbReviewStatus.DRAFT.getValue());
            properties.put(LyseModel.PROP_EPB_READY_FOR_INSTALLATION, new Date());
            properties.put(LyseModel.PROP_EPB_READY_FOR_EMBEDDING, new Date());
            properties.put(LyseDatalistModel.PROP_WORKFLOW_ID, "activiti$" + i);
            
            ChildAssociationRef actionChildNodeRef = _nodeService.createNode(datalist, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_EPB_LIST, properties);
            _nodeService.createAssociation(actionChildNodeRef.getChildRef(), _authorityService.getAuthorityNodeRef(_siteService.getSiteRoleGroup(interfaceSite.getShortName(), "SiteCompanyRep")),
                    LyseDatalistModel.ASSOC_EPB_INSTALLATION_RESPONSIBLE);

            result.add(actionChildNodeRef.getChildRef());
        }
        
        return result;
    }
    
    /**
     * Builds count IRL items in the interface site's Embedded Parts and Bolts list, each with a
     * due date, the long specification text and a draft status, and links each to the interface
     * site's SiteCompanyRep group as supplier.
     */
    private Collection<NodeRef> createIrlList(int count) {
        final Collection<NodeRef> result = new ArrayList<NodeRef>(count);
        final NodeRef datalist = getDataList(interfaceSite, "Embedded Parts and Bolts");
        
        for (int i = 0; i < count; ++i) {
            PropertyMap properties = new PropertyMap();
            properties.put(LyseModel.PROP_IRL_DUE_DATE, new Date());
            properties.put(LyseModel.PROP_IRL_REQUIREMENT_SPECIFICATION, LOREM_IPSUM);
            properties.put(LyseModel.PROP_IRL_REVIEW_STATUS, LyseModel.IrlReviewStatus.DRAFT.getValue());
            properties.put(LyseDatalistModel.PROP_WORKFLOW_ID, "activiti$" + i);
            
            ChildAssociationRef actionChildNodeRef = _nodeService.createNode(datalist, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_IRL_LIST, properties);
            _nodeService.createAssociation(actionChildNodeRef.getChildRef(), _authorityService.getAuthorityNodeRef(_siteService.getSiteRoleGroup(interfaceSite.getShortName(), "SiteCompanyRep")),
                    LyseDatalistModel.ASSOC_IRL_SUPPLIER);

            result.add(actionChildNodeRef.getChildRef());
        }
        
        return result;
    }

    /**
     * Builds count IAS items with the same heading and area on every row and both dates set to
     * now. Every item points to the same interface SiteCompanyRep group twice, once as interface
     * supplier and once as receiver.
     */
    private Collection<NodeRef> createIasList(int count) {
        final Collection<NodeRef> result = new ArrayList<NodeRef>(count);
        final NodeRef datalist = getDataList(interfaceSite, "Interface Access Schedule");
        
        for (int i = 0; i < count; ++i) {
            PropertyMap properties = new PropertyMap();
            properties.put(LyseModel.PROP_IAS_HEADING, "This is some heading");
            properties.put(LyseModel.PROP_IAS_AREA_SYSTEM, "Area 51");
            properties.put(LyseModel.PROP_IAS_AGREED_DATE, new Date());
            properties.put(LyseModel.PROP_IAS_FORECAST_DATE, new Date());
            properties.put(LyseModel.PROP_IAS_DESCRIPTION, LOREM_IPSUM);
            properties.put(LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.DRAFT.getValue());
            properties.put(LyseDatalistModel.PROP_WORKFLOW_ID, "activiti$" + i);
            
            ChildAssociationRef actionChildNodeRef = _nodeService.createNode(datalist, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_IAS_LIST, properties);
            // Two separate peer associations of different types are added from one item to the
            // same group node.
            _nodeService.createAssociation(actionChildNodeRef.getChildRef(), _authorityService.getAuthorityNodeRef(_siteService.getSiteRoleGroup(interfaceSite.getShortName(), "SiteCompanyRep")),
                    LyseDatalistModel.ASSOC_IAS_INTERFACE_SUPPLIER);
            _nodeService.createAssociation(actionChildNodeRef.getChildRef(), _authorityService.getAuthorityNodeRef(_siteService.getSiteRoleGroup(interfaceSite.getShortName(), "SiteCompanyRep")),
                    LyseDatalistModel.ASSOC_IAS_INTERFACE_RECEIVER);

            result.add(actionChildNodeRef.getChildRef());
        }
        
        return result;
    }
    
    /**
     * Builds count generic action items in the EPC site's Actions list with a draft status, a
     * heading containing a non-ASCII letter and one fixed workflow id shared by all items. The EPC
     * site's SiteContractorRep group is set as the responsible group, the group the contractor
     * joins during setup.
     */
    private Collection<NodeRef> createActionList(int count) {
        final Collection<NodeRef> result = new ArrayList<NodeRef>(count);
        final NodeRef datalist = getDataList(epcSite, "Actions");

        for (int i = 0; i < count; ++i) {
            PropertyMap properties = new PropertyMap();
            properties.put(LyseModel.PROP_GENERIC_ACTION_REVIEW_STATUS, LyseModel.GenericActionReviewStatus.DRAFT.getValue());
            properties.put(LyseModel.PROP_GENERIC_ACTION_HEADING, "F\u00f8rste saken");
            properties.put(LyseModel.PROP_GENERIC_ACTION_DUE_DATE, new Date());
            properties.put(LyseDatalistModel.PROP_WORKFLOW_ID, "activiti$5301");

            ChildAssociationRef actionChildNodeRef = _nodeService.createNode(datalist, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()),
                    LyseDatalistModel.TYPE_GENERIC_ACTION_LIST, properties);
            _nodeService.createAssociation(actionChildNodeRef.getChildRef(),
                    _authorityService.getAuthorityNodeRef(_siteService.getSiteRoleGroup(epcSite.getShortName(), "SiteContractorRep")),
                    LyseDatalistModel.ASSOC_RESPONSIBLE_GROUPS);

            result.add(actionChildNodeRef.getChildRef());
        }

        return result;
    }

    /**
     * Builds count VO-VOR items in the EPC site with a fixed heading, the status value
     * vo_contrasigned and today's date, and makes the EPC site's SiteCompanyRep group responsible
     * for each.
     */
    private Collection<NodeRef> createVorList(int count) {
        final Collection<NodeRef> result = new ArrayList<NodeRef>(count);
        final NodeRef datalist = getDataList(epcSite, "VO-VOR");

        for (int i = 0; i < count; ++i) {
            PropertyMap properties = new PropertyMap();
            properties.put(LyseDatalistModel.PROP_VOR_HEADING, "Refactor turbines to match hardangerviddafjorda");
            properties.put(LyseDatalistModel.PROP_VOR_STATUS, "vo_contrasigned");
            properties.put(LyseDatalistModel.PROP_VOR_DATE, new Date());
            properties.put(LyseDatalistModel.PROP_VOR_ACTION, "1 > 0? Yeah! This & that testing &&&. Lorem ipsum dolor sit amet," +
                    " consectetur adipiscing elit. Curabitur in eleifend odio. Nam laoreet volutpat maximus. Proin a lacus ac risus vulputate" +
                    " pretium vel vitae justo. Ut turpis lacus, laoreet rutrum ornare vitae, malesuada sit amet nunc. Suspendisse ac neque " +
                    "malesuada, fringilla nibh non, aliquam erat. Fusce scelerisque sem ligula, quis maximus odio laoreet et. Curabitur pellentesque" +
                    " bibendum libero, dictum gravida orci congue at. In tincidunt nisl nec turpis ullamcorper, quis auctor ligula bibendum.");

            // The child association returned by createNode is kept only to read the new item's
            // NodeRef.
            ChildAssociationRef vorChildNodeRef = null;
            vorChildNodeRef = _nodeService.createNode(datalist, ContentModel.ASSOC_CONTAINS,
                    QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_VARIATION_ORDER_REQUEST_ITEM, properties);
            _nodeService.createAssociation(vorChildNodeRef.getChildRef(),
                    _authorityService.getAuthorityNodeRef(_siteService.getSiteRoleGroup(epcSite.getShortName(), "SiteCompanyRep")), LyseDatalistModel.ASSOC_RESPONSIBLE_GROUPS);

            result.add(vorChildNodeRef.getChildRef());
        }
        return result;
    }
    
    /**
     * Does the same as createVorList, but uses the civil VO-VOR type and its own civil property
     * names, and puts the items in the civil site's list linked to the civil site's SiteCompanyRep
     * group.
     */
    private Collection<NodeRef> createCivilVorList(int count) {
        final Collection<NodeRef> result = new ArrayList<NodeRef>(count);
        final NodeRef datalist = getDataList(civilSite, "VO-VOR");

        for (int i = 0; i < count; ++i) {
            PropertyMap properties = new PropertyMap();
            properties.put(LyseDatalistModel.PROP_CIVIL_VOR_HEADING, "Refactor turbines to match hardangerviddafjorda");
            properties.put(LyseDatalistModel.PROP_CIVIL_VOR_STATUS, "vo_contrasigned");
            properties.put(LyseDatalistModel.PROP_CIVIL_VOR_DATE, new Date());
            properties.put(LyseDatalistModel.PROP_CIVIL_VOR_ACTION, "1 > 0? Yeah! This & that testing &&&. Lorem ipsum dolor sit amet," +
                    " consectetur adipiscing elit. Curabitur in eleifend odio. Nam laoreet volutpat maximus. Proin a lacus ac risus vulputate" +
                    " pretium vel vitae justo. Ut turpis lacus, laoreet rutrum ornare vitae, malesuada sit amet nunc. Suspendisse ac neque " +
                    "malesuada, fringilla nibh non, aliquam erat. Fusce scelerisque sem ligula, quis maximus odio laoreet et. Curabitur pellentesque" +
                    " bibendum libero, dictum gravida orci congue at. In tincidunt nisl nec turpis ullamcorper, quis auctor ligula bibendum.");

            ChildAssociationRef vorChildNodeRef = null;
            vorChildNodeRef = _nodeService.createNode(datalist, ContentModel.ASSOC_CONTAINS,
                    QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_CIVIL_VARIATION_ORDER_REQUEST_ITEM, properties);
            _nodeService.createAssociation(vorChildNodeRef.getChildRef(),
                    _authorityService.getAuthorityNodeRef(_siteService.getSiteRoleGroup(civilSite.getShortName(), "SiteCompanyRep")), LyseDatalistModel.ASSOC_RESPONSIBLE_GROUPS);

            result.add(vorChildNodeRef.getChildRef());
        }
        return result;
    }

    /**
     * The two action-list tests go through processTemplateHse, so their meeting node is created in
     * the EPC site rather than the interface site.
     */
    @Test
    public void createIssueAgendaPdfFromModel() throws IOException {
        processTemplateHse(AGENDA_TEMPLATE, actionList);
    }

    @Test
    public void createIssueMeetingMinutesPdfFromModel() throws IOException {
        processTemplateHse(MM_TEMPLATE, actionList);
    }
    
    /**
     * The remaining tests each render one item collection with one of the two templates through
     * processTemplate, whose meeting node lives in the interface site's Meetings list.
     */
    @Test
    public void createVoVorAgendaPdfFromModel() throws IOException {
        processTemplate(AGENDA_TEMPLATE, vorList);
    }

    @Test
    public void createVoVorMeetingMinutesPdfFromModel() throws IOException {
        processTemplate(MM_TEMPLATE, vorList);
    }
    
    @Test
    public void createCivilVoVorAgendaPdfFromModel() throws IOException {
    	// The civil tests run as the system user instead of the contractor set in setup. The next
    	// test's setup resets the current user, so the switch lasts for this test only.
    	_authenticationComponent.setSystemUserAsCurrentUser();
        processTemplate(AGENDA_TEMPLATE, civilVorList);
    }

    @Test
    public void createCivilVoVorMeetingMinutesPdfFromModel() throws IOException {
    	_authenticationComponent.setSystemUserAsCurrentUser();
        processTemplate(MM_TEMPLATE, civilVorList);
    }

    @Test
    public void createInterfaceActionAgendaPdfFromModel() throws IOException {
        processTemplate(AGENDA_TEMPLATE, interfaceActionList);
    }

    @Test
    public void createInterfaceActionMeetingMinutesPdfFromModel() throws IOException {
        processTemplate(MM_TEMPLATE, interfaceActionList);
    }
    
    @Test
    public void createEpbAgendaPdfFromModel() throws IOException {
        processTemplate(AGENDA_TEMPLATE, epbList);
    }

    @Test
    public void createEpbMeetingMinutesPdfFromModel() throws IOException {
        processTemplate(MM_TEMPLATE, epbList);
    }

    @Test
    public void createIrlAgendaPdfFromModel() throws IOException {
        processTemplate(AGENDA_TEMPLATE, irlList);
    }

    @Test
    public void createIrlMeetingMinutesPdfFromModel() throws IOException {
        processTemplate(MM_TEMPLATE, irlList);
    }
    
    @Test
    public void createIasAgendaPdfFromModel() throws IOException {
        processTemplate(AGENDA_TEMPLATE, iasList);
    }

    @Test
    public void createIasMeetingMinutesPdfFromModel() throws IOException {
        processTemplate(MM_TEMPLATE, iasList);
    }
    
    /**
     * Creates a meeting-minutes node in the interface site, renders the given template for it and
     * the given items, and checks that the result is non-empty. The bytes are then written to
     * target with the template's file name and a .pdf extension.
     */
    private void processTemplate(final String templateFile, final Collection<NodeRef> items) throws IOException {
        final PropertyMap properties = new PropertyMap();
        // These properties describe the meeting node itself. The header text printed in the
        // document comes separately from getTemplateHeaderVars.
        properties.put(LyseDatalistModel.PROP_MEETING_TYPE, "Monthly meeting");
        properties.put(LyseDatalistModel.PROP_MEETING_DATE, new Date());
        properties.put(LyseDatalistModel.PROP_MEETING_DOCUMENT_TYPE, "Agenda");
        properties.put(LyseDatalistModel.PROP_MEETING_NUMBER, 661);
        properties.put(LyseDatalistModel.PROP_MEETING_LOCATION, "Here");
        properties.put(LyseDatalistModel.PROP_MEETING_TEXT, "1 > 0? Yeah! This & that testing &&&. Lorem ipsum dolor sit amet," +
                " consectetur adipiscing elit. Curabitur in eleifend odio. Nam laoreet volutpat maximus. Proin a lacus ac risus vulputate" +
                " pretium vel vitae justo. Ut turpis lacus, laoreet rutrum ornare vitae, malesuada sit amet nunc. Suspendisse ac neque " +
                "malesuada, fringilla nibh non, aliquam erat. Fusce scelerisque sem ligula, quis maximus odio laoreet et. Curabitur pellentesque" +
                " bibendum libero, dictum gravida orci congue at. In tincidunt nisl nec turpis ullamcorper, quis auctor ligula bibendum.");

        // Runs in a new read-write transaction (readOnly false, requiresNew true), so the node is
        // committed before applyTemplate reads it. A retry of the callback creates the node again
        // rather than reusing a half-made one.
        final NodeRef minutesRef = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
            @Override
            public NodeRef execute() throws Throwable {
                final NodeRef datalist = getDataList(interfaceSite, "Meetings");
                final NodeRef minutesRef =_nodeService.createNode(datalist, ContentModel.ASSOC_CONTAINS,
                        QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_MEETING_MINUTES, properties).getChildRef();
                // Links the contractor user created in this test's setup as a project participant,
                // so this method relies on setup having run first.
                _nodeService.createAssociation(minutesRef, contractorUserNodeRef, LyseDatalistModel.ASSOC_PROJECT_PARTICIPANTS);
                return minutesRef;
            }
        }, false, true);

       
        // The template service takes item references as strings, so each NodeRef is converted in
        // collection order.
        final List<String> nodes = new ArrayList<String>(items.size());
        for (final NodeRef nodeRef : items) {
            nodes.add(nodeRef.toString());
        }

        // The template is read from the test classpath by absolute resource path. A missing
        // resource fails with the path in the message instead of a NullPointerException further
        // on.
        final InputStream is = getClass().getResourceAsStream(templateFile);
        Assert.assertNotNull("Could not get resource " + templateFile, is);
        // The template source is passed as text, together with the meeting node, the item
        // reference strings and the header variable map.
        final byte[] result = _datalistTemplateService.applyTemplate(minutesRef, IOUtils.toString(is), nodes, getTemplateHeaderVars());
        Assert.assertNotNull(result);
        Assert.assertTrue(result.length > 0);
        // The output name comes from the template's file name alone, e.g. the minutes template
        // path yields target/Minutes.pdf. Agenda and minutes runs therefore write to separate
        // files, while tests using the same template write to the same path.
        final FileOutputStream out = new FileOutputStream("target/"+new File(templateFile).getName().replace(".ftl", ".pdf"));
        out.write(result);
        out.close();
    }

    /**
     * Same steps as processTemplate, except that the meeting-minutes node is created in the EPC
     * site's Meetings list. This is the site holding the action items rendered by the tests that
     * call it.
     */
    private void processTemplateHse(final String templateFile, final Collection<NodeRef> items) throws IOException {
        final PropertyMap properties = new PropertyMap();
        properties.put(LyseDatalistModel.PROP_MEETING_TYPE, "Monthly meeting");
        properties.put(LyseDatalistModel.PROP_MEETING_DATE, new Date());
        properties.put(LyseDatalistModel.PROP_MEETING_DOCUMENT_TYPE, "Agenda");
        properties.put(LyseDatalistModel.PROP_MEETING_NUMBER, 661);
        properties.put(LyseDatalistModel.PROP_MEETING_LOCATION, "Here");
        properties.put(LyseDatalistModel.PROP_MEETING_TEXT, "1 > 0? Yeah! This & that testing &&&. Lorem ipsum dolor sit amet," +
                " consectetur adipiscing elit. Curabitur in eleifend odio. Nam laoreet volutpat maximus. Proin a lacus ac risus vulputate" +
                " pretium vel vitae justo. Ut turpis lacus, laoreet rutrum ornare vitae, malesuada sit amet nunc. Suspendisse ac neque " +
                "malesuada, fringilla nibh non, aliquam erat. Fusce scelerisque sem ligula, quis maximus odio laoreet et. Curabitur pellentesque" +
                " bibendum libero, dictum gravida orci congue at. In tincidunt nisl nec turpis ullamcorper, quis auctor ligula bibendum.");

        final NodeRef minutesRef = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
            @Override
            public NodeRef execute() throws Throwable {
                final NodeRef datalist = getDataList(epcSite, "Meetings");
                final NodeRef minutesRef =_nodeService.createNode(datalist, ContentModel.ASSOC_CONTAINS,
                        QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_MEETING_MINUTES, properties).getChildRef();
                _nodeService.createAssociation(minutesRef, contractorUserNodeRef, LyseDatalistModel.ASSOC_PROJECT_PARTICIPANTS);
                return minutesRef;
            }
        }, false, true);


        final List<String> nodes = new ArrayList<String>(items.size());
        for (final NodeRef nodeRef : items) {
            nodes.add(nodeRef.toString());
        }

        final InputStream is = getClass().getResourceAsStream(templateFile);
        Assert.assertNotNull("Could not get resource " + templateFile, is);
        final byte[] result = _datalistTemplateService.applyTemplate(minutesRef, IOUtils.toString(is), nodes, getTemplateHeaderVars());
        Assert.assertNotNull(result);
        Assert.assertTrue(result.length > 0);
        final FileOutputStream out = new FileOutputStream("target/"+new File(templateFile).getName().replace(".ftl", ".pdf"));
        out.write(result);
        out.close();
    }

    /**
     * Builds the fixed string variables for the template header: names, headings, meeting details,
     * participant lists with spaces after commas, and a details-page address.
     */
    private Map<String, Object> getTemplateHeaderVars() {
        // Capacity and load factor only affect when the map resizes as its eleven entries are
        // added, not what it contains.
        Map<String,Object> templateProperties = new HashMap<String, Object>(7,1.0f);

        templateProperties.put("siteName", "Acme test contractor");
        templateProperties.put("heading", "This is the very much appreciated heading.");
        templateProperties.put("title", "This is the very much appreciated heading.");
        templateProperties.put("meetingType", "Meeting type");
        templateProperties.put("meetingNumber", "BM01");
        templateProperties.put("meetingDate", "2015-05-04");
        templateProperties.put("meetingLocation", "Plass f\u00f8r m\u00F8te");
        templateProperties.put("meetingText", "1 > 0? Yeah! This & that testing &&&. Lorem ipsum dolor sit amet," +
                " consectetur adipiscing elit. Curabitur in eleifend odio. Nam laoreet volutpat maximus. Proin a lacus ac risus vulputate" +
                " pretium vel vitae justo. Ut turpis lacus, laoreet rutrum ornare vitae, malesuada sit amet nunc. Suspendisse ac neque " +
                "malesuada, fringilla nibh non, aliquam erat. Fusce scelerisque sem ligula, quis maximus odio laoreet et. Curabitur pellentesque" +
                " bibendum libero, dictum gravida orci congue at. In tincidunt nisl nec turpis ullamcorper, quis auctor ligula bibendum.");

        // The list repeats the same three addresses twice, so the template gets six comma-joined
        // entries to lay out.
        String participantsEmailString = "person.a@company.example,person.b@company.example,person.c@contractor.example,person.a@company.example,person.b@company.example,person.c@contractor.example";
        // Turns "a,b" into "a, b", which presumably lets the rendered list wrap between entries.
        participantsEmailString = insertWhitespaceAfterComma(participantsEmailString);
        templateProperties.put("projectParticipants", participantsEmailString);

        String externalEmailString = "external@company.example,external@partner.example";
        externalEmailString = insertWhitespaceAfterComma(externalEmailString);
        templateProperties.put("externalParticipants", externalEmailString);

        String shareUrl = "http://localhost:8081/share/";
        // Joins the share base address with the page path of the datalist details page. The
        // template receives this joined value as datalistUrl.
        String datalistUrl = shareUrl + "page" + "/lyse-datalist-details";
        templateProperties.put("datalistUrl", datalistUrl);
        return templateProperties;
    }

    /**
     * Puts exactly one space after each comma and collapses every run of whitespace to a single
     * space anywhere in the string.
     */
    private String insertWhitespaceAfterComma(String string) {
        // "$0 " writes the matched comma back followed by a space, and the second pass collapses
        // runs of whitespace. For example "a, b" becomes "a,  b" and then "a, b" again, so input
        // that already has spaces does not end up with double spaces.
        return string.replaceAll("[,]", "$0 ").replaceAll("\\s+"," ");
    }
}
