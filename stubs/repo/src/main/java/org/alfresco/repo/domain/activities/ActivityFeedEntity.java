// Stand-in for the repository host: one entry of a user's activity feed.
package org.alfresco.repo.domain.activities;

public class ActivityFeedEntity {

    private Long id;
    private String jsonString;

    public ActivityFeedEntity(Long id, String jsonString) {
        this.id = id;
        this.jsonString = jsonString;
    }

    public Long getId() {
        return id;
    }

    public String getJSONString() {
        return jsonString;
    }

    @Override
    public String toString() {
        return "ActivityFeedEntity[" + id + "] " + jsonString;
    }
}
