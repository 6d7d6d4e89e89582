// Stand-in for the repository host: the nominated-invitation workflow step that sends the invitation mail.
package org.alfresco.repo.invitation.activiti;

import org.activiti.engine.delegate.DelegateExecution;

public class SendNominatedInviteDelegate extends AbstractInvitationDelegate {

    public static final String EMAIL_TEMPLATE_XPATH = "app:company_home/app:dictionary/app:email_templates/cm:invite/cm:invite-email.html.ftl";
    public static final String EMAIL_SUBJECT_KEY = "invitation.invitesender.email.subject";

    /** Sends the invitation of this process (invitation id {@code activiti$<process instance id>}). */
    @Override
    public void execute(DelegateExecution execution) throws Exception {
        String invitationId = "activiti$" + execution.getProcessInstanceId();
        invitationService.sendNominatedInvitation(invitationId, EMAIL_TEMPLATE_XPATH, EMAIL_SUBJECT_KEY, execution.getVariables());
    }
}
