/*
 * Integration tests that check whether a document linked to a data-list item through the
 * attachments association can be deleted, depending on whether a workflow has been started on that
 * item. Setup before each test creates fresh company and contractor users, groups and site role
 * memberships in one private project site that is created only on the first run and then shared.
 * Each test creates an item through helper methods that run in their own new transactions, links a
 * new document to it, and then either asserts the deletion went through or declares that an
 * AlfrescoRuntimeException must be thrown. The package helpers keep the created node references in
 * fields, so createMCCPackages has to run before createMCCCommissioningPackages in the same test.
 */
package no.quanolia.alfresco.repo.it.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.List;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.it.InitClassHelper;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.runner.RunWith;

/**
 * Runs the tests against a remote repository through the Alfresco test runner, so the services and
 * nodes used below are live repository objects, not mocks.
 */
@Remote(endpoint="http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class PreventDeleteAttachmentInWorkflowPolicyIntegrationTest extends AbstractLyseRepoIntegrationTest {


    /**
     * Static because JUnit makes a new instance for each test method; the site is created once and
     * reused by every later test.
     */
    private static SiteInfo site;
    /**
     * User names get the current time in milliseconds as a suffix, so each test run creates
     * accounts that do not clash with earlier ones.
     */
    private String companyUser;
    private String contractorUser;
    private NodeRef contractorUserNodeRef;
    /**
     * Target of the contract association on each MC package item; the contractor user is a member
     * of this group.
     */
    private NodeRef contractorGroupNodeRef;
    private NodeRef companyGroupNodeRef;
    /**
     * Last MC package item created in this test instance; createMCCCommissioningPackagesItem links
     * the new commissioning package to it.
     */
    private NodeRef packagesNodeRef1;
    /**
     * Last commissioning package item created; the commissioning test puts it into the approval
     * task's properties before approving.
     */
    private NodeRef commissioningPackagesNodeRef;
    private NodeRef companyUserNodeRef;

    /**
     * Keyed by this class, it records whether the one-time site setup has already run, so the site
     * is not recreated for every test.
     */
    private static final InitClassHelper initClassHelper = new InitClassHelper(PreventDeleteAttachmentInWorkflowPolicyIntegrationTest.class);

    /**
     * Despite its name, this runs before every test method; only the site creation inside the
     * guard runs just once.
     */
    @Before
    public void beforeClassSetup(){

        // Creating the site, users, groups and memberships needs the admin account; the context is
        // cleared at the end so each test picks its own user.
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

        if(!initClassHelper.isClassInitialzed()){
            // The timestamp makes the short name unique, because a site with the same name may be
            // left over from an earlier run on the same repository.
            site = createSite("mcc-site", "mccSite"+System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            assertNotNull(site);
            initClassHelper.disableNotNeededInBeforeClass();
        }

        //create company user
        companyUser = "companyUser"+System.currentTimeMillis();
        companyUserNodeRef =createUser(companyUser);

        //create contractor user
        contractorUser = "contractorUser"+System.currentTimeMillis();
        contractorUserNodeRef =createUser(contractorUser);

        // Group names are timestamped like the user names so repeated runs do not fail on an
        // existing authority.
        String contractorGroup = _authorityService.createAuthority(AuthorityType.GROUP, "contractorGroup"+System.currentTimeMillis());
        assertNotNull(contractorGroup);
        _authorityService.addAuthority(contractorGroup, contractorUser);
        contractorGroupNodeRef = _authorityService.getAuthorityNodeRef(contractorGroup);

        String companyGroup = _authorityService.createAuthority(AuthorityType.GROUP, "companyGroup"+System.currentTimeMillis());
        assertNotNull(companyGroup);
        _authorityService.addAuthority(companyGroup, companyUser);

        companyGroupNodeRef = _authorityService.getAuthorityNodeRef(companyGroup);

        // Places each user in a different site role group; the commissioning test relies on this,
        // expecting the reporting task to be pooled only to the contractor and the approval task
        // only to the company user.
        _authorityService.addAuthority(_siteService.getSiteRoleGroup(site.getShortName(), "SiteMCCContractors"), contractorUser);
        _authorityService.addAuthority(_siteService.getSiteRoleGroup(site.getShortName(), "SiteMCCCompanyMC"), companyUser);

        // Contributor membership on both users lets them create documents in the site's
        // documentLibrary container.
        setSiteMembership(site.getShortName(), companyUser, "SiteContributor");
        setSiteMembership(site.getShortName(), contractorUser, "SiteContributor");

        _authenticationComponent.clearCurrentSecurityContext();
    }

    /**
     * Removes the two users that setup made for this test, so accounts do not pile up across runs.
     */
    @Override
    protected void cleanUp() {
        deleteUser(companyUser);
        deleteUser(contractorUser);
    }

    /**
     * Deletes the authentication records only when they exist, so a record that is already gone
     * does not make cleanup fail.
     */
    @Override
    protected void cleanUserAndSite() {
        if(_authenticationService.authenticationExists(companyUser)){
            getServiceRegistry().getAuthenticationService().deleteAuthentication(companyUser);
        }
        if(_authenticationService.authenticationExists(contractorUser)){
            getServiceRegistry().getAuthenticationService().deleteAuthentication(contractorUser);
        }
    }

    /**
     * Starts with no expected exception; a test that calls expect on it passes only if that
     * exception is thrown after the call.
     */
    @Rule
    public ExpectedException expectedEx = ExpectedException.none();


    /**
     * The company user builds a various-documents item with an attachment, then the admin deletes
     * the attachment, and the node must be gone.
     */
    @Test
    public void testIsAdmin() {

        _authenticationComponent.setCurrentUser(companyUser);
        NodeRef variousNodeRef = createMCCVariousDocuments();
        org.springframework.util.Assert.notNull(variousNodeRef);

        NodeRef attachment = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
        assertNotNull(attachment);

        _nodeService.createAssociation(variousNodeRef, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);

        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

        deleteNode(attachment);
        assertFalse(_nodeService.exists(attachment));
    }

    /**
     * Same setup as the previous test, but the deletion runs as the system user instead of as
     * admin.
     */
    @Test
    public void testIsAdmin2() {

        _authenticationComponent.setCurrentUser(companyUser);
        NodeRef variousNodeRef = createMCCVariousDocuments();
        org.springframework.util.Assert.notNull(variousNodeRef);

        final NodeRef attachment = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
        assertNotNull(attachment);

        _nodeService.createAssociation(variousNodeRef, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);

        // runAsSystem switches to the system identity only for the body of doWork and then
        // restores the company user.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                _nodeService.deleteNode(attachment);
                return null;
            }
        });
        assertFalse(_nodeService.exists(attachment));
    }

    /**
     * No workflow is started on the various-documents item, so the user who linked the attachment
     * can delete it.
     */
    @Test
    public void testDeleteOk() {

        _authenticationComponent.setCurrentUser(companyUser);
        NodeRef variousNodeRef = createMCCVariousDocuments();
        org.springframework.util.Assert.notNull(variousNodeRef);

        NodeRef attachment = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
        assertNotNull(attachment);

        _nodeService.createAssociation(variousNodeRef, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);

        deleteNode(attachment);
        assertFalse(_nodeService.exists(attachment));
    }

    /**
     * The document has no attachments association to any item, so its deletion must go through.
     */
    @Test
    public void testDeleteOkNull() {

        _authenticationComponent.setCurrentUser(companyUser);
        NodeRef variousNodeRef = createMCCVariousDocuments();
        org.springframework.util.Assert.notNull(variousNodeRef);

        NodeRef attachment = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
        assertNotNull(attachment);

        deleteNode(attachment);
        assertFalse(_nodeService.exists(attachment));
    }


    /**
     * A punch list item with a started workflow gets an attachment from the contractor, and
     * deleting that attachment must throw AlfrescoRuntimeException.
     */
    @Test
    public void testDeleteException() {
        new AlfrescoRuntimeException("error.not_ok_to_delete").getMessage().replaceAll("\\d", "");
        // From here on the test passes only if an AlfrescoRuntimeException escapes one of the
        // following calls.
        expectedEx.expect(AlfrescoRuntimeException.class);

        _authenticationComponent.setCurrentUser(companyUser);
        NodeRef punchlistItemNodeRef = createPunchlist();
        // The workflow is started by the company user, who created the item, before switching to
        // the contractor.
        final String workflowInstanceId = start(punchlistItemNodeRef);


        _authenticationComponent.setCurrentUser(contractorUser);

        // Checks that starting the workflow stored the instance id on the item, which is the
        // precondition for the delete below to be refused.
        String workflowId = (String) _nodeService.getProperty(punchlistItemNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        assertEquals(workflowInstanceId, workflowId);

        final NodeRef attachment = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
        assertNotNull(attachment);

        _nodeService.createAssociation(punchlistItemNodeRef, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
        
        // This delete is the call expected to throw, because the item it is attached to has a
        // workflow id set.
        _nodeService.deleteNode(attachment);
        assertTrue(_nodeService.exists(attachment));
    }


    /**
     * A fresh MC package with status NEW and no workflow lets its attachment be deleted.
     */
    @Test
    public void testDeleteOkMCCPackages() {

        _authenticationComponent.setCurrentUser(companyUser);
        NodeRef nodeRef = createMCCPackages();
        // The helper stores the enum constant and the assertion compares the enum's string value,
        // which confirms how the property is read back.
        assertEquals(LyseModel.MCCPackagesStatus.NEW.getValue(), _nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_PACKAGES_STATUS));

        final NodeRef attachment = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
        assertNotNull(attachment);

        _nodeService.createAssociation(nodeRef, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
        deleteNode(attachment);

        assertFalse(_nodeService.exists(attachment));
    }

    /**
     * Starting a workflow on an MC package must make deleting an attachment linked to it throw
     * AlfrescoRuntimeException.
     */
    @Test
    public void testDeleteExceptionMCCPackages() {
        new AlfrescoRuntimeException("error.not_ok_to_delete").getMessage().replaceAll("\\d", "");
        expectedEx.expect(AlfrescoRuntimeException.class);

        _authenticationComponent.setCurrentUser(companyUser);
        NodeRef nodeRef = createMCCPackages();
        //Start workflow
        final String workflowInstanceId = start(nodeRef);
        String workflowId = (String) _nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        assertEquals(workflowInstanceId, workflowId);
        final NodeRef attachment = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
        assertNotNull(attachment);
        _nodeService.createAssociation(nodeRef, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // Expected to throw, since the package has a workflow id recorded at this point.
        _nodeService.deleteNode(attachment);
        assertFalse(_nodeService.exists(attachment));
    }


    /**
     * Without a workflow, an attachment on a commissioning package can be deleted.
     */
    @Test
    public void testDeleteOkMCCCommissioningPackages() {
        _authenticationComponent.setCurrentUser(companyUser);
        // Needed first because the commissioning package helper links the new item to the package
        // stored in packagesNodeRef1.
        createMCCPackages();

        NodeRef nodeRef = createMCCCommissioningPackages();
        assertEquals(LyseModel.MCCCommissioningPackagesStatus.START.getValue(),
                _nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS));

        final NodeRef attachment = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
        assertNotNull(attachment);

        _nodeService.createAssociation(nodeRef, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
        deleteNode(attachment);

        assertFalse(_nodeService.exists(attachment));
    }

    /**
     * Takes an MC package through its report and approval tasks, then starts a workflow on a
     * commissioning package and expects deleting its attachment to throw.
     */
    @Test
    public void testDeleteExceptionMCCCommissioningPackages() {
        new AlfrescoRuntimeException("error.not_ok_to_delete").getMessage().replaceAll("\\d", "");
        expectedEx.expect(AlfrescoRuntimeException.class);


        _authenticationComponent.setCurrentUser(companyUser);
        NodeRef mccPackagesItem = createMCCPackages();
        // Changes the FAT flag from the true value set at creation to false before the package
        // workflow starts.
        _nodeService.setProperty(mccPackagesItem, LyseModel.PROP_MCC_PACKAGES_FAT, false);


        // The package workflow is started as the contractor in this test, unlike the other tests
        // where the company user starts it.
        _authenticationComponent.setCurrentUser(contractorUser);

        //Start workflow
        final String workflowInstanceId = start(mccPackagesItem);
        String workflowId = (String) _nodeService.getProperty(mccPackagesItem, LyseDatalistModel.PROP_WORKFLOW_ID);
        assertEquals(workflowInstanceId, workflowId);


        _authenticationComponent.setCurrentUser(companyUser);
        // Created after the package so that it links to mccPackagesItem through the field set by
        // createMCCPackages.
        NodeRef mccCommissioningPackagesItem = createMCCCommissioningPackages();

        _authenticationComponent.setCurrentUser(contractorUser);
        // Pooled tasks are read for both users to show the first task goes only to the contractor:
        // one task for the contractor, none for the company user.
        List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorUser);
        List<WorkflowTask> noTasks = workflowService.getPooledTasks(companyUser);

        WorkflowTask reportMechanicalCompletion = tasks.get(0);
        assertEquals("lysewf:mccPackagesReportMechanicalCompletionUserTask", reportMechanicalCompletion.getName());

        assertEquals(LyseModel.MCCPackagesStatus.NEW.getValue(), (String) _nodeService.getProperty(mccPackagesItem, LyseModel.PROP_MCC_PACKAGES_STATUS));

        assertEquals(1, tasks.size());
        assertEquals(0, noTasks.size());

        // Completes the reporting task with the report-complete outcome; the next assertions
        // expect the status to become for-approval and the task to move to the company user.
        transitionWithOutcome(reportMechanicalCompletion,
                LyseWorkflowModel.PROP_MCC_PACKAGES_REPORT_MECHANICAL_COMPLETION_USER_TASK_OUTCOME,
                LyseWorkflowModel.MCCPackagesReportMechanicalCompletionUserTaskOutcome.REPORT_MECHANICAL_COMPLETE.getValue());


        _authenticationComponent.setCurrentUser(companyUser);
        tasks = workflowService.getPooledTasks(companyUser);
        noTasks = workflowService.getPooledTasks(contractorUser);

        WorkflowTask approveMechanicalCompletion = tasks.get(0);
        assertEquals("lysewf:mccPackagesApproveMechanicalCompletionUserTask", approveMechanicalCompletion.getName());

        assertEquals(LyseModel.MCCPackagesStatus.MECHANICAL_COMPLETION_FOR_APPROVAL.getValue(), (String) _nodeService.getProperty(mccPackagesItem, LyseModel.PROP_MCC_PACKAGES_STATUS));

        assertEquals(1, tasks.size());
        assertEquals(0, noTasks.size());

        // Puts the commissioning package node into the approval task's property map under the
        // association name before the task is completed.
        approveMechanicalCompletion.getProperties().put(LyseModel.ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE, commissioningPackagesNodeRef);

        transitionWithOutcome(approveMechanicalCompletion,
                LyseWorkflowModel.PROP_MCC_PACKAGES_APPROVE_MECHANICAL_COMPLETION_USER_TASK_OUTCOME,
                LyseWorkflowModel.MCCPackagesApproveMechanicalCompletionUserTaskOutcome.APPROVED.getValue());

        // After approval the package status must read as mechanical completion approved.
        assertEquals(LyseModel.MCCPackagesStatus.MECHANICAL_COMPLETION_APPROVED.getValue(), (String) _nodeService.getProperty(mccPackagesItem, LyseModel.PROP_MCC_PACKAGES_STATUS));


        _authenticationComponent.setCurrentUser(companyUser);
        //Start workflow
        start(mccCommissioningPackagesItem);

        final NodeRef attachment = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
        assertNotNull(attachment);

        _nodeService.createAssociation(mccCommissioningPackagesItem, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);

        // Expected to throw because the commissioning package has a running workflow.
        _nodeService.deleteNode(attachment);
        assertTrue(_nodeService.exists(attachment));
    }
    /**
     * Fails the test at once if the site has no dataLists container, then looks up the existing
     * list titled Various documents and adds a new item to it.
     */
    private NodeRef createMCCVariousDocuments() {
        if(!_siteService.hasContainer(site.getShortName(), "dataLists")){
            fail("Datalist container gone missing!");
        }
        NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
        NodeRef nodeRef = projectService.getDataListByName(datalistContainer, "Various documents");
        return createMCCVariousDocumentsItem(nodeRef);
    }

    /**
     * Starts the workflow in a new writable transaction (read-only false, requires-new true), so
     * the workflow id written on the item is committed before the caller reads it.
     */
    private String start(final NodeRef nodeRef) {
        return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<String>() {
            @Override
            public String execute() throws Throwable {
                return lyseWorkflowService.startWorkflow(nodeRef);
            }
        }, false, true);
    }

    /**
     * Creates the item in its own committed transaction, so later calls outside it see the node.
     */
    private NodeRef createMCCVariousDocumentsItem(final NodeRef nodeRef) {
        // Built outside the callback and filled inside it; if the transaction is retried, the puts
        // just overwrite the same keys.
        final PropertyMap properties = new PropertyMap();

        final NodeRef variousDocNodeRef = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
            @Override
            public NodeRef execute() throws Throwable {
                properties.put(LyseModel.PROP_HSE_VD_REVNO, "1337");
                properties.put(LyseModel.PROP_HSE_VD_VARIOUS_DOCUMENT_TYPE, "MC checklist");
                properties.put(ContentModel.PROP_TITLE, "Very nice title");
                properties.put(LyseModel.PROP_REV_DATE, new Date());

                // The child association name is a random GUID, so repeated items in the same list
                // never clash on name.
                NodeRef variousDocNodeRef = _nodeService.createNode(nodeRef, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_MCC_VARIOUS_DOCUMENTS_LIST, properties).getChildRef();

                return variousDocNodeRef;
            }
        }, false, true);
        return variousDocNodeRef;
    }






    /**
     * Unlike the other helpers, this creates a new issue punch list data list on each call instead
     * of looking up an existing list by name, then adds one item to it.
     */
    private NodeRef createPunchlist(){

        if(!_siteService.hasContainer(site.getShortName(), "dataLists")){
            fail("Datalist container gone missing!");
        }
        NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
        //Create datalist
        NodeRef punchList = projectService.createDatalistAndCategoryAndLink(datalistContainer,
                "Issue punch list",
                "Issue punch list",
                "Das description wat wat",
                "lysedl:issuePunchList", site, "");

        NodeRef punchlistNodeRef = createPunchlistItem(punchList);

        return punchlistNodeRef;

    }

    /**
     * Creates one punch list item with review status DRAFT in a new committed transaction.
     */
    private NodeRef createPunchlistItem(final NodeRef punchList) {
        final PropertyMap properties = new PropertyMap();

        NodeRef punchlistItemNodeRef = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
            @Override
            public NodeRef execute() throws Throwable {
                properties.put(LyseModel.PROP_ISSUEPUNCH_TITLE, "Punch");
                properties.put(LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS, LyseModel.IssuePunchReviewStatus.DRAFT.getValue());
                properties.put(LyseModel.PROP_ISSUEPUNCH_DESCRIPTION, "Punch smakar bra.");
                properties.put(LyseModel.PROP_ISSUEPUNCH_CATEGORY, "Punch Category");
                properties.put(LyseModel.PROP_ISSUEPUNCH_MC_PACKAGE, "MC package for punch");
                properties.put(LyseModel.PROP_ISSUEPUNCH_TYPE, "Cederlundhs");
                properties.put(LyseModel.PROP_ISSUEPUNCH_REF, "mupp");
                properties.put(LyseModel.PROP_ISSUEPUNCH_PRIORITY, "1");
                properties.put(LyseModel.PROP_ISSUEPUNCH_DUE_DATE, new Date());
                NodeRef punchlistItemNodeRef = _nodeService.createNode(punchList, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_ISSUE_PUNCH_LIST, properties).getChildRef();

                return punchlistItemNodeRef;
            }
        }, false, true);
        return punchlistItemNodeRef;
    }

    /**
     * Stores the new item in packagesNodeRef1 as well as returning it, because the commissioning
     * package helper reads that field.
     */
    private NodeRef createMCCPackages(){

        if(!_siteService.hasContainer(site.getShortName(), "dataLists")){
            fail("Datalist container gone missing!");
        }
        NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
        NodeRef mccPackagesDatalist = projectService.getDataListByName(datalistContainer, "MC packages");
        packagesNodeRef1 = createMCCPackagesItem(mccPackagesDatalist);
        return packagesNodeRef1;
    }

    /**
     * Stores the new item in commissioningPackagesNodeRef; must follow createMCCPackages in the
     * same test since the item links to packagesNodeRef1.
     */
    private NodeRef createMCCCommissioningPackages(){

        if(!_siteService.hasContainer(site.getShortName(), "dataLists")){
            fail("Datalist container gone missing!");
        }
        NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
        NodeRef mccCommissioningPackagesDatalist = projectService.getDataListByName(datalistContainer, "Commissioning packages");
        commissioningPackagesNodeRef = createMCCCommissioningPackagesItem(mccCommissioningPackagesDatalist);
        return commissioningPackagesNodeRef;
    }

    /**
     * Creates a commissioning package with status START, already carrying one attachment and
     * linked to the current MC package, all in one new transaction.
     */
    private NodeRef createMCCCommissioningPackagesItem(final NodeRef mccCommissioningDatalist) {
        final PropertyMap properties = new PropertyMap();

        return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
            @Override
            public NodeRef execute() throws Throwable {
                properties.put(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS, LyseModel.MCCCommissioningPackagesStatus.START);
                properties.put(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_AREA, "Area 51");
                properties.put(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_TRIAL_RUN, true);
                properties.put(LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_COMMISSIONING_PACKAGE, "commissioning packaged LUL");


                NodeRef commissioningNodeRef = _nodeService.createNode(mccCommissioningDatalist, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES, properties).getChildRef();
                // Each new commissioning package starts with its own attachment, so the tests'
                // deletes always target a second, separately created document.
                NodeRef attachment = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
                assertNotNull(attachment);

                _nodeService.createAssociation(commissioningNodeRef, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
                // Reads the field set by createMCCPackages; a new test instance starts with it
                // unset, so a package must have been created earlier in the same test.
                _nodeService.createAssociation(commissioningNodeRef, packagesNodeRef1, LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);

                return commissioningNodeRef;
            }
        }, false, true);
    }

    /**
     * Creates an MC package with status NEW and FAT set to true, with one attachment and a
     * contract link to the contractor group, in a new transaction.
     */
    private NodeRef createMCCPackagesItem(final NodeRef mccPackagesDatalist) {
        final PropertyMap properties = new PropertyMap();

        return transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
            @Override
            public NodeRef execute() throws Throwable {
                properties.put(LyseModel.PROP_MCC_PACKAGES_STATUS, LyseModel.MCCPackagesStatus.NEW);
                properties.put(LyseModel.PROP_MCC_PACKAGES_AREA, "Area 51");
                properties.put(LyseModel.PROP_MCC_PACKAGES_FAT_FORECAST, new Date());
                properties.put(LyseModel.PROP_MCC_PACKAGES_FAT_PLANNED, new Date());
                properties.put(LyseModel.PROP_MCC_PACKAGES_MC_FORECAST, new Date());
                properties.put(LyseModel.PROP_MCC_PACKAGES_MC_PACKAGE, "mc packaged LUL");
                properties.put(LyseModel.PROP_MCC_PACKAGES_MC_PLANNED, new Date());
                properties.put(LyseModel.PROP_MCC_PACKAGES_FAT, true);

                NodeRef packagesNodeRef = _nodeService.createNode(mccPackagesDatalist, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_MCC_PACKAGES, properties).getChildRef();
                NodeRef attachment = createDocument(_siteService.getContainer(site.getShortName(), "documentLibrary"), GUID.generate());
                assertNotNull(attachment);

                _nodeService.createAssociation(packagesNodeRef, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
                // Links the package to the contractor group; with this link in place, the
                // commissioning test expects the first pooled task to reach the contractor.
                _nodeService.createAssociation(packagesNodeRef, contractorGroupNodeRef, LyseModel.ASSOC_MCC_PACKAGES_CONTRACT);

                return packagesNodeRef;
            }
        }, false, true);
    }

}
