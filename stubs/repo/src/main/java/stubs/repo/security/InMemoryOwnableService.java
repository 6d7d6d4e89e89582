// Stand-in for the repository host: the owner of a node is cm:owner, else its creator.
package stubs.repo.security;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.OwnableService;
import org.alfresco.service.namespace.QName;

public class InMemoryOwnableService implements OwnableService
{
    private NodeService nodeService;

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    @Override
    public String getOwner(NodeRef nodeRef)
    {
        // Unlike the host, this reads cm:owner and cm:creator without first checking for their
        // aspects.
        Serializable owner = nodeService.getProperty(nodeRef, ContentModel.PROP_OWNER);
        if (owner == null)
        {
            owner = nodeService.getProperty(nodeRef, ContentModel.PROP_CREATOR);
        }
        return owner == null ? null : owner.toString();
    }

    @Override
    public void setOwner(NodeRef nodeRef, String userName)
    {
        if (nodeService.hasAspect(nodeRef, ContentModel.ASPECT_OWNABLE))
        {
            nodeService.setProperty(nodeRef, ContentModel.PROP_OWNER, userName);
        }
        else
        {
            Map<QName, Serializable> props = new HashMap<QName, Serializable>();
            props.put(ContentModel.PROP_OWNER, userName);
            nodeService.addAspect(nodeRef, ContentModel.ASPECT_OWNABLE, props);
        }
    }
}
