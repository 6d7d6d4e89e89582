/*
 * Starts a share-for-information workflow for each person in a receiver list, passing the shared
 * node and a description. The node's site is resolved with system rights, and no workflow starts
 * when the site node carries any lock.
 */
package no.quanolia.alfresco.repo.action.executer;

import java.util.Collection;
import java.util.List;

import no.quanolia.alfresco.repo.service.LyseWorkflowService;

import org.alfresco.repo.action.ParameterDefinitionImpl;
import org.alfresco.repo.action.executer.ActionExecuterAbstractBase;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.lock.LockStatus;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class ShareForInformationWorkflowActionExecuter extends ActionExecuterAbstractBase implements InitializingBean {
    
    public static final String PARAM_DESCRIPTION = "share_description";
    public static final String PARAM_RECEIVERS = "receivers";
    
	private static final Logger LOGGER = Logger.getLogger(ShareForInformationWorkflowActionExecuter.class);
    
    private LyseWorkflowService lyseWorkflowService;
    private SiteService siteService;
    private LockService lockService;

	/**
	 * Bean startup fails if any of the three services was not injected.
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(lyseWorkflowService, "lyseWorkflowService is null");
		Assert.notNull(lockService, "lockService is null");
		Assert.notNull(siteService, "siteService is null");
	}

	@Override
    protected void executeImpl(final Action action, final NodeRef datalistItemNodeRef) {
        
        // The site lookup runs as the system user, so it does not depend on the caller's read
        // access.
        SiteInfo site = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<SiteInfo>() {
			@Override
			public SiteInfo doWork() throws Exception {
				return siteService.getSite(datalistItemNodeRef);
			}
        });
        LockStatus siteLockStatus = lockService.getLockStatus(site.getNodeRef());
        // Any lock status other than NO_LOCK ends the action silently.
        if (siteLockStatus == LockStatus.NO_LOCK) {
	        final String description = (String) action.getParameterValue(PARAM_DESCRIPTION);
	        // Only description and receivers are read; this action has no due date or restriction.
	        final Collection<?> receivers = (Collection<?>) action.getParameterValue(PARAM_RECEIVERS);
	
	        if (LOGGER.isTraceEnabled()) {
	            LOGGER.trace(String.format("Description=%s, receivers=%s, datalistItemNodeRef=%s", description, receivers, datalistItemNodeRef));
	        }
	
	        // Entries that are not NodeRef objects are skipped without notice.
	        for (Object receiver : receivers) {
	        	if (receiver instanceof NodeRef) {
		            NodeRef personNodeRef = (NodeRef) receiver;
		            // Each person gets a separate workflow with the same node and description.
		            lyseWorkflowService.startShareForInformationWorkflow(datalistItemNodeRef, personNodeRef, description);
	        	}
	        }
        }
    }

    /**
     * Both parameters are mandatory; receivers is multi-valued and typed as node references.
     */
    @Override
    protected void addParameterDefinitions(List<ParameterDefinition> paramList) {
        paramList.add(new ParameterDefinitionImpl(PARAM_DESCRIPTION, DataTypeDefinition.TEXT, true, getParamDisplayLabel(PARAM_DESCRIPTION)));
        paramList.add(new ParameterDefinitionImpl(PARAM_RECEIVERS, DataTypeDefinition.NODE_REF, true, getParamDisplayLabel(PARAM_RECEIVERS), true));        
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setLockService(LockService lockService) {
        this.lockService = lockService;
    }

    public void setLyseWorkflowService(LyseWorkflowService lyseWorkflowService) {
        this.lyseWorkflowService = lyseWorkflowService;
    }
}
