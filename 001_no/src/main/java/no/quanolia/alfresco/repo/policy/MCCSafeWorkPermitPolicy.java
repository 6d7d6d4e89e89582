/*
 * Copies a contractor's site short name and title onto a safe work permit item when the permit's
 * contractor association is created, and removes both properties when that association is deleted.
 * Both handlers run at commit as the system user and first check that the nodes still exist.
 * afterPropertiesSet runs the parent setup, checks the injected services, then binds the two
 * handlers to the contractor association of the permit type.
 */
package no.quanolia.alfresco.repo.policy;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import no.quanolia.alfresco.repo.activities.LyseActivityService;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies.OnCreateAssociationPolicy;
import org.alfresco.repo.node.NodeServicePolicies.OnDeleteAssociationPolicy;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class MCCSafeWorkPermitPolicy extends AbstractPolicy implements OnCreateAssociationPolicy, OnDeleteAssociationPolicy, InitializingBean {

    private static final Logger LOGGER = Logger.getLogger(MCCSafeWorkPermitPolicy.class);
    private SiteService siteService;
    private DatalistIDService datalistIDService;
    private LyseActivityService lyseActivityService;

    @Override
    public void onCreateAssociation(final AssociationRef nodeAssocRef) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entered onCreateAssociation");
        }

        final NodeRef mccSafeWorkPermitNodeRef = nodeAssocRef.getSourceRef();
        final NodeRef contractNodeRef = nodeAssocRef.getTargetRef();

        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
            public Object doWork() throws Exception {
                // At commit either node may already be gone. If so, the step is only traced and
                // nothing is written.
                if (nodeService.exists(mccSafeWorkPermitNodeRef) && nodeService.exists(contractNodeRef)) {

                    // The contractor node's authority name is the key used to find its site.
                    String contractGroup = (String) nodeService.getProperty(
                            contractNodeRef,
                            ContentModel.PROP_AUTHORITY_NAME);

                    // The contractor node's authority name is used to resolve its site. If no site
                    // resolves, nothing is copied.
                    String contractSite = siteService.resolveSite(contractGroup);
                    // getSite is called only when a site short name resolved; otherwise the info
                    // stays null and the method returns early.
                    SiteInfo contractSiteInfo = contractSite == null ? null : siteService.getSite(contractSite);

                    if (contractSiteInfo == null) {
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace("onCreateAssociation: no site found for group: " + contractGroup);
                        }
                        return null;
                    }

                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format(
                                "Site: %s, display name: %s",
                                contractSiteInfo.getShortName(), contractSiteInfo.getTitle()));
                    }

                    // The short name and the title are stored as separate properties, so both can
                    // be read without another site lookup.
                    nodeService.setProperty(
                            mccSafeWorkPermitNodeRef,
                            LyseModel.PROP_SWP_CONTRACTOR_SITE_NAME,
                            contractSiteInfo.getShortName());
                    nodeService.setProperty(
                            mccSafeWorkPermitNodeRef,
                            LyseModel.PROP_SWP_CONTRACTOR_SITE_DISPLAY_NAME,
                            contractSiteInfo.getTitle());
                } else {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format(
                                "onCreateAssociation: one of the nodes did not exist: %s / %s ",
                                mccSafeWorkPermitNodeRef,
                                contractNodeRef));
                    }
                }

                return null;
            }
        });
    }

    @Override
    public void onDeleteAssociation(AssociationRef nodeAssocRef) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entered onDeleteAssociation");
        }

        final NodeRef mccSafeWorkPermitNodeRef = nodeAssocRef.getSourceRef();

        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
            public Object doWork() throws Exception {
                if (nodeService.exists(mccSafeWorkPermitNodeRef)) {
                    nodeService.removeProperty(
                            mccSafeWorkPermitNodeRef,
                            LyseModel.PROP_SWP_CONTRACTOR_SITE_NAME);
                    nodeService.removeProperty(
                            mccSafeWorkPermitNodeRef,
                            LyseModel.PROP_SWP_CONTRACTOR_SITE_DISPLAY_NAME);
                } else {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("onDeleteAssociation: node did not exist anymore: " + mccSafeWorkPermitNodeRef);
                    }
                }

                return null;
            }
        });
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The parent setup runs before the null checks and the bindings.
        super.afterPropertiesSet();

        Assert.notNull(siteService, "You need to provide an instance of SiteService!");
        Assert.notNull(datalistIDService, "You need to provide an instance of DatalistIDService!");
        Assert.notNull(lyseActivityService, "You need to provide an instance of LyseActivityService!");

        // Both handlers are bound at TRANSACTION_COMMIT to the contractor association of the
        // permit type, so they run once the transaction commits.
        this.policyComponent.bindAssociationBehaviour(
                QName.createQName(OnCreateAssociationPolicy.QNAME.getNamespaceURI(),
                        OnCreateAssociationPolicy.QNAME.getLocalName()), LyseDatalistModel.TYPE_MCC_SAFE_WORK_PERMIT,
                LyseModel.ASSOC_SWP_CONTRACTOR,  new JavaBehaviour(this, "onCreateAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
        this.policyComponent.bindAssociationBehaviour(
                QName.createQName(OnDeleteAssociationPolicy.QNAME.getNamespaceURI(),
                        OnDeleteAssociationPolicy.QNAME.getLocalName()), LyseDatalistModel.TYPE_MCC_SAFE_WORK_PERMIT,
                LyseModel.ASSOC_SWP_CONTRACTOR,  new JavaBehaviour(this, "onDeleteAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
    }

    /**
     * Injected services. Each is checked for null in afterPropertiesSet.
     */
    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setDatalistIDService(DatalistIDService datalistIDService) {
        this.datalistIDService = datalistIDService;
    }

    public void setLyseActivityService(LyseActivityService lyseActivityService) {
        this.lyseActivityService = lyseActivityService;
    }
}
