package no.quanolia.alfresco.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.alfresco.service.namespace.QName;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared steps of the document-review workflow tests: users, a site with its role groups, items
 * created and tasks completed through the form API, workflows started through the start-workflow
 * web script, and reads of the result through the host's services.
 */
public final class DocumentWorkflowTestSupport {

    private DocumentWorkflowTestSupport() {
    }

    /**
     * Each service is looked up from the host's application context on every call; nothing is
     * cached here.
     */
    public static NodeService nodeService() {
        return (NodeService) HostTestSupport.context().getBean("NodeService");
    }

    public static WorkflowService workflowService() {
        return (WorkflowService) HostTestSupport.context().getBean("WorkflowService");
    }

    public static SiteService siteService() {
        return (SiteService) HostTestSupport.context().getBean("SiteService");
    }

    /** Creates a person named user (first name = user, last name "Tester"); answers the user name. */
    public static String person(String prefix) {
        // The generated name is also the first name and the local part of the e-mail address.
        String user = HostTestSupport.unique(prefix);
        HostTestSupport.createPerson(user, user, "Tester", user + "@example.com");
        return user;
    }

    public static NodeRef personNode(String user) {
        // Runs as system so the person lookup does not depend on who is currently authenticated.
        return AuthenticationUtil.runAsSystem(() -> {
            org.alfresco.service.ServiceRegistry services = (org.alfresco.service.ServiceRegistry) HostTestSupport.context().getBean("ServiceRegistry");
            return services.getPersonService().getPerson(user);
        });
    }

    /** Adds the user to the site's role group (e.g. SiteContractorRep). */
    public static void addToRoleGroup(String site, String role, String authority) {
        // getSiteRoleGroup answers the full authority name with the "GROUP_" prefix, while
        // addGroupMember takes the short name. An unknown site or role gives null here and fails
        // on the substring.
        String group = AuthenticationUtil.runAsSystem(() -> siteService().getSiteRoleGroup(site, role));
        HostTestSupport.addGroupMember(group.substring("GROUP_".length()), authority);
    }

    /**
     * Creates the site (preset) through POST /lyse/project as admin, which runs the module's project
     * set-up (data lists, categories, role groups); answers the site's data list of the item type
     * (e.g. lysedl:cdlDataList), added through the site data lists web script as the administrator
     * when the preset offers it without making it. The attachment folders documentLibrary/Attachments/&lt;folder&gt; the
     * code files into are made where the set-up has not made them.
     */
    public static NodeRef site(String site, String preset, String itemType, String... attachmentFolders) {
        // The site is always made by the administrator and is public, whoever later works in it.
        HostTestSupport.createSite(HostTestSupport.ADMIN, site, site, preset, "PUBLIC");
        return list(site, itemType, attachmentFolders);
    }

    /**
     * As {@link #site}, for a site that is a sub-project of a new project site (lyse-project) which
     * also has a new interface site as its interface project, as the project administrators link them.
     */
    public static NodeRef subProjectSite(String site, String preset, String itemType, String... attachmentFolders) {
        // Derived names: site "x" gets project "x-project" and interface site "x-interface".
        String project = site + "-project";
        String interfaceSite = site + "-interface";
        // All three sites must exist before the associations below link them, so the creation
        // order matters.
        HostTestSupport.createSite(HostTestSupport.ADMIN, project, project, "lyse-project", "PUBLIC");
        HostTestSupport.createSite(HostTestSupport.ADMIN, interfaceSite, interfaceSite, "interface-site", "PUBLIC");
        HostTestSupport.createSite(HostTestSupport.ADMIN, site, site, preset, "PUBLIC");
        // The links are made as system, so they do not depend on the administrator's permissions
        // on the new sites.
        AuthenticationUtil.runAsSystem(() -> {
            NodeRef projectNode = siteService().getSite(project).getNodeRef();
            nodeService().createAssociation(projectNode, siteService().getSite(site).getNodeRef(),
                    no.quanolia.alfresco.repo.model.LyseProjectModel.ASSOC_SUB_PROJECT);
            nodeService().createAssociation(projectNode, siteService().getSite(interfaceSite).getNodeRef(),
                    no.quanolia.alfresco.repo.model.LyseProjectModel.ASSOC_INTERFACE_PROJECT);
            return null;
        });
        return list(site, itemType, attachmentFolders);
    }

