/*
 * Keeps the locked-from-project aspect of nodes in step with their site when the lockable aspect
 * is added or removed. Two class behaviours on cm:lockable, bound once per class load, react at
 * the first event to the aspect being added and removed. Adding lockable copies the marker from
 * the site onto the node, and removing lockable drops the marker from the node only if the site
 * carries it too. Both handlers run as the system user and do nothing for a node that no longer
 * exists or that lies outside any site.
 */
package no.quanolia.alfresco.repo.policy;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.service.LyseLockService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class ProjectLockPolicy extends AbstractPolicy implements InitializingBean, NodeServicePolicies.OnAddAspectPolicy, NodeServicePolicies.OnRemoveAspectPolicy {

	private static final Logger logger = Logger.getLogger(ProjectLockPolicy.class);

	/**
	 * Static, so the two behaviours are bound once per class load no matter how many beans of this
	 * class are created.
	 */
	private static boolean isInitialized = false;

	private SiteService siteService;
	
	private LyseLockService lockService;
	
	public void setLockService(LyseLockService lockService) {
		this.lockService = lockService;
	}
	
	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}
    
    @Override
    public void afterPropertiesSet() throws Exception { 
    	if (logger.isTraceEnabled()) {
    		logger.trace("Entered afterPropertiesSet");
    	}
    	if (!isInitialized) {
    		policyComponent.bindClassBehaviour(NodeServicePolicies.OnAddAspectPolicy.QNAME, ContentModel.ASPECT_LOCKABLE, new JavaBehaviour(this,   
                    "onAddAspect", Behaviour.NotificationFrequency.FIRST_EVENT)); 
            policyComponent.bindClassBehaviour(NodeServicePolicies.OnRemoveAspectPolicy.QNAME, ContentModel.ASPECT_LOCKABLE, new JavaBehaviour(this,   
                    "onRemoveAspect", Behaviour.NotificationFrequency.FIRST_EVENT));  
			isInitialized = true;
        }
    }

    @Override
    public void onAddAspect(final NodeRef nodeRef, QName qName) { 
    	// Runs as the system user, so reading the site node and adding the aspect succeed whatever
    	// rights the caller has.
    	AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() {
				if (nodeService.exists(nodeRef)) {
					// getSite returns null for a node outside a site, and the check below turns
					// that case into a no-op.
					SiteInfo site = siteService.getSite(nodeRef);
					// Add aspect if site has that aspect
					if (site != null && nodeService.hasAspect(site.getNodeRef(), LyseModel.ASPECT_LOCKED_FROM_PROJECT)) {
						nodeService.addAspect(nodeRef, LyseModel.ASPECT_LOCKED_FROM_PROJECT, null);
					}
				}
				return null;
			}
		});
    }

    @Override
    public void onRemoveAspect(final NodeRef nodeRef, QName qName) {
    	AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() {
				if (nodeService.exists(nodeRef)) {
					SiteInfo site = siteService.getSite(nodeRef);
					// Remove aspect from node if both the site and the node have it
					if (site != null && nodeService.hasAspect(site.getNodeRef(), LyseModel.ASPECT_LOCKED_FROM_PROJECT) && nodeService.hasAspect(nodeRef, LyseModel.ASPECT_LOCKED_FROM_PROJECT)) {
						nodeService.removeAspect(nodeRef, LyseModel.ASPECT_LOCKED_FROM_PROJECT);
					}
				}
				return null;
			}
		});
    }
}
