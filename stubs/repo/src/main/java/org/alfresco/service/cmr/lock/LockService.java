// Stand-in for the repository host: node locks.
package org.alfresco.service.cmr.lock;

import org.alfresco.service.cmr.repository.NodeRef;

public interface LockService {

    void lock(NodeRef nodeRef, LockType lockType);

    void lock(NodeRef nodeRef, LockType lockType, int timeToExpire, boolean lockChildren);

    void unlock(NodeRef nodeRef);

    void unlock(NodeRef nodeRef, boolean unlockChildren);

    LockStatus getLockStatus(NodeRef nodeRef);

    LockType getLockType(NodeRef nodeRef);

    void suspendLocks();

    void enableLocks();
}
