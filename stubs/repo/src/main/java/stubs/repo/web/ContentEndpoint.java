// Stand-in for the repository host: GET /api/node/content/{store_type}/{store_id}/{id} answers a node's content.
package stubs.repo.web;

import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

/** The content (e.g. a downloaded list's workbook), sent with its mimetype; 404 for a missing node or one without content. */
public class ContentEndpoint implements HostEndpoint {

    private NodeService nodeService;
    private ContentService contentService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setContentService(ContentService contentService) {
        this.contentService = contentService;
    }

    public String getMethod() {
        return "GET";
    }

    public String getUrl() {
        return "/api/node/content/{store_type}/{store_id}/{id}";
    }

    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        Map<String, String> vars = req.getServiceMatch().getTemplateVars();
        NodeRef node = new NodeRef(new StoreRef(vars.get("store_type") + "://" + vars.get("store_id")), vars.get("id"));
        ContentReader reader = nodeService.exists(node) ? contentService.getReader(node, ContentModel.PROP_CONTENT) : null;
        if (reader == null) {
            throw new WebScriptException(Status.STATUS_NOT_FOUND, "No content for " + node);
        }
        return reader;
    }
}
