// Stand-in for the repository host: the nominated-invitation step that adds the invitee directly and notifies them.
package org.alfresco.repo.invitation.activiti;

import org.activiti.engine.delegate.DelegateExecution;

public class SendNominatedInviteAddDirectDelegate extends AbstractInvitationDelegate {

    public static final String EMAIL_TEMPLATE_XPATH = "app:company_home/app:dictionary/app:email_templates/cm:invite/cm:invite-email-add-direct.html.ftl";
    public static final String EMAIL_SUBJECT_KEY = "invitation.invitesender.emailAddDirect.subject";

    @Override
    public void execute(DelegateExecution execution) throws Exception {
        String invitationId = "activiti$" + execution.getProcessInstanceId();
        invitationService.sendNominatedInvitation(invitationId, EMAIL_TEMPLATE_XPATH, EMAIL_SUBJECT_KEY, execution.getVariables());
    }
}
