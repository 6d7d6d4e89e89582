// Stand-in for the repository host: the in-memory node service, firing the node policies.
package stubs.repo.node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.content.ContentServicePolicies;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.dictionary.ClassDefinition;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.dictionary.InvalidAspectException;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.repository.AssociationExistsException;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.InvalidNodeRefException;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.Path;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.QNamePattern;
import org.springframework.beans.factory.InitializingBean;

import stubs.repo.dictionary.DictionaryServiceImpl;
import stubs.repo.dictionary.TypeConversion;
import stubs.repo.tx.Txn;
import stubs.repo.tx.TxnManager;

/**
 * Nodes live in one map guarded by a lock; policies run outside the lock. Every change runs in
 * the current transaction (or its own one) and records the node's prior state, so a rollback
 * restores it.
 */
public class NodeServiceImpl implements NodeService, InitializingBean {

    public static final QName ASSOC_COMPANY_HOME = QName.createQName(NamespaceService.APP_MODEL_1_0_URI, "company_home");
    public static final QName ASSOC_SYSTEM = QName.createQName(NamespaceService.SYSTEM_MODEL_1_0_URI, "system");

    private final Object lock = new Object();
    private final Map<NodeRef, NodeRecord> nodes = new HashMap<NodeRef, NodeRecord>();
    private final Map<StoreRef, NodeRef> roots = new LinkedHashMap<StoreRef, NodeRef>();
    private long nextDbId = 1;
    private DictionaryServiceImpl dictionaryService;
    private PolicyComponentImpl policyComponent;
    private BehaviourFilter behaviourFilter;

    public void setDictionaryService(DictionaryServiceImpl dictionaryService) {
        this.dictionaryService = dictionaryService;
    }

    public void setPolicyComponent(PolicyComponentImpl policyComponent) {
        this.policyComponent = policyComponent;
    }

