/*
 * Exercises the workflow web scripts on items of one contractor-project site built once in
 * createSite, where a responsible person who is a site collaborator is named on the items. The
 * action, start and properties helpers create an item, start a workflow on it through
 * start-workflow, and read its properties through the node API, all as admin. The tests cover the
 * task listing, deletion with its history bookkeeping, history after a cancellation, status and
 * approval setting with the write check, and the reset to draft when a workflow is deleted. The
 * last test reads the content model through the DictionaryService and calls no web script.
 */
package no.quanolia.alfresco.repo.webscripts.workflow;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.addSiteMember;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.delete;
import static no.quanolia.alfresco.repo.HostTestSupport.formProcessor;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.nodePath;
import static no.quanolia.alfresco.repo.HostTestSupport.post;
import static no.quanolia.alfresco.repo.HostTestSupport.put;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.alfresco.repo.dictionary.constraint.ListOfValuesConstraint;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.QName;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.webscripts.SiteListItems;

/**
 * The workflow web scripts not run by the workflow tests: workflow-tasks, workflow-history,
 * delete-workflow, set-status and set-approved, on generic actions, contracts and contractor's documents (a
 * workflow's history is read after it is cancelled; a deleted one has none).
 */
public class WorkflowWebScriptsTest {

    private static SiteListItems epc;
    private static String responsible;

    @BeforeClass
    public static void createSite() {
        epc = new SiteListItems("contractor-project");
        String user = unique("responsible");
        // The person's nodeRef is kept because items name the responsible user through an
        // association, which takes a node.
        responsible = createPerson(user, "Anna", "Berg", user + "@example.com").getString("nodeRef");
        addSiteMember(epc.site, user, "SiteCollaborator");
    }

    private static String action(String heading) {
        // Every action gets the same due date and the shared responsible user; only the heading
        // differs.
        return epc.item("lysedl:genericActionList", new JSONObject().put("prop_lyse_genericActionHeading", heading)
                .put("prop_lyse_genericActionDueDate", "2030-01-01T00:00:00.000Z").put("assoc_lyse_actionResponsibleUser_added", responsible));
    }

    private static String start(String item) {
        JSONArray nodes = new JSONArray().put(new JSONObject().put("nodeRef", item));
        // A single node is sent, so the first entry of data.workflows is that item's workflow.
        return post(ADMIN, "/lyse/api/start-workflow", new JSONObject().put("nodes", nodes)).expect(200).json()
                .getJSONObject("data").getJSONArray("workflows").getJSONObject(0).getString("workflowId");
    }

    private static JSONObject properties(String item) {
        return get(ADMIN, "/api/node/" + nodePath(item)).expect(200).json().getJSONObject("properties");
    }

    @Test
    public void aWorkflowsTasksThenItsDeletionAndHistory() {
        String first = action("Fix the fence");
        String second = action("Paint the wall");
        String firstWorkflow = start(first);
        String secondWorkflow = start(second);
        assertEquals(1, get(ADMIN, "/api/lyse/workflow/" + firstWorkflow + "/tasks").expect(200).json().getJSONArray("tasks").length());

        // delete-workflow with the item's nodeRef answers with an empty JSON object; its tasks
        // disappear and only that item's lysedl:workflowId is cleared, while the second item keeps
        // its own.
        assertEquals(0, delete(ADMIN, "/api/lyse/delete-workflow/" + firstWorkflow + "?nodeRef=" + first).expect(200).json().length());
        assertEquals(0, get(ADMIN, "/api/lyse/workflow/" + firstWorkflow + "/tasks").expect(200).json().getJSONArray("tasks").length());
        assertTrue(properties(first).isNull("lysedl:workflowId"));
        assertEquals(secondWorkflow, properties(second).getString("lysedl:workflowId"));
        // An id that names no workflow is answered with 500.
        delete(ADMIN, "/api/lyse/delete-workflow/activiti$0").expect(500);

        // The deleted workflow's id is moved into the item's lysedl:historicalWorkflowIds.
        assertEquals(firstWorkflow, properties(first).getJSONArray("lysedl:historicalWorkflowIds").getString(0));

        String history = "/api/lyse/workflow-history?nodeRef=" + second + "&property=lysedl:historicalWorkflowIds";
        // The second item's history is empty while its workflow is active; cancelling it through
        // WorkflowService as admin, not through a web script, makes it appear with the initiator's
        // display name and its first task's name.
        assertEquals(0, get(ADMIN, history).expect(200).json().getJSONArray("workflows").length());
        WorkflowService workflowService = context().getBean("WorkflowService", WorkflowService.class);
        AuthenticationUtil.runAs(() -> workflowService.cancelWorkflow(secondWorkflow), ADMIN);
        JSONArray workflows = get(ADMIN, history).expect(200).json().getJSONArray("workflows");
        assertEquals(1, workflows.length());
        assertEquals(secondWorkflow, workflows.getJSONObject(0).getString("workflowId"));
        assertEquals("Administrator", workflows.getJSONObject(0).getString("initiator"));
        assertEquals("lysewf:genericActionForActionUserTask", workflows.getJSONObject(0).getJSONArray("tasks").getJSONObject(0).getString("taskName"));
        get(ADMIN, history + "&state=SLEEPING").expect(500);
    }

