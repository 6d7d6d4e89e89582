// Stand-in for the repository host: behaviour switches, held by the current transaction (or the thread outside one).
package stubs.repo.node;

import java.util.HashSet;
import java.util.Set;

import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

import stubs.repo.tx.Txn;
import stubs.repo.tx.TxnManager;

public class BehaviourFilterImpl implements BehaviourFilter {

    private static final Object RESOURCE_KEY = BehaviourFilterImpl.class.getName();

    private final ThreadLocal<State> threadState = ThreadLocal.withInitial(State::new);
    private DictionaryService dictionaryService;

    /** What is switched off. */
    private static class State {
        int allDisabled;
        /**
         * These are sets, so one enable undoes any number of disables of the same class, node or
         * node and class; Alfresco's filter counts nested disables and stays disabled until each
         * one is matched by an enable.
         */
        final Set<QName> classes = new HashSet<QName>();
        final Set<NodeRef> nodes = new HashSet<NodeRef>();
        final Set<String> nodeClasses = new HashSet<String>();
    }

    public void setDictionaryService(DictionaryService dictionaryService) {
        this.dictionaryService = dictionaryService;
    }

    private State state() {
        Txn txn = TxnManager.getCurrent();
        if (txn == null) {
            return threadState.get();
        }
        State state = (State) txn.getResources().get(RESOURCE_KEY);
        if (state == null) {
            state = new State();
            txn.getResources().put(RESOURCE_KEY, state);
        }
        return state;
    }

    private static String key(NodeRef nodeRef, QName className) {
        return nodeRef + "|" + className;
    }

    @Override
    public void disableBehaviour() {
        state().allDisabled++;
    }

    @Override
    public void disableBehaviour(QName className) {
        state().classes.add(className);
    }

    @Override
    public void disableBehaviour(NodeRef nodeRef) {
        state().nodes.add(nodeRef);
    }

    @Override
    public void disableBehaviour(NodeRef nodeRef, QName className) {
        state().nodeClasses.add(key(nodeRef, className));
    }

    @Override
    public void enableBehaviour() {
        State state = state();
        state.allDisabled = Math.max(0, state.allDisabled - 1);
        threadState.get().allDisabled = Math.max(0, threadState.get().allDisabled - 1);
    }

    @Override
    public void enableBehaviour(QName className) {
        state().classes.remove(className);
        threadState.get().classes.remove(className);
    }

    @Override
    public void enableBehaviour(NodeRef nodeRef) {
        state().nodes.remove(nodeRef);
        threadState.get().nodes.remove(nodeRef);
    }

    @Override
    public void enableBehaviour(NodeRef nodeRef, QName className) {
        state().nodeClasses.remove(key(nodeRef, className));
        threadState.get().nodeClasses.remove(key(nodeRef, className));
    }

    @Override
    public boolean isEnabled() {
        return !disabledAll(state()) && !disabledAll(threadState.get());
    }

    @Override
    public boolean isEnabled(QName className) {
        return isEnabled(null, className);
    }

    @Override
    public boolean isEnabled(NodeRef nodeRef) {
        return isEnabled(nodeRef, null);
    }

    /** False if all behaviour, the node, or the class (or a class it descends from) is switched off. */
    @Override
    public boolean isEnabled(NodeRef nodeRef, QName className) {
        return isEnabled(state(), nodeRef, className) && isEnabled(threadState.get(), nodeRef, className);
    }

    private static boolean disabledAll(State state) {
        return state.allDisabled > 0;
    }

    private boolean isEnabled(State state, NodeRef nodeRef, QName className) {
        if (state.allDisabled > 0) {
            return false;
        }
        if (nodeRef != null && state.nodes.contains(nodeRef)) {
            return false;
        }
        if (className != null) {
            for (QName disabled : state.classes) {
                if (isSubClass(className, disabled)) {
                    return false;
                }
            }
            if (nodeRef != null && !state.nodeClasses.isEmpty()) {
                for (String entry : state.nodeClasses) {
                    int bar = entry.indexOf('|');
                    if (entry.substring(0, bar).equals(nodeRef.toString())
                            && isSubClass(className, QName.createQName(entry.substring(bar + 1)))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean isSubClass(QName className, QName ofClassName) {
        return className.equals(ofClassName)
                || (dictionaryService != null && dictionaryService.isSubClass(className, ofClassName));
    }
}
