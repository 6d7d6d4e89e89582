/*
 * Sends workflow emails one per recipient, after expanding groups into their member users and
 * dropping anyone whose person node carries a true opt-out flag. The assignment, generic and
 * due-date entry points all funnel into one private sendMail that takes the opt-out property to
 * check, so assignment mail and reminder mail can be switched off separately. For each remaining
 * user, sendMailNow builds a NotificationContext with the task details as template arguments and
 * sends it on the email channel. The overridden setters pass services to the parent and also keep
 * local copies, which this class's own methods use.
 */
package no.quanolia.alfresco.repo.utils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.tenant.TenantUtil;
import org.alfresco.repo.workflow.WorkflowNotificationUtils;
import org.alfresco.service.cmr.notification.NotificationContext;
import org.alfresco.service.cmr.notification.NotificationService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A more complex version of the standard Notification utilities. Does
 * additional checks such as disabled email and Expands lists of users into
 * multiple notifications, one for each user
 * 
 */
public class LyseWorkflowNotificationUtils extends WorkflowNotificationUtils {
    private Logger logger = Logger.getLogger(LyseWorkflowNotificationUtils.class);

    private PersonService personService;

    private NodeService nodeService;

    private NotificationService notificationService;

    private WorkflowService workflowService;

    private AuthorityService authorityService;

    private SearchService searchService;

    private NamespaceService namespaceService;

    /**
     * True only when the user has a person node and the given boolean property on it is true; an
     * unset property or an unknown user counts as not disabled, so mail is sent.
     */
    private boolean hasDisabledEmailNotifications(String userId, QName disableProperty) {
        if (personService.personExists(userId)) {
            Boolean propEmailNotificationDisabled = (Boolean) nodeService.getProperty(personService.getPerson(userId), disableProperty);

            return propEmailNotificationDisabled == null ? false : propEmailNotificationDisabled;
        }

        return false;
    }

