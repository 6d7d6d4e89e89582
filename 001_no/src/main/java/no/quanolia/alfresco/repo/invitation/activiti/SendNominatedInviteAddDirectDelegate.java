/*
 * Sends a nominated invitation, then enables the invitee's account and puts them straight into a
 * site base group. execute sends the email with the admin user's rights and reads the invitee,
 * site and role from process variables. It then takes the first group ProjectService returns for
 * that site and role. addUserToBaseGroup parses that group's name and runs as system.
 * Contractor-type groups map to the site's contractor base group. Company, project controller and
 * PS project team groups map to the company base group. The user is added only if not already a
 * member, and sites with the mcc-site preset use their own base group names.
 */
package no.quanolia.alfresco.repo.invitation.activiti;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.workflow.utils.LyseStringUtils;

import org.activiti.engine.delegate.DelegateExecution;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.MutableAuthenticationService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.commons.lang.StringUtils;

@SuppressWarnings("deprecation")
public class SendNominatedInviteAddDirectDelegate extends org.alfresco.repo.invitation.activiti.SendNominatedInviteAddDirectDelegate
{
    private MutableAuthenticationService authenticationService;
    private SiteService siteService;
    private ProjectService projectService;
    private AuthorityService authorityService;
    
    /**
     * Template location passed, together with the subject key below, to sendNominatedInvitation.
     */
    public static final String EMAIL_TEMPLATE_XPATH = "app:company_home/app:dictionary/app:email_templates/cm:invite/cm:invite-email.html.ftl";
    public static final String EMAIL_SUBJECT_KEY = "invitation.invitesender.emailAddDirect.subject";

    @Override
    public void execute(final DelegateExecution execution) throws Exception
    {
        // Read outside runAs because the invitee, site and role values are needed after the admin
        // block.
        final Map<String, Object> variables = execution.getVariables();

        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Object>()
        {
            @Override
            public Object doWork() throws Exception
            {
                // The id is activiti$ followed by the process instance id; for example, process
                // 1234 gives activiti$1234.
                String invitationId = "activiti$" + execution.getProcessInstanceId();
                Map<String, Object> variables = execution.getVariables();
                invitationService.sendNominatedInvitation(invitationId, EMAIL_TEMPLATE_XPATH, EMAIL_SUBJECT_KEY, variables);
                return null;
            }

        }, AuthenticationUtil.getAdminUserName());
        
        // Changes user status to enabled.
        String inviteeUserName = (String) variables.get("inwf_inviteeUserName");
        // Runs only after the send returns; if sending throws, the account and group membership
        // stay untouched.
        authenticationService.setAuthenticationEnabled(inviteeUserName, true);
        
        // Immediately adds the user to the base group matching the role's site group.
        SiteInfo site = siteService.getSite((String) variables.get("inwf_resourceName"));
        String role = (String) variables.get("inwf_inviteeRole");
        // An empty group list throws IndexOutOfBoundsException here. A resource name that finds no
        // site throws on getShortName before any group is changed.
        String group = projectService.getSiteGroups(site.getShortName(), role).get(0);
        
        addUserToBaseGroup(group, inviteeUserName);
    }
    
    /**
     * Runs with system rights so group membership can be changed whatever the current user may do.
     * Site short name and group type are both parsed from the group name, and nothing happens when
     * that site is not found.
     */
    private void addUserToBaseGroup(final String authorityName, final String userName) {
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                String siteShortName = LyseStringUtils.extractSiteShortNameFromGroupName(authorityName);
                SiteInfo site = siteService.getSite(siteShortName);
                if (site != null) {
                    String lyseGroupType = LyseStringUtils.extractLyseGroupType(authorityName);
                    // Contractor types other than ContractorObs and ContractorBase go to the
                    // contractor base group, and only on sites isValidSiteType accepts.
                    // StringUtils.contains returns false for a null type, so a null type falls
                    // through both branches and adds nothing.
                    if (StringUtils.contains(lyseGroupType, "Contractor") && !StringUtils.contains(lyseGroupType, "ContractorObs") && !StringUtils.contains(lyseGroupType, "ContractorBase")) {
                        if (isValidSiteType(site)) {
                            String siteBaseGroup = getContractorBaseGroupForSite(site);
                            // Membership is checked first so addAuthority is not called for a user
                            // already in the base group.
                            if (!hasBaseAuthority(userName, siteBaseGroup)) {
                                authorityService.addAuthority(siteBaseGroup, userName);
                            }
                        }
                    } else if ((StringUtils.contains(lyseGroupType, "Company") || StringUtils.contains(lyseGroupType, "SiteProjectController") || StringUtils.contains(lyseGroupType, "SitePSProjectTeam")) 
                            && !StringUtils.contains(lyseGroupType, "CompanyObs") && !StringUtils.contains(lyseGroupType, "CompanyBase")) {
                        // Reached for Company, SiteProjectController or SitePSProjectTeam types
                        // other than CompanyObs and CompanyBase; unlike the contractor branch,
                        // this one applies on every site preset.
                        String siteBaseGroup = getCompanyBaseGroupForSite(site);
                        if (!hasBaseAuthority(userName, siteBaseGroup)) {
                            authorityService.addAuthority(siteBaseGroup, userName);
                        }
                    }
                }
                return null;
            }
        });
    }
    
    /**
     * mcc-site sites use the SiteMCCCompanyBase role and all other presets SiteCompanyBase;
     * siteService turns the role into the site's group name.
     */
    private String getCompanyBaseGroupForSite(SiteInfo site) {
        if ("mcc-site".equals(site.getSitePreset())) {
            return siteService.getSiteRoleGroup(site.getShortName(),"SiteMCCCompanyBase");
        } else {
            return siteService.getSiteRoleGroup(site.getShortName(),"SiteCompanyBase");
        }
    }
    
    /**
     * mcc-site sites use SiteMCCContractors and all other presets SiteContractorBase.
     */
    private String getContractorBaseGroupForSite(SiteInfo site) {
        if ("mcc-site".equals(site.getSitePreset())) {
            return siteService.getSiteRoleGroup(site.getShortName(),"SiteMCCContractors");
        } else {
            return siteService.getSiteRoleGroup(site.getShortName(),"SiteContractorBase");
        }
    }
    
    /**
     * False only for the hse-site and interface-site presets; a null preset is not in the list and
     * so counts as valid.
     */
    private boolean isValidSiteType(SiteInfo site) {
        String sitePreset = site.getSitePreset();
        List<String> excludedSites = Arrays.asList(new String[] { "hse-site" , "interface-site"}); 
        if (excludedSites.contains(sitePreset)) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * True when the authority set returned for the user contains authorityName exactly.
     */
    public boolean hasBaseAuthority(String userName, String authorityName) {
        Set<String> authors = authorityService.getAuthoritiesForUser(userName);
        if (authors.contains(authorityName)) {
            return true;
        } else {
            return false;
        }
    }
    
    public void setAuthenticationService(MutableAuthenticationService authenticationService)
    {
        this.authenticationService = authenticationService;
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
