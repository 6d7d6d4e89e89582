// Stand-in for the repository host: node locks kept in the cm:lockable aspect (owner, type, expiry).
package stubs.repo.svc;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.lock.LockStatus;
import org.alfresco.service.cmr.lock.LockType;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

/**
 * Keeps node locks in the lockable aspect's owner, type and expiry properties, and derives the
 * current user's lock status from them on each read. A per-thread flag lets suspendLocks switch
 * isLockedForChange off and enableLocks switch it back on.
 */
public class LockServiceImpl implements LockService {

    public static final QName PROP_EXPIRY_DATE = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "expiryDate");

    private final ThreadLocal<Boolean> suspended = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private NodeService nodeService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    @Override
    public void lock(NodeRef nodeRef, LockType lockType) {
        lock(nodeRef, lockType, 0, false);
    }

    @Override
    public void lock(NodeRef nodeRef, LockType lockType, int timeToExpire, boolean lockChildren) {
        String user = AuthenticationUtil.getFullyAuthenticatedUser();
        LockStatus status = getLockStatus(nodeRef);
        // A node locked by another user raises IllegalStateException here, where the real service
        // throws its UnableToAquireLockException.
        if (status == LockStatus.LOCKED) {
            throw new IllegalStateException("Node " + nodeRef + " is locked by "
                    + nodeService.getProperty(nodeRef, ContentModel.PROP_LOCK_OWNER));
        }
        Map<QName, Serializable> props = new HashMap<QName, Serializable>();
        props.put(ContentModel.PROP_LOCK_OWNER, user);
        props.put(ContentModel.PROP_LOCK_TYPE, lockType.toString());
        props.put(PROP_EXPIRY_DATE, timeToExpire > 0 ? new Date(System.currentTimeMillis() + timeToExpire * 1000L) : null);
        if (nodeService.hasAspect(nodeRef, ContentModel.ASPECT_LOCKABLE)) {
            nodeService.addProperties(nodeRef, props);
        } else {
            nodeService.addAspect(nodeRef, ContentModel.ASPECT_LOCKABLE, props);
        }
        if (lockChildren) {
            for (ChildAssociationRef child : nodeService.getChildAssocs(nodeRef)) {
                if (child.isPrimary()) {
                    lock(child.getChildRef(), lockType, timeToExpire, true);
                }
            }
        }
    }

    @Override
    public void unlock(NodeRef nodeRef) {
        unlock(nodeRef, false);
    }

    @Override
    public void unlock(NodeRef nodeRef, boolean unlockChildren) {
        if (nodeService.hasAspect(nodeRef, ContentModel.ASPECT_LOCKABLE)) {
            nodeService.removeAspect(nodeRef, ContentModel.ASPECT_LOCKABLE);
        }
        if (unlockChildren) {
            for (ChildAssociationRef child : nodeService.getChildAssocs(nodeRef)) {
                if (child.isPrimary()) {
                    unlock(child.getChildRef(), true);
                }
            }
        }
    }

    @Override
    public LockStatus getLockStatus(NodeRef nodeRef) {
        if (!nodeService.hasAspect(nodeRef, ContentModel.ASPECT_LOCKABLE)) {
            return LockStatus.NO_LOCK;
        }
        String owner = (String) nodeService.getProperty(nodeRef, ContentModel.PROP_LOCK_OWNER);
        if (owner == null) {
            return LockStatus.NO_LOCK;
        }
        Date expiry = (Date) nodeService.getProperty(nodeRef, PROP_EXPIRY_DATE);
        if (expiry != null && expiry.before(new Date())) {
            return LockStatus.LOCK_EXPIRED;
        }
        return owner.equals(AuthenticationUtil.getFullyAuthenticatedUser()) ? LockStatus.LOCK_OWNER : LockStatus.LOCKED;
    }

    @Override
    public LockType getLockType(NodeRef nodeRef) {
        LockStatus status = getLockStatus(nodeRef);
        if (status == LockStatus.NO_LOCK || status == LockStatus.LOCK_EXPIRED) {
            return null;
        }
        Serializable type = nodeService.getProperty(nodeRef, ContentModel.PROP_LOCK_TYPE);
        return type == null ? null : LockType.valueOf(type.toString());
    }

    /** Whether a node may not be changed by the current user: locked by someone else, or read-only, unless locks are suspended. */
    public boolean isLockedForChange(NodeRef nodeRef) {
        if (suspended.get()) {
            return false;
        }
        LockStatus status = getLockStatus(nodeRef);
        return status == LockStatus.LOCKED
                || (status == LockStatus.LOCK_OWNER && getLockType(nodeRef) == LockType.READ_ONLY_LOCK);
    }

    @Override
    public void suspendLocks() {
        suspended.set(Boolean.TRUE);
    }

    @Override
    public void enableLocks() {
        suspended.set(Boolean.FALSE);
    }
}
