// Stand-in for the repository host: a subsystem holding its own application context.
package org.alfresco.repo.management.subsystems;

import org.springframework.context.ApplicationContext;

public interface ChildApplicationContextFactory {

    ApplicationContext getApplicationContext();
}
