/*
 * Checks what creating a site sets up, using the host's REST endpoints and repository beans from
 * the test context. The first test creates a contractor-project site and checks its data lists,
 * the links to them, two category sets, the role groups and how those groups nest. The second test
 * adds the discussable aspect to an uploaded document and checks that a forum node appears under
 * it. Each site gets a unique short name, so the tests do not depend on leftover sites from
 * earlier runs.
 */
package no.quanolia.alfresco.repo.project;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.createSite;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static no.quanolia.alfresco.repo.HostTestSupport.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.alfresco.model.ForumModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteService;
import org.json.JSONArray;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.json.JSONObject;
import org.junit.Test;

/**
 * A new project site is set up by the module when it is created through POST /lyse/project (which runs
 * ProjectServiceImpl.initiateProjectSite): its data lists, links, categories and role groups.
 */
public class SiteSetupTest {

    @Test
    public void aContractorProjectGetsItsDataListsCategoriesAndRoleGroups() {
        // The "contractor-project" preset is what selects the contractor set of data lists,
        // categories and role groups checked below.
        String site = unique("epc");
        createSite(ADMIN, site, "EPC Site One", "contractor-project", "PUBLIC");

        // Each list is keyed as "title|type", so a title used with two types counts twice, and an
        // exact duplicate pair counts once.
        Set<String> lists = new HashSet<String>();
        JSONArray items = get(ADMIN, "/lyse/api/sitedatalists/" + site).expect(200).json().getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Entries without a nodeRef are not counted, so only lists that exist as nodes in the
            // site reach the set.
            if (!item.isNull("nodeRef")) {
                lists.add(item.getString("title") + "|" + item.getString("type"));
            }
        }
        assertTrue(lists.toString(), lists.contains("Contractor's Documents|lysedl:cdlDataList"));
        assertTrue(lists.toString(), lists.contains("Meetings|lysedl:hseMeetingList"));
        assertTrue(lists.toString(), lists.contains("VO-VOR|lysedl:variationOrderRequestItem"));
        assertTrue(lists.toString(), lists.contains("Actions|lysedl:genericActionList"));
        assertTrue(lists.toString(), lists.contains("Documents|lysedl:genericDocumentList"));
        // The exact count of 14 catches extra or missing lists beyond the five named above.
        assertEquals(lists.toString(), 14, lists.size());

        JSONArray links = get(ADMIN, "/api/lyse/links/site/" + site + "/datalist-links").expect(200).json().getJSONArray("links");
        // One link is expected for each of the 14 data lists.
        assertEquals(14, links.length());

        // The path names a category set and the "project" scope; EPC-Meeting-types must yield 4
        // categories and SiteQueries-Type 2.
        JSONArray meetingTypes = get(ADMIN, "/api/lyse/categories/" + site + "/EPC-Meeting-types/project").expect(200).json()
                .getJSONArray("categories");
        assertEquals(4, meetingTypes.length());
        assertEquals(2, get(ADMIN, "/api/lyse/categories/" + site + "/SiteQueries-Type/project").expect(200).json().getJSONArray("categories").length());

        SiteService siteService = context().getBean("SiteService", SiteService.class);
        AuthorityService authorityService = context().getBean("AuthorityService", AuthorityService.class);
        // The authority lookups run as the system user, independent of any user set on the test
        // thread; the lambda must return a value, hence the null at the end.
        AuthenticationUtil.runAsSystem(() -> {
            for (String role : new String[] {"SiteCompanyBase", "SiteContractorRep", "SiteProjectController", "SiteProjectAdministrator"}) {
                assertTrue(role, authorityService.authorityExists(siteService.getSiteRoleGroup(site, role)));
            }
            String administrators = siteService.getSiteRoleGroup(site, "SiteProjectAdministrator");
            // A null type matches any authority type and true limits the search to immediate
            // members, so ADMIN must sit directly in the administrators group.
            assertTrue(authorityService.getContainedAuthorities(null, administrators, true).contains(ADMIN));
            // The project administrators group must be nested directly in the site's SiteManager
            // group, so its members get manager rights.
            assertTrue(authorityService.getContainedAuthorities(null, siteService.getSiteRoleGroup(site, "SiteManager"), true)
                    .contains(administrators));
            return null;
        });

        JSONArray roles = get(ADMIN, "/api/lyse/sites/" + site + "/roles").expect(200).json().getJSONArray("siteRoles");
        // The roles endpoint must also offer SiteContractorBase, which is not among the four
        // groups checked above.
        assertTrue(roles.toString(), roles.toList().contains("SiteContractorBase"));
    }

    @Test
    public void aDiscussableDocumentGetsItsForum() {
        String site = unique("ps");
        createSite(ADMIN, site, "PS Site", "ps-site", "PUBLIC");
        // upload returns the new document's nodeRef as a string.
        NodeRef document = new NodeRef(upload(ADMIN, site, "documentLibrary", "", "notes.txt", "notes"));

        NodeService nodeService = context().getBean("NodeService", NodeService.class);
        // Adding the aspect and reading the discussion associations happen in the same system-user
        // block, so the forum must exist as soon as addAspect returns.
        List<ChildAssociationRef> forums = AuthenticationUtil.runAsSystem(() -> {
            nodeService.addAspect(document, ForumModel.ASPECT_DISCUSSABLE, null);
            return nodeService.getChildAssocs(document, ForumModel.ASSOC_DISCUSSION, RegexQNamePattern.MATCH_ALL);
        });
        // Exactly one forum is expected; a second discussion child would fail this check.
        assertEquals(1, forums.size());
        assertEquals(ForumModel.TYPE_FORUM, nodeService.getType(forums.get(0).getChildRef()));
    }
}
