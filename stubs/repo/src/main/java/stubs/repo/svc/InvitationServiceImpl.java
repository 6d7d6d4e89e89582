// Stand-in for the repository host: nominated site invitations. A new invitee gets a disabled account; the
// invitation is the nominated-invitation workflow, whose steps send it and add the invitee.
package stubs.repo.svc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.runtime.ProcessInstance;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.action.executer.MailActionExecuter;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.action.ActionService;
import org.alfresco.service.cmr.invitation.Invitation;
import org.alfresco.service.cmr.invitation.InvitationService;
import org.alfresco.service.cmr.invitation.NominatedInvitation;
import org.alfresco.service.cmr.security.MutableAuthenticationService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;

/**
 * Starts a nominated site invitation as a workflow process, first creating a disabled account with
 * a generated password for an invitee who has no person yet. It can also list the running
 * invitation processes for a site and mail an invitation rendered from a template. The workflow
 * variables written by inviteNominated are what Nominated reads back and what
 * sendNominatedInvitation uses as the mail model.
 */
public class InvitationServiceImpl implements InvitationService {

    /** The process of the workflow activiti$activitiInvitationNominated. */
    public static final String NOMINATED_PROCESS_KEY = "activitiInvitationNominated";

    private static class Nominated implements NominatedInvitation {
        private final String inviteId;
        private final Map<String, Object> variables;

        Nominated(String inviteId, Map<String, Object> variables) {
            this.inviteId = inviteId;
            this.variables = variables;
        }

        public String getInviteId() {
            return inviteId;
        }

        public ResourceType getResourceType() {
            return ResourceType.WEB_SITE;
        }

        public String getResourceName() {
            return (String) variables.get("inwf_resourceName");
        }

        public String getInviteeUserName() {
            return (String) variables.get("inwf_inviteeUserName");
        }

        public String getInviteeEmail() {
            return (String) variables.get("inwf_inviteeEmail");
        }

        public String getRoleName() {
            return (String) variables.get("inwf_inviteeRole");
        }
    }

    private PersonService personService;
    private MutableAuthenticationService authenticationService;
    private SiteService siteService;
    private ActionService actionService;
    private NotificationServiceImpl notificationService;
    private RuntimeService runtimeService;

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    public void setAuthenticationService(MutableAuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setActionService(ActionService actionService) {
        this.actionService = actionService;
    }

    public void setNotificationService(NotificationServiceImpl notificationService) {
        this.notificationService = notificationService;
    }

    public void setRuntimeService(RuntimeService runtimeService) {
        this.runtimeService = runtimeService;
    }

    /**
     * Starts the nominated-invitation workflow for the invitee (user name = email). A new invitee gets an
     * account, disabled until the workflow adds them, and a generated password.
     */
    @Override
    public NominatedInvitation inviteNominated(String inviteeFirstName, String inviteeLastName, String inviteeEmail,
            Invitation.ResourceType resourceType, String resourceName, String inviteeRole, String acceptUrl, String rejectUrl) {
        if (!siteService.hasSite(resourceName)) {
            throw new AlfrescoRuntimeException("No site " + resourceName);
        }
        String userName = inviteeEmail;
        String password = null;
        if (!personService.personExists(userName)) {
            password = GUID.generate();
            PropertyMap props = new PropertyMap();
            props.put(ContentModel.PROP_USERNAME, userName);
            props.put(ContentModel.PROP_FIRSTNAME, inviteeFirstName);
            props.put(ContentModel.PROP_LASTNAME, inviteeLastName);
            props.put(ContentModel.PROP_EMAIL, inviteeEmail);
            personService.createPerson(props);
            authenticationService.createAuthentication(userName, password.toCharArray());
            authenticationService.setAuthenticationEnabled(userName, false);
        }
        Map<String, Object> variables = new HashMap<String, Object>();
        variables.put("inwf_inviteeUserName", userName);
        variables.put("inwf_inviteeEmail", inviteeEmail);
        variables.put("inwf_inviteeFirstName", inviteeFirstName);
        variables.put("inwf_inviteeLastName", inviteeLastName);
        variables.put("inwf_inviteeGenPassword", password);
        variables.put("inwf_resourceName", resourceName);
        variables.put("inwf_resourceType", resourceType.name());
        variables.put("inwf_inviteeRole", inviteeRole);
        variables.put("inwf_inviterUserName", AuthenticationUtil.getFullyAuthenticatedUser());
        variables.put("inwf_acceptUrl", acceptUrl);
        variables.put("inwf_rejectUrl", rejectUrl);
        ProcessInstance instance = runtimeService.startProcessInstanceByKey(NOMINATED_PROCESS_KEY, variables);
        return new Nominated("activiti$" + instance.getProcessInstanceId(), variables);
    }

    /** The nominated-invitation workflows of the resource still running. */
    @Override
    public List<Invitation> listPendingInvitationsForResource(Invitation.ResourceType resourceType, String resourceName) {
        List<Invitation> pending = new ArrayList<Invitation>();
        // The query matches only the process key and the site name; the resourceType argument is
        // ignored here, while the real service puts it into its search criteria.
        for (ProcessInstance instance : runtimeService.createProcessInstanceQuery().processDefinitionKey(NOMINATED_PROCESS_KEY)
                .variableValueEquals("inwf_resourceName", resourceName).list()) {
            pending.add(new Nominated("activiti$" + instance.getProcessInstanceId(), runtimeService.getVariables(instance.getId())));
        }
        return pending;
    }

    /** Mails the invitation rendered from the template at the path, with the workflow variables as the model. */
    @Override
    public void sendNominatedInvitation(String inviteId, String emailTemplateXpath, String emailSubjectKey,
            Map<String, Object> executionVariables) {
        Object email = executionVariables.get("inwf_inviteeEmail");
        if (email == null) {
            throw new AlfrescoRuntimeException("Invitation " + inviteId + " has no invitee email");
        }
        HashMap<String, Serializable> model = new HashMap<String, Serializable>();
        for (Map.Entry<String, Object> entry : executionVariables.entrySet()) {
            if (entry.getValue() instanceof Serializable) {
                model.put(entry.getKey(), (Serializable) entry.getValue());
            }
        }
        Map<String, Serializable> params = new HashMap<String, Serializable>();
        params.put(MailActionExecuter.PARAM_TO, email.toString());
        params.put(MailActionExecuter.PARAM_SUBJECT, emailSubjectKey);
        params.put(MailActionExecuter.PARAM_HTML, notificationService.renderTemplate(emailTemplateXpath, model));
        actionService.executeAction(actionService.createAction(MailActionExecuter.NAME, params), null);
    }
}
