// Stand-in for the repository host: the lock state of a node for the current user.
package org.alfresco.service.cmr.lock;

public enum LockStatus {
    NO_LOCK, LOCKED, LOCK_OWNER, LOCK_EXPIRED
}
