// Stand-in for the repository host: the store of the web UI's configuration files (surf-config under Sites).
package org.alfresco.repo.web.scripts.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.alfresco.query.PagingResults;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.model.FileInfo;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteService;

/**
 * The web UI keeps its component configuration files in {@code Sites/surf-config/components}; the
 * files of a user's dashboard carry the user name between '~' marks, e.g.
 * {@code page.title.user~jdoe~dashboard.xml}.
 */
public class ADMRemoteStore {

    protected NodeService nodeService;
    protected FileFolderService fileFolderService;
    protected SiteService siteService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setFileFolderService(FileFolderService fileFolderService) {
        this.fileFolderService = fileFolderService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    /** The components folder, or null when the web UI has stored nothing yet. */
    protected NodeRef getGlobalComponentsNodeRef() {
        NodeRef surfConfig = fileFolderService.searchSimple(siteService.getSiteRoot(), "surf-config");
        return surfConfig == null ? null : fileFolderService.searchSimple(surfConfig, "components");
    }

    /** A name pattern ('*' any text) of the configuration files of the user's dashboard. */
    protected String buildUserConfigSearchPattern(String userName) {
        return "*.user~" + userName + "~*";
    }

    /** The files below the folder whose names match the pattern; with recursion through subfolders. */
    protected PagingResults<FileInfo> getFileNodes(FileInfo folder, String pattern, boolean recurse) {
        final List<FileInfo> files = new ArrayList<FileInfo>();
        collect(folder.getNodeRef(), toRegex(pattern), recurse, files);
        return new PagingResults<FileInfo>() {
            @Override
            public List<FileInfo> getPage() {
                return files;
            }
        };
    }

    private void collect(NodeRef folder, Pattern pattern, boolean recurse, List<FileInfo> files) {
        for (FileInfo child : fileFolderService.list(folder)) {
            if (child.isFolder()) {
                if (recurse) {
                    collect(child.getNodeRef(), pattern, true, files);
                }
            } else if (pattern.matcher(child.getName()).matches()) {
                files.add(child);
            }
        }
    }

    private static Pattern toRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString());
    }
}
