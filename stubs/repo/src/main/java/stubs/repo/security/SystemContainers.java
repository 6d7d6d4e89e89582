// Stand-in for the repository host: finds or creates the sys:system containers for people and groups.
package stubs.repo.security;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

public class SystemContainers
{
    public static final QName ASSOC_CHILDREN = QName.createQName(NamespaceService.SYSTEM_MODEL_1_0_URI, "children");
    public static final QName SYSTEM = QName.createQName(NamespaceService.SYSTEM_MODEL_1_0_URI, "system");
    public static final QName PEOPLE = QName.createQName(NamespaceService.SYSTEM_MODEL_1_0_URI, "people");
    public static final QName AUTHORITIES = QName.createQName(NamespaceService.SYSTEM_MODEL_1_0_URI, "authorities");

    private NodeService nodeService;

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public synchronized NodeRef getPeopleContainer()
    {
        return getOrCreate(getSystemContainer(), PEOPLE);
    }

    public synchronized NodeRef getAuthorityContainer()
    {
        return getOrCreate(getSystemContainer(), AUTHORITIES);
    }

    private NodeRef getSystemContainer()
    {
        return getOrCreate(nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE), SYSTEM);
    }

    /**
     * Unlike the host, which creates these containers at bootstrap, this stub creates any missing
     * one on first lookup.
     */
    private NodeRef getOrCreate(NodeRef parent, QName name)
    {
        for (ChildAssociationRef assoc : nodeService.getChildAssocs(parent))
        {
            if (name.equals(assoc.getQName()))
            {
                return assoc.getChildRef();
            }
        }
        Map<QName, Serializable> props = new HashMap<QName, Serializable>();
        props.put(ContentModel.PROP_NAME, name.getLocalName());
        return nodeService.createNode(parent, ASSOC_CHILDREN, name, ContentModel.TYPE_SYSTEM_FOLDER, props).getChildRef();
    }
}