    @Test
    public void theStatusOfItemsIsSetAndApprovedWithCommentsBecomesApproved() {
        String first = action("Close me");
        String second = action("Leave me");
        // set-status takes the node path and the value as statusValue; only the addressed item
        // changes, and the other may have no status at all or a different one.
        put(ADMIN, "/lyse/api/workflow/set-status/" + nodePath(first) + "?statusValue=closed", new JSONObject()).expect(200);
        assertEquals("closed", properties(first).getString("lyse:genericActionReviewStatus"));
        assertTrue(properties(second).isNull("lyse:genericActionReviewStatus") || !"closed".equals(properties(second).getString("lyse:genericActionReviewStatus")));

        String withComments = epc.item("lysedl:contractDataList", new JSONObject());
        String rejected = epc.item("lysedl:cdlDataList", new JSONObject().put("prop_cm_title", "doc two"));
        // Both data list items get a status through the form processor first; set-approved with
        // false turns approvedWithComments into approved and leaves rejected as it is.
        formProcessor(ADMIN, "node", withComments, new JSONObject().put("prop_lyse_cdlReviewStatus", "approvedWithComments")).expect(200);
        formProcessor(ADMIN, "node", rejected, new JSONObject().put("prop_lyse_cdlReviewStatus", "rejected")).expect(200);
        put(ADMIN, "/lyse/api/workflow/set-approved/" + nodePath(withComments) + "/false", new JSONObject()).expect(200);
        put(ADMIN, "/lyse/api/workflow/set-approved/" + nodePath(rejected) + "/false", new JSONObject()).expect(200);
        assertEquals("approved", properties(withComments).getString("lyse:cdlReviewStatus"));
        assertEquals("rejected", properties(rejected).getString("lyse:cdlReviewStatus"));
    }

    @Test
    public void theStatusIsNotSetForAUserWhoCannotWriteTheItem() {
        String item = action("Not yours");
        String consumer = unique("consumer");
        createPerson(consumer, "Bo", "Lid", consumer + "@example.com");
        addSiteMember(epc.site, consumer, "SiteConsumer");
        // A SiteConsumer may not write the item, so set-status answers 403 and the property stays
        // unset or different from closed.
        put(consumer, "/lyse/api/workflow/set-status/" + nodePath(item) + "?statusValue=closed", new JSONObject()).expect(403);
        assertTrue(properties(item).isNull("lyse:genericActionReviewStatus") || !"closed".equals(properties(item).getString("lyse:genericActionReviewStatus")));
    }

    @Test
    public void cancellingTheReviewOfADocumentOrAContractResetsItsStatusToDraft() {
        // Both a contractor's document and a contract get a revision and a responsible person;
        // starting the workflow sets companyReview and deleting it resets the status to draft.
        String document = epc.item("lysedl:cdlDataList", new JSONObject().put("prop_lyse_cdlRevisionNumber", "A")
                .put("prop_lyse_cdlDueDate", "2030-01-01T00:00:00.000Z").put("assoc_lysedl_cdlCompanyReviewResponsible_added", responsible));
        String contract = epc.item("lysedl:contractDataList", new JSONObject().put("prop_lyse_cdlRevisionNumber", "A")
                .put("assoc_lysedl_contractContractorReviewResponsible_added", responsible));
        for (String item : new String[] {document, contract}) {
            String workflow = start(item);
            assertEquals("companyReview", properties(item).getString("lyse:cdlReviewStatus"));
            delete(ADMIN, "/api/lyse/delete-workflow/" + workflow + "?nodeRef=" + item).expect(200);
            assertEquals("draft", properties(item).getString("lyse:cdlReviewStatus"));
        }
    }

    /** Each status property that a type names for delete-workflow's reset has a default among its allowed values. */
    @Test
    public void everyNamedStatusPropertyHasAnAllowedDefault() {
        DictionaryService dictionary = context().getBean("DictionaryService", DictionaryService.class);
        // Checks every type in the dictionary; types without the status-name property, or whose
        // property has no default, are skipped.
        for (QName type : dictionary.getAllTypes()) {
            PropertyDefinition name = dictionary.getType(type).getProperties().get(LyseDatalistModel.PROP_STATUS_PROPERTY_NAME);
            if (name != null && name.getDefaultValue() != null) {
                // The default is a prefixed property name, resolved as a QName to the status
                // property it names.
                PropertyDefinition status = dictionary.getProperty(QName.createQName(name.getDefaultValue()));
                // The status property's first constraint must be a list-of-values constraint for
                // the cast to hold, and its allowed values must include the property's own
                // default, which delete-workflow's reset relies on.
                assertTrue(type + ": " + status.getName(), ((ListOfValuesConstraint) status.getConstraints().get(0).getConstraint())
                        .getAllowedValues().contains(status.getDefaultValue()));
            }
        }
    }
}
