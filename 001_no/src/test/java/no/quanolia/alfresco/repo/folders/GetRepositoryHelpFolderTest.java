/*
 * Calls the help-folder web script twice as admin. The first call has to answer helpFolder "Help".
 * The test then creates a uniquely named folder under Data Dictionary/Help directly in the
 * repository, and expects the second call to list that name and map it to a "path|" link.
 */
package no.quanolia.alfresco.repo.folders;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.model.Repository;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.json.JSONObject;
import org.junit.Test;

/**
 * GET /api/lyse/help-folder: creates Data Dictionary/Help when missing and lists its subfolders
 * with a path link for each.
 */
public class GetRepositoryHelpFolderTest {

    @Test
    public void listsTheHelpSubfoldersWithTheirLinks() {
        // This call comes before the test looks up Data Dictionary/Help below, so that lookup
        // finds the folder the endpoint makes when it is missing.
        assertEquals("Help", get(ADMIN, "/api/lyse/help-folder").expect(200).json().getString("helpFolder"));

        NodeService nodeService = (NodeService) context().getBean("NodeService");
        FileFolderService fileFolderService = (FileFolderService) context().getBean("FileFolderService");
        NodeRef companyHome = ((Repository) context().getBean("repositoryHelper")).getCompanyHome();
        String guides = unique("Guides");
        AuthenticationUtil.runAsSystem(() -> {
            NodeRef dictionary = nodeService.getChildByName(companyHome, ContentModel.ASSOC_CONTAINS, "Data Dictionary");
            NodeRef help = nodeService.getChildByName(dictionary, ContentModel.ASSOC_CONTAINS, "Help");
            return fileFolderService.create(help, guides, ContentModel.TYPE_FOLDER);
        });

        JSONObject json = get(ADMIN, "/api/lyse/help-folder").expect(200).json();
        assertTrue(json.toString(), json.getJSONArray("helpSubFolders").toList().contains(guides));
        // A link joins "path|" with the folder's path under company home; for a folder named
        // Guides it would be path|Data Dictionary/Help/Guides.
        assertEquals("path|Data Dictionary/Help/" + guides, json.getJSONObject("helpSubFoldersLinks").getString(guides));
    }
}
