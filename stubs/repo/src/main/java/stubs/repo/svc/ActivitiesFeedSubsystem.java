// Stand-in for the repository host: the activities feed subsystem, a child context holding postLookup and feedGenerator.
package stubs.repo.svc;

import org.alfresco.repo.activities.feed.FeedGenerator;
import org.alfresco.repo.activities.post.lookup.PostLookup;
import org.alfresco.repo.management.subsystems.ChildApplicationContextFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The stand-in's activity service builds each feed from the posts when it is read, so the two
 * steps that turn posts into feed entries have nothing left to do: both are plain steps that
 * return at once, there for callers that run them before reading a feed.
 */
public class ActivitiesFeedSubsystem implements ChildApplicationContextFactory, ApplicationContextAware {

    private ApplicationContext parent;
    private GenericApplicationContext child;

    @Override
    public void setApplicationContext(ApplicationContext parent) {
        this.parent = parent;
    }

    @Override
    public synchronized ApplicationContext getApplicationContext() {
        if (child == null) {
            child = new GenericApplicationContext(parent);
            child.getBeanFactory().registerSingleton("postLookup", (PostLookup) () -> { });
            child.getBeanFactory().registerSingleton("feedGenerator", (FeedGenerator) () -> { });
            child.refresh();
        }
        return child;
    }
}
