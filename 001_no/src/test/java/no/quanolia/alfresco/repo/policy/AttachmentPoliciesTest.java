/*
 * Follows one action item's attachments through form edits and direct node calls. The main test
 * runs its steps in order, and each step relies on the state the previous one left. The steps are:
 * the folder made with the item, an upload into it, a site document linked (and so moved) then
 * unlinked (and so deleted), a second item type for the comment on unlink, and finally deleting
 * the first item. Activities are read with activities(site); the last assertion expects the
 * item-deletion entry at index 0. The comments helper gathers an item's discussion posts as text
 * by walking forum, topic and post children.
 */
package no.quanolia.alfresco.repo.policy;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.activities;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.asAdmin;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.assertSharedAttachmentStaysWhenRemovedFromOne;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.bean;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.deleteNode;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.document;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.edit;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.exists;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.field;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.list;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.newItem;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.targets;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.nodeService;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.site;
import static no.quanolia.alfresco.repo.policy.PolicyTestSupport.uploadTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.ForumModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.junit.Test;

/**
 * Attachments of an action item: the item's own attachment folder (GenericActionListPolicy), a file
 * uploaded there is linked (AssociateAttachmentsPolicy), a linked document moves into the folder
 * (GenericActionListPolicy), each link and unlink is an activity (AttachmentActivityPolicy) and a
 * comment on unlink (LogAttachmentRemovalWithCommentPolicy), an attachment linked nowhere else is
 * removed (RemoveAttachment), and deleting the item deletes its attachments (the item type's cascade).
 */
public class AttachmentPoliciesTest {

    @Test
    public void attachmentsAreFiledLinkedLoggedAndRemoved() {
        String site = site("attach", "contractor-project");
        NodeRef item = newItem(ADMIN, list(site, "Actions"), LyseDatalistModel.TYPE_GENERIC_ACTION_LIST,
                LyseModel.PROP_GENERIC_ACTION_HEADING, "Bolts");
        // The attachment folder already exists right after creation, so get(0) takes it unchecked.
        // An empty target list would throw here.
        NodeRef folder = targets(item, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER).get(0);

        // Only the upload into the folder happens before the check. No edit of the attachments
        // field is made, yet the file is linked.
        NodeRef photo = uploadTo(ADMIN, folder, "photo.txt");
        assertEquals(List.of(photo), targets(item, LyseDatalistModel.ASSOC_ATTACHMENTS));
        // The activity list is passed as the assertion message, so a failure shows what was
        // recorded.
        assertTrue(activities(site).toString(), activities(site).contains("no.quanolia.attachment.created"));

        NodeRef report = document(ADMIN, site, "report.txt");
        // Bare form field name of the attachments association; each edit appends "_added" or
        // "_removed".
        String attachments = field(LyseDatalistModel.ASSOC_ATTACHMENTS, "");
        edit(ADMIN, item, attachments + "_added", report).expect(200);
        // Linking a document that lives elsewhere in the site moves it: its primary parent becomes
        // the item's attachment folder.
        assertEquals(folder, asAdmin(() -> nodeService().getPrimaryParent(report).getParentRef()));

        // The report is linked only to this item, so unlinking it deletes it and posts the
        // attachment-deleted activity.
        edit(ADMIN, item, attachments + "_removed", report).expect(200);
        assertFalse("an orphaned attachment is deleted", exists(report));
        assertTrue(activities(site).toString(), activities(site).contains("no.quanolia.attachment.deleted"));

        // A quality-activity item is used for the comment check. Linking adds no post; unlinking
        // adds exactly one, which names the file.
        NodeRef qa = newItem(ADMIN, list(site, "Quality Activities"), LyseDatalistModel.TYPE_QA_LIST, LyseModel.PROP_QA_HEADING, "Welds");
        NodeRef minutes = document(ADMIN, site, "minutes.txt");
        edit(ADMIN, qa, attachments + "_added", minutes).expect(200);
        assertTrue(comments(qa).isEmpty());
        edit(ADMIN, qa, attachments + "_removed", minutes).expect(200);
        assertEquals(1, comments(qa).size());
        assertTrue(comments(qa).get(0), comments(qa).get(0).contains("deleted attachment minutes.txt"));
        // The document-comments web script must report the same single post for the item.
        assertEquals(1, get(ADMIN, "/api/lyse/document-comments?nodeRef=" + qa).expect(200).json().getJSONArray("comments").length());

        // The photo is still linked to the item, so deleting the item takes the photo with it. The
        // newest activity is then the item deletion, not an attachment entry.
        deleteNode(ADMIN, item);
        assertFalse("the item's attachments go with it", exists(photo));
        assertEquals("no.quanolia.datalist.generic-action-deleted", activities(site).get(0));
    }

    @Test
    public void anAttachmentAnotherItemHoldsStaysWhenRemovedFromOne() {
        // This caller passes a heading property and value as well; the other callers of the shared
        // check pass only the site, list name and type.
        assertSharedAttachmentStaysWhenRemovedFromOne(site("shared", "contractor-project"), "Actions", LyseDatalistModel.TYPE_GENERIC_ACTION_LIST, LyseModel.PROP_GENERIC_ACTION_HEADING, "Nuts");
    }

    /** The texts of the posts in the item's discussion. */
    private static List<String> comments(NodeRef item) {
        // The content service is fetched here, and every read happens inside the admin block
        // below.
        ContentService contentService = bean("ContentService");
        return asAdmin(() -> {
            List<String> texts = new ArrayList<String>();
            // Only children reached by the discussion association count as forums. Every child of
            // a forum is treated as a topic, and every child of a topic as a post whose content is
            // read as a string. An item with no discussion gives an empty list, which the check
            // after linking relies on.
            for (ChildAssociationRef forum : nodeService().getChildAssocs(item, ForumModel.ASSOC_DISCUSSION, RegexQNamePattern.MATCH_ALL)) {
                for (ChildAssociationRef topic : nodeService().getChildAssocs(forum.getChildRef())) {
                    for (ChildAssociationRef post : nodeService().getChildAssocs(topic.getChildRef())) {
                        texts.add(contentService.getReader(post.getChildRef(), org.alfresco.model.ContentModel.PROP_CONTENT).getContentString());
                    }
                }
            }
            return texts;
        });
    }
}
