// Stand-in for the repository host: the content service's policies.
package org.alfresco.repo.content;

import org.alfresco.repo.policy.ClassPolicy;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface ContentServicePolicies {

    interface OnContentUpdatePolicy extends ClassPolicy {
        QName QNAME = QName.createQName("http://www.alfresco.org", "onContentUpdate");

        void onContentUpdate(NodeRef nodeRef, boolean newContent);
    }
}
