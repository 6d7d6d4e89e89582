// Stand-in for the repository host: the node service's policies.
package org.alfresco.repo.node;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.repo.policy.AssociationPolicy;
import org.alfresco.repo.policy.ClassPolicy;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

/**
 * Declares only these eleven policies; the public interface has more, such as onMoveNode and
 * beforeUpdateNode.
 */
public interface NodeServicePolicies {

    String NAMESPACE = "http://www.alfresco.org";

    interface OnCreateNodePolicy extends ClassPolicy {
        QName QNAME = QName.createQName(NAMESPACE, "onCreateNode");

        void onCreateNode(ChildAssociationRef childAssocRef);
    }

    interface OnUpdateNodePolicy extends ClassPolicy {
        QName QNAME = QName.createQName(NAMESPACE, "onUpdateNode");

        void onUpdateNode(NodeRef nodeRef);
    }

    interface OnUpdatePropertiesPolicy extends ClassPolicy {
        QName QNAME = QName.createQName(NAMESPACE, "onUpdateProperties");

        void onUpdateProperties(NodeRef nodeRef, Map<QName, Serializable> before, Map<QName, Serializable> after);
    }

    interface BeforeDeleteNodePolicy extends ClassPolicy {
        QName QNAME = QName.createQName(NAMESPACE, "beforeDeleteNode");

        void beforeDeleteNode(NodeRef nodeRef);
    }

    interface OnDeleteNodePolicy extends ClassPolicy {
        QName QNAME = QName.createQName(NAMESPACE, "onDeleteNode");

        void onDeleteNode(ChildAssociationRef childAssocRef, boolean isNodeArchived);
    }

    interface OnAddAspectPolicy extends ClassPolicy {
        QName QNAME = QName.createQName(NAMESPACE, "onAddAspect");

        void onAddAspect(NodeRef nodeRef, QName aspectTypeQName);
    }

    interface OnRemoveAspectPolicy extends ClassPolicy {
        QName QNAME = QName.createQName(NAMESPACE, "onRemoveAspect");

        void onRemoveAspect(NodeRef nodeRef, QName aspectTypeQName);
    }

    interface OnCreateChildAssociationPolicy extends AssociationPolicy {
        QName QNAME = QName.createQName(NAMESPACE, "onCreateChildAssociation");

        void onCreateChildAssociation(ChildAssociationRef childAssocRef, boolean isNewNode);
    }

    interface OnCreateAssociationPolicy extends AssociationPolicy {
        QName QNAME = QName.createQName(NAMESPACE, "onCreateAssociation");

        void onCreateAssociation(AssociationRef nodeAssocRef);
    }

    interface BeforeDeleteAssociationPolicy extends AssociationPolicy {
        QName QNAME = QName.createQName(NAMESPACE, "beforeDeleteAssociation");

        void beforeDeleteAssociation(AssociationRef nodeAssocRef);
    }

    interface OnDeleteAssociationPolicy extends AssociationPolicy {
        QName QNAME = QName.createQName(NAMESPACE, "onDeleteAssociation");

        void onDeleteAssociation(AssociationRef nodeAssocRef);
    }
}
