// Stand-in for the repository host: binds behaviours to policies for classes and associations.
package org.alfresco.repo.policy;

import org.alfresco.service.namespace.QName;

public interface PolicyComponent {

    void bindClassBehaviour(QName policy, QName className, Behaviour behaviour);

    void bindAssociationBehaviour(QName policy, QName className, QName assocName, Behaviour behaviour);
}
