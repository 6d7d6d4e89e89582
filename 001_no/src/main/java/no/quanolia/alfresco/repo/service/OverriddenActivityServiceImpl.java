/*
 * Filters a user's activity feed so that entries pointing at a comment node the current user
 * cannot read are dropped. The overridden getUserFeedEntries fetches the feed from the superclass
 * and parses each entry's JSON and its nested activitySummary. It checks READ permission on the
 * node in commentRef before keeping the raw JSON string. The node service set here is shared with
 * the superclass.
 */
package no.quanolia.alfresco.repo.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.activities.ActivityServiceImpl;
import org.alfresco.repo.domain.activities.ActivityFeedEntity;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.PermissionService;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * Extension of activityService. Uses the commentRef in the activitySummary to
 * find the associated node and verify that this user has permissions to view it.
 */
public class OverriddenActivityServiceImpl extends ActivityServiceImpl {
	
	private final Logger LOGGER = Logger.getLogger(OverriddenActivityServiceImpl.class);

	private PermissionService permissionService;
	private NodeService nodeService;

	public void setPermissionService(PermissionService permissionService) {
		this.permissionService = permissionService;
	}

	@Override
	public void setNodeService(NodeService nodeService) {
		// Hands the service to the superclass as well, since the filtering below keeps its own
		// reference for the exists check.
		super.setNodeService(nodeService);
		this.nodeService = nodeService;
	}

	public void afterPropertiesSet() throws Exception {
		Assert.notNull(this.permissionService, "You have to provide an instance of permissionService");
		Assert.notNull(this.nodeService, "You have to provide an instance of NodeService");
		
	}

	public List<String> getUserFeedEntries(String feedUserId, String siteId,
			boolean excludeThisUser,
			boolean excludeOtherUsers, 
			Set<String> userFilter, Set<String> actvityFilter) {
		List<String> activityFeedEntries = new ArrayList<String>();
		try {
			List<ActivityFeedEntity> activityFeeds = getUserFeedEntries(feedUserId, siteId, excludeThisUser, excludeOtherUsers, userFilter, actvityFilter, -1L);

			for (ActivityFeedEntity activityFeed : activityFeeds) {
				JSONObject object = new JSONObject(activityFeed.getJSONString());
				JSONObject summary = new JSONObject(object.getString("activitySummary"));

				// An entry is kept when commentRef is absent or empty, or when its node no longer
				// exists. An entry is skipped only when the node exists and hasPermission does not
				// report ALLOWED for the currently authenticated user.
				if (summary.has("commentRef") && StringUtils.isNotEmpty(summary.getString("commentRef"))) {
					// get comment reference
					String nodeString = summary.getString("commentRef");
					NodeRef nodeRef = new NodeRef(nodeString);

					// check if user has comment access
					if (nodeService.exists(nodeRef)) {
						if (AccessStatus.ALLOWED != permissionService.hasPermission(nodeRef, PermissionService.READ)) {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("\nRemoved activity post, access to node denied!\n" + activityFeed.toString() + "\n");
							}
							continue;
						}
					}
				}
				// by default add the item to list
				activityFeedEntries.add(activityFeed.getJSONString());
			}

		} catch (JSONException e) {
			// A malformed entry, or one lacking activitySummary, aborts the whole call: the
			// JSONException is logged and rethrown as an unchecked AlfrescoRuntimeException, so no
			// partial list is returned.
			AlfrescoRuntimeException are = new AlfrescoRuntimeException("Unable to get user feed entries: " + e.getMessage());
			LOGGER.error(are);
			throw are;
		}
		return activityFeedEntries;
	}

}
