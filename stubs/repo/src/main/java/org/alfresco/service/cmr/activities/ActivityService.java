// Stand-in for the repository host: posts activities and reads activity feeds.
package org.alfresco.service.cmr.activities;

import java.util.List;

public interface ActivityService {

    void postActivity(String activityType, String siteId, String appTool, String activityData, String userId);

    List<String> getUserFeedEntries(String feedUserId, String siteId);
}
