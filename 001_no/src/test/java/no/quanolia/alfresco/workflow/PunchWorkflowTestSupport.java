package no.quanolia.alfresco.workflow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;
import org.junit.Assert;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

/**
 * Site and items for the punch list, MCC, query, correspondence, share and invitation workflow tests,
 * and the punch-list shape: the contractor's commissioning representatives act, the company's verify
 * and close with comments, the contractor rectifies, the company returns it once for action and then
 * closes it.
 */
public class PunchWorkflowTestSupport extends ActionWorkflowTestSupport {

    private static final QName TYPE_SITE = QName.createQName("http://www.alfresco.org/model/site/1.0", "site");
    private static final List<String> SITE_ROLES = List.of("SiteManager", "SiteCollaborator", "SiteContributor", "SiteConsumer");
    private static final List<String> ATTACHMENT_FOLDERS = List.of("Commissioning packages", "MC packages", "Safe Work Permits");
    private static final List<String> BASE_GROUPS = List.of("SiteCompanyBase", "SiteContractorBase", "SiteMCCCompanyBase", "SiteMCCContractors");

    /**
     * A new site without the project set-up of the module's site policy (it needs the host's start-up
     * data); the base groups that group memberships are mirrored into are made here instead.
     * roleUsers pairs a site role or a site role group with a new user.
     */
    @Override
    protected void createSite(String... roleUsers) {
        BehaviourFilter filter = (BehaviourFilter) context.getBean("policyBehaviourFilter");
        AuthenticationUtil.runAsSystem(() -> {
            filter.disableBehaviour(TYPE_SITE);
            try {
                siteService.createSite("site-dashboard", site, site, "", SiteVisibility.PUBLIC, null);
            } finally {
                filter.enableBehaviour(TYPE_SITE);
            }
            for (String base : BASE_GROUPS) {
                group(base, false);
            }
            NodeRef documentLibrary = siteService.createContainer(site, SiteService.DOCUMENT_LIBRARY, null, null);
            NodeRef attachments = folder(documentLibrary, "Attachments");
            for (String folder : ATTACHMENT_FOLDERS) {
                folder(attachments, folder);
            }
            for (int i = 0; i < roleUsers.length; i += 2) {
                String user = roleUsers[i + 1];
                if (!personService.personExists(user)) {
                    Map<QName, Serializable> person = new HashMap<QName, Serializable>();
                    person.put(ContentModel.PROP_USERNAME, user);
                    person.put(ContentModel.PROP_FIRSTNAME, user);
                    person.put(ContentModel.PROP_LASTNAME, "Tester");
                    person.put(ContentModel.PROP_EMAIL, user + "@example.com");
                    personService.createPerson(person);
                }
                if (SITE_ROLES.contains(roleUsers[i])) {
                    siteService.setMembership(site, user, roleUsers[i]);
                } else {
                    authorityService.addAuthority(group(roleUsers[i], true), user);
                }
            }
            return null;
        });
    }

    /** The item, with the id the host's data list policy gives it. */
    @Override
    protected NodeRef createItem(String type, Object... values) {
        NodeRef item = super.createItem(type, values);
        DatalistIDService ids = (DatalistIDService) context.getBean("lyse.datalistIDService");
        AuthenticationUtil.runAsSystem(() -> ids.assignId(item));
        return item;
    }

    private NodeRef folder(NodeRef parent, String name) {
        Map<QName, Serializable> properties = new HashMap<QName, Serializable>();
        properties.put(ContentModel.PROP_NAME, name);
        return nodeService.createNode(parent, ContentModel.ASSOC_CONTAINS, QName.createQName(ContentModel.PROP_NAME.getNamespaceURI(),
                QName.createValidLocalName(name)), ContentModel.TYPE_FOLDER, properties).getChildRef();
    }

    private String group(String role, boolean member) {
        String group = siteService.getSiteRoleGroup(site, role);
        if (!authorityService.authorityExists(group)) {
            authorityService.createAuthority(AuthorityType.GROUP, group.substring("GROUP_".length()));
            if (member) {
                siteService.setMembership(site, group, "SiteCollaborator");
            }
        }
        return group;
    }

    protected void runPunchList(String itemType, String taskPrefix, String status, String dueDate) {
        createSite("SiteManager", user("starter"), "SiteContractorComm", user("contractor"), "SiteCompanyComm", user("company"));
        NodeRef item = createItem(itemType, dueDate, tomorrow());
        String workflowId = start(user("starter"), item);
        Assert.assertEquals("for_action", nodeService.getProperty(item, q(status)));
        String forAction = "lysewf:" + taskPrefix + "ForActionUserTask";
        String forVerification = "lysewf:" + taskPrefix + "ForVerificationUserTask";
        String forRetification = "lysewf:" + taskPrefix + "ForRetificationUserTask";
        Assert.assertEquals("done", endTask(user("contractor"), forAction, "done", item, status));
        Assert.assertEquals("closed_with_comments", endTask(user("company"), forVerification, "closed_with_comments", item, status));
        Assert.assertEquals("done", endTask(user("contractor"), forRetification, "for_verification", item, status));
        Assert.assertEquals("for_action", endTask(user("company"), forVerification, "return", item, status));
        Assert.assertEquals("done", endTask(user("contractor"), forAction, "done", item, status));
        Assert.assertEquals("closed", endTask(user("company"), forVerification, "closed", item, status));
        assertEnded(workflowId, item, status, "closed");
    }
}
