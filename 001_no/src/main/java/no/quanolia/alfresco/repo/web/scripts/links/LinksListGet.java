/*
 * Extends the stock links list web script so that each rendered link also carries a boolean hidden
 * entry, true exactly when the link node has the hidden aspect.
 */
package no.quanolia.alfresco.repo.web.scripts.links;

import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.links.LinkInfo;
import org.alfresco.service.cmr.repository.NodeRef;

public class LinksListGet extends org.alfresco.repo.web.scripts.links.LinksListGet {
    @Override
    protected Map<String, Object> renderLink(LinkInfo link) {
        Map<String, Object> res = super.renderLink(link);
        NodeRef nodeRef = link.getNodeRef();
        if (nodeService.hasAspect(nodeRef, ContentModel.ASPECT_HIDDEN)) {
           res.put("hidden", true);
        } else {
            res.put("hidden", false);
        }
        return res;
    }
}
