package no.quanolia.alfresco.repo.folders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.model.Repository;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.model.FileInfo;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

/*
 * Get the list of folders from the repository help folder.
 * 
 * This will let the user to link to the Repository help page from LYSE Share site.
 */
@SuppressWarnings({ "serial" })
public class GetRepositoryHelpFolder extends DeclarativeWebScript {
    private Repository repositoryHelper;
    private NodeService nodeService;
    private ProjectService projectService;
    private FileFolderService fileFolderService;
    
    // Global helpFolder DD/Help
    private final String HELP_FOLDER = "path|" + "Data Dictionary" + "/" + "Help" + "/";
    
    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        Map<String, Object> model = new HashMap<String, Object>();
    
        Map<String, String> helpSubFolderLinksList = new HashMap<String, String>();
        
        // Only "Help" is looked up with create-on-miss; "Data Dictionary" is expected to exist
        // under Company Home, and a null reference here flows straight into getOrCreateFolder.
        NodeRef folderRepoRef = this.repositoryHelper.getCompanyHome();
        NodeRef folderDictionaryRef = this.nodeService.getChildByName(
                folderRepoRef,
                ContentModel.ASSOC_CONTAINS,
                "Data Dictionary"
                );
        
        // The first call in a repository creates the Help folder, so a read request can write to
        // the repository.
        NodeRef folderHelpRef = getOrCreateFolder(folderDictionaryRef, "Help");
        
        List<FileInfo> folderList = this.fileFolderService.listFolders(folderHelpRef);
        ArrayList<String> helpSubFoldersList = new ArrayList<String>();
        
        // Folder names are unique within one parent, so the link map gets one entry per listed
        // folder and the key never collides.
        for (FileInfo subFolderName : folderList ) {   
            helpSubFoldersList.add(subFolderName.getName());
            
            // Create dynamic help link
            helpSubFolderLinksList.put (
                    subFolderName.getName(),
                    HELP_FOLDER + subFolderName.getName()
                    );
        }
        
        // The model keys below are what the response template reads; renaming one here means
        // renaming it there too.
        model.put("helpFolder", "Help");
        model.put("helpSubFoldersLinks", helpSubFolderLinksList);
        model.put("helpSubFolders", helpSubFoldersList);
        
        return model;
    }
  
    /**
     * Gets the or create folder.
     * 
     * @param parentRef the parent ref
     * @param title the title
     * 
     * @return the or create folder
     */
    public NodeRef getOrCreateFolder(NodeRef parentRef, String title)
    {
       // look up the child folder by name, creating it if it does not exist
       NodeRef child = this.nodeService.getChildByName(parentRef, ContentModel.ASSOC_CONTAINS, title);
       // The aspect is added only when this method creates the folder; an existing folder is
       // returned as found, without the aspect.
       if (child == null){
          FileInfo fileInfo = this.fileFolderService.create(parentRef, title, ContentModel.TYPE_FOLDER);
          child = fileInfo.getNodeRef();
          
          // A freshly created folder will not normally carry the aspect; the check keeps addAspect
          // from running on a node that already has it.
          if (!this.nodeService.hasAspect(child, LyseModel.PROP_CUSTOMER_SERVICE_INFORMATION))
          {
              this.nodeService.addAspect(child, LyseModel.PROP_CUSTOMER_SERVICE_INFORMATION, null);
          }
       }
       
       return child;
    }
 
    /**
     * @param repositoryHelper the repositoryHelper to set
     */
    public void setRepositoryHelper(Repository repositoryHelper)
    {
       this.repositoryHelper = repositoryHelper;
    }


    /**
     * @param nodeService the nodeService to set
     */
    public void setNodeService(NodeService nodeService)
    {
       this.nodeService = nodeService;
    }
 
    /**
     * @param projectService the projectService to set
     */
    public void setProjectService(ProjectService projectService)
    {
       this.projectService = projectService;
    }
    
    /**
     * @param fileFolderService the fileFolderService to set
     */
    public void setFileFolderService(FileFolderService fileFolderService)
    {
       this.fileFolderService = fileFolderService;
    }
}
