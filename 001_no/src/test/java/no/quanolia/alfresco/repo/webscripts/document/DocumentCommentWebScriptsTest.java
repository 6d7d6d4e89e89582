/*
 * Tests the document comment web scripts through the HostTestSupport HTTP helpers against a
 * running repository. The first test attaches an uploaded document to a generic document list
 * item, posts two comments, marks one done and replies to it, and then checks the listing for
 * owner, display name, done flag and folded-in reply text. The second test uses a document outside
 * any site, where a reply is accepted only from a user holding read on it. The private comments
 * helper reads the repository directly as system and tells top-level comments from replies by the
 * references association that each reply carries to its comment.
 */
package no.quanolia.alfresco.repo.webscripts.document;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.addSiteMember;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.nodePath;
import static no.quanolia.alfresco.repo.HostTestSupport.post;
import static no.quanolia.alfresco.repo.HostTestSupport.put;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static no.quanolia.alfresco.repo.HostTestSupport.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.model.ContentModel;
import org.alfresco.model.ForumModel;
import org.alfresco.repo.model.Repository;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.webscripts.SiteListItems;

/**
 * GET /api/lyse/document-comments, PUT /api/lyse/comment/node/{ref} and POST /api/lyse/comment/node/{ref}/replies
 * on the comments of a document attached to a generic document list item.
 */
public class DocumentCommentWebScriptsTest {

    @Test
    public void commentsOfADocumentAreListedMarkedDoneAndRepliedTo() {
        // A new site of the contractor-project preset that the test fills with its own items; the
        // per-run user names from unique keep repeated runs on the same repository apart.
        SiteListItems epc = new SiteListItems("contractor-project");
        String member = unique("member");
        String outsider = unique("outsider");
        createPerson(member, "Anna", "Berg", member + "@example.com");
        createPerson(outsider, "Carl", "Moe", outsider + "@example.com");
        // Only member joins the site. The outsider stays outside it, which is why the outsider's
        // reply below is refused.
        addSiteMember(epc.site, member, "SiteCollaborator");
        String document = upload(ADMIN, epc.site, "documentLibrary", "", "report.txt", "the report");
        // The document is linked to a generic document list item through the
        // assoc_lyse_genericDocument_added form field, and the listing is checked once before any
        // comment exists: it answers 200 with an empty comments array.
        epc.item("lysedl:genericDocumentList", new JSONObject().put("assoc_lyse_genericDocument_added", document));
        assertEquals(0, get(member, "/api/lyse/document-comments?nodeRef=" + document).expect(200).json().getJSONArray("comments").length());

        // Comments go through the node comments endpoint, one by the member and one by admin;
        // comments() returns them in that order, so index 0 is the member's remark, as the owner
        // assertion further down confirms.
        post(member, "/api/lyse/node/" + nodePath(document) + "/comments", new JSONObject().put("content", "First remark")).expect(200);
        post(ADMIN, "/api/lyse/node/" + nodePath(document) + "/comments", new JSONObject().put("content", "Second remark")).expect(200);
        List<NodeRef> comments = comments(new NodeRef(document));
        assertEquals(2, comments.size());

        NodeRef comment = comments.get(0);
        String path = "/api/lyse/comment/node/" + nodePath(comment.toString());
        // Admin sets the done flag with a JSON body; the flag is read back below both from the
        // node property and from the listing.
        put(ADMIN, path, new JSONObject().put("done", true)).expect(200);
        // The member, a SiteCollaborator, may reply. The outsider's reply is refused with status
        // 500 rather than 403, and the test pins that status.
        post(member, path + "/replies", new JSONObject().put("content", "Fixed it")).expect(200);
        post(outsider, path + "/replies", new JSONObject().put("content", "Me too")).expect(500);

        NodeService nodeService = context().getBean("NodeService", NodeService.class);
        // Reads run as system so no permission check interferes; exactly one incoming references
        // association on the first comment means only the member's reply was stored, and the
        // second comment has none.
        AuthenticationUtil.runAsSystem(() -> {
            assertEquals(Boolean.TRUE, nodeService.getProperty(comment, LyseModel.PROP_DOCUMENT_COMMENT_IS_DONE));
            assertEquals(1, nodeService.getSourceAssocs(comment, ContentModel.ASSOC_REFERENCES).size());
            assertTrue(nodeService.getSourceAssocs(comments.get(1), ContentModel.ASSOC_REFERENCES).isEmpty());
            return null;
        });

        JSONArray listed = get(member, "/api/lyse/document-comments?nodeRef=" + document).expect(200).json().getJSONArray("comments");
        assertEquals(2, listed.length());
        for (int i = 0; i < listed.length(); i++) {
            JSONObject entry = listed.getJSONObject(i);
            // Entries are matched by postNodeRef because the test does not assert the order in
            // which the listing returns them.
            if (entry.getString("postNodeRef").equals(comment.toString())) {
                assertEquals(member, entry.getString("owner"));
                assertEquals("Anna Berg", entry.getString("userName"));
                assertTrue(entry.getBoolean("documentCommentIsDone"));
                String body = entry.getString("commentBody");
                // Replies are folded into the comment's commentBody with a "Reply from <first
                // name> <last name>:</br>" prefix, using the names given to createPerson, so the
                // refused reply's text must be absent.
                assertTrue(body, body.contains("Reply from Anna Berg:</br>"));
                assertTrue(body, body.contains("Fixed it"));
                assertFalse(body, body.contains("Me too"));
            } else {
                assertEquals(comments.get(1).toString(), entry.getString("postNodeRef"));
                assertEquals(ADMIN, entry.getString("owner"));
                assertFalse(entry.getBoolean("documentCommentIsDone"));
            }
        }
        // A node reference that does not exist still yields status 200 with an empty comments
        // array, not an error status.
        assertEquals(0, get(member, "/api/lyse/document-comments?nodeRef=workspace://SpacesStore/missing").expect(200).json()
                .getJSONArray("comments").length());
    }