    public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
        this.behaviourFilter = behaviourFilter;
    }

    /** Creates workspace://SpacesStore with app:company_home ("Company Home") and sys:system under its root. */
    @Override
    public void afterPropertiesSet() {
        TxnManager.inTransaction(() -> {
            NodeRef root = createStore(StoreRef.PROTOCOL_WORKSPACE, "SpacesStore");
            Map<QName, Serializable> props = new HashMap<QName, Serializable>();
            props.put(ContentModel.PROP_NAME, "Company Home");
            props.put(ContentModel.PROP_TITLE, "Company Home");
            createNode(root, ContentModel.ASSOC_CHILDREN, ASSOC_COMPANY_HOME, ContentModel.TYPE_FOLDER, props);
            props = new HashMap<QName, Serializable>();
            props.put(ContentModel.PROP_NAME, "System");
            createNode(root, ContentModel.ASSOC_CHILDREN, ASSOC_SYSTEM, ContentModel.TYPE_CONTAINER, props);
            return null;
        });
    }

    // ---------------------------------------------------------------- stores and extras

    /** Creates a store and its root node (sys:store_root); returns the root. */
    public NodeRef createStore(String protocol, String identifier) {
        StoreRef storeRef = new StoreRef(protocol, identifier);
        synchronized (lock) {
            if (roots.containsKey(storeRef)) {
                // A store that already exists gives IllegalArgumentException in this stub;
                // Alfresco's node service throws StoreExistsException.
                throw new IllegalArgumentException("Store exists: " + storeRef);
            }
            NodeRef rootRef = new NodeRef(storeRef, UUID.randomUUID().toString());
            NodeRecord root = new NodeRecord(rootRef, ContentModel.TYPE_STOREROOT);
            root.aspects.add(ContentModel.ASPECT_ROOT);
            root.aspects.add(ContentModel.ASPECT_REFERENCEABLE);
            putSystemProperties(root);
            nodes.put(rootRef, root);
            roots.put(storeRef, rootRef);
            return rootRef;
        }
    }

    public List<StoreRef> getStores() {
        synchronized (lock) {
            return new ArrayList<StoreRef>(roots.keySet());
        }
    }

    /** The company home folder of workspace://SpacesStore. */
    public NodeRef getCompanyHome() {
        List<ChildAssociationRef> assocs = getChildAssocs(getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE),
                ContentModel.ASSOC_CHILDREN, ASSOC_COMPANY_HOME);
        return assocs.isEmpty() ? null : assocs.get(0).getChildRef();
    }

    /** All nodes of the store (a snapshot). */
    public List<NodeRef> getAllNodes(StoreRef storeRef) {
        synchronized (lock) {
            List<NodeRef> result = new ArrayList<NodeRef>();
            for (NodeRef nodeRef : nodes.keySet()) {
                if (nodeRef.getStoreRef().equals(storeRef)) {
                    result.add(nodeRef);
                }
            }
            return result;
        }
    }

    /** Fires ContentServicePolicies.OnContentUpdatePolicy for the node; the content service calls it after a write. */
    public void invokeOnContentUpdate(NodeRef nodeRef, boolean newContent) {
        TxnManager.inTransaction(() -> {
            Set<QName> classes;
            synchronized (lock) {
                classes = classesOf(record(nodeRef));
            }
            policyComponent.invokeClassPolicy(ContentServicePolicies.OnContentUpdatePolicy.QNAME, nodeRef, classes,
                    nodeRef, newContent);
            return null;
        });
    }

    // ---------------------------------------------------------------- reading

    @Override
    public NodeRef getRootNode(StoreRef storeRef) {
        synchronized (lock) {
            NodeRef root = roots.get(storeRef);
            if (root == null) {
                // An unknown store gives IllegalArgumentException here, where Alfresco's node
                // service throws InvalidStoreRefException.
                throw new IllegalArgumentException("No such store: " + storeRef);
            }
            return root;
        }
    }

    @Override
    public Set<NodeRef> getAllRootNodes(StoreRef storeRef) {
        return Collections.singleton(getRootNode(storeRef));
    }

    @Override
    public boolean exists(NodeRef nodeRef) {
        synchronized (lock) {
            return nodeRef != null && nodes.containsKey(nodeRef);
        }
    }

    @Override
    public QName getType(NodeRef nodeRef) {
        synchronized (lock) {
            return record(nodeRef).type;
        }
    }

    @Override
    public boolean hasAspect(NodeRef nodeRef, QName aspectTypeQName) {
        synchronized (lock) {
            return record(nodeRef).aspects.contains(aspectTypeQName);
        }
    }

    @Override
    public Set<QName> getAspects(NodeRef nodeRef) {
        synchronized (lock) {
            return new LinkedHashSet<QName>(record(nodeRef).aspects);
        }
    }

    @Override
    public Map<QName, Serializable> getProperties(NodeRef nodeRef) {
        synchronized (lock) {
            return copyProperties(record(nodeRef));
        }
    }

    @Override
    public Serializable getProperty(NodeRef nodeRef, QName qname) {
        synchronized (lock) {
            return NodeRecord.copyValue(record(nodeRef).properties.get(qname));
        }
    }

    @Override
    public ChildAssociationRef getPrimaryParent(NodeRef nodeRef) {
        synchronized (lock) {
            NodeRecord r = record(nodeRef);
            if (r.parentAssocs.isEmpty()) {
                return new ChildAssociationRef(null, null, null, nodeRef);
            }
            return r.parentAssocs.get(0);
        }
    }

    @Override
    public List<ChildAssociationRef> getParentAssocs(NodeRef nodeRef) {
        synchronized (lock) {
            return new ArrayList<ChildAssociationRef>(record(nodeRef).parentAssocs);
        }
    }

    @Override
    public List<ChildAssociationRef> getParentAssocs(NodeRef nodeRef, QNamePattern typeQNamePattern,
            QNamePattern qnamePattern) {
        synchronized (lock) {
            List<ChildAssociationRef> result = new ArrayList<ChildAssociationRef>();
            for (ChildAssociationRef assoc : record(nodeRef).parentAssocs) {
                if (typeQNamePattern.isMatch(assoc.getTypeQName()) && qnamePattern.isMatch(assoc.getQName())) {
                    result.add(assoc);
                }
            }
            return result;
        }
    }

    @Override
    public List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef) {
        synchronized (lock) {
            return new ArrayList<ChildAssociationRef>(record(nodeRef).childAssocs);
        }
    }

    @Override
    public List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef, QNamePattern typeQNamePattern,
            QNamePattern qnamePattern) {
        synchronized (lock) {
            List<ChildAssociationRef> result = new ArrayList<ChildAssociationRef>();
            for (ChildAssociationRef assoc : record(nodeRef).childAssocs) {
                if (typeQNamePattern.isMatch(assoc.getTypeQName()) && qnamePattern.isMatch(assoc.getQName())) {
                    result.add(assoc);
                }
            }
            return result;
        }
    }

    /** Children whose type is exactly one of the given types. */
    @Override
    public List<ChildAssociationRef> getChildAssocs(NodeRef nodeRef, Set<QName> childNodeTypeQNames) {
        synchronized (lock) {
            List<ChildAssociationRef> result = new ArrayList<ChildAssociationRef>();
            for (ChildAssociationRef assoc : record(nodeRef).childAssocs) {
                NodeRecord child = nodes.get(assoc.getChildRef());
                if (child != null && childNodeTypeQNames.contains(child.type)) {
                    result.add(assoc);
                }
            }
            return result;
        }
    }

    @Override
    public List<ChildAssociationRef> getChildAssocsByPropertyValue(NodeRef nodeRef, QName propertyQName,
            Serializable value) {
        synchronized (lock) {
            List<ChildAssociationRef> result = new ArrayList<ChildAssociationRef>();
            for (ChildAssociationRef assoc : record(nodeRef).childAssocs) {
                NodeRecord child = nodes.get(assoc.getChildRef());
                if (child != null && Objects.equals(child.properties.get(propertyQName), value)) {
                    result.add(assoc);
                }
            }
            return result;
        }
    }

    /** The child (by the association type) whose cm:name equals the name, ignoring case. */
    @Override
    public NodeRef getChildByName(NodeRef nodeRef, QName assocTypeQName, String childName) {
        synchronized (lock) {
            for (ChildAssociationRef assoc : record(nodeRef).childAssocs) {
                if (assocTypeQName != null && !assocTypeQName.equals(assoc.getTypeQName())) {
                    continue;
                }
                NodeRecord child = nodes.get(assoc.getChildRef());
                Object name = child == null ? null : child.properties.get(ContentModel.PROP_NAME);
                if (name != null && name.toString().equalsIgnoreCase(childName)) {
                    return child.nodeRef;
                }
            }
            return null;
        }
    }

    @Override
    public List<AssociationRef> getTargetAssocs(NodeRef sourceRef, QNamePattern qnamePattern) {
        synchronized (lock) {
            List<AssociationRef> result = new ArrayList<AssociationRef>();
            for (AssociationRef assoc : record(sourceRef).targetAssocs) {
                if (qnamePattern.isMatch(assoc.getTypeQName())) {
                    result.add(assoc);
                }
            }
            return result;
        }
    }

    @Override
    public List<AssociationRef> getSourceAssocs(NodeRef targetRef, QNamePattern qnamePattern) {
        synchronized (lock) {
            List<AssociationRef> result = new ArrayList<AssociationRef>();
            for (AssociationRef assoc : record(targetRef).sourceAssocs) {
                if (qnamePattern.isMatch(assoc.getTypeQName())) {
                    result.add(assoc);
                }
            }
            return result;
        }
    }

    /** The primary path from the store root: "/", then one element per primary parent association. */
    @Override
    public Path getPath(NodeRef nodeRef) {
        synchronized (lock) {
            List<ChildAssociationRef> assocs = new ArrayList<ChildAssociationRef>();
            NodeRecord r = record(nodeRef);
            Set<NodeRef> seen = new LinkedHashSet<NodeRef>();
            while (!r.parentAssocs.isEmpty() && seen.add(r.nodeRef)) {
                ChildAssociationRef primary = r.parentAssocs.get(0);
                assocs.add(0, primary);
                r = record(primary.getParentRef());
            }
            Path path = new Path();
            path.append(new Path.ChildAssocElement(new ChildAssociationRef(null, null, null, r.nodeRef)));
            for (ChildAssociationRef assoc : assocs) {
                path.append(new Path.ChildAssocElement(assoc));
            }
            return path;
        }
    }

    // ---------------------------------------------------------------- nodes

    @Override
    public ChildAssociationRef createNode(NodeRef parentRef, QName assocTypeQName, QName assocQName,
            QName nodeTypeQName) {
        return createNode(parentRef, assocTypeQName, assocQName, nodeTypeQName, null);
    }

    @Override
    public ChildAssociationRef createNode(NodeRef parentRef, QName assocTypeQName, QName assocQName,
            QName nodeTypeQName, Map<QName, Serializable> properties) {
        if (nodeTypeQName == null || assocTypeQName == null || assocQName == null) {
            throw new IllegalArgumentException("createNode needs an association type, an association name and a type");
        }
        return TxnManager.inTransaction(() -> {
            ChildAssociationRef assoc;
            Set<QName> addedAspects = new LinkedHashSet<QName>();
            Map<QName, Serializable> after;
            Set<QName> classes;
            Set<QName> parentClasses;
            synchronized (lock) {
                NodeRecord parent = record(parentRef);
                Serializable uuid = properties == null ? null : properties.get(ContentModel.PROP_NODE_UUID);
                NodeRef nodeRef = new NodeRef(parentRef.getStoreRef(),
                        uuid != null ? uuid.toString() : UUID.randomUUID().toString());
                if (nodes.containsKey(nodeRef)) {
                    throw new IllegalArgumentException("Node exists: " + nodeRef);
                }
                touch(nodeRef);
                NodeRecord r = new NodeRecord(nodeRef, nodeTypeQName);
                nodes.put(nodeRef, r);
                putSystemProperties(r);
                // A type the dictionary does not define is accepted and the node is made with no
                // type defaults; Alfresco's node service throws InvalidTypeException for such a
                // type.
                ClassDefinition typeDef = dictionaryService.getType(nodeTypeQName);
                if (typeDef != null) {
                    putDefaults(r, typeDef.getDefaultValues());
                }
                for (QName aspect : dictionaryService.getMandatoryAspects(nodeTypeQName)) {
                    addAspectInternal(r, aspect, addedAspects);
                }
                if (properties != null) {
                    for (Map.Entry<QName, Serializable> entry : properties.entrySet()) {
                        putProperty(r, entry.getKey(), entry.getValue(), addedAspects);
                    }
                }
                if (r.properties.get(ContentModel.PROP_NAME) == null
                        && dictionaryService.isSubClass(nodeTypeQName, ContentModel.TYPE_CMOBJECT)) {
                    r.properties.put(ContentModel.PROP_NAME, nodeRef.getId());
                }
                if (r.aspects.contains(ContentModel.ASPECT_AUDITABLE)) {
                    String user = currentUser();
                    Date now = new Date();
                    putIfAbsent(r, ContentModel.PROP_CREATED, now);
                    putIfAbsent(r, ContentModel.PROP_CREATOR, user);
                    putIfAbsent(r, ContentModel.PROP_MODIFIED, now);
                    putIfAbsent(r, ContentModel.PROP_MODIFIER, user);
                }
                touch(parentRef);
                // No sibling is checked for the same cm:name, so two children of one parent can
                // share a name; Alfresco throws DuplicateChildNodeNameException when a name
                // repeats under a parent association that does not allow duplicates.
                assoc = new ChildAssociationRef(assocTypeQName, parentRef, assocQName, nodeRef, true,
                        parent.childAssocs.size());
                parent.childAssocs.add(assoc);
                r.parentAssocs.add(assoc);
                after = copyProperties(r);
                classes = classesOf(r);
                parentClasses = classesOf(parent);
            }
            // BeforeCreateNodePolicy is never invoked in this stub; Alfresco fires it before the
            // node exists, ahead of the policies below.
            NodeRef nodeRef = assoc.getChildRef();
            for (QName aspect : addedAspects) {
                policyComponent.invokeClassPolicy(NodeServicePolicies.OnAddAspectPolicy.QNAME, nodeRef,
                        Collections.singleton(aspect), nodeRef, aspect);
            }
            policyComponent.invokeClassPolicy(NodeServicePolicies.OnCreateNodePolicy.QNAME, nodeRef, classes, assoc);
            policyComponent.invokeAssociationPolicy(NodeServicePolicies.OnCreateChildAssociationPolicy.QNAME,
                    parentRef, parentClasses, assocTypeQName, assoc, true);
            policyComponent.invokeClassPolicy(NodeServicePolicies.OnUpdatePropertiesPolicy.QNAME, nodeRef, classes,
                    nodeRef, new HashMap<QName, Serializable>(), after);
            policyComponent.invokeClassPolicy(NodeServicePolicies.OnUpdateNodePolicy.QNAME, parentRef, parentClasses,
                    parentRef);
            return assoc;
        });
    }

    @Override
    public ChildAssociationRef moveNode(NodeRef nodeToMoveRef, NodeRef newParentRef, QName assocTypeQName,
            QName assocQName) {
        return TxnManager.inTransaction(() -> {
            ChildAssociationRef newAssoc;
            NodeRef oldParentRef;
            Set<QName> newParentClasses;
            synchronized (lock) {
                NodeRecord r = record(nodeToMoveRef);
                NodeRecord newParent = record(newParentRef);
                if (r.parentAssocs.isEmpty()) {
                    throw new IllegalArgumentException("A root node cannot be moved: " + nodeToMoveRef);
                }
                ChildAssociationRef oldAssoc = r.parentAssocs.get(0);
                oldParentRef = oldAssoc.getParentRef();
                touch(nodeToMoveRef);
                touch(oldParentRef);
                touch(newParentRef);
                NodeRecord oldParent = nodes.get(oldParentRef);
                if (oldParent != null) {
                    oldParent.childAssocs.remove(oldAssoc);
                }
                newAssoc = new ChildAssociationRef(assocTypeQName, newParentRef, assocQName, nodeToMoveRef, true,
                        newParent.childAssocs.size());
                r.parentAssocs.set(0, newAssoc);
                newParent.childAssocs.add(newAssoc);
                newParentClasses = classesOf(newParent);
            }
            // A move fires no BeforeMoveNodePolicy or OnMoveNodePolicy here; Alfresco's node
            // service fires both when a node changes its primary parent.
            policyComponent.invokeAssociationPolicy(NodeServicePolicies.OnCreateChildAssociationPolicy.QNAME,
                    newParentRef, newParentClasses, assocTypeQName, newAssoc, false);
            fireUpdateNode(oldParentRef);
            policyComponent.invokeClassPolicy(NodeServicePolicies.OnUpdateNodePolicy.QNAME, newParentRef,
                    newParentClasses, newParentRef);
            return newAssoc;
        });
    }

    /** Deletes the node, its primary children (depth first) and all its associations. */
    @Override
    public void deleteNode(NodeRef nodeRef) {
        TxnManager.inTransaction(() -> {
            NodeRef parentRef;
            synchronized (lock) {
                NodeRecord r = record(nodeRef);
                parentRef = r.parentAssocs.isEmpty() ? null : r.parentAssocs.get(0).getParentRef();
            }
            deleteTree(nodeRef);
            if (parentRef != null) {
                fireUpdateNode(parentRef);
            }
            return null;
        });
    }

    private void deleteTree(NodeRef nodeRef) {
        if (!exists(nodeRef)) {
            return;
        }
        Set<QName> classes;
        synchronized (lock) {
            touch(nodeRef);
            record(nodeRef).aspects.add(ContentModel.ASPECT_PENDING_DELETE);
            classes = classesOf(record(nodeRef));
        }
        policyComponent.invokeClassPolicy(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, nodeRef, classes, nodeRef);
        for (ChildAssociationRef child : childAssocsOrEmpty(nodeRef)) {
            if (child.isPrimary()) {
                deleteTree(child.getChildRef());
            }
        }
        if (!exists(nodeRef)) {
            return;
        }
        List<AssociationRef> peers = new ArrayList<AssociationRef>();
        synchronized (lock) {
            NodeRecord r = record(nodeRef);
            peers.addAll(r.targetAssocs);
            peers.addAll(r.sourceAssocs);
        }
        for (AssociationRef peer : peers) {
            removeAssociationInternal(peer);
        }
        ChildAssociationRef primary;
        synchronized (lock) {
            NodeRecord r = nodes.get(nodeRef);
            if (r == null) {
                return;
            }
            classes = classesOf(r);
            primary = r.parentAssocs.isEmpty() ? new ChildAssociationRef(null, null, null, nodeRef)
                    : r.parentAssocs.get(0);
            for (ChildAssociationRef parentAssoc : r.parentAssocs) {
                NodeRecord parent = nodes.get(parentAssoc.getParentRef());
                if (parent != null) {
                    touch(parent.nodeRef);
                    parent.childAssocs.remove(parentAssoc);
                }
            }
            for (ChildAssociationRef childAssoc : r.childAssocs) {
                NodeRecord child = nodes.get(childAssoc.getChildRef());
                if (child != null) {
                    touch(child.nodeRef);
                    child.parentAssocs.remove(childAssoc);
                }
            }
            touch(nodeRef);
            nodes.remove(nodeRef);
        }
        // The node is removed outright and isNodeArchived is passed as true; Alfresco can instead
        // move a deleted node into the archive store and passes whether it did so.
        policyComponent.invokeClassPolicy(NodeServicePolicies.OnDeleteNodePolicy.QNAME, nodeRef, classes, primary,
                true);
    }

    private List<ChildAssociationRef> childAssocsOrEmpty(NodeRef nodeRef) {
        synchronized (lock) {
            NodeRecord r = nodes.get(nodeRef);
            return r == null ? Collections.<ChildAssociationRef>emptyList()
                    : new ArrayList<ChildAssociationRef>(r.childAssocs);
        }
    }

    @Override
    public void setType(NodeRef nodeRef, QName typeQName) {
        TxnManager.inTransaction(() -> {
            Set<QName> addedAspects = new LinkedHashSet<QName>();
            synchronized (lock) {
                NodeRecord r = record(nodeRef);
                touch(nodeRef);
                // No BeforeSetNodeTypePolicy or OnSetNodeTypePolicy fires and an undefined type is
                // accepted; Alfresco's node service fires both policies and throws
                // InvalidTypeException for an unknown type.
                r.type = typeQName;
                ClassDefinition typeDef = dictionaryService.getType(typeQName);
                if (typeDef != null) {
                    putDefaults(r, typeDef.getDefaultValues());
                }
                for (QName aspect : dictionaryService.getMandatoryAspects(typeQName)) {
                    addAspectInternal(r, aspect, addedAspects);
                }
            }
            for (QName aspect : addedAspects) {
                policyComponent.invokeClassPolicy(NodeServicePolicies.OnAddAspectPolicy.QNAME, nodeRef,
                        Collections.singleton(aspect), nodeRef, aspect);
            }
            fireUpdateNode(nodeRef);
            return null;
        });
    }

    // ---------------------------------------------------------------- aspects

    @Override
    public void addAspect(NodeRef nodeRef, QName aspectTypeQName, Map<QName, Serializable> aspectProperties) {
        if (dictionaryService.getAspect(aspectTypeQName) == null) {
            throw new InvalidAspectException(aspectTypeQName);
        }
        TxnManager.inTransaction(() -> {
            Set<QName> addedAspects = new LinkedHashSet<QName>();
            Map<QName, Serializable> before;
            Map<QName, Serializable> after;
            Set<QName> classes;
            synchronized (lock) {
                NodeRecord r = record(nodeRef);
                touch(nodeRef);
                before = copyProperties(r);
                addAspectInternal(r, aspectTypeQName, addedAspects);
                if (aspectProperties != null) {
                    for (Map.Entry<QName, Serializable> entry : aspectProperties.entrySet()) {
                        putProperty(r, entry.getKey(), entry.getValue(), addedAspects);
                    }
                }
                after = copyProperties(r);
                if (before.equals(after) && addedAspects.isEmpty()) {
                    return null;
                }
                touchAuditable(r);
                after = copyProperties(r);
                classes = classesOf(r);
            }
            fireAspectsAndProperties(nodeRef, classes, addedAspects, before, after);
            return null;
        });
    }

    @Override
    public void removeAspect(NodeRef nodeRef, QName aspectTypeQName) {
        TxnManager.inTransaction(() -> {
            synchronized (lock) {
                NodeRecord r = record(nodeRef);
                if (!r.aspects.contains(aspectTypeQName)) {
                    return null;
                }
                touch(nodeRef);
                r.aspects.remove(aspectTypeQName);
                // Only the aspect's properties are dropped; Alfresco's node service also removes
                // the child and peer associations that the aspect defines.
                ClassDefinition aspectDef = dictionaryService.getAspect(aspectTypeQName);
                if (aspectDef != null) {
                    for (QName property : aspectDef.getProperties().keySet()) {
                        r.properties.remove(property);
                    }
                }
                touchAuditable(r);
            }
            // Only OnRemoveAspectPolicy fires; Alfresco also fires BeforeRemoveAspectPolicy before
            // the aspect is taken off.
            policyComponent.invokeClassPolicy(NodeServicePolicies.OnRemoveAspectPolicy.QNAME, nodeRef,
                    Collections.singleton(aspectTypeQName), nodeRef, aspectTypeQName);
            fireUpdateNode(nodeRef);
            return null;
        });
    }

    // ---------------------------------------------------------------- properties

    @Override
    public void setProperty(NodeRef nodeRef, QName qname, Serializable value) {
        updateProperties(nodeRef, r -> Collections.singletonMap(qname, value), false);
    }

    @Override
    public void addProperties(NodeRef nodeRef, Map<QName, Serializable> properties) {
        updateProperties(nodeRef, r -> properties, false);
    }

    /** Replaces all properties except the system ones. */
    @Override
    public void setProperties(NodeRef nodeRef, Map<QName, Serializable> properties) {
        updateProperties(nodeRef, r -> properties, true);
    }

    @Override
    public void removeProperty(NodeRef nodeRef, QName qname) {
        TxnManager.inTransaction(() -> {
            Map<QName, Serializable> before;
            Map<QName, Serializable> after;
            Set<QName> classes;
            synchronized (lock) {
                NodeRecord r = record(nodeRef);
                if (!r.properties.containsKey(qname)) {
                    return null;
                }
                touch(nodeRef);
                before = copyProperties(r);
                r.properties.remove(qname);
                touchAuditable(r);
                after = copyProperties(r);
                classes = classesOf(r);
            }
            fireAspectsAndProperties(nodeRef, classes, Collections.<QName>emptySet(), before, after);
            return null;
        });
    }

    private interface PropertySource {
        Map<QName, Serializable> get(NodeRecord r);
    }

    private void updateProperties(NodeRef nodeRef, PropertySource source, boolean replace) {
        TxnManager.inTransaction(() -> {
            Set<QName> addedAspects = new LinkedHashSet<QName>();
            Map<QName, Serializable> before;
            Map<QName, Serializable> after;
            Set<QName> classes;
            synchronized (lock) {
                NodeRecord r = record(nodeRef);
                Map<QName, Serializable> changes = source.get(r);
                touch(nodeRef);
                before = copyProperties(r);
                if (replace) {
                    r.properties.keySet().removeIf(q -> !NamespaceService.SYSTEM_MODEL_1_0_URI.equals(q.getNamespaceURI()));
                }
                if (changes != null) {
                    for (Map.Entry<QName, Serializable> entry : changes.entrySet()) {
                        putProperty(r, entry.getKey(), entry.getValue(), addedAspects);
                    }
                }
                after = copyProperties(r);
                if (before.equals(after) && addedAspects.isEmpty()) {
                    return null;
                }
                touchAuditable(r);
                after = copyProperties(r);
                classes = classesOf(r);
            }
            fireAspectsAndProperties(nodeRef, classes, addedAspects, before, after);
            return null;
        });
    }

    // ---------------------------------------------------------------- child associations

    @Override
    public ChildAssociationRef addChild(NodeRef parentRef, NodeRef childRef, QName assocTypeQName, QName qname) {
        return TxnManager.inTransaction(() -> {
            ChildAssociationRef assoc;
            Set<QName> parentClasses;
            synchronized (lock) {
                NodeRecord parent = record(parentRef);
                NodeRecord child = record(childRef);
                touch(parentRef);
                touch(childRef);
                // No check stops a node from becoming its own ancestor; Alfresco's node service
                // throws CyclicChildRelationshipException for such a child association.
                assoc = new ChildAssociationRef(assocTypeQName, parentRef, qname, childRef, false,
                        parent.childAssocs.size());
                parent.childAssocs.add(assoc);
                child.parentAssocs.add(assoc);
                parentClasses = classesOf(parent);
            }
            policyComponent.invokeAssociationPolicy(NodeServicePolicies.OnCreateChildAssociationPolicy.QNAME,
                    parentRef, parentClasses, assocTypeQName, assoc, false);
            return assoc;
        });
    }

    /** Removes the child associations between the nodes; removing the primary one deletes the child. */
    @Override
    public void removeChild(NodeRef parentRef, NodeRef childRef) {
        TxnManager.inTransaction(() -> {
            boolean primary = false;
            synchronized (lock) {
                NodeRecord parent = record(parentRef);
                NodeRecord child = record(childRef);
                touch(parentRef);
                touch(childRef);
                for (ChildAssociationRef assoc : new ArrayList<ChildAssociationRef>(parent.childAssocs)) {
                    if (!assoc.getChildRef().equals(childRef)) {
                        continue;
                    }
                    if (!child.parentAssocs.isEmpty() && child.parentAssocs.get(0).equals(assoc)) {
                        primary = true;
                    } else {
                        parent.childAssocs.remove(assoc);
                        child.parentAssocs.remove(assoc);
                    }
                }
            }
            if (primary) {
                deleteNode(childRef);
            }
            return null;
        });
    }

    // ---------------------------------------------------------------- peer associations

    @Override
    public AssociationRef createAssociation(NodeRef sourceRef, NodeRef targetRef, QName assocTypeQName) {
        return TxnManager.inTransaction(() -> {
            AssociationRef assoc = new AssociationRef(sourceRef, assocTypeQName, targetRef);
            Set<QName> classes;
            synchronized (lock) {
                NodeRecord source = record(sourceRef);
                NodeRecord target = record(targetRef);
                if (source.targetAssocs.contains(assoc)) {
                    throw new AssociationExistsException(sourceRef, targetRef, assocTypeQName);
                }
                touch(sourceRef);
                touch(targetRef);
                source.targetAssocs.add(assoc);
                target.sourceAssocs.add(assoc);
                classes = classesOf(source);
            }
            policyComponent.invokeAssociationPolicy(NodeServicePolicies.OnCreateAssociationPolicy.QNAME, sourceRef,
                    classes, assocTypeQName, assoc);
            return assoc;
        });
    }

    @Override
    public void removeAssociation(NodeRef sourceRef, NodeRef targetRef, QName assocTypeQName) {
        TxnManager.inTransaction(() -> {
            AssociationRef assoc = new AssociationRef(sourceRef, assocTypeQName, targetRef);
            synchronized (lock) {
                if (!record(sourceRef).targetAssocs.contains(assoc)) {
                    return null;
                }
            }
            removeAssociationInternal(assoc);
            return null;
        });
    }

    private void removeAssociationInternal(AssociationRef assoc) {
        Set<QName> classes;
        synchronized (lock) {
            NodeRecord source = nodes.get(assoc.getSourceRef());
            if (source == null || !source.targetAssocs.contains(assoc)) {
                return;
            }
            classes = classesOf(source);
        }
        policyComponent.invokeAssociationPolicy(NodeServicePolicies.BeforeDeleteAssociationPolicy.QNAME,
                assoc.getSourceRef(), classes, assoc.getTypeQName(), assoc);
        synchronized (lock) {
            NodeRecord source = nodes.get(assoc.getSourceRef());
            NodeRecord target = nodes.get(assoc.getTargetRef());
            if (source == null || !source.targetAssocs.contains(assoc)) {
                return;
            }
            touch(source.nodeRef);
            source.targetAssocs.remove(assoc);
            if (target != null) {
                touch(target.nodeRef);
                target.sourceAssocs.remove(assoc);
            }
            classes = classesOf(source);
        }
        policyComponent.invokeAssociationPolicy(NodeServicePolicies.OnDeleteAssociationPolicy.QNAME,
                assoc.getSourceRef(), classes, assoc.getTypeQName(), assoc);
    }

    /** Makes the targets of the association type exactly the given nodes. */
    @Override
    public void setAssociations(NodeRef sourceRef, QName assocTypeQName, List<NodeRef> targetRefs) {
        TxnManager.inTransaction(() -> {
            List<NodeRef> existing = new ArrayList<NodeRef>();
            for (AssociationRef assoc : getTargetAssocs(sourceRef, assocTypeQName)) {
                existing.add(assoc.getTargetRef());
            }
            for (NodeRef target : existing) {
                if (!targetRefs.contains(target)) {
                    removeAssociation(sourceRef, target, assocTypeQName);
                }
            }
            for (NodeRef target : targetRefs) {
                if (!existing.contains(target)) {
                    createAssociation(sourceRef, target, assocTypeQName);
                }
            }
            return null;
        });
    }

    // ---------------------------------------------------------------- internals (call with the lock held)

    private NodeRecord record(NodeRef nodeRef) {
        NodeRecord r = nodeRef == null ? null : nodes.get(nodeRef);
        if (r == null) {
            throw new InvalidNodeRefException(nodeRef);
        }
        return r;
    }

    /** Records the node's current state (or absence) once per transaction, to restore on rollback. */
    private void touch(NodeRef nodeRef) {
        Txn txn = TxnManager.getCurrent();
        if (txn == null || txn.hasUndo(nodeRef)) {
            return;
        }
        NodeRecord current = nodes.get(nodeRef);
        NodeRecord snapshot = current == null ? null : current.copy();
        txn.recordUndo(nodeRef, () -> {
            synchronized (lock) {
                if (snapshot == null) {
                    nodes.remove(nodeRef);
                } else {
                    nodes.put(nodeRef, snapshot.copy());
                }
            }
        });
    }

    private void putSystemProperties(NodeRecord r) {
        r.aspects.add(ContentModel.ASPECT_REFERENCEABLE);
        r.properties.put(ContentModel.PROP_STORE_PROTOCOL, r.nodeRef.getStoreRef().getProtocol());
        r.properties.put(ContentModel.PROP_STORE_IDENTIFIER, r.nodeRef.getStoreRef().getIdentifier());
        r.properties.put(ContentModel.PROP_NODE_UUID, r.nodeRef.getId());
        r.properties.put(ContentModel.PROP_NODE_DBID, nextDbId++);
    }

    private void putDefaults(NodeRecord r, Map<QName, Serializable> defaults) {
        for (Map.Entry<QName, Serializable> entry : defaults.entrySet()) {
            if (r.properties.get(entry.getKey()) == null) {
                PropertyDefinition def = dictionaryService.getProperty(entry.getKey());
                DataTypeDefinition dataType = def == null ? null : def.getDataType();
                r.properties.put(entry.getKey(), dataType == null ? entry.getValue() : TypeConversion.convert(dataType.getName(), entry.getValue()));
            }
        }
    }

    private static void putIfAbsent(NodeRecord r, QName qname, Serializable value) {
        if (r.properties.get(qname) == null) {
            r.properties.put(qname, value);
        }
    }

    private void addAspectInternal(NodeRecord r, QName aspect, Set<QName> added) {
        if (!r.aspects.add(aspect)) {
            return;
        }
        added.add(aspect);
        ClassDefinition aspectDef = dictionaryService.getAspect(aspect);
        if (aspectDef != null) {
            putDefaults(r, aspectDef.getDefaultValues());
        }
        for (QName mandatory : dictionaryService.getMandatoryAspects(aspect)) {
            addAspectInternal(r, mandatory, added);
        }
    }

    /** Stores the value converted to the property's data type, adding the property's aspect if missing. */
    private void putProperty(NodeRecord r, QName qname, Serializable value, Set<QName> addedAspects) {
        PropertyDefinition def = dictionaryService.getProperty(qname);
        Serializable stored = NodeRecord.copyValue(value);
        if (def != null) {
            DataTypeDefinition dataType = def.getDataType();
            if (dataType != null) {
                stored = TypeConversion.convert(dataType.getName(), stored);
            }
            ClassDefinition container = def.getContainerClass();
            if (container != null && container.isAspect() && !r.aspects.contains(container.getName())) {
                addAspectInternal(r, container.getName(), addedAspects);
            }
        }
        r.properties.put(qname, stored);
    }

    private void touchAuditable(NodeRecord r) {
        if (r.aspects.contains(ContentModel.ASPECT_AUDITABLE)
                && behaviourFilter.isEnabled(r.nodeRef, ContentModel.ASPECT_AUDITABLE)) {
            r.properties.put(ContentModel.PROP_MODIFIED, new Date());
            r.properties.put(ContentModel.PROP_MODIFIER, currentUser());
        }
    }

    private static String currentUser() {
        String user = AuthenticationUtil.getFullyAuthenticatedUser();
        if (user == null) {
            user = AuthenticationUtil.getRunAsUser();
        }
        return user != null ? user : AuthenticationUtil.getSystemUserName();
    }

    private static Map<QName, Serializable> copyProperties(NodeRecord r) {
        Map<QName, Serializable> copy = new HashMap<QName, Serializable>();
        for (Map.Entry<QName, Serializable> entry : r.properties.entrySet()) {
            copy.put(entry.getKey(), NodeRecord.copyValue(entry.getValue()));
        }
        return copy;
    }

    private static Set<QName> classesOf(NodeRecord r) {
        Set<QName> classes = new LinkedHashSet<QName>();
        classes.add(r.type);
        classes.addAll(r.aspects);
        return classes;
    }

    // ---------------------------------------------------------------- policies (call without the lock)

    private void fireAspectsAndProperties(NodeRef nodeRef, Collection<QName> classes, Set<QName> addedAspects,
            Map<QName, Serializable> before, Map<QName, Serializable> after) {
        for (QName aspect : addedAspects) {
            policyComponent.invokeClassPolicy(NodeServicePolicies.OnAddAspectPolicy.QNAME, nodeRef,
                    Collections.singleton(aspect), nodeRef, aspect);
        }
        if (!before.equals(after)) {
            policyComponent.invokeClassPolicy(NodeServicePolicies.OnUpdatePropertiesPolicy.QNAME, nodeRef, classes,
                    nodeRef, before, after);
        }
        policyComponent.invokeClassPolicy(NodeServicePolicies.OnUpdateNodePolicy.QNAME, nodeRef, classes, nodeRef);
    }

    private void fireUpdateNode(NodeRef nodeRef) {
        Set<QName> classes;
        synchronized (lock) {
            NodeRecord r = nodes.get(nodeRef);
            if (r == null) {
                return;
            }
            classes = classesOf(r);
        }
        policyComponent.invokeClassPolicy(NodeServicePolicies.OnUpdateNodePolicy.QNAME, nodeRef, classes, nodeRef);
    }
}
