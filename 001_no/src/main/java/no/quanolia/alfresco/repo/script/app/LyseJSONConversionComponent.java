/*
 * Builds the per-node permission map for JSON output: each permission named in userPermissions is
 * checked for the current user, then Delete is withdrawn if the node is the document of an
 * approved data list item.
 */
package no.quanolia.alfresco.repo.script.app;

import java.util.List;

import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.repo.jscript.app.JSONConversionComponent;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessStatus;
import org.json.simple.JSONObject;

public class LyseJSONConversionComponent extends JSONConversionComponent{

    @SuppressWarnings("unchecked")
    @Override
    protected JSONObject userPermissionsToJSON(NodeRef nodeRef)
    {
        JSONObject userPermissionJSON = new JSONObject();
        // Starts true and can only flip to false; one linked item with status approved or
        // approved-with-comments is enough, e.g. of two linked items, one approved and one with no
        // status, the result is false.
        boolean deletePermission = true;
        NodeRef datalistItem = null;
        List<AssociationRef> sourceAssocs = nodeService.getSourceAssocs(nodeRef, LyseModel.ASSOC_CDL_DOCUMENT);
        for (AssociationRef dlItem : sourceAssocs) {
            datalistItem = dlItem.getSourceRef();
            String status = (String) nodeService.getProperty(datalistItem, LyseModel.PROP_CDL_REVIEW_STATUS);
            if (LyseModel.CdlReviewStatus.APPROVED_WITH_COMMENTS.getValue().equals(status) || 
                LyseModel.CdlReviewStatus.APPROVED.getValue().equals(status)) {
                deletePermission = false;
            }
        }
        for (String userPermission : userPermissions)
        {
            boolean hasPermission = AccessStatus.ALLOWED.equals(permissionService.hasPermission(nodeRef, userPermission));
            userPermissionJSON.put(userPermission, hasPermission);
        }
        
        // Only overrides an existing Delete entry, so no key is added when Delete isn't among
        // userPermissions; an allowed Delete then still reports false.
        if (userPermissionJSON.get("Delete") != null && !deletePermission) {
            userPermissionJSON.put("Delete", deletePermission);
        }
        
        return userPermissionJSON;
    }
}