    private static NodeRef list(String site, String itemType, String... attachmentFolders) {
        String path = "/lyse/api/sitedatalists/" + site;
        NodeRef list = null;
        // At most two reads. The first adds any list of the type that is offered without a node;
        // the second picks up the node it made. The loop stops as soon as a list has a node.
        for (int attempt = 0; attempt < 2 && list == null; attempt++) {
            JSONArray lists = HostTestSupport.get(HostTestSupport.ADMIN, path).expect(200).json().getJSONArray("items");
            for (int i = 0; i < lists.length(); i++) {
                JSONObject item = lists.getJSONObject(i);
                // An offered-but-unmade list has a null nodeRef. If several made lists match, the
                // last one wins.
                if (itemType.equals(item.optString("type")) && !item.isNull("nodeRef")) {
                    list = new NodeRef(item.getString("nodeRef"));
                } else if (itemType.equals(item.optString("type")) && attempt == 0) {
                    // A list the preset offers but does not make: added by the administrator.
                    HostTestSupport.post(HostTestSupport.ADMIN, path, new JSONObject().put("type", itemType)
                            .put("name", item.getString("name")).put("title", item.getString("title"))
                            .put("description", item.optString("description"))).expect(200);
                }
            }
        }
        // Still null after the second read means the preset neither has nor offers the type.
        if (list == null) {
            throw new AssertionError("Site " + site + " has no data list of " + itemType);
        }
        // "Attachments" is made even when no attachment folders are named.
        AuthenticationUtil.runAsSystem(() -> {
            NodeRef attachments = folder(siteService().getContainer(site, "documentLibrary"), "Attachments");
            for (String attachmentFolder : attachmentFolders) {
                folder(attachments, attachmentFolder);
            }
            return null;
        });
        return list;
    }

    private static NodeRef folder(NodeRef parent, String name) {
        // Reuses an existing child of that name, so repeated calls make no duplicates.
        NodeRef folder = nodeService().getChildByName(parent, ContentModel.ASSOC_CONTAINS, name);
        if (folder == null) {
            java.util.Map<QName, Serializable> properties = new java.util.HashMap<QName, Serializable>();
            properties.put(ContentModel.PROP_NAME, name);
            // The child association name uses the cm namespace and a valid local name built from
            // the folder name.
            folder = nodeService().createNode(parent, ContentModel.ASSOC_CONTAINS, QName.createQName(ContentModel.PROP_NAME.getNamespaceURI(), QName.createValidLocalName(name)),
                    ContentModel.TYPE_FOLDER, properties).getChildRef();
        }
        return folder;
    }

    /** The site's role group (e.g. SiteContractorRep) as an authority node. */
    public static NodeRef roleGroup(String site, String role) {
        return AuthenticationUtil.runAsSystem(() -> ((org.alfresco.service.cmr.security.AuthorityService) HostTestSupport.context()
                .getBean("AuthorityService")).getAuthorityNodeRef(siteService().getSiteRoleGroup(site, role)));
    }

    /** The site's data list with this title. */
    public static NodeRef dataList(String site, String title) {
        return AuthenticationUtil.runAsSystem(() -> {
            NodeRef container = siteService().getContainer(site, "dataLists");
            ProjectService projectService = (ProjectService) HostTestSupport.context().getBean("lyse.projectService");
            // The match is by title within the site's dataLists container, read as system.
            return projectService.getDataListByName(container, title);
        });
    }

    /** Creates an item of the type in the list through the form API as the user; answers its node. */
    public static NodeRef createItem(String user, String type, NodeRef list, JSONObject fields) {
        // Copied through its string form, so the caller's fields object is not changed.
        // alf_destination names the list that becomes the parent.
        JSONObject data = new JSONObject(fields.toString()).put("alf_destination", list.toString());
        // The form API answers the new node's reference as the string persistedObject.
        String persisted = HostTestSupport.formProcessor(user, "type", type, data).expect(200).json().getString("persistedObject");
        return new NodeRef(persisted);
    }

