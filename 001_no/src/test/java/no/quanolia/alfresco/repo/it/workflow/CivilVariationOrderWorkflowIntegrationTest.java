/*
 * Drives the civil VO/VOR workflow through its task steps inside the repository, acting as
 * whichever user owns each step. setup builds a fresh private project site with one contractor and
 * one company user, placed in the site's SiteContractorRep and SiteCompanyRep role groups. The two
 * createDatalistItem overloads add an item to that site's VO-VOR data list with a draft status
 * that matches its type. Each test then starts a workflow on the item, edits pooled tasks with
 * workflowService.updateTask and advances them with the inherited transition helper. Along the way
 * it asserts on the resulting tasks, the item's properties, the attached documents and their lock
 * aspects, switching the authenticated user before each step.
 */
package no.quanolia.alfresco.repo.it.workflow;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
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
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class CivilVariationOrderWorkflowIntegrationTest extends AbstractLyseRepoIntegrationTest {
    private static final String WORKFLOW_NAME = "activiti$civilVariationOrderRequestProcess";

    /**
     * Values for PROP_CIVIL_VOR_REVISION. Every item from createDatalistItem starts at
     * FIRST_REVISION, and several tasks are edited to or checked against it. SECOND_REVISION
     * appears only where the company edits the approval task in
     * testEnterVor_ApproveVor_returnToContractor.
     */
    private static final String FIRST_REVISION = "01";
    private static final String SECOND_REVISION = "02";

    public static final Logger logger = Logger.getLogger(CivilVariationOrderWorkflowIntegrationTest.class);

    /**
     * Per-test state: setup assigns all five of these fields again before every test method, so
     * each test works on a new site and a new pair of users. contractorUser and companyUser hold
     * the generated user names. The tests pass them to setCurrentUser, to getPooledTasks and to
     * transition as the acting or expected user.
     */
    private SiteInfo site;

    private String contractorUser;

    private String companyUser;

    private NodeRef contractorUserNodeRef;

    private NodeRef companyUserNodeRef;

    /**
     * Site creation, user creation and group changes all run as the admin user. At the end, setup
     * clears the security context, so each test starts unauthenticated and must call
     * setCurrentUser before it creates its item.
     */
    @Before
    public void setup() {
        logger.info("Enter setup");
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

        // The site name is "VOTest" plus the current millisecond clock, so repeated runs against
        // the same repository get distinct sites. The site is PRIVATE and is created with
        // TYPE_PROJECT. The tests later expect that type of site to hold a dataLists container
        // with a VO-VOR list and a documentLibrary container.
        site = createSite("civil-site", "VOTest" + System.currentTimeMillis(), SiteVisibility.PRIVATE,
                LyseProjectModel.TYPE_PROJECT, null);
        Assert.assertNotNull(site);

        // creating contractor user
        contractorUser = "contractor" + System.currentTimeMillis();
        // Each user name is its prefix plus the millisecond clock, so the name does not collide
        // with users left by earlier runs. If both clock reads return the same value, the names
        // still differ because the prefixes differ. The returned person node is only checked for
        // null.
        contractorUserNodeRef = createUser(contractorUser);
        Assert.assertNotNull(contractorUserNodeRef);

        // creating company user
        companyUser = "company" + System.currentTimeMillis();
        companyUserNodeRef = createUser(companyUser);
        Assert.assertNotNull(companyUserNodeRef);

        // adding the contractor user to site contractors group
        String siteContractorRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(),
                "SiteContractorRep");
        // getSiteRoleGroup maps the site short name and a role name to that role's group. Its name
        // is asserted non-null before the user is added, so a site without the SiteContractorRep
        // role fails setup here. Group membership is the only link setup makes between the two
        // users and the site. The tests rely on it when they call getPooledTasks for each user.
        Assert.assertNotNull(siteContractorRepGroupShortName);
        _authorityService.addAuthority(siteContractorRepGroupShortName, contractorUser);

        // adding the company user to site companies group
        String siteCompanyRepGroupShortName = _siteService.getSiteRoleGroup(site.getShortName(),
                "SiteCompanyRep");
        // The same lookup and membership step for the company side. It uses the SiteCompanyRep
        // role and adds companyUser to the group that the site reports for that role.
        Assert.assertNotNull(siteCompanyRepGroupShortName);
        _authorityService.addAuthority(siteCompanyRepGroupShortName, companyUser);

        // From here on no user is authenticated. Each test picks its creator and actor explicitly,
        // and the item's creator is whoever is current when createDatalistItem runs.
        _authenticationComponent.clearCurrentSecurityContext();
        logger.info("Exit setup");
    }

    /**
     * Finds the site's dataLists container and the data list named VO-VOR inside it, then hands
     * both on to the two-argument overload. A missing container or list fails the test at this
     * point, before any node is created. The item is created as the currently authenticated user,
     * so tests call setCurrentUser first: the company user for VARIATION_ORDER items and the
     * contractor user for VARIATION_ORDER_REQUEST items.
     */
    private NodeRef createDatalistItem(final LyseDatalistModel.CivilVariationOrderType type) {
        // create VOR
        if (!_siteService.hasContainer(site.getShortName(), "dataLists")) {
            Assert.fail("Datalist container gone missing!");
        }

        NodeRef datalistContainer = _siteService.getContainer(site.getShortName(), "dataLists");
        Assert.assertNotNull(datalistContainer);

        // get datalist VO-VOR
        NodeRef vorDatalist = projectService.getDataListByName(datalistContainer, "VO-VOR");

        // getDataListByName returns the list node, or null if none has that name. The later
        // attachment checks also expect each attachment folder to sit under a node whose name is
        // VO-VOR.
        Assert.assertNotNull(vorDatalist);

        return createDatalistItem(vorDatalist, type);
    }

    /**
     * Creates one item of TYPE_CIVIL_VARIATION_ORDER_REQUEST_ITEM as a child of the given list, in
     * its own write transaction, and returns the new child node. Both arguments are asserted
     * non-null before any work starts. The property values are built inside the transaction
     * callback. The item starts with the status chosen from its type, FIRST_REVISION, no VOR date
     * and random cost figures.
     */
    private NodeRef createDatalistItem(final NodeRef datalistNodeRef, final LyseDatalistModel.CivilVariationOrderType type) {
        Assert.assertNotNull(datalistNodeRef);
        Assert.assertNotNull(type);

        // The map is final because the anonymous callback uses it. The callback only puts fixed
        // keys into it, so when the helper reruns the callback after a retryable failure, each key
        // is simply overwritten and no stale entry remains.
        final PropertyMap properties = new PropertyMap();

        // doInTransaction(callback, false, true) runs the callback read-write in a new transaction
        // and retries it on failures the helper treats as retryable. It returns whatever the
        // callback returned, here the child node. The item is committed when this returns, so the
        // following startWorkflow call sees it.
        NodeRef dlItem = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {
            @Override
            public NodeRef execute() throws Throwable {
                // Both the task due date and the workflow due date are set to the moment of
                // creation.
                properties.put(WorkflowModel.PROP_DUE_DATE, new Date());
                properties.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, new Date());

                properties.put(LyseDatalistModel.PROP_CIVIL_VOR_TYPE, type.getValue());
                // The draft status depends on the type. VARIATION_ORDER gets VO_DRAFT, and any
                // other type gets VOR_DRAFT, for example VARIATION_ORDER_REQUEST. Each test
                // asserts exactly this value right after creation and again after startWorkflow:
                // testVO and testVO_ReportQuantities expect VO_DRAFT, and the three VOR tests
                // expect VOR_DRAFT.
                properties.put(LyseDatalistModel.PROP_CIVIL_VOR_STATUS,
                        LyseDatalistModel.CivilVariationOrderType.VARIATION_ORDER.equals(type) ? LyseWorkflowModel.CivilVariationOrderStatus.VO_DRAFT
                                .getValue() : LyseWorkflowModel.CivilVariationOrderStatus.VOR_DRAFT.getValue());
                // The clock value only makes heading and description vary between items. testVO
                // replaces both with "New heading" and "New description" through the sign task,
                // and then expects those values on the item.
                properties.put(LyseDatalistModel.PROP_CIVIL_VOR_HEADING, "VOR heading " + System.currentTimeMillis());
                properties.put(LyseDatalistModel.PROP_CIVIL_VOR_DESCRIPTION, "VOR description " + System.currentTimeMillis());
                properties.put(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE, "consequence");
                // NOK and EUR costs are random doubles in [0, 1000000); for example, a draw of
                // 0.25 gives 250000.0. The VOR tests replace them with the Long values 1 and 2
                // through the entry task before asserting on them. Long.equals never matches a
                // Double, so the asserts can only pass once Long values are stored.
                properties.put(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK, Math.random() * 1000000);
                properties.put(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR, Math.random() * 1000000);
                properties.put(LyseDatalistModel.PROP_CIVIL_VOR_SCHEDULE_CONSEQUENCE, "consequence");
                properties.put(LyseDatalistModel.PROP_CIVIL_VOR_CONSEQUENCE_SCHEDULE, "Foobar?");
                // The VOR date starts null. testVO asserts it is still null after the workflow
                // starts, and the tests expect it to be set once the first task has been
                // submitted.
                properties.put(LyseDatalistModel.PROP_CIVIL_VOR_DATE, null);
                properties.put(LyseDatalistModel.PROP_CIVIL_VOR_REVISION, FIRST_REVISION);

                // create VOR item
                return _nodeService
                        .createNode(datalistNodeRef, ContentModel.ASSOC_CONTAINS, QName.createQName(GUID.generate()),
                                LyseDatalistModel.TYPE_CIVIL_VARIATION_ORDER_REQUEST_ITEM, properties).getChildRef();
            }
        }, false, true);

        Assert.assertNotNull(dlItem);

        return dlItem;
    }

    /**
     * Covers a VARIATION_ORDER item from creation to close. The company user signs it with a
     * signed document, the contractor contrasigns with a second document, and the company approves
     * it to VO_CLOSED. Between steps the test checks that the signed document stays the only
     * signed-documents target, with unchanged properties and modified date. At the end it checks
     * that the contrasigned document is locked, the process has ended and the item's workflow id
     * is null again.
     */
    @Test
    public void testVO() {
        // activate company view
        Assert.assertNotNull(companyUser);
        // The company user is current before the item is created, so that user creates the item
        // and starts the workflow.
        _authenticationComponent.setCurrentUser(companyUser);

        // step 0: company user creates datalist item VO
        NodeRef vorNodeRef = createDatalistItem(LyseDatalistModel.CivilVariationOrderType.VARIATION_ORDER);
        Assert.assertNotNull(vorNodeRef);

        Assert.assertEquals(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_STATUS),
                LyseWorkflowModel.CivilVariationOrderStatus.VO_DRAFT.getValue());

        // starting workflow
        startWorkflow(vorNodeRef);

        // Starting the workflow leaves the status at VO_DRAFT. The workflow id is read back from
        // the item's PROP_WORKFLOW_ID property, so startWorkflow is expected to have written the
        // running instance's id there.
        Assert.assertEquals(LyseWorkflowModel.CivilVariationOrderStatus.VO_DRAFT.getValue(),
                _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_STATUS));

        String workflowId = (String) _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        Assert.assertNotNull(workflowId);
        // getWorkflowById must find the instance. The start task's PROP_WORKFLOW_DESCRIPTION is
        // then expected to contain "VO:" for this type, while the VARIATION_ORDER_REQUEST tests
        // expect "VOR:".
        Assert.assertNotNull(workflowService.getWorkflowById(workflowId));

        // workflow description
        Assert.assertTrue(((String) workflowService.getStartTask(workflowId).getProperties()
                .get(WorkflowModel.PROP_WORKFLOW_DESCRIPTION)).contains("VO:"));

        // date
        Assert.assertNull(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_DATE));

        // step 1: company user signs VO

        List<WorkflowTask> tasks = workflowService.getPooledTasks(companyUser);
        // Exactly one task is expected in the company user's pool right after start: the sign task
        // named lysewf:civilVorSignVariationOrderTask. This holds because the user was created for
        // this test alone.
        Assert.assertEquals(1, tasks.size());

        WorkflowTask task = tasks.get(0);
        Assert.assertEquals("lysewf:civilVorSignVariationOrderTask", task.getName());

        // upload a file to represent company signature
        Map<QName, List<NodeRef>> addedAssociations = new HashMap<QName, List<NodeRef>>();

        // The company's signature is represented by a new document in the site's documentLibrary.
        // It is handed to updateTask under the task association ASSOC_CIVIL_SIGNED_DOCUMENT. After
        // the next transition, the test expects it under the item's ASSOC_CIVIL_SIGNED_DOCUMENTS
        // association instead.
        NodeRef signedDocument = createDocument(
                _siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc");
        logger.trace("Signed document nodeRef: " + signedDocument);
        addedAssociations.put(LyseWorkflowModel.ASSOC_CIVIL_SIGNED_DOCUMENT, Collections.singletonList(signedDocument));

        String newHeading = "New heading";
        String newDescription = "New description";

        // The edits go into the task's own property map, and the whole map is sent back through
        // updateTask. The task that updateTask returns must already carry the new heading and
        // description. The item itself is only expected to hold them after the transition, as
        // checked in step 2.
        task.getProperties().put(LyseDatalistModel.PROP_CIVIL_VOR_HEADING, newHeading);
        task.getProperties().put(LyseDatalistModel.PROP_CIVIL_VOR_DESCRIPTION, newDescription);
        task.getProperties().put(LyseDatalistModel.PROP_CIVIL_VOR_REVISION, FIRST_REVISION);

        _authenticationComponent.setCurrentUser(companyUser);
        task = workflowService.updateTask(task.getId(), task.getProperties(), addedAssociations, null);
        Assert.assertEquals(newHeading, task.getProperties().get(LyseDatalistModel.PROP_CIVIL_VOR_HEADING));
        Assert.assertEquals(newDescription, task.getProperties().get(LyseDatalistModel.PROP_CIVIL_VOR_DESCRIPTION));

        // submit contrasign task

        TransitionResult result = transition(companyUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, task.getId(), null,
                LyseWorkflowModel.CivilVariationOrderStatus.VO.getValue(), null, null, contractorUser,
                "lysewf:civilVorContrasignVariationOrderTask");
        // The transition arguments are, in order: the acting user, the company user, the
        // contractor user, the item, the status property, the task id, an outcome (null here), a
        // status value, two nulls, a user and a task name. Here the status passed is VO and the
        // next task is named for the contractor. The result is expected to have only poolTask set,
        // and that task is the one the contractor updates and advances next.
        Assert.assertNull(result.companyTask);
        Assert.assertNull(result.contractorTask);
        Assert.assertNotNull(result.poolTask);

        // check that signed document is attached to vor node

        List<AssociationRef> attachments = _nodeService.getTargetAssocs(vorNodeRef,
                LyseDatalistModel.ASSOC_CIVIL_SIGNED_DOCUMENTS);
        Assert.assertNotNull(attachments);
        Assert.assertEquals(1, attachments.size());
        // Exactly one signed document must now hang off the item, and it must be the node created
        // above, not a copy.
        Assert.assertEquals(signedDocument, attachments.get(0).getTargetRef());

        // The modified date and the full property map of the signed document are captured now.
        // After each later step they are compared again, which shows that contrasigning and
        // approving never write to that node.
        Date signedDocumentModifiedDate = (Date) _nodeService.getProperty(signedDocument, ContentModel.PROP_MODIFIED);
        Assert.assertNotNull(signedDocumentModifiedDate);

        // step 2. contractor contrasigns VO
        Map<QName, Serializable> signedDocumentProperties = _nodeService.getProperties(signedDocument);

        Assert.assertEquals(newHeading,
                _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_HEADING));
        Assert.assertEquals(newDescription,
                _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_DESCRIPTION));
        Assert.assertEquals(FIRST_REVISION,
				_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_REVISION));
        // After the first submit the item is expected to carry the sign-task edits, the
        // FIRST_REVISION value and a non-null VOR date, which was null before.
        Assert.assertNotNull(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_DATE));

        Assert.assertTrue(_nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_SIGNED_DOCUMENTS).size() == 1);
        Assert.assertEquals(
                signedDocument,
                _nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_SIGNED_DOCUMENTS).get(0)
                        .getTargetRef());
        // Map equality compares every property, so a change to any of them fails this check,
        // including the modified date checked separately below.
        Assert.assertEquals(signedDocumentProperties, _nodeService.getProperties(signedDocument));
        Assert.assertEquals(
                signedDocumentModifiedDate,
                _nodeService.getProperty(
                        _nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_SIGNED_DOCUMENTS).get(0)
                                .getTargetRef(), ContentModel.PROP_MODIFIED));

        // ready to submit contrasign task
        // upload a file to represent contractor signature
        addedAssociations = new HashMap<QName, List<NodeRef>>();
        // The contractor's signature is another new document, passed under
        // ASSOC_CIVIL_CONTRASIGNED_DOCUMENT. updateTask runs on the pooled task as the contractor
        // and keeps that task's own properties unchanged.
        addedAssociations.put(LyseWorkflowModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENT,
                Collections.singletonList(createDocument(
                        _siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));

        _authenticationComponent.setCurrentUser(contractorUser);
        workflowService.updateTask(result.poolTask.getId(), result.poolTask.getProperties(), addedAssociations, null);

        // submit first approve task
        result = transition(contractorUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, result.poolTask.getId(),
                LyseWorkflowModel.CivilContrasignVariationOrderTaskOutcome.SUBMIT_TO_COMPANY.getValue(),
                LyseWorkflowModel.CivilVariationOrderStatus.VO_CONTRASIGNED.getValue(), null, null, companyUser,
                "lysewf:civilVorApproveContrasignedVariationOrderTask");
        // After SUBMIT_TO_COMPANY with status VO_CONTRASIGNED, the company's approval task
        // lysewf:civilVorApproveContrasignedVariationOrderTask is expected in the pool. The
        // contrasigned document must now appear among the item's
        // ASSOC_CIVIL_CONTRASIGNED_DOCUMENTS targets.
        Assert.assertNull(result.companyTask);
        Assert.assertNull(result.contractorTask);
        Assert.assertNotNull(result.poolTask);

        // check that contractor contrasigned document has been attached
        Assert.assertTrue(_nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENTS)
                .size() > 0);

        // check that signed document properties have not been tampered with

        Assert.assertTrue(_nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_SIGNED_DOCUMENTS).size() == 1);
        Assert.assertEquals(
                signedDocument,
                _nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_SIGNED_DOCUMENTS).get(0)
                        .getTargetRef());
        // Second comparison of the signed document: it must still be the only signed-documents
        // target, with the properties and modified date captured before step 2.
        Assert.assertEquals(signedDocumentProperties, _nodeService.getProperties(signedDocument));
        Assert.assertEquals(
                signedDocumentModifiedDate,
                _nodeService.getProperty(
                        _nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_SIGNED_DOCUMENTS).get(0)
                                .getTargetRef(), ContentModel.PROP_MODIFIED));

        // step 3. company approves VO
        // ready to submit approve final task

        result = transition(companyUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, result.poolTask.getId(),
                LyseWorkflowModel.CivilApproveContrasignedVariationOrderTaskOutcome.APPROVE.getValue(),
                LyseWorkflowModel.CivilVariationOrderStatus.VO_CLOSED.getValue(), null, null, null, null);
        // APPROVE with status VO_CLOSED passes null for the next user and task name. All three
        // result fields are expected null, so no task remains for either side.
        Assert.assertNull(result.companyTask);
        Assert.assertNull(result.contractorTask);
        Assert.assertNull(result.poolTask);

        // check that contrasigned document has been frozen
        attachments = _nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENTS);
        Assert.assertNotNull(attachments);
        // Exactly one contrasigned document was added in this test, so exactly one association is
        // expected, and its target must carry ASPECT_LOCKED.
        Assert.assertEquals(1, attachments.size());

        // check that the contrasigned document is locked
        for (AssociationRef attachmentRef : attachments) {
            Assert.assertTrue(_nodeService.hasAspect(attachmentRef.getTargetRef(), LyseModel.ASPECT_LOCKED));
        }

        // end workflow
        assertProcessEnded(workflowId);

        // check that VOR node has workflowId property reset

        workflowId = (String) _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        // After the process ends, the item's PROP_WORKFLOW_ID is expected to be null again, so a
        // second workflow could be started on the same item.
        Assert.assertNull(workflowId);
    }

    /**
     * Follows the same sign and contrasign steps as testVO and then takes the quantities detour.
     * The company picks FOR_RECTIFICATION, which gives status VOR_WAITING_FOR_QUANTITIES and the
     * contractor task lysewf:civilVoReportQuantitiesOrderTask. The contractor submits with
     * VOR_QUANTITIES_REPORTED, which brings back the company's approval task, and the company then
     * approves to VO_CLOSED. The signed document is checked for changes after each contractor
     * step.
     */
    @Test
    public void testVO_ReportQuantities() {
        // activate company view
        Assert.assertNotNull(companyUser);
        _authenticationComponent.setCurrentUser(companyUser);

        // step 0: company user creates datalist item VO
        NodeRef vorNodeRef = createDatalistItem(LyseDatalistModel.CivilVariationOrderType.VARIATION_ORDER);
        Assert.assertNotNull(vorNodeRef);

        Assert.assertEquals(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_STATUS),
                LyseWorkflowModel.CivilVariationOrderStatus.VO_DRAFT.getValue());

        // starting workflow
        startWorkflow(vorNodeRef);

        Assert.assertEquals(LyseWorkflowModel.CivilVariationOrderStatus.VO_DRAFT.getValue(),
                _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_STATUS));

        // As in testVO, the id must come from the item's PROP_WORKFLOW_ID property and name an
        // existing workflow instance. It is kept in this local variable until assertProcessEnded
        // at the end.
        String workflowId = (String) _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        Assert.assertNotNull(workflowId);
        Assert.assertNotNull(workflowService.getWorkflowById(workflowId));

        // workflow description
        Assert.assertTrue(((String) workflowService.getStartTask(workflowId).getProperties()
                .get(WorkflowModel.PROP_WORKFLOW_DESCRIPTION)).contains("VO:"));

        // date
        Assert.assertNull(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_DATE));

        // step 1: company user signs VO

        List<WorkflowTask> tasks = workflowService.getPooledTasks(companyUser);
        Assert.assertEquals(1, tasks.size());

        WorkflowTask task = tasks.get(0);
        Assert.assertEquals("lysewf:civilVorSignVariationOrderTask", task.getName());

        // upload a file to represent company signature
        Map<QName, List<NodeRef>> addedAssociations = new HashMap<QName, List<NodeRef>>();

        // The signed document created here is the reference node for all three later "not
        // tampered" checks in this test.
        NodeRef signedDocument = createDocument(
                _siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc");
        logger.trace("Signed document nodeRef: " + signedDocument);
        addedAssociations.put(LyseWorkflowModel.ASSOC_CIVIL_SIGNED_DOCUMENT, Collections.singletonList(signedDocument));

        String newHeading = "New heading";
        String newDescription = "New description";

        task.getProperties().put(LyseDatalistModel.PROP_CIVIL_VOR_HEADING, newHeading);
        task.getProperties().put(LyseDatalistModel.PROP_CIVIL_VOR_DESCRIPTION, newDescription);
        task.getProperties().put(LyseDatalistModel.PROP_CIVIL_VOR_REVISION, FIRST_REVISION);

        _authenticationComponent.setCurrentUser(companyUser);
        task = workflowService.updateTask(task.getId(), task.getProperties(), addedAssociations, null);
        Assert.assertEquals(newHeading, task.getProperties().get(LyseDatalistModel.PROP_CIVIL_VOR_HEADING));
        Assert.assertEquals(newDescription, task.getProperties().get(LyseDatalistModel.PROP_CIVIL_VOR_DESCRIPTION));

        // submit contrasign task

        TransitionResult result = transition(companyUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, task.getId(), null,
                LyseWorkflowModel.CivilVariationOrderStatus.VO.getValue(), null, null, contractorUser,
                "lysewf:civilVorContrasignVariationOrderTask");
        Assert.assertNull(result.companyTask);
        Assert.assertNull(result.contractorTask);
        Assert.assertNotNull(result.poolTask);

        // check that signed document is attached to vor node

        List<AssociationRef> attachments = _nodeService.getTargetAssocs(vorNodeRef,
                LyseDatalistModel.ASSOC_CIVIL_SIGNED_DOCUMENTS);
        Assert.assertNotNull(attachments);
        Assert.assertEquals(1, attachments.size());
        Assert.assertEquals(signedDocument, attachments.get(0).getTargetRef());

        // Captured before the contractor acts; later comparisons use these values and nothing
        // else.
        Date signedDocumentModifiedDate = (Date) _nodeService.getProperty(signedDocument, ContentModel.PROP_MODIFIED);
        Assert.assertNotNull(signedDocumentModifiedDate);

        // step 2. contractor contrasigns VO
        Map<QName, Serializable> signedDocumentProperties = _nodeService.getProperties(signedDocument);

        Assert.assertEquals(newHeading,
                _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_HEADING));
        Assert.assertEquals(newDescription,
                _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_DESCRIPTION));
        Assert.assertEquals(FIRST_REVISION,
				_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_REVISION));
        Assert.assertNotNull(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_DATE));

        Assert.assertTrue(_nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_SIGNED_DOCUMENTS).size() == 1);
        Assert.assertEquals(
                signedDocument,
                _nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_SIGNED_DOCUMENTS).get(0)
                        .getTargetRef());
        Assert.assertEquals(signedDocumentProperties, _nodeService.getProperties(signedDocument));
        Assert.assertEquals(
                signedDocumentModifiedDate,
                _nodeService.getProperty(
                        _nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_SIGNED_DOCUMENTS).get(0)
                                .getTargetRef(), ContentModel.PROP_MODIFIED));

        // ready to submit contrasign task
        // upload a file to represent contractor signature
        addedAssociations = new HashMap<QName, List<NodeRef>>();
        addedAssociations.put(LyseWorkflowModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENT,
                Collections.singletonList(createDocument(
                        _siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));

        // The contractor must be current before updateTask on the pooled contrasign task. The same
        // result.poolTask is then passed to transition.
        _authenticationComponent.setCurrentUser(contractorUser);
        workflowService.updateTask(result.poolTask.getId(), result.poolTask.getProperties(), addedAssociations, null);

        // submit first approve task
        result = transition(contractorUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, result.poolTask.getId(),
                LyseWorkflowModel.CivilContrasignVariationOrderTaskOutcome.SUBMIT_TO_COMPANY.getValue(),
                LyseWorkflowModel.CivilVariationOrderStatus.VO_CONTRASIGNED.getValue(), null, null, companyUser,
                "lysewf:civilVorApproveContrasignedVariationOrderTask");
        Assert.assertNull(result.companyTask);
        Assert.assertNull(result.contractorTask);
        Assert.assertNotNull(result.poolTask);

        // check that contractor contrasigned document has been attached
        Assert.assertTrue(_nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENTS)
                .size() > 0);

        // check that signed document properties have not been tampered with

        Assert.assertTrue(_nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_SIGNED_DOCUMENTS).size() == 1);
        Assert.assertEquals(
                signedDocument,
                _nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_SIGNED_DOCUMENTS).get(0)
                        .getTargetRef());
        Assert.assertEquals(signedDocumentProperties, _nodeService.getProperties(signedDocument));
        Assert.assertEquals(
                signedDocumentModifiedDate,
                _nodeService.getProperty(
                        _nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_SIGNED_DOCUMENTS).get(0)
                                .getTargetRef(), ContentModel.PROP_MODIFIED));

        // ready to approve contrasigned vo

        tasks = workflowService.getPooledTasks(companyUser);
        // Before the company acts, its pool must hold exactly one task: the approval task returned
        // by the previous transition.
        Assert.assertNotNull(tasks);
        Assert.assertEquals(1, tasks.size());

        // FOR_RECTIFICATION comes from the approve-contrasigned outcome set. It leads to
        // VOR_WAITING_FOR_QUANTITIES and a contractor task, so the process does not close at this
        // point.
        result = transition(companyUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, result.poolTask.getId(),
                LyseWorkflowModel.CivilApproveContrasignedVariationOrderTaskOutcome.FOR_RECTIFICATION.getValue(),
                LyseWorkflowModel.CivilVariationOrderStatus.VOR_WAITING_FOR_QUANTITIES.getValue(), null, null,
                contractorUser,
                "lysewf:civilVoReportQuantitiesOrderTask");
        Assert.assertNull(result.companyTask);
        Assert.assertNull(result.contractorTask);
        Assert.assertNotNull(result.poolTask);

        // ready to submit report quantities for vo to company
        result = transition(contractorUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, result.poolTask.getId(),
                LyseWorkflowModel.CivilContrasignVariationOrderTaskOutcome.SUBMIT_TO_COMPANY.getValue(),
                LyseWorkflowModel.CivilVariationOrderStatus.VOR_QUANTITIES_REPORTED.getValue(), null, null,
                companyUser, "lysewf:civilVorApproveContrasignedVariationOrderTask");
        // The reporting step reuses CivilContrasignVariationOrderTaskOutcome.SUBMIT_TO_COMPANY as
        // its outcome and again leads to lysewf:civilVorApproveContrasignedVariationOrderTask, so
        // the company goes through a second approval round.
        Assert.assertNull(result.companyTask);
        Assert.assertNull(result.contractorTask);
        Assert.assertNotNull(result.poolTask);

        // check that contractor contrasigned document has been attached
        Assert.assertTrue(_nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENTS)
                .size() > 0);

        // check that signed document properties have not been tampered with

        Assert.assertTrue(_nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_SIGNED_DOCUMENTS).size() == 1);
        Assert.assertEquals(
                signedDocument,
                _nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_SIGNED_DOCUMENTS).get(0)
                        .getTargetRef());
        // Third comparison: the quantities round must not have changed the signed document's
        // properties or modified date either.
        Assert.assertEquals(signedDocumentProperties, _nodeService.getProperties(signedDocument));
        Assert.assertEquals(
                signedDocumentModifiedDate,
                _nodeService.getProperty(
                        _nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_SIGNED_DOCUMENTS).get(0)
                                .getTargetRef(), ContentModel.PROP_MODIFIED));
        // step 3. company approves VO
        result = transition(companyUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, result.poolTask.getId(),
                LyseWorkflowModel.CivilApproveContrasignedVariationOrderTaskOutcome.APPROVE.getValue(),
                LyseWorkflowModel.CivilVariationOrderStatus.VO_CLOSED.getValue(), null, null, null, null);
        // The final APPROVE leaves no task in any of the three result fields, as in testVO.
        Assert.assertNull(result.companyTask);
        Assert.assertNull(result.contractorTask);
        Assert.assertNull(result.poolTask);

        // check that contrasigned document has been frozen
        attachments = _nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENTS);
        Assert.assertNotNull(attachments);
        // Only one contrasigned document was ever added in this test, and the quantities round
        // adds none, so the count stays at one and that document must be locked.
        Assert.assertEquals(1, attachments.size());

        // check that the contrasigned document is locked
        for (AssociationRef attachmentRef : attachments) {
            Assert.assertTrue(_nodeService.hasAspect(attachmentRef.getTargetRef(), LyseModel.ASPECT_LOCKED));
        }

        // end workflow
        assertProcessEnded(workflowId);

        // check that VOR node has workflowId property reset

        workflowId = (String) _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        // Same final rule as testVO: once the process has ended, the item no longer holds a
        // workflow id.
        Assert.assertNull(workflowId);
    }

    /**
     * The contractor creates a VARIATION_ORDER_REQUEST item, fills in the entry task and submits
     * it. The company picks SIGN_DVO, which gives DVO_NEW. The company then signs, the contractor
     * contrasigns with doubled costs, and the company returns the item once (DVO_RETURNED). The
     * contractor resubmits and the company approves to DVO_CLOSED. Each attachFile adds one
     * attachment to the item, so the asserted counts run 2, 3, 4, 5, then 6 at the end.
     */
    @Test
    public void testVOR_DVO() {
        // activate contractor view
        Assert.assertNotNull(contractorUser);
        // The contractor must create the item and start the workflow, because the first pooled
        // task, lysewf:civilVorEntryTask, is expected in the contractor's pool.
        _authenticationComponent.setCurrentUser(contractorUser);

        // step 0: contractor user creates datalist item VOR
        NodeRef vorNodeRef = createDatalistItem(LyseDatalistModel.CivilVariationOrderType.VARIATION_ORDER_REQUEST);
        Assert.assertNotNull(vorNodeRef);

        Assert.assertEquals(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_STATUS),
                LyseWorkflowModel.CivilVariationOrderStatus.VOR_DRAFT.getValue());

        // starting workflow
        startWorkflow(vorNodeRef);

        Assert.assertEquals(LyseWorkflowModel.CivilVariationOrderStatus.VOR_DRAFT.getValue(),
                _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_STATUS));

        String workflowId = (String) _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        Assert.assertNotNull(workflowId);
        Assert.assertNotNull(workflowService.getWorkflowById(workflowId));

        // workflow description
        Assert.assertTrue(((String) workflowService.getStartTask(workflowId).getProperties()
                .get(WorkflowModel.PROP_WORKFLOW_DESCRIPTION)).contains("VOR:"));

        // entry task and update properties

        List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorUser);
        Assert.assertNotNull(tasks);
        Assert.assertEquals(1, tasks.size());

        WorkflowTask task = tasks.get(0);
        Assert.assertEquals("lysewf:civilVorEntryTask", task.getName());

        // This is the task's own map. The entry values below are written into it, and the same map
        // is passed to updateTask, so they reach the task.
        Map<QName, Serializable> properties = task.getProperties();

        String vorCostConsequence = "consequence";
        String vorScheduleConsequence = vorCostConsequence;
        String vorConsequenceSchedule = "big consequences";
        // The NOK and EUR costs are Long 1 and 2. Every later assert compares them with equals, so
        // the stored values must come back as Long, not as the Double the item was created with.
        Long vorCostConsequenceNOK = 1L;
        Long vorCostConsequenceEUR = 2L;

        properties.put(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE, vorCostConsequence);
        properties.put(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK, vorCostConsequenceNOK);
        properties.put(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR, vorCostConsequenceEUR);
        properties.put(LyseDatalistModel.PROP_CIVIL_VOR_SCHEDULE_CONSEQUENCE, vorScheduleConsequence);
        properties.put(LyseDatalistModel.PROP_CIVIL_VOR_CONSEQUENCE_SCHEDULE, vorConsequenceSchedule);

        // Two attachments arrive by different routes. One is a new document passed as an added
        // association under LyseDatalistModel.ASSOC_ATTACHMENTS. The other is produced by
        // attachFile, which receives the properties map and LyseWorkflowModel.ASSOC_ATTACHMENTS.
        // After submission both are expected among the item's attachments, which gives the count
        // of 2.
        Map<QName, List<NodeRef>> addedAssociations = new HashMap<QName, List<NodeRef>>();
        addedAssociations.put(LyseDatalistModel.ASSOC_ATTACHMENTS,
                Collections.singletonList(createDocument(
                        _siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));

        NodeRef attachment = attachFile(
                _siteService.getContainer(site.getShortName(), "documentLibrary"), properties,
                LyseWorkflowModel.ASSOC_ATTACHMENTS);

        // Saving the task before the transition puts the costs and both attachments on the task
        // that gets submitted. The assert of two attachments depends on this order.
        workflowService.updateTask(task.getId(), properties, addedAssociations, null);

        // submit entry task

        TransitionResult result = transition(contractorUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, task.getId(),
                LyseWorkflowModel.CivilEnterVorTaskOutcome.SUBMIT_TO_COMPANY.getValue(),
                LyseWorkflowModel.CivilVariationOrderStatus.VOR.getValue(), null, null, companyUser,
                "lysewf:civilVorApprovalTask");
        Assert.assertNull(result.contractorTask);
        Assert.assertNull(result.companyTask);
        // SUBMIT_TO_COMPANY with status VOR is expected to produce the company's
        // lysewf:civilVorApprovalTask in the pool, with no direct company or contractor task.
        Assert.assertNotNull(result.poolTask);

        // check that date has been populated
        Assert.assertNotNull(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_DATE));

        // check that cost & schedule consequences have propagated & the values are the same
        properties = result.poolTask.getProperties();
        Assert.assertEquals(vorCostConsequence, properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE));
        Assert.assertEquals(vorCostConsequenceNOK,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK));
        Assert.assertEquals(vorCostConsequenceEUR,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR));
        Assert.assertEquals(vorScheduleConsequence,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_SCHEDULE_CONSEQUENCE));
        Assert.assertEquals(vorConsequenceSchedule,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_CONSEQUENCE_SCHEDULE));

        properties = _nodeService.getProperties(vorNodeRef);
        Assert.assertEquals(vorCostConsequence, properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE));
        Assert.assertEquals(vorCostConsequenceNOK,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK));
        Assert.assertEquals(vorCostConsequenceEUR,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR));
        Assert.assertEquals(vorScheduleConsequence,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_SCHEDULE_CONSEQUENCE));
        Assert.assertEquals(vorConsequenceSchedule,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_CONSEQUENCE_SCHEDULE));

        // getTargetNodes returns the item's ASSOC_ATTACHMENTS targets. The count is 2: the
        // document from the added associations plus the attachFile one.
        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(vorNodeRef,
                LyseDatalistModel.ASSOC_ATTACHMENTS);
        Assert.assertEquals(2, dlAttachments.size());
        Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        // The attachFile document must be stored in a folder named after the item's
        // PROP_DATALISTITEM_ID, and that folder's parent must be named VO-VOR. The same
        // three-level check repeats after every later step for the newest attachment.
        Serializable datalistId = _nodeService.getProperty(vorNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        Assert.assertNotNull(datalistId);
        NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        Assert.assertEquals("VO-VOR",
                _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

        // Datalist item attachments freezing is tested in update-again step below.

        // submit sign task
        _authenticationComponent.setCurrentUser(companyUser);

        // The company edits the approval task. Both consequence texts become no_consequence, and a
        // third attachment is added through attachFile only, with no added associations this time.
        properties = result.poolTask.getProperties();
        vorCostConsequence = "no_consequence";
        vorScheduleConsequence = "no_consequence";

        properties.put(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE, vorCostConsequence);
        properties.put(LyseDatalistModel.PROP_CIVIL_VOR_SCHEDULE_CONSEQUENCE, vorScheduleConsequence);

        attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"),
                properties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        workflowService.updateTask(result.poolTask.getId(), properties, null, null);

        result = transition(companyUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, result.poolTask.getId(),
                LyseWorkflowModel.CivilApproveVorTaskOutcome.SIGN_DVO.getValue(),
                LyseWorkflowModel.CivilVariationOrderStatus.DVO_NEW.getValue(), null, null, companyUser,
                "lysewf:civilVorSignDisputedVariationOrderTask");
        // SIGN_DVO with DVO_NEW leads to the company's own
        // lysewf:civilVorSignDisputedVariationOrderTask in the pool. The same company user acts
        // twice in a row.
        Assert.assertNull(result.contractorTask);
        Assert.assertNull(result.companyTask);
        Assert.assertNotNull(result.poolTask);

        properties = result.poolTask.getProperties();

        // check that cost & schedule consequences have propagated & the values are the same && for DVO noncosts are set 0
        Assert.assertEquals(vorCostConsequence, properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE));
        // The assignment inside the assert resets the local expectation and compares in one step.
        // After SIGN_DVO the NOK and EUR costs are expected to be 0 on the next task and on the
        // item, even though 1 and 2 were entered.
        Assert.assertEquals((vorCostConsequenceNOK = 0L),
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK));
        Assert.assertEquals((vorCostConsequenceEUR = 0L),
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR));
        Assert.assertEquals(vorScheduleConsequence,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_SCHEDULE_CONSEQUENCE));
        // The same pattern expects PROP_CIVIL_VOR_CONSEQUENCE_SCHEDULE to equal the empty string
        // after SIGN_DVO. The two consequence texts keep the company's no_consequence edit.
        Assert.assertEquals((vorConsequenceSchedule = ""),
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_CONSEQUENCE_SCHEDULE));

        properties = _nodeService.getProperties(vorNodeRef);
        Assert.assertEquals(vorCostConsequenceNOK,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK));
        Assert.assertEquals(vorCostConsequenceEUR,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR));

        // check that contractor-uploaded document has been locked.
        List<AssociationRef> attachments = _nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // All three attachments so far, the two from the contractor and the one from the company,
        // must carry ASPECT_LOCKED once the item has been signed as DVO.
        Assert.assertNotNull(attachments);
        Assert.assertEquals(3, attachments.size());
        for (AssociationRef attachmentRef : attachments) {
            Assert.assertTrue(_nodeService.hasAspect(attachmentRef.getTargetRef(), LyseModel.ASPECT_LOCKED));
        }

        dlAttachments = lyseNodeUtils.getTargetNodes(vorNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // 3 = the two entry attachments plus the company's attachFile document from the approval
        // step.
        Assert.assertEquals(3, dlAttachments.size());
        Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        datalistId = _nodeService.getProperty(vorNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        Assert.assertNotNull(datalistId);
        attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        Assert.assertEquals("VO-VOR",
                _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

        // The company adds its signed document under ASSOC_CIVIL_SIGNED_DOCUMENT together with a
        // fourth attachment. It then transitions with a null outcome and status DVO_NEW, expecting
        // the contractor's lysewf:civilVorContrasignDisputedVariationOrderTask.
        addedAssociations = new HashMap<QName, List<NodeRef>>();
        addedAssociations.put(LyseWorkflowModel.ASSOC_CIVIL_SIGNED_DOCUMENT,
                Collections.singletonList(createDocument(
                        _siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));

        _authenticationComponent.setCurrentUser(companyUser);

        properties = result.poolTask.getProperties();

        attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"),
                properties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        workflowService.updateTask(result.poolTask.getId(), properties, addedAssociations, null);

        result = transition(companyUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, result.poolTask.getId(), null,
                LyseWorkflowModel.CivilVariationOrderStatus.DVO_NEW.getValue(), null, null, contractorUser,
                "lysewf:civilVorContrasignDisputedVariationOrderTask");
        Assert.assertNull(result.companyTask);
        Assert.assertNull(result.contractorTask);
        Assert.assertNotNull(result.poolTask);

        // check that previous version attachments are still attached.
        dlAttachments = lyseNodeUtils.getTargetNodes(vorNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // 4 = the earlier three plus this step's attachFile document. The earlier attachments stay
        // attached even though they are locked.
        Assert.assertEquals(4, dlAttachments.size());
        Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        datalistId = _nodeService.getProperty(vorNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        Assert.assertNotNull(datalistId);
        attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        Assert.assertEquals("VO-VOR",
                _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

        // ready to submit contrasign task
        _authenticationComponent.setCurrentUser(contractorUser);

        addedAssociations = new HashMap<QName, List<NodeRef>>();
        addedAssociations.put(LyseWorkflowModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENT,
                Collections.singletonList(createDocument(
                        _siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));

        // The expected costs are 0 at this point, so doubling them keeps them at 0 (0 × 2 = 0).
        // The contractor's submit is therefore checked against NOK 0 and EUR 0 on both the next
        // task and the item.
        properties = result.poolTask.getProperties();
        vorCostConsequenceNOK = vorCostConsequenceNOK * 2L;
        vorCostConsequenceEUR = vorCostConsequenceEUR * 2L;

        properties.put(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK, vorCostConsequenceNOK);
        properties.put(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR, vorCostConsequenceEUR);

        attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"),
                properties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        workflowService.updateTask(result.poolTask.getId(), properties, addedAssociations, null);

        // submit first approve task

        result = transition(contractorUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, result.poolTask.getId(),
                LyseWorkflowModel.CivilContrasignDisputedVariationOrderTaskOutcome.SUBMIT_TO_COMPANY.getValue(),
                LyseWorkflowModel.CivilVariationOrderStatus.DVO_CONTRASIGNED.getValue(), null, null, companyUser,
                "lysewf:civilVorApproveContrasignedDisputedVariationOrderTask");
        // SUBMIT_TO_COMPANY with DVO_CONTRASIGNED is expected to give the company
        // lysewf:civilVorApproveContrasignedDisputedVariationOrderTask.
        Assert.assertNull(result.contractorTask);
        Assert.assertNull(result.companyTask);
        Assert.assertNotNull(result.poolTask);

        // check that cost & consequences have propagated && are equal for dvo
        properties = result.poolTask.getProperties();
        Assert.assertEquals(vorCostConsequenceNOK,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK));
        Assert.assertEquals(vorCostConsequenceEUR,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR));

        properties = _nodeService.getProperties(vorNodeRef);
        Assert.assertEquals(vorCostConsequenceNOK,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK));
        Assert.assertEquals(vorCostConsequenceEUR,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR));

        dlAttachments = lyseNodeUtils.getTargetNodes(vorNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // 5 = the previous four plus the contractor's attachFile document from the contrasign
        // step.
        Assert.assertEquals(5, dlAttachments.size());
        Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        datalistId = _nodeService.getProperty(vorNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        Assert.assertNotNull(datalistId);
        attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        Assert.assertEquals("VO-VOR",
                _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

        result = transition(companyUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, result.poolTask.getId(),
                LyseWorkflowModel.CivilApproveContrasignedDisputedVariationOrderTaskOutcome.RETURN_TO_CONTRACTOR
                        .getValue(),
                LyseWorkflowModel.CivilVariationOrderStatus.DVO_RETURNED.getValue(), null, null, contractorUser,
                "lysewf:civilVorContrasignDisputedVariationOrderTask");
        // RETURN_TO_CONTRACTOR sets DVO_RETURNED and brings back the contractor's contrasign task.
        // That task is resubmitted without a prior updateTask and returns to DVO_CONTRASIGNED.
        Assert.assertNull(result.companyTask);
        Assert.assertNull(result.contractorTask);
        Assert.assertNotNull(result.poolTask);

        // contractor opens task for edit again...
        result = transition(contractorUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, result.poolTask.getId(),
                LyseWorkflowModel.CivilContrasignDisputedVariationOrderTaskOutcome.SUBMIT_TO_COMPANY.getValue(),
                LyseWorkflowModel.CivilVariationOrderStatus.DVO_CONTRASIGNED.getValue(), null, null, companyUser,
                "lysewf:civilVorApproveContrasignedDisputedVariationOrderTask");
        Assert.assertNull(result.contractorTask);
        Assert.assertNull(result.companyTask);
        Assert.assertNotNull(result.poolTask);

        // The company is current for the final edit. It adds a sixth attachment through attachFile
        // and saves it before approving.
        _authenticationComponent.setCurrentUser(companyUser);

        properties = result.poolTask.getProperties();

        attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"),
                properties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        workflowService.updateTask(result.poolTask.getId(), properties, null, null);

        // Company approves and closes the process

        result = transition(companyUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, result.poolTask.getId(),
                LyseWorkflowModel.CivilApproveContrasignedDisputedVariationOrderTaskOutcome.APPROVE.getValue(),
                LyseWorkflowModel.CivilVariationOrderStatus.DVO_CLOSED.getValue(), null, null, null, null);
        // APPROVE with DVO_CLOSED leaves no further task in any result field.
        Assert.assertNull(result.companyTask);
        Assert.assertNull(result.contractorTask);
        Assert.assertNull(result.poolTask);

        // check that contrasigned document has been frozen
        attachments = _nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENTS);
        Assert.assertNotNull(attachments);
        // One contrasigned document was added, at the contrasign step, so exactly one is expected
        // and it must be locked.
        Assert.assertEquals(1, attachments.size());

        // check that the contrasigned document is locked
        for (AssociationRef attachmentRef : attachments) {
            Assert.assertTrue(_nodeService.hasAspect(attachmentRef.getTargetRef(), LyseModel.ASPECT_LOCKED));
        }

        dlAttachments = lyseNodeUtils.getTargetNodes(vorNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // 6 = the two entry attachments plus one attachFile document at each of four later edits:
        // the approval, the signing, the contrasign and the final approval. The return and
        // resubmit round added none.
        Assert.assertEquals(6, dlAttachments.size());
        Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        datalistId = _nodeService.getProperty(vorNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        Assert.assertNotNull(datalistId);
        attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        Assert.assertEquals("VO-VOR",
                _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

        // end workflow
        assertProcessEnded(workflowId);
    }

    /**
     * Shares its entry step with testVOR_DVO, but the company picks SIGN_VO, so the item continues
     * as VO through lysewf:civilVorSignVariationOrderTask and the contractor's contrasign task.
     * The company then returns it once (VO_RETURNED), the contractor contrasigns again, and the
     * company approves to VO_CLOSED. The attachment count rises 2, 3, 4, 5, then 6 after the
     * contractor's second contrasign.
     */
    @Test
    public void testVOR_VO() {
        // activate contractor view
        Assert.assertNotNull(contractorUser);
        _authenticationComponent.setCurrentUser(contractorUser);

        // step 0: contractor user creates datalist item VOR
        NodeRef vorNodeRef = createDatalistItem(LyseDatalistModel.CivilVariationOrderType.VARIATION_ORDER_REQUEST);
        Assert.assertNotNull(vorNodeRef);

        Assert.assertEquals(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_STATUS),
                LyseWorkflowModel.CivilVariationOrderStatus.VOR_DRAFT.getValue());

        // starting workflow
        startWorkflow(vorNodeRef);

        Assert.assertEquals(LyseWorkflowModel.CivilVariationOrderStatus.VOR_DRAFT.getValue(),
                _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_STATUS));

        String workflowId = (String) _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        Assert.assertNotNull(workflowId);
        Assert.assertNotNull(workflowService.getWorkflowById(workflowId));

        // workflow description
        Assert.assertTrue(((String) workflowService.getStartTask(workflowId).getProperties()
                .get(WorkflowModel.PROP_WORKFLOW_DESCRIPTION)).contains("VOR:"));

        // entry task and update properties

        List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorUser);
        Assert.assertNotNull(tasks);
        Assert.assertEquals(1, tasks.size());

        WorkflowTask task = tasks.get(0);
        Assert.assertEquals("lysewf:civilVorEntryTask", task.getName());

        Map<QName, Serializable> properties = task.getProperties();

        String vorCostConsequence = "consequence";
        String vorScheduleConsequence = vorCostConsequence;
        String vorConsequenceSchedule = "big consequences";
        Long vorCostConsequenceNOK = 1L;
        Long vorCostConsequenceEUR = 2L;

        properties.put(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE, vorCostConsequence);
        properties.put(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK, vorCostConsequenceNOK);
        properties.put(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR, vorCostConsequenceEUR);
        properties.put(LyseDatalistModel.PROP_CIVIL_VOR_SCHEDULE_CONSEQUENCE, vorScheduleConsequence);
        properties.put(LyseDatalistModel.PROP_CIVIL_VOR_CONSEQUENCE_SCHEDULE, vorConsequenceSchedule);

        Map<QName, List<NodeRef>> addedAssociations = new HashMap<QName, List<NodeRef>>();
        addedAssociations.put(LyseDatalistModel.ASSOC_ATTACHMENTS,
                Collections.singletonList(createDocument(
                        _siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));

        NodeRef attachment = attachFile(
                _siteService.getContainer(site.getShortName(), "documentLibrary"), properties,
                LyseWorkflowModel.ASSOC_ATTACHMENTS);

        // The task is saved with the costs and both attachments before the entry transition, as in
        // testVOR_DVO.
        workflowService.updateTask(task.getId(), properties, addedAssociations, null);

        // submit entry task

        TransitionResult result = transition(contractorUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, task.getId(),
                LyseWorkflowModel.CivilEnterVorTaskOutcome.SUBMIT_TO_COMPANY.getValue(),
                LyseWorkflowModel.CivilVariationOrderStatus.VOR.getValue(), null, null, companyUser,
                "lysewf:civilVorApprovalTask");
        Assert.assertNull(result.contractorTask);
        Assert.assertNull(result.companyTask);
        Assert.assertNotNull(result.poolTask);

        // check that date has been populated
        Assert.assertNotNull(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_DATE));

        // check that cost & schedule consequences have propagated & the values are the same
        properties = result.poolTask.getProperties();
        Assert.assertEquals(vorCostConsequence, properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE));
        Assert.assertEquals(vorCostConsequenceNOK,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK));
        Assert.assertEquals(vorCostConsequenceEUR,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR));
        Assert.assertEquals(vorScheduleConsequence,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_SCHEDULE_CONSEQUENCE));
        Assert.assertEquals(vorConsequenceSchedule,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_CONSEQUENCE_SCHEDULE));

        properties = _nodeService.getProperties(vorNodeRef);
        Assert.assertEquals(vorCostConsequence, properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE));
        Assert.assertEquals(vorCostConsequenceNOK,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK));
        Assert.assertEquals(vorCostConsequenceEUR,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR));
        Assert.assertEquals(vorScheduleConsequence,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_SCHEDULE_CONSEQUENCE));
        Assert.assertEquals(vorConsequenceSchedule,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_CONSEQUENCE_SCHEDULE));

        // check that attachment of contractor is maintained
        Collection<NodeRef> dlAttachments = lyseNodeUtils.getTargetNodes(vorNodeRef,
                LyseDatalistModel.ASSOC_ATTACHMENTS);
        // Both of the contractor's attachments must still be on the item after submission, which
        // gives the count of 2.
        Assert.assertEquals(2, dlAttachments.size());
        Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        Serializable datalistId = _nodeService.getProperty(vorNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        Assert.assertNotNull(datalistId);
        NodeRef attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        NodeRef attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        Assert.assertEquals("VO-VOR",
                _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

        // Datalist item attachments freezing is tested in update-again step below.

        // submit sign task
        _authenticationComponent.setCurrentUser(companyUser);

        properties = result.poolTask.getProperties();
        vorCostConsequence = "no_consequence";
        vorScheduleConsequence = "no_consequence";

        properties.put(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE, vorCostConsequence);
        properties.put(LyseDatalistModel.PROP_CIVIL_VOR_SCHEDULE_CONSEQUENCE, vorScheduleConsequence);

        attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"),
                properties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        // The company saves the no_consequence edits and a third attachment before choosing
        // SIGN_VO.
        workflowService.updateTask(result.poolTask.getId(), properties, null, null);

        result = transition(companyUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, result.poolTask.getId(),
                LyseWorkflowModel.CivilApproveVorTaskOutcome.SIGN_VO.getValue(),
                LyseWorkflowModel.CivilVariationOrderStatus.VO.getValue(), null, null, companyUser,
                "lysewf:civilVorSignVariationOrderTask");
        Assert.assertNull(result.contractorTask);
        Assert.assertNull(result.companyTask);
        // SIGN_VO with status VO gives the company's lysewf:civilVorSignVariationOrderTask, the
        // same sign task that testVO starts with.
        Assert.assertNotNull(result.poolTask);

        properties = result.poolTask.getProperties();

        // check that cost & schedule consequences have propagated & the values are the same && for VO noncosts are also set 0
        Assert.assertEquals(vorCostConsequence, properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE));
        // As with SIGN_DVO, SIGN_VO is expected to leave costs of 0 and an empty schedule text on
        // the next task, and costs of 0 on the item.
        Assert.assertEquals((vorCostConsequenceNOK = 0L),
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK));
        Assert.assertEquals((vorCostConsequenceEUR = 0L),
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR));
        Assert.assertEquals(vorScheduleConsequence,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_SCHEDULE_CONSEQUENCE));
        Assert.assertEquals((vorConsequenceSchedule = ""),
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_CONSEQUENCE_SCHEDULE));

        properties = _nodeService.getProperties(vorNodeRef);
        Assert.assertEquals(vorCostConsequenceNOK,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK));
        Assert.assertEquals(vorCostConsequenceEUR,
                properties.get(LyseDatalistModel.PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR));

        // check that all attached documents have been locked.
        List<AssociationRef> attachments = _nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        Assert.assertNotNull(attachments);
        // After SIGN_VO every one of the three attachments must carry ASPECT_LOCKED.
        Assert.assertEquals(3, attachments.size());
        for (AssociationRef attachmentRef : attachments) {
            Assert.assertTrue(_nodeService.hasAspect(attachmentRef.getTargetRef(), LyseModel.ASPECT_LOCKED));
        }

        dlAttachments = lyseNodeUtils.getTargetNodes(vorNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        Assert.assertEquals(3, dlAttachments.size());
        Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        datalistId = _nodeService.getProperty(vorNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        Assert.assertNotNull(datalistId);
        attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        Assert.assertEquals("VO-VOR",
                _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

        addedAssociations = new HashMap<QName, List<NodeRef>>();
        addedAssociations.put(LyseWorkflowModel.ASSOC_CIVIL_SIGNED_DOCUMENT,
                Collections.singletonList(createDocument(
                        _siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));

        _authenticationComponent.setCurrentUser(companyUser);

        properties = result.poolTask.getProperties();

        attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"),
                properties, LyseWorkflowModel.ASSOC_ATTACHMENTS);

        // The revision is set to FIRST_REVISION on the sign task. After the transition the item is
        // checked to still hold FIRST_REVISION, and its signed-documents association must be
        // non-empty.
        properties.put(LyseDatalistModel.PROP_CIVIL_VOR_REVISION, FIRST_REVISION);
        workflowService.updateTask(result.poolTask.getId(), properties, addedAssociations, null);

        result = transition(companyUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, result.poolTask.getId(), null,
                LyseWorkflowModel.CivilVariationOrderStatus.VO.getValue(), null, null, contractorUser,
                "lysewf:civilVorContrasignVariationOrderTask");
        Assert.assertNull(result.companyTask);
        Assert.assertNull(result.contractorTask);
        Assert.assertNotNull(result.poolTask);

        // check that previous version attachments are still attached.
        dlAttachments = lyseNodeUtils.getTargetNodes(vorNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // 4 = the three earlier attachments plus this step's attachFile document.
        Assert.assertEquals(4, dlAttachments.size());
        Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        datalistId = _nodeService.getProperty(vorNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        Assert.assertNotNull(datalistId);
        attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        Assert.assertEquals("VO-VOR",
                _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));
        //Check that the new vo doc was attached to datalist item
        Assert.assertTrue(_nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_SIGNED_DOCUMENTS).size() > 0);
        // check that document revision is still what it was
        Assert.assertEquals(FIRST_REVISION, _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_REVISION));

        // ready to submit contrasign task
        _authenticationComponent.setCurrentUser(contractorUser);

        addedAssociations = new HashMap<QName, List<NodeRef>>();
        addedAssociations.put(LyseWorkflowModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENT,
                Collections.singletonList(createDocument(
                        _siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));

        properties = result.poolTask.getProperties();

        attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"),
                properties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        workflowService.updateTask(result.poolTask.getId(), properties, addedAssociations, null);

        // submit first approve task

        result = transition(contractorUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, result.poolTask.getId(),
                LyseWorkflowModel.CivilContrasignVariationOrderTaskOutcome.SUBMIT_TO_COMPANY.getValue(),
                LyseWorkflowModel.CivilVariationOrderStatus.VO_CONTRASIGNED.getValue(), null, null, companyUser,
                "lysewf:civilVorApproveContrasignedVariationOrderTask");
        Assert.assertNull(result.contractorTask);
        Assert.assertNull(result.companyTask);
        Assert.assertNotNull(result.poolTask);

        Assert.assertTrue(_nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENTS)
                .size() > 0);

        dlAttachments = lyseNodeUtils.getTargetNodes(vorNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // 5 after the contractor's contrasign step. The contrasigned document must now be on the
        // item as well.
        Assert.assertEquals(5, dlAttachments.size());
        Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        datalistId = _nodeService.getProperty(vorNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        Assert.assertNotNull(datalistId);
        attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        Assert.assertEquals("VO-VOR",
                _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

        // step 3. company rejects VO
        result = transition(companyUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, result.poolTask.getId(),
                LyseWorkflowModel.CivilApproveContrasignedVariationOrderTaskOutcome.RETURN_TO_CONTRACTOR.getValue(),
                LyseWorkflowModel.CivilVariationOrderStatus.VO_RETURNED.getValue(), null, null, contractorUser,
                "lysewf:civilVorContrasignVariationOrderTask");
        // RETURN_TO_CONTRACTOR with VO_RETURNED sends the item back to
        // lysewf:civilVorContrasignVariationOrderTask for the contractor.
        Assert.assertNull(result.companyTask);
        Assert.assertNull(result.contractorTask);
        Assert.assertNotNull(result.poolTask);

        // Contractor edit sign
        _authenticationComponent.setCurrentUser(contractorUser);

        // A second contrasigned document and a sixth attachment are added before the contractor
        // submits again. After approval the test still expects exactly one
        // ASSOC_CIVIL_CONTRASIGNED_DOCUMENTS target, and 6 attachments.
        addedAssociations = new HashMap<QName, List<NodeRef>>();
        addedAssociations.put(LyseWorkflowModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENT,
                Collections.singletonList(createDocument(
                        _siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));

        properties = result.poolTask.getProperties();

        attachment = attachFile(_siteService.getContainer(site.getShortName(), "documentLibrary"),
                properties, LyseWorkflowModel.ASSOC_ATTACHMENTS);
        workflowService.updateTask(result.poolTask.getId(), result.poolTask.getProperties(), addedAssociations, null);

        result = transition(contractorUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, result.poolTask.getId(),
                LyseWorkflowModel.CivilContrasignVariationOrderTaskOutcome.SUBMIT_TO_COMPANY.getValue(),
                LyseWorkflowModel.CivilVariationOrderStatus.VO_CONTRASIGNED.getValue(), null, null, companyUser,
                "lysewf:civilVorApproveContrasignedVariationOrderTask");
        Assert.assertNull(result.contractorTask);
        Assert.assertNull(result.companyTask);
        Assert.assertNotNull(result.poolTask);

        // step 4. company approves VO
        result = transition(companyUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, result.poolTask.getId(),
                LyseWorkflowModel.CivilApproveContrasignedVariationOrderTaskOutcome.APPROVE.getValue(),
                LyseWorkflowModel.CivilVariationOrderStatus.VO_CLOSED.getValue(), null, null, null, null);
        // APPROVE with VO_CLOSED ends with no task in any of the three result fields.
        Assert.assertNull(result.companyTask);
        Assert.assertNull(result.contractorTask);
        Assert.assertNull(result.poolTask);

        // check that contrasigned document has been frozen
        attachments = _nodeService.getTargetAssocs(vorNodeRef, LyseDatalistModel.ASSOC_CIVIL_CONTRASIGNED_DOCUMENTS);
        Assert.assertNotNull(attachments);
        Assert.assertEquals(1, attachments.size());

        // check that the contrasigned document is locked
        for (AssociationRef attachmentRef : attachments) {
            Assert.assertTrue(_nodeService.hasAspect(attachmentRef.getTargetRef(), LyseModel.ASPECT_LOCKED));
        }

        dlAttachments = lyseNodeUtils.getTargetNodes(vorNodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // 6 = the two entry attachments plus the attachFile documents from the approval, the
        // signing, the first contrasign and the second contrasign.
        Assert.assertEquals(6, dlAttachments.size());
        Assert.assertTrue("Attachments did not contain expected attachment", dlAttachments.contains(attachment));
        datalistId = _nodeService.getProperty(vorNodeRef, DatalistIDService.PROP_DATALISTITEM_ID);
        Assert.assertNotNull(datalistId);
        attachmentFolder = _nodeService.getPrimaryParent(attachment).getParentRef();
        Assert.assertEquals(datalistId.toString(), _nodeService.getProperty(attachmentFolder, ContentModel.PROP_NAME));
        attachmentFolderParent = _nodeService.getPrimaryParent(attachmentFolder).getParentRef();
        Assert.assertEquals("VO-VOR",
                _nodeService.getProperty(attachmentFolderParent, ContentModel.PROP_NAME));

        // end workflow
        assertProcessEnded(workflowId);
    }

    /**
     * Checks the lock on the contractor's attachment across a return. The attachment is locked
     * once the entry task is submitted and unlocked again after the company returns the VOR.
     * Before returning, the company changes the revision from FIRST_REVISION to SECOND_REVISION on
     * the approval task.
     */
    @Test
    public void testEnterVor_ApproveVor_returnToContractor() {
        // activate contractor view
        Assert.assertNotNull(contractorUser);
        _authenticationComponent.setCurrentUser(contractorUser);

        // step 0: contractor user creates datalist item VOR
        NodeRef vorNodeRef = createDatalistItem(LyseDatalistModel.CivilVariationOrderType.VARIATION_ORDER_REQUEST);
        Assert.assertNotNull(vorNodeRef);

        Assert.assertEquals(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_STATUS),
                LyseWorkflowModel.CivilVariationOrderStatus.VOR_DRAFT.getValue());

        // starting workflow
        startWorkflow(vorNodeRef);

        Assert.assertEquals(LyseWorkflowModel.CivilVariationOrderStatus.VOR_DRAFT.getValue(),
                _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_STATUS));

        String workflowId = (String) _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        Assert.assertNotNull(workflowId);
        Assert.assertNotNull(workflowService.getWorkflowById(workflowId));

        // workflow description
        Assert.assertTrue(((String) workflowService.getStartTask(workflowId).getProperties()
                .get(WorkflowModel.PROP_WORKFLOW_DESCRIPTION)).contains("VOR:"));

        // entry task and update properties

        List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorUser);
        Assert.assertNotNull(tasks);
        Assert.assertEquals(1, tasks.size());

        WorkflowTask task = tasks.get(0);
        Assert.assertEquals("lysewf:civilVorEntryTask", task.getName());

        Map<QName, List<NodeRef>> addedAssociations = new HashMap<QName, List<NodeRef>>();
        addedAssociations.put(LyseDatalistModel.ASSOC_ATTACHMENTS,
                Collections.singletonList(createDocument(
                        _siteService.getContainer(site.getShortName(), "documentLibrary"), "Test.doc")));

        // Only an attachment is saved on the entry task. No cost values are entered before
        // submission.
        task = workflowService.updateTask(task.getId(), task.getProperties(), addedAssociations, null);

        // submit entry task

        TransitionResult result = transition(contractorUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, task.getId(),
                LyseWorkflowModel.CivilEnterVorTaskOutcome.SUBMIT_TO_COMPANY.getValue(),
                LyseWorkflowModel.CivilVariationOrderStatus.VOR.getValue(), null, null, companyUser,
                "lysewf:civilVorApprovalTask");
        Assert.assertNull(result.contractorTask);
        Assert.assertNull(result.companyTask);
        Assert.assertNotNull(result.poolTask);

        // check that date has been populated
        Assert.assertNotNull(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_DATE));

        // check that attachment is locked for contractor uploaded file
        for (NodeRef vorDoc : addedAssociations.get(LyseDatalistModel.ASSOC_ATTACHMENTS)) {
            // The loop walks the same singleton list that was given to updateTask, so it checks
            // exactly the one document the contractor added.
            Assert.assertTrue(_nodeService.hasAspect(vorDoc, LyseModel.ASPECT_LOCKED));
        }

        // submit approve task with returnToContractor

        task = result.poolTask;
        _authenticationComponent.setCurrentUser(companyUser);

        Map<QName, Serializable> properties = task.getProperties();

        // The approval task must carry FIRST_REVISION taken from the item before the company sets
        // SECOND_REVISION and saves it.
        Assert.assertEquals(FIRST_REVISION, properties.get(LyseDatalistModel.PROP_CIVIL_VOR_REVISION));
        properties.put(LyseDatalistModel.PROP_CIVIL_VOR_REVISION, SECOND_REVISION);
        task = workflowService.updateTask(task.getId(), properties, null, null);

        result = transition(companyUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, task.getId(),
                LyseWorkflowModel.CivilApproveVorTaskOutcome.RETURN_TO_CONTRACTOR.getValue(),
                LyseWorkflowModel.CivilVariationOrderStatus.VOR_RETURNED.getValue(), null, null, contractorUser,
                "lysewf:civilVorEntryTask");
        // RETURN_TO_CONTRACTOR with VOR_RETURNED is expected to put a new lysewf:civilVorEntryTask
        // in the contractor's pool.
        Assert.assertNull(result.companyTask);
        Assert.assertNull(result.contractorTask);
        Assert.assertNotNull(result.poolTask);

        // check that attachment is unlocked for contractor uploaded file
        for (NodeRef vorDoc : addedAssociations.get(LyseDatalistModel.ASSOC_ATTACHMENTS)) {
            // After the return, the contractor's document must no longer carry ASPECT_LOCKED, the
            // reverse of the check after submission.
            Assert.assertFalse(_nodeService.hasAspect(vorDoc, LyseModel.ASPECT_LOCKED));
        }
    }

    /**
     * The contractor withdraws straight from the first entry task without saving anything to it.
     * WITHDRAW with VOR_WITHDRAWN passes no next user or task. All three result fields must be
     * null and the process must have ended.
     */
    @Test
    public void testEnterVor_saveDraft_withdraw() {
        // activate contractor user
        Assert.assertNotNull(contractorUser);
        _authenticationComponent.setCurrentUser(contractorUser);

        // step 0: contractor user creates datalist item VOR
        NodeRef vorNodeRef = createDatalistItem(LyseDatalistModel.CivilVariationOrderType.VARIATION_ORDER_REQUEST);
        Assert.assertNotNull(vorNodeRef);

        Assert.assertEquals(_nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_STATUS),
                LyseWorkflowModel.CivilVariationOrderStatus.VOR_DRAFT.getValue());

        // starting workflow
        startWorkflow(vorNodeRef);

        Assert.assertEquals(LyseWorkflowModel.CivilVariationOrderStatus.VOR_DRAFT.getValue(),
                _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_STATUS));

        String workflowId = (String) _nodeService.getProperty(vorNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        Assert.assertNotNull(workflowId);
        Assert.assertNotNull(workflowService.getWorkflowById(workflowId));

        // workflow description
        Assert.assertTrue(((String) workflowService.getStartTask(workflowId).getProperties()
                .get(WorkflowModel.PROP_WORKFLOW_DESCRIPTION)).contains("VOR:"));

        // entry task

        List<WorkflowTask> tasks = workflowService.getPooledTasks(contractorUser);
        Assert.assertNotNull(tasks);
        Assert.assertEquals(1, tasks.size());

        WorkflowTask task = tasks.get(0);
        Assert.assertEquals("lysewf:civilVorEntryTask", task.getName());

        // withdraw
        TransitionResult result = transition(contractorUser, companyUser, contractorUser, vorNodeRef,
                LyseDatalistModel.PROP_CIVIL_VOR_STATUS, task.getId(),
                LyseWorkflowModel.CivilEnterVorTaskOutcome.WITHDRAW.getValue(),
                LyseWorkflowModel.CivilVariationOrderStatus.VOR_WITHDRAWN.getValue(), null, null, null, null);
        Assert.assertNull(result.companyTask);
        Assert.assertNull(result.poolTask);
        Assert.assertNull(result.contractorTask);
        assertProcessEnded(workflowId);
    }

    /**
     * Uses the map returned by startWorkflow instead of the item's workflow id property. Its
     * "workflows" entry must parse as a JSON array holding exactly one object with a workflowId.
     * The test then tries to delete the item while that workflow runs. If deleteNode throws
     * AlfrescoRuntimeException, the message must say there are ongoing workflows for the item.
     */
    @Test
    public void testDeleteDatalistItem() throws JSONException {
        _authenticationComponent.setCurrentUser(companyUser);
        NodeRef datalistItemNodeRef = createDatalistItem(LyseDatalistModel.CivilVariationOrderType.VARIATION_ORDER);

        Map<String, Object> jsonResult = startWorkflow(datalistItemNodeRef);

        Assert.assertNotNull(jsonResult);
        Assert.assertNotNull(jsonResult.get("workflows"));

        // The entry is turned into text and parsed again, so the check does not depend on which
        // Java type startWorkflow stored under "workflows".
        JSONArray jsonWorkflows = new JSONArray(jsonResult.get("workflows").toString());
        Assert.assertEquals(1, jsonWorkflows.length());

        JSONObject jsonWorkflow = (JSONObject) jsonWorkflows.get(0);
        Assert.assertNotNull(jsonWorkflow);
        // JSONObject.getString throws JSONException when the key is missing or its value is not a
        // string, which is why the method declares JSONException.
        String workflowId = jsonWorkflow.getString("workflowId");
        Assert.assertNotNull("Workflow ID is empty", workflowId);

        try {
            deleteNode(datalistItemNodeRef);
        } catch (AlfrescoRuntimeException e) {
            Assert.assertTrue(e.getMessage().contains(
                    "Could not delete datalist item, there are ongoing workflow(s) for this item"));
        }
    }

}
