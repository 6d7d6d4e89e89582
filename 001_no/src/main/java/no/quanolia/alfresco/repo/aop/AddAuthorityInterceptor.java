/*
 * Wraps a call whose first two arguments are a parent and a child authority name. When that call
 * returns normally, it adds the child to a site base group chosen from the parent group's type.
 * The wrapped call and the base group step share one retrying transaction, so a failure in either
 * rolls both back, and a retry reruns both. The base group step runs as the system user, does
 * nothing when no site is found, and skips a user who already holds the group. The three services
 * must be injected through the setters before the first call.
 */
package no.quanolia.alfresco.repo.aop;

import java.util.Arrays;
import java.util.Set;

import no.quanolia.alfresco.workflow.utils.LyseStringUtils;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.transaction.TransactionService;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AddAuthorityInterceptor implements MethodInterceptor {

	private static Logger logger = Logger.getLogger(AddAuthorityInterceptor.class);
 

	private SiteService siteService;
	private AuthorityService authorityService;
	private TransactionService transactionService;
 
	@Override
	public Object invoke(final MethodInvocation invocation) throws Throwable {
		// Both arguments are cast to String before the transaction starts, so a wrapped method
		// whose first two parameters are not strings fails here with a ClassCastException that is
		// not logged by the catch below.
		final Object arguments[] = invocation.getArguments();
		final String parentAuthority = (String) arguments[0];
		final String childAuthority = (String) arguments[1];
		Object o;
		try {
					o = transactionService.getRetryingTransactionHelper().doInTransaction(
					new RetryingTransactionHelper.RetryingTransactionCallback<Object>() {

						@Override
						public Object execute() throws Throwable {
							Object o =  invocation.proceed();
							if (logger.isDebugEnabled()) {
								logger.debug("Before adding authority: " + childAuthority + " to: " + parentAuthority);
							}
							// This runs only after proceed returns, so the base group is never
							// touched when the wrapped call throws.
							addUserToBaseGroup(parentAuthority, childAuthority);
							return o;
						}
					});
		} catch (Throwable e) {
			// The exception is logged at info level and rethrown unchanged, so callers see the
			// same exception as without the interceptor.
			logger.info("Exception adding user to base group.", e);
			throw e;
		}

		return o;
	}

	private void addUserToBaseGroup(final String authorityName, final String userName) {
		
		
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {

			@Override
			public Void doWork() throws Exception {		
		
				String siteShortName = LyseStringUtils.extractSiteShortNameFromGroupName(authorityName);
				SiteInfo site = siteService.getSite(siteShortName);
				if (site != null) {
					String lyseGroupType = LyseStringUtils.extractLyseGroupType(authorityName);
					// A type containing Contractor qualifies, for example SiteContractor, but a
					// type containing ContractorObs or ContractorBase does not.
					if (StringUtils.contains(lyseGroupType, "Contractor") && 
							!StringUtils.contains(lyseGroupType, "ContractorObs") && 
							!StringUtils.contains(lyseGroupType, "ContractorBase")) {
						// Contractor adds are skipped on the hse-site and interface-site presets;
						// the company branch below has no such check.
						if (isValidSiteType(site)) {
							String siteBaseGroup = getContractorBaseGroupForSite(site);
							if (!hasBaseAuthority(userName, siteBaseGroup)) {
								authorityService.addAuthority(siteBaseGroup, userName);
							}
						}
					// Handle autochange of Company users added to main company roles:
					} else if ((StringUtils.contains(lyseGroupType, "Company") || StringUtils.contains(lyseGroupType, "SiteProjectController") || StringUtils.contains("SitePSProjectTeam", lyseGroupType)) &&
							!StringUtils.contains(lyseGroupType, "CompanyObs") &&
							!StringUtils.contains(lyseGroupType, "CompanyBase")) { 
						 // Reached for types containing Company or SiteProjectController, or types
						 // found inside the text SitePSProjectTeam, except those containing
						 // CompanyObs or CompanyBase.
						 String siteBaseGroup = getCompanyBaseGroupForSite(site);
						 if (!hasBaseAuthority(userName, siteBaseGroup)) {
							 authorityService.addAuthority(siteBaseGroup, userName);
						 }
					} 
				}
				
				return null;
			}
		});
	}

	/**
	 * A null or any other preset falls to the plain SiteCompanyBase role group; only mcc-site uses
	 * the MCC variant.
	 */
	private String getCompanyBaseGroupForSite(SiteInfo site) {
		if ("mcc-site".equals(site.getSitePreset())) {
			return siteService.getSiteRoleGroup(site.getShortName(), "SiteMCCCompanyBase");
		} else {
			return siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyBase");
		}
	}

	private String getContractorBaseGroupForSite(SiteInfo site) {
		if ("mcc-site".equals(site.getSitePreset())) {
			return siteService.getSiteRoleGroup(site.getShortName(), "SiteMCCContractors");
		} else {
			return siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorBase");
		}
	}
	
	/**
	 * Returns true for any preset other than hse-site and interface-site, including a null preset.
	 */
	private boolean isValidSiteType(SiteInfo site) {
		String sitePreset = site.getSitePreset();
		if (Arrays.asList("hse-site", "interface-site").contains(sitePreset)) {
			return false;
		}
		
		return true;
	}

	/**
	 * Membership is decided only by whether the set returned for the user contains the group name
	 * exactly.
	 */
	public boolean hasBaseAuthority(final String userName, final String authorityName) {
		Set<String> authoritiesForUser = authorityService.getAuthoritiesForUser(userName);
		if (authoritiesForUser.contains(authorityName)) {
			return true;
		} else {
			return false;
		}
	}
	
	
	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setAuthorityService(AuthorityService authorityService) {
		this.authorityService = authorityService;
	}

	public void setTransactionService(TransactionService transactionService) {
		this.transactionService = transactionService;
	}


	

}