    /** Starts the item's workflow through the start-workflow web script as the user; answers the JSON. */
    public static HostTestSupport.Result startWorkflow(String user, NodeRef item, String firstUserTask) {
        // Body shape: {"nodes":[{"nodeRef":"<item>"}]}. firstUserTask is sent only when given.
        JSONObject body = new JSONObject().put("nodes", new JSONArray().put(new JSONObject().put("nodeRef", item.toString())));
        if (firstUserTask != null) {
            body.put("firstUserTask", firstUserTask);
        }
        return HostTestSupport.post(user, "/lyse/api/start-workflow", body);
    }

    /**
     * Saves the fields on the task and ends it through the form API as the user, as the task form
     * does: the outcome (null: none) in the task type's outcome field and prop_transitions "Next".
     */
    public static void completeTask(String user, WorkflowTask task, String outcome, JSONObject fields) {
        // Completion goes through the form API as the user, not through the workflow service.
        HostTestSupport.formProcessor(user, "task", task.getId(), taskForm(task, outcome, fields)).expect(200);
    }

    /** The task form's data: the fields, the outcome in the outcome field and prop_transitions "Next". */
    public static JSONObject taskForm(WorkflowTask task, String outcome, JSONObject fields) {
        // Null fields count as none. The copy leaves the caller's object unchanged.
        JSONObject data = new JSONObject(fields == null ? "{}" : fields.toString()).put("prop_transitions", "Next");
        if (outcome != null) {
            org.alfresco.service.namespace.NamespaceService namespaces = (org.alfresco.service.namespace.NamespaceService) HostTestSupport.context().getBean("NamespaceService");
            // The outcome field's name is the task type's default for bpm:outcomePropertyName. A
            // task type without it fails here with a NullPointerException.
            String property = task.getDefinition().getMetadata().getProperties().get(QName.createQName("http://www.alfresco.org/model/bpm/1.0", "outcomePropertyName")).getDefaultValue();
            // The name may be in full "{uri}local" form or in prefix form. Either way,
            // "lysewf:reviewOutcome" becomes the field "prop_lysewf_reviewOutcome".
            QName name = property.startsWith("{") ? QName.createQName(property) : QName.resolveToQName(namespaces, property);
            data.put("prop_" + name.toPrefixString(namespaces).replace(':', '_'), outcome);
        }
        return data;
    }

    /** The user's tasks in progress: assigned ones and those pooled to the user's groups. */
    public static List<WorkflowTask> tasks(String user) {
        // Runs as the user so both task queries see that user's assignments and group pools.
        return AuthenticationUtil.runAs(() -> {
            List<WorkflowTask> tasks = new ArrayList<WorkflowTask>(workflowService().getAssignedTasks(user, WorkflowTaskState.IN_PROGRESS));
            tasks.addAll(workflowService().getPooledTasks(user));
            return tasks;
        }, user);
    }

    /** The user's one task in progress of the type (e.g. lysewf:cdlCompanyReviewUserTask); fails if not exactly one. */
    public static WorkflowTask task(String user, String type) {
        List<WorkflowTask> found = new ArrayList<WorkflowTask>();
        for (WorkflowTask task : tasks(user)) {
            if (type.equals(task.getName())) {
                found.add(task);
            }
        }
        // The message reads the tasks again to list every task the user has.
        if (found.size() != 1) {
            throw new AssertionError(user + " has " + found.size() + " tasks " + type + " (all: " + names(tasks(user)) + ")");
        }
        return found.get(0);
    }

    public static List<String> names(List<WorkflowTask> tasks) {
        List<String> names = new ArrayList<String>();
        for (WorkflowTask task : tasks) {
            names.add(task.getName());
        }
        return names;
    }

    public static Serializable property(NodeRef node, QName name) {
        // Read as system, so the value does not depend on the test user's access to the node.
        return AuthenticationUtil.runAsSystem(() -> nodeService().getProperty(node, name));
    }

    /** A text file uploaded to the site's document library as the user. */
    public static NodeRef upload(String user, String site, String name) {
        // Uploaded to the library's root (empty path), with the text "content of <name>".
        return new NodeRef(HostTestSupport.upload(user, site, "documentLibrary", "", name, "content of " + name));
    }

    public static String name(NodeRef node) {
        return (String) property(node, ContentModel.PROP_NAME);
    }
}
