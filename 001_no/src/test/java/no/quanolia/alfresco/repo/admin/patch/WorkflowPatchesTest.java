/*
 * Exercises patches and hand-run maintenance beans that repair data on running workflows. A
 * class-level setup builds a project site with contractor and HSE sub-project sites, plus one
 * responsible person. Each test creates data-list items and starts their workflows through
 * lyse.workflowService. It then puts item or task properties into the state a patch mends, runs
 * the patch, and checks both the returned message and the task properties. Started workflow ids
 * collect in the per-test started list, and endWorkflows cancels them after each test. All
 * repository access goes through system or as, which wrap the work in its own read-write
 * transaction under a given user.
 */
package no.quanolia.alfresco.repo.admin.patch;

import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.applyFresh;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.createProjectSite;
import static no.quanolia.alfresco.repo.admin.patch.PatchTestSupport.link;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.admin.patch.impl.TaskMandatoryPropertyFix43139;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * Patches and maintenance operations that mend running workflows, applied to workflows started on real items
 * (through lyse.workflowService) or by the invitation service, then put in the state the patch fixes. Each test ends
 * the workflows it started, so that the next meets only its own.
 */
public class WorkflowPatchesTest {

    /**
     * Fixed once when the class loads, so every test in the class works in the same three sites.
     */
    private static final String PROJECT = HostTestSupport.unique("wproj");
    private static final String EPC = HostTestSupport.unique("wepc");
    private static final String HSE = HostTestSupport.unique("whse");

    private static ApplicationContext context;
    /**
     * Person node of the responsible user; item links each non-NCR item to it.
     */
    private static NodeRef responsible;

    /**
     * An instance field, and JUnit 4 creates a new test object for each test method, so the list
     * holds only the current test's workflow ids.
     */
    private final List<String> started = new ArrayList<String>();

    @BeforeClass
    public static void setUpSites() {
        context = HostTestSupport.context();
        // The tests assert exact counts in patch messages, so project sites left from earlier runs
        // are removed before the new ones are made.
        PatchTestSupport.removeProjectSites();
        NodeRef project = createProjectSite(PROJECT, "lyse-project");
        link(project, createProjectSite(EPC, "contractor-project"), LyseProjectModel.ASSOC_SUB_PROJECT);
        link(project, createProjectSite(HSE, "hse-site"), LyseProjectModel.ASSOC_SUB_PROJECT);
        String userName = HostTestSupport.unique("responsible");
        HostTestSupport.createPerson(userName, "Rita", "Ruud", userName + "@example.com");
        // Read as system inside a transaction, then kept in the static field for the whole class.
        responsible = system(() -> context.getBean("PersonService", PersonService.class).getPerson(userName));
    }

    @AfterClass
    public static void removeSites() {
        PatchTestSupport.removeProjectSites();
    }

    @After
    public void endWorkflows() {
        // Cancels only workflows that are still found and active; cancelWorkflow is not called for
        // ones that are missing or already ended.
        system(() -> {
            for (String id : started) {
                WorkflowInstance instance = workflowService().getWorkflowById(id);
                if (instance != null && instance.isActive()) {
                    workflowService().cancelWorkflow(id);
                }
            }
            return null;
        });
    }

    private static <T> T system(Callable<T> work) {
        return as(AuthenticationUtil.getSystemUserName(), work);
    }

    /**
     * The flags passed to doInTransaction mean read-write and requires-new, so each call commits
     * on its own before the next step reads what it wrote.
     */
    private static <T> T as(String user, Callable<T> work) {
        RetryingTransactionHelper helper = context.getBean("retryingTransactionHelper", RetryingTransactionHelper.class);
        return AuthenticationUtil.runAs(() -> helper.doInTransaction(() -> work.call(), false, true), user);
    }

    private static NodeService nodeService() {
        return context.getBean("NodeService", NodeService.class);
    }

    private static WorkflowService workflowService() {
        return context.getBean("WorkflowService", WorkflowService.class);
    }

