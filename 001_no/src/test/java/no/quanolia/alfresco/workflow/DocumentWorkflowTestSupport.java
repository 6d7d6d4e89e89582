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
        String user = HostTestSupport.unique(prefix);
        HostTestSupport.createPerson(user, user, "Tester", user + "@example.com");
        return user;
    }

    public static NodeRef personNode(String user) {
        return AuthenticationUtil.runAsSystem(() -> {
            org.alfresco.service.ServiceRegistry services = (org.alfresco.service.ServiceRegistry) HostTestSupport.context().getBean("ServiceRegistry");
            return services.getPersonService().getPerson(user);
        });
    }

    /** Adds the user to the site's role group (e.g. SiteContractorRep). */
    public static void addToRoleGroup(String site, String role, String authority) {
        String group = AuthenticationUtil.runAsSystem(() -> siteService().getSiteRoleGroup(site, role));
        HostTestSupport.addGroupMember(group.substring("GROUP_".length()), authority);
    }

    /**
     * Creates the site (preset) as admin with its document library and data lists containers, the
     * data list (title, item type) and the attachment folders documentLibrary/Attachments/&lt;folder&gt;
     * the code files into, where missing; answers the list.
     */
    public static NodeRef site(String site, String preset, String listTitle, QName itemType, String... attachmentFolders) {
        // Created without the module's project set-up (site behaviours off): the preset set-ups
        // import category views the module does not hold yet.
        return AuthenticationUtil.runAsSystem(() -> {
            NodeService nodeService = nodeService();
            org.alfresco.repo.policy.BehaviourFilter filter = (org.alfresco.repo.policy.BehaviourFilter) HostTestSupport.context().getBean("policyBehaviourFilter");
            filter.disableBehaviour(QName.createQName("http://www.alfresco.org/model/site/1.0", "site"));
            try {
                siteService().createSite(preset, site, site, "", org.alfresco.service.cmr.site.SiteVisibility.PUBLIC,
                        QName.createQName("http://www.alfresco.org/model/site/1.0", "site"));
            } finally {
                filter.enableBehaviour(QName.createQName("http://www.alfresco.org/model/site/1.0", "site"));
            }
            container(site, "links");
            // The base groups the role-group policies add members to.
            org.alfresco.service.cmr.security.AuthorityService authorityService =
                    (org.alfresco.service.cmr.security.AuthorityService) HostTestSupport.context().getBean("AuthorityService");
            for (String base : new String[] {"SiteContractorBase", "SiteCompanyBase"}) {
                String group = siteService().getSiteRoleGroup(site, base);
                if (!authorityService.authorityExists(group)) {
                    authorityService.createAuthority(org.alfresco.service.cmr.security.AuthorityType.GROUP, group.substring("GROUP_".length()));
                }
            }
            NodeRef lists = container(site, "dataLists");
            NodeRef list = nodeService.getChildByName(lists, ContentModel.ASSOC_CONTAINS, listTitle);
            if (list == null) {
                java.util.Map<QName, Serializable> properties = new java.util.HashMap<QName, Serializable>();
                properties.put(ContentModel.PROP_NAME, listTitle);
                properties.put(ContentModel.PROP_TITLE, listTitle);
                properties.put(QName.createQName("http://www.alfresco.org/model/datalist/1.0", "dataListItemType"),
                        itemType.toPrefixString(((org.alfresco.service.namespace.NamespaceService) HostTestSupport.context().getBean("NamespaceService"))));
                list = nodeService.createNode(lists, ContentModel.ASSOC_CONTAINS, QName.createQName(ContentModel.PROP_NAME.getNamespaceURI(), QName.createValidLocalName(listTitle)),
                        QName.createQName("http://www.alfresco.org/model/datalist/1.0", "dataList"), properties).getChildRef();
            }
            NodeRef attachments = folder(container(site, "documentLibrary"), "Attachments");
            for (String attachmentFolder : attachmentFolders) {
                folder(attachments, attachmentFolder);
            }
            return list;
        });
    }

    private static NodeRef container(String site, String id) {
        NodeRef container = siteService().getContainer(site, id);
        return container != null ? container : siteService().createContainer(site, id, ContentModel.TYPE_FOLDER, null);
    }

    private static NodeRef folder(NodeRef parent, String name) {
        NodeRef folder = nodeService().getChildByName(parent, ContentModel.ASSOC_CONTAINS, name);
        if (folder == null) {
            java.util.Map<QName, Serializable> properties = new java.util.HashMap<QName, Serializable>();
            properties.put(ContentModel.PROP_NAME, name);
            folder = nodeService().createNode(parent, ContentModel.ASSOC_CONTAINS, QName.createQName(ContentModel.PROP_NAME.getNamespaceURI(), QName.createValidLocalName(name)),
                    ContentModel.TYPE_FOLDER, properties).getChildRef();
        }
        return folder;
    }

    /** The site's data list with this title. */
    public static NodeRef dataList(String site, String title) {
        return AuthenticationUtil.runAsSystem(() -> {
            NodeRef container = siteService().getContainer(site, "dataLists");
            ProjectService projectService = (ProjectService) HostTestSupport.context().getBean("lyse.projectService");
            return projectService.getDataListByName(container, title);
        });
    }

    /** Creates an item of the type in the list through the form API as the user; answers its node. */
    public static NodeRef createItem(String user, String type, NodeRef list, JSONObject fields) {
        JSONObject data = new JSONObject(fields.toString()).put("alf_destination", list.toString());
        String persisted = HostTestSupport.formProcessor(user, "type", type, data).expect(200).json().getString("persistedObject");
        return new NodeRef(persisted);
    }

    /** Starts the item's workflow through the start-workflow web script as the user; answers the JSON. */
    public static HostTestSupport.Result startWorkflow(String user, NodeRef item, String firstUserTask) {
        JSONObject body = new JSONObject().put("nodes", new JSONArray().put(new JSONObject().put("nodeRef", item.toString())));
        if (firstUserTask != null) {
            body.put("firstUserTask", firstUserTask);
        }
        return HostTestSupport.post(user, "/lyse/api/start-workflow", body);
    }

    /** Saves the fields on the task and ends it with the transition through the form API as the user. */
    public static void completeTask(String user, WorkflowTask task, String transition, JSONObject fields) {
        JSONObject data = new JSONObject(fields == null ? "{}" : fields.toString()).put("prop_transitions", transition == null ? "Next" : transition);
        HostTestSupport.formProcessor(user, "task", task.getId(), data).expect(200);
    }

    /** The user's tasks in progress: assigned ones and those pooled to the user's groups. */
    public static List<WorkflowTask> tasks(String user) {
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
        return AuthenticationUtil.runAsSystem(() -> nodeService().getProperty(node, name));
    }

    /** A text file uploaded to the site's document library as the user. */
    public static NodeRef upload(String user, String site, String name) {
        return new NodeRef(HostTestSupport.upload(user, site, "documentLibrary", "", name, "content of " + name));
    }

    public static String name(NodeRef node) {
        return (String) property(node, ContentModel.PROP_NAME);
    }
}
