// Stand-in for the repository host: nominated site invitations. The invitee gets an account (disabled until
// added), is added to the site with the role at once (as the module's add-direct invitation does) and is mailed.
package stubs.repo.svc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.action.executer.MailActionExecuter;
import org.alfresco.service.cmr.action.ActionService;
import org.alfresco.service.cmr.invitation.Invitation;
import org.alfresco.service.cmr.invitation.InvitationService;
import org.alfresco.service.cmr.invitation.NominatedInvitation;
import org.alfresco.service.cmr.security.MutableAuthenticationService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;

public class InvitationServiceImpl implements InvitationService {

    private static class Nominated implements NominatedInvitation {
        private final String inviteId;
        private final String resourceName;
        private final String inviteeUserName;
        private final String inviteeEmail;
        private final String roleName;
        private volatile boolean pending = true;

        Nominated(String inviteId, String resourceName, String inviteeUserName, String inviteeEmail, String roleName) {
            this.inviteId = inviteId;
            this.resourceName = resourceName;
            this.inviteeUserName = inviteeUserName;
            this.inviteeEmail = inviteeEmail;
            this.roleName = roleName;
        }

        public String getInviteId() {
            return inviteId;
        }

        public ResourceType getResourceType() {
            return ResourceType.WEB_SITE;
        }

        public String getResourceName() {
            return resourceName;
        }

        public String getInviteeUserName() {
            return inviteeUserName;
        }

        public String getInviteeEmail() {
            return inviteeEmail;
        }

        public String getRoleName() {
            return roleName;
        }
    }

    private final List<Nominated> invitations = new CopyOnWriteArrayList<Nominated>();

    private PersonService personService;
    private MutableAuthenticationService authenticationService;
    private SiteService siteService;
    private ActionService actionService;
    private NotificationServiceImpl notificationService;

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

    @Override
    public NominatedInvitation inviteNominated(String inviteeFirstName, String inviteeLastName, String inviteeEmail,
            Invitation.ResourceType resourceType, String resourceName, String inviteeRole, String acceptUrl, String rejectUrl) {
        if (!siteService.hasSite(resourceName)) {
            throw new AlfrescoRuntimeException("No site " + resourceName);
        }
        String userName = inviteeEmail;
        if (!personService.personExists(userName)) {
            PropertyMap props = new PropertyMap();
            props.put(ContentModel.PROP_USERNAME, userName);
            props.put(ContentModel.PROP_FIRSTNAME, inviteeFirstName);
            props.put(ContentModel.PROP_LASTNAME, inviteeLastName);
            props.put(ContentModel.PROP_EMAIL, inviteeEmail);
            personService.createPerson(props);
            authenticationService.createAuthentication(userName, GUID.generate().toCharArray());
        }
        authenticationService.setAuthenticationEnabled(userName, true);
        Nominated invitation = new Nominated("invitation$" + GUID.generate(), resourceName, userName, inviteeEmail, inviteeRole);
        invitations.add(invitation);
        siteService.setMembership(resourceName, userName, inviteeRole);
        invitation.pending = false;

        Map<String, Serializable> params = new HashMap<String, Serializable>();
        params.put(MailActionExecuter.PARAM_TO, inviteeEmail);
        params.put(MailActionExecuter.PARAM_SUBJECT, "Invitation to join the site " + resourceName);
        params.put(MailActionExecuter.PARAM_TEXT, "You have been added to the site " + resourceName + " as " + inviteeRole
                + ". Your user name is " + userName + ". " + (acceptUrl == null ? "" : acceptUrl));
        actionService.executeAction(actionService.createAction(MailActionExecuter.NAME, params), null);
        return invitation;
    }

    @Override
    public List<Invitation> listPendingInvitationsForResource(Invitation.ResourceType resourceType, String resourceName) {
        List<Invitation> pending = new ArrayList<Invitation>();
        for (Nominated invitation : invitations) {
            if (invitation.pending && invitation.getResourceName().equals(resourceName)) {
                pending.add(invitation);
            }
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
