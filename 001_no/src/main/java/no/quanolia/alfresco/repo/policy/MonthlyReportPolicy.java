/*
 * Moves each newly created monthly report item into the "Monthly Reports" folder of its site's
 * document library. init binds onCreateNode for the monthly report type at transaction commit and
 * needs the policy component set first. When the site, document library or folder can't be found,
 * the node stays where it was created and a warning is logged.
 */
package no.quanolia.alfresco.repo.policy;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies.OnCreateNodePolicy;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.Behaviour.NotificationFrequency;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.log4j.Logger;

/**
 * Manage monthly report related policies.
 * 
 */
public class MonthlyReportPolicy implements OnCreateNodePolicy {

    private static final Logger LOG = Logger.getLogger(MonthlyReportPolicy.class);

    /**
     * Looked up by searchSimple as a direct child name of the document library, so the folder must
     * sit directly there under exactly this name.
     */
    private static final String MR_FOLDER_NAME = "Monthly Reports";

    private NodeService nodeService;
    private SiteService siteService;
    private FileFolderService fileFolderService;
    private PolicyComponent policyComponent;
    private Behaviour onCreateNodePolicy;

    /**
     * JavaBehaviour finds onCreateNode through the policy's local name; policyComponent must
     * already be set or this throws a NullPointerException.
     */
    public void init() {
        onCreateNodePolicy = new JavaBehaviour(
            this, OnCreateNodePolicy.QNAME.getLocalName(), NotificationFrequency.TRANSACTION_COMMIT);
        policyComponent.bindClassBehaviour(
            OnCreateNodePolicy.QNAME, LyseDatalistModel.TYPE_MONTHLY_REPORT, onCreateNodePolicy);
    }

    /**
     * Move new node to designated folder.
     */
    @Override
    public void onCreateNode(ChildAssociationRef childAssocRef) {
        LOG.debug("Moving new node to designated folder ...");

        NodeRef mrDocument = childAssocRef.getChildRef();
        // A null site means the node is not inside any site, and the move is skipped.
        SiteInfo siteInfo = siteService.getSite(mrDocument);
        if (siteInfo != null) {
            // documentLibrary is the standard container name for a site's documents.
            NodeRef docLib = siteService.getContainer(siteInfo.getShortName(), "documentLibrary");
            if (docLib != null) {
                NodeRef mrFolder = fileFolderService.searchSimple(docLib, MR_FOLDER_NAME);
                if (mrFolder != null) {
                    // The node keeps the association QName it was created with; only its parent
                    // and the association type, cm:contains under the folder, change.
                    nodeService.moveNode(
                        mrDocument, mrFolder, ContentModel.ASSOC_CONTAINS, childAssocRef.getQName());
                } else {
                    LOG.warn("Could not find folder '" + MR_FOLDER_NAME + "'.");
                }
            } else {
                LOG.warn("Could not find document library.");
            }
        } else {
            LOG.warn("Could not find document site.");
        }
    }

    /////////////////////////////////////////////////
    // Setters
    /////////////////////////////////////////////////

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setFileFolderService(FileFolderService fileFolderService) {
        this.fileFolderService = fileFolderService;
    }

    public void setPolicyComponent(PolicyComponent policyComponent) {
        this.policyComponent = policyComponent;
    }

}
