// Stand-in for the repository host: behaviour bindings and their invocation by frequency.
package stubs.repo.node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

import stubs.repo.tx.Txn;
import stubs.repo.tx.TxnManager;

/**
 * EVERY_EVENT behaviours run at once; FIRST_EVENT behaviours run at once, but only once per
 * transaction for the same arguments; TRANSACTION_COMMIT behaviours are queued in the transaction
 * (once per behaviour and first argument, onUpdateProperties keeping the first "before" map) and
 * run before it commits.
 */
public class PolicyComponentImpl implements PolicyComponent {

    private final List<Binding> bindings = new CopyOnWriteArrayList<Binding>();
    private DictionaryService dictionaryService;
    private BehaviourFilter behaviourFilter;

    /** A behaviour bound to a policy for a class (and an association type). */
    private static class Binding {
        final QName policy;
        final QName className;
        final QName assocName;
        final Behaviour behaviour;

        Binding(QName policy, QName className, QName assocName, Behaviour behaviour) {
            this.policy = policy;
            this.className = className;
            this.assocName = assocName;
            this.behaviour = behaviour;
        }
    }

    /** A queued commit-time call. */
    private static class CommitCall implements Runnable {
        final QName policy;
        final Behaviour behaviour;
        Object[] args;

        CommitCall(QName policy, Behaviour behaviour, Object[] args) {
            this.policy = policy;
            this.behaviour = behaviour;
            this.args = args;
        }

        void update(Object[] newArgs) {
            if (NodeServicePolicies.OnUpdatePropertiesPolicy.QNAME.equals(policy)) {
                args = new Object[] {newArgs[0], args[1], newArgs[2]};
            } else {
                args = newArgs;
            }
        }

        @Override
        public void run() {
            call(behaviour, args);
        }
    }

    public void setDictionaryService(DictionaryService dictionaryService) {
        this.dictionaryService = dictionaryService;
    }

    public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
        this.behaviourFilter = behaviourFilter;
    }

    @Override
    public void bindClassBehaviour(QName policy, QName className, Behaviour behaviour) {
        // The class name is stored without checking it. Alfresco rejects a class that the data
        // dictionary does not define.
        bindings.add(new Binding(policy, className, null, behaviour));
    }

    @Override
    public void bindAssociationBehaviour(QName policy, QName className, QName assocName, Behaviour behaviour) {
        bindings.add(new Binding(policy, className, assocName, behaviour));
    }

    /**
     * Invokes the class behaviours of the policy bound to any of the node's classes (or their ancestors);
     * answers the last value a behaviour run at once returned, or null.
     */
    public Object invokeClassPolicy(QName policy, NodeRef nodeRef, Collection<QName> classes, Object... args) {
        return invoke(policy, nodeRef, classes, null, args);
    }

    /** Invokes the association behaviours bound to the association type and to one of the node's classes. */
    public void invokeAssociationPolicy(QName policy, NodeRef nodeRef, Collection<QName> classes, QName assocType,
            Object... args) {
        invoke(policy, nodeRef, classes, assocType, args);
    }

    private Object invoke(QName policy, NodeRef nodeRef, Collection<QName> classes, QName assocType, Object[] args) {
        Map<Behaviour, Binding> matched = new LinkedHashMap<Behaviour, Binding>();
        for (Binding binding : bindings) {
            if (!binding.policy.equals(policy) || matched.containsKey(binding.behaviour)) {
                continue;
            }
            if (assocType == null ? binding.assocName != null : !assocType.equals(binding.assocName)) {
                continue;
            }
            for (QName c : classes) {
                if (c.equals(binding.className) || dictionaryService.isSubClass(c, binding.className)) {
                    matched.put(binding.behaviour, binding);
                    break;
                }
            }
        }
        List<Binding> toRun = new ArrayList<Binding>(matched.values());
        Object result = null;
        for (Binding binding : toRun) {
            Behaviour behaviour = binding.behaviour;
            if (!behaviour.isEnabled()
                    || (behaviourFilter != null && !behaviourFilter.isEnabled(nodeRef, binding.className))) {
                continue;
            }
            Txn txn = TxnManager.getCurrent();
            Behaviour.NotificationFrequency frequency = behaviour.getNotificationFrequency();
            if (txn == null || frequency == Behaviour.NotificationFrequency.EVERY_EVENT) {
                Object returned = call(behaviour, args);
                result = returned != null ? returned : result;
            } else if (frequency == Behaviour.NotificationFrequency.FIRST_EVENT) {
                if (txn.getFirstEvents().add(Arrays.asList(behaviour, policy, Arrays.asList(args)))) {
                    call(behaviour, args);
                }
            } else {
                Object key = Arrays.asList(behaviour, policy, args.length == 0 ? null : args[0]);
                CommitCall queued = (CommitCall) txn.getCommitQueue().get(key);
                if (queued != null) {
                    queued.update(args);
                } else {
                    txn.getCommitQueue().put(key, new CommitCall(policy, behaviour, args));
                }
            }
        }
        return result;
    }

    private static Object call(Behaviour behaviour, Object[] args) {
        if (behaviour instanceof JavaBehaviour) {
            return ((JavaBehaviour) behaviour).invoke(args);
        } else {
            // Only JavaBehaviour can be invoked in this stub; any other behaviour throws here.
            // Alfresco instead calls every bound behaviour through the policy interface that the
            // behaviour supplies.
            throw new UnsupportedOperationException("Only Java behaviours can be invoked: " + behaviour);
        }
    }
}
