/*
 * Only afterPersist does any work; the three other hooks are empty, so generating a form and the
 * data before saving pass through unchanged. After a save, it reads the comment field from the
 * submitted data. If the saved item still exists, it hands the text, the whole form data and the
 * EXTERNAL restriction to the comment service, running as the system user.
 */
package de.torletix.alfresco.repo.form;

import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;
import no.quanolia.alfresco.repo.service.LyseCommentService;
import no.quanolia.alfresco.workflow.utils.LyseStringUtils;

import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.processor.AbstractFilter;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.log4j.Logger;

/**
 * After a data list item is saved from a form, the text of the form's comment field
 * (prop_fm_discussable) is posted as a comment on the item. The comment header names the item's
 * revision and, for known form ids such as "edit-revision", what the form did.
 */
public class DataListFormFilter extends AbstractFilter<Object, NodeRef> {

    private static final Logger LOGGER = Logger.getLogger(DataListFormFilter.class);

    /**
     * Id of the form field whose value becomes the comment; a form that lacks this field leaves
     * afterPersist with nothing to do.
     */
    private static final String COMMENT_FIELD = "prop_fm_discussable";

    private LyseCommentService lyseCommentService;
    private NodeService nodeService;

    @Override
    public void beforeGenerate(Object item, List<String> fields, List<String> forcedFields, Form form,
            Map<String, Object> context) {
    }

    @Override
    public void afterGenerate(Object item, List<String> fields, List<String> forcedFields, Form form,
            Map<String, Object> context) {
    }

    @Override
    public void beforePersist(Object item, FormData data) {
    }

    @Override
    public void afterPersist(Object item, final FormData data, final NodeRef persistedObject) {
        FormData.FieldData comment = data.getFieldData(COMMENT_FIELD);
        // No comment field, or no saved node, means no comment service call at all.
        if (comment == null || persistedObject == null) {
            return;
        }
        // The field value is cast to String and captured as final so the inner work can read it
        // after this method has set it up.
        final String commentValue = (String) comment.getValue();
        // The work runs with system authority, so the existence check and the posting do not
        // depend on the rights of the user who saved the form.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

            @Override
            public Object doWork() throws Exception {
                // Text that isEmptyHtml judges blank posts nothing, and an item that no longer
                // exists by the time this runs is skipped.
                if (!LyseStringUtils.isEmptyHtml(commentValue) && nodeService.exists(persistedObject)) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Posting form comment on " + persistedObject);
                    }
                    // The full form data goes along with the text, not just the comment field, and
                    // the comment is tagged with the EXTERNAL restriction name.
                    lyseCommentService.postCommentWithHeader(persistedObject, commentValue, data,
                            CommentRestriction.EXTERNAL.toString());
                }
                return null;
            }
        });
    }

    public void setLyseCommentService(LyseCommentService lyseCommentService) {
        this.lyseCommentService = lyseCommentService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

}
