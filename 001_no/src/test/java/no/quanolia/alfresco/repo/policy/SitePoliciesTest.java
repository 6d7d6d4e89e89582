/*
 * Covers three site behaviours in one run: renaming a data list renames the site link that points
 * at it, a sub-project association back to the parent is refused, and deleting through the sites
 * API is refused for a project with sub-projects but works for one without. Sites are created
 * through the project endpoint with a preset and then changed as admin through the node service.
 * linkTitle finds the link by matching the end of its URL against the list's node name.
 */
package no.quanolia.alfresco.repo.policy;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.delete;
import static no.quanolia.alfresco.repo.HostTestSupport.post;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.asAdmin;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.bean;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.edit;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.list;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.nodeService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.links.LinksModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteService;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Project sites: renaming a data list renames its site link (RenameLinkAfterDatalistPolicy); a
 * sub-project link that would make a cycle is refused (HandleSubProjectPolicy); a project with
 * sub-projects cannot be deleted (ProjectSiteDeletionCheckPolicy), one without can.
 */
public class SitePoliciesTest {

    @Test
    public void listRenamesAndSubProjectLinksAndDeletionsAreChecked() {
        // project becomes the parent of sub; loose never gets an association and is the site that
        // can be deleted.
        String project = projectSite("lyse-project");
        String sub = projectSite("contractor-project");
        String loose = projectSite("contractor-project");

        NodeRef actions = list(sub, "Actions");
        // The list comes from the preset; after the title edit its site link must read Tasks.
        edit(ADMIN, actions, ContentModel.PROP_TITLE, "Tasks").expect(200);
        assertEquals("Tasks", linkTitle(sub, actions));

        NodeRef projectNode = siteNode(project);
        NodeRef subNode = siteNode(sub);
        // This association makes sub a sub-project of project; the reverse one would close a
        // cycle, must throw, and must leave no association behind.
        asAdmin(() -> nodeService().createAssociation(projectNode, subNode, LyseProjectModel.ASSOC_SUB_PROJECT));
        try {
            asAdmin(() -> nodeService().createAssociation(subNode, projectNode, LyseProjectModel.ASSOC_SUB_PROJECT));
            fail("a cyclic sub-project link is refused");
        } catch (RuntimeException expected) {
            assertTrue(asAdmin(() -> nodeService().getTargetAssocs(subNode, LyseProjectModel.ASSOC_SUB_PROJECT)).isEmpty());
        }

        // Any status other than 200 counts as refused, and the site node must still exist
        // afterwards.
        assertTrue("a project with sub-projects stays", delete(ADMIN, "/api/sites/" + project).code != 200);
        assertTrue(asAdmin(() -> nodeService().exists(projectNode)));
        delete(ADMIN, "/api/sites/" + loose).expect(200);
        // After a successful delete the site service no longer finds the short name.
        assertTrue(asAdmin(() -> ((SiteService) bean("SiteService")).getSite(loose) == null));
    }

    /**
     * Creates a public project site through the project endpoint, using the unique short name as
     * the title too, and returns that short name.
     */
    private static String projectSite(String preset) {
        String shortName = unique(preset);
        post(ADMIN, "/lyse/project", new JSONObject().put("shortName", shortName).put("title", shortName).put("sitePreset", preset)
                .put("visibility", "PUBLIC").put("type", "lysep:project")).expect(200);
        return shortName;
    }

    private static NodeRef siteNode(String site) {
        return asAdmin(() -> ((SiteService) bean("SiteService")).getSite(site).getNodeRef());
    }

    /** The title of the site link that points at the list. */
    private static String linkTitle(String site, NodeRef list) {
        return asAdmin(() -> {
            String name = (String) nodeService().getProperty(list, ContentModel.PROP_NAME);
            // The site's links container is found by its child name; the loop below needs it to
            // exist.
            NodeRef links = nodeService().getChildByName(siteNode(site), ContentModel.ASSOC_CONTAINS, "links");
            List<ChildAssociationRef> children = nodeService().getChildAssocs(links);
            for (ChildAssociationRef link : children) {
                String url = (String) nodeService().getProperty(link.getChildRef(), LinksModel.PROP_URL);
                // A link matches when the trimmed text after the last '=' in its URL equals the
                // list's name, e.g. a URL ending in "list=abc" matches a list named abc; a URL
                // with no '=' is compared whole, since lastIndexOf gives -1 and substring starts
                // at 0.
                if (url != null && url.substring(url.lastIndexOf('=') + 1).trim().equals(name)) {
                    return (String) nodeService().getProperty(link.getChildRef(), LinksModel.PROP_TITLE);
                }
            }
            // null when no link in the container points at the list.
            return null;
        });
    }
}
