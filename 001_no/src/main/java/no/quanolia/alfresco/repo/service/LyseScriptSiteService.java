/*
 * Extends the script site service with site lookup by node, site lookup as system and role group
 * lookup, and narrows site listings by visibility and membership. getSites filters the parent's
 * result so a user sees public sites and sites they belong to, or every returned site when they
 * are an admin. setSiteService both passes the service to the parent and keeps it in a field for
 * these methods.
 */
package no.quanolia.alfresco.repo.service;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Arrays;

import javax.annotation.Nullable;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.script.ScriptSiteService;
import org.alfresco.repo.site.script.Site;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.site.SiteVisibility;

public class LyseScriptSiteService extends ScriptSiteService {

	protected SiteService siteService;
	private AuthorityService authorityService;

	@Override
	public void setSiteService(SiteService siteService) {
		super.setSiteService(siteService);
		this.siteService = siteService;
	}

	public Site getSiteByNodeRef(NodeRef ref) {
		return getSite(siteService.getSite(ref).getShortName());
	}

	/**
	 * The name lookup runs as system, so a site the caller cannot read is still returned.
	 */
	public Site getSiteAsAdmin(final String shortName) {
		return AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Site>() {
			@Override
			public Site doWork() throws Exception {
				return getSite(shortName);
			}
		});
	}

	/**
	 * Only keep public sites and sites the current user is a member of, unless the user is an admin.
	 */
	@Override
	public Site[] getSites(String filter, String sitePresetFilter, int size) {
		// Filtering happens after the parent has applied size, so fewer than size sites can come
		// back; for example, a size of 10 that includes 4 private sites the user does not belong
		// to yields 6.
		return Iterables.toArray(Iterables.filter(Arrays.asList(super.getSites(filter, sitePresetFilter, size)), new Predicate<Site>() {
			@Override
			public boolean apply(@Nullable Site site) {
				// Null entries are dropped, and visibility is compared as the enum's string name.
				return site != null
						&& (site.getVisibility().equals(SiteVisibility.PUBLIC.toString())
								|| siteService.isMember(site.getShortName(),
										AuthenticationUtil.getFullyAuthenticatedUser()) || authorityService.hasAdminAuthority());
			}
		}), Site.class);
	}

	public String getSiteRoleGroup(String sitename, String role) {
		return siteService.getSiteRoleGroup(sitename, role);
	}

	public void setAuthorityService(AuthorityService authorityService) {
		this.authorityService = authorityService;
	}
}
