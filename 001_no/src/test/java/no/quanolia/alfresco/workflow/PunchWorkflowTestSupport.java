/*
 * Extends ActionWorkflowTestSupport by overriding how sites and items are created, so the workflow
 * tests run against sites set up by the module's ProjectService. It also adds two scenario runners
 * for punch-list workflows. createSite first creates and initiates the site as admin in one new
 * transaction, then creates users and memberships as system in a second one. createItem finds or
 * creates the data list of the type, fills the item in one transaction, and then checks that the
 * module gave it an id. runPunchList walks a workflow through action, verification with comments,
 * rectification, a return and closure, checking the status after each task;
 * runAttachmentRemovedOnTheTask checks that an attachment removed on the action task is deleted.
 */
package no.quanolia.alfresco.workflow;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.transaction.TransactionService;
import org.junit.Assert;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.project.ProjectService;

/**
 * Site and items for the punch list, MCC, query, correspondence, share and invitation workflow tests,
 * and the punch-list shape: the contractor's commissioning representatives act, the company's verify
 * and close with comments, the contractor rectifies, the company returns it once for action and then
 * closes it.
 */
public class PunchWorkflowTestSupport extends ActionWorkflowTestSupport {

    /**
     * The data list model's item type property, built from the namespace URI because it is used
     * both to find a list and to create one.
     */
    private static final QName PROP_DATA_LIST_ITEM_TYPE = QName.createQName("http://www.alfresco.org/model/datalist/1.0", "dataListItemType");
    /**
     * The four standard roles go through setMembership; any other role name is treated as a site
     * role group.
     */
    private static final List<String> SITE_ROLES = List.of("SiteManager", "SiteCollaborator", "SiteContributor", "SiteConsumer");

    /**
     * Both beans come from the inherited context when the test object is constructed.
     */
    private final ProjectService projectService = (ProjectService) context.getBean("lyse.projectService");
    private final RetryingTransactionHelper transactions = ((TransactionService) context.getBean("TransactionService"))
            .getRetryingTransactionHelper();

    /** The site preset the test's data lists belong to: by the test's package, civil, MCC or else EPC. */
    protected String preset() {
        // The package name picks the preset: ".civil" anywhere gives civil-site, ".mcc." gives
        // mcc-site, and anything else gives contractor-project; civil is tested first, so a
        // package matching both gets civil-site.
        String name = getClass().getPackage().getName();
        return name.contains(".civil") ? "civil-site" : name.contains(".mcc.") ? "mcc-site" : "contractor-project";
    }

    /**
     * A new site of the preset, set up by the module's ProjectService.initiateProjectSite (role groups,
     * data lists, attachment folders); roleUsers pairs a site role or a site role group with a new user.
     */
    @Override
    protected void createSite(String... roleUsers) {
        // doInTransaction(callback, false, true) runs a read-write callback in a new transaction,
        // so the site is committed before any membership is added; the site name doubles as short
        // name and title.
        AuthenticationUtil.runAs(() -> transactions.doInTransaction(() -> {
            projectService.initiateProjectSite(siteService.createSite(preset(), site, site, "", SiteVisibility.PUBLIC, null).getNodeRef());
            return null;
        }, false, true), AuthenticationUtil.getAdminUserName());
        AuthenticationUtil.runAsSystem(() -> transactions.doInTransaction(() -> {
            // roleUsers alternates role and user, so it must have even length or the i + 1 read
            // runs past its end.
            for (int i = 0; i < roleUsers.length; i += 2) {
                String user = roleUsers[i + 1];
                // Existing people are reused, so one user name may appear in several calls; a new
                // person gets the user name as first name and "Tester" as last name.
                if (!personService.personExists(user)) {
                    Map<QName, Serializable> person = new HashMap<QName, Serializable>();
                    person.put(ContentModel.PROP_USERNAME, user);
                    person.put(ContentModel.PROP_FIRSTNAME, user);
                    person.put(ContentModel.PROP_LASTNAME, "Tester");
                    person.put(ContentModel.PROP_EMAIL, user + "@example.com");
                    personService.createPerson(person);
                }
                // A group role such as SiteContractorComm must already exist as an authority after
                // initiateProjectSite, and the assertion names the group when it does not.
                if (SITE_ROLES.contains(roleUsers[i])) {
                    siteService.setMembership(site, user, roleUsers[i]);
                } else {
                    String group = siteService.getSiteRoleGroup(site, roleUsers[i]);
                    Assert.assertTrue(group, authorityService.authorityExists(group));
                    authorityService.addAuthority(group, user);
                }
            }
            return null;
        }, false, true));
    }

