// Stand-in for the repository host: switches behaviours off and on for the current transaction.
package org.alfresco.repo.policy;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

/**
 * The public interface also has isActivated and a disableBehaviour overload that covers
 * subclasses.
 */
public interface BehaviourFilter {

    void disableBehaviour();

    void disableBehaviour(QName className);

    void disableBehaviour(NodeRef nodeRef);

    void disableBehaviour(NodeRef nodeRef, QName className);

    void enableBehaviour();

    void enableBehaviour(QName className);

    void enableBehaviour(NodeRef nodeRef);

    void enableBehaviour(NodeRef nodeRef, QName className);

    boolean isEnabled();

    boolean isEnabled(QName className);

    boolean isEnabled(NodeRef nodeRef);

    boolean isEnabled(NodeRef nodeRef, QName className);
}
