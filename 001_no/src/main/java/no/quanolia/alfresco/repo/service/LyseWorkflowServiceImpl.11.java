package no.quanolia.alfresco.repo.service;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.workflow.utils.LyseStringUtils;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.repo.workflow.activiti.ActivitiScriptNode;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowDefinition;
import org.alfresco.service.cmr.workflow.WorkflowPath;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.QName;
import org.apache.tika.exception.TikaException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.extensions.webscripts.WebScriptException;
import org.xml.sax.SAXException;

/**
 * Starts one workflow per datalist item type and stores the path ID on the item.
 */
public class LyseWorkflowServiceImpl implements InitializingBean, LyseWorkflowService{

    private WorkflowService workflowService;
    private SiteService siteService;
    private NodeService nodeService;
    private ServiceRegistry serviceRegistry;

    private String qaListWorkflowDefinitionName;

    private String punchlistWorkflowDefinitionName;

    private String issuepunchlistWorkflowDefinitionName;

    private String feedbackWorkflowDefinitionName;

    @Autowired
    @Qualifier("lyse.projectService")
    private ProjectService projectService;




    /**
     * Throws rather than returning a flag; the name reads as a query but only a non-null date
     * passes.
     */
    private void isDueDateSet(NodeRef nodeRef, QName dueDateQName)
    {
        Date dueDate = (Date) nodeService.getProperty(nodeRef, dueDateQName);

        if (dueDate == null)
        {
            throw new WebScriptException("error.missing_due_date");
        }
    }

    private void isActionSet(NodeRef nodeRef, QName actionQName, QName actionLabelQName) throws IOException, TikaException, SAXException
    {
        // The action label lives on the datalist holding the item, so it is read from the primary
        // parent.
        NodeRef datalistParent = nodeService.getPrimaryParent(nodeRef).getParentRef();

        String actionLabel = (String) nodeService.getProperty(datalistParent, actionLabelQName);
        String action = (String) nodeService.getProperty(nodeRef, actionQName);

        // Empty HTML counts as missing, so markup with no text is rejected like a null value.
        if (LyseStringUtils.isEmptyHtml(action))
        {
            throw new WebScriptException("error.missing_generic_action_property", new Object[]{actionLabel});
        }
    }





