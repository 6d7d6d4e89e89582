/*
 * Checks that the discussable field of a data-list item form becomes a comment on the item. A
 * non-empty HTML value, posted as an edit of an existing item, leaves a last-comment date. An
 * empty paragraph, posted when an item is created, leaves none.
 */
package no.quanolia.alfresco.repo.form;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.formProcessor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.json.JSONObject;
import org.junit.Test;

import no.quanolia.alfresco.repo.service.LyseCommentService;

public class DataListFormFilterTest {

    @Test
    public void theFormsCommentFieldIsPostedAsACommentOnTheItem() {
        String list = FormTestData.list("lysedl:issueList");
        String commented = FormTestData.create(ADMIN, "lysedl:issueList", list, new JSONObject());
        formProcessor(ADMIN, "node", commented, new JSONObject().put("prop_fm_discussable", "<p>Checked on site</p>")).expect(200);
        assertNotNull(lastComment(commented));

        // "<p></p>" has markup but no text, and the assertNull below shows that it produces no
        // comment.
        String empty = FormTestData.create(ADMIN, "lysedl:issueList", list, new JSONObject().put("prop_fm_discussable", "<p></p>"));
        assertNull(lastComment(empty));
    }

    /**
     * Answers the date of the item's newest comment, or null when it has none, read as system
     * through lyse.commentService.
     */
    private static Date lastComment(String item) {
        LyseCommentService comments = (LyseCommentService) context().getBean("lyse.commentService");
        return AuthenticationUtil.runAsSystem(() -> comments.getLastCommentDateOnNode(new NodeRef(item)));
    }
}
