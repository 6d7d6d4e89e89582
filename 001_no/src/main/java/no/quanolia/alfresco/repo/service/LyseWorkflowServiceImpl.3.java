package no.quanolia.alfresco.repo.service;

import de.torletix.alfresco.repo.datalist.DatalistIDService;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.alfresco.service.cmr.workflow.WorkflowPath;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.collections.CollectionUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.WebScriptException;

public class LyseWorkflowServiceImpl implements InitializingBean, LyseWorkflowService {
    private WorkflowService workflowService;
    private SiteService siteService;

    private NodeService nodeService;
    private PermissionService permissionService;

    private ServiceRegistry serviceRegistry;

    private String iasWorkflowDefinitionName;
    private String epbWorkflowDefinitionName;
    private String epcActionWorkflowDefinitionName;

    /**
     * Start IAS workflow.
     * <p/>
     * Datalist item and package are added to the workflow, content and associations to Workflow properties.
     *
     * @param nodeRef NodeRef of IAS item
     * @return id of the started workflow path
     */
    private String startIasWorkflow(NodeRef nodeRef) {
        // check not started
        checkWorkflowAlreadyStarted(nodeRef);

        // set 'IAS State' property initial value
        nodeService.setProperty(nodeRef, LyseModel.PROP_IAS_REVIEW_STATUS, LyseModel.IasReviewStatus.DISCUSSION_INTERFACE_RECEIVER.getValue());

        // find workflow definition (by 'name')
        WorkflowDefinition wfDefinition = findWorkflowDefinition(iasWorkflowDefinitionName);

        // workflow properties
        Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();

        // workflow attribute 'site'
        String siteShortName = siteService.getSiteShortName(nodeRef);
        // The site short name is read from the item itself. An item outside a site gives whatever
        // the site service returns for such a node.
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        // get associations and properties
        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);

        // The item is passed as a node reference, so the workflow points to the live item, not to
        // a copy of its values.
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

