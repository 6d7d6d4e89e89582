// Stand-in for the repository host: the activity feed generation job.
package org.alfresco.repo.activities.feed;

public interface FeedGenerator {

    void execute();
}
