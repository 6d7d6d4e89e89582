// Stand-in for the repository host: finds the well-known nodes of the repository.
package org.alfresco.repo.model;

import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.QName;

public class Repository
{
    private static final QName COMPANY_HOME =
            QName.createQName("http://www.alfresco.org/model/application/1.0", "company_home");

    private NodeService nodeService;

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public NodeRef getRootHome()
    {
        return nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
    }

    /**
     * Scans the root's children on each call and returns null on no match, unlike the public
     * class, which resolves a configured path once and caches it.
     */
    public NodeRef getCompanyHome()
    {
        for (ChildAssociationRef assoc : nodeService.getChildAssocs(getRootHome()))
        {
            if (COMPANY_HOME.equals(assoc.getQName()))
            {
                return assoc.getChildRef();
            }
        }
        return null;
    }
}
