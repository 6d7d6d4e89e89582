/*
 * Tests a form popup action against a running repository by building the executer by hand,
 * creating a quality-control item in a project site, and running the action as users with
 * different site roles. Setup runs before every test. It creates two fresh users each time and
 * puts one in the project administrator group and the other in the contractor base group. The site
 * is created only once per class. Two tests expect the action to throw, one expects it to finish
 * quietly, and one checks that a listed user ends up in the listed group.
 */
package no.quanolia.alfresco.repo.it;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import no.quanolia.alfresco.repo.action.executer.FormPopupActionExecuter;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.action.ActionImpl;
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.runner.RunWith;

/**
 * The runner sends each test to the repository at this endpoint rather than starting one in this
 * JVM.
 */
@RunWith(AlfrescoTestRunner.class)
@Remote(endpoint = "http://localhost:8765/alfresco")
public class FormPopupActionExecuterIntegrationTest extends AbstractLyseRepoIntegrationTest {

    /**
     * Keys in the action's parameter map. Each test puts a list under them, not a single value.
     */
    private static final String PARAM_USERS = "users";
    private static final String PARAM_GROUP = "group";
    private static final String PARAM_SITE = "site";
    private FormPopupActionExecuter formPopupActionExecuter;
    /**
     * Static because JUnit creates a new instance for every test, so the site made during the
     * first setup stays reachable in later tests.
     */
    private static SiteInfo civilSite;
    private String companyUser;
    private String contractorUser;
    private NodeRef companyUserNodeRef;
    private NodeRef contractorUserNodeRef;
    /**
     * Shared by every instance of this class. Once the flag is set, later setups skip site
     * creation.
     */
    private static final InitClassHelper initClassHelper = new InitClassHelper(FormPopupActionExecuterIntegrationTest.class);

    /**
     * Despite its name this runs before every test, so new users and memberships are made each
     * time while the site is reused.
     */
    @Before
    public void beforeClassSetup() {
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

        // The millisecond suffix keeps names unique across runs. The two users have different
        // prefixes, so they cannot clash even if both calls return the same time.
        companyUser = "companyUser" + System.currentTimeMillis();
        companyUserNodeRef = createUser(companyUser);

        contractorUser = "contractorUser" + System.currentTimeMillis();
        contractorUserNodeRef = createUser(contractorUser);

        if (!initClassHelper.isClassInitialzed()) {
            civilSite = createSite("civil-site", "civilSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            Assert.assertNotNull(civilSite);
            initClassHelper.disableNotNeededInBeforeClass();
        }

        // The tests depend on these roles: contractorUser is a project administrator and
        // companyUser is only in the contractor base group.
        _authorityService.addAuthority(_siteService.getSiteRoleGroup(civilSite.getShortName(), "SiteProjectAdministrator"), contractorUser);
        _authorityService.addAuthority(_siteService.getSiteRoleGroup(civilSite.getShortName(), "SiteContractorBase"), companyUser);
    }

    @After
    public void afterTest() {
    }

    /**
     * Every test gets a new executer whose service setters are called here directly with the base
     * class's services.
     */
    @Before
    public void setup() {
        formPopupActionExecuter = new FormPopupActionExecuter();

        formPopupActionExecuter.setSiteService(_siteService);
        formPopupActionExecuter.setProjectService(_projectService);
        formPopupActionExecuter.setNodeService(_nodeService);
        formPopupActionExecuter.setAuthorityService(_authorityService);
    }

    private NodeRef createQCItem() {
        // With readOnly false and requiresNew false, a call from inside a test transaction joins
        // it, so the item and the action share one transaction.
        return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {

            @Override
            public NodeRef execute() throws Throwable {
                NodeRef datalistContainer = _siteService.getContainer(civilSite.getShortName(), "dataLists");
                // The site must already hold a data list with this name. The item is created as
                // its child, with a random GUID association name and no properties.
                NodeRef actionList = _projectService.getDataListByName(datalistContainer, "Quality control");

                PropertyMap properties = new PropertyMap();
                return _nodeService.createNode(actionList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL, properties).getChildRef();
            }
        }, false, false);
    }

    /**
     * Defaults to expecting nothing. Failing tests set their expectations before running the
     * action, so an exception leaving doInTransaction makes them pass.
     */
    @Rule
    public ExpectedException expectedEx = ExpectedException.none();

