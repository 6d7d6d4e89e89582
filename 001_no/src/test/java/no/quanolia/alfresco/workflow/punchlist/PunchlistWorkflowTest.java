package no.quanolia.alfresco.workflow.punchlist;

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

/** The punch list workflow from start to end, through rectification and one return. */
public class PunchlistWorkflowTest extends PunchWorkflowTestSupport {

    @Test
    public void actsIsVerifiedRectifiedReturnedAndClosed() {
        runPunchList("lysedl:punchList", "punchlist", "lyse:punchReviewStatus", "lyse:punchDueDate");
    }

    @Test
    public void attachmentRemovedOnTheTaskLeavesTheItem() {
        createSite("SiteManager", user("starter"), "SiteContractorComm", user("contractor"), "SiteCompanyComm", user("company"));
        NodeRef item = createItem("lysedl:punchList", "lyse:punchDueDate", tomorrow());
        NodeRef kept = attach(item, "kept.txt");
        NodeRef removed = attach(item, "removed.txt");
        start(user("starter"), item);
        completeTask(user("contractor"), "lysewf:punchlistForActionUserTask", "done", item, "lyse:punchReviewStatus",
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
