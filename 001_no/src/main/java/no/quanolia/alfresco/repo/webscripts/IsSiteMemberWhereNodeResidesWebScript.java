/*
 * Tells the caller whether they are a member of the site that contains a given node. executeImpl
 * parses the nodeRef parameter and checks that the node exists. It then resolves the node's site
 * and asks SiteService whether the current user is a member. The answer goes under "result" as
 * {"siteMember": true|false}. These lookups run with the caller's own authentication, not as
 * system.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.impl.util.json.JSONObject;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthenticationService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class IsSiteMemberWhereNodeResidesWebScript extends DeclarativeWebScript implements
		InitializingBean {

	protected AuthenticationService authenticationService;
	private SiteService siteService;
	private NodeService nodeService;
	private static final Logger logger = Logger.getLogger(IsSiteMemberWhereNodeResidesWebScript.class);

	public IsSiteMemberWhereNodeResidesWebScript() {
		super();
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setAuthenticationService(
			AuthenticationService authenticationService) {
		this.authenticationService = authenticationService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(this.siteService, "siteService");
		Assert.notNull(this.nodeService, "nodeService");
		Assert.notNull(this.authenticationService, "authenticationService");
	}

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req,
			Status status, Cache cache) {
		Map<String, Object> result = new HashMap<String, Object>();

		boolean siteMember = false;
		String currentUser = this.authenticationService.getCurrentUserName();
		String nodeRefString = req.getParameter("nodeRef");
		NodeRef nodeRef = null;
		// A missing nodeRef parameter leaves nodeRef null. A node that does not exist is filtered
		// on the next line, so neither case reaches the site service, and both answer false.
		if (nodeRefString != null) {
			nodeRef = new NodeRef(nodeRefString);
		}
		if (nodeRef != null && nodeService.exists(nodeRef)) {
			// Any exception from the site lookup or membership check is only logged at debug
			// level. The answer then stays false instead of turning into an error response.
			try {
				SiteInfo site = siteService.getSite(nodeRef);
				// A node that is not inside a site returns a null SiteInfo and is reported as a
				// non-member.
				if (site != null) {
					siteMember = siteService.isMember(site.getShortName(),
							currentUser);
				}
			} catch (Exception e) {
				logger.debug("user is not member");
			}
		}
		result.put("result", new JSONObject().put("siteMember", siteMember));
		return result;
	}
}
