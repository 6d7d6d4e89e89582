// Stand-in for the repository host: marker of a policy interface.
package org.alfresco.repo.policy;

public interface Policy {
}