        // workflow display description set to summary value
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        // datalist item
        workflowProps.put(LyseModel.PROP_IAS_HEADING, datalistItemProperties.get(LyseModel.PROP_IAS_HEADING));
        // Properties are copied as they are at start time. A key whose value is missing on the
        // item still goes into the map, with a null value.
        workflowProps.put(LyseModel.PROP_IAS_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_IAS_DESCRIPTION));
        workflowProps.put(LyseModel.PROP_IAS_AGREED_DATE, datalistItemProperties.get(LyseModel.PROP_IAS_AGREED_DATE));
        workflowProps.put(LyseModel.PROP_IAS_FORECAST_DATE, datalistItemProperties.get(LyseModel.PROP_IAS_FORECAST_DATE));
        workflowProps.put(LyseModel.PROP_IAS_AREA_SYSTEM, datalistItemProperties.get(LyseModel.PROP_IAS_AREA_SYSTEM));

        // target association group interface receiver
        List<AssociationRef> interfaceReceiverAssocs = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_IAS_INTERFACE_RECEIVER);
        // Only the first receiver association is used, and it is copied as a display name. The
        // loop body runs at most once.
        for (AssociationRef interfaceReceiverAssoc : interfaceReceiverAssocs) {
            workflowProps.put(LyseWorkflowModel.PROP_IAS_INTERFACE_RECEIVER, nodeService.getProperty(interfaceReceiverAssoc.getTargetRef(), (ContentModel.PROP_AUTHORITY_DISPLAY_NAME)));
            break;
        }

        // target association group interface supplier
        List<AssociationRef> interfaceSupplierAssocs = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_IAS_INTERFACE_SUPPLIER);
        // Supplier is copied the same way as receiver: only the display name of the first target.
        for (AssociationRef interfaceSupplierAssoc : interfaceSupplierAssocs) {
            workflowProps.put(LyseWorkflowModel.PROP_IAS_INTERFACE_SUPPLIER, nodeService.getProperty(interfaceSupplierAssoc.getTargetRef(), (ContentModel.PROP_AUTHORITY_DISPLAY_NAME)));
            break; // only the first one is used
        }

        // associated files
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // Every attachment target is passed, unlike the single-valued group associations.
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        // create and set package
        NodeRef workflowPackage = workflowService.createPackage(null);
        // Each workflow gets a new, empty package. The attachments travel as a property, not as
        // package contents.
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        // Start the workflow
        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

        // grant SiteCollaborator permissions on IAS item
        NodeRef receiverGroupRef = getAssociatedNode(nodeRef, LyseDatalistModel.ASSOC_IAS_INTERFACE_RECEIVER);
        // A group is granted SiteCollaborator only when it is associated. The authority name, not
        // the display name, is the value the permission service receives.
        if (receiverGroupRef != null) {
            // grant permission to interface receiver
            permissionService.setPermission(nodeRef, (String) nodeService.getProperty(receiverGroupRef, ContentModel.PROP_AUTHORITY_NAME), "SiteCollaborator", true);
        }
        // Supplier and receiver groups are handled separately, so either one may be absent.
        NodeRef supplierGroupRef = getAssociatedNode(nodeRef, LyseDatalistModel.ASSOC_IAS_INTERFACE_SUPPLIER);
        if (supplierGroupRef != null) {
            // grant permission to interface supplier
            permissionService.setPermission(nodeRef, (String) nodeService.getProperty(supplierGroupRef, ContentModel.PROP_AUTHORITY_NAME), "SiteCollaborator", true);
        }

        // workflow id to 'workflowid' property of the document node
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        // The workflow starts before the permissions are granted and the id is stored. If a later
        // step fails, the workflow is already running but the item has no workflow id recorded.
        return wfPath.getId();
    }

    /**
     * Start EPB workflow.
     * <p/>
     * Datalist item and package are added to the workflow, content and associations to Workflow properties.
     *
     * @param nodeRef NodeRef of EPB item
     * @return id of the started workflow path
     */
    private String startEpbWorkflow(NodeRef nodeRef) {
        // check not started
        checkWorkflowAlreadyStarted(nodeRef);

        // set initial 'state'
        nodeService.setProperty(nodeRef, LyseModel.PROP_EPB_REVIEW_STATUS, LyseModel.EpbReviewStatus.DISCUSSION_CONTRACTOR_CIVIL.getValue());

        // find workflow definition (by 'name')
        WorkflowDefinition wfDefinition = findWorkflowDefinition(epbWorkflowDefinitionName);

        // workflow properties
        Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();

        // workflow attribute 'site'
        String siteShortName = siteService.getSiteShortName(nodeRef);
        // Same start sequence as IAS. The guard and the initial state write come before the
        // definition lookup, so a missing definition can leave the state already changed.
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        // get associations and properties
        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);

        // relate datalist item to the workflow
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

        // workflow display description set to summary value
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        // datalist item
        workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));
        // A snapshot of the EPB item properties at start time. Later edits to the item do not
        // update these workflow values.
        workflowProps.put(LyseModel.PROP_EPB_TYPE, datalistItemProperties.get(LyseModel.PROP_EPB_TYPE));
        workflowProps.put(LyseModel.PROP_EPB_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_EPB_DESCRIPTION));
        workflowProps.put(LyseModel.PROP_EPB_INTERFACE_DRAW_NO, datalistItemProperties.get(LyseModel.PROP_EPB_INTERFACE_DRAW_NO));
        workflowProps.put(LyseModel.PROP_EPB_CONTRACTOR_DRAW_NO, datalistItemProperties.get(LyseModel.PROP_EPB_CONTRACTOR_DRAW_NO));
        workflowProps.put(LyseModel.PROP_EPB_NUMBER, datalistItemProperties.get(LyseModel.PROP_EPB_NUMBER));
        workflowProps.put(LyseModel.PROP_EPB_READY_FOR_INSTALLATION, datalistItemProperties.get(LyseModel.PROP_EPB_READY_FOR_INSTALLATION));
        workflowProps.put(LyseModel.PROP_EPB_READY_FOR_EMBEDDING, datalistItemProperties.get(LyseModel.PROP_EPB_READY_FOR_EMBEDDING));
        workflowProps.put(LyseModel.PROP_EPB_PLANNED_STORAGE_AREA, datalistItemProperties.get(LyseModel.PROP_EPB_PLANNED_STORAGE_AREA));
        workflowProps.put(LyseModel.PROP_EPB_STORAGE_AREA, datalistItemProperties.get(LyseModel.PROP_EPB_STORAGE_AREA));
        workflowProps.put(LyseModel.PROP_EPB_CASTING_SECTION, datalistItemProperties.get(LyseModel.PROP_EPB_CASTING_SECTION));
        workflowProps.put(LyseModel.PROP_EPB_AREA_SYSTEM, datalistItemProperties.get(LyseModel.PROP_EPB_AREA_SYSTEM));

        // target association contract
        List<AssociationRef> contractAssocs = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_EPB_CONTRACT);
        // Contract, supplier and installation responsible each take only the display name of their
        // first target.
        for (AssociationRef contractAssoc : contractAssocs) {
            workflowProps.put(LyseWorkflowModel.PROP_EPB_CONTRACT, nodeService.getProperty(contractAssoc.getTargetRef(), (ContentModel.PROP_AUTHORITY_DISPLAY_NAME)));
            break;
        }

        // target association supplier
        List<AssociationRef> suppliersAssocs = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_EPB_SUPPLIER);
        for (AssociationRef supplierAssoc : suppliersAssocs) {
            workflowProps.put(LyseWorkflowModel.PROP_EPB_SUPPLIER, nodeService.getProperty(supplierAssoc.getTargetRef(), (ContentModel.PROP_AUTHORITY_DISPLAY_NAME)));
            break; // only the first one is used
        }

        // target association group installation responsibles
        List<AssociationRef> installationResponsiblesAssocs = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_EPB_INSTALLATION_RESPONSIBLE);
        for (AssociationRef installationResponsibleAssocs : installationResponsiblesAssocs) {
            workflowProps.put(LyseWorkflowModel.PROP_EPB_INSTALLATION_RESPONSIBLE, nodeService.getProperty(installationResponsibleAssocs.getTargetRef(), (ContentModel.PROP_AUTHORITY_DISPLAY_NAME)));
            break; // only the first one is used
        }

        // associated files
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        // All attachment targets are passed as a list.
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        // create and set package
        NodeRef workflowPackage = workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        // Start the workflow
        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

        // workflow id to 'workflowid' property of the document node
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        // This path grants no permissions, unlike the IAS start.
        return wfPath.getId();
    }

    /**
     * Start EPC Action workflow.
     * <p/>
     * Datalist item and package are added to the workflow, content and associations to Workflow properties.
     *
     * @param nodeRef NodeRef of EPC action item
     * @return id of the started workflow path
     */
    private String startEpcActionListWorkflow(NodeRef nodeRef) {
        // find workflow definition (by 'name')
        WorkflowDefinition wfDefinition = workflowService.getDefinitionByName(epcActionWorkflowDefinitionName);
        if (wfDefinition == null) {
            // The definition lookup comes before every check and write here, so an unknown
            // definition name fails before the item is changed.
            Object[] objs = {epcActionWorkflowDefinitionName};
            throw new AlfrescoRuntimeException("workflow.not_found", objs);
        }

        // check workflowId
        String workflowId = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        // Any non-null workflow id counts as started, so an item keeps being rejected until that
        // property is cleared.
        if (workflowId != null) {
            throw new WebScriptException("error.datalist_already_has_related_workflow");
        }

        // check Due Date
        Date dueDate = (Date) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_ISSUE_DUE_DATE);
        // A due date is required because the same value becomes both the task due date and the
        // workflow due date below.
        if (dueDate == null) {
            throw new WebScriptException("error.missing_due_date");
        }

        // set initial Purpose and Status
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_ISSUE_PURPOSE, LyseDatalistModel.IssuePurpose.ACTION.getValue());
        // Purpose and Status are set before the properties are copied, so the purpose copied below
        // is the ACTION value written here.
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_ISSUE_STATUS, LyseDatalistModel.IssueStatus.ACTION.getValue());

        // workflow properties
        Map<QName, Serializable> workflowProps = new HashMap<QName, Serializable>();

        // workflow attribute 'site'
        String siteShortName = siteService.getSiteShortName(nodeRef);
        // The site short name is resolved from the action item itself.
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        // relate datalist item to the workflow
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

        // workflow display description set to summary value
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        // datalist item properties
        workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID));
        workflowProps.put(LyseWorkflowModel.PROP_ISSUE_AREA, nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_ISSUE_AREA));
        workflowProps.put(LyseWorkflowModel.PROP_ISSUE_TITLE, nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_ISSUE_TITLE));
        workflowProps.put(LyseWorkflowModel.PROP_ISSUE_PURPOSE, nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_ISSUE_PURPOSE));
        workflowProps.put(LyseWorkflowModel.PROP_ISSUE_DESCRIPTION, nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_ISSUE_DESCRIPTION));
        workflowProps.put(LyseWorkflowModel.PROP_ISSUE_ACTION, nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_ISSUE_ACTION));
        workflowProps.put(LyseWorkflowModel.PROP_ISSUE_DUE_DATE, nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_ISSUE_DUE_DATE));
        // The same Date is used for both the task due date and the workflow due date, so the two
        // start equal.
        workflowProps.put(WorkflowModel.PROP_DUE_DATE, dueDate);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DUE_DATE, dueDate);

        // set Priority 'normal' value
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_PRIORITY, 2);

        // associated files
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        // create and set package
        NodeRef workflowPackage = workflowService.createPackage(null);
        // The package is created before the responsible checks, so a rejected item still leaves an
        // unused package behind.
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        // set Responsible attributes from the Datalist item also to the Workflow
        workflowProps.put(LyseModel.PROP_ACTION_RESPONSIBLE_USER_AS_TEXT, nodeService.getProperty(nodeRef, LyseModel.PROP_ACTION_RESPONSIBLE_USER_AS_TEXT));
        // The text forms of the responsibles are copied as they are and are separate from the
        // association-based values set below.
        workflowProps.put(LyseModel.PROP_ACTION_RESPONSIBLE_GROUP_AS_TEXT, nodeService.getProperty(nodeRef, LyseModel.PROP_ACTION_RESPONSIBLE_GROUP_AS_TEXT));

        // set candidates and responsibles (task assignees) from HSE Action
        List<AssociationRef> responsibleUserAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_ACTION_RESPONSIBLE_USER);
        // Only the first associated user is used. Its display name, user name and a script node
        // wrapping it all go into the workflow, so these three values always come from the same
        // user.
        for (AssociationRef responsibleUserAssoc : responsibleUserAssocs) {
            workflowProps.put(LyseWorkflowModel.PROP_ACTION_RESPONSIBLE_USER, nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            // Set candidate properties from the Datalist item also to the workflow
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, nodeService.getProperty(responsibleUserAssoc.getTargetRef(), ContentModel.PROP_USERNAME));
            // Set data objects directly to process variable of the workflow
            ActivitiScriptNode scriptNodeUser = new ActivitiScriptNode(responsibleUserAssoc.getTargetRef(), serviceRegistry);
            // The script node is stored under the association QName so the process can use the
            // node directly.
            workflowProps.put(LyseModel.ASSOC_ACTION_RESPONSIBLE_USER, scriptNodeUser);
            // only the first one is used
            break;
        }

        // for Webscript error purposes - set empty string for Users and Groups
        if (CollectionUtils.isEmpty(responsibleUserAssocs)) {
            // The empty string here is what the responsible check below tests for. Leaving the key
            // unset would give null, the equals test would fail, and an item with no responsible
            // group would get past the check.
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS, "");
        }

        // set candidate properties also for groups
        List<AssociationRef> responsibleGroupAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_ACTION_RESPONSIBLE_GROUP);
        // Only the first associated group is used. The candidate group takes the authority name,
        // while the display name only goes into the text property.
        for (AssociationRef responsibleGroupAssoc : responsibleGroupAssocs) {
            workflowProps.put(LyseWorkflowModel.PROP_ACTION_RESPONSIBLE_GROUP, nodeService.getProperty(responsibleGroupAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            // Set candidate 'group name attribute' property
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, nodeService.getProperty(responsibleGroupAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_NAME));
            // Set data objects directly to process variable of workflow
            ActivitiScriptNode scriptNodeGroup = new ActivitiScriptNode(responsibleGroupAssoc.getTargetRef(), serviceRegistry);
            // The group script node is stored under the group association QName, matching how the
            // user node is stored.
            workflowProps.put(LyseModel.ASSOC_ACTION_RESPONSIBLE_GROUP, scriptNodeGroup);
            // only the first one is used, stop here
            break;
        }

        // for Webscript error purposes - set empty string for Users and Groups
        if (CollectionUtils.isEmpty(responsibleGroupAssocs)) {
            // Same rule as for users: "" marks a missing group, so that the check below can test
            // both candidates against one value.
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, "");
        }

        // check if Responsible is not empty
        if ("".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_USERS)) && "".equals(workflowProps.get(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP))) {
            throw new WebScriptException("error.hse_actionlist_responsible_is_not_set");
        }

        // Start the workflow
        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

        // workflow id to 'workflowid' property of the datalist node
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        // The path id is stored on the item as its workflow id, so a second start attempt is
        // refused by the check above.
        return wfPath.getId();
    }

}