    private String startQaListWorkflow(NodeRef nodeRef)
    {
        // Runs first so that a repeated start fails before any property on the item changes.
        checkWorkflowAlreadyStarted(nodeRef);

        Date agreedDate = (Date) nodeService.getProperty(nodeRef, LyseModel.PROP_QA_AGREED_DATE);

        // Agreed date is checked before the due date, so with both missing only the agreed-date
        // error is reported.
        if (agreedDate == null)
        {
            throw new WebScriptException("error.missing_agreed_date");
        }

        isDueDateSet(nodeRef, LyseModel.PROP_QA_DUE_DATE);

        // Update QA Status
        nodeService.setProperty(nodeRef, LyseModel.PROP_QA_REVIEW_STATUS, LyseModel.QAReviewStatus.FOR_ACTION.getValue());

        WorkflowDefinition wfDefinition = findWorkflowDefinition(qaListWorkflowDefinitionName);

        Map<QName, Serializable> workflowProps = new HashMap<>();

        String siteShortName = siteService.getSiteShortName(nodeRef);
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        // Values are copied as they are now; later edits to the item do not reach the running
        // process.
        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        workflowProps.put(LyseModel.PROP_QA_ACTIVITY_TYPE, datalistItemProperties.get(LyseModel.PROP_QA_ACTIVITY_TYPE));
        workflowProps.put(LyseModel.PROP_QA_HEADING, datalistItemProperties.get(LyseModel.PROP_QA_HEADING));
        workflowProps.put(LyseModel.PROP_QA_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_QA_DESCRIPTION));
        workflowProps.put(LyseModel.PROP_QA_DURATION, datalistItemProperties.get(LyseModel.PROP_QA_DURATION));
        workflowProps.put(LyseModel.PROP_QA_LOCATION, datalistItemProperties.get(LyseModel.PROP_QA_LOCATION));
        workflowProps.put(LyseModel.PROP_QA_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_QA_DUE_DATE));
        workflowProps.put(LyseModel.PROP_QA_AGREED_DATE, datalistItemProperties.get(LyseModel.PROP_QA_AGREED_DATE));

        // Pick property array of task attachment and set as workflow parameter
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        // A fresh package per start; nothing is added to it here.
        NodeRef workflowPackage = workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        // Only the first responsible authority is used
        List<AssociationRef> responsibleAssocs = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_QA_RESPONSIBLE);
        // The loop breaks after the first target, so association order decides the responsible;
        // with none, neither the responsible nor the candidate group is set.
        for (AssociationRef responsibleAssoc : responsibleAssocs)
        {
            workflowProps.put(LyseWorkflowModel.PROP_QALIST_RESPONSIBLE, nodeService.getProperty(responsibleAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            workflowProps.put(LyseWorkflowModel.PROP_LYSE_CANDIDATE_GROUP, nodeService.getProperty(responsibleAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_NAME));
            break;
        }

        SiteInfo site = siteService.getSite(nodeRef);
        // getSite returns the site the item lives in; an item outside any site would fail here on
        // site.getShortName().
        String companyRepGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyRep");
        workflowProps.put(LyseWorkflowModel.COMPANY_GROUP_REP, companyRepGroup);

        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

        // Persist workflow ID
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        return wfPath.getId();
    }

    /**
     * Fails with workflow.not_found and the name as argument when no deployed definition has that
     * name.
     */
    private WorkflowDefinition findWorkflowDefinition(String workflowDefinitionName)
    {
        // Lookup workflow definition
        WorkflowDefinition wfDefinition = workflowService.getDefinitionByName(workflowDefinitionName);
        if(wfDefinition == null)
        {
            Object[] objs = new Object[] {workflowDefinitionName};
            throw new AlfrescoRuntimeException("workflow.not_found", objs);
        }

        return wfDefinition;
    }


    private String startPunchlistWorkflow(NodeRef nodeRef)
    {
        checkWorkflowAlreadyStarted(nodeRef);

        // The status is set before the definition lookup, so a missing definition still leaves
        // FOR_ACTION on the item.
        nodeService.setProperty(nodeRef, LyseModel.PROP_PUNCH_REVIEW_STATUS, LyseModel.PunchReviewStatus.FOR_ACTION.getValue());

        WorkflowDefinition wfDefinition = findWorkflowDefinition(punchlistWorkflowDefinitionName);

        Map<QName, Serializable> workflowProps = new HashMap<>();

        String siteShortName = siteService.getSiteShortName(nodeRef);
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        workflowProps.put(LyseModel.PROP_PUNCH_CATEGORY, datalistItemProperties.get(LyseModel.PROP_PUNCH_CATEGORY));
        workflowProps.put(LyseModel.PROP_PUNCH_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_PUNCH_DESCRIPTION));
        workflowProps.put(LyseModel.PROP_PUNCH_MC_PACKAGE, datalistItemProperties.get(LyseModel.PROP_PUNCH_MC_PACKAGE));
        workflowProps.put(LyseModel.PROP_PUNCH_TYPE, datalistItemProperties.get(LyseModel.PROP_PUNCH_TYPE));
        workflowProps.put(LyseModel.PROP_PUNCH_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_PUNCH_DUE_DATE));
        workflowProps.put(LyseModel.PROP_PUNCH_MC_PACKAGE_AS_TEXT, datalistItemProperties.get(LyseModel.PROP_PUNCH_MC_PACKAGE_AS_TEXT));
        workflowProps.put(DatalistIDService.PROP_DATALISTITEM_ID, datalistItemProperties.get(DatalistIDService.PROP_DATALISTITEM_ID));

        // Pick property array of task attachment and set as workflow parameter
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        NodeRef workflowPackage = workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        SiteInfo site = siteService.getSite(nodeRef);
        // Punchlists go to the commissioning role groups, unlike QA, which uses SiteCompanyRep.
        String companyRepGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyComm");
        String contractorRepGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorComm");
        workflowProps.put(LyseWorkflowModel.COMPANY_GROUP_REP, companyRepGroup);
        workflowProps.put(LyseWorkflowModel.CONTRACTOR_GROUP_REP, contractorRepGroup);

        // Add MC package as script node and as node reference
        List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_PUNCH_MC_PACKAGE);
        // The MC package goes in twice: as a script node for process scripts and as a plain
        // NodeRef for the punchlist property.
        for(AssociationRef assRef : targetAssocs)
        {
            NodeRef mcPackage = assRef.getTargetRef();
            ActivitiScriptNode scriptNode = new ActivitiScriptNode(mcPackage, serviceRegistry);

            ((Map) workflowProps).put(LyseModel.ASSOC_PUNCH_MC_PACKAGE, scriptNode);
            workflowProps.put(LyseWorkflowModel.PROP_PUNCHLIST_MC_PACKAGE, mcPackage);
        }

        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

        // Persist workflow ID
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        return wfPath.getId();
    }

    private String startIssuepunchlistWorkflow(NodeRef nodeRef)
    {
        checkWorkflowAlreadyStarted(nodeRef);

        // The status is set before the definition lookup, so a missing definition still leaves
        // FOR_ACTION on the item.
        nodeService.setProperty(nodeRef, LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS, LyseModel.IssuePunchReviewStatus.FOR_ACTION.getValue());

        WorkflowDefinition wfDefinition = findWorkflowDefinition(issuepunchlistWorkflowDefinitionName);

        Map<QName, Serializable> workflowProps = new HashMap<>();

        String siteShortName = siteService.getSiteShortName(nodeRef);
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        workflowProps.put(LyseModel.PROP_ISSUEPUNCH_CATEGORY, datalistItemProperties.get(LyseModel.PROP_ISSUEPUNCH_CATEGORY));
        workflowProps.put(LyseModel.PROP_ISSUEPUNCH_DESCRIPTION, datalistItemProperties.get(LyseModel.PROP_ISSUEPUNCH_DESCRIPTION));
        workflowProps.put(LyseModel.PROP_ISSUEPUNCH_MC_PACKAGE, datalistItemProperties.get(LyseModel.PROP_ISSUEPUNCH_MC_PACKAGE));
        workflowProps.put(LyseModel.PROP_ISSUEPUNCH_TYPE, datalistItemProperties.get(LyseModel.PROP_ISSUEPUNCH_TYPE));
        workflowProps.put(LyseModel.PROP_ISSUEPUNCH_TITLE, datalistItemProperties.get(LyseModel.PROP_ISSUEPUNCH_TITLE));
        workflowProps.put(LyseModel.PROP_ISSUEPUNCH_REF, datalistItemProperties.get(LyseModel.PROP_ISSUEPUNCH_REF));
        workflowProps.put(LyseModel.PROP_ISSUEPUNCH_PRIORITY, datalistItemProperties.get(LyseModel.PROP_ISSUEPUNCH_PRIORITY));
        workflowProps.put(LyseModel.PROP_ISSUEPUNCH_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_ISSUEPUNCH_DUE_DATE));

        // Pick property array of task attachment and set as workflow parameter
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        NodeRef workflowPackage = workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        SiteInfo site = siteService.getSite(nodeRef);
        String companyRepGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteCompanyComm");
        String contractorRepGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteContractorComm");
        workflowProps.put(LyseWorkflowModel.COMPANY_GROUP_REP, companyRepGroup);
        workflowProps.put(LyseWorkflowModel.CONTRACTOR_GROUP_REP, contractorRepGroup);

        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

        // Persist workflow ID
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        return wfPath.getId();
    }

    private String startUnosysFeedbackWorkflow(NodeRef nodeRef)
    {
        checkWorkflowAlreadyStarted(nodeRef);

        // The status is written before the definition lookup and the group checks, so a later
        // failure leaves NEW on the item.
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_USER_FEEDBACK_STATUS, LyseDatalistModel.FeedbackStatus.NEW.getValue());

        WorkflowDefinition wfDefinition = findWorkflowDefinition(feedbackWorkflowDefinitionName);

        String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();
        SiteInfo site = siteService.getSite(nodeRef);
        String originatorGroupRep = "";

        // Company membership is checked first, so a user in both company and contractor groups is
        // routed to the company rep group.
        if (projectService.isCompanyUser(currentUser, site.getShortName()))
        {
            originatorGroupRep = projectService.getCompanyRepGroup(site.getShortName());
        } else if (projectService.isContractorUser(currentUser, site.getShortName()))
        {
            originatorGroupRep = projectService.getContractorRepGroup(site.getShortName());
        } else
        {
            // A user in neither group cannot start feedback; the status set above is already
            // written when this throws.
            throw new  AlfrescoRuntimeException("error.usernotingroup");
        }

        Map<QName, Serializable> workflowProps = new HashMap<>();

        String siteShortName = siteService.getSiteShortName(nodeRef);
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        workflowProps.put(LyseDatalistModel.PROP_USER_FEEDBACK_TITLE, datalistItemProperties.get(LyseDatalistModel.PROP_USER_FEEDBACK_TITLE));
        workflowProps.put(LyseDatalistModel.PROP_USER_FEEDBACK_DESCRIPTION, datalistItemProperties.get(LyseDatalistModel.PROP_USER_FEEDBACK_DESCRIPTION));
        workflowProps.put(LyseDatalistModel.PROP_USER_FEEDBACK_COMPANY_REPLY, datalistItemProperties.get(LyseDatalistModel.PROP_USER_FEEDBACK_COMPANY_REPLY));
        // This copies the status read after NEW was written, so the process starts with NEW.
        workflowProps.put(LyseDatalistModel.PROP_USER_FEEDBACK_STATUS, datalistItemProperties.get(LyseDatalistModel.PROP_USER_FEEDBACK_STATUS));

        // The feedback administrator group comes from the site role, apart from the originator
        // group chosen above.
        String feedbackGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteUnosysAdministrator");
        workflowProps.put(LyseWorkflowModel.FEEDBACK_GROUP_ADMINISTRATOR, feedbackGroup);
        workflowProps.put(LyseWorkflowModel.FEEDBACK_RESPONSIBLE_GROUP, originatorGroupRep);

        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        NodeRef workflowPackage = workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);

        // Persist workflow ID
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        return wfPath.getId();
    }
}
