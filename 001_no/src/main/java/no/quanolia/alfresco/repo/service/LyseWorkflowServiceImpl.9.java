package no.quanolia.alfresco.repo.service;

import de.torletix.alfresco.repo.datalist.DatalistIDService;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.alfresco.service.cmr.workflow.WorkflowPath;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.WebScriptException;

/**
 * The service starts two datalist workflows, civil action and MCC action. Each one validates the
 * item, copies its fields into workflow properties and records the resulting path id on the item.
 */
@SuppressWarnings(value = { "unchecked", "rawtypes" })
public class LyseWorkflowServiceImpl implements InitializingBean, LyseWorkflowService
{
    private WorkflowService workflowService;
    private SiteService siteService;
    private NodeService nodeService;
    private ServiceRegistry serviceRegistry;
    private String mccActionWorkflowDefinitionName;
    private String civilActionWorkflowDefinitionName;

    // The method returns the id of the started workflow path, which is also saved in the item's
    // workflow id property.
    private String startCivilActionListWorkflow(NodeRef nodeRef)
    {
        WorkflowDefinition wfDefinition = findWorkflowDefinition(civilActionWorkflowDefinitionName);

        // These checks run before anything is written, so a rejected request leaves the item
        // unchanged up to this point.
        checkWorkflowAlreadyStarted(nodeRef);

        // check if due date is set before starting the civil-action workflow
        isDueDateSet(nodeRef, LyseModel.PROP_HSE_DUE_DATE);

        // The review status is written before the responsible check below, so a throw there
        // happens after this property has already been set.
        nodeService.setProperty(nodeRef, LyseModel.PROP_CIVIL_ACTION_REVIEW_STATUS, LyseModel.CivilActionReviewStatus.ACTION.getValue());

        // set workflow properties
        Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();

        String siteShortName = siteService.getSiteShortName(nodeRef);
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
        // This properties snapshot is read after the review status update, so it reflects the
        // item's current state.
        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);

