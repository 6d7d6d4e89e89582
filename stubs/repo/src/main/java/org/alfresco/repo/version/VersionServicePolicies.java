// Stand-in for the repository host: the version service's policies.
package org.alfresco.repo.version;

import org.alfresco.repo.policy.ClassPolicy;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.version.VersionType;
import org.alfresco.service.namespace.QName;

public interface VersionServicePolicies {

    /**
     * Asked as a version of a node is made: a behaviour of the node's type or aspect gives the version's type,
     * from the type asked for (null for an automatic version).
     */
    interface CalculateVersionTypePolicy extends ClassPolicy {
        QName QNAME = QName.createQName("http://www.alfresco.org", "calculateVersionType");

        VersionType calculateVersionType(NodeRef versionableNode, VersionType versionType);
    }
}
