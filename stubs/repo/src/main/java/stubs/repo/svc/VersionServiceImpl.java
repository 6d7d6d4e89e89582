// Stand-in for the repository host: versions with labels 1.0/1.1/2.0, frozen states in a version store, and the
// cm:versionable behaviours (initial version, auto-version on property or content update); a behaviour bound to
// the calculateVersionType policy for the node's type or aspects may choose the version's type (minor when none
// is asked for nor chosen).
package stubs.repo.svc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.content.ContentServicePolicies;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour.NotificationFrequency;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.TransactionListenerAdapter;
import org.alfresco.repo.version.VersionBaseModel;
import org.alfresco.repo.version.VersionServicePolicies;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentData;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.version.VersionHistory;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.cmr.version.VersionType;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.springframework.beans.factory.InitializingBean;

import stubs.repo.node.NodeServiceImpl;
import stubs.repo.node.PolicyComponentImpl;
import stubs.repo.tx.TxnManager;

public class VersionServiceImpl implements VersionService, InitializingBean,
        NodeServicePolicies.OnAddAspectPolicy, NodeServicePolicies.OnUpdatePropertiesPolicy,
        ContentServicePolicies.OnContentUpdatePolicy {

    public static final StoreRef VERSION_STORE = new StoreRef(StoreRef.PROTOCOL_WORKSPACE, "version2Store");

    public static final QName PROP_INITIAL_VERSION = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "initialVersion");

    private static final QName ASSOC_VERSION = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "version");

    private final Map<NodeRef, List<Version>> histories = new ConcurrentHashMap<NodeRef, List<Version>>();
    private final ThreadLocal<Boolean> creating = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private NodeService nodeService;
    private PolicyComponent policyComponent;
    private BehaviourFilter behaviourFilter;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setPolicyComponent(PolicyComponent policyComponent) {
        this.policyComponent = policyComponent;
    }

    public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
        this.behaviourFilter = behaviourFilter;
    }

    @Override
    public void afterPropertiesSet() {
        policyComponent.bindClassBehaviour(NodeServicePolicies.OnAddAspectPolicy.QNAME, ContentModel.ASPECT_VERSIONABLE,
                new JavaBehaviour(this, "onAddAspect", NotificationFrequency.EVERY_EVENT));
        policyComponent.bindClassBehaviour(NodeServicePolicies.OnUpdatePropertiesPolicy.QNAME, ContentModel.ASPECT_VERSIONABLE,
                new JavaBehaviour(this, "onUpdateProperties", NotificationFrequency.TRANSACTION_COMMIT));
        policyComponent.bindClassBehaviour(ContentServicePolicies.OnContentUpdatePolicy.QNAME, ContentModel.ASPECT_VERSIONABLE,
                new JavaBehaviour(this, "onContentUpdate", NotificationFrequency.TRANSACTION_COMMIT));
    }

    @Override
    public void onAddAspect(NodeRef nodeRef, QName aspectTypeQName) {
        if (creating.get() || !ContentModel.ASPECT_VERSIONABLE.equals(aspectTypeQName) || !nodeService.exists(nodeRef)
                || histories.containsKey(nodeRef) || Boolean.FALSE.equals(nodeService.getProperty(nodeRef, PROP_INITIAL_VERSION))) {
            return;
        }
        // The first version is taken as the transaction ends, after the work that makes the node.
        TxnManager.requireCurrent().bindListener(new TransactionListenerAdapter() {
            @Override
            public void beforeCommit(boolean readOnly) {
                if (nodeService.exists(nodeRef) && !histories.containsKey(nodeRef)) {
                    createVersion(nodeRef, versionTypeProperties(VersionType.MAJOR));
                }
            }
        });
    }

    @Override
    public void onUpdateProperties(NodeRef nodeRef, Map<QName, Serializable> before, Map<QName, Serializable> after) {
        if (creating.get() || !nodeService.exists(nodeRef) || !nodeService.hasAspect(nodeRef, ContentModel.ASPECT_VERSIONABLE)
                || !Boolean.TRUE.equals(nodeService.getProperty(nodeRef, ContentModel.PROP_AUTO_VERSION_PROPS))
                || Boolean.FALSE.equals(nodeService.getProperty(nodeRef, ContentModel.PROP_AUTO_VERSION))
                || !histories.containsKey(nodeRef) || !versionedPropertyChanged(before, after)) {
            return;
        }
        createVersion(nodeRef, null);
    }

    @Override
    public void onContentUpdate(NodeRef nodeRef, boolean newContent) {
        if (creating.get() || newContent || !nodeService.exists(nodeRef)
                || !nodeService.hasAspect(nodeRef, ContentModel.ASPECT_VERSIONABLE)
                || Boolean.FALSE.equals(nodeService.getProperty(nodeRef, ContentModel.PROP_AUTO_VERSION))) {
            return;
        }
        createVersion(nodeRef, null);
    }

    private static Map<String, Serializable> versionTypeProperties(VersionType type) {
        Map<String, Serializable> props = new HashMap<String, Serializable>();
        props.put(VersionBaseModel.PROP_VERSION_TYPE, type);
        return props;
    }

    private static boolean versionedPropertyChanged(Map<QName, Serializable> before, Map<QName, Serializable> after) {
        Map<QName, Serializable> all = new HashMap<QName, Serializable>(before);
        all.putAll(after);
        for (QName name : all.keySet()) {
            if (NamespaceService.SYSTEM_MODEL_1_0_URI.equals(name.getNamespaceURI()) || ContentModel.PROP_MODIFIED.equals(name)
                    || ContentModel.PROP_MODIFIER.equals(name) || ContentModel.PROP_VERSION_LABEL.equals(name)
                    || ContentModel.PROP_LOCK_OWNER.equals(name) || ContentModel.PROP_LOCK_TYPE.equals(name)
                    || LockServiceImpl.PROP_EXPIRY_DATE.equals(name)) {
                continue;
            }
            if (before.get(name) instanceof ContentData || after.get(name) instanceof ContentData) {
                continue;
            }
            if (!Objects.equals(before.get(name), after.get(name))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized Version createVersion(NodeRef nodeRef, Map<String, Serializable> versionProperties) {
        boolean outer = !creating.get();
        creating.set(Boolean.TRUE);
        try {
            if (!nodeService.hasAspect(nodeRef, ContentModel.ASPECT_VERSIONABLE)) {
                nodeService.addAspect(nodeRef, ContentModel.ASPECT_VERSIONABLE, null);
            }
            List<Version> history = histories.computeIfAbsent(nodeRef, key -> new ArrayList<Version>());
            VersionType asked = versionType(versionProperties);
            Set<QName> classes = new HashSet<QName>(nodeService.getAspects(nodeRef));
            classes.add(nodeService.getType(nodeRef));
            // Of the version policies, only calculateVersionType is invoked in this stub;
            // Alfresco's version service also fires beforeCreateVersion, onCreateVersion and
            // afterCreateVersion around making a version.
            Object bound = ((PolicyComponentImpl) policyComponent).invokeClassPolicy(
                    VersionServicePolicies.CalculateVersionTypePolicy.QNAME, nodeRef, classes, nodeRef, asked);
            VersionType type = bound != null ? (VersionType) bound : asked != null ? asked : VersionType.MINOR;
            String label = nextLabel(history.isEmpty() ? null : history.get(history.size() - 1).getVersionLabel(), type);

            Map<String, Serializable> props = new HashMap<String, Serializable>();
            Map<QName, Serializable> nodeProps = new HashMap<QName, Serializable>(nodeService.getProperties(nodeRef));
            // A node property is read from the version by its local name or by its prefixed name.
            for (Map.Entry<QName, Serializable> entry : nodeProps.entrySet()) {
                props.put(entry.getKey().getLocalName(), entry.getValue());
                props.put(entry.getKey().toPrefixString(), entry.getValue());
            }
            if (versionProperties != null) {
                props.putAll(versionProperties);
            }
            props.put(VersionBaseModel.PROP_VERSION_TYPE, type.toString());
            props.put(VersionImpl.PROP_VERSION_LABEL, label);
            props.put(VersionImpl.PROP_CREATED, new Date());
            props.put("creator", AuthenticationUtil.getFullyAuthenticatedUser());

            nodeProps.put(ContentModel.PROP_VERSION_LABEL, label);
            NodeRef frozen = freeze(nodeRef, nodeProps);
            Version version = new VersionImpl(nodeRef, frozen, props);
            history.add(version);
            nodeService.setProperty(nodeRef, ContentModel.PROP_VERSION_LABEL, label);
            return version;
        } finally {
            if (outer) {
                creating.set(Boolean.FALSE);
            }
        }
    }

    private NodeRef freeze(NodeRef nodeRef, Map<QName, Serializable> nodeProps) {
        behaviourFilter.disableBehaviour();
        try {
            NodeRef root = versionStoreRoot();
            Map<QName, Serializable> frozenProps = new HashMap<QName, Serializable>();
            for (Map.Entry<QName, Serializable> entry : nodeProps.entrySet()) {
                if (!NamespaceService.SYSTEM_MODEL_1_0_URI.equals(entry.getKey().getNamespaceURI())) {
                    frozenProps.put(entry.getKey(), entry.getValue());
                }
            }
            NodeRef frozen = nodeService.createNode(root, ContentModel.ASSOC_CHILDREN, ASSOC_VERSION,
                    nodeService.getType(nodeRef), frozenProps).getChildRef();
            for (ChildAssociationRef child : nodeService.getChildAssocs(nodeRef)) {
                if (child.isPrimary()) {
                    nodeService.addChild(frozen, child.getChildRef(), child.getTypeQName(), child.getQName());
                }
            }
            return frozen;
        } finally {
            behaviourFilter.enableBehaviour();
        }
    }

    private NodeRef versionStoreRoot() {
        NodeServiceImpl nodes = (NodeServiceImpl) nodeService;
        synchronized (this) {
            return nodes.getStores().contains(VERSION_STORE) ? nodes.getRootNode(VERSION_STORE)
                    : nodes.createStore(VERSION_STORE.getProtocol(), VERSION_STORE.getIdentifier());
        }
    }

    private static VersionType versionType(Map<String, Serializable> versionProperties) {
        Serializable type = versionProperties == null ? null : versionProperties.get(VersionBaseModel.PROP_VERSION_TYPE);
        return type == null ? null : VersionType.valueOf(type.toString());
    }

    static String nextLabel(String previous, VersionType type) {
        if (previous == null) {
            return type == VersionType.MAJOR ? "1.0" : "0.1";
        }
        String[] parts = previous.split("\\.");
        int major = Integer.parseInt(parts[0]);
        int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        return type == VersionType.MAJOR ? (major + 1) + ".0" : major + "." + (minor + 1);
    }

    @Override
    public VersionHistory getVersionHistory(NodeRef nodeRef) {
        List<Version> history = histories.get(nodeRef);
        return history == null || history.isEmpty() ? null : new VersionHistoryImpl(history);
    }

    @Override
    public Version getCurrentVersion(NodeRef nodeRef) {
        VersionHistory history = getVersionHistory(nodeRef);
        if (history == null) {
            return null;
        }
        Serializable label = nodeService.getProperty(nodeRef, ContentModel.PROP_VERSION_LABEL);
        Version current = label == null ? null : history.getVersion(label.toString());
        return current != null ? current : history.getHeadVersion();
    }

    @Override
    public boolean isVersioned(NodeRef nodeRef) {
        return histories.containsKey(nodeRef);
    }
}