        // The datalist item itself goes into the workflow so its tasks can reach back to the item.
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
        workflowProps.put(LyseModel.PROP_HSE_HEADING, datalistItemProperties.get(LyseModel.PROP_HSE_HEADING));
        workflowProps.put(LyseModel.PROP_HSE_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_HSE_DESCRIPTION));
        workflowProps.put(LyseModel.PROP_HSE_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_HSE_DUE_DATE));
        workflowProps.put(LyseModel.PROP_HSE_ACTION_MEETING_NOTES, datalistItemProperties.get(LyseModel.PROP_HSE_ACTION_MEETING_NOTES));
        workflowProps.put(LyseModel.PROP_HSE_RESPONSIBLE_USER_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_HSE_RESPONSIBLE_USER_AS_TEXT));
        workflowProps.put(LyseModel.PROP_HSE_RESPONSIBLE_GROUP_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_HSE_RESPONSIBLE_GROUP_AS_TEXT));
        workflowProps.put(LyseModel.PROP_CIVIL_ACTION_RELEVANT_FOR, datalistItemProperties.get(LyseModel.PROP_CIVIL_ACTION_RELEVANT_FOR));
        workflowProps.put(LyseModel.PROP_CIVIL_ACTION_AREA, datalistItemProperties.get(LyseModel.PROP_CIVIL_ACTION_AREA));
        workflowProps.put(LyseModel.PROP_CIVIL_ACTION_PURPOSE, datalistItemProperties.get(LyseModel.PROP_CIVIL_ACTION_PURPOSE));
        workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));

        // Attachments
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        //TODO: lage eller hente packange?
        NodeRef workflowPackage = workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        // RESPONSIBLE USERS (only the first one is used)
        List<AssociationRef> responsibleUserAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_HSE_RESPONSIBLE_USER);
        // Only the first association returned by getTargetAssocs is used; the break leaves any
        // further responsible users ignored. The workflow gets the display name, the username as
        // the candidate, and a script node wrapping the person.
        for (AssociationRef responsibleUserAssoc : responsibleUserAssocs)
        {
            workflowProps.put(LyseWorkflowModel.PROP_HSE_RESPONSIBLE_USER,
                    nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS,
                    nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_USERNAME));
            ActivitiScriptNode scriptNodeUser = new ActivitiScriptNode(responsibleUserAssoc.getTargetRef(), serviceRegistry);
            workflowProps.put(LyseModel.ASSOC_HSE_RESPONSIBLE_USER, scriptNodeUser);
            break;
        }

        // The "" marker is required because the check before starting the workflow compares
        // against "" and not against a missing key.
        if (CollectionUtils.isEmpty(responsibleUserAssocs))
        {
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, "");
        }

        // RESPONSIBLE GROUPS (only the first one is used)
        List<AssociationRef> responsibleGroupAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP);
        // As with users, only the first linked group is used. The authority name, not the display
        // name, becomes the candidate group.
        for (AssociationRef responsibleGroupAssoc : responsibleGroupAssocs)
        {
            workflowProps.put(LyseWorkflowModel.PROP_HSE_RESPONSIBLE_GROUP,
                    nodeService.getProperty(responsibleGroupAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP,
                    nodeService.getProperty(responsibleGroupAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_NAME));
            ActivitiScriptNode scriptNodeGroup = new ActivitiScriptNode(responsibleGroupAssoc.getTargetRef(), serviceRegistry);
            workflowProps.put(LyseModel.ASSOC_HSE_RESPONSIBLE_GROUP, scriptNodeGroup);
            break;
        }

        if (CollectionUtils.isEmpty(responsibleGroupAssocs))
        {
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, "");
        }

        // Both candidate keys hold "" only when the item has no responsible association of that
        // kind, so this throws only when neither a user nor a group is linked. If an association
        // exists but its username or authority name is null, null is stored instead of "", and
        // this check does not throw.
        if ("".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS)) && "".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP)))
        {
            throw new WebScriptException("error.civil_actionlist_responsible_is_not_set");
        }

        // The returned path id is stored on the item and also returned. A second call on the same
        // item is meant to be caught by checkWorkflowAlreadyStarted.
        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        //TODO: should we check if wfpath is null or not?

        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        return wfPath.getId();
    }

    // This mirrors the civil-action start but uses MCC properties and associations, and it also
    // requires non-blank meeting notes.
    private String startMccActionListWorkflow(NodeRef nodeRef)
    {
        WorkflowDefinition wfDefinition = findWorkflowDefinition(mccActionWorkflowDefinitionName);

        // The definition is resolved and the item is checked for a running workflow before any
        // validation of its content.
        checkWorkflowAlreadyStarted(nodeRef);

        // check if due date is set before starting the MCC-action workflow
        isDueDateSet(nodeRef, LyseModel.PROP_MCC_DUE_DATE);
        String meetingNotes = (String) nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_ACTION_MEETING_NOTES);


        // isBlank rejects null, empty and whitespace-only notes. Meeting notes are required only
        // for MCC actions and are not checked in the civil-action path.
        if (StringUtils.isBlank(meetingNotes))
        {
            throw new WebScriptException("error.missing_meetingNotes");
        }

        // As in the civil path, this write happens before the responsible check, which can still
        // throw afterwards.
        nodeService.setProperty(nodeRef, LyseModel.PROP_MCC_ACTION_REVIEW_STATUS, LyseModel.HseActionReviewStatus.ACTION.getValue());

        // set workflow properties
        Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();

        String siteShortName = siteService.getSiteShortName(nodeRef);
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);

        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
        workflowProps.put(LyseModel.PROP_MCC_HEADING, datalistItemProperties.get(LyseModel.PROP_MCC_HEADING));
        workflowProps.put(LyseModel.PROP_MCC_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_MCC_DESCRIPTION));
        workflowProps.put(LyseModel.PROP_MCC_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_MCC_DUE_DATE));
        workflowProps.put(LyseModel.PROP_MCC_ACTION_MEETING_NOTES, datalistItemProperties.get(LyseModel.PROP_MCC_ACTION_MEETING_NOTES));
        workflowProps.put(LyseModel.PROP_MCC_RESPONSIBLE_USER_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_MCC_RESPONSIBLE_USER_AS_TEXT));
        workflowProps.put(LyseModel.PROP_MCC_RESPONSIBLE_GROUP_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_MCC_RESPONSIBLE_GROUP_AS_TEXT));
        workflowProps.put(LyseModel.PROP_MCC_ACTION_RELEVANT_FOR, datalistItemProperties.get(LyseModel.PROP_MCC_ACTION_RELEVANT_FOR));
        workflowProps.put(LyseModel.PROP_MCC_ACTION_AREA, datalistItemProperties.get(LyseModel.PROP_MCC_ACTION_AREA));
        workflowProps.put(LyseModel.PROP_MCC_ACTION_PURPOSE, datalistItemProperties.get(LyseModel.PROP_MCC_ACTION_PURPOSE));
        workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));

        // Attachments
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        //TODO: lage eller hente packange?
        NodeRef workflowPackage = workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        // RESPONSIBLE USERS (only the first one is used)
        List<AssociationRef> responsibleUserAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_MCC_RESPONSIBLE_USER);
        // Only the first MCC responsible user is used, and the break skips the rest. Its username
        // becomes the shared candidate-users key that the check before start reads.
        for (AssociationRef responsibleUserAssoc : responsibleUserAssocs)
        {
            workflowProps.put(LyseWorkflowModel.PROP_MCC_RESPONSIBLE_USER,
                    nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS,
                    nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_USERNAME));
            ActivitiScriptNode scriptNodeUser = new ActivitiScriptNode(responsibleUserAssoc.getTargetRef(), serviceRegistry);
            workflowProps.put(LyseModel.ASSOC_MCC_RESPONSIBLE_USER, scriptNodeUser);
            break;
        }

        // An empty "" marks that no user is linked. The combined check below depends on this exact
        // value.
        if (CollectionUtils.isEmpty(responsibleUserAssocs))
        {
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, "");
        }

        // RESPONSIBLE GROUPS (only the first one is used)
        List<AssociationRef> responsibleGroupAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_MCC_RESPONSIBLE_GROUP);
        // Only the first MCC responsible group is used, and its authority name becomes the
        // candidate group.
        for (AssociationRef responsibleGroupAssoc : responsibleGroupAssocs)
        {
            workflowProps.put(LyseWorkflowModel.PROP_MCC_RESPONSIBLE_GROUP,
                    nodeService.getProperty(responsibleGroupAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP,
                    nodeService.getProperty(responsibleGroupAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_NAME));
            ActivitiScriptNode scriptNodeGroup = new ActivitiScriptNode(responsibleGroupAssoc.getTargetRef(), serviceRegistry);
            workflowProps.put(LyseModel.ASSOC_MCC_RESPONSIBLE_GROUP, scriptNodeGroup);
            break;
        }

        if (CollectionUtils.isEmpty(responsibleGroupAssocs))
        {
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, "");
        }

        // The workflow starts only if at least one of the user or group candidates was set from an
        // association.
        if ("".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS)) && "".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP)))
        {
            throw new WebScriptException("error.hse_actionlist_responsible_is_not_set");
        }

        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        //TODO: should we check if wfpath is null or not?

        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        return wfPath.getId();
    }

}
