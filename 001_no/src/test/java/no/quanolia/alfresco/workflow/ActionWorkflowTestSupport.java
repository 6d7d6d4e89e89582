package no.quanolia.alfresco.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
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
import org.alfresco.service.namespace.QName;
import org.junit.Assert;
import org.springframework.context.ApplicationContext;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;

/**
 * Drives the action-list workflows on the host: a site whose role groups hold the users, a data
 * list item, the start through lyse.workflowService and each task ended by the user it is
 * assigned or pooled to.
 */
public class ActionWorkflowTestSupport {

    public static final String LYSE = "http://ns.quanolia.no/model/1.0";
    public static final String LYSEDL = "http://ns.quanolia.no/model/datalist/1.0";
    public static final String LYSEWF = "http://ns.quanolia.no/model/workflow/1.0";
    private static final QName TYPE_DATA_LIST = QName.createQName("http://www.alfresco.org/model/datalist/1.0", "dataList");
    private static final List<String> SITE_ROLES = List.of("SiteManager", "SiteCollaborator", "SiteContributor", "SiteConsumer");

    protected final ApplicationContext context = HostTestSupport.context();
    protected final NodeService nodeService = (NodeService) context.getBean("NodeService");
    protected final WorkflowService workflowService = (WorkflowService) context.getBean("WorkflowService");
    protected final LyseWorkflowService lyseWorkflowService = (LyseWorkflowService) context.getBean("lyse.workflowService");
    protected final SiteService siteService = (SiteService) context.getBean("SiteService");
    protected final AuthorityService authorityService = (AuthorityService) context.getBean("AuthorityService");
    protected final PersonService personService = (PersonService) context.getBean("PersonService");
    protected final String site = HostTestSupport.unique("actions");

    /** "lyse:name", "lysedl:name" or "lysewf:name" as a QName. */
    public static QName q(String name) {
        String[] parts = name.split(":");
        String uri = parts[0].equals("lyse") ? LYSE : parts[0].equals("lysedl") ? LYSEDL : LYSEWF;
        return QName.createQName(uri, parts[1]);
    }

    public static Date tomorrow() {
        return new Date(System.currentTimeMillis() + 86400000L);
    }

    /** A new site; roleUsers pairs a site role or a site role group (e.g. SiteCompanyRep) with a new user. */
    protected void createSite(String... roleUsers) {
        AuthenticationUtil.runAsSystem(() -> {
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

    protected String user(String name) {
        return name + "-" + site;
    }

    protected NodeRef person(String user) {
        return personService.getPerson(user);
    }

    protected NodeRef group(String role) {
        return authorityService.getAuthorityNodeRef(siteService.getSiteRoleGroup(site, role));
    }

    /** A data list item of the type; values that are NodeRefs become associations. */
    protected NodeRef createItem(String type, Object... values) {
        return AuthenticationUtil.runAsSystem(() -> {
            NodeRef dataLists = siteService.getContainer(site, "dataLists");
            if (dataLists == null) {
                dataLists = siteService.createContainer(site, "dataLists", null, null);
            }
            Map<QName, Serializable> listProperties = new HashMap<QName, Serializable>();
            listProperties.put(ContentModel.PROP_NAME, "list");
            NodeRef list = nodeService.createNode(dataLists, ContentModel.ASSOC_CONTAINS, q("lyse:list"), TYPE_DATA_LIST,
                    listProperties).getChildRef();
            Map<QName, Serializable> properties = new HashMap<QName, Serializable>();
            properties.put(ContentModel.PROP_NAME, "item");
            Map<QName, NodeRef> associations = new HashMap<QName, NodeRef>();
            for (int i = 0; i < values.length; i += 2) {
                if (values[i + 1] instanceof NodeRef) {
                    associations.put(q((String) values[i]), (NodeRef) values[i + 1]);
                } else {
                    properties.put(q((String) values[i]), (Serializable) values[i + 1]);
                }
            }
            NodeRef item = nodeService.createNode(list, ContentModel.ASSOC_CONTAINS, q("lyse:item"), q(type), properties).getChildRef();
            for (Map.Entry<QName, NodeRef> association : associations.entrySet()) {
                nodeService.createAssociation(item, association.getValue(), association.getKey());
            }
            return item;
        });
    }

    protected String start(String user, NodeRef item) {
        AuthenticationUtil.setFullyAuthenticatedUser(user);
        String workflowId = lyseWorkflowService.startWorkflow(item);
        Assert.assertEquals(workflowId, nodeService.getProperty(item, LyseDatalistModel.PROP_WORKFLOW_ID));
        return workflowId;
    }

    /** The user's only task (assigned or pooled), of the given type, ended with the outcome; returns the item's status. */
    protected Serializable endTask(String user, String taskType, String outcome, NodeRef item, String statusProperty) {
        AuthenticationUtil.setFullyAuthenticatedUser(user);
        List<WorkflowTask> tasks = new ArrayList<WorkflowTask>(workflowService.getAssignedTasks(user, WorkflowTaskState.IN_PROGRESS));
        tasks.addAll(workflowService.getPooledTasks(user));
        Assert.assertEquals("tasks of " + user, 1, tasks.size());
        Assert.assertEquals(taskType, tasks.get(0).getName());
        workflowService.endTask(tasks.get(0).getId(), outcome);
        return nodeService.getProperty(item, q(statusProperty));
    }

    protected void assertEnded(String workflowId, NodeRef item, String statusProperty, String status) {
        Assert.assertFalse(workflowService.getWorkflowById(workflowId).isActive());
        Assert.assertNull(nodeService.getProperty(item, LyseDatalistModel.PROP_WORKFLOW_ID));
        Assert.assertEquals(status, nodeService.getProperty(item, q(statusProperty)));
    }

    /**
     * The two-task shape: the responsible user acts, the starter sends the item back once, the
     * responsible acts again and the starter closes it.
     */
    protected void runForActionForClosing(String itemType, String dueDate, String responsibleUser, String status,
            String taskPrefix, String... extra) {
        createSite("SiteManager", user("starter"), "SiteCollaborator", user("responsible"));
        Object[] values = new Object[4 + extra.length];
        values[0] = dueDate;
        values[1] = tomorrow();
        values[2] = responsibleUser;
        values[3] = person(user("responsible"));
        System.arraycopy(extra, 0, values, 4, extra.length);
        NodeRef item = createItem(itemType, values);
        String workflowId = start(user("starter"), item);
        Assert.assertEquals("action", nodeService.getProperty(item, q(status)));
        String forAction = "lysewf:" + taskPrefix + "ForActionUserTask";
        String forClosing = "lysewf:" + taskPrefix + "ForClosingUserTask";
        Assert.assertEquals("for_closing", endTask(user("responsible"), forAction, "done", item, status));
        Assert.assertEquals("action", endTask(user("starter"), forClosing, "for_action", item, status));
        Assert.assertEquals("for_closing", endTask(user("responsible"), forAction, "done", item, status));
        Assert.assertEquals("closed", endTask(user("starter"), forClosing, "close", item, status));
        assertEnded(workflowId, item, status, "closed");
    }
}
