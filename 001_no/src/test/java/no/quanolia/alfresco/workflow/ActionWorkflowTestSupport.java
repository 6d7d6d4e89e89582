package no.quanolia.alfresco.workflow;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO8601DateFormat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Assert;
import org.springframework.context.ApplicationContext;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;

/**
 * Drives the action-list workflows on the host as its users do: a site of a preset set up by the
 * module (POST /lyse/project) whose role groups hold the users, an item created through the form API
 * in its data list, the start through the start-workflow web script and each task ended through
 * the task form by the user it is assigned or pooled to (createPresetSite, addItem,
 * startByWebScript, completeTask). createSite, createItem, start and endTask keep the direct path
 * through the services that the other workflow groups' tests use.
 */
public class ActionWorkflowTestSupport {

    /**
     * Namespace URIs for the three prefixes that q accepts.
     */
    public static final String LYSE = "http://ns.quanolia.no/model/1.0";
    public static final String LYSEDL = "http://ns.quanolia.no/model/datalist/1.0";
    public static final String LYSEWF = "http://ns.quanolia.no/model/workflow/1.0";
    private static final QName TYPE_DATA_LIST = QName.createQName("http://www.alfresco.org/model/datalist/1.0", "dataList");
    /**
     * These roles are given by site membership; any other role name in roleUsers is taken as a
     * site role group.
     */
    private static final List<String> SITE_ROLES = List.of("SiteManager", "SiteCollaborator", "SiteContributor", "SiteConsumer");

