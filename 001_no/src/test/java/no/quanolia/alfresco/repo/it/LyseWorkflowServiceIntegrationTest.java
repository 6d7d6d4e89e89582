/*
 * Integration tests run against a remote Alfresco repository to check when the project workflow
 * service lets the current user edit a milestone data-list item. Setup builds a group of private
 * project sites once per class and keeps them in static fields. Before every test it creates fresh
 * timestamped users and gives them contributor membership and role groups, mostly on the
 * contractor site. Each test authenticates as a user, creates a milestone or civil milestone item,
 * may start a workflow on it in its own transaction, and asserts canEdit as the status or the
 * current user changes. Tests then switch to the system user and delete any workflow they started.
 */
package no.quanolia.alfresco.repo.it;

import java.util.Calendar;
import java.util.Date;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class LyseWorkflowServiceIntegrationTest extends AbstractLyseRepoIntegrationTest
{
    /**
     * User names are rebuilt before every test with a millisecond suffix, so each test works with
     * accounts that no earlier test has touched.
     */
    private String contractorRepUser;
    private String companyRepUser;
    private String contractorBaseUser;
    private String companyBaseUser;
    private String wrongSiteUser;

    /**
     * Person nodes returned by createUser for the matching user names above.
     */
    private NodeRef contractorRepUserNodeRef;
    private NodeRef companyRepUserNodeRef;
    private NodeRef contractorBaseUserNodeRef;
    private NodeRef companyBaseUserNodeRef;

    /**
     * Static so the sites outlive the new instance JUnit creates for each test, letting setup
     * build them once and reuse them in every later test of the class.
     */
    private static SiteInfo projectSite;
    private static SiteInfo wrongContractorsite;
    private static SiteInfo contractorSite;
    private static SiteInfo civilSite;
    private static SiteInfo hseSite;

    /**
     * Helper keyed by this class whose reported state decides whether the one-time site creation
     * in setup still has to run.
     */
    private final static InitClassHelper initClassHelper = new InitClassHelper(LyseWorkflowServiceIntegrationTest.class);

    @Before
    public void beforeClassSetup()
    {
        // Creating sites and users and changing group membership all run as the admin user; the
        // context is cleared again at the end of setup.
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

        // Because the method runs before every test, this guard keeps the expensive site creation
        // from repeating once the helper reports the class as initialised.
        if(!initClassHelper.isClassInitialzed())
        {
            // Each site name carries the current time so it does not clash with sites left from
            // earlier runs; each assertion stops setup if creation returned null.
            projectSite = createSite("lyse-project", "projectSite" + System.currentTimeMillis(),
                    SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            Assert.assertNotNull(projectSite);
            contractorSite = createSite("contractor-project", "contractorsite" + System.currentTimeMillis(),
                SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            Assert.assertNotNull(contractorSite);
            civilSite = createSite("civil-site", "civilSite" + System.currentTimeMillis(),
                SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            Assert.assertNotNull(civilSite);
            hseSite = createSite("hse-site", "hseSite" + System.currentTimeMillis(),
                SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            Assert.assertNotNull(hseSite);
            // Uses the same preset as contractorSite, giving a second contractor-style site that
            // the test users (apart from wrongSiteUser) never join.
            wrongContractorsite = createSite("contractor-project", "wrongcontractorsite" + System.currentTimeMillis(),
                SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            Assert.assertNotNull(wrongContractorsite);

            // Only the contractor and HSE sites are linked as sub-projects of the main project
            // site; the civil and wrong-contractor sites stay unlinked.
            _nodeService.createAssociation(projectSite.getNodeRef(), contractorSite.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);
            _nodeService.createAssociation(projectSite.getNodeRef(), hseSite.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);

            // Reached only after every site exists and is linked, since a failed assertion above
            // throws first, so the one-time work is flagged only when it fully succeeded.
            initClassHelper.disableNotNeededInBeforeClass();
        }

        // Five users are created per test; only four node refs are kept, as wrongSiteUser's node
        // ref is not stored.
        contractorRepUser = "contractor" + System.currentTimeMillis();
        contractorRepUserNodeRef = createUser(contractorRepUser);
        companyRepUser = "company" + System.currentTimeMillis();
        companyRepUserNodeRef = createUser(companyRepUser);
        contractorBaseUser = "contractorBase" + System.currentTimeMillis();
        contractorBaseUserNodeRef = createUser(contractorBaseUser);
        companyBaseUser = "companyBase" + System.currentTimeMillis();
        companyBaseUserNodeRef = createUser(companyBaseUser);
        wrongSiteUser = "wrongUser" + System.currentTimeMillis();
        createUser(wrongSiteUser);

        // wrongSiteUser gets contributor membership and the company-rep role group only on the
        // other contractor site, never on contractorSite.
        setSiteMembership(wrongContractorsite.getShortName(), wrongSiteUser, "SiteContributor");
        String wrongSiteCompanyRepGrp = _siteService.getSiteRoleGroup(wrongContractorsite.getShortName(), "SiteCompanyRep");
        _authorityService.addAuthority(wrongSiteCompanyRepGrp, wrongSiteUser);

        setSiteMembership(contractorSite.getShortName(), companyBaseUser, "SiteContributor");
        setSiteMembership(contractorSite.getShortName(), companyRepUser, "SiteContributor");
        // Role groups are looked up by site short name plus role name, and the user is added to
        // that group on top of any plain contributor membership.
        String companyBaseGrp = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteCompanyBase");
        _authorityService.addAuthority(companyBaseGrp, companyBaseUser);
        String contractorBaseGrp = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteContractorBase");
        _authorityService.addAuthority(contractorBaseGrp, contractorBaseUser);

        setSiteMembership(contractorSite.getShortName(), contractorRepUser, "SiteContributor");
        setSiteMembership(contractorSite.getShortName(), companyRepUser, "SiteContributor");
        // These role groups give contractorRepUser and companyRepUser the rep roles on
        // contractorSite that the canEdit tests later depend on.
        String siteContractorRepGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteContractorRep");
        _authorityService.addAuthority(siteContractorRepGroupShortName, contractorRepUser);
        String siteCompanyRepGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteCompanyRep");
        _authorityService.addAuthority(siteCompanyRepGroupShortName, companyRepUser);


        // Leaves no user attached to the thread, so each test has to choose its own user
        // explicitly.
        _authenticationComponent.clearCurrentSecurityContext();
    }

    /**
     * Deletes the five per-test users by name; the static sites are not removed here.
     */
    @Override
    protected void cleanUp()
    {
        deleteUser(contractorRepUser);
        deleteUser(companyRepUser);
        deleteUser(contractorBaseUser);
        deleteUser(companyBaseUser);
        deleteUser(wrongSiteUser);
    }

    /**
     * Undoes the group additions and site memberships made in setup, pairing each removal with the
     * matching add on the same site and role.
     */
    @Override
    protected void cleanUserAndSite()
    {
        String siteContractorRepGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteContractorRep");
        _authorityService.removeAuthority(siteContractorRepGroupShortName, contractorRepUser);
        String siteCompanyRepGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteCompanyRep");
        _authorityService.removeAuthority(siteCompanyRepGroupShortName, companyRepUser);

        removeSiteMembership(wrongContractorsite.getShortName(), wrongSiteUser);
        String wrongSiteCompanyRepGrp = _siteService.getSiteRoleGroup(wrongContractorsite.getShortName(), "SiteCompanyRep");
        _authorityService.removeAuthority(wrongSiteCompanyRepGrp, wrongSiteUser);

        removeSiteMembership(contractorSite.getShortName(), companyBaseUser);
        removeSiteMembership(contractorSite.getShortName(), companyRepUser);
        String companyBaseGrp = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteCompanyBase");
        _authorityService.removeAuthority(companyBaseGrp, companyBaseUser);
        String contractorBaseGrp = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteContractorBase");
        _authorityService.removeAuthority(contractorBaseGrp, contractorBaseUser);

        removeSiteMembership(contractorSite.getShortName(), contractorRepUser);
        removeSiteMembership(contractorSite.getShortName(), companyRepUser);
    }

    /**
     * Starts the workflow inside a read-write transaction that must be new (readOnly false,
     * requiresNew true), so its changes are committed before the test's next transaction reads
     * them. The returned id is what tests later pass to deleteWorkflows.
     */
    private String start(final NodeRef cdlNodeRef)
    {
        return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<String>()
        {
            @Override
            public String execute() throws Throwable
            {
                return lyseWorkflowService.startWorkflow(cdlNodeRef);
            }
        }, false, true);
    }

    /**
     * Expects a plain milestone item to be editable by the company base user while its status is
     * unset, NOT_APPROVED or FOR_APPROVAL, and not once it is INVOICE_FOR_APPROVAL.
     */
    @Test
    public void canEditMilestones() throws Exception
    {
        AuthenticationUtil.setFullyAuthenticatedUser(companyBaseUser);
        final NodeRef ref = createMilestoneItem();

        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>()
        {
            @Override
            public Void execute() throws Throwable
            {
                Assert.assertTrue(lyseWorkflowService.canEdit(ref));
                // The status writes and canEdit checks share one transaction, so each check sees
                // the property set just before it.
                _nodeService.setProperty(ref, LyseDatalistModel.PROP_MILESTONE_STATUS, LyseDatalistModel.MilestoneStatus.NOT_APPROVED.getValue());
                Assert.assertTrue(lyseWorkflowService.canEdit(ref));
                _nodeService.setProperty(ref, LyseDatalistModel.PROP_MILESTONE_STATUS, LyseDatalistModel.MilestoneStatus.FOR_APPROVAL.getValue());
                Assert.assertTrue(lyseWorkflowService.canEdit(ref));
                _nodeService.setProperty(ref, LyseDatalistModel.PROP_MILESTONE_STATUS, LyseDatalistModel.MilestoneStatus.INVOICE_FOR_APPROVAL.getValue());
                Assert.assertFalse(lyseWorkflowService.canEdit(ref));
                return null;
            }
        });

        // Switches to the system user so any work after the test body does not run as the test
        // user.
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getSystemUserName());
    }

    /**
     * Same status sequence as canEditMilestones but on a civil milestone item, driven through the
     * civil status property.
     */
    @Test
    public void canEditCivilMilestones() throws Exception
    {
        AuthenticationUtil.setFullyAuthenticatedUser(companyBaseUser);
        final NodeRef ref = createCivilMilestoneItem();

        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>()
        {
            @Override
            public Void execute() throws Throwable
            {
                Assert.assertTrue(lyseWorkflowService.canEdit(ref));
                _nodeService.setProperty(ref, LyseModel.PROP_CIVIL_MILESTONE_STATUS, LyseDatalistModel.MilestoneStatus.NOT_APPROVED.getValue());
                Assert.assertTrue(lyseWorkflowService.canEdit(ref));
                _nodeService.setProperty(ref, LyseModel.PROP_CIVIL_MILESTONE_STATUS, LyseDatalistModel.MilestoneStatus.FOR_APPROVAL.getValue());
                Assert.assertTrue(lyseWorkflowService.canEdit(ref));
                _nodeService.setProperty(ref, LyseModel.PROP_CIVIL_MILESTONE_STATUS, LyseDatalistModel.MilestoneStatus.INVOICE_FOR_APPROVAL.getValue());
                Assert.assertFalse(lyseWorkflowService.canEdit(ref));
                return null;
            }
        });

        _authenticationComponent.setCurrentUser(AuthenticationUtil.getSystemUserName());
        // No workflow is started in this test, so the workflow id property may be absent; the
        // guard passes deleteWorkflows an id only when one is stored.
        if(_nodeService.getProperty(ref, LyseDatalistModel.PROP_WORKFLOW_ID) != null)
        {
            deleteWorkflows((String) _nodeService.getProperty(ref, LyseDatalistModel.PROP_WORKFLOW_ID));
        }
    }

    /**
     * With a workflow started, editing stays allowed for an unset status, NOT_APPROVED and
     * FOR_APPROVAL; the invoice state is not checked here.
     */
    @Test
    public void canEditMilestonesWithActiveWF() throws Exception
    {
        AuthenticationUtil.setFullyAuthenticatedUser(companyBaseUser);
        final NodeRef ref = createMilestoneItem();
        // The item is created and the workflow started under companyBaseUser, which stays
        // authenticated for the checks below.
        String workflowId = start(ref);

        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>()
        {
            @Override
            public Void execute() throws Throwable
            {
                Assert.assertTrue(lyseWorkflowService.canEdit(ref));
                _nodeService.setProperty(ref, LyseDatalistModel.PROP_MILESTONE_STATUS, LyseDatalistModel.MilestoneStatus.NOT_APPROVED.getValue());
                Assert.assertTrue(lyseWorkflowService.canEdit(ref));
                _nodeService.setProperty(ref, LyseDatalistModel.PROP_MILESTONE_STATUS, LyseDatalistModel.MilestoneStatus.FOR_APPROVAL.getValue());
                Assert.assertTrue(lyseWorkflowService.canEdit(ref));
                return null;
            }
        });

        _authenticationComponent.setCurrentUser(AuthenticationUtil.getSystemUserName());
        // The workflow is removed as the system user, after the test's own transaction has
        // finished.
        deleteWorkflows(workflowId);
    }

    /**
     * Repeats the active-workflow check, this time writing the civil status property between the
     * canEdit calls.
     */
    @Test
    public void canEditCivilMilestonesWithActiveWF() throws Exception
    {
        AuthenticationUtil.setFullyAuthenticatedUser(companyBaseUser);
        final NodeRef ref = createMilestoneItem();
        String workflowId = start(ref);

        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>()
        {
            @Override
            public Void execute() throws Throwable
            {
                Assert.assertTrue(lyseWorkflowService.canEdit(ref));
                _nodeService.setProperty(ref, LyseModel.PROP_CIVIL_MILESTONE_STATUS, LyseDatalistModel.MilestoneStatus.NOT_APPROVED.getValue());
                Assert.assertTrue(lyseWorkflowService.canEdit(ref));
                _nodeService.setProperty(ref, LyseModel.PROP_CIVIL_MILESTONE_STATUS, LyseDatalistModel.MilestoneStatus.FOR_APPROVAL.getValue());
                Assert.assertTrue(lyseWorkflowService.canEdit(ref));
                return null;
            }
        });

        _authenticationComponent.setCurrentUser(AuthenticationUtil.getSystemUserName());
        deleteWorkflows(workflowId);
    }

    /**
     * After companyBaseUser starts the workflow, the contractor base user must be refused and the
     * contractor rep allowed to edit the same item.
     */
    @Test
    public void contractorRepCanEditAfterStartWorkflow() throws Exception
    {
        AuthenticationUtil.setFullyAuthenticatedUser(companyBaseUser);
        final NodeRef ref = createCivilMilestoneItem();
        String workflowId = start(ref);

        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>()
        {
            @Override
            public Void execute() throws Throwable
            {
                // canEdit is judged for whoever is authenticated at the moment of the call, so
                // switching user inside one transaction compares both roles against the same
                // committed workflow state.
                AuthenticationUtil.setFullyAuthenticatedUser(contractorBaseUser);
                Assert.assertFalse(lyseWorkflowService.canEdit(ref));

                AuthenticationUtil.setFullyAuthenticatedUser(contractorRepUser);
                Assert.assertTrue(lyseWorkflowService.canEdit(ref));
                return null;
            }
        });

        _authenticationComponent.setCurrentUser(AuthenticationUtil.getSystemUserName());
        deleteWorkflows(workflowId);
    }

    @Test
    public void contractorRepCanEditCivilAfterStartWorkflow() throws Exception
    {
        AuthenticationUtil.setFullyAuthenticatedUser(companyBaseUser);
        final NodeRef ref = createMilestoneItem();
        String workflowId = start(ref);

        transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<Void>()
        {
            @Override
            public Void execute() throws Throwable
            {
                AuthenticationUtil.setFullyAuthenticatedUser(contractorBaseUser);
                Assert.assertFalse(lyseWorkflowService.canEdit(ref));

                AuthenticationUtil.setFullyAuthenticatedUser(contractorRepUser);
                Assert.assertTrue(lyseWorkflowService.canEdit(ref));
                return null;
            }
        });

        _authenticationComponent.setCurrentUser(AuthenticationUtil.getSystemUserName());
        deleteWorkflows(workflowId);
    }

    /**
     * Finds the data list by name inside contractorSite's dataLists container, asserting that both
     * exist, then creates the item in a new read-write transaction and returns its node ref.
     */
    private NodeRef createMilestoneItem()
    {
        NodeRef datalistContainer = _siteService.getContainer(contractorSite.getShortName(), "dataLists");
        Assert.assertNotNull(datalistContainer);
        NodeRef milestoneDatalist = projectService.getDataListByName(datalistContainer, "Milestones and invoicing");
        Assert.assertNotNull(milestoneDatalist);
        // The map is declared final outside the callback so the anonymous class can fill it; if
        // the transaction is retried, the same keys are simply put again with fresh values.
        final PropertyMap properties = new PropertyMap();

        NodeRef dlItem = (NodeRef) transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>()
        {
            @Override
            public NodeRef execute() throws Throwable
            {
                Calendar cal = Calendar.getInstance();
                // Due and forecast dates lie 30 days after the current time; Calendar.add carries
                // into the next month, so day 20 of a 31-day month becomes day 19 of the following
                // month.
                cal.add(Calendar.DAY_OF_MONTH, 30);
                properties.put(WorkflowModel.PROP_DUE_DATE, cal.getTime());
                properties.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, cal.getTime());

                // The milestone date is the current time, while the heading gets a millisecond
                // suffix; the id is the same fixed value for every item.
                properties.put(LyseDatalistModel.PROP_MILESTONE_DATE, new Date());
                properties.put(LyseDatalistModel.PROP_MILESTONE_HEADING, "Milestone heading " + System.currentTimeMillis());
                properties.put(LyseDatalistModel.PROP_MILESTONE_INVOICEABLE, false);
                properties.put(LyseDatalistModel.PROP_MILESTONE_ID, "M01");
                properties.put(LyseDatalistModel.PROP_MILESTONE_FORECAST_DATE, cal.getTime());

                // A random GUID becomes the child association name, so items created again in the
                // same list never share a name.
                NodeRef dlItem = _nodeService.createNode(milestoneDatalist, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()),
                        LyseDatalistModel.TYPE_MILESTONE_ITEM, properties).getChildRef();

                return dlItem;
            }
        }, false, true);
        // Guards against a null child ref before tests start calling canEdit or startWorkflow on
        // it.
        Assert.assertNotNull(dlItem);
        return dlItem;
    }

    /**
     * Mirrors createMilestoneItem but fills the civil property names and creates the civil
     * milestone item type, placing it in the same data list of contractorSite.
     */
    private NodeRef createCivilMilestoneItem()
    {
        NodeRef datalistContainer = _siteService.getContainer(contractorSite.getShortName(), "dataLists");
        Assert.assertNotNull(datalistContainer);
        NodeRef milestoneDatalist = projectService.getDataListByName(datalistContainer, "Milestones and invoicing");
        Assert.assertNotNull(milestoneDatalist);
        final PropertyMap properties = new PropertyMap();

        NodeRef dlItem = (NodeRef) transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>()
        {
            @Override
            public NodeRef execute() throws Throwable
            {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_MONTH, 30);
                properties.put(WorkflowModel.PROP_DUE_DATE, cal.getTime());
                properties.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, cal.getTime());

                // Civil properties receive the same values as in the plain version: current time,
                // a timestamped heading, not invoiceable, the fixed id and the 30-day forecast.
                properties.put(LyseModel.PROP_CIVIL_MILESTONE_DATE, new Date());
                properties.put(LyseModel.PROP_CIVIL_MILESTONE_HEADING, "Milestone heading " + System.currentTimeMillis());
                properties.put(LyseModel.PROP_CIVIL_MILESTONE_INVOICEABLE, false);
                properties.put(LyseModel.PROP_CIVIL_MILESTONE_ID, "M01");
                properties.put(LyseModel.PROP_CIVIL_MILESTONE_FORECAST_DATE, cal.getTime());

                // Only the node type differs from the plain item; the parent list, the association
                // type and the GUID naming are the same.
                NodeRef dlItem = _nodeService.createNode(milestoneDatalist, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()),
                        LyseDatalistModel.TYPE_CIVIL_MILESTONE_ITEM, properties).getChildRef();

                return dlItem;
            }
        }, false, true);
        Assert.assertNotNull(dlItem);
        return dlItem;
    }

}
