package no.quanolia.alfresco.repo.service;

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
import org.alfresco.service.cmr.repository.AssociationRef;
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
import org.springframework.extensions.webscripts.WebScriptException;

public class LyseWorkflowServiceImpl implements InitializingBean, LyseWorkflowService {
    private static final Logger LOGGER = Logger.getLogger(LyseWorkflowServiceImpl.class);
    private WorkflowService workflowService;
    private SiteService siteService;
    private NodeService nodeService;
    private String contractReviewWorkflowDefinitionName;
    private String irlWorkflowDefinitionName;
    private String companyDocumentReviewWorkflowDefinitionName;
    private String civilContractReviewWorkflowDefinitionName;

    /**
     * Starts the company document review workflow for a datalist item. It needs a due date, a
     * revision number and a company review responsible, and it stores the new workflow ID on the
     * item.
     */
    private String startCompanysDocumentWorkflow(NodeRef nodeRef) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Starting workflow: " + companyDocumentReviewWorkflowDefinitionName);
        }

        // This must run before anything is written, so a second start attempt on an item with a
        // running workflow fails without touching its status.
        checkWorkflowAlreadyStarted(nodeRef);

        // The review status is written before the due date, revision and reviewer checks below, so
        // if any of them throws, the item is left showing company review with no workflow ID
        // stored.
        nodeService.setProperty(nodeRef, LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS,
                LyseModel.CompanysDocumentReviewStatus.COMPANY_REVIEW.getValue());

        WorkflowDefinition wfDefinition = findWorkflowDefinition(companyDocumentReviewWorkflowDefinitionName);

        String siteShortName = siteService.getSiteShortName(nodeRef);

        Map<QName, Serializable> workflowProps = new HashMap<>();

        // Holds the site's SiteCompanyRep role group for the item's site, which is then passed to
        // the workflow as the company rep group.
        String companyRepGroup = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep");
        workflowProps.put(LyseWorkflowModel.COMPANY_GROUP_REP, companyRepGroup);

        Map<QName, Serializable> companyDocItemProperties = nodeService.getProperties(nodeRef);

        Date dueDate = (Date) companyDocItemProperties.get(LyseModel.PROP_COMPANY_DOCUMENT_DUE_DATE);
        // The due date is required for company documents. It is only checked here and is not
        // itself copied into the workflow properties.
        if (dueDate == null) {
            throw new WebScriptException("error.missing_due_date");
        }

        // The last associated document wins
        List<AssociationRef> companyDocumentDocAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_COMPANY_DOCUMENT);
        NodeRef companyDocumentNodeRef = null;
        for (AssociationRef companyDocAssoc : companyDocumentDocAssocs) {
            companyDocumentNodeRef = companyDocAssoc.getTargetRef();
        }

        String revision = (String) companyDocItemProperties.get(LyseModel.PROP_CDL_REV_NUMBER);
        // isBlank rejects null, empty and whitespace-only revision numbers, so a revision must be
        // uploaded before review can start.
        if (StringUtils.isBlank(revision)) {
            throw new WebScriptException("error.upload_new_revision_first");
        }

        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
        workflowProps.put(LyseModel.PROP_COMPANY_DOCUMENT_TITLE1, companyDocItemProperties.get(LyseModel.PROP_COMPANY_DOCUMENT_TITLE1));
        workflowProps.put(LyseModel.PROP_COMPANY_DOCUMENT_AREA_SYSTEM, companyDocItemProperties.get(LyseModel.PROP_COMPANY_DOCUMENT_AREA_SYSTEM));
        workflowProps.put(LyseModel.PROP_COMPANY_DOCUMENT_TITLE4, companyDocItemProperties.get(LyseModel.PROP_COMPANY_DOCUMENT_TITLE4));
        // This reads from the properties map fetched above, after setProperty, so it holds the
        // status from before COMPANY_REVIEW was set unless the node service reflects that write in
        // getProperties.
        workflowProps.put(LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS, companyDocItemProperties.get(LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS));
        workflowProps.put(LyseModel.PROP_COMPANY_DOCUMENT_TYPE, companyDocItemProperties.get(LyseModel.PROP_COMPANY_DOCUMENT_TYPE));
        workflowProps.put(LyseModel.PROP_COMPANY_DOCUMENT_APPROVED_DATE, companyDocItemProperties.get(LyseModel.PROP_COMPANY_DOCUMENT_APPROVED_DATE));
        workflowProps.put(LyseModel.PROP_COMPANY_DOCUMENT_NUMBER, companyDocItemProperties.get(LyseModel.PROP_COMPANY_DOCUMENT_NUMBER));
        workflowProps.put(LyseModel.PROP_CDL_REV_NUMBER, companyDocItemProperties.get(LyseModel.PROP_CDL_REV_NUMBER));
        workflowProps.put(LyseModel.PROP_CDL_REV_DATE, companyDocItemProperties.get(LyseModel.PROP_CDL_REV_DATE));
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);

        // The document association is optional. With no associated document, the key is left out
        // of the workflow properties instead of being set to null.
        if (companyDocumentNodeRef != null) {
            workflowProps.put(LyseModel.ASSOC_COMPANY_DOCUMENT, companyDocumentNodeRef);
        }

        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        String review = (String) companyDocItemProperties.get(LyseDatalistModel.PROP_COMPANYS_DOCUMENT_COMPANY_REVIEW_RESPONSIBLE_AS_TEXT);
        // isEmpty, not isBlank, is used here, so a reviewer text of only spaces passes the check.
        if (StringUtils.isEmpty(review)) {
            throw new WebScriptException("error.company_document_company_reviewer_is_not_set");
        }

        // The workflow ID is stored on the datalist item only after a successful start, so every
        // validation failure above leaves PROP_WORKFLOW_ID unchanged.
        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        // The stored ID is taken from the WorkflowPath returned by startWorkflow, and the same
        // value is returned to the caller.
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Started workflow " + wfPath);
        }

        return wfPath.getId();
    }

    /**
     * Starts the contract review workflow. It needs a revision number and either a contractor
     * review responsible or reviewers text.
     */
    private String startContractWorkflow(NodeRef nodeRef) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Starting workflow: " + contractReviewWorkflowDefinitionName);
        }

        checkWorkflowAlreadyStarted(nodeRef);

        // The status is set before the revision and reviewer checks, so a failed check leaves the
        // item marked as in company review without a workflow ID.
        nodeService.setProperty(nodeRef, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.COMPANY_REVIEW.getValue());

        WorkflowDefinition wfDefinition = findWorkflowDefinition(contractReviewWorkflowDefinitionName);

        String siteShortName = siteService.getSiteShortName(nodeRef);

        Map<QName, Serializable> workflowProps = new HashMap<>();

        Map<QName, Serializable> cdlItemProperties = nodeService.getProperties(nodeRef);

        // The last associated document wins
        List<AssociationRef> cdlDocAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_CDL_DOCUMENT);
        NodeRef cdlDocumentNodeRef = null;
        for (AssociationRef cdlDocAssoc : cdlDocAssocs) {
            cdlDocumentNodeRef = cdlDocAssoc.getTargetRef();
        }

        String revision = (String) cdlItemProperties.get(LyseModel.PROP_CDL_REV_NUMBER);
        if (StringUtils.isBlank(revision)) {
            throw new WebScriptException("error.upload_new_revision_first");
        }

        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
        workflowProps.put(LyseModel.PROP_TITLE1, cdlItemProperties.get(LyseModel.PROP_TITLE1));
        workflowProps.put(LyseModel.PROP_CDL_AREA_SYSTEM, cdlItemProperties.get(LyseModel.PROP_CDL_AREA_SYSTEM));
        workflowProps.put(LyseModel.PROP_TITLE4, cdlItemProperties.get(LyseModel.PROP_TITLE4));
        // The status comes from the map read after setProperty above; whether it already shows
        // COMPANY_REVIEW depends on the node service returning the just-written value.
        workflowProps.put(LyseModel.PROP_CDL_REVIEW_STATUS, cdlItemProperties.get(LyseModel.PROP_CDL_REVIEW_STATUS));
        workflowProps.put(LyseModel.PROP_CONTRACTORS_DOCUMENT_TYPE, cdlItemProperties.get(LyseModel.PROP_CONTRACTORS_DOCUMENT_TYPE));
        workflowProps.put(LyseModel.PROP_CDL_APPROVED_DATE, cdlItemProperties.get(LyseModel.PROP_CDL_APPROVED_DATE));
        workflowProps.put(LyseModel.PROP_CONTRACTORS_DOCUMENT_NUMBER, cdlItemProperties.get(LyseModel.PROP_CONTRACTORS_DOCUMENT_NUMBER));
        workflowProps.put(LyseModel.PROP_CDL_REV_NUMBER, cdlItemProperties.get(LyseModel.PROP_CDL_REV_NUMBER));
        workflowProps.put(LyseModel.PROP_CDL_REV_DATE, cdlItemProperties.get(LyseModel.PROP_CDL_REV_DATE));
        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        if (cdlDocumentNodeRef != null) {
            workflowProps.put(LyseModel.ASSOC_CDL_DOCUMENT, cdlDocumentNodeRef);
        }

        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        String review = (String) cdlItemProperties.get(LyseDatalistModel.PROP_CONTRACT_CONTRACTOR_REVIEW_RESPONSIBLE_ASTEXT);
        String reviewers = (String) cdlItemProperties.get(LyseDatalistModel.PROP_CONTRACT_CONTRACTOR_REVIEWERS_ASTEXT);

        // The start is allowed when either the responsible text or the reviewers text is
        // non-empty; it fails only when both are null or empty.
        if (StringUtils.isEmpty(review) && StringUtils.isEmpty(reviewers)) {
            throw new WebScriptException("error.contract_actionlist_responsible_is_not_set");
        }

        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Started workflow " + wfPath);
        }

        return wfPath.getId();
    }

    /**
     * Starts the civil contract review workflow. It needs at least one contractor reviewer
     * association and a revision number, and it also copies the contract and appendix values.
     */
    private String startCivilContractWorkflow(NodeRef nodeRef) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Starting workflow: " + civilContractReviewWorkflowDefinitionName);
        }

        checkWorkflowAlreadyStarted(nodeRef);

        // Set before the reviewer and revision checks; a thrown error leaves this status on the
        // item with no workflow ID.
        nodeService.setProperty(nodeRef, LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, LyseModel.CivilCdlReviewStatus.COMPANY_REVIEW.getValue());

        WorkflowDefinition wfDefinition = findWorkflowDefinition(civilContractReviewWorkflowDefinitionName);

        List<AssociationRef> contractorReviewers = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_CIVIL_CONTRACT_CONTRACTOR_REVIEW_RESPONSIBLE);
        // Civil contracts need at least one contractor review responsible association. Unlike the
        // other checks, this one throws AlfrescoRuntimeException rather than WebScriptException.
        if (contractorReviewers.isEmpty()) {
            throw new AlfrescoRuntimeException("error.missingContractorReviewer");
        }
        
        String siteShortName = siteService.getSiteShortName(nodeRef);

        Map<QName, Serializable> workflowProps = new HashMap<>();

        Map<QName, Serializable> cdlItemProperties = nodeService.getProperties(nodeRef);

        // The last associated document wins
        List<AssociationRef> cdlDocAssocs = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_CIVIL_CDL_DOCUMENT);
        NodeRef cdlDocumentNodeRef = null;
        for (AssociationRef cdlDocAssoc : cdlDocAssocs) {
            cdlDocumentNodeRef = cdlDocAssoc.getTargetRef();
        }

        String revision = (String) cdlItemProperties.get(LyseModel.PROP_CDL_REV_NUMBER);
        if (StringUtils.isBlank(revision)) {
            throw new WebScriptException("error.upload_new_revision_first");
        }

        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);
        workflowProps.put(LyseModel.PROP_CIVIL_TITLE1, cdlItemProperties.get(LyseModel.PROP_CIVIL_TITLE1));
        workflowProps.put(LyseModel.PROP_CIVIL_CDL_AREA_SYSTEM, cdlItemProperties.get(LyseModel.PROP_CIVIL_CDL_AREA_SYSTEM));
        workflowProps.put(LyseModel.PROP_CIVIL_TITLE4, cdlItemProperties.get(LyseModel.PROP_CIVIL_TITLE4));
        workflowProps.put(LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, cdlItemProperties.get(LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS));
        workflowProps.put(LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_TYPE, cdlItemProperties.get(LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_TYPE));
        workflowProps.put(LyseModel.PROP_CIVIL_CDL_APPROVED_DATE, cdlItemProperties.get(LyseModel.PROP_CIVIL_CDL_APPROVED_DATE));
        workflowProps.put(LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_NUMBER, cdlItemProperties.get(LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_NUMBER));
        // The civil flow reads and passes the shared PROP_CDL_REV_NUMBER and PROP_CDL_REV_DATE,
        // not civil-specific revision properties.
        workflowProps.put(LyseModel.PROP_CDL_REV_NUMBER, cdlItemProperties.get(LyseModel.PROP_CDL_REV_NUMBER));
        workflowProps.put(LyseModel.PROP_CDL_REV_DATE, cdlItemProperties.get(LyseModel.PROP_CDL_REV_DATE));

        workflowProps.put(LyseModel.PROP_CIVIL_CDL_CONTRACT, cdlItemProperties.get(LyseModel.PROP_CIVIL_CDL_CONTRACT));
        workflowProps.put(LyseModel.PROP_APPENDIX, cdlItemProperties.get(LyseModel.PROP_APPENDIX));

        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        if (cdlDocumentNodeRef != null) {
            workflowProps.put(LyseModel.ASSOC_CIVIL_CDL_DOCUMENT, cdlDocumentNodeRef);
        }

        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));

        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Started workflow " + wfPath);
        }

        return wfPath.getId();
    }

    /**
     * Starts the IRL workflow with the first definer and supplier names, the attachment list and a
     * new workflow package.
     */
    private String startIrlWorkflow(NodeRef nodeRef) {

        checkWorkflowAlreadyStarted(nodeRef);

        // IRL items start in discussion with the supplier, not company review, and no revision,
        // due date or reviewer is checked before starting.
        nodeService.setProperty(nodeRef, LyseModel.PROP_IRL_REVIEW_STATUS, LyseModel.IrlReviewStatus.DISCUSSION_SUPPLIER.getValue());
        WorkflowDefinition wfDefinition = findWorkflowDefinition(irlWorkflowDefinitionName);

        Map<QName, Serializable> workflowProps = new HashMap<>();

        String siteShortName = siteService.getSiteShortName(nodeRef);
        workflowProps.put(LyseWorkflowModel.SITE, siteShortName);

        Map<QName, Serializable> datalistItemProperties = nodeService.getProperties(nodeRef);

        workflowProps.put(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM, nodeRef);
        workflowProps.put(WorkflowModel.PROP_WORKFLOW_DESCRIPTION, getWorkflowDescription(nodeRef));
        workflowProps.put(LyseModel.PROP_IRL_ACTIONS_MEETING_NOTES, datalistItemProperties.get(LyseModel.PROP_IRL_ACTIONS_MEETING_NOTES));
        workflowProps.put(LyseModel.PROP_IRL_DOCUMENTS_TO_BE_PROVIDED, datalistItemProperties.get(LyseModel.PROP_IRL_DOCUMENTS_TO_BE_PROVIDED));
        workflowProps.put(LyseModel.PROP_IRL_DUE_DATE, datalistItemProperties.get(LyseModel.PROP_IRL_DUE_DATE));
        workflowProps.put(LyseModel.PROP_IRL_INCLUDED_IN_MEETING, datalistItemProperties.get(LyseModel.PROP_IRL_INCLUDED_IN_MEETING));
        workflowProps.put(LyseModel.PROP_IRL_REQUIREMENT_SPECIFICATION, datalistItemProperties.get(LyseModel.PROP_IRL_REQUIREMENT_SPECIFICATION));
        workflowProps.put(LyseModel.PROP_IRL_AREA_SYSTEM, datalistItemProperties.get(LyseModel.PROP_IRL_AREA_SYSTEM));

        // Only the first definer and supplier are used
        List<AssociationRef> definerAssocs = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_IRL_REQUIREMENT_DEFINER);
        // Only the first requirement definer is used: the loop breaks after one put, so with no
        // associations the property is never set, and with several the rest are ignored.
        for (AssociationRef definerAssoc : definerAssocs){
            workflowProps.put(LyseWorkflowModel.PROP_IRL_REQUIREMENT_DEFINER, nodeService.getProperty(definerAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            break;
        }

        List<AssociationRef> supplierAssocs = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_IRL_SUPPLIER);

        // As with the definer, only the first supplier's display name goes into the workflow
        // properties; an item with no supplier starts the workflow without this property.
        for (AssociationRef supplierAssoc : supplierAssocs){
            workflowProps.put(LyseWorkflowModel.PROP_IRL_SUPPLIER, nodeService.getProperty(supplierAssoc.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
            break;
        }

        // Attachment targets are passed as an ArrayList, which is Serializable, so the list can be
        // stored as a workflow property value.
        ArrayList<NodeRef> nodeList = getAssociatedNodes(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
        workflowProps.put(LyseDatalistModel.ASSOC_ATTACHMENTS, nodeList);

        // A fresh package node is created for each IRL start and passed as the workflow package;
        // the other three start methods pass none to startWorkflow.
        NodeRef workflowPackage = workflowService.createPackage(null);
        workflowProps.put(WorkflowModel.ASSOC_PACKAGE, workflowPackage);

        WorkflowPath wfPath = startWorkflow(wfDefinition.getId(), workflowProps);
        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID, wfPath.getId());

        return wfPath.getId();
    }
}
