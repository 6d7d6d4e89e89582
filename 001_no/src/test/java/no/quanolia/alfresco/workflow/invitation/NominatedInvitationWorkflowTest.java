package no.quanolia.alfresco.workflow.invitation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.RuntimeService;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.security.MutableAuthenticationService;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.alfresco.service.namespace.QName;
import org.junit.Assert;
import org.junit.Test;
import org.springframework.extensions.webscripts.WebScriptException;

import no.quanolia.alfresco.workflow.PunchWorkflowTestSupport;

/**
 * The module's nominated invitation (activiti$activitiInvitationNominated): the invitee is enabled and
 * added to the site group of the role at once and the process ends, so no invitation stays pending.
 */
public class NominatedInvitationWorkflowTest extends PunchWorkflowTestSupport {

    private final RuntimeService runtimeService = (RuntimeService) context.getBean("activitiRuntimeService");
    private final MutableAuthenticationService authenticationService = (MutableAuthenticationService) context.getBean("AuthenticationService");

    @Test
    public void inviteeIsAddedAndNothingWaits() {
        createSite("SiteManager", user("manager"), "SiteContractorRep", user("rep"));
        WorkflowDefinition definition = workflowService.getDefinitionByName("activiti$activitiInvitationNominated");
        Assert.assertNotNull(definition);

        String invitee = user("invitee");
        AuthenticationUtil.runAsSystem(() -> {
            Map<QName, Serializable> person = new HashMap<QName, Serializable>();
            person.put(ContentModel.PROP_USERNAME, invitee);
            person.put(ContentModel.PROP_FIRSTNAME, "Balle");
            person.put(ContentModel.PROP_LASTNAME, "Clorin");
            person.put(ContentModel.PROP_EMAIL, invitee + "@example.com");
            personService.createPerson(person);
            authenticationService.createAuthentication(invitee, "secret".toCharArray());
            authenticationService.setAuthenticationEnabled(invitee, false);
            return null;
        });

        AuthenticationUtil.setFullyAuthenticatedUser(user("manager"));
        String processId = runtimeService.startProcessInstanceByKey("activitiInvitationNominated",
                variables(invitee, invitee + "@example.com")).getId();
        Assert.assertNull(runtimeService.createProcessInstanceQuery().processInstanceId(processId).singleResult());
        Assert.assertTrue(authenticationService.getAuthenticationEnabled(invitee));
        Assert.assertTrue(authorityService.getContainedAuthorities(null, siteService.getSiteRoleGroup(site, "SiteContractorRep"), true)
                .contains(invitee));

        // A new account with the email of an enabled user (the invitee now) is refused.
        try {
            runtimeService.startProcessInstanceByKey("activitiInvitationNominated", variables(user("other"), invitee + "@example.com"));
            Assert.fail("an invitation with a taken email started");
        } catch (WebScriptException e) {
            Assert.assertEquals(400, e.getStatus());
        }
    }

    private Map<String, Object> variables(String userName, String email) {
        Map<String, Object> variables = new HashMap<String, Object>();
        variables.put("inwf_inviteeUserName", userName);
        variables.put("inwf_inviteeEmail", email);
        variables.put("inwf_inviteeFirstName", "Balle");
        variables.put("inwf_inviteeLastName", "Clorin");
        variables.put("inwf_inviteeGenPassword", "secret");
        variables.put("inwf_resourceName", site);
        variables.put("inwf_resourceType", "WEB_SITE");
        variables.put("inwf_inviteeRole", "SiteContractorRep");
        variables.put("inwf_inviterUserName", user("manager"));
        return variables;
    }
}
