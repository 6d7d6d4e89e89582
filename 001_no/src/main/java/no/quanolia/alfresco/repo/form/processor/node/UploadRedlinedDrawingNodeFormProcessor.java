/*
 * Saves form data for a node, running the standard NodeFormProcessor save as user "System" only
 * when the form is "upload-redlined" and the item is a CDL list item with the engineering aspect.
 * Every other form or item is saved under the caller's own identity.
 */
package no.quanolia.alfresco.repo.form.processor.node;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.processor.node.NodeFormProcessor;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.commons.lang.StringUtils;

/**
 * A NodeFormProcessor which runs persist-code as system user when a redlined drawing
 * is uploaded for a CDL list item with the engineering aspect.
 *
 */
public class UploadRedlinedDrawingNodeFormProcessor extends NodeFormProcessor {

    @Override
    protected NodeRef internalPersist(final NodeRef item, final FormData data) {
        FormData.FieldData formIdData = data.getFieldData("formId");
        if (formIdData != null ) {
            String formId = formIdData.getValue().toString();
            if(StringUtils.equals("upload-redlined", formId)) {

                // The type check uses exact QName equality, so a subtype of the CDL list type does
                // not qualify.
                if(LyseDatalistModel.TYPE_CDL_LIST.equals(nodeService.getType(item)) && nodeService.hasAspect(item, LyseModel.ASPECT_ENGINEERING_ASPECT)) {
                    return AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<NodeRef>() {
                        public NodeRef doWork() throws Exception {
                            // The qualified super is needed because a plain super here would refer
                            // to the anonymous class's superclass.
                            return UploadRedlinedDrawingNodeFormProcessor.super.internalPersist(item, data);
                        }
                    }, "System");
                }
            }
        }
        return super.internalPersist(item, data);
    }
}
