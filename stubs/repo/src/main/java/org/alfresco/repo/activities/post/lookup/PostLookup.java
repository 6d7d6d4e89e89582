// Stand-in for the repository host: the activity post lookup job.
package org.alfresco.repo.activities.post.lookup;

public interface PostLookup {

    void execute();
}
