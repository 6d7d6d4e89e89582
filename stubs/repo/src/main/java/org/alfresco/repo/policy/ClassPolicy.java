// Stand-in for the repository host: a policy bound to a type or aspect.
package org.alfresco.repo.policy;

public interface ClassPolicy extends Policy {
}
