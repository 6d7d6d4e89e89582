// Stand-in for the repository host: the workflow's email notifications, which the module extends.
package org.alfresco.repo.workflow;

import java.util.Date;

import org.alfresco.service.cmr.notification.NotificationService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.workflow.WorkflowService;

public class WorkflowNotificationUtils {

    /** Body template of the task-assigned mail: the repository path of the data dictionary's template node. */
    public static final String WF_ASSIGNED_TEMPLATE = "app:company_home/app:dictionary/app:email_templates/cm:workflownotification/cm:wf-email.html.ftl";

    protected NodeService nodeService;
    protected NotificationService notificationService;
    protected WorkflowService workflowService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    public void sendWorkflowAssignedNotificationEMail(String taskId, String taskTitle, String description, Date dueDate,
            Integer priority, NodeRef workflowPackage, String[] assignedAuthorites, boolean pooled) {
        // Always throws in this stub, while the host's class sends the task-assigned notification
        // mail.
        throw new UnsupportedOperationException("task-assigned mail of the host");
    }
}
