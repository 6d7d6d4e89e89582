package no.quanolia.alfresco.workflow.civilpunchlist;

import java.io.Serializable;
import java.util.Collections;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.junit.Assert;
import org.junit.Test;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.workflow.PunchWorkflowTestSupport;

/** The civil punch list workflow from start to end, through rectification and one return. */
public class CivilPunchlistWorkflowTest extends PunchWorkflowTestSupport {

    @Test
    public void actsIsVerifiedRectifiedReturnedAndClosed() {
        runPunchList("lysedl:civilPunchList", "civilpunchlist", "lyse:civilpunchReviewStatus", "lyse:civilpunchDueDate");
    }

    @Test
    public void attachmentRemovedOnTheTaskLeavesTheItem() {
        createSite("SiteManager", user("starter"), "SiteContractorComm", user("contractor"), "SiteCompanyComm", user("company"));
        NodeRef item = createItem("lysedl:civilPunchList", "lyse:civilpunchDueDate", tomorrow());
        NodeRef kept = attach(item, "kept.txt");
        NodeRef removed = attach(item, "removed.txt");
        start(user("starter"), item);
        completeTask(user("contractor"), "lysewf:civilpunchlistForActionUserTask", "done", item, "lyse:civilpunchReviewStatus",
                "assoc_lysedl_attachments_removed", removed.toString());
        AuthenticationUtil.setFullyAuthenticatedUser(AuthenticationUtil.getAdminUserName());
        Assert.assertEquals(Collections.singletonList(kept), lyseWorkflowService.getAssociatedNodes(item, LyseDatalistModel.ASSOC_ATTACHMENTS));
        Assert.assertFalse(nodeService.exists(removed));
    }

    private NodeRef attach(NodeRef item, String name) {
        return AuthenticationUtil.runAsSystem(() -> {
            NodeRef document = nodeService.createNode(siteService.getContainer(site, "documentLibrary"), ContentModel.ASSOC_CONTAINS,
                    q("lyse:attachment"), ContentModel.TYPE_CONTENT, Collections.<QName, Serializable>singletonMap(ContentModel.PROP_NAME, name)).getChildRef();
            nodeService.createAssociation(item, document, LyseDatalistModel.ASSOC_ATTACHMENTS);
            return document;
        });
    }
}
