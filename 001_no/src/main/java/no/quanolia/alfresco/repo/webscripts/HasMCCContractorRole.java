/*
 * Tells whether a user belongs to any contractor authority. It scans every authority that
 * AuthorityService returns for the userName parameter and puts a JSON object with a boolean
 * "contractor" into the model under "json".
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.alfresco.service.cmr.security.AuthorityService;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class HasMCCContractorRole extends DeclarativeWebScript implements InitializingBean {

	private AuthorityService authorityService; 
	private final static Logger LOGGER = Logger.getLogger(HasMCCContractorRole.class);


	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache)
	{
		if(LOGGER.isTraceEnabled()) {
			LOGGER.trace(HasMCCContractorRole.class.getName()+".executeImpl");
		}
		Map<String, Object> result = new HashMap<String, Object>();

		//Parameters
		String userName = req.getParameter("userName");

		Set<String> authorities = authorityService.getAuthoritiesForUser(userName);
		boolean contractor = false;
		for (String auth : authorities) {
			// Matching is by substring, so any authority whose name contains one of the four
			// markers counts; one match is enough, and later matches leave the flag true.
			if(auth.contains("SiteContractorBase") || auth.contains("SiteMCCContractors") || auth.contains("SiteContractorComm") || auth.contains("SiteMCCContractorMC")) {
				contractor = true;
			}
		}
		try {
			JSONObject resultObj = new JSONObject();
					resultObj.put("contractor", contractor);
			result.put("json", resultObj);
		} catch (JSONException e) {
			LOGGER.error(e);
		}

		return result;
	}

	/**
	 * Runs once after Spring injects properties and fails bean creation when authorityService was
	 * not set.
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(authorityService);
	}


	public void setAuthorityService(AuthorityService authorityService) {
		this.authorityService = authorityService;
	}
}
