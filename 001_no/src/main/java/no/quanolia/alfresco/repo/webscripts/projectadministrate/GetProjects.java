/*
 * Lists project sites, meaning children of the site root whose site preset equals the fixed
 * project preset. A project is listed only when the caller is a member of at least one site it
 * points to through a target association. The optional filter parameter narrows the list to all,
 * active or inactive projects, where active means the node lacks the disabled-site aspect. Each
 * listed project becomes a map of display strings, and the list is sorted by short name under
 * "items".
 */
package no.quanolia.alfresco.repo.webscripts.projectadministrate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class GetProjects extends DeclarativeWebScript implements
		InitializingBean {

	protected NodeService nodeService;
	protected SiteService siteService;

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req,
			Status status, Cache cache) {

		Map<String, Object> result = new HashMap<String, Object>();
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		
		// The filter is optional. Null or empty behaves like "all".
		String filter = req.getParameter("filter");
		
		final String user = AuthenticationUtil.getFullyAuthenticatedUser();

		// Candidates are found by property value under the site root, so only sites with this
		// exact preset are visited. This lookup runs as the caller, outside any system block.
		final List<ChildAssociationRef> sites = nodeService
				.getChildAssocsByPropertyValue(siteService.getSiteRoot(),
						SiteModel.PROP_SITE_PRESET, "lyse-project");

		for (final ChildAssociationRef child : sites) {
			
	
			
			// Each candidate is checked as the system user, so its associations and their target
			// sites can be read whatever the caller's rights are. A null return means the project
			// is not listed.
			SiteInfo site = AuthenticationUtil.runAsSystem(new RunAsWork<SiteInfo>() {

				public SiteInfo doWork() throws Exception {

					
					SiteInfo site = siteService.getSite(child.getChildRef());

					// Every target association is followed, whatever its type. Each target's
					// cm:name is then used as a site short name for the membership test.
					List<AssociationRef> assocs = nodeService.getTargetAssocs(
							site.getNodeRef(),
							RegexQNamePattern.MATCH_ALL);

					// One membership is enough, but the loop still visits every target. Example:
					// targets a and b, with the caller a member of b only, gives true.
					boolean isMemberOfAProject = false;
					
					for (AssociationRef assoc : assocs) {
						NodeRef childSite = assoc.getTargetRef();
						String childShortName = (String) nodeService
								.getProperty(childSite, ContentModel.PROP_NAME);

						if (siteService.isMember(childShortName, user)) {
							isMemberOfAProject = true;
						}
					}
					
					if(isMemberOfAProject) {
						return site;
					}
					
					return null;
				}
				
				
			});
			// The display map is built outside the system block, so these property and aspect
			// reads run as the caller.
			if(site != null) {

				Map<String, String> siteItem = new HashMap<String, String>();
				siteItem.put("description", site.getDescription());
				siteItem.put("isPublic",
						String.valueOf(site.getIsPublic()));
				siteItem.put("shortName", site.getShortName());
				siteItem.put("visibility", site.getVisibility()
						.toString());
				siteItem.put("sitePreset", site.getSitePreset());
				siteItem.put("title", site.getTitle());

				siteItem.put("url", "/alfresco/s/api/sites/" + site.getShortName());
				siteItem.put("disabled", String.valueOf(nodeService.hasAspect(site.getNodeRef(),
						LyseModel.ASPECT_DISABLED_SITE)));
				siteItem.put("phase", (String) nodeService.getProperty(
						site.getNodeRef(),
						LyseProjectModel.PROP_PROJECT_PHASE));

				// Filter values are compared case-insensitively, so "ACTIVE" matches "active". A
				// non-empty value matching none of the three branches, such as "closed", adds
				// nothing, and the result is then an empty list.
				if (!StringUtils.isEmpty(filter)) {
					if (StringUtils.equalsIgnoreCase(filter, "all")) {
						// Add them all
						items.add(siteItem);
					} else if (StringUtils
							.equalsIgnoreCase(filter, "active")) {
						if (!nodeService.hasAspect(site.getNodeRef(),
								LyseModel.ASPECT_DISABLED_SITE)) {
							// Do not add disabled sites
							items.add(siteItem);
						}
					} else if (StringUtils.equalsIgnoreCase(filter,
							"inactive")) {
						if (nodeService.hasAspect(site.getNodeRef(),
								LyseModel.ASPECT_DISABLED_SITE)) {
							// Do not add active sites
							items.add(siteItem);
						}
					}
				} else {
					// Add them all
					items.add(siteItem);
				}
			}
		}

		// Sorting by shortName uses case-sensitive String.compareTo, so uppercase names come
		// before lowercase ones.
		Collections.sort(items, new Comparator<Map<String, String>>() {

			public int compare(Map<String, String> o1,
					Map<String, String> o2) {

				return o1.get("shortName").compareTo(o2.get("shortName"));
			}
		});

		result.put("items", items);

		return result;
	}

	/**
	 * Fails bean setup when either of the two asserted services is unset.
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(nodeService);
		Assert.notNull(siteService);

	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

}
