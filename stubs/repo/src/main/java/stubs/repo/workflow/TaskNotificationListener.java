// Stand-in for the repository host: the task-assigned mail of workflows started with bpm:sendEMailNotifications.
package stubs.repo.workflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.delegate.event.ActivitiEntityEvent;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.delegate.event.ActivitiEventListener;
import org.activiti.engine.delegate.event.ActivitiEventType;
import org.activiti.engine.impl.cmd.ClaimTaskCmd;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.interceptor.CommandContextCloseListener;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.task.IdentityLink;
import org.alfresco.repo.jscript.ScriptNode;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowNotificationUtils;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;

/**
 * When a task is created, or assigned to someone by another user, and its workflow has
 * bpm_sendEMailNotifications true, the bean "workflowNotification" (when the context has one) sends
 * the task-assigned mail to the assignee or else to the candidate users and groups. The tasks are
 * collected while the engine command runs and mailed once each as it closes, with their final
 * assignment (a new task is assigned before it is created).
 */
public class TaskNotificationListener implements ActivitiEventListener, CommandContextCloseListener {

    public static final String NOTIFICATION_BEAN = "workflowNotification";
    private static final String SEND_EMAIL_NOTIFICATIONS = "bpm_sendEMailNotifications";
    private static final String TASKS = TaskNotificationListener.class.getName();
    private static final Log LOGGER = LogFactory.getLog(TaskNotificationListener.class);

    private final ApplicationContext applicationContext;

    public TaskNotificationListener(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onEvent(ActivitiEvent event) {
        TaskEntity task = (TaskEntity) ((ActivitiEntityEvent) event).getEntity();
        CommandContext commandContext = Context.getCommandContext();
        if (event.getType() == ActivitiEventType.TASK_ASSIGNED && (commandContext.getCommand() instanceof ClaimTaskCmd
                || task.getAssignee() == null || task.getAssignee().equals(AuthenticationUtil.getFullyAuthenticatedUser()))) {
            return;
        }
        Map<String, TaskEntity> tasks = (Map<String, TaskEntity>) commandContext.getAttribute(TASKS);
        if (tasks == null) {
            tasks = new LinkedHashMap<String, TaskEntity>();
            commandContext.addAttribute(TASKS, tasks);
            commandContext.addCloseListener(this);
        }
        tasks.put(task.getId(), task);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closing(CommandContext commandContext) {
        Map<String, TaskEntity> tasks = (Map<String, TaskEntity>) commandContext.getAttribute(TASKS);
        if (tasks == null || !applicationContext.containsBean(NOTIFICATION_BEAN)) {
            return;
        }
        WorkflowNotificationUtils notification = applicationContext.getBean(NOTIFICATION_BEAN, WorkflowNotificationUtils.class);
        for (TaskEntity task : tasks.values()) {
            if (!task.isDeleted() && Boolean.TRUE.equals(task.getVariable(SEND_EMAIL_NOTIFICATIONS))) {
                notify(notification, task);
            }
        }
    }

    private void notify(WorkflowNotificationUtils notification, TaskEntity task) {
        List<String> authorities = new ArrayList<String>();
        boolean pooled = task.getAssignee() == null;
        if (pooled) {
            for (IdentityLink link : task.getCandidates()) {
                authorities.add(link.getUserId() != null ? link.getUserId() : link.getGroupId());
            }
        } else {
            authorities.add(task.getAssignee());
        }
        String description = task.getDescription() != null ? task.getDescription() : (String) task.getVariable("bpm_workflowDescription");
        String taskId = ActivitiWorkflowService.ENGINE_PREFIX + task.getId();
        Date dueDate = task.getDueDate();
        NodeRef workflowPackage = nodeRef(task.getVariable("bpm_package"));
        try {
            AuthenticationUtil.runAsSystem(() -> {
                notification.sendWorkflowAssignedNotificationEMail(taskId, task.getName(), description, dueDate, task.getPriority(),
                        workflowPackage, authorities.toArray(new String[authorities.size()]), pooled);
                return null;
            });
        } catch (RuntimeException e) {
            LOGGER.error("The task-assigned mail of task " + taskId + " was not sent", e);
        }
    }

    private static NodeRef nodeRef(Object value) {
        if (value instanceof ActivitiScriptNode) {
            return ((ActivitiScriptNode) value).getNodeRef();
        }
        return value instanceof ScriptNode ? ((ScriptNode) value).getNodeRef() : (NodeRef) value;
    }

    @Override
    public void closed(CommandContext commandContext) {
    }

    @Override
    public boolean isFailOnException() {
        return true;
    }
}
