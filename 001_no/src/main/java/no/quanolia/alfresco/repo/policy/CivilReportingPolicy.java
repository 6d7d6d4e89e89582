package no.quanolia.alfresco.repo.policy;

import java.io.Serializable;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;

/**
 * Moves new civil reporting items to the designated folder.
 */
public class CivilReportingPolicy implements NodeServicePolicies.OnCreateNodePolicy,
        NodeServicePolicies.OnUpdatePropertiesPolicy {

    /**
     * Class logger.
     */
    private static final Logger LOG = Logger.getLogger(CivilReportingPolicy.class);

    /**
     * Name of the destination folder.
     */
    private static final String MR_FOLDER_NAME = "Reporting";

    /**
     * Service references.
     */
    private NodeService nodeService;
    private SiteService siteService;
    private FileFolderService fileFolderService;
    private PolicyComponent policyComponent;

    /**
     * Behaviour instances.
     */
    private Behaviour onCreateNodePolicy;
    private Behaviour onUpdateProperties;


    /**
     * Initializes all Policies.
     */
    public void init() {
        // Both behaviours run at transaction commit, so they see the final state of the node.
        this.onCreateNodePolicy = new JavaBehaviour(this, NodeServicePolicies.OnCreateNodePolicy.QNAME.getLocalName(),
                Behaviour.NotificationFrequency.TRANSACTION_COMMIT);
        this.onUpdateProperties = new JavaBehaviour(this, NodeServicePolicies.OnUpdatePropertiesPolicy.QNAME.getLocalName(),
                Behaviour.NotificationFrequency.TRANSACTION_COMMIT);

        // Bind policy for node creation
        policyComponent.bindClassBehaviour(
                NodeServicePolicies.OnCreateNodePolicy.QNAME, LyseDatalistModel.TYPE_CIVIL_REPORTING,
                this.onCreateNodePolicy);

        // Bind to property update policy for civil reporting node
        policyComponent.bindClassBehaviour(
        		NodeServicePolicies.OnUpdatePropertiesPolicy.QNAME, LyseDatalistModel.TYPE_CIVIL_REPORTING,
                this.onUpdateProperties);

    }

    /**
     * Called after creation of the node.
     *
     * @param childAssocRef
     *            Reference to the newly created node.
     */
    public void onCreateNode(ChildAssociationRef childAssocRef) {
        LOG.debug("Moving new node to designated folder ...");
        NodeRef mrDocument = childAssocRef.getChildRef();
        SiteInfo siteInfo = siteService.getSite(mrDocument);

        // Each lookup failure only logs a warning and leaves the node where it was created.
        if (siteInfo != null) {
            NodeRef docLib = siteService.getContainer(
                    siteInfo.getShortName(),
                    "documentLibrary"
            );

            if (docLib != null) {
                // searchSimple looks only for a direct child named "Reporting" under the document
                // library.
                NodeRef mrFolder = fileFolderService.searchSimple(docLib, MR_FOLDER_NAME);

                if (mrFolder != null) {
                    // The node keeps its original association QName when it is moved.
                    nodeService.moveNode(
                            mrDocument,
                            mrFolder,
                            ContentModel.ASSOC_CONTAINS,
                            childAssocRef.getQName()
                    );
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

    /**
     * Called after update of the node's properties.
     *
     * @param nodeRef
     * @param before
     * @param after
     */
    @Override
    public void onUpdateProperties(NodeRef nodeRef, Map<QName, Serializable> before, Map<QName, Serializable> after) {
        // Same exclusivity rule as the QC policy. Setting a week blanks the month, and setting a
        // month from null or empty clears the week.
        Object before_month = before.get(LyseModel.PROP_MONTH);
        Object before_week = before.get(LyseModel.PROP_WEEK);
        Object after_month = after.get(LyseModel.PROP_MONTH);
        Object after_week = after.get(LyseModel.PROP_WEEK);

        // Set month value to an empty string
        boolean bWeek = null == before_week && null != after_week;
        if (bWeek) {
            nodeService.setProperty(nodeRef, LyseModel.PROP_MONTH, "");
            LOG.debug("set month value to \"\" on " + nodeRef.getId());
        }

        // Set week value to null
        boolean bMonth = ((null == before_month || before_month.equals("")) && null != after_month && !after_month.equals(""));
        if (bMonth) {
            nodeService.setProperty(nodeRef, LyseModel.PROP_WEEK, null);
            LOG.debug("set week value to null on " + nodeRef.getId());
        }

    }

    /**
     * Setup method used by Spring.
     *
     * @param nodeService
     *            Instance of {@link NodeService}.
     */
    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    /**
     * Setup method used by Spring.
     *
     * @param siteService
     *            Instance of {@link SiteService}.
     */
    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    /**
     * Setup method used by Spring.
     *
     * @param fileFolderService
     *            Instance of {@link FileFolderService}.
     */
    public void setFileFolderService(FileFolderService fileFolderService) {
        this.fileFolderService = fileFolderService;
    }

    /**
     * Setup method used by Spring.
     *
     * @param policyComponent
     *            Instance of {@link PolicyComponent}.
     */
    public void setPolicyComponent(PolicyComponent policyComponent) {
        this.policyComponent = policyComponent;
    }
}
