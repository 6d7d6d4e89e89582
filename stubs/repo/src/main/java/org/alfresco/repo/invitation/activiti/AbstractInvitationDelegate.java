// Stand-in for the repository host: base of the invitation workflow's service task delegates.
package org.alfresco.repo.invitation.activiti;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;
import org.alfresco.service.cmr.invitation.InvitationService;

public abstract class AbstractInvitationDelegate implements JavaDelegate {

    protected InvitationService invitationService;

    public void setInvitationService(InvitationService invitationService) {
        this.invitationService = invitationService;
    }

    @Override
    public abstract void execute(DelegateExecution execution) throws Exception;
}