    protected final ApplicationContext context = HostTestSupport.context();
    protected final NodeService nodeService = (NodeService) context.getBean("NodeService");
    protected final WorkflowService workflowService = (WorkflowService) context.getBean("WorkflowService");
    protected final SiteService siteService = (SiteService) context.getBean("SiteService");
    protected final AuthorityService authorityService = (AuthorityService) context.getBean("AuthorityService");
    protected final PersonService personService = (PersonService) context.getBean("PersonService");
    protected final DictionaryService dictionaryService = (DictionaryService) context.getBean("DictionaryService");
    protected final NamespaceService namespaceService = (NamespaceService) context.getBean("NamespaceService");
    protected final LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) context.getBean("lyse.workflowService");
    /**
     * JUnit makes a new instance for every test method, so each test gets its own site name and,
     * through user(), its own user names.
     */
    protected final String site = HostTestSupport.unique("actions");

    /** "lyse:name", "lysedl:name" or "lysewf:name" as a QName. */
    public static QName q(String name) {
        // Any prefix other than lyse or lysedl maps to the workflow namespace. A name without a
        // colon fails on parts[1].
        String[] parts = name.split(":");
        String uri = parts[0].equals("lyse") ? LYSE : parts[0].equals("lysedl") ? LYSEDL : LYSEWF;
        return QName.createQName(uri, parts[1]);
    }

    public static Date tomorrow() {
        // 86 400 000 ms = 24 × 60 × 60 × 1000, so one day after now.
        return new Date(System.currentTimeMillis() + 86400000L);
    }

    /**
     * A new site of the preset, set up by the module; roleUsers pairs a site role or a site role
     * group (e.g. SiteCompanyRep) with a new user. A role group the preset does not create (one
     * added to older sites by a patch) is created and put into the site managers, as the patch does.
     */
    protected void createPresetSite(String preset, String... roleUsers) {
        HostTestSupport.createSite(ADMIN, site, site, preset, "PUBLIC");
        // roleUsers must have even length; an odd one fails on roleUsers[i + 1].
        for (int i = 0; i < roleUsers.length; i += 2) {
            String role = roleUsers[i];
            String user = roleUsers[i + 1];
            // A user who already exists is reused, so the same user can be paired with several
            // roles.
            if (!AuthenticationUtil.runAsSystem(() -> personService.personExists(user))) {
                HostTestSupport.createPerson(user, user, "Tester", user + "@example.com");
            }
            if (SITE_ROLES.contains(role)) {
                HostTestSupport.addSiteMember(site, user, role);
            } else {
                String group = siteService.getSiteRoleGroup(site, role);
                // This is checked before the member is added, because afterwards the group exists
                // either way. Only a group that was new is nested in the site managers.
                boolean exists = AuthenticationUtil.runAsSystem(() -> authorityService.authorityExists(group));
                // The group helper takes the short name, so the "GROUP_" prefix is cut off.
                HostTestSupport.addGroupMember(group.substring("GROUP_".length()), user);
                if (!exists) {
                    HostTestSupport.addGroupMember(siteService.getSiteRoleGroup(site, "SiteManager").substring("GROUP_".length()), group);
                }
            }
        }
    }

    protected String user(String name) {
        // The site name suffix keeps the users of different tests apart.
        return name + "-" + site;
    }

    protected NodeRef person(String user) {
        return AuthenticationUtil.runAsSystem(() -> personService.getPerson(user));
    }

    protected NodeRef group(String role) {
        return AuthenticationUtil.runAsSystem(() -> authorityService.getAuthorityNodeRef(siteService.getSiteRoleGroup(site, role)));
    }

    /** The site's data list of the item type: set up with the site, or added by the administrator. */
    protected String list(String type) {
        String path = "/lyse/api/sitedatalists/" + site;
        // There are at most two looks. If the first finds no made list of the type, the
        // administrator creates one and the second look must find it; otherwise an AssertionError
        // is thrown.
        for (int attempt = 0; attempt < 2; attempt++) {
            JSONArray items = HostTestSupport.get(ADMIN, path).expect(200).json().getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject list = items.getJSONObject(i);
                // An entry with a null nodeRef is a configured list not made yet, so it is passed
                // over.
                if (type.equals(list.optString("type")) && !list.isNull("nodeRef")) {
                    return list.getString("nodeRef");
                }
            }
            // The new list's name, title and description depend only on whether it is a feedback
            // list.
            String name = type.equals("lysedl:userFeedback") ? "Feedback Unosys" : "Actions";
            HostTestSupport.post(ADMIN, path, new JSONObject().put("type", type).put("name", name).put("title", name)
                    .put("description", name)).expect(200);
        }
        throw new AssertionError("No data list of " + type);
    }

    /** A data list item of the type created by the starter through the form API; NodeRef values are associations. */
    protected NodeRef addItem(String type, Object... values) {
        JSONObject data = new JSONObject().put("alf_destination", list(type)).put("prop_cm_name", "item");
        for (int i = 0; i < values.length; i += 2) {
            // Values come in field, value pairs, and "lyse:dueDate" becomes "lyse_dueDate". A
            // NodeRef is posted as "assoc_lyse_..._added", a Date as ISO 8601 text, and anything
            // else through toString.
            String field = ((String) values[i]).replace(':', '_');
            Object value = values[i + 1];
            if (value instanceof NodeRef) {
                data.put("assoc_" + field + "_added", value.toString());
            } else {
                data.put("prop_" + field, value instanceof Date ? ISO8601DateFormat.format((Date) value) : value.toString());
            }
        }
        // The starter must already exist and be able to create items in the list. persistedObject
        // holds the new node's reference.
        String item = HostTestSupport.formProcessor(user("starter"), "type", type, data).expect(200).json().getString("persistedObject");
        return new NodeRef(item);
    }

    /** POST /lyse/api/start-workflow as the user; answers the HTTP result. */
    protected HostTestSupport.Result startWorkflow(String user, NodeRef item) {
        // "default" is passed on as the firstUserTask value.
        JSONObject payload = new JSONObject().put("firstUserTask", "default")
                .put("nodes", new JSONArray().put(new JSONObject().put("nodeRef", item.toString())));
        return HostTestSupport.post(user, "/lyse/api/start-workflow", payload);
    }

    protected String startByWebScript(String user, NodeRef item) {
        JSONObject json = startWorkflow(user, item).expect(200).json();
        String workflowId = json.getJSONObject("data").getJSONArray("workflows").getJSONObject(0).getString("workflowId");
        // Starting must write the workflow's id to the item.
        Assert.assertEquals(workflowId, nodeService.getProperty(item, LyseDatalistModel.PROP_WORKFLOW_ID));
        return workflowId;
    }

    /** The user's only task (assigned or pooled), of the given type. */
    protected WorkflowTask onlyTask(String user, String taskType) {
        // Both task lists are read as the user, and exactly one task in all is required.
        List<WorkflowTask> tasks = AuthenticationUtil.runAs(() -> {
            List<WorkflowTask> found = new ArrayList<WorkflowTask>(workflowService.getAssignedTasks(user, WorkflowTaskState.IN_PROGRESS));
            found.addAll(workflowService.getPooledTasks(user));
            return found;
        }, user);
        Assert.assertEquals("tasks of " + user, 1, tasks.size());
        Assert.assertEquals(taskType, tasks.get(0).getName());
        return tasks.get(0);
    }

    /**
     * The user's only task ended through the task form: the outcome (null: none) in the task
     * type's outcome property, the fields (name, value pairs) and the default transition; returns
     * the item's status.
     */
    protected Serializable completeTask(String user, String taskType, String outcome, NodeRef item, String statusProperty,
            String... fields) {
        WorkflowTask task = onlyTask(user, taskType);
        // "Next" picks the default transition.
        JSONObject data = new JSONObject().put("prop_transitions", "Next");
        for (int i = 0; i < fields.length; i += 2) {
            data.put(fields[i], fields[i + 1]);
        }
        if (outcome != null) {
            // The outcome property's name is the default of the task type's outcome-property-name
            // property. It may be in full "{uri}name" form or a prefixed name; both become a
            // prefixed form field such as "prop_lysewf_reviewOutcome".
            String property = dictionaryService.getType(QName.resolveToQName(namespaceService, taskType)).getProperties()
                    .get(WorkflowModel.PROP_OUTCOME_PROPERTY_NAME).getDefaultValue();
            QName name = property.startsWith("{") ? QName.createQName(property) : QName.resolveToQName(namespaceService, property);
            data.put("prop_" + name.toPrefixString(namespaceService).replace(':', '_'), outcome);
        }
        HostTestSupport.formProcessor(user, "task", task.getId(), data).expect(200);
        // The status is read after the form has been processed.
        return nodeService.getProperty(item, q(statusProperty));
    }

    /**
     * The direct path the other workflow groups' tests use: a site made through the SiteService
     * without the module's project set-up (role groups are made here), an item made through the
     * NodeService, the start through lyse.workflowService and tasks ended through WorkflowService.
     * roleUsers pairs a site role or a site role group (e.g. SiteCompanyRep) with a new user.
     */
    protected void createSite(String... roleUsers) {
        // Everything runs as system, so no test user needs rights for the set-up.
        AuthenticationUtil.runAsSystem(() -> {
            // The preset is always "site-dashboard", and none of the module's project set-up runs.
            siteService.createSite("site-dashboard", site, site, "", SiteVisibility.PUBLIC, null);
            for (int i = 0; i < roleUsers.length; i += 2) {
                String role = roleUsers[i];
                String user = roleUsers[i + 1];
                if (!personService.personExists(user)) {
                    Map<QName, Serializable> person = new HashMap<QName, Serializable>();
                    person.put(ContentModel.PROP_USERNAME, user);
                    person.put(ContentModel.PROP_FIRSTNAME, user);
                    person.put(ContentModel.PROP_LASTNAME, "Tester");
                    person.put(ContentModel.PROP_EMAIL, user + "@example.com");
                    personService.createPerson(person);
                }
                if (SITE_ROLES.contains(role)) {
                    siteService.setMembership(site, user, role);
                } else {
                    String group = siteService.getSiteRoleGroup(site, role);
                    // A missing role group is made and joins the site as SiteCollaborator, not
                    // inside the managers' group as in createPresetSite.
                    if (!authorityService.authorityExists(group)) {
                        authorityService.createAuthority(AuthorityType.GROUP, group.substring("GROUP_".length()));
                        siteService.setMembership(site, group, "SiteCollaborator");
                    }
                    authorityService.addAuthority(group, user);
                }
            }
            return null;
        });
    }

    /** A data list item of the type (direct path); values that are NodeRefs become associations. */
    protected NodeRef createItem(String type, Object... values) {
        return AuthenticationUtil.runAsSystem(() -> {
            // The dataLists container is made on first use.
            NodeRef dataLists = siteService.getContainer(site, "dataLists");
            if (dataLists == null) {
                dataLists = siteService.createContainer(site, "dataLists", null, null);
            }
            Map<QName, Serializable> listProperties = new HashMap<QName, Serializable>();
            listProperties.put(ContentModel.PROP_NAME, "list");
            // Every call makes a new list, so each item sits in a list of its own.
            NodeRef list = nodeService.createNode(dataLists, ContentModel.ASSOC_CONTAINS, q("lyse:list"), TYPE_DATA_LIST,
                    listProperties).getChildRef();
            Map<QName, Serializable> properties = new HashMap<QName, Serializable>();
            properties.put(ContentModel.PROP_NAME, "item");
            Map<QName, NodeRef> associations = new HashMap<QName, NodeRef>();
            // Values come in name, value pairs, and names go through q, so they must carry one of
            // the three prefixes. A NodeRef becomes an association; anything else becomes a
            // property and must be Serializable.
            for (int i = 0; i < values.length; i += 2) {
                if (values[i + 1] instanceof NodeRef) {
                    associations.put(q((String) values[i]), (NodeRef) values[i + 1]);
                } else {
                    properties.put(q((String) values[i]), (Serializable) values[i + 1]);
                }
            }
            NodeRef item = nodeService.createNode(list, ContentModel.ASSOC_CONTAINS, q("lyse:item"), q(type), properties).getChildRef();
            // Associations are made once the item exists, because they need its node.
            for (Map.Entry<QName, NodeRef> association : associations.entrySet()) {
                nodeService.createAssociation(item, association.getValue(), association.getKey());
            }
            return item;
        });
    }

    /** The direct paths act as their user: that user must not stay authenticated for the next test. */
    @After
    public void clearAuthenticatedUser() {
        AuthenticationUtil.clearCurrentSecurityContext();
    }

    /** The start through lyse.workflowService as the user (direct path). */
    protected String start(String user, NodeRef item) {
        // The user stays authenticated on this thread until clearAuthenticatedUser runs after the
        // test.
        AuthenticationUtil.setFullyAuthenticatedUser(user);
        String workflowId = lyseWorkflowService.startWorkflow(item);
        Assert.assertEquals(workflowId, nodeService.getProperty(item, LyseDatalistModel.PROP_WORKFLOW_ID));
        return workflowId;
    }

    /** The user's only task ended through WorkflowService.endTask (direct path); returns the item's status. */
    protected Serializable endTask(String user, String taskType, String outcome, NodeRef item, String statusProperty) {
        AuthenticationUtil.setFullyAuthenticatedUser(user);
        List<WorkflowTask> tasks = new ArrayList<WorkflowTask>(workflowService.getAssignedTasks(user, WorkflowTaskState.IN_PROGRESS));
        tasks.addAll(workflowService.getPooledTasks(user));
        Assert.assertEquals("tasks of " + user, 1, tasks.size());
        Assert.assertEquals(taskType, tasks.get(0).getName());
        // The outcome is passed as the transition id; null takes the default transition.
        workflowService.endTask(tasks.get(0).getId(), outcome);
        return nodeService.getProperty(item, q(statusProperty));
    }

    protected void assertEnded(String workflowId, NodeRef item, String statusProperty, String status) {
        // An ended workflow is inactive, the item no longer holds its id, and the status has its
        // final value.
        Assert.assertFalse(AuthenticationUtil.runAsSystem(() -> workflowService.getWorkflowById(workflowId)).isActive());
        Assert.assertNull(nodeService.getProperty(item, LyseDatalistModel.PROP_WORKFLOW_ID));
        Assert.assertEquals(status, nodeService.getProperty(item, q(statusProperty)));
    }

    /**
     * The two-task shape on a site of the preset: the responsible user acts, the starter sends the
     * item back once, the responsible acts again and the starter closes it.
     */
    protected void runForActionForClosing(String preset, String itemType, String dueDate, String responsibleUser, String status,
            String taskPrefix, String... extra) {
        createPresetSite(preset, "SiteManager", user("starter"), "SiteCollaborator", user("responsible"));
        // Four slots hold the due date and the responsible user, followed by the extra name, value
        // pairs as given. The extra values are strings and so become properties.
        Object[] values = new Object[4 + extra.length];
        values[0] = dueDate;
        values[1] = tomorrow();
        values[2] = responsibleUser;
        // A NodeRef, so addItem posts the responsible user as an association.
        values[3] = person(user("responsible"));
        System.arraycopy(extra, 0, values, 4, extra.length);
        NodeRef item = addItem(itemType, values);
        String workflowId = startByWebScript(user("starter"), item);
        // Starting puts the item into "action".
        Assert.assertEquals("action", nodeService.getProperty(item, q(status)));
        String forAction = "lysewf:" + taskPrefix + "ForActionUserTask";
        String forClosing = "lysewf:" + taskPrefix + "ForClosingUserTask";
        // The responsible's done moves the item to for_closing, and the starter's for_action sends
        // it back once. A second done and then close leave it closed.
        Assert.assertEquals("for_closing", completeTask(user("responsible"), forAction, "done", item, status));
        Assert.assertEquals("action", completeTask(user("starter"), forClosing, "for_action", item, status));
        Assert.assertEquals("for_closing", completeTask(user("responsible"), forAction, "done", item, status));
        Assert.assertEquals("closed", completeTask(user("starter"), forClosing, "close", item, status));
        assertEnded(workflowId, item, status, "closed");
    }
}
