/*
 * Drives the generic action workflow through both of its tasks, posting text in the related item's
 * comment field each time. A blank comment posts nothing, a filled one posts a comment on the
 * item, and the comment given when the closing task completes becomes the item's conclusion. Each
 * task id is saved twice: first without an outcome, then with the outcome and transition that move
 * the workflow on.
 */
package no.quanolia.alfresco.repo.form;

import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.formProcessor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.json.JSONObject;
import org.junit.Test;

import no.quanolia.alfresco.repo.service.LyseCommentService;

public class InternalCommentFilterTest {

    /**
     * Form field that carries the comment text, keyed under the related item association.
     */
    private static final String COMMENT = "assoc_lysewf_relatedDatalistItem-addCommentText";

    @Test
    public void aTaskCommentIsPostedOnTheItemAndTheClosingCommentBecomesTheConclusion() {
        GenericActionTasks tasks = new GenericActionTasks();
        String item = tasks.item.toString();
        String forAction = tasks.taskOf(tasks.responsible());
        formProcessor(tasks.responsible(), "task", forAction, new JSONObject()
                .put("assoc_lysewf_relatedDatalistItem", item).put(COMMENT, "<p></p>")).expect(200);
        // The body "<p></p>" holds no text, so no comment date is expected on the item.
        assertNull(lastComment(tasks.item));

        formProcessor(tasks.responsible(), "task", forAction, new JSONObject()
                .put("assoc_lysewf_relatedDatalistItem", item).put(COMMENT, "<p>Valve replaced</p>")
                .put("prop_lysewf_genericActionForActionUserTaskOutcome", "done").put("prop_transitions", "Next")).expect(200);
        assertNotNull(lastComment(tasks.item));

        // Once the action task is completed, the starter is expected to hold exactly one task, the
        // closing one.
        String forClosing = tasks.taskOf(tasks.starter());
        formProcessor(tasks.starter(), "task", forClosing, new JSONObject()
                .put("assoc_lysewf_relatedDatalistItem", item).put(COMMENT, "Checked on site")).expect(200);
        formProcessor(tasks.starter(), "task", forClosing, new JSONObject()
                .put("assoc_lysewf_relatedDatalistItem", item).put(COMMENT, "Accepted")
                .put("prop_lysewf_genericActionForClosingUserTaskOutcome", "close").put("prop_transitions", "Next")).expect(200);
        assertEquals("Accepted", FormTestData.property(item, "lyse:genericConclusionProperty"));
    }

    /**
     * Returns the date of the newest comment on the item; the first check expects null when
     * nothing was posted.
     */
    private static Date lastComment(NodeRef item) {
        LyseCommentService comments = (LyseCommentService) context().getBean("lyse.commentService");
        return AuthenticationUtil.runAsSystem(() -> comments.getLastCommentDateOnNode(item));
    }
}