    /**
     * Creates a dl:dataList in the site's dataLists container, named and titled by name, with the
     * item type stored in prefixed form; answers the new list node. The association name passes
     * through createValidLocalName, so headings with spaces are accepted.
     */
    private static NodeRef newList(String site, String name, QName itemType) {
        return system(() -> {
            NodeRef container = context.getBean("SiteService", SiteService.class).getContainer(site, "dataLists");
            Map<QName, Serializable> props = new HashMap<QName, Serializable>();
            props.put(ContentModel.PROP_NAME, name);
            props.put(ContentModel.PROP_TITLE, name);
            props.put(DataListModel.PROP_DATALIST_ITEM_TYPE,
                    itemType.toPrefixString(context.getBean("NamespaceService", NamespaceService.class)));
            return nodeService().createNode(container, ContentModel.ASSOC_CONTAINS,
                    QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(name)),
                    DataListModel.TYPE_DATALIST, props).getChildRef();
        });
    }

    /** An item of the type in the list, as admin, with a due date and a responsible user for the HSE kinds. */
    private static NodeRef item(NodeRef list, QName type, String heading) {
        NodeRef item = as(HostTestSupport.ADMIN, () -> {
            Map<QName, Serializable> props = new HashMap<QName, Serializable>();
            props.put(ContentModel.PROP_NAME, heading);
            props.put(LyseModel.PROP_HSE_HEADING, heading);
            props.put(LyseDatalistModel.PROP_NCR_HEADING, heading);
            // Due seven days ahead: 7 × 24 × 3600 × 1000 = 604,800,000 ms after now; the long
            // literal keeps the product from overflowing int.
            props.put(LyseModel.PROP_HSE_DUE_DATE, new Date(System.currentTimeMillis() + 7L * 24 * 3600 * 1000));
            NodeRef made = nodeService().createNode(list, ContentModel.ASSOC_CONTAINS,
                    QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName.createValidLocalName(heading)), type, props)
                    .getChildRef();
            // The test is "not an NCR list", so every other type, including the risk-measure type,
            // gets the responsible-user association.
            if (!LyseDatalistModel.TYPE_NCR_LIST.equals(type)) {
                nodeService().createAssociation(made, responsible, LyseModel.ASSOC_HSE_RESPONSIBLE_USER);
            }
            return made;
        });
        return item;
    }

    /**
     * The id is recorded for cleanup before the assertion, so the workflow is still cancelled if
     * the check fails. The assertion shows that starting the workflow writes its id onto the item.
     */
    private String start(NodeRef item) {
        LyseWorkflowService lyseWorkflowService = context.getBean("lyse.workflowService", LyseWorkflowService.class);
        String id = as(HostTestSupport.ADMIN, () -> lyseWorkflowService.startWorkflow(item));
        started.add(id);
        assertEquals(id, get(item, LyseDatalistModel.PROP_WORKFLOW_ID));
        return id;
    }

    /**
     * Only in-progress tasks are queried, as system. The assertFalse makes the test fail when none
     * are open, so callers can take get(0) without an empty list.
     */
    private static List<WorkflowTask> tasks(String workflowId) {
        WorkflowTaskQuery query = new WorkflowTaskQuery();
        query.setProcessId(workflowId);
        query.setTaskState(WorkflowTaskState.IN_PROGRESS);
        List<WorkflowTask> tasks = system(() -> workflowService().queryTasks(query, false));
        assertFalse("tasks of " + workflowId, tasks.isEmpty());
        return tasks;
    }

    /** Sets (or, with null, clears) the property on every open task of the workflow. */
    private static void setOnTasks(String workflowId, QName property, Serializable value) {
        for (WorkflowTask task : tasks(workflowId)) {
            system(() -> {
                // Copies all of the task's current properties and replaces one, so updateTask gets
                // the full map with only that key changed; a null value is put into the map as it
                // is.
                Map<QName, Serializable> props = new HashMap<QName, Serializable>(task.getProperties());
                props.put(property, value);
                return workflowService().updateTask(task.getId(), props, null, null);
            });
        }
    }

    private static Serializable get(NodeRef node, QName property) {
        return system(() -> nodeService().getProperty(node, property));
    }

    private static void set(NodeRef node, QName property, Serializable value) {
        system(() -> {
            nodeService().setProperty(node, property, value);
            return null;
        });
    }

    @Test
    public void actionWorkflowTasksGetTheirItemsId() {
        NodeRef list = newList(HSE, "Coordination actions", LyseDatalistModel.TYPE_HSE_ACTION_LIST);
        NodeRef fence = item(list, LyseDatalistModel.TYPE_HSE_ACTION_LIST, "Fence the pit");
        NodeRef signs = item(list, LyseDatalistModel.TYPE_HSE_ACTION_LIST, "Put up signs");
        // This third item never gets a workflow, and the patch message below still reports 2, so
        // items without a workflow are not counted.
        item(list, LyseDatalistModel.TYPE_HSE_ACTION_LIST, "Not started");
        String fenceFlow = start(fence);
        String signsFlow = start(signs);
        // The items got their ids after their workflows started.
        set(fence, LyseDatalistModel.PROP_DATALISTITEM_ID, 41);
        set(signs, LyseDatalistModel.PROP_DATALISTITEM_ID, 42);
        // Before the patch the task does not yet hold 41, which shows the id was set after the
        // start and has to come from the patch.
        assertNotEquals(41, tasks(fenceFlow).get(0).getProperties().get(LyseDatalistModel.PROP_DATALISTITEM_ID));
        // applyFresh answers the patch's result message, which is compared word for word.
        assertEquals("Copied the item id to the tasks of 2 action items.", applyFresh("patch.addIdToActionWorkflowsPatchV2"));
        for (WorkflowTask task : tasks(fenceFlow)) {
            assertEquals(41, task.getProperties().get(LyseDatalistModel.PROP_DATALISTITEM_ID));
        }
        for (WorkflowTask task : tasks(signsFlow)) {
            assertEquals(42, task.getProperties().get(LyseDatalistModel.PROP_DATALISTITEM_ID));
        }
    }

    @Test
    public void riskReducingMeasureWorkflowTasksGetTheirItemsId() {
        NodeRef list = newList(HSE, "Risk measures", LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES);
        NodeRef fall = item(list, LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES, "Fall from height");
        NodeRef noise = item(list, LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES, "Noise");
        String fallFlow = start(fall);
        String noiseFlow = start(noise);
        set(fall, LyseDatalistModel.PROP_DATALISTITEM_ID, 51);
        set(noise, LyseDatalistModel.PROP_DATALISTITEM_ID, 52);
        assertEquals("Copied the item id to the tasks of 2 risk reducing measure items.",
                applyFresh("patch.addIdToHseRRMWorkflowsPatch"));
        for (WorkflowTask task : tasks(fallFlow)) {
            assertEquals(51, task.getProperties().get(LyseDatalistModel.PROP_DATALISTITEM_ID));
        }
        for (WorkflowTask task : tasks(noiseFlow)) {
            assertEquals(52, task.getProperties().get(LyseDatalistModel.PROP_DATALISTITEM_ID));
        }
    }

    @Test
    public void runningTasksGetTheirItemsDescription() {
        NodeRef list = newList(EPC, "Non-conformances", LyseDatalistModel.TYPE_NCR_LIST);
        NodeRef weld = item(list, LyseDatalistModel.TYPE_NCR_LIST, "Weld cracks");
        NodeRef paint = item(list, LyseDatalistModel.TYPE_NCR_LIST, "Paint flaking");
        String weldFlow = start(weld);
        String paintFlow = start(paint);
        setOnTasks(weldFlow, WorkflowModel.PROP_DESCRIPTION, "Old text");
        setOnTasks(paintFlow, WorkflowModel.PROP_DESCRIPTION, "Old text");
        // open counts in-progress tasks, while all counts every task of both workflows in any
        // state. The patch message has to report all: with one open task each and none finished,
        // it reads "Changed the description of 2 tasks."
        int open = tasks(weldFlow).size() + tasks(paintFlow).size();
        int all = system(() -> {
            int count = 0;
            for (String id : new String[] {weldFlow, paintFlow}) {
                WorkflowTaskQuery query = new WorkflowTaskQuery();
                query.setProcessId(id);
                count += workflowService().queryTasks(query, false).size();
            }
            return count;
        });
        // Holds because in-progress tasks are a subset of all tasks of the same workflows.
        assertTrue(all >= open);
        assertEquals("Changed the description of " + all + " tasks.", applyFresh("patch.changeBpmDescriptionForRunningWorkflows"));
        LyseWorkflowService lyseWorkflowService = context.getBean("lyse.workflowService", LyseWorkflowService.class);
        // The expected text comes from the service's own getWorkflowDescription for the item and
        // has to contain the item's heading.
        String weldText = system(() -> lyseWorkflowService.getWorkflowDescription(weld));
        assertTrue(weldText, weldText.contains("Weld cracks"));
        for (WorkflowTask task : tasks(weldFlow)) {
            assertEquals(weldText, task.getProperties().get(WorkflowModel.PROP_DESCRIPTION));
        }
        String paintText = system(() -> lyseWorkflowService.getWorkflowDescription(paint));
        for (WorkflowTask task : tasks(paintFlow)) {
            assertEquals(paintText, task.getProperties().get(WorkflowModel.PROP_DESCRIPTION));
        }
    }

    /** A plain bean run by hand: run(batchSize) sets the missing status property name and brings it to the tasks. */
    @Test
    public void taskMandatoryPropertyFixSetsTheStatusPropertyAndTheTaskStatus() {
        NodeRef list = newList(EPC, "Old non-conformances", LyseDatalistModel.TYPE_NCR_LIST);
        NodeRef bolt = item(list, LyseDatalistModel.TYPE_NCR_LIST, "Loose bolt");
        NodeRef rust = item(list, LyseDatalistModel.TYPE_NCR_LIST, "Rust");
        String boltFlow = start(bolt);
        // Both items lose their status property name, including rust, which has no workflow. The
        // fix reports 2, so it counts items rather than workflows.
        for (NodeRef item : new NodeRef[] {bolt, rust}) {
            set(item, LyseDatalistModel.PROP_STATUS_PROPERTY_NAME, null);
        }
        set(bolt, LyseDatalistModel.PROP_NCR_STATUS, "Closed");
        set(rust, LyseDatalistModel.PROP_NCR_STATUS, "Open");
        TaskMandatoryPropertyFix43139 fix = context.getBean("lyse.taskMandatoryPropertyFix43139", TaskMandatoryPropertyFix43139.class);
        // A batch size of 10 covers both broken items in one call.
        assertEquals(2, (int) as(HostTestSupport.ADMIN, () -> fix.run(10)));
        for (NodeRef item : new NodeRef[] {bolt, rust}) {
            assertEquals(LyseDatalistModel.PROP_NCR_STATUS, get(item, LyseDatalistModel.PROP_STATUS_PROPERTY_NAME));
        }
        for (WorkflowTask task : tasks(boltFlow)) {
            assertEquals("Closed", task.getProperties().get(LyseDatalistModel.PROP_NCR_STATUS));
        }
        // A second run finds nothing left to mend and answers 0.
        assertEquals(0, (int) as(HostTestSupport.ADMIN, () -> fix.run(10)));
    }

    /** The script patch service is a plain bean for maintenance by hand (as admin): its workflow operation. */
    @Test
    public void scriptPatchServiceAddsTheSiteToWorkflowTasks() {
        NodeRef list = newList(EPC, "Site NCRs", LyseDatalistModel.TYPE_NCR_LIST);
        NodeRef leak = item(list, LyseDatalistModel.TYPE_NCR_LIST, "Leak");
        NodeRef dent = item(list, LyseDatalistModel.TYPE_NCR_LIST, "Dent");
        String leakFlow = start(leak);
        String dentFlow = start(dent);
        // Only the leak workflow's tasks lose their site. The expected message is built from task
        // counts: leak's open tasks as added, dent's open tasks as skipped, and no failures.
        setOnTasks(leakFlow, LyseWorkflowModel.SITE, null);
        int missing = tasks(leakFlow).size();
        int present = tasks(dentFlow).size();
        assertNull(tasks(leakFlow).get(0).getProperties().get(LyseWorkflowModel.SITE));
        ScriptPatchServiceImpl service = context.getBean("lyse.scriptPatchService", ScriptPatchServiceImpl.class);
        assertEquals("Successfully added site to " + missing + " workflows. Failed: 0 and skipped: " + present,
                as(HostTestSupport.ADMIN, () -> service.addSiteShortnameToWorkflows()));
        for (WorkflowTask task : tasks(leakFlow)) {
            // The restored value is the short name of the contractor site that the list was
            // created in.
            assertEquals(EPC, task.getProperties().get(LyseWorkflowModel.SITE));
        }
    }
}
