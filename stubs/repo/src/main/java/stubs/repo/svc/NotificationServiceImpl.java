// Stand-in for the repository host: the "email" notification channel; renders the body template and sends one
// "mail" action per recipient.
package stubs.repo.svc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.action.executer.MailActionExecuter;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ActionService;
import org.alfresco.service.cmr.notification.NotificationContext;
import org.alfresco.service.cmr.notification.NotificationService;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.repository.TemplateService;
import org.alfresco.service.namespace.NamespaceService;

public class NotificationServiceImpl implements NotificationService {

    public static final String EMAIL = "email";

    private ActionService actionService;
    private TemplateService templateService;
    private ContentService contentService;
    private NodeService nodeService;
    private NamespaceService namespaceService;

    public void setActionService(ActionService actionService) {
        this.actionService = actionService;
    }

    public void setTemplateService(TemplateService templateService) {
        this.templateService = templateService;
    }

    public void setContentService(ContentService contentService) {
        this.contentService = contentService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    @Override
    public void sendNotification(String notificationProvider, NotificationContext context) {
        if (!EMAIL.equals(notificationProvider)) {
            throw new AlfrescoRuntimeException("Unknown notification provider " + notificationProvider);
        }
        String body = context.getBody();
        if (context.getBodyTemplate() != null) {
            Map<String, Object> model = new HashMap<String, Object>();
            if (context.getTemplateArgs() != null) {
                model.putAll(context.getTemplateArgs());
                model.put("args", context.getTemplateArgs());
            }
            body = templateService.processTemplateString("freemarker", templateText(context.getBodyTemplate()), model);
        }
        for (String to : context.getTo()) {
            Map<String, Serializable> params = new HashMap<String, Serializable>();
            params.put(MailActionExecuter.PARAM_TO, to);
            params.put(MailActionExecuter.PARAM_SUBJECT, context.getSubject());
            params.put(MailActionExecuter.PARAM_HTML, body);
            if (context.getFrom() != null) {
                params.put(MailActionExecuter.PARAM_FROM, context.getFrom());
            }
            Action mail = actionService.createAction(MailActionExecuter.NAME, params);
            // The context's asynchronous-notification and ignore-failure settings are not read
            // here, whereas Alfresco's email provider passes both on to the mail action it runs.
            actionService.executeAction(mail, null);
        }
    }

    /** Renders the template at a node reference or path with the given model. */
    public String renderTemplate(String template, Map<String, Serializable> args) {
        Map<String, Object> model = new HashMap<String, Object>(args);
        model.put("args", args);
        return templateService.processTemplateString("freemarker", templateText(template), model);
    }

    /** The template text of a content node given by reference or by path below the store root. */
    String templateText(String template) {
        NodeRef templateRef = NodeRef.isNodeRef(template) ? new NodeRef(template)
                : RepoPaths.resolve(nodeService, namespaceService, StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, template);
        if (templateRef == null || !nodeService.exists(templateRef)) {
            throw new AlfrescoRuntimeException("Template not found: " + template);
        }
        return contentService.getReader(templateRef, ContentModel.PROP_CONTENT).getContentString();
    }
}
