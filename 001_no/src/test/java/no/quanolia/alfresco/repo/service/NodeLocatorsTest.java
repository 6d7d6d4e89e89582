/*
 * Resolves three of the module's named locators through the host's NodeLocatorService, all from
 * the same site document. A Reports/2024 folder tree is built first, so a name path has something
 * to match. The locators are called with ADMIN set as the fully authenticated user, and the
 * security context is cleared afterwards.
 */
package no.quanolia.alfresco.repo.service;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.createSite;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static no.quanolia.alfresco.repo.HostTestSupport.upload;
import static org.junit.Assert.assertEquals;

import java.io.Serializable;
import java.util.Collections;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.model.Repository;
import org.alfresco.repo.nodelocator.NodeLocatorService;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteService;
import org.junit.Test;

/**
 * The module's node locators, registered with the host's node locator service under their names,
 * resolve from a document in a site; without a match they answer company home.
 */
public class NodeLocatorsTest {

    @Test
    public void theLocatorsResolveFromASiteDocument() {
        String site = unique("locate");
        createSite(ADMIN, site, "Locator site", "site-dashboard", "PUBLIC");
        NodeRef document = new NodeRef(upload(ADMIN, site, "documentLibrary", "", "plan.txt", "Plan"));
        SiteService siteService = (SiteService) context().getBean("SiteService");
        FileFolderService fileFolderService = (FileFolderService) context().getBean("FileFolderService");
        // The folders are created as the system user; the returned "2024" node is what the
        // namepath lookup must find.
        NodeRef year = AuthenticationUtil.runAsSystem(() -> {
            NodeRef reports = fileFolderService.create(siteService.getContainer(site, "documentLibrary"), "Reports",
                    ContentModel.TYPE_FOLDER).getNodeRef();
            return fileFolderService.create(reports, "2024", ContentModel.TYPE_FOLDER).getNodeRef();
        });
        NodeLocatorService locators = (NodeLocatorService) context().getBean("NodeLocatorService");
        NodeRef companyHome = ((Repository) context().getBean("repositoryHelper")).getCompanyHome();

        // The locators run as ADMIN, and the context is cleared at the end so ADMIN does not carry
        // over to later work on this thread.
        AuthenticationUtil.setFullyAuthenticatedUser(ADMIN);
        // The "name" parameter picks the site container, here documentLibrary, for the site
        // holding the document.
        assertEquals(siteService.getContainer(site, "documentLibrary"),
                locators.getNode("siteContainer", document, Collections.<String, Serializable>singletonMap("name", "documentLibrary")));
        // The "namepath" is resolved below the document library: Reports, then 2024.
        assertEquals(year, locators.getNode("doclib-folder", document, Collections.<String, Serializable>singletonMap("namepath", "Reports/2024")));
        // No data list of type lysedl:noSuchList exists, so the locator answers company home.
        assertEquals(companyHome, locators.getNode("datalist", document, Collections.<String, Serializable>singletonMap("type", "lysedl:noSuchList")));
        AuthenticationUtil.clearCurrentSecurityContext();
    }
}
