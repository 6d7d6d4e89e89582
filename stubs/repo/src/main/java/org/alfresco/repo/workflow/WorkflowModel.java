// Stand-in for the repository host: QNames of the business process model (bpm).
package org.alfresco.repo.workflow;

import org.alfresco.service.namespace.QName;

public interface WorkflowModel {

    String BPM_MODEL_URI = "http://www.alfresco.org/model/bpm/1.0";

    QName TYPE_ACTIVTI_TASK = QName.createQName(BPM_MODEL_URI, "activitiOutcomeTask");

    QName PROP_TASK_ID = QName.createQName(BPM_MODEL_URI, "taskId");
    QName PROP_START_DATE = QName.createQName(BPM_MODEL_URI, "startDate");
    QName PROP_DUE_DATE = QName.createQName(BPM_MODEL_URI, "dueDate");
    QName PROP_COMPLETION_DATE = QName.createQName(BPM_MODEL_URI, "completionDate");
    QName PROP_PRIORITY = QName.createQName(BPM_MODEL_URI, "priority");
    QName PROP_PERCENT_COMPLETE = QName.createQName(BPM_MODEL_URI, "percentComplete");
    QName PROP_DESCRIPTION = QName.createQName(BPM_MODEL_URI, "description");
    QName PROP_COMMENT = QName.createQName(BPM_MODEL_URI, "comment");
    QName PROP_OUTCOME = QName.createQName(BPM_MODEL_URI, "outcome");
    QName PROP_OUTCOME_PROPERTY_NAME = QName.createQName(BPM_MODEL_URI, "outcomePropertyName");
    QName ASSOC_POOLED_ACTORS = QName.createQName(BPM_MODEL_URI, "pooledActors");
    QName ASSOC_PACKAGE = QName.createQName(BPM_MODEL_URI, "package");
    QName ASSOC_PACKAGE_CONTAINS = QName.createQName(BPM_MODEL_URI, "packageContains");

    QName PROP_WORKFLOW_DESCRIPTION = QName.createQName(BPM_MODEL_URI, "workflowDescription");
    QName PROP_WORKFLOW_DUE_DATE = QName.createQName(BPM_MODEL_URI, "workflowDueDate");
    QName PROP_WORKFLOW_PRIORITY = QName.createQName(BPM_MODEL_URI, "workflowPriority");
    QName PROP_SEND_EMAIL_NOTIFICATIONS = QName.createQName(BPM_MODEL_URI, "sendEMailNotifications");
    QName ASSOC_ASSIGNEE = QName.createQName(BPM_MODEL_URI, "assignee");
    QName ASSOC_ASSIGNEES = QName.createQName(BPM_MODEL_URI, "assignees");
    QName ASSOC_GROUP_ASSIGNEE = QName.createQName(BPM_MODEL_URI, "groupAssignee");
    QName ASSOC_GROUP_ASSIGNEES = QName.createQName(BPM_MODEL_URI, "groupAssignees");

    QName PROP_WORKFLOW_DEFINITION_ID = QName.createQName(BPM_MODEL_URI, "workflowDefinitionId");
    QName PROP_WORKFLOW_DEFINITION_NAME = QName.createQName(BPM_MODEL_URI, "workflowDefinitionName");
    QName PROP_WORKFLOW_INSTANCE_ID = QName.createQName(BPM_MODEL_URI, "workflowInstanceId");
}
