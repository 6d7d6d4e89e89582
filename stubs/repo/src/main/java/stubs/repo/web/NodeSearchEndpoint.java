// Stand-in for the repository host: GET /slingshot/node/search?q=...&lang=...&store=...&maxResults=... runs a search as the user.
package stubs.repo.web;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.SearchParameters;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.namespace.NamespaceService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

public class NodeSearchEndpoint implements HostEndpoint {

    private SearchService searchService;
    private NodeService nodeService;
    private NamespaceService namespaceService;

    public void setSearchService(SearchService searchService) {
        this.searchService = searchService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    public String getMethod() {
        return "GET";
    }

    public String getUrl() {
        return "/slingshot/node/search";
    }

    /** {"numResults", "results": [{"nodeRef", "name", "type"}]}; lang defaults to fts-alfresco, store to workspace://SpacesStore. */
    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        String query = req.getParameter("q");
        if (query == null || query.isEmpty()) {
            throw new WebScriptException(Status.STATUS_BAD_REQUEST, "q is required");
        }
        String store = req.getParameter("store");
        SearchParameters sp = new SearchParameters();
        sp.addStore(store == null || store.isEmpty() ? StoreRef.STORE_REF_WORKSPACE_SPACESSTORE : new StoreRef(store));
        sp.setLanguage(req.getParameter("lang") == null ? SearchService.LANGUAGE_FTS_ALFRESCO : req.getParameter("lang"));
        sp.setQuery(query);
        sp.setMaxItems(maxResults(req.getParameter("maxResults")));
        ResultSet rs = searchService.query(sp);
        JSONArray results = new JSONArray();
        try {
            for (NodeRef node : rs.getNodeRefs()) {
                results.put(new JSONObject().put("nodeRef", node.toString())
                        .put("name", String.valueOf(nodeService.getProperty(node, ContentModel.PROP_NAME)))
                        .put("type", nodeService.getType(node).toPrefixString(namespaceService)));
            }
        } finally {
            rs.close();
        }
        return new JSONObject().put("numResults", results.length()).put("results", results);
    }

    /** The leading digits of the value (e.g. "100" of "100\""); 100 without any. */
    private static int maxResults(String value) {
        String digits = value == null ? "" : value.replaceFirst("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 100 : Integer.parseInt(digits);
    }
}