    @Test
    public void noSiteException() {
        AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();

        // Every digit is removed, so only the non-numeric text of the message has to appear in the
        // thrown message.
        String message = new AlfrescoRuntimeException("error.notInSiteContext").getMessage().replaceAll("\\d", "");
        expectedEx.expect(AlfrescoRuntimeException.class);
        expectedEx.expectMessage(message);
        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

            @Override
            public Void execute() throws Throwable {
                NodeRef item = createQCItem();

                Map<String, Serializable> parameterValues = new HashMap<String, Serializable>();

                // The map is empty, with no site entry, and the test requires the action to fail
                // with the not-in-site-context error.
                ActionImpl actionImpl = new ActionImpl(item, "1", "string", parameterValues);
                formPopupActionExecuter.execute(actionImpl, item);
                return null;
            }
        }, false, true);
    }

    @Test
    public void userUnauthorized() {
        String message = new AlfrescoRuntimeException("error.unauthorized").getMessage().replaceAll("\\d", "");
        expectedEx.expect(AlfrescoRuntimeException.class);
        expectedEx.expectMessage(message);
        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

            @Override
            public Void execute() throws Throwable {
                // companyUser holds only the contractor base role here, and the test expects the
                // unauthorized error.
                _authenticationComponent.setCurrentUser(companyUser);
                NodeRef item = createQCItem();

                Map<String, Serializable> parameterValues = new HashMap<String, Serializable>();
                ArrayList<String> sites = new ArrayList<String>();
                sites.add(civilSite.getShortName());
                parameterValues.put(PARAM_SITE, sites);

                ActionImpl actionImpl = new ActionImpl(item, "2", "string", parameterValues);
                formPopupActionExecuter.execute(actionImpl, item);
                return null;
            }
        }, false, true);
    }

    /**
     * Passes as long as no exception is thrown. No users entry is given, only a site and a group.
     */
    @Test
    public void okNullReceivers() {
        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

            @Override
            public Void execute() throws Throwable {
                _authenticationComponent.setCurrentUser(contractorUser);
                NodeRef item = createQCItem();

                Map<String, Serializable> parameterValues = new HashMap<String, Serializable>();
                ArrayList<String> sites = new ArrayList<String>();
                sites.add(civilSite.getShortName());
                parameterValues.put(PARAM_SITE, sites);

                ArrayList<String> groups = new ArrayList<String>();
                groups.add(_siteService.getSiteRoleGroup(civilSite.getShortName(), "SiteProjectAdministrator"));
                parameterValues.put(PARAM_GROUP, groups);

                ActionImpl actionImpl = new ActionImpl(item, "3", "string", parameterValues);
                formPopupActionExecuter.execute(actionImpl, item);
                return null;
            }
        }, false, true);
    }

    @Test
    public void ok() {
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {

            @Override
            public Void execute() throws Throwable {
                _authenticationComponent.setCurrentUser(contractorUser);
                NodeRef item = createQCItem();

                Map<String, Serializable> parameterValues = new HashMap<String, Serializable>();
                ArrayList<String> sites = new ArrayList<String>();
                sites.add(civilSite.getShortName());
                parameterValues.put(PARAM_SITE, sites);

                ArrayList<String> groups = new ArrayList<String>();
                groups.add(_siteService.getSiteRoleGroup(civilSite.getShortName(), "SiteProjectAdministrator"));
                parameterValues.put(PARAM_GROUP, groups);

                // Receivers are given as person NodeRefs, not as user names.
                ArrayList<NodeRef> users = new ArrayList<NodeRef>();
                users.add(companyUserNodeRef);
                parameterValues.put(PARAM_USERS, users);

                ActionImpl actionImpl = new ActionImpl(item, "4", "string", parameterValues);
                formPopupActionExecuter.execute(actionImpl, item);
                // Switches back to admin so the authority lookup is not run as the contractor user
                // who executed the action.
                AuthenticationUtil.setAdminUserAsFullyAuthenticatedUser();
                Set<String> authorities = _authorityService.getAuthoritiesForUser(companyUser);
                // Passes only if the action put companyUser into the group listed under the group
                // key.
                Assert.assertTrue(authorities.contains(_siteService.getSiteRoleGroup(civilSite.getShortName(), "SiteProjectAdministrator")));
                return null;
            }
        }, false, false);
    }
}
