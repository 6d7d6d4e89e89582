/*
 * Handles nominated invitations in four steps. It refuses an email already used by an enabled
 * account, then runs the inherited send as the admin user. It then enables the invitee's account
 * and adds them to the site group for their role. The email check runs only when
 * inwf_inviteeGenPassword is set, and it throws a bad-request WebScriptException before anything
 * is sent. The group is the first one ProjectService returns for the site named in
 * inwf_resourceName and the role in inwf_inviteeRole.
 */
package no.quanolia.alfresco.repo.invitation.activiti;

import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.project.ProjectService;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.model.ContentModel;
import org.alfresco.query.PagingRequest;
import org.alfresco.query.PagingResults;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.MutableAuthenticationService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

@SuppressWarnings("deprecation")
public class SendNominatedInviteDelegate extends org.alfresco.repo.invitation.activiti.SendNominatedInviteDelegate
{
    private MutableAuthenticationService authenticationService;
    private PersonService personService;
    private NodeService nodeService;
    private SiteService siteService;
    private ProjectService projectService;
    private AuthorityService authorityService;
    
    /**
     * Wraps super.execute so the anonymous RunAsWork below can call the inherited send.
     */
    private void executeSuper(DelegateExecution execution) throws Exception
    {
        super.execute(execution);
    }

    @Override
    public void execute(final DelegateExecution execution) throws Exception
    {
        final Map<String, Object> variables = execution.getVariables();
        
        final String inviteeEmail = (String) variables.get("inwf_inviteeEmail");
        final String password = (String) variables.get("inwf_inviteeGenPassword");
        
        // Ensure that no enabled user already has the invitee's email
        // before continuing
        if (password != null) {
            // Fetches every person in a single page sized Integer.MAX_VALUE and reads each one's
            // email, so the cost grows with the number of users.
            PagingResults<PersonService.PersonInfo> peopleResults = personService.getPeople(null, null, null, null, true, null, new PagingRequest(Integer.MAX_VALUE, null));
            List<PersonService.PersonInfo> people = peopleResults.getPage();
            for (PersonService.PersonInfo person : people) {
                String email = (String) nodeService.getProperty(person.getNodeRef(), ContentModel.PROP_EMAIL);
                // Disabled accounts sharing the email do not block the invitation. The equals
                // comparison is case-sensitive, so an address differing only in letter case does
                // not block either.
                if (authenticationService.getAuthenticationEnabled(person.getUserName())) {
                    if (inviteeEmail.equals(email)) {
                    	// Thrown before the send, so no email goes out and no account is enabled
                    	// or grouped.
                    	throw new WebScriptException(Status.STATUS_BAD_REQUEST, "Email: " + email + " already exists in the system. Try inviting an existing user instead.");
                    }
                }
            }
        }
        
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Object>()
        {
            @Override
            public Object doWork() throws Exception
            {
                executeSuper(execution);
                return null;
            }

        }, AuthenticationUtil.getAdminUserName());
        
        // Changes user status to enabled.
        String inviteeUserName = (String) variables.get("inwf_inviteeUserName");
        // Enabled only after the inherited send has completed as admin; a failing send leaves the
        // account unchanged.
        authenticationService.setAuthenticationEnabled(inviteeUserName, true);
        
        // Immediately adds the user to the appropriate group.
        SiteInfo site = siteService.getSite((String) variables.get("inwf_resourceName"));
        String role = (String) variables.get("inwf_inviteeRole");
        // An empty group list throws here, before the membership change below.
        String group = projectService.getSiteGroups(site.getShortName(), role).get(0);
        
        // Adds the invitee directly to the first role group returned, with no prior membership
        // check.
        authorityService.addAuthority(group, inviteeUserName);

    }
    
    public void setAuthenticationService(MutableAuthenticationService authenticationService)
    {
        this.authenticationService = authenticationService;
    }
    
    public void setPersonService(PersonService personService)
    {
        this.personService = personService;
    }
    
    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }
    
    public void setSiteService(SiteService siteService)
    {
        this.siteService = siteService;
    }
    
    public void setProjectService(ProjectService projectService)
    {
        this.projectService = projectService;
    }

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }
}
