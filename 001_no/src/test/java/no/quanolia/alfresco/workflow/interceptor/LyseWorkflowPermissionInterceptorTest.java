/*
 * Checks that only a task's assignee may update it. The test builds a site with a starter and a
 * responsible user, adds an action item naming the responsible and starts its workflow. It then
 * tries the same comment update twice: first as the starter, which must throw
 * AccessDeniedException, then as the responsible, whose update must store the comment. The fully
 * authenticated user is switched before each attempt, so the two attempts must run in this order.
 */
package no.quanolia.alfresco.workflow.interceptor;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.permissions.AccessDeniedException;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.workflow.ActionWorkflowTestSupport;

/**
 * The module's interceptor around the host's WorkflowService: a task is updated by its assignee,
 * but not by another site member who is neither its assignee nor of the assignee's base group.
 */
public class LyseWorkflowPermissionInterceptorTest extends ActionWorkflowTestSupport {

    @Test
    public void onlyTheAssigneeUpdatesTheTask() {
        createPresetSite("contractor-project", "SiteManager", user("starter"), "SiteCollaborator", user("responsible"));
        NodeRef item = addItem("lysedl:genericActionList", "lyse:genericActionHeading", "Oil the hinges",
                "lyse:genericActionDueDate", tomorrow(), "lyse:actionResponsibleUser", person(user("responsible")));
        startByWebScript(user("starter"), item);
        // The responsible's single task of this type is fetched once, and its id is used for both
        // update attempts.
        WorkflowTask task = onlyTask(user("responsible"), "lysewf:genericActionForActionUserTask");
        // A one-entry map holding only the bpm comment. Both calls pass the same map, and the two
        // null arguments add and remove no associations.
        Map<QName, Serializable> comment = Collections.<QName, Serializable>singletonMap(WorkflowModel.PROP_COMMENT, "On it");

        try {
            AuthenticationUtil.setFullyAuthenticatedUser(user("starter"));
            workflowService.updateTask(task.getId(), comment, null, null);
            Assert.fail("the starter updated the responsible's task");
        } catch (AccessDeniedException e) {
            // Matching the starter's user name in the message ties the refusal to this user, so a
            // denial raised for any other reason fails the test. The message also serves as the
            // assertion's failure text.
            Assert.assertTrue(e.getMessage(), e.getMessage().contains("is not allowed for user '" + user("starter") + "'"));
        }

        AuthenticationUtil.setFullyAuthenticatedUser(user("responsible"));
        WorkflowTask updated = workflowService.updateTask(task.getId(), comment, null, null);
        Assert.assertEquals("On it", updated.getProperties().get(WorkflowModel.PROP_COMMENT));
        // Clears the responsible from the security context so the identity does not carry over
        // into later tests. This line is reached only when every assertion above passes.
        AuthenticationUtil.clearCurrentSecurityContext();
    }
}