    /**
     * An item of the type, made in one transaction in the site's data list of that type (a new
     * list of the type where the preset has none); values that are NodeRefs become associations.
     * It must get its id from the module's data list item policies.
     */
    @Override
    protected NodeRef createItem(String type, Object... values) {
        NodeRef item = AuthenticationUtil.runAsSystem(() -> transactions.doInTransaction(() -> {
            NodeRef dataLists = siteService.getContainer(site, "dataLists");
            NodeRef list = null;
            // Every list is scanned and the last one whose item type matches wins.
            for (ChildAssociationRef child : nodeService.getChildAssocs(dataLists)) {
                if (type.equals(nodeService.getProperty(child.getChildRef(), PROP_DATA_LIST_ITEM_TYPE))) {
                    list = child.getChildRef();
                }
            }
            // With no matching list, one is created whose name replaces the colon, for example
            // "lysedl:genericActionList" becomes "lysedl-genericActionList".
            if (list == null) {
                Map<QName, Serializable> listProperties = new HashMap<QName, Serializable>();
                listProperties.put(ContentModel.PROP_NAME, type.replace(':', '-'));
                listProperties.put(PROP_DATA_LIST_ITEM_TYPE, type);
                list = nodeService.createNode(dataLists, ContentModel.ASSOC_CONTAINS, q("lyse:list"),
                        QName.createQName("http://www.alfresco.org/model/datalist/1.0", "dataList"), listProperties).getChildRef();
            }
            Map<QName, Serializable> properties = new HashMap<QName, Serializable>();
            Map<QName, NodeRef> associations = new HashMap<QName, NodeRef>();
            // values alternates a prefixed name and a value; NodeRef values become associations,
            // and any other value must be Serializable or the cast fails.
            for (int i = 0; i < values.length; i += 2) {
                if (values[i + 1] instanceof NodeRef) {
                    associations.put(q((String) values[i]), (NodeRef) values[i + 1]);
                } else {
                    properties.put(q((String) values[i]), (Serializable) values[i + 1]);
                }
            }
            NodeRef created = nodeService.createNode(list, ContentModel.ASSOC_CONTAINS, q("lyse:item"), q(type), properties).getChildRef();
            // Associations are created only after the item exists, since they need it as their
            // source.
            for (Map.Entry<QName, NodeRef> association : associations.entrySet()) {
                nodeService.createAssociation(created, association.getValue(), association.getKey());
            }
            return created;
        }, false, true));
        // Checked after the transaction has committed, when the module's data list item policies
        // must have set the id.
        Assert.assertNotNull("item id of " + type, nodeService.getProperty(item, LyseDatalistModel.PROP_DATALISTITEM_ID));
        return item;
    }

    protected void runPunchList(String itemType, String taskPrefix, String status, String dueDate) {
        // The starter manages the site; the contractor and the company join through their
        // commissioning role groups.
        createSite("SiteManager", user("starter"), "SiteContractorComm", user("contractor"), "SiteCompanyComm", user("company"));
        // dueDate names the due date property and is set to tomorrow; status names the status
        // property checked after each step.
        NodeRef item = createItem(itemType, dueDate, tomorrow());
        String workflowId = start(user("starter"), item);
        Assert.assertEquals("for_action", nodeService.getProperty(item, q(status)));
        String forAction = "lysewf:" + taskPrefix + "ForActionUserTask";
        String forVerification = "lysewf:" + taskPrefix + "ForVerificationUserTask";
        String forRetification = "lysewf:" + taskPrefix + "ForRetificationUserTask";
        // Each endTask ends the named task as the given user with the given outcome, and its
        // result is compared with the expected status; for example, rectification ended with
        // for_verification gives done, and return gives for_action.
        Assert.assertEquals("done", endTask(user("contractor"), forAction, "done", item, status));
        Assert.assertEquals("closed_with_comments", endTask(user("company"), forVerification, "closed_with_comments", item, status));
        Assert.assertEquals("done", endTask(user("contractor"), forRetification, "for_verification", item, status));
        Assert.assertEquals("for_action", endTask(user("company"), forVerification, "return", item, status));
        Assert.assertEquals("done", endTask(user("contractor"), forAction, "done", item, status));
        // The third verification closes the item, and assertEnded checks that the workflow has
        // ended with the status closed.
        Assert.assertEquals("closed", endTask(user("company"), forVerification, "closed", item, status));
        assertEnded(workflowId, item, status, "closed");
    }

    /** A file removed on the for-action task leaves the item and is deleted; the other stays. */
    protected void runAttachmentRemovedOnTheTask(String itemType, String taskPrefix, String status, String dueDate) {
        createSite("SiteManager", user("starter"), "SiteContractorComm", user("contractor"), "SiteCompanyComm", user("company"));
        NodeRef item = createItem(itemType, dueDate, tomorrow());
        NodeRef kept = attach(item, "kept.txt");
        NodeRef removed = attach(item, "removed.txt");
        start(user("starter"), item);
        // The removed file's node reference is submitted in the task form's
        // assoc_lysedl_attachments_removed field while the task is completed with done.
        completeTask(user("contractor"), "lysewf:" + taskPrefix + "ForActionUserTask", "done", item, status,
                "assoc_lysedl_attachments_removed", removed.toString());
        // The checks below run as admin; the user is set on the current thread and stays set for
        // the rest of the test.
        AuthenticationUtil.setFullyAuthenticatedUser(AuthenticationUtil.getAdminUserName());
        Assert.assertEquals(Collections.singletonList(kept), lyseWorkflowService.getAssociatedNodes(item, LyseDatalistModel.ASSOC_ATTACHMENTS));
        Assert.assertFalse(nodeService.exists(removed));
    }

    private NodeRef attach(NodeRef item, String name) {
        // As system, a content node named by the argument is created in the site's document
        // library and attached to the item through the attachments association; the document is
        // returned.
        return AuthenticationUtil.runAsSystem(() -> {
            NodeRef document = nodeService.createNode(siteService.getContainer(site, "documentLibrary"), ContentModel.ASSOC_CONTAINS,
                    q("lyse:attachment"), ContentModel.TYPE_CONTENT, Collections.<QName, Serializable>singletonMap(ContentModel.PROP_NAME, name)).getChildRef();
            nodeService.createAssociation(item, document, LyseDatalistModel.ASSOC_ATTACHMENTS);
            return document;
        });
    }
}
