// Stand-in for the repository host: POST /api/upload stores an uploaded file as a new content node.
package stubs.repo.web;

import java.io.ByteArrayInputStream;
import java.net.URLConnection;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.json.JSONObject;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.servlet.FormData;

/**
 * Multipart fields: filedata (the file), and either destination (a folder's nodeRef) or siteid,
 * containerid (default documentLibrary, created if missing) and uploaddirectory (an existing
 * folder path below the container); optional contenttype (prefixed type, default cm:content).
 */
public class UploadEndpoint implements HostEndpoint {

    private SiteService siteService;
    private NodeService nodeService;
    private FileFolderService fileFolderService;
    private ContentService contentService;
    private NamespaceService namespaceService;

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setFileFolderService(FileFolderService fileFolderService) {
        this.fileFolderService = fileFolderService;
    }

    public void setContentService(ContentService contentService) {
        this.contentService = contentService;
    }

    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    public String getMethod() {
        return "POST";
    }

    public String getUrl() {
        return "/api/upload";
    }

    public Object execute(HttpWebScriptRequest req, Status status) throws Exception {
        Object parsed = req.parseContent();
        if (!(parsed instanceof FormData) || !((FormData) parsed).getIsMultiPart()) {
            throw new WebScriptException(Status.STATUS_BAD_REQUEST, "Expected a multipart/form-data body");
        }
        FormData.FormField file = null;
        String destination = null;
        String siteId = null;
        String containerId = SiteService.DOCUMENT_LIBRARY;
        String uploadDirectory = null;
        String contentType = null;
        for (FormData.FormField field : ((FormData) parsed).getFields()) {
            switch (field.getName().toLowerCase()) {
                case "filedata":
                    file = field.getIsFile() ? field : null;
                    break;
                case "destination":
                    destination = field.getValue();
                    break;
                case "siteid":
                    siteId = field.getValue();
                    break;
                case "containerid":
                    containerId = field.getValue();
                    break;
                case "uploaddirectory":
                    uploadDirectory = field.getValue();
                    break;
                case "contenttype":
                    contentType = field.getValue();
                    break;
                // This stub ignores any other field, such as updatenoderef, overwrite or
                // description. Alfresco's upload script uses these to update or overwrite an
                // existing node and to set its description.
                default:
                    break;
            }
        }
        if (file == null) {
            throw new WebScriptException(Status.STATUS_BAD_REQUEST, "filedata is required");
        }
        NodeRef folder = destination(destination, siteId, containerId, uploadDirectory);
        String name = uniqueName(folder, file.getFilename());
        QName type = contentType == null || contentType.isEmpty()
                ? ContentModel.TYPE_CONTENT : QName.resolveToQName(namespaceService, contentType);
        NodeRef node = fileFolderService.create(folder, name, type).getNodeRef();
        String mimetype = file.getMimetype();
        if (mimetype == null || mimetype.isEmpty() || "application/octet-stream".equals(mimetype)) {
            String guessed = URLConnection.guessContentTypeFromName(name);
            mimetype = guessed != null ? guessed : "application/octet-stream";
        }
        ContentWriter writer = contentService.getWriter(node, ContentModel.PROP_CONTENT, true);
        writer.setMimetype(mimetype);
        writer.setEncoding("UTF-8");
        writer.putContent(new ByteArrayInputStream(file.getInputStream().readAllBytes()));
        JSONObject answer = new JSONObject();
        answer.put("nodeRef", node.toString());
        answer.put("fileName", name);
        return answer;
    }

    private NodeRef destination(String destination, String siteId, String containerId, String uploadDirectory) {
        NodeRef folder;
        if (destination != null && !destination.isEmpty()) {
            folder = new NodeRef(destination);
            if (!nodeService.exists(folder)) {
                throw new WebScriptException(Status.STATUS_NOT_FOUND, "Destination " + destination + " does not exist");
            }
            return folder;
        }
        if (siteId == null || siteId.isEmpty() || !siteService.hasSite(siteId)) {
            throw new WebScriptException(Status.STATUS_NOT_FOUND, "Site " + siteId + " does not exist");
        }
        if (siteService.hasContainer(siteId, containerId)) {
            folder = siteService.getContainer(siteId, containerId);
        } else {
            folder = siteService.createContainer(siteId, containerId, ContentModel.TYPE_FOLDER, null);
        }
        if (uploadDirectory != null) {
            for (String segment : uploadDirectory.split("/")) {
                if (segment.isEmpty()) {
                    continue;
                }
                NodeRef child = fileFolderService.searchSimple(folder, segment);
                if (child == null) {
                    throw new WebScriptException(Status.STATUS_NOT_FOUND, "Upload directory " + uploadDirectory + " does not exist");
                }
                folder = child;
            }
        }
        return folder;
    }

    private String uniqueName(NodeRef folder, String filename) {
        String name = filename == null || filename.isEmpty() ? "upload" : filename;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 1; fileFolderService.searchSimple(folder, candidate) != null; i++) {
            candidate = base + "-" + i + ext;
        }
        return candidate;
    }
}