    /**
     * @return the email template for sending due date reminder notifications.
     */
    private NodeRef getTemplate() {
        // Resolved from the root of the workspace spaces store, with namespace prefixes mapped
        // through the NamespaceService.
        String xpath = "/app:company_home/app:dictionary/app:email_templates/cm:workflownotification/cm:wf-reminder-email.ftl";

        List<NodeRef> refs = searchService.selectNodes(nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE), xpath, null, namespaceService, false);
        // Exactly one match is required: none or several throws, which aborts the whole reminder
        // before any recipient is mailed.
        if (refs.size() != 1) { throw new AlfrescoRuntimeException("Due date reminder notification: Could not get template on this xpath: " + xpath); }
        return refs.get(0);
    }

    private void sendMailNow(String taskTitle, String taskId, String description, Date dueDate, String template, String subject, String userName, boolean pooled) {
        NotificationContext notificationContext = new NotificationContext();
        notificationContext.setSubject(subject);
        notificationContext.setBodyTemplate(template);
        // Sized for the seven arguments that can be added below; workflowDueDate and
        // workflowTenant are only present when non-null, so templates must tolerate their absence.
        Map<String, Serializable> templateArgs = new HashMap<String, Serializable>(7);
        // Add template args
        templateArgs.put("workflowId", taskId);
        // Title of workflow
        templateArgs.put("workflowTitle", taskTitle);
        // user name of notificiation recipient
        templateArgs.put("userName", userName);
        // The Description
        templateArgs.put("workflowDescription", description);
        // The dueDate
        if (dueDate != null) templateArgs.put("workflowDueDate", dueDate);
        // tenant info
        String tenant = TenantUtil.getCurrentDomain();
        if (tenant != null) templateArgs.put("workflowTenant", tenant);
        // pooled/assigned info
        templateArgs.put("workflowPooled", pooled);
        notificationContext.setTemplateArgs(templateArgs);

        notificationContext.addTo(userName);

        // Marks the notification to be delivered asynchronously instead of inside this call.
        notificationContext.setAsyncNotification(true);

        // send the notification
        if (!notificationContext.getTo().isEmpty()) {
            // The name email selects the notification channel that the NotificationService
            // dispatches to.
            notificationService.sendNotification("email", notificationContext);
        }

    }

    public void sendMail(String taskTitle, String taskId, String description, Date dueDate, String template, String subject, String[] assignedAuthorites, boolean pooled) {
        // Public entry that checks the general opt-out flag.
        sendMail(taskTitle, taskId, description, dueDate, template, subject, assignedAuthorites, pooled, LyseModel.PROP_EMAIL_NOTIFICATION_DISABLED);
    }

    private void sendMail(String taskTitle, String taskId, String description, Date dueDate, String template, String subject, String[] assignedAuthorites, boolean pooled, QName disableQName) {
        // getUsers yields a set, so a user named directly and also reached through a group gets a
        // single mail; blank names are skipped.
        for (String user : getUsers(assignedAuthorites)) {
            if (StringUtils.isNotBlank(user) && !hasDisabledEmailNotifications(user, disableQName)) {
                sendMailNow(taskTitle, taskId, description, dueDate, template, subject, user, pooled);
            }
        }

    }

    public void sendDueDateNotificationEmail(String taskId, String taskTitle, String description, Date dueDate, String[] assignedAuthorites) {
        // The template node reference in string form is passed as the body template; reminders are
        // never marked pooled and honour their own opt-out flag, separate from assignment mail.
        sendMail(taskTitle, taskId, description, dueDate, getTemplate().toString(), "Task: " + taskTitle + " is soon due.", assignedAuthorites, false,
                LyseModel.PROP_EMAIL_REMINDER_NOTIFICATION_DISABLED);
    }

    /**
     * Will expand all groups into individual users and return a set of these
     * individual users
     */
    private Set<String> getUsers(String[] assignedAuthorites) {
        Set<String> users = new HashSet<String>();
        for (String assigneeOrGroup : assignedAuthorites) {
            if (!assigneeOrGroup.isEmpty()) {
                // Any non-empty name that is not an existing person is treated as a group and
                // expanded to all contained users, nested ones included; for example [alice,
                // GROUP_team] with the team holding bob and alice yields {alice, bob}.
                if (!personService.personExists(assigneeOrGroup)) {
                    // It is a group, need to expand the users
                    users.addAll(authorityService.getContainedAuthorities(AuthorityType.USER, assigneeOrGroup, false));
                } else {
                    users.add(assigneeOrGroup);
                }
            }
        }

        return users;
    }

    /**
     * Sets up the email for workflow assignments
     * 
     * @param priority not Used
     * @param workflowPackage not Used
     */
    @Override
    public void sendWorkflowAssignedNotificationEMail(String taskId, String taskTitle, String description, Date dueDate, Integer priority, NodeRef workflowPackage,
            String[] assignedAuthorites, boolean pooled) {
        // Uses the parent's assignment template and builds the subject from the description rather
        // than the title, checking the general opt-out flag.
        sendMail(taskTitle, taskId, description, dueDate, WF_ASSIGNED_TEMPLATE, "Task: " + description + " has been assigned to you", assignedAuthorites, pooled);
    }

    /**
     * @param personService
     *            the personService to set
     */
    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    /**
     * @param nodeService
     *            the nodeService to set
     */
    @Override
    public void setNodeService(NodeService nodeService) {
        // Handing the service to the parent as well keeps inherited notification code working
        // alongside this class's local copy; the same holds for the two setters below.
        super.setNodeService(nodeService);
        this.nodeService = nodeService;
    }

    /**
     * @param notificationService
     *            the notificationService to set
     */
    @Override
    public void setNotificationService(NotificationService notificationService) {
        super.setNotificationService(notificationService);
        this.notificationService = notificationService;
    }

    /**
     * @param workflowService
     *            the workflowService to set
     */
    @Override
    public void setWorkflowService(WorkflowService workflowService) {
        super.setWorkflowService(workflowService);
        this.workflowService = workflowService;
    }

    /**
     * @param authorityService
     *            the authorityService to set
     */
    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    /**
     * @param searchService
     *            the searchService to set
     */
    public void setSearchService(SearchService searchService) {
        this.searchService = searchService;
    }

    /**
     * @param namespaceService
     *            the namespaceService to set
     */
    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

}
