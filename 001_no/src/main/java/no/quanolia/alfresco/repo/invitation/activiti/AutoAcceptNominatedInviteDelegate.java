/*
 * Marks the nominated invitation as accepted by setting the inwf_inviteOutcome variable to accept,
 * with no invitee action.
 */
package no.quanolia.alfresco.repo.invitation.activiti;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.invitation.activiti.AbstractInvitationDelegate;

public class AutoAcceptNominatedInviteDelegate extends AbstractInvitationDelegate
{

    @Override
    public void execute(DelegateExecution execution) throws Exception
    {
        execution.setVariable("inwf_inviteOutcome", "accept");
    }

}
