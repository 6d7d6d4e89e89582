// Stand-in for the repository host: the activity service: posts kept in memory, read back as feeds.
package org.alfresco.repo.activities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.alfresco.repo.domain.activities.ActivityFeedEntity;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.activities.ActivityService;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.util.ISO8601DateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * A user's feed holds the posts of the sites the user is a member of, and the posts without a site
 * made by the user; newest first. Each entry is a JSON text with {@code id}, {@code activityType},
 * {@code activitySummary} (the posted data text), {@code siteNetwork}, {@code appTool},
 * {@code postUserId}, {@code feedUserId} and {@code postDate}.
 */
public class ActivityServiceImpl implements ActivityService {

    private static final Log LOGGER = LogFactory.getLog(ActivityServiceImpl.class);

    /**
     * Posts are kept in memory and each feed is built when it is read, so a post shows at once; in
     * Alfresco a post waits for the post lookup and feed generator jobs.
     */
    private final List<Post> posts = new CopyOnWriteArrayList<Post>();
    private final AtomicLong ids = new AtomicLong();

    private NodeService nodeService;
    private SiteService siteService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    @Override
    public void postActivity(String activityType, String siteId, String appTool, String activityData, String userId) {
        String poster = userId != null ? userId : AuthenticationUtil.getFullyAuthenticatedUser();
        Post post = new Post(ids.incrementAndGet(), activityType, siteId, appTool, activityData, poster, new Date());
        posts.add(post);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Activity posted: " + activityType + " in site " + siteId + " by " + poster);
        }
    }

    @Override
    public List<String> getUserFeedEntries(String feedUserId, String siteId) {
        return getUserFeedEntries(feedUserId, siteId, false, false, null, null);
    }

    /** The feed's entries as JSON texts, filtered as the seven-argument form does (without a minimum id). */
    public List<String> getUserFeedEntries(String feedUserId, String siteId, boolean excludeThisUser, boolean excludeOtherUsers,
            Set<String> userFilter, Set<String> activityFilter) {
        List<String> entries = new ArrayList<String>();
        for (ActivityFeedEntity entity : getUserFeedEntries(feedUserId, siteId, excludeThisUser, excludeOtherUsers, userFilter,
                activityFilter, -1L)) {
            entries.add(entity.getJSONString());
        }
        return entries;
    }

    /**
     * The feed of the user: limited to one site when a site is given; without the user's own posts
     * or without the others' posts as asked; when given, only posts by the users of the user filter
     * and of the activity types of the activity filter; only entries with an id above the minimum.
     */
    public List<ActivityFeedEntity> getUserFeedEntries(String feedUserId, String siteId, boolean excludeThisUser,
            boolean excludeOtherUsers, Set<String> userFilter, Set<String> activityFilter, long minFeedId) {
        List<ActivityFeedEntity> feed = new ArrayList<ActivityFeedEntity>();
        for (int index = posts.size() - 1; index >= 0; index--) {
            Post post = posts.get(index);
            if (post.id <= minFeedId || (siteId != null && !siteId.equals(post.siteId))) {
                continue;
            }
            boolean own = feedUserId.equals(post.userId);
            if ((excludeThisUser && own) || (excludeOtherUsers && !own)) {
                continue;
            }
            if ((userFilter != null && !userFilter.isEmpty() && !userFilter.contains(post.userId))
                    || (activityFilter != null && !activityFilter.isEmpty() && !activityFilter.contains(post.activityType))) {
                continue;
            }
            if (!visibleTo(post, feedUserId)) {
                continue;
            }
            feed.add(new ActivityFeedEntity(post.id, post.toJSON(feedUserId)));
        }
        return feed;
    }

    private boolean visibleTo(Post post, String feedUserId) {
        if (post.siteId == null || post.siteId.isEmpty()) {
            return feedUserId.equals(post.userId);
        }
        return siteService == null || siteService.isMember(post.siteId, feedUserId);
    }

    private static final class Post {

        final long id;
        final String activityType;
        final String siteId;
        final String appTool;
        final String activityData;
        final String userId;
        final Date postDate;

        Post(long id, String activityType, String siteId, String appTool, String activityData, String userId, Date postDate) {
            this.id = id;
            this.activityType = activityType;
            this.siteId = siteId;
            this.appTool = appTool;
            this.activityData = activityData;
            this.userId = userId;
            this.postDate = postDate;
        }

        String toJSON(String feedUserId) {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("activityType", activityType);
            json.put("activitySummary", activityData == null ? "{}" : activityData);
            json.put("siteNetwork", siteId == null ? "" : siteId);
            json.put("appTool", appTool == null ? "" : appTool);
            json.put("postUserId", userId);
            json.put("feedUserId", feedUserId);
            json.put("postDate", ISO8601DateFormat.format(postDate));
            return json.toString();
        }
    }
}
