package no.quanolia.alfresco.repo.service;

import de.torletix.alfresco.repo.datalist.DatalistIDService;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.alfresco.service.cmr.workflow.WorkflowPath;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.extensions.webscripts.WebScriptException;

public class LyseWorkflowServiceImpl implements InitializingBean, LyseWorkflowService {
    private static final Logger LOGGER = Logger.getLogger(LyseWorkflowServiceImpl.class);
    private WorkflowService workflowService;
    private SiteService siteService;
    private NodeService nodeService;
    private ServiceRegistry serviceRegistry;
    private String civilTechnicalQueryWorkflowDefinitionName;
    private String civilMeasuredQuantityWorkflowDefinitionName;
    private String siteQueryNgWorkflowDefinitionName;
    @Autowired
    @Qualifier("lyse.nodeUtils")
    private LyseNodeUtils lyseNodeUtils;

    /**
     * Starts the civil measured-quantity workflow for one datalist item and returns the new
     * workflow path id. It throws if the configured definition name resolves to nothing, or if the
     * item already records a workflow id, so an item links to at most one workflow started here.
     */
    private String startCivilMeasuredQuantityWorkflow(NodeRef nodeRef) {
        WorkflowDefinition wfDefinition = workflowService.getDefinitionByName(civilMeasuredQuantityWorkflowDefinitionName);
        if (wfDefinition == null) {
            Object[] objs = {civilMeasuredQuantityWorkflowDefinitionName};
            throw new AlfrescoRuntimeException("workflow.not_found", objs);
        }

        // A non-null workflow id blocks a second start. This check happens before any property is
        // changed, so a rejected call leaves the item untouched.
        final String workflowId = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
        if (workflowId != null) {
            throw new WebScriptException("error.datalist_already_has_related_workflow");
        }

        Map<QName, Serializable> workflowProps = new HashMap<>();
        final Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);

        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        // custom workflow properties
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_TYPE, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_TYPE));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_ITEM_NUMBER, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_ITEM_NUMBER));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_PLAN_SECTION, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_PLAN_SECTION));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_NS_CODE, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_NS_CODE));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_HEADING, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_HEADING));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_ITEM_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_ITEM_DESCRIPTION));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_UNIT, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_UNIT));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_UNIT_PRICE, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_UNIT_PRICE));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_CONTRACT_QUANTITY, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_CONTRACT_QUANTITY));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_BILL_NUMBER, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_BILL_NUMBER));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_BILL_DATE, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_BILL_DATE));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_REVISION_NUMBER, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_REVISION_NUMBER));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_BILL_QUANTITY, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_BILL_QUANTITY));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_ACCUMULATED_QUANTITY, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_ACCUMULATED_QUANTITY));
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_COMPLETE, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_COMPLETE));
        workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));

        // The status write runs as the system user, so it succeeds even when the caller may not
        // edit the item. An item already APPROVED keeps its status; any other value, including
        // none, becomes FOR_ACTION.
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                // Set the status to "for action" unless the item is already approved
                if (!LyseModel.CivilMQStatus.APPROVED.getValue().equals(datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_STATUS))) {
                    nodeService.setProperty(nodeRef, LyseModel.PROP_CIVIL_MQ_STATUS, LyseModel.CivilMQStatus.FOR_ACTION.getValue());
                }

                return null;
            }
        }, AuthenticationUtil.getSystemUserName());

        // Existing status.
        workflowProps.put(LyseModel.PROP_CIVIL_MQ_STATUS, datalistItemProperties.get(LyseModel.PROP_CIVIL_MQ_STATUS));

        final ArrayList<NodeRef> attachmentList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, attachmentList);

        final ArrayList<NodeRef> documentList = getAssociatedNodes(nodeRef, LyseModel.ASSOC_CIVIL_MQ_DOCUMENT);
        workflowProps.put(LyseModel.ASSOC_CIVIL_MQ_DOCUMENT, documentList);

        // The package is created with no existing container, so each start gets its own new
        // package.
        final NodeRef workflowPackage = workflowService.createPackage(null);
        // create the package for the workflow instance
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        // Set the site
        final String siteShortName = siteService.getSiteShortName(nodeRef);
        // The site short name keys the role-group lookups below; all four groups come from the
        // site that holds the item.
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        // Reps
        workflowProps.put(LyseWorkflowModel.PROP_CIVIL_COMPANY_REP, siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep"));
        workflowProps.put(LyseWorkflowModel.PROP_CIVIL_CONTRACTOR_REP, siteService.getSiteRoleGroup(siteShortName, "SiteContractorRep"));

        // Construction management
        workflowProps.put(LyseWorkflowModel.PROP_CIVIL_CONTRACTOR_CONSTRUCTION_MANAGER, siteService.getSiteRoleGroup(siteShortName, "SiteContractorConstructionManagement"));
        workflowProps.put(LyseWorkflowModel.PROP_CIVIL_COMPANY_CONSTRUCTION_MANAGER, siteService.getSiteRoleGroup(siteShortName, "SiteCompanyConstructionManagement"));

        final WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

        // The workflow id is written back as the system user only after the start succeeds. If
        // startWorkflow throws, the item keeps no workflow id, and the earlier status change to
        // FOR_ACTION stays in place.
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

                return null;
            }
        }, AuthenticationUtil.getSystemUserName());

        return wfPath.getId();
    }

    /**
     * Starts the site query workflow for one datalist item and returns the path id. It needs at
     * least one responsible user or group; with no initiators, the caller becomes the initiator.
     */
    private String startSiteQueryNgWorkflow(NodeRef nodeRef) {
        WorkflowDefinition wfDefinition = findWorkflowDefinition(siteQueryNgWorkflowDefinitionName);

        // check if a workflow has been started for this datalist
        checkWorkflowAlreadyStarted(nodeRef);

        Map<QName, Serializable> workflowProps = new HashMap<>();

        // Set the site
        final String siteShortName = siteService.getSiteShortName(nodeRef);
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);
        String initiatorUsers = lyseNodeUtils.getAuthoritiesString(nodeRef, LyseModel.ASSOC_SITE_QUERY_NG_INITIATOR_USERS, ContentModel.PROP_USERNAME);
        String initiatorGroups = lyseNodeUtils.getAuthoritiesString(nodeRef, LyseModel.ASSOC_SITE_QUERY_NG_INITIATOR_GROUPS, ContentModel.PROP_AUTHORITY_NAME);
        String responsibleUsers = lyseNodeUtils.getAuthoritiesString(nodeRef, LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_USERS, ContentModel.PROP_USERNAME);
        String responsiblerGroups = lyseNodeUtils.getAuthoritiesString(nodeRef, LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_GROUPS, ContentModel.PROP_AUTHORITY_NAME);

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Initiator users: %s, initiator groups: %s, resp users: %s, resp groups: %s", initiatorUsers, initiatorGroups, responsibleUsers, responsiblerGroups));
        }

        // If there are no initiator set, add the current user as an initiator
        if (StringUtils.isBlank(initiatorUsers) && StringUtils.isBlank(initiatorGroups)) {
            String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();
            initiatorUsers = currentUser;

            // Add the initiator to the DataList.
            NodeRef currentUserNodeRef = serviceRegistry.getPersonService().getPerson(currentUser);
            // This runs as the calling user, unlike the system-user writes in the
            // measured-quantity path, so the caller needs write access to the item.
            nodeService.createAssociation(nodeRef, currentUserNodeRef, LyseModel.ASSOC_SITE_QUERY_NG_INITIATOR_USERS);
        }

        // If there are no responsible set, throw an exception
        if (StringUtils.isBlank(responsibleUsers) && StringUtils.isBlank(responsiblerGroups)) {
            throw new WebScriptException("error.site_query_ng_responsible_is_not_set");
        }

        // custom workflow properties
        workflowProps.put(LyseModel.ASSOC_SITE_QUERY_NG_INITIATOR_USERS, initiatorUsers);
        workflowProps.put(LyseModel.ASSOC_SITE_QUERY_NG_INITIATOR_GROUPS, initiatorGroups);
        workflowProps.put(LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_USERS, responsibleUsers);
        workflowProps.put(LyseModel.ASSOC_SITE_QUERY_NG_RESPONSIBLE_GROUPS, responsiblerGroups);
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
        workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));

        workflowProps.put(LyseModel.PROP_SITE_QUERY_NG_TYPE, datalistItemProperties.get(LyseModel.PROP_SITE_QUERY_NG_TYPE));
        workflowProps.put(LyseModel.PROP_SITE_QUERY_NG_HEADING, datalistItemProperties.get(LyseModel.PROP_SITE_QUERY_NG_HEADING));
        workflowProps.put(LyseModel.PROP_SITE_QUERY_NG_QUERY, datalistItemProperties.get(LyseModel.PROP_SITE_QUERY_NG_QUERY));
        workflowProps.put(LyseModel.PROP_SITE_QUERY_NG_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_SITE_QUERY_NG_DUE_DATE));
        workflowProps.put(LyseModel.PROP_SITE_QUERY_NG_REFERENCE, datalistItemProperties.get(LyseModel.PROP_SITE_QUERY_NG_REFERENCE));
        // The description is put a second time with the same value; the later put simply replaces
        // the first.
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        final ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        // create the package for the workflow instance
        NodeRef workflowPackage = workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        final WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        // Unlike the measured-quantity path, the workflow id is written as the calling user, not
        // as the system user.
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        return wfPath.getId();
    }

    /**
     * Starts the civil technical query workflow. It follows the same rules as the site query
     * start: initiators default to the caller, and at least one responsible user or group is
     * required.
     */
    private String startCivilTechnicalQueryWorkflow(NodeRef nodeRef) {
        WorkflowDefinition wfDefinition = findWorkflowDefinition(civilTechnicalQueryWorkflowDefinitionName);

        // check if a workflow has been started for this datalist
        checkWorkflowAlreadyStarted(nodeRef);

        Map<QName, Serializable> workflowProps = new HashMap<>();
        // Set the site
        final String siteShortName = siteService.getSiteShortName(nodeRef);
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);
        String initiatorUsers = lyseNodeUtils.getAuthoritiesString(nodeRef, LyseModel.ASSOC_CIVIL_TQ_INITIATOR_USERS, ContentModel.PROP_USERNAME);
        String initiatorGroups = lyseNodeUtils.getAuthoritiesString(nodeRef, LyseModel.ASSOC_CIVIL_TQ_INITIATOR_GROUPS, ContentModel.PROP_AUTHORITY_NAME);
        String responsibleUsers = lyseNodeUtils.getAuthoritiesString(nodeRef, LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_USERS, ContentModel.PROP_USERNAME);
        String responsiblerGroups = lyseNodeUtils.getAuthoritiesString(nodeRef, LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_GROUPS, ContentModel.PROP_AUTHORITY_NAME);

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Initiator users: %s, initiator groups: %s, resp users: %s, resp groups: %s", initiatorUsers, initiatorGroups, responsibleUsers, responsiblerGroups));
        }

        // If there are no initiator set, add the current user as an initiator
        if (StringUtils.isBlank(initiatorUsers) && StringUtils.isBlank(initiatorGroups)) {
            String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();
            initiatorUsers = currentUser;

            // Add the initiator to the DataList.
            NodeRef currentUserNodeRef = serviceRegistry.getPersonService().getPerson(currentUser);
            nodeService.createAssociation(nodeRef, currentUserNodeRef, LyseModel.ASSOC_CIVIL_TQ_INITIATOR_USERS);
        }

        // If there are no responsible set, throw an exception
        if (StringUtils.isBlank(responsibleUsers) && StringUtils.isBlank(responsiblerGroups)) {
            throw new WebScriptException("error.civil_technical_query_responsible_is_not_set");
        }

        // custom workflow properties
        workflowProps.put(LyseModel.ASSOC_CIVIL_TQ_INITIATOR_USERS, initiatorUsers);
        workflowProps.put(LyseModel.ASSOC_CIVIL_TQ_INITIATOR_GROUPS, initiatorGroups);
        workflowProps.put(LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_USERS, responsibleUsers);
        workflowProps.put(LyseModel.ASSOC_CIVIL_TQ_RESPONSIBLE_GROUPS, responsiblerGroups);
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
        workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));

        workflowProps.put(LyseModel.PROP_CIVIL_TQ_TYPE, datalistItemProperties.get(LyseModel.PROP_CIVIL_TQ_TYPE));
        workflowProps.put(LyseModel.PROP_CIVIL_TQ_HEADING, datalistItemProperties.get(LyseModel.PROP_CIVIL_TQ_HEADING));
        workflowProps.put(LyseModel.PROP_CIVIL_TQ_QUERY, datalistItemProperties.get(LyseModel.PROP_CIVIL_TQ_QUERY));
        workflowProps.put(LyseModel.PROP_CIVIL_TQ_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_CIVIL_TQ_DUE_DATE));
        workflowProps.put(LyseModel.PROP_CIVIL_TQ_REFERENCE, datalistItemProperties.get(LyseModel.PROP_CIVIL_TQ_REFERENCE));
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        final ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        // create the package for the workflow instance
        NodeRef workflowPackage = workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        final WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        // This write happens only after the workflow has started, so checkWorkflowAlreadyStarted
        // will refuse any later start for this item.
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        return wfPath.getId();
    }

}
