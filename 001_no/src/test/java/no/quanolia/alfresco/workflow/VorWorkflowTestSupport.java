package no.quanolia.alfresco.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskState;
import org.alfresco.service.namespace.QName;
import org.junit.Assert;

/**
 * Drives the variation order, milestone and measured quantity workflows on a site made as the punch
 * list tests make it: the user's one task of a
 * type is updated with task values and files, then ended with an outcome.
 */
public class VorWorkflowTestSupport extends PunchWorkflowTestSupport {

    /** A new document in the site's document library. */
    protected NodeRef createDocument(String name) {
        // Runs as system. The document library is made when the site has none.
        return AuthenticationUtil.runAsSystem(() -> {
            NodeRef library = siteService.getContainer(site, "documentLibrary");
            if (library == null) {
                library = siteService.createContainer(site, "documentLibrary", null, null);
            }
            Map<QName, Serializable> properties = new HashMap<QName, Serializable>();
            properties.put(ContentModel.PROP_NAME, name);
            // The association name is the valid local form of the name in the lyse namespace.
            return nodeService.createNode(library, ContentModel.ASSOC_CONTAINS, q("lyse:" + QName.createValidLocalName(name)),
                    ContentModel.TYPE_CONTENT, properties).getChildRef();
        });
    }

    /** The folder at the path (names split by "/") under the site's document library, made if missing. */
    protected NodeRef folder(String path) {
        // "a/b" gives documentLibrary/a/b. Existing folders on the path are reused and missing
        // ones are made.
        return AuthenticationUtil.runAsSystem(() -> {
            NodeRef folder = siteService.getContainer(site, "documentLibrary");
            if (folder == null) {
                folder = siteService.createContainer(site, "documentLibrary", null, null);
            }
            for (String name : path.split("/")) {
                NodeRef child = nodeService.getChildByName(folder, ContentModel.ASSOC_CONTAINS, name);
                if (child == null) {
                    Map<QName, Serializable> properties = new HashMap<QName, Serializable>();
                    properties.put(ContentModel.PROP_NAME, name);
                    child = nodeService.createNode(folder, ContentModel.ASSOC_CONTAINS, q("lyse:" + QName.createValidLocalName(name)),
                            ContentModel.TYPE_FOLDER, properties).getChildRef();
                }
                folder = child;
            }
            return folder;
        });
    }

    /** The user's only task (assigned or pooled), which must be of the type. */
    protected WorkflowTask task(String user, String taskType) {
        // The user stays the thread's authenticated user after this returns, so the later task
        // calls in endTask run as that user.
        AuthenticationUtil.setFullyAuthenticatedUser(user);
        List<WorkflowTask> tasks = new ArrayList<WorkflowTask>(workflowService.getAssignedTasks(user, WorkflowTaskState.IN_PROGRESS));
        tasks.addAll(workflowService.getPooledTasks(user));
        // The user must have exactly one task in progress of any type, not just one of this type.
        Assert.assertEquals("tasks of " + user, 1, tasks.size());
        Assert.assertEquals(taskType, tasks.get(0).getName());
        return tasks.get(0);
    }

    /**
     * The user's only task, of the type, given the values ("lysewf:name", value, ...; a NodeRef
     * value sets an association) and ended with the outcome; returns the item's status.
     */
    protected Serializable endTask(String user, String taskType, String outcome, NodeRef item, String statusProperty,
            Object... values) {
        WorkflowTask task = task(user, taskType);
        // The task is updated only when values are given. values alternate between name and value.
        if (values.length > 0) {
            Map<QName, Serializable> properties = new HashMap<QName, Serializable>();
            for (int i = 0; i < values.length; i += 2) {
                properties.put(q((String) values[i]), (Serializable) values[i + 1]);
            }
            workflowService.updateTask(task.getId(), properties, null, null);
        }
        // The outcome is passed as the transition to end the task with.
        workflowService.endTask(task.getId(), outcome);
        // The status is read after the task has ended, still as the task's user.
        return nodeService.getProperty(item, q(statusProperty));
    }
}
