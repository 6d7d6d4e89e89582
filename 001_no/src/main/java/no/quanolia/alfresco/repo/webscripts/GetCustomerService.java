/*
 * Returns the title and content properties stored on a Help folder under the repository's Data
 * Dictionary, together with that folder's node ref. The content and title request parameters give
 * only the local names of the two properties, which are qualified with a fixed namespace, so the
 * caller chooses which properties are read. The Help folder is looked up by name and created on
 * first use by getOrCreateFolder.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.model.Repository;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class GetCustomerService extends DeclarativeWebScript implements InitializingBean {

    private static final Logger LOG = Logger.getLogger(GetCustomerService.class);
    private SiteService siteService;
    private ProjectService projectService;
    private NodeService nodeService;
    private DictionaryService dictionaryService;
    private Repository repositoryHelper;
    private FileFolderService fileFolderService;

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        Map<String, Object> result = new HashMap<String, Object>();


        String content = req.getParameter("content");
        String title = req.getParameter("title");
        req.getParameterNames();
        QName PROP_Content = QName.createQName("http://ns.quanolia.no/model/1.0", content);
        QName PROP_TITLE = QName.createQName("http://ns.quanolia.no/model/1.0", title);

        NodeRef folderRepoRef = repositoryHelper.getCompanyHome();
        // Data Dictionary is found by its name directly under company home and is not created
        // here.
        NodeRef folderDictionaryRef = nodeService.getChildByName(folderRepoRef, ContentModel.ASSOC_CONTAINS, "Data Dictionary");
        NodeRef folderHelpRef = getOrCreateFolder(folderDictionaryRef, "Help");
        result.put("title", nodeService.getProperty(folderHelpRef, PROP_TITLE));
        result.put("content", nodeService.getProperty(folderHelpRef, PROP_Content));
        result.put("customerServiceNoderef", folderHelpRef.toString());

        return result;
    }


    /**
     * Fails bean initialisation if any of these four services is unset.
     */
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(siteService);
        Assert.notNull(projectService);
        Assert.notNull(nodeService);
        Assert.notNull(dictionaryService);

    }

    /**
     * Looks up a child of parentRef whose cm:name equals the given title. If none exists it
     * creates a folder with that name, and it returns the existing or new node ref.
     */
    public NodeRef getOrCreateFolder(final NodeRef parentRef, final String title) {
        NodeRef child = this.nodeService.getChildByName(parentRef, ContentModel.ASSOC_CONTAINS, title);
        if (child == null) {
            child = this.fileFolderService.create(parentRef, title, ContentModel.TYPE_FOLDER).getNodeRef();
            // The customer service aspect is added only to a newly created folder; a folder that
            // already existed is returned as it is, with or without the aspect.
            if (!this.nodeService.hasAspect(child, LyseModel.PROP_CUSTOMER_SERVICE_INFORMATION)) {
                this.nodeService.addAspect(child, LyseModel.PROP_CUSTOMER_SERVICE_INFORMATION, null);
            }
        }
        return child;
    }




    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setDictionaryService(DictionaryService dictionaryService) {
        this.dictionaryService = dictionaryService;
    }

    public void setFileFolderService(FileFolderService fileFolderService) {
        this.fileFolderService = fileFolderService;
    }

    public void setRepositoryHelper(Repository repositoryHelper) {
        this.repositoryHelper = repositoryHelper;
    }
}