    @Test
    public void aReplyOutsideASiteNeedsReadOnTheComment() {
        String reader = unique("reader");
        String outsider = unique("outsider");
        createPerson(reader, "Anna", "Berg", reader + "@example.com");
        createPerson(outsider, "Carl", "Moe", outsider + "@example.com");
        NodeService nodeService = context().getBean("NodeService", NodeService.class);
        PermissionService permissionService = context().getBean("PermissionService", PermissionService.class);
        // As system, the document is created directly under company home with permission
        // inheritance turned off and Consumer granted to reader alone, so outside any site that
        // entry is what lets reader see it.
        NodeRef document = AuthenticationUtil.runAsSystem(() -> {
            NodeRef companyHome = ((Repository) context().getBean("repositoryHelper")).getCompanyHome();
            NodeRef node = nodeService.createNode(companyHome, ContentModel.ASSOC_CONTAINS, QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, unique("doc")),
                    ContentModel.TYPE_CONTENT).getChildRef();
            permissionService.setInheritParentPermissions(node, false);
            permissionService.setPermission(node, reader, "Consumer", true);
            return node;
        });
        // Admin comments on the document; comments(document).get(0) is that comment, since it is
        // the only post and carries no references association.
        post(ADMIN, "/api/lyse/node/" + nodePath(document.toString()) + "/comments", new JSONObject().put("content", "Closed remark")).expect(200);
        NodeRef comment = comments(document).get(0);
        String path = "/api/lyse/comment/node/" + nodePath(comment.toString()) + "/replies";
        // Reader, who has only Consumer on the document, may reply; the outsider with no
        // permission entry gets 500, and a single incoming references association shows that only
        // one reply was stored.
        post(reader, path, new JSONObject().put("content", "Seen")).expect(200);
        post(outsider, path, new JSONObject().put("content", "Me too")).expect(500);
        assertEquals(1, AuthenticationUtil.runAsSystem(() -> nodeService.getSourceAssocs(comment, ContentModel.ASSOC_REFERENCES)).size());
    }

    /** The posts of the document's discussion topics that are not replies, in creation order. */
    private static List<NodeRef> comments(NodeRef document) {
        // Repository reads run as system, so the result does not depend on the permissions of any
        // test user.
        NodeService nodeService = context().getBean("NodeService", NodeService.class);
        return AuthenticationUtil.runAsSystem(() -> {
            List<NodeRef> posts = new ArrayList<NodeRef>();
            // Walks document, then its discussion child (ForumModel.ASSOC_DISCUSSION), then each
            // topic, then each post; a document with no discussion yields an empty list.
            for (ChildAssociationRef forum : nodeService.getChildAssocs(document, ForumModel.ASSOC_DISCUSSION, RegexQNamePattern.MATCH_ALL)) {
                for (ChildAssociationRef topic : nodeService.getChildAssocs(forum.getChildRef())) {
                    for (ChildAssociationRef post : nodeService.getChildAssocs(topic.getChildRef())) {
                        // A post with an outgoing references association is a reply to another
                        // post, so only posts without one are kept as comments.
                        if (nodeService.getTargetAssocs(post.getChildRef(), ContentModel.ASSOC_REFERENCES).isEmpty()) {
                            posts.add(post.getChildRef());
                        }
                    }
                }
            }
            return posts;
        });
    }
}
