/*
 * Looks up the attachment folder linked to a datalist node and returns its node ref string under
 * nodeRef. The lookup runs as the system user, so the caller's own permissions on the node do not
 * limit the read. When the node has no attachment folder association, the model is empty.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class GetDatalistAttachmentFolderWebScript extends DeclarativeWebScript implements InitializingBean
{
    private NodeService nodeService;

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // Fails bean initialisation when no NodeService was injected, rather than failing on the
        // first request.
        Assert.notNull(this.nodeService, "You have to provide an instance of NodeService");
    }

    @Override
    protected Map<String, Object> executeImpl(final WebScriptRequest req, final Status status, final Cache cache)
    {
        return AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Map<String, Object>>()
        {
            @Override
            public Map<String, Object> doWork() throws Exception
            {
                Map<String, Object> model = new HashMap<String, Object>(7, 1.0f);

                NodeRef nodeRef = new NodeRef(req.getParameter("nodeRef"));

                // The attachment folder is the target end of the association from the node given
                // in the nodeRef parameter.
                List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
                NodeRef attachmentFolder = null;
                // Only the first association is used, and any further targets are ignored. An
                // empty or null list leaves nodeRef out of the model.
                if (CollectionUtils.isNotEmpty(targetAssocs))
                {
                    attachmentFolder = targetAssocs.get(0).getTargetRef();
                    model.put("nodeRef", attachmentFolder.toString());
                }


                return model;
            }
        });
    }

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

}
