/*
 * Copies the short name of the enclosing site into a node's PROP_SHORTNAME property when the
 * ASPECT_REPLICATE_SHORTNAME aspect is added. The handler is bound at initialization with
 * FIRST_EVENT, so it runs when the aspect is added rather than at commit.
 */
package no.quanolia.alfresco.repo.policy;

import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;

public class ReplicateShortnameAspect extends AbstractPolicy
        implements NodeServicePolicies.OnAddAspectPolicy {

    private static final Logger LOGGER = Logger.getLogger(ReplicateShortnameAspect.class);

    private SiteService siteService;

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();
        if (LOGGER.isTraceEnabled()) { LOGGER.trace("Initializing component"); }

        this.policyComponent.bindClassBehaviour(
                NodeServicePolicies.OnAddAspectPolicy.QNAME, LyseModel.ASPECT_REPLICATE_SHORTNAME,
                new JavaBehaviour(this, "onAddAspect", Behaviour.NotificationFrequency.FIRST_EVENT));
    }

    @Override
    public void onAddAspect(NodeRef nodeRef, QName aspectTypeQName) {
        // A node that no longer exists, or one that is not in any site, is left unchanged.
        if (this.nodeService.exists(nodeRef)) {
            SiteInfo site = this.siteService.getSite(nodeRef);
            if (site != null) {
                this.nodeService.setProperty(nodeRef, LyseModel.PROP_SHORTNAME, site.getShortName());
            }
        }
    }
}
