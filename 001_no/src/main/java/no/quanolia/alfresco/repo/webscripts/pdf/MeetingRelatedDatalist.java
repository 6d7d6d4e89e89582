package no.quanolia.alfresco.repo.webscripts.pdf;

import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;

/**
 * Tells whether a data list or list item belongs to meetings: a meeting list (it carries the
 * meeting list aspect) or a meeting that lists items of other lists.
 */
public class MeetingRelatedDatalist {

    private NodeService nodeService;

    public boolean isMeetingRelated(NodeRef nodeRef) {
        if (nodeRef == null || !nodeService.exists(nodeRef)) {
            return false;
        }
        if (nodeService.hasAspect(nodeRef, LyseModel.ASPECT_IS_MEETING)) {
            return true;
        }
        return !nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_MEETING_ITEMS).isEmpty();
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

}
