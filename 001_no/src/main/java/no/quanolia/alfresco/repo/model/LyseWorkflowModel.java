/*
 * Defines the names the Alfresco workflow code works with: one namespace URI, QName constants for
 * task types, properties, associations, aspects and a constraint, and enums that pair each task
 * outcome constant with the exact string it stands for. Every QName is built once, when the class
 * loads, by QName.createQName from NS_URI plus a local name, so two constants with the same local
 * name compare equal. Where an enum declares forValue, that method reads a private static map that
 * the enum's own static block fills from getValue. getValue turns a constant into its string, and
 * forValue turns a string back, returning null for anything not listed. Everything is static and
 * immutable after class initialization, so no call order matters beyond class loading.
 */
package no.quanolia.alfresco.repo.model;

import java.util.HashMap;
import java.util.Map;

import org.alfresco.service.namespace.QName;

/**
 * Acts only as a holder of static members, so callers read constants as LyseWorkflowModel.NAME or
 * import the nested enums directly; no lookup in this class needs an instance of it.
 */
public class LyseWorkflowModel {
    /**
     * Namespace shared by every QName in this class. QName equality compares the namespace URI and
     * the local name, so editing this string gives every constant below a new identity at once.
     */
    public static final String NS_URI = "http://ns.quanolia.no/model/workflow/1.0";
    /**
     * Short prefix that goes with NS_URI in prefixed text form. The QName constants are created
     * from the URI and the local name only, so this prefix plays no part in their equality or
     * hashing.
     */
    public static final String NS_PREFIX = "lysewf";

    /**
     * QName.createQName(namespace, localName) pairs NS_URI with the exact, case-sensitive local
     * name, and the same pair always yields an equal QName, so constants built this way can be
     * compared with equals or used as map keys.
     */
    public static final QName SITE = QName.createQName(NS_URI, "site");
    
    /**
     * Task type names. This local name is also used by TYPE_ENG_INTERFACE_DISCUSSION_TASK further
     * down, so the two constants hold equal QNames and match each other in equals and in
     * hash-based lookups.
     */
    public static final QName TASK_ENG_INTERFACE_DISCUSSION_USER_TASK = QName.createQName(NS_URI, "engInterfaceDiscussionUserTask");
    public static final QName TASK_ENG_CONFIRM_IFC_USER_TASK = QName.createQName(NS_URI, "engConfirmIFCUserTask");
    public static final QName TASK_ENG_CONFIRM_OUTCOME_USER_TASK = QName.createQName(NS_URI, "engConfirmOutcomeUserTask");
    public static final QName TASK_ENG_CONFIRM_REDLINED_DRAWING_USER_TASK = QName.createQName(NS_URI, "engConfirmRedlinedDrawingUserTask");
    /**
     * The local name here carries the civilCdl prefix, whatever the constant is called. It is
     * identical to the one in TYPE_CIVIL_CDL_INTERFACE_DISCUSSION_TASK below, so those two
     * constants compare equal.
     */
    public static final QName TASK_CIVIL_INTERFACE_DISCUSSION_USER_TASK = QName.createQName(NS_URI, "civilCdlInterfaceDiscussionUserTask");
    /**
     * Same local name as TYPE_CDL_INTERFACE_DISCUSSION_TASK further down, so either constant
     * identifies the same task type.
     */
    public static final QName TASK_CDL_INTERFACE_DISCUSSION_USER_TASK = QName.createQName(NS_URI, "cdlInterfaceDiscussionUserTask");
    /**
     * Same local name as TYPE_COMPANY_DOCUMENT_INTERFACE_DISCUSSION_TASK further down, so the two
     * QNames are equal.
     */
    public static final QName TASK_COMPANYS_DOCUMENT_INTERFACE_DISCUSSION_USER_TASK = QName.createQName(NS_URI, "companysDocumentInterfaceDiscussionUserTask");
    /**
     * PROP_GENERIC_ACTION_FOR_CLOSING_TASK_OUTCOME uses this local name plus the suffix Outcome.
     * The two stay distinct QNames even though one string is a prefix of the other, because
     * equality compares whole local names.
     */
    public static final QName TASK_GENERIC_ACTION_FOR_CLOSING = QName.createQName(NS_URI, "genericActionForClosingUserTask");
    
    /**
     * Assignment-related property names. candidateUsers, candidateGroups and candidateGroup are
     * three separate local names, so the plural and the singular group properties are different
     * QNames and never share a value.
     */
    public static final QName PROP_LYSE_ASSIGNEE = QName.createQName(NS_URI, "assignee");
    public static final QName PROP_LYSE_CANDIDATE_USERS = QName.createQName(NS_URI, "candidateUsers");
    public static final QName PROP_LYSE_CANDIDATE_GROUPS = QName.createQName(NS_URI, "candidateGroups");
    public static final QName PROP_LYSE_CANDIDATE_GROUP = QName.createQName(NS_URI, "candidateGroup");
    public static final QName PROP_LYSE_ORIGINATOR_GROUPS = QName.createQName(NS_URI, "originatorGroups");
    /**
     * The ASSOC_ prefix is only a naming habit. The QName is built exactly like the PROP_ ones,
     * and nothing in the QName itself records whether it names a property or an association.
     */
    public static final QName ASSOC_LYSE_INTERFACE_ASSIGNEES = QName.createQName(NS_URI, "interfaceAssignees");
    /**
     * The definer group and the supplier group on the next line have distinct local names,
     * definerCandidateGroup and supplierCandidateGroup.
     */
    public static final QName PROP_LYSE_IRL_DEFINER_CANDIDATE_GROUP = QName.createQName(NS_URI, "definerCandidateGroup");
    /**
     * The local name supplierCandidateGroup is also used by
     * PROP_LYSE_EPB_SUPPLIER_CANDIDATE_GROUP, so the IRL and EPB supplier-group constants are
     * equal QNames and address one and the same property.
     */
    public static final QName PROP_LYSE_IRL_SUPPLIER_CANDIDATE_GROUP = QName.createQName(NS_URI, "supplierCandidateGroup");

    /**
     * Receiver and supplier groups are told apart only by their local names,
     * interfaceReceiverCandidateGroup and interfaceSupplierCandidateGroup. Neither collides with
     * the IRL or EPB supplier name above.
     */
    public static final QName PROP_LYSE_IAS_INTERFACE_RECEIVER_CANDIDATE_GROUP = QName.createQName(NS_URI, "interfaceReceiverCandidateGroup");
    public static final QName PROP_LYSE_IAS_INTERFACE_SUPPLIER_CANDIDATE_GROUP = QName.createQName(NS_URI, "interfaceSupplierCandidateGroup");

    /**
     * The contract and installation-responsible groups have local names of their own; only the
     * supplier group in this block shares its name with the IRL constant above.
     */
    public static final QName PROP_LYSE_EPB_CONTRACT_CANDIDATE_GROUP = QName.createQName(NS_URI, "contractCandidateGroup");
    public static final QName PROP_LYSE_EPB_SUPPLIER_CANDIDATE_GROUP = QName.createQName(NS_URI, "supplierCandidateGroup");
    public static final QName PROP_LYSE_EPB_INSTALLATION_RESPONSIBLE_CANDIDATE_GROUP = QName.createQName(NS_URI, "installationResponsibleCandidateGroup");

    /**
     * Three group QNames that differ only in local name. contractorGroup and
     * contractorConstructionManagementGroup are separate strings, so the two are never equal
     * despite the common word.
     */
    public static final QName ENGINEERING_GROUP = QName.createQName(NS_URI, "engineeringGroup");                   
    public static final QName CONTRACTOR_CONSTRUCTION_MANAGEMENT_GROUP = QName.createQName(NS_URI, "contractorConstructionManagementGroup");   
    public static final QName CONTRACTOR_GROUP = QName.createQName(NS_URI, "contractorGroup");
    
    public static final QName ASSOC_RELATED_DATALIST_ITEM = QName.createQName(NS_URI, "relatedDatalistItem");
    
    /**
     * Property name in the workflow namespace. A property with the same local name in another
     * namespace would be a different QName, because the URI takes part in equality.
     */
    public static final QName PROP_TASK_LAST_MODIFIED = QName.createQName(NS_URI, "taskLastModified");
    
    /**
     * Issue properties share the issue prefix in their local names. Title, purpose, description,
     * area, due date, action and conclusion each map to a separate QName, seven in all.
     */
    public static final QName PROP_ISSUE_TITLE = QName.createQName(NS_URI, "issueTitle");
    public static final QName PROP_ISSUE_PURPOSE = QName.createQName(NS_URI, "issuePurpose");
    public static final QName PROP_ISSUE_DESCRIPTION = QName.createQName(NS_URI, "issueDescription");
    public static final QName PROP_ISSUE_AREA = QName.createQName(NS_URI, "issueArea");
    public static final QName PROP_ISSUE_DUE_DATE = QName.createQName(NS_URI, "issueDueDate");
    public static final QName PROP_ISSUE_ACTION = QName.createQName(NS_URI, "issueAction");
    public static final QName PROP_ISSUE_CONCLUSION = QName.createQName(NS_URI, "issueConclusion");

    public static final QName PROP_RESPONSIBLE_CLAIMED = QName.createQName(NS_URI, "responsibleClaimed");

    
    /**
     * Action outcome and responsibility properties. Their local names do not follow one pattern
     * (closeActionOutcome against prepareForActionUserTaskOutcome), so code that refers to them
     * must use these constants or copy each string exactly.
     */
    public static final QName PROP_ACTION_CLOSE_ACTION_OUTCOME = QName.createQName(NS_URI, "closeActionOutcome");
    public static final QName PROP_ACTION_PREPARE_FOR_ACTION_TASK_OUTCOME = QName.createQName(NS_URI, "prepareForActionUserTaskOutcome");
    public static final QName PROP_ACTION_ORIGINATOR_APPROVAL_TASK_OUTCOME = QName.createQName(NS_URI, "issueActionOriginatorApprovalTaskOutcome");
    public static final QName PROP_ACTION_RESPONSIBLE_USER = QName.createQName(NS_URI, "actionResponsibleUser");
    public static final QName PROP_ACTION_RESPONSIBLE_GROUP = QName.createQName(NS_URI, "actionResponsibleGroup");

    /**
     * Two outcome property names, one for the for-action task and one for the for-closing task,
     * told apart only by their local names.
     */
    public static final QName PROP_EPC_FOR_ACTION_TASK_OUTCOME = QName.createQName(NS_URI, "epcForActionUserTaskOutcome");
    public static final QName PROP_EPC_FOR_CLOSING_TASK_OUTCOME = QName.createQName(NS_URI, "epcForClosingUserTaskOutcome");

    
    /**
     * Report properties sharing the ncr prefix. ncrConfirmTaskOutcome and ncrApprovalTaskOutcome
     * are the two outcome property names; the rest hold the report's own fields.
     */
    public static final QName PROP_NCR_RESPONSE = QName.createQName(NS_URI, "ncrResponse");
    public static final QName PROP_NCR_HEADING = QName.createQName(NS_URI, "ncrHeading");
    public static final QName PROP_NCR_DATE = QName.createQName(NS_URI, "ncrDate");
    public static final QName PROP_NCR_REVIEW_STATUS = QName.createQName(NS_URI, "ncrReviewStatus");
    public static final QName PROP_NCR_DESCRIPTION = QName.createQName(NS_URI, "ncrDescription");
    public static final QName PROP_NCR_REASON = QName.createQName(NS_URI, "ncrReason");
    public static final QName PROP_NCR_CONSEQUENCES = QName.createQName(NS_URI, "ncrConsequences");
    public static final QName PROP_NCR_COMPANY_RESPONSE = QName.createQName(NS_URI, "ncrCompanyResponse");
    public static final QName PROP_NCR_CONFIRM_USERTASK_OUTCOME = QName.createQName(NS_URI, "ncrConfirmTaskOutcome");
    public static final QName PROP_NCR_APPROVAL_USERTASK_OUTCOME = QName.createQName(NS_URI, "ncrApprovalTaskOutcome");
    
    /**
     * QName of an aspect rather than a property. reminderDate and noOfReminders follow as separate
     * property names in the same namespace.
     */
    public static final QName ASPECT_TASK_REMINDER = QName.createQName(NS_URI, "taskReminderAspect");
    public static final QName PROP_REMINDER_DATE = QName.createQName(NS_URI, "reminderDate");
    public static final QName PROP_NO_OF_REMINDERS = QName.createQName(NS_URI, "noOfReminders");
    
    /**
     * Correspondence properties. The civil set below repeats each of these with a civil prefix on
     * the local name, so the two sets never collide.
     */
    public static final QName PROP_CORRESPONDENCE_TITLE = QName.createQName(NS_URI, "correspondenceTitle");
    public static final QName PROP_CORRESPONDENCE_FROM = QName.createQName(NS_URI, "correspondenceFrom");
    public static final QName PROP_CORRESPONDENCE_PURPOSE = QName.createQName(NS_URI, "correspondencePurpose");
    public static final QName PROP_CORRESPONDENCE_DATE = QName.createQName(NS_URI, "correspondenceDate");
    public static final QName PROP_CORRESPONDENCE_DUE_DATE = QName.createQName(NS_URI, "correspondenceDueDate");
    public static final QName PROP_CORRESPONDENCE_OUTCOME = QName.createQName(NS_URI, "correspondenceTaskOutcome");
    public static final QName PROP_CORRESPONDENCE_ITEM = QName.createQName(NS_URI, "correspondenceItem");

    public static final QName PROP_CIVIL_CORRESPONDENCE_TITLE = QName.createQName(NS_URI, "civilCorrespondenceTitle");
    public static final QName PROP_CIVIL_CORRESPONDENCE_FROM = QName.createQName(NS_URI, "civilCorrespondenceFrom");
    public static final QName PROP_CIVIL_CORRESPONDENCE_PURPOSE = QName.createQName(NS_URI, "civilCorrespondencePurpose");
    public static final QName PROP_CIVIL_CORRESPONDENCE_DATE = QName.createQName(NS_URI, "civilCorrespondenceDate");
    public static final QName PROP_CIVIL_CORRESPONDENCE_DUE_DATE = QName.createQName(NS_URI, "civilCorrespondenceDueDate");
    public static final QName PROP_CIVIL_CORRESPONDENCE_OUTCOME = QName.createQName(NS_URI, "civilCorrespondenceTaskOutcome");
    public static final QName PROP_CIVIL_CORRESPONDENCE_ITEM = QName.createQName(NS_URI, "civilCorrespondenceItem");
    
    public static final QName PROP_RISK_MARK_AS_CLOSED_TASK_OUTCOME = QName.createQName(NS_URI, "riskAssessmentMarkAsClosedTaskOutcome");
    
    /**
     * CDL review properties: a review assignee, review and decision outcome names, and a response
     * property.
     */
    public static final QName PROP_CDL_COMPANY_REVIEW_USERTASK_ASSIGNEE = QName.createQName(NS_URI, "cdlCompanyReviewTaskAssignee");
    public static final QName PROP_CDL_COMPANY_REVIEW_USERTASK_OUTCOME = QName.createQName(NS_URI, "cdlCompanyReviewUserTaskOutcome");
    public static final QName PROP_CDL_CONTRACTOR_DECISION_USERTASK_OUTCOME = QName.createQName(NS_URI, "cdlContractorDecisionUserTaskOutcome");
    public static final QName PROP_CDL_COMPANY_RESPONSE = QName.createQName(NS_URI, "cdlCompanyResponse");
    /**
     * A task name: its local name ends in UserTask, not Outcome, unlike the PROP_..._OUTCOME
     * constants beside it.
     */
    public static final QName TASK_CDL_CONFIRM_OUTCOME = QName.createQName(NS_URI, "cdlConfirmOutcomeUserTask");
    
    /**
     * Contract review group. The local names of the response property and the discussion task say
     * Contractor where the constant names say Company; equality uses the local name string, never
     * the Java identifier.
     */
    public static final QName PROP_CONTRACT_CONTRACTOR_REVIEW_USERTASK_ASSIGNEE = QName.createQName(NS_URI, "contractContractorReviewTaskAssignee");
    public static final QName PROP_CONTRACT_CONTRACTOR_REVIEW_USERTASK_OUTCOME = QName.createQName(NS_URI, "contractContractorReviewUserTaskOutcome");
    public static final QName PROP_CONTRACT_COMPANY_DECISION_USERTASK_OUTCOME = QName.createQName(NS_URI, "contractCompanyDecisionUserTaskOutcome");
    public static final QName PROP_CONTRACT_COMPANY_RESPONSE = QName.createQName(NS_URI, "contractContractorResponse");
    public static final QName TYPE_CONTRACT_COMPANY_DISCUSSION_TASK = QName.createQName(NS_URI, "contractContractorDiscussionUserTask");
    public static final QName TASK_CONTRACT_CONFIRM_OUTCOME = QName.createQName(NS_URI, "contractConfirmOutcomeUserTask");
    
    /**
     * CDL revision and comment properties: new revision number, new revision date, and separate
     * rejection and approval comments.
     */
    public static final QName PROP_CDL_NEW_REV_NUMBER = QName.createQName(NS_URI, "cdlNewRevisionNumber");
    public static final QName PROP_CDL_NEW_REV_DATE = QName.createQName(NS_URI, "cdlNewRevisionDate");
    public static final QName PROP_CDL_REJECTION_COMMENT = QName.createQName(NS_URI, "cdlRejectionComment");
    public static final QName PROP_CDL_APPROVAL_COMMENT = QName.createQName(NS_URI, "cdlApprovalComment");
    
    /**
     * Company discussion task type for CDL, with a local name distinct from the interface
     * discussion task on the next line.
     */
    public static final QName TYPE_CDL_COMPANY_DISCUSSION_TASK = QName.createQName(NS_URI, "cdlCompanyDiscussionUserTask");
    public static final QName TYPE_CDL_INTERFACE_DISCUSSION_TASK = QName.createQName(NS_URI, "cdlInterfaceDiscussionUserTask");

    public static final QName PROP_CIVIL_CONTRACT_CONTRACTOR_REVIEW_USERTASK_ASSIGNEE = QName.createQName(NS_URI, "civilContractContractorReviewTaskAssignee");
    public static final QName PROP_CIVIL_CONTRACT_CONTRACTOR_REVIEW_USERTASK_OUTCOME = QName.createQName(NS_URI, "civilContractContractorReviewUserTaskOutcome");
    public static final QName PROP_CIVIL_CONTRACT_COMPANY_DECISION_USERTASK_OUTCOME = QName.createQName(NS_URI, "civilContractCompanyDecisionUserTaskOutcome");
    /**
     * As in the contract group above, the civil response and discussion task local names use
     * Contractor while the constant names say Company.
     */
    public static final QName PROP_CIVIL_CONTRACT_COMPANY_RESPONSE = QName.createQName(NS_URI, "civilContractContractorResponse");
    public static final QName TYPE_CIVIL_CONTRACT_COMPANY_DISCUSSION_TASK = QName.createQName(NS_URI, "civilContractContractorDiscussionUserTask");

    /**
     * Engineering review properties, following the CDL group with an eng prefix on each local
     * name.
     */
    public static final QName PROP_ENG_COMPANY_REVIEW_USERTASK_ASSIGNEE = QName.createQName(NS_URI, "engCompanyReviewTaskAssignee");
    public static final QName PROP_ENG_COMPANY_REVIEW_USERTASK_OUTCOME = QName.createQName(NS_URI, "engCompanyReviewUserTaskOutcome");
    public static final QName PROP_ENG_CONTRACTOR_DECISION_USERTASK_OUTCOME = QName.createQName(NS_URI, "engContractorDecisionUserTaskOutcome");
    public static final QName PROP_ENG_COMPANY_RESPONSE = QName.createQName(NS_URI, "engCompanyResponse");
    /**
     * engSendConfirmation and engSendRedlinedConfirmation are two separate property names; neither
     * equals the other.
     */
    public static final QName PROP_ENG_SEND_CONFIRMATION = QName.createQName(NS_URI, "engSendConfirmation");
    public static final QName PROP_ENG_SEND_REDLINED_CONFIRMATION = QName.createQName(NS_URI, "engSendRedlinedConfirmation");
    public static final QName PROP_ENG_NEW_REV_NUMBER = QName.createQName(NS_URI, "engNewRevisionNumber");
    public static final QName PROP_ENG_NEW_REV_DATE = QName.createQName(NS_URI, "engNewRevisionDate");
    public static final QName PROP_ENG_REJECTION_COMMENT = QName.createQName(NS_URI, "engRejectionComment");
    public static final QName PROP_ENG_APPROVAL_COMMENT = QName.createQName(NS_URI, "engApprovalComment");
    
    public static final QName TYPE_ENG_COMPANY_DISCUSSION_TASK = QName.createQName(NS_URI, "engCompanyDiscussionUserTask");
    public static final QName TYPE_ENG_INTERFACE_DISCUSSION_TASK = QName.createQName(NS_URI, "engInterfaceDiscussionUserTask");

    /**
     * Association names for milestone and invoice documents. The civil milestone association
     * further down uses its own local name, civilMilestoneDocuments.
     */
    public static final QName ASSOC_MILESTONE_DOCUMENTS = QName.createQName(NS_URI, "milestoneDocuments");
    public static final QName ASSOC_INVOICE_DOCUMENTS = QName.createQName(NS_URI, "invoiceDocuments");
    
    public static final QName PROP_SUBMIT_INVOICE_TASK_OUTCOME = QName.createQName(NS_URI, "submitInvoiceTaskOutcome");
    public static final QName PROP_DOCUMENT_MILESTONE_TASK_OUTCOME = QName.createQName(NS_URI, "documentMilestoneTaskOutcome");

    /**
     * Group representative names. companyGroupRep and companyTechnicalGroupRep are distinct local
     * names, so the two are never equal.
     */
    public static final QName COMPANY_GROUP_REP = QName.createQName(NS_URI, "companyGroupRep");
    public static final QName CONTRACTOR_GROUP_REP = QName.createQName(NS_URI, "contractorGroupRep");
    public static final QName PROJECT_CONTROLLER_GROUP = QName.createQName(NS_URI, "projectControllerGroup");
    public static final QName COMPANY_TECHNICAL_GROUP_REP = QName.createQName(NS_URI, "companyTechnicalGroupRep");

    public static final QName FIRST_USER_TASK = QName.createQName(NS_URI, "firstUserTask");
    
    /**
     * Attachment and reply associations, followed by two attachment names and three group-assignee
     * associations for contractor rep, company rep and project controller.
     */
    public static final QName ASSOC_ATTACHMENTS = QName.createQName(NS_URI, "attachments");
    public static final QName ASSOC_REPLIES = QName.createQName(NS_URI, "replies");
    public static final QName ASSOC_IFC_ATTACHMENT = QName.createQName(NS_URI, "ifcAttachment");
    public static final QName ASSOC_REDLINED_ATTACHMENT = QName.createQName(NS_URI, "redlinedAttachment");
    public static final QName ASSOC_GROUP_ASSIGNEE_CONTRACTOR_REP = QName.createQName(NS_URI, "groupAssigneeContractorRep");
    public static final QName ASSOC_GROUP_ASSIGNEE_COMPANY_REP = QName.createQName(NS_URI, "groupAssigneeCompanyRep");
    public static final QName ASSOC_GROUP_ASSIGNEE_PROJECT_CONTROLLER = QName.createQName(NS_URI, "groupAssigneeProjectController");

    /**
     * Signed and contrasigned document associations. Their local names carry the vor prefix while
     * the constant names do not.
     */
    public static final QName ASSOC_SIGNED_DOCUMENT = QName.createQName(NS_URI, "vorSignedDocument");
    public static final QName ASSOC_CONTRASIGNED_DOCUMENT = QName.createQName(NS_URI, "vorContrasignedDocument");

    /**
     * The local name is feedbackOriginatorGroups, which differs from the constant name; anything
     * matching by string must use feedbackOriginatorGroups.
     */
    public static final QName FEEDBACK_RESPONSIBLE_GROUP = QName.createQName(NS_URI, "feedbackOriginatorGroups");
    /**
     * groupUnosysAdministrator differs from SiteUnosysAdministrator, used by
     * ASSOC_GROUP_UNOSYS_ADMINISTRATOR further down, so these two QNames are not equal.
     */
    public static final QName FEEDBACK_GROUP_ADMINISTRATOR = QName.createQName(NS_URI, "groupUnosysAdministrator");

    /**
     * Variation order outcome property names: approval, contrasign, two approve-contrasigned
     * variants, entry and sign, each with its own local name.
     */
    public static final QName PROP_VOR_APPROVAL_TASK_OUTCOME = QName.createQName(NS_URI, "vorApprovalTaskOutcome");
    public static final QName PROP_CONTRASIGN_VO_TASK_OUTCOME = QName.createQName(NS_URI, "vorContrasignVariationOrderTaskOutcome");
    public static final QName PROP_APPROVE_CONTRASIGNED_VO_TASK_OUTCOME = QName.createQName(NS_URI, "vorApproveContrasignedVariationOrderTaskOutcome");
    public static final QName PROP_APPROVE_CONTRASIGNED_DVO_TASK_OUTCOME = QName.createQName(NS_URI, "vorApproveContrasignedDisputedVariationOrderTaskOutcome");
    public static final QName PROP_VOR_ENTRY_TASK_OUTCOME = QName.createQName(NS_URI, "vorEntryTaskOutcome");
    public static final QName PROP_VOR_SIGN_VO_TASK_OUTCOME = QName.createQName(NS_URI, "vorSignVariationOrderTaskOutcome");

    /**
     * Civil counterparts of the variation order names, each local name prefixed with civil.
     * civilVoReportQuantitiesOrderTaskOutcome has no non-civil twin in this class.
     */
    public static final QName ASSOC_CIVIL_SIGNED_DOCUMENT = QName.createQName(NS_URI, "civilVorSignedDocument");
    public static final QName ASSOC_CIVIL_CONTRASIGNED_DOCUMENT = QName.createQName(NS_URI, "civilVorContrasignedDocument");

    public static final QName PROP_CIVIL_VOR_APPROVAL_TASK_OUTCOME = QName.createQName(NS_URI, "civilVorApprovalTaskOutcome");
    public static final QName PROP_CIVIL_CONTRASIGN_VO_TASK_OUTCOME = QName.createQName(NS_URI, "civilVorContrasignVariationOrderTaskOutcome");
    public static final QName PROP_CIVIL_REPORT_QUANTITIES_VO_TASK_OUTCOME = QName.createQName(NS_URI, "civilVoReportQuantitiesOrderTaskOutcome");
    public static final QName PROP_CIVIL_APPROVE_CONTRASIGNED_VO_TASK_OUTCOME = QName.createQName(NS_URI, "civilVorApproveContrasignedVariationOrderTaskOutcome");
    public static final QName PROP_CIVIL_APPROVE_CONTRASIGNED_DVO_TASK_OUTCOME = QName.createQName(NS_URI, "civilVorApproveContrasignedDisputedVariationOrderTaskOutcome");
    public static final QName PROP_CIVIL_VOR_ENTRY_TASK_OUTCOME = QName.createQName(NS_URI, "civilVorEntryTaskOutcome");
    public static final QName PROP_CIVIL_VOR_SIGN_VO_TASK_OUTCOME = QName.createQName(NS_URI, "civilVorSignVariationOrderTaskOutcome");
    
    /**
     * Share properties. shareRestriction names the property and shareRestrictionConstraint the
     * constraint, two different QNames; string values prefixed shareRestriction. and
     * shareCommentType. are kept in the nested classes near the end.
     */
    public static final QName PROP_SHARE_CREATOR = QName.createQName(NS_URI, "shareCreator");
    public static final QName PROP_SHARE_RESTRICTION = QName.createQName(NS_URI, "shareRestriction");
    public static final QName CONSTRAINT_SHARE_RESTRICTION = QName.createQName(NS_URI, "shareRestrictionConstraint");
    public static final QName PROP_SHARE_DESCRIPTION = QName.createQName(NS_URI, "shareDescription");
    public static final QName PROP_SHARE_COMMENT_TYPE = QName.createQName(NS_URI, "shareCommentType");
    public static final QName PROP_SHARE_COMMENT = QName.createQName(NS_URI, "shareComment");
    public static final QName PROP_SHARE_COMMENT_REPLY = QName.createQName(NS_URI, "shareCommentReply");

    /**
     * EPB properties: three party properties followed by five outcome property names.
     */
    public static final QName PROP_EPB_CONTRACT = QName.createQName(NS_URI, "epbContract");
    public static final QName PROP_EPB_SUPPLIER = QName.createQName(NS_URI, "epbSupplier");
    public static final QName PROP_EPB_INSTALLATION_RESPONSIBLE = QName.createQName(NS_URI, "epbInstallationResponsible");
    public static final QName PROP_EPB_TO_DISCUSSION_CONTRACTOR_CIVIL_TASK_OUTCOME = QName.createQName(NS_URI, "epbToDiscussionContractorCivilUserTaskOutcome");
    public static final QName PROP_EPB_TO_DISCUSSION_SUPPLIER_TASK_OUTCOME = QName.createQName(NS_URI, "epbToDiscussionSupplierUserTaskOutcome");
    public static final QName PROP_EPB_READY_FOR_INSTALLATION_TASK_OUTCOME = QName.createQName(NS_URI, "epbReadyForInstallationUserTaskOutcome");
    public static final QName PROP_EPB_INSTALLATION_COMPLETED_TASK_OUTCOME = QName.createQName(NS_URI, "epbInstallationCompletedUserTaskOutcome");
    public static final QName PROP_EPB_READY_FOR_EMBEDDING_TASK_OUTCOME = QName.createQName(NS_URI, "epbReadyForEmbeddingUserTaskOutcome");
    
    /**
     * IAS properties: interface receiver and supplier, then five outcome property names.
     */
    public static final QName PROP_IAS_INTERFACE_RECEIVER = QName.createQName(NS_URI, "iasInterfaceReceiver");
    public static final QName PROP_IAS_INTERFACE_SUPPLIER = QName.createQName(NS_URI, "iasInterfaceSupplier");
    public static final QName PROP_IAS_TO_DISCUSSION_INTERFACE_RECEIVER_TASK_OUTCOME = QName.createQName(NS_URI, "iasToDiscussionInterfaceReceiverUserTaskOutcome");
    public static final QName PROP_IAS_TO_DISCUSSION_INTERFACE_SUPPLIER_TASK_OUTCOME = QName.createQName(NS_URI, "iasToDiscussionInterfaceSupplierUserTaskOutcome");
    public static final QName PROP_IAS_INSTALLATION_REJECTED_USER_TASK_OUTCOME = QName.createQName(NS_URI, "iasInstallationRejectedUserTaskOutcome");
    public static final QName PROP_IAS_INTERFACE_READY_USER_TASK_OUTCOME = QName.createQName(NS_URI, "iasInterfaceReadyUserTaskOutcome");
    public static final QName PROP_IAS_INTERFACE_READY_FOR_APPROVAL_USER_TASK_OUTCOME = QName.createQName(NS_URI, "iasInterfaceReadyForApprovalUserTaskOutcome");


    /**
     * QA list responsible property and its two outcome property names.
     */
    public static final QName PROP_QALIST_RESPONSIBLE = QName.createQName(NS_URI, "qaResponsible");
    public static final QName PROP_QALIST_FOR_ACTION_TASK_OUTCOME = QName.createQName(NS_URI, "qaListForActionUserTaskOutcome");
    public static final QName PROP_QALIST_FOR_VERIFICATION_TASK_OUTCOME = QName.createQName(NS_URI, "qaListForVerificationUserTaskOutcome");

    /**
     * Issue punch list outcome names. The local names begin with lowercase issuepunchlist and must
     * be matched exactly, because QName comparison is case-sensitive.
     */
    public static final QName PROP_ISSUEPUNCHLIST_FOR_ACTION_TASK_OUTCOME = QName.createQName(NS_URI, "issuepunchlistForActionUserTaskOutcome");
    public static final QName PROP_ISSUEPUNCHLIST_FOR_VERIFICATION_TASK_OUTCOME = QName.createQName(NS_URI, "issuepunchlistForVerificationUserTaskOutcome");
    public static final QName PROP_ISSUEPUNCHLIST_FOR_RETIFICATION_TASK_OUTCOME = QName.createQName(NS_URI, "issuepunchlistForRetificationUserTaskOutcome");
    public static final QName ASSOC_GROUP_UNOSYS_ADMINISTRATOR = QName.createQName(NS_URI, "SiteUnosysAdministrator");
    public static final QName PROP_UNOSYS_FEEDBACK_TASK_OUTCOME = QName.createQName(NS_URI, "feedbackUnosysUserTaskOutcome");
    public static final QName PROP_UNOSYS_FEEDBACK_FOR_APPROVAL_TASK_OUTCOME = QName.createQName(NS_URI, "unosysFeedbackForApprovalUserTaskOutcome");

    public static final QName PROP_PUNCHLIST_FOR_ACTION_TASK_OUTCOME = QName.createQName(NS_URI, "punchlistForActionUserTaskOutcome");
    public static final QName PROP_PUNCHLIST_FOR_VERIFICATION_TASK_OUTCOME = QName.createQName(NS_URI, "punchlistForVerificationUserTaskOutcome");
    public static final QName PROP_PUNCHLIST_FOR_RETIFICATION_TASK_OUTCOME = QName.createQName(NS_URI, "punchlistForRetificationUserTaskOutcome");
    /**
     * punchMCPackage; the civil one below is civilPunchMCPackage with an uppercase P, while the
     * civil punch list outcome names use lowercase civilpunchlist.
     */
    public static final QName PROP_PUNCHLIST_MC_PACKAGE = QName.createQName(NS_URI, "punchMCPackage");

    public static final QName PROP_CIVIL_PUNCHLIST_FOR_ACTION_TASK_OUTCOME = QName.createQName(NS_URI, "civilpunchlistForActionUserTaskOutcome");
    public static final QName PROP_CIVIL_PUNCHLIST_FOR_VERIFICATION_TASK_OUTCOME = QName.createQName(NS_URI, "civilpunchlistForVerificationUserTaskOutcome");
    public static final QName PROP_CIVIL_PUNCHLIST_FOR_RETIFICATION_TASK_OUTCOME = QName.createQName(NS_URI, "civilpunchlistForRetificationUserTaskOutcome");
    public static final QName PROP_CIVIL_PUNCHLIST_MC_PACKAGE = QName.createQName(NS_URI, "civilPunchMCPackage");
    
    /**
     * RUI party properties: contractor, observed-by and principal enterprise.
     */
    public static final QName PROP_RUI_CONTRACTOR = QName.createQName(NS_URI, "ruiContractor");
    public static final QName PROP_RUI_OBSERVED_BY = QName.createQName(NS_URI, "ruiObservedBy");
    public static final QName PROP_RUI_PRINCIPAL_ENTERPRISE = QName.createQName(NS_URI, "ruiPrincipalEnterprise");

    public static final QName PROP_RUI_FOR_ACTION_TASK_OUTCOME = QName.createQName(NS_URI, "ruiForActionUserTaskOutcome");
    public static final QName PROP_RUI_FOR_CLOSING_TASK_OUTCOME = QName.createQName(NS_URI, "ruiForClosingUserTaskOutcome");
    
    /**
     * The local names here are hseResponsibleUser and hseResponsibleGroup, the same as
     * PROP_HSE_RESPONSIBLE_USER and PROP_HSE_RESPONSIBLE_GROUP below, so the civil and HSE
     * constants form equal pairs and address the same two properties.
     */
    public static final QName PROP_CIVIL_RESPONSIBLE_USER = QName.createQName(NS_URI, "hseResponsibleUser");
    public static final QName PROP_CIVIL_RESPONSIBLE_GROUP = QName.createQName(NS_URI, "hseResponsibleGroup");

    public static final QName PROP_CIVIL_FOR_ACTION_TASK_OUTCOME = QName.createQName(NS_URI, "civilForActionUserTaskOutcome");
    public static final QName PROP_CIVIL_FOR_CLOSING_TASK_OUTCOME = QName.createQName(NS_URI, "civilForClosingUserTaskOutcome");

    
    public static final QName PROP_HSE_RESPONSIBLE_USER = QName.createQName(NS_URI, "hseResponsibleUser");
    public static final QName PROP_HSE_RESPONSIBLE_GROUP = QName.createQName(NS_URI, "hseResponsibleGroup");

    /**
     * The HSE outcome names have their own hse-prefixed local names, distinct from the civil
     * outcome names, unlike the responsible user and group above.
     */
    public static final QName PROP_HSE_FOR_ACTION_TASK_OUTCOME = QName.createQName(NS_URI, "hseForActionUserTaskOutcome");
    public static final QName PROP_HSE_FOR_CLOSING_TASK_OUTCOME = QName.createQName(NS_URI, "hseForClosingUserTaskOutcome");

    /**
     * Generic action outcome names for the for-action and for-closing tasks.
     */
    public static final QName PROP_GENERIC_ACTION_FOR_ACTION_TASK_OUTCOME = QName.createQName(NS_URI, "genericActionForActionUserTaskOutcome");
    public static final QName PROP_GENERIC_ACTION_FOR_CLOSING_TASK_OUTCOME = QName.createQName(NS_URI, "genericActionForClosingUserTaskOutcome");

    /**
     * MCC responsible user and group, with separate mcc-prefixed names, then the two MCC outcome
     * names.
     */
    public static final QName PROP_MCC_RESPONSIBLE_USER = QName.createQName(NS_URI, "mccResponsibleUser");
    public static final QName PROP_MCC_RESPONSIBLE_GROUP = QName.createQName(NS_URI, "mccResponsibleGroup");

    public static final QName PROP_MCC_FOR_ACTION_TASK_OUTCOME = QName.createQName(NS_URI, "mccForActionUserTaskOutcome");
    public static final QName PROP_MCC_FOR_CLOSING_TASK_OUTCOME = QName.createQName(NS_URI, "mccForClosingUserTaskOutcome");

    /**
     * Action-with-project has only a responsible user property here, plus its two outcome names.
     */
    public static final QName PROP_ACTION_WITH_PROJECT_RESPONSIBLE_USER = QName.createQName(NS_URI, "actionWithProjectResponsibleUser");
    public static final QName PROP_ACTION_WITH_PROJECT_FOR_ACTION_TASK_OUTCOME = QName.createQName(NS_URI, "actionWithProjectForActionUserTaskOutcome");
    public static final QName PROP_ACTION_WITH_PROJECT_FOR_CLOSING_TASK_OUTCOME = QName.createQName(NS_URI, "actionWithProjectForClosingUserTaskOutcome");

    /**
     * IRL properties: definer and supplier, then four outcome names for the supplier discussion,
     * definer discussion, closing and delivery tasks.
     */
    public static final QName PROP_IRL_REQUIREMENT_DEFINER = QName.createQName(NS_URI, "irlDefiner");
    public static final QName PROP_IRL_SUPPLIER = QName.createQName(NS_URI, "irlSupplier");
    public static final QName PROP_IRL_TO_DISCUSSION_SUPPLIER_TASK_OUTCOME = QName.createQName(NS_URI, "irlToDiscussionSupplierUserTaskOutcome");
    public static final QName PROP_IRL_TO_DISCUSSION_DEFINER_TASK_OUTCOME = QName.createQName(NS_URI, "irlToDiscussionDefinerUserTaskOutcome");
    public static final QName PROP_IRL_FOR_CLOSING_USER_TASK_OUTCOME = QName.createQName(NS_URI, "irlForClosingUserTaskOutcome");
    public static final QName PROP_IRL_DELIVERED_USER_TASK_OUTCOME = QName.createQName(NS_URI, "irlDeliveredUserTaskOutcome");
    
    /**
     * Interface action properties, each with the interfaceAction prefix.
     */
    public static final QName PROP_INTERFACE_ACTION_TITLE = QName.createQName(NS_URI, "interfaceActionTitle");
    public static final QName PROP_INTERFACE_ACTION_DESCRIPTION = QName.createQName(NS_URI, "interfaceActionDescription");
    public static final QName PROP_INTERFACE_ACTION_AREA = QName.createQName(NS_URI, "interfaceActionArea");
    public static final QName PROP_INTERFACE_ACTION_ACTION = QName.createQName(NS_URI, "interfaceActionAction");

    public static final QName PROP_INTERFACE_ACTION_DUE_DATE = QName.createQName(NS_URI, "interfaceActionDueDate");
    public static final QName PROP_INTERFACE_ACTION_CONCLUSION = QName.createQName(NS_URI, "interfaceActionConclusion");
    public static final QName PROP_INTERFACE_ACTION_ORIGINATOR_APPROVAL_TASK_OUTCOME = QName.createQName(NS_URI, "interfaceActionOriginatorApprovalTaskOutcome");
    /**
     * closeInterfaceActionOutcome and prepareForInterfaceActionUserTaskOutcome put the verb first,
     * unlike most outcome names here, so they cannot be derived from the constant names.
     */
    public static final QName PROP_INTERFACE_ACTION_CLOSE_USER_TASK_OUTCOME = QName.createQName(NS_URI, "closeInterfaceActionOutcome");
    public static final QName PROP_INTERFACE_ACTION_PREPARE_FOR_ACTION_USER_TASK_OUTCOME = QName.createQName(NS_URI, "prepareForInterfaceActionUserTaskOutcome");
    
    public static final QName ASSOC_INTERFACE_ACTION_FROM_CONTRACTOR = QName.createQName(NS_URI, "interfaceActionFromContractor");

    /**
     * Interface for-action and for-closing outcome names, separate from the interface action names
     * above.
     */
    public static final QName PROP_INTERFACE_FOR_ACTION_TASK_OUTCOME = QName.createQName(NS_URI, "interfaceForActionUserTaskOutcome");
    public static final QName PROP_INTERFACE_FOR_CLOSING_TASK_OUTCOME = QName.createQName(NS_URI, "interfaceForClosingUserTaskOutcome");
    
    /**
     * Accommodation order properties use the short acco prefix, except the planned and forecast
     * counts, whose local names start with accommodation.
     */
    public static final QName PROP_INTERFACE_ACCOMMODATION_STATUS = QName.createQName(NS_URI, "accoStatus");
    public static final QName PROP_INTERFACE_ACCOMMODATION_CONTRACT = QName.createQName(NS_URI, "accoContract");
    public static final QName PROP_INTERFACE_ACCOMMODATION_YEAR = QName.createQName(NS_URI, "accoYear");
    public static final QName PROP_INTERFACE_ACCOMMODATION_WEEK = QName.createQName(NS_URI, "accoWeek");
    public static final QName PROP_INTERFACE_ACCOMMODATION_MONDAY = QName.createQName(NS_URI, "accoMonday");
    public static final QName PROP_INTERFACE_ACCOMMODATION_TUESDAY = QName.createQName(NS_URI, "accoTuesday");
    public static final QName PROP_INTERFACE_ACCOMMODATION_WEDNESDAY = QName.createQName(NS_URI, "accoWednesday");
    public static final QName PROP_INTERFACE_ACCOMMODATION_THURSDAY = QName.createQName(NS_URI, "accoThursday");
    public static final QName PROP_INTERFACE_ACCOMMODATION_FRIDAY = QName.createQName(NS_URI, "accoFriday");
    public static final QName PROP_INTERFACE_ACCOMMODATION_SATURDAY = QName.createQName(NS_URI, "accoSaturday");
    public static final QName PROP_INTERFACE_ACCOMMODATION_SUNDAY = QName.createQName(NS_URI, "accoSunday");
    public static final QName PROP_INTERFACE_ACCOMMODATION_N_PLANED = QName.createQName(NS_URI, "accommodationNPlaned");
    public static final QName PROP_INTERFACE_ACCOMMODATION_N_FORECAST = QName.createQName(NS_URI, "accommodationNForecast");
    public static final QName PROP_INTERFACE_ACCOMMODATION_CREATED = QName.createQName(NS_URI, "accoCreated");
    public static final QName PROP_INTERFACE_ACCOMMODATION_CREATOR = QName.createQName(NS_URI, "accoCreator");
    
    /**
     * Two separate associations, one ending FromContractor and the other FromCompany.
     */
    public static final QName ASSOC_INTERFACE_ACCOMMODATION_FROM_CONTRACTOR = QName.createQName(NS_URI, "interfaceAccommodationFromContractor");
    public static final QName ASSOC_INTERFACE_ACCOMMODATION_FROM_COMPANY = QName.createQName(NS_URI, "interfaceAccommodationFromCompany");

    /**
     * Accommodation outcome names for the prepare, process and close order tasks.
     */
    public static final QName PROP_INTERFACE_ACCOMMODATION_PREPARE_ORDER_TASK_OUTCOME = QName.createQName(NS_URI, "prepareOrderAccommodationUserTaskOutcome");
    public static final QName PROP_INTERFACE_ACCOMMODATION_PROCESS_ORDER_TASK_OUTCOME = QName.createQName(NS_URI, "processOrderAccommodationUserTaskOutcome");
    public static final QName PROP_INTERFACE_ACCOMMODATION_CLOSE_ORDER_TASK_OUTCOME = QName.createQName(NS_URI, "closeOrderAccommodationUserTaskOutcome");
    
    
    /**
     * Aspect name taskStartTimed, with its property taskStartTime on the next line; the two local
     * names differ by one word.
     */
    public static final QName ASPECT_TASK_STARTTIMED = QName.createQName(NS_URI, "taskStartTimed");
    public static final QName PROP_TASK_STARTTIME = QName.createQName(NS_URI, "taskStartTime");
            
    public static final QName PROP_SJA_FOR_ACTION_TASK_OUTCOME = QName.createQName(NS_URI, "sjaForActionUserTaskOutcome");

    /**
     * RRM outcome names. The second closing outcome's local name puts the 2 before Outcome:
     * rrmForClosingUserTask2Outcome.
     */
    public static final QName PROP_RRM_SET_CURRENT_RISK_OUTCOME = QName.createQName(NS_URI, "rrmSetCurrentRiskUserTaskOutcome");
    public static final QName PROP_RRM_FOR_ACTION_OUTCOME = QName.createQName(NS_URI, "rrmForActionUserTaskOutcome");
    public static final QName PROP_RRM_FOR_CLOSING_OUTCOME = QName.createQName(NS_URI, "rrmForClosingUserTaskOutcome");
    public static final QName PROP_RRM_FOR_CLOSING_OUTCOME2 = QName.createQName(NS_URI, "rrmForClosingUserTask2Outcome");

    /**
     * MCC role properties: company MC, contractor MC and safety manager.
     */
    public static final QName PROP_MCC_COMPANY_MC = QName.createQName(NS_URI, "mccCompanyMC");
    public static final QName PROP_MCC_CONTRACTOR_MC = QName.createQName(NS_URI, "mccContractorMC");
    public static final QName PROP_MCC_SAFETY_MANAGER = QName.createQName(NS_URI, "mccSafetyManager");
    
    /**
     * Commissioning package properties: MC package and commissioning package, then three outcome
     * names.
     */
    public static final QName PROP_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE = QName.createQName(NS_URI, "mccCommissioningPackagesMCPackage");
    public static final QName PROP_MCC_COMMISSIONING_PACKAGES_COMMISSIONING_PACKAGE = QName.createQName(NS_URI, "mccCommissioningPackagesCommissioningPackage");
    public static final QName PROP_MCC_COMMISSIONING_PACKAGES_REPORT_READY_FOR_COMMISSIONING_USER_TASK_OUTCOME = QName.createQName(NS_URI, "mccCommissioningPackagesReportReadyForCommissioningUserTaskOutcome");
    public static final QName PROP_MCC_COMMISSIONING_PACKAGES_APPROVE_COMMISSIONING_COMPLETE_USER_TASK_OUTCOME = QName.createQName(NS_URI, "mccCommissioningPackagesApproveCommissioningCompleteUserTaskOutcome");
    public static final QName PROP_MCC_COMMISSIONING_PACKAGES_APPROVE_TRIAL_RUN_USER_TASK_OUTCOME = QName.createQName(NS_URI, "mccCommissioningPackagesApproveTrialRunUserTaskOutcome");

    /**
     * MCC package properties: contract and commissioning package, then seven outcome names, one
     * per reporting or approval step.
     */
    public static final QName PROP_MCC_PACKAGES_CONTRACT = QName.createQName(NS_URI, "mccPackagesContract");
    public static final QName PROP_MCC_PACKAGES_COMMISSIONING_PACKAGE = QName.createQName(NS_URI, "mccPackagesCommissioningPackage");
    public static final QName PROP_MCC_PACKAGES_REPORT_FAT_FINISHED_USER_TASK_OUTCOME = QName.createQName(NS_URI, "mccPackagesReportFATFinishedUserTaskOutcome");
    public static final QName PROP_MCC_PACKAGES_APPROVE_FAT_USER_TASK_OUTCOME = QName.createQName(NS_URI, "mccPackagesApproveFATUserTaskOutcome");
    public static final QName PROP_MCC_PACKAGES_REPORT_MECHANICAL_COMPLETION_USER_TASK_OUTCOME = QName.createQName(NS_URI, "mccPackagesReportMechanicalCompletionUserTaskOutcome");
    public static final QName PROP_MCC_PACKAGES_APPROVE_MECHANICAL_COMPLETION_USER_TASK_OUTCOME = QName.createQName(NS_URI, "mccPackagesApproveMechanicalCompletionUserTaskOutcome");
    public static final QName PROP_MCC_PACKAGES_APPROVE_TAKE_OVER_USER_TASK_OUTCOME = QName.createQName(NS_URI, "mccPackagesApproveTakeOverUserTaskOutcome");
    public static final QName PROP_MCC_PACKAGES_REPORT_READY_FOR_COMPLETION_USER_TASK_OUTCOME = QName.createQName(NS_URI, "mccPackagesReportReadyForCompletionUserTaskOutcome");
    public static final QName PROP_MCC_PACKAGES_APPROVE_COMPLETION_USER_TASK_OUTCOME = QName.createQName(NS_URI, "mccPackagesApproveCompletionUserTaskOutcome");

    /**
     * Civil CDL review assignee and outcome names.
     */
    public static final QName PROP_CIVIL_CDL_COMPANY_REVIEW_USERTASK_ASSIGNEE = QName.createQName(NS_URI, "civilCdlCompanyReviewTaskAssignee");
    public static final QName PROP_CIVIL_CDL_COMPANY_REVIEW_USERTASK_OUTCOME = QName.createQName(NS_URI, "civilCdlCompanyReviewUserTaskOutcome");
    
    public static final QName TYPE_CIVIL_CDL_COMPANY_DISCUSSION_TASK = QName.createQName(NS_URI, "civilCdlCompanyDiscussionUserTask");
    public static final QName TYPE_CIVIL_CDL_INTERFACE_DISCUSSION_TASK = QName.createQName(NS_URI, "civilCdlInterfaceDiscussionUserTask");

    public static final QName PROP_CIVIL_CDL_COMPANY_RESPONSE = QName.createQName(NS_URI, "civilCdlCompanyResponse");
    public static final QName TASK_CIVIL_CDL_CONFIRM_OUTCOME = QName.createQName(NS_URI, "civilCdlConfirmOutcomeUserTask");
    
    /**
     * Civil TQ outcome names; their local names begin with tq and carry no civil prefix.
     */
    public static final QName PROP_CIVIL_TQ_FOR_CLARIFICATION_OUTCOME = QName.createQName(NS_URI, "tqForClarificationUserTaskOutcome");
    public static final QName PROP_CIVIL_TQ_CONSIDER_REPLY_OUTCOME = QName.createQName(NS_URI, "tqConsiderReplyUserTaskOutcome");


    /**
     * Civil milestone documents association and the civil invoice and milestone outcome names.
     */
    public static final QName ASSOC_CIVIL_MILESTONE_DOCUMENTS = QName.createQName(NS_URI, "civilMilestoneDocuments");
    
    public static final QName PROP_CIVIL_SUBMIT_INVOICE_TASK_OUTCOME = QName.createQName(NS_URI, "civilSubmitInvoiceTaskOutcome");
    public static final QName PROP_CIVIL_DOCUMENT_MILESTONE_TASK_OUTCOME = QName.createQName(NS_URI, "civilDocumentMilestoneTaskOutcome");

    /**
     * Company document names; the local names use companysDocument, not companyDocument.
     */
    public static final QName PROP_COMPANY_DOCUMENT_COMPANY_REVIEW_USERTASK_ASSIGNEE = QName.createQName(NS_URI, "companysDocumentCompanyReviewTaskAssignee");
    public static final QName PROP_COMPANY_DOCUMENT_COMPANY_REVIEW_USERTASK_OUTCOME = QName.createQName(NS_URI, "companysDocumentCompanyReviewUserTaskOutcome");
    
    public static final QName TYPE_COMPANY_DOCUMENT_COMPANY_DISCUSSION_TASK = QName.createQName(NS_URI, "companysDocumentCompanyDiscussionUserTask");
    public static final QName TYPE_COMPANY_DOCUMENT_INTERFACE_DISCUSSION_TASK = QName.createQName(NS_URI, "companysDocumentInterfaceDiscussionUserTask");

    public static final QName PROP_COMPANY_DOCUMENT_COMPANY_RESPONSE = QName.createQName(NS_URI, "companysDocumentCompanyResponse");
    public static final QName TASK_COMPANY_DOCUMENT_CONFIRM_OUTCOME = QName.createQName(NS_URI, "companysDocumentConfirmOutcomeUserTask");
    
    /**
     * Civil representative and construction manager properties, each prefixed civil.
     */
    public static final QName PROP_CIVIL_COMPANY_REP = QName.createQName(NS_URI, "civilCompanyRep");
    public static final QName PROP_CIVIL_CONTRACTOR_REP = QName.createQName(NS_URI, "civilContractorRep");
    public static final QName PROP_CIVIL_CONTRACTOR_CONSTRUCTION_MANAGER = QName.createQName(NS_URI, "civilContractorConstructionManager");
    public static final QName PROP_CIVIL_COMPANY_CONSTRUCTION_MANAGER = QName.createQName(NS_URI, "civilCompanyConstructionManager");

    /**
     * Four measured quantity outcome names; the start-new-version one ends in TaskOutcome without
     * User, unlike the other three.
     */
    public static final QName PROP_CIVIL_MEASURED_QUANTITY_START_WF_TASK_OUTCOME = QName.createQName(NS_URI, "civilMeasuredQuantityStartWFUserTaskOutcome");
    public static final QName PROP_CIVIL_MEASURED_QUANTITY_FOR_APROVAL_TASK_OUTCOME = QName.createQName(NS_URI, "civilMeasuredQuantityForApprovalUserTaskOutcome");
    public static final QName PROP_CIVIL_MEASURED_QUANTITY_START_NEW_VERSION_TASK_OUTCOME = QName.createQName(NS_URI, "civilMeasuredQuantityStartNewVersionTaskOutcome");
    public static final QName PROP_CIVIL_MEASURED_QUANTITY_FOR_CORRECTION_TASK_OUTCOME = QName.createQName(NS_URI, "civilMeasuredQuantityForCorrectionUserTaskOutcome");


    /**
     * Site query outcome names for the for-action and for-closing tasks.
     */
    public static final QName PROP_SITE_QUERY_FOR_ACTION_TASK_OUTCOME = QName.createQName(NS_URI, "siteQueryForActionUserTaskOutcome");
    public static final QName PROP_SITE_QUERY_FOR_CLOSING_TASK_OUTCOME = QName.createQName(NS_URI, "siteQueryForClosingUserTaskOutcome");

    /**
     * Site query NG outcome names with the sqNg prefix.
     */
    public static final QName PROP_SITE_QUERY_NG_FOR_CLARIFICATION_OUTCOME = QName.createQName(NS_URI, "sqNgForClarificationUserTaskOutcome");
    public static final QName PROP_SITE_QUERY_NG_CONSIDER_REPLY_OUTCOME = QName.createQName(NS_URI, "sqNgConsiderReplyUserTaskOutcome");


    /**
     * Safe work permit names. Their local names start with mcc although the constant names do not,
     * and the task type on the next line is the outcome property's text without Outcome.
     */
    public static final QName PROP_SAFE_WORK_PERMIT_REVIEW_REQUEST_OUTCOME = QName.createQName(NS_URI, "mccSafeWorkPermitReviewRequestUserTaskOutcome");
    public static final QName TASK_SAFE_WORK_PERMIT_REVIEW_REQUEST_USER_TASK = QName.createQName(NS_URI, "mccSafeWorkPermitReviewRequestUserTask");
    public static final QName PROP_SAFE_WORK_PERMIT_CONSIDER_NEW_REQUEST_OUTCOME = QName.createQName(NS_URI, "mccSafeWorkPermitConsiderNewRequestUserTaskOutcome");
    
    /**
     * Maps each constant to the string a task outcome holds, and forValue gives the reverse. Both
     * strings start with action_, e.g. FOR_CLOSING.getValue() returns action_for_closing.
     */
    public enum ActionApprovalTaskOutcome {
        FOR_CLOSING("action_for_closing"),
        FOR_ACTION("action_for_action");

        /**
         * Set once in the constructor and never reassigned in this enum, though it is not declared
         * final.
         */
        private String value;
        /**
         * Reverse index from string to constant. It must come after the constants: enum constants
         * are created first, then static fields and blocks run in textual order, so this map
         * exists before the loop below fills it.
         */
        private static final Map<String, ActionApprovalTaskOutcome> values = new HashMap<String, ActionApprovalTaskOutcome>();
        static{
            // Each put uses getValue as the key. The two strings differ, so the map ends with 2
            // entries; a repeated string would let the later constant overwrite the earlier one.
            for(ActionApprovalTaskOutcome e: values()){
                values.put(e.getValue(), e);
            }
        }
        
        private ActionApprovalTaskOutcome(String value){
            this.value = value;
        }
        
        public String getValue(){
            return this.value;
        }
        
        /**
         * Exact, case-sensitive lookup: forValue("action_for_closing") returns FOR_CLOSING, while
         * "Action_For_Closing", an unknown string or null returns null, so callers must handle a
         * null result.
         */
        public static ActionApprovalTaskOutcome forValue(String value){
            return values.get(value);
        }
    }

    /**
     * Single-constant enum whose only string is done. Its forValue is an instance method, so it is
     * reached through a constant, as in DONE.forValue(s), and it returns whatever constant matches
     * s, not the receiver.
     */
    public enum EpcForActionUserTaskOutcome {
        DONE("done");

        private final String value;
        /**
         * Capacity 3 is only an initial sizing hint; the HashMap grows as needed, so the number of
         * constants does not depend on it.
         */
        private static final Map<String, EpcForActionUserTaskOutcome> values = new HashMap<String, EpcForActionUserTaskOutcome>(3);

        static {
            for (EpcForActionUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private EpcForActionUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public EpcForActionUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * Two outcomes, for_action and close. forValue("close") gives CLOSE and forValue("for_action")
     * gives FOR_ACTION; like the enum above, forValue needs a constant to be called on.
     */
    public enum EpcForClosingUserTaskOutcome {
        FOR_ACTION("for_action"),
        CLOSE("close");

        private final String value;
        private static final Map<String, EpcForClosingUserTaskOutcome> values = new HashMap<String, EpcForClosingUserTaskOutcome>(3);

        static {
            for (EpcForClosingUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private EpcForClosingUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public EpcForClosingUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * close or return. forValue is static here, unlike the EPC enums above, so
     * NCRConfirmTaskOutcome.forValue(s) works without a constant.
     */
    public enum NCRConfirmTaskOutcome {
        CLOSE("close"),
        RETURN("return");

        private String value;
        private static final Map<String, NCRConfirmTaskOutcome> values = new HashMap<String, NCRConfirmTaskOutcome>();
        static{
            for(NCRConfirmTaskOutcome e: values()){
                values.put(e.getValue(), e);
            }
        }
        
        private NCRConfirmTaskOutcome(String value){
            this.value = value;
        }
        
        public String getValue(){
            return this.value;
        }
        
        public static NCRConfirmTaskOutcome forValue(String value){
            return values.get(value);
        }
    }

    /**
     * Three outcomes. The with-comments string uses hyphens (approved-with-comments), so an
     * underscore form is not found and forValue returns null for it.
     */
    public enum NCRApprovalTaskOutcome {
        APPROVED("approved"),
        APPROVED_WITH_COMMENTS("approved-with-comments"),
        REJECTED("rejected");

        private String value;
        private static final Map<String, NCRApprovalTaskOutcome> values = new HashMap<String, NCRApprovalTaskOutcome>();
        static{
            for(NCRApprovalTaskOutcome e: values()){
                values.put(e.getValue(), e);
            }
        }
        
        private NCRApprovalTaskOutcome(String value){
            this.value = value;
        }
        
        public String getValue(){
            return this.value;
        }
        
        public static NCRApprovalTaskOutcome forValue(String value){
            return values.get(value);
        }
    }

    /**
     * Review outcomes use the verb forms approve and reject, but RETURN maps to returned. Example:
     * forValue("returned") is RETURN, and forValue("return") is null.
     */
    public enum CompanyReviewOutcome {
        APPROVED("approve"),
        APPROVED_WITH_COMMENTS("approve-with-comments"),
        REJECTED("reject"),
        RETURN("returned");

        private String value;
        private static final Map<String, CompanyReviewOutcome> values = new HashMap<String, CompanyReviewOutcome>();
        static {
            for (CompanyReviewOutcome e : values()) {
                values.put(e.getValue(), e);
            }
        }

        private CompanyReviewOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        public static CompanyReviewOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * Same three strings as the first three of CompanyReviewOutcome, but a separate enum type; an
     * equal string maps to a different constant depending on which forValue is called.
     */
    public enum ContractorReviewOutcome {
        APPROVED("approve"),
        APPROVED_WITH_COMMENTS("approve-with-comments"),
        REJECTED("reject");

        private String value;
        private static final Map<String, ContractorReviewOutcome> values = new HashMap<String, ContractorReviewOutcome>();
        static {
            for (ContractorReviewOutcome e : values()) {
                values.put(e.getValue(), e);
            }
        }

        private ContractorReviewOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        public static ContractorReviewOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * Two outcomes. newReview is camel case, so forValue("new_review") returns null.
     */
    public enum ContractorDecisionOutcome {
        APPROVED("approve"),
        NEW_REVIEW_REQUESTED("newReview");

        private String value;
        private static final Map<String, ContractorDecisionOutcome> values = new HashMap<String, ContractorDecisionOutcome>();
        static {
            for (ContractorDecisionOutcome e : values()) {
                values.put(e.getValue(), e);
            }
        }

        private ContractorDecisionOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        public static ContractorDecisionOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * Civil contractor review strings are approve, approve-with-comments and reject, matching
     * ContractorReviewOutcome string for string.
     */
    public enum CivilContractorReviewOutcome {
        APPROVED("approve"),
        APPROVED_WITH_COMMENTS("approve-with-comments"),
        REJECTED("reject");

        private String value;
        private static final Map<String, CivilContractorReviewOutcome> values = new HashMap<String, CivilContractorReviewOutcome>();
        static {
            for (CivilContractorReviewOutcome e : values()) {
                values.put(e.getValue(), e);
            }
        }

        private CivilContractorReviewOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        public static CivilContractorReviewOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * approve or newReview; forValue is static and returns null for any other string.
     */
    public enum CivilContractorDecisionOutcome {
        APPROVED("approve"),
        NEW_REVIEW_REQUESTED("newReview");

        private String value;
        private static final Map<String, CivilContractorDecisionOutcome> values = new HashMap<String, CivilContractorDecisionOutcome>();
        static {
            for (CivilContractorDecisionOutcome e : values()) {
                values.put(e.getValue(), e);
            }
        }

        private CivilContractorDecisionOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        public static CivilContractorDecisionOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * Engineering company review outcomes; unlike CompanyReviewOutcome there is no returned
     * option, so forValue("returned") is null here.
     */
    public enum EngCompanyReviewOutcome {
        APPROVED("approve"),
        APPROVED_WITH_COMMENTS("approve-with-comments"),
        REJECTED("reject");

        private String value;
        private static final Map<String, EngCompanyReviewOutcome> values = new HashMap<String, EngCompanyReviewOutcome>();
        static {
            for (EngCompanyReviewOutcome e : values()) {
                values.put(e.getValue(), e);
            }
        }

        private EngCompanyReviewOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        public static EngCompanyReviewOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * approve or newReview, the same strings as the contractor decision enums above, each mapping
     * to this enum's own constants.
     */
    public enum EngContractorDecisionOutcome {
        APPROVED("approve"),
        NEW_REVIEW_REQUESTED("newReview");

        private String value;
        private static final Map<String, EngContractorDecisionOutcome> values = new HashMap<String, EngContractorDecisionOutcome>();
        static {
            for (EngContractorDecisionOutcome e : values()) {
                values.put(e.getValue(), e);
            }
        }

        private EngContractorDecisionOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        public static EngContractorDecisionOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * approved or rejected in the past tense, unlike the review enums, so forValue("approve") here
     * returns null.
     */
    public enum ApproveMilestoneOutcome {
        APPROVED("approved"),
        REJECTED("rejected");

        private final String value;
        private static final Map<String, ApproveMilestoneOutcome> values = new HashMap<String, ApproveMilestoneOutcome>();
        static {
            for (ApproveMilestoneOutcome e : values()) {
                values.put(e.getValue(), e);
            }
        }

        private ApproveMilestoneOutcome(String outcome) {
            this.value = outcome;
        }

        public String getValue() {
            return value;
        }

        public static ApproveMilestoneOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * Same strings as ApproveMilestoneOutcome, approved and rejected, in a separate type.
     */
    public enum ApproveInvoiceOutcome {
        APPROVED("approved"),
        REJECTED("rejected");

        private final String value;
        private static final Map<String, ApproveInvoiceOutcome> values = new HashMap<String, ApproveInvoiceOutcome>();
        static {
            for (ApproveInvoiceOutcome e : values()) {
                values.put(e.getValue(), e);
            }
        }

        private ApproveInvoiceOutcome(String outcome) {
            this.value = outcome;
        }

        public String getValue() {
            return value;
        }

        public static ApproveInvoiceOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * approve or reject; the map holds 2 entries after class initialization.
     */
    public enum RiskReviewOutcome {
        APPROVED("approve"),
        REJECTED("reject");

        private String value;
        private static final Map<String, RiskReviewOutcome> values = new HashMap<String, RiskReviewOutcome>();
        static {
            for (RiskReviewOutcome e : values()) {
                values.put(e.getValue(), e);
            }
        }

        private RiskReviewOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        public static RiskReviewOutcome forValue(String value) {
            return values.get(value);
        }
    }

    
    /**
     * Thirteen status strings in three families: vor, dvo and vo. DVO_NEW maps to the bare dvo and
     * VO to the bare vo, so forValue("vo") is VO and forValue("vo_draft") is VO_DRAFT; each string
     * is unique, so the map holds 13 entries.
     */
    public enum VariationOrderStatus {
        VOR_DRAFT("vor_draft"),
        VOR("vor"),
        VOR_WITHDRAWN("vor_withdrawn"),
        VOR_RETURNED("vor_returned"),
        DVO_NEW("dvo"),
        DVO_CONTRASIGNED("dvo_contrasigned"),
        DVO_RETURNED("dvo_returned"),
        DVO_CLOSED("dvo_closed"),
        VO_DRAFT("vo_draft"),
        VO("vo"),
        VO_CONTRASIGNED("vo_contrasigned"),
        VO_RETURNED("vo_returned"),
        VO_CLOSED("vo_closed");

        private final String value;
        /**
         * Default capacity is 16 with a load factor of 0.75, so the 13th put passes the threshold
         * of 12 and the map resizes once during this static block; lookups are not affected.
         */
        private static final Map<String, VariationOrderStatus> values = new HashMap<String, VariationOrderStatus>();
        static {
            for (VariationOrderStatus vorStatus : values()) {
                values.put(vorStatus.getValue(), vorStatus);
            }
        }

        private VariationOrderStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
        
        public final static VariationOrderStatus forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * submitToCompany or withdraw. forValue is an instance method here, as in
     * EpcForActionUserTaskOutcome.
     */
    public enum EnterVorTaskOutcome {
        SUBMIT_TO_COMPANY("submitToCompany"),
        WITHDRAW("withdraw");

        private final String value;
        private static final Map<String, EnterVorTaskOutcome> values = new HashMap<String, EnterVorTaskOutcome>(3);
        
        static {
            for (EnterVorTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private EnterVorTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public EnterVorTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * Three approval choices. signVO and signDVO differ only by the D, and lookups are
     * case-sensitive, so forValue("signvo") returns null.
     */
    public enum ApproveVorTaskOutcome {
        RETURN_TO_CONTRACTOR("returnToContractor"),
        SIGN_VO("signVO"),
        SIGN_DVO("signDVO");

        private final String value;
        private static final Map<String, ApproveVorTaskOutcome> values = new HashMap<String, ApproveVorTaskOutcome>(3);
        
        static {
            for (ApproveVorTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private ApproveVorTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }

        public static ApproveVorTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * Single outcome whose string is submitToCompany, the same text as
     * EnterVorTaskOutcome.SUBMIT_TO_COMPANY; the enum type, not the string, tells them apart.
     */
    public enum ContrasignVariationOrderTaskOutcome {
        SUBMIT_TO_COMPANY("submitToCompany");

        private final String value;
        private static final Map<String, ContrasignVariationOrderTaskOutcome> values = new HashMap<String, ContrasignVariationOrderTaskOutcome>(3);
        
        static {
            for (ContrasignVariationOrderTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private ContrasignVariationOrderTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }

    }
    
    /**
     * approve or returnToContractor. The constants are listed in the opposite order from the
     * disputed variant below, which changes ordinal and values() order but not string lookup.
     */
    public enum ApproveContrasignedVariationOrderTaskOutcome {
        APPROVE("approve"),
        RETURN_TO_CONTRACTOR("returnToContractor");

        private final String value;
        private static final Map<String, ApproveContrasignedVariationOrderTaskOutcome> values = new HashMap<String, ApproveContrasignedVariationOrderTaskOutcome>(3);
        
        static {
            for (ApproveContrasignedVariationOrderTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private ApproveContrasignedVariationOrderTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }

        public static ApproveContrasignedVariationOrderTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * Single outcome with the string submitToCompany, read through getValue.
     */
    public enum ContrasignDisputedVariationOrderTaskOutcome {
        SUBMIT_TO_COMPANY("submitToCompany");

        private final String value;
        
        private ContrasignDisputedVariationOrderTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

    }
    
    /**
     * Order RETURN_TO_CONTRACTOR then APPROVE, so ordinal() differs from
     * ApproveContrasignedVariationOrderTaskOutcome even though the strings match; compare by
     * string or by constant, not by ordinal.
     */
    public enum ApproveContrasignedDisputedVariationOrderTaskOutcome {
        RETURN_TO_CONTRACTOR("returnToContractor"),
        APPROVE("approve");

        private final String value;
        private static final Map<String, ApproveContrasignedDisputedVariationOrderTaskOutcome> values = new HashMap<String, ApproveContrasignedDisputedVariationOrderTaskOutcome>(3);
        
        static {
            for (ApproveContrasignedDisputedVariationOrderTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private ApproveContrasignedDisputedVariationOrderTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }

        public static ApproveContrasignedDisputedVariationOrderTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * The thirteen strings of VariationOrderStatus plus two civil ones for reported and awaited
     * quantities, giving 15 map entries. A string from either enum maps to the constant of
     * whichever enum's forValue is called.
     */
    public enum CivilVariationOrderStatus {
        VOR_DRAFT("vor_draft"),
        VOR("vor"),
        VOR_WITHDRAWN("vor_withdrawn"),
        VOR_RETURNED("vor_returned"),
        DVO_NEW("dvo"),
        DVO_CONTRASIGNED("dvo_contrasigned"),
        DVO_RETURNED("dvo_returned"),
        DVO_CLOSED("dvo_closed"),
        VO_DRAFT("vo_draft"),
        VO("vo"),
        VO_CONTRASIGNED("vo_contrasigned"),
        VO_RETURNED("vo_returned"),
        VO_CLOSED("vo_closed"),
        VOR_QUANTITIES_REPORTED("vor_quantitiesreported"),
        VOR_WAITING_FOR_QUANTITIES("vor_waiting_for_quantites");

        private final String value;
        private static final Map<String, CivilVariationOrderStatus> values = new HashMap<String, CivilVariationOrderStatus>();
        static {
            for (CivilVariationOrderStatus vorStatus : values()) {
                values.put(vorStatus.getValue(), vorStatus);
            }
        }

        private CivilVariationOrderStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
        
        public final static CivilVariationOrderStatus forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * Civil entry outcomes, submitToCompany or withdraw, with an instance forValue.
     */
    public enum CivilEnterVorTaskOutcome {
        SUBMIT_TO_COMPANY("submitToCompany"),
        WITHDRAW("withdraw");

        private final String value;
        private static final Map<String, CivilEnterVorTaskOutcome> values = new HashMap<String, CivilEnterVorTaskOutcome>(3);
        
        static {
            for (CivilEnterVorTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private CivilEnterVorTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public CivilEnterVorTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * Civil approval choices signVO, signDVO and returnToContractor; forValue is static and
     * case-sensitive.
     */
    public enum CivilApproveVorTaskOutcome {
        RETURN_TO_CONTRACTOR("returnToContractor"),
        SIGN_VO("signVO"),
        SIGN_DVO("signDVO");

        private final String value;
        private static final Map<String, CivilApproveVorTaskOutcome> values = new HashMap<String, CivilApproveVorTaskOutcome>(3);
        
        static {
            for (CivilApproveVorTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private CivilApproveVorTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }

        public static CivilApproveVorTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * Single civil contrasign outcome, submitToCompany.
     */
    public enum CivilContrasignVariationOrderTaskOutcome {
        SUBMIT_TO_COMPANY("submitToCompany");

        private final String value;
        private static final Map<String, CivilContrasignVariationOrderTaskOutcome> values = new HashMap<String, CivilContrasignVariationOrderTaskOutcome>(3);
        
        static {
            for (CivilContrasignVariationOrderTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private CivilContrasignVariationOrderTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }

    }

    /**
     * One outcome, submitToCompany, the same text as the other submit outcomes; the enum type, not
     * the string, tells them apart.
     */
    public enum CivilReportQuantitiesOrderTaskOutcome {
        SUBMIT_TO_COMPANY("submitToCompany");

        private final String value;
        private static final Map<String, CivilReportQuantitiesOrderTaskOutcome> values = new HashMap<String, CivilReportQuantitiesOrderTaskOutcome>(3);
        
        static {
            for (CivilReportQuantitiesOrderTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private CivilReportQuantitiesOrderTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }

    }

    /**
     * Adds FOR_RECTIFICATION to the approve and return choices. Its string uses underscores
     * (for_rectification) while returnToContractor is camel case, so neither form can be derived
     * from the constant names.
     */
    public enum CivilApproveContrasignedVariationOrderTaskOutcome {
        APPROVE("approve"),
        RETURN_TO_CONTRACTOR("returnToContractor"),
        FOR_RECTIFICATION("for_rectification");

        private final String value;
        private static final Map<String, CivilApproveContrasignedVariationOrderTaskOutcome> values = new HashMap<String, CivilApproveContrasignedVariationOrderTaskOutcome>(3);
        
        static {
            for (CivilApproveContrasignedVariationOrderTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private CivilApproveContrasignedVariationOrderTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }

        public static CivilApproveContrasignedVariationOrderTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * Single outcome submitToCompany, read through getValue.
     */
    public enum CivilContrasignDisputedVariationOrderTaskOutcome {
        SUBMIT_TO_COMPANY("submitToCompany");

        private final String value;
        
        private CivilContrasignDisputedVariationOrderTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

    }
    
    /**
     * Civil disputed approval outcomes, listed return first, then approve, as in the non-civil
     * enum.
     */
    public enum CivilApproveContrasignedDisputedVariationOrderTaskOutcome {
        RETURN_TO_CONTRACTOR("returnToContractor"),
        APPROVE("approve");

        private final String value;
        private static final Map<String, CivilApproveContrasignedDisputedVariationOrderTaskOutcome> values = new HashMap<String, CivilApproveContrasignedDisputedVariationOrderTaskOutcome>(3);
        
        static {
            for (CivilApproveContrasignedDisputedVariationOrderTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private CivilApproveContrasignedDisputedVariationOrderTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }

        public static CivilApproveContrasignedDisputedVariationOrderTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * Plain String constants rather than an enum, so there is no lookup: values are compared with
     * equals, and both carry the shareCommentType. prefix.
     */
    public static final class ShareCommentType {
        public static final String FOR_INFORMATION = "shareCommentType.for_information";
        public static final String FOR_COMMENTING = "shareCommentType.for_commenting";
    }
    
    /**
     * Four restriction strings, each prefixed shareRestriction.; the final class with only
     * constants serves as a namespace for these values.
     */
    public static final class ShareRestriction {
        public static final String INTERNAL = "shareRestriction.internal";
        public static final String EXTERNAL = "shareRestriction.external";
        public static final String ENGINEERING = "shareRestriction.engineering";
        public static final String CIVIL = "shareRestriction.civil";
    }

    /**
     * agree or reply_supplier. forValue is an instance method, so it is called through a constant.
     */
    public enum EpbToDiscussionContractorCivilUserTaskOutcome {
        AGREE("agree"),
        REPLY_TO_SUPPLIER("reply_supplier");

        private final String value;
        private static final Map<String, EpbToDiscussionContractorCivilUserTaskOutcome> values = new HashMap<String, EpbToDiscussionContractorCivilUserTaskOutcome>(3);
        
        static {
            for (EpbToDiscussionContractorCivilUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private EpbToDiscussionContractorCivilUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public EpbToDiscussionContractorCivilUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * agree or reply_contractor. The agree string is the same as in the contractor-side enum, so
     * the string alone does not say which side answered.
     */
    public enum EpbToDiscussionSupplierUserTaskOutcome {
        AGREE("agree"),
        REPLY_TO_CONTRACTOR("reply_contractor");

        private final String value;
        private static final Map<String, EpbToDiscussionSupplierUserTaskOutcome> values = new HashMap<String, EpbToDiscussionSupplierUserTaskOutcome>(3);
        
        static {
            for (EpbToDiscussionSupplierUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private EpbToDiscussionSupplierUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public EpbToDiscussionSupplierUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * ready_for_installation or reply_contractor. REPLY_TO_CONTRACTOR has the same string as in
     * EpbToDiscussionSupplierUserTaskOutcome.
     */
    public enum EpbReadyForInstallationUserTaskOutcome {
        READY_FOR_INSTALLATION("ready_for_installation"),
        REPLY_TO_CONTRACTOR("reply_contractor");

        private final String value;
        private static final Map<String, EpbReadyForInstallationUserTaskOutcome> values = new HashMap<String, EpbReadyForInstallationUserTaskOutcome>(2);
        
        static {
            for (EpbReadyForInstallationUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private EpbReadyForInstallationUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public EpbReadyForInstallationUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * Only close; any other string passed to forValue gives null.
     */
    public enum EpbReadyForEmbeddingUserTaskOutcome {
        CLOSE("close");

        private final String value;
        private static final Map<String, EpbReadyForEmbeddingUserTaskOutcome> values = new HashMap<String, EpbReadyForEmbeddingUserTaskOutcome>(2);
        
        static {
            for (EpbReadyForEmbeddingUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private EpbReadyForEmbeddingUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public EpbReadyForEmbeddingUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * agree or reply_supplier, the same pair of strings as the EPB contractor discussion enum.
     */
    public enum IasToDiscussionInterfaceReceiverUserTaskOutcome {
        AGREE("agree"),
        REPLY_TO_SUPPLIER("reply_supplier");

        private final String value;
        private static final Map<String, IasToDiscussionInterfaceReceiverUserTaskOutcome> values = new HashMap<String, IasToDiscussionInterfaceReceiverUserTaskOutcome>(3);
        
        static {
            for (IasToDiscussionInterfaceReceiverUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private IasToDiscussionInterfaceReceiverUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public IasToDiscussionInterfaceReceiverUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * agree or reply_receiver.
     */
    public enum IasToDiscussionInterfaceSupplierUserTaskOutcome {
        AGREE("agree"),
        REPLY_TO_RECEIVER("reply_receiver");

        private final String value;
        private static final Map<String, IasToDiscussionInterfaceSupplierUserTaskOutcome> values = new HashMap<String, IasToDiscussionInterfaceSupplierUserTaskOutcome>(3);
        
        static {
            for (IasToDiscussionInterfaceSupplierUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private IasToDiscussionInterfaceSupplierUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public IasToDiscussionInterfaceSupplierUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * ready_for_approval or reply_receiver; REPLY_TO_RECEIVER shares its string with the supplier
     * discussion enum above.
     */
    public enum IasInterfaceReadyUserTaskOutcome {
        READY_FOR_APPROVAL("ready_for_approval"),
        REPLY_TO_RECEIVER("reply_receiver");

        private final String value;
        private static final Map<String, IasInterfaceReadyUserTaskOutcome> values = new HashMap<String, IasInterfaceReadyUserTaskOutcome>(3);
        
        static {
            for (IasInterfaceReadyUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private IasInterfaceReadyUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public IasInterfaceReadyUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * approved or rejected; forValue("approve") returns null here.
     */
    public enum IasInterfaceReadyForApprovalUserTaskOutcome {
        APPROVED("approved"),
        REJECTED("rejected");

        private final String value;
        private static final Map<String, IasInterfaceReadyForApprovalUserTaskOutcome> values = new HashMap<String, IasInterfaceReadyForApprovalUserTaskOutcome>(3);
        
        static {
            for (IasInterfaceReadyForApprovalUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private IasInterfaceReadyForApprovalUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public IasInterfaceReadyForApprovalUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    
    /**
     * Only done; forValue("done") returns DONE.
     */
    public enum QAListForActionUserTaskOutcome {
        DONE("done");

        private final String value;
        private static final Map<String, QAListForActionUserTaskOutcome> values = new HashMap<String, QAListForActionUserTaskOutcome>(3);

        static {
            for (QAListForActionUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private QAListForActionUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public QAListForActionUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * return or close. RETURN is listed first, which affects only ordinal and values() order.
     */
    public enum QAListForVerificationUserTaskOutcome {
        RETURN("return"),
        CLOSE("close");

        private final String value;
        private static final Map<String, QAListForVerificationUserTaskOutcome> values = new HashMap<String, QAListForVerificationUserTaskOutcome>(3);

        static {
            for (QAListForVerificationUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private QAListForVerificationUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public QAListForVerificationUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * Only done.
     */
    public enum IssuepunchlistForActionUserTaskOutcome {
        DONE("done");

        private final String value;
        private static final Map<String, IssuepunchlistForActionUserTaskOutcome> values = new HashMap<String, IssuepunchlistForActionUserTaskOutcome>(3);

        static {
            for (IssuepunchlistForActionUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private IssuepunchlistForActionUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public IssuepunchlistForActionUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }


    /**
     * return, closed_with_comments or closed. The keys are distinct whole strings, so
     * forValue("closed") is CLOSED, never CLOSED_WITH_COMMENTS.
     */
    public enum IssuepunchlistForVerificationUserTaskOutcome {
        RETURN("return"),
        CLOSED_WITH_COMMENTS("closed_with_comments"),
        CLOSED("closed");

        private final String value;
        private static final Map<String, IssuepunchlistForVerificationUserTaskOutcome> values = new HashMap<String, IssuepunchlistForVerificationUserTaskOutcome>(3);

        static {
            for (IssuepunchlistForVerificationUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private IssuepunchlistForVerificationUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public IssuepunchlistForVerificationUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * for_verification or closed. CLOSED shares its string with CLOSED in the verification enum
     * above.
     */
    public enum IssuepunchlistForRetificationUserTaskOutcome {
        FOR_VERIFICATION("for_verification"),
        CLOSED("closed");

        private final String value;
        private static final Map<String, IssuepunchlistForRetificationUserTaskOutcome> values = new HashMap<String, IssuepunchlistForRetificationUserTaskOutcome>(3);

        static {
            for (IssuepunchlistForRetificationUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private IssuepunchlistForRetificationUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public IssuepunchlistForRetificationUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * Only sent.
     */
    public enum FeedbackUnosysUserTaskOutcome {
        SENT("sent");

        private final String value;
        private static final Map<String, FeedbackUnosysUserTaskOutcome> values = new HashMap<String, FeedbackUnosysUserTaskOutcome>(3);

        static {
            for (FeedbackUnosysUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private FeedbackUnosysUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public FeedbackUnosysUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * CLOSE maps to closed, not close: forValue("close") returns null here, unlike
     * RuiForClosingUserTaskOutcome, where close is the string.
     */
    public enum UnosysFeedbackForApprovalUserTaskOutcome {
        RETURN("return"),
        CLOSE("closed");

        private final String value;
        private static final Map<String, UnosysFeedbackForApprovalUserTaskOutcome> values = new HashMap<String, UnosysFeedbackForApprovalUserTaskOutcome>(3);

        static {
            for (UnosysFeedbackForApprovalUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private UnosysFeedbackForApprovalUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public UnosysFeedbackForApprovalUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * Only done, the same string as the issue punch list for-action enum.
     */
    public enum PunchlistForActionUserTaskOutcome {
        DONE("done");

        private final String value;
        private static final Map<String, PunchlistForActionUserTaskOutcome> values = new HashMap<String, PunchlistForActionUserTaskOutcome>(3);

        static {
            for (PunchlistForActionUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private PunchlistForActionUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public PunchlistForActionUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * Same three strings as IssuepunchlistForVerificationUserTaskOutcome: return,
     * closed_with_comments and closed.
     */
    public enum PunchlistForVerificationUserTaskOutcome {
        RETURN("return"),
        CLOSED_WITH_COMMENTS("closed_with_comments"),
        CLOSED("closed");

        private final String value;
        private static final Map<String, PunchlistForVerificationUserTaskOutcome> values = new HashMap<String, PunchlistForVerificationUserTaskOutcome>(3);

        static {
            for (PunchlistForVerificationUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private PunchlistForVerificationUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public PunchlistForVerificationUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }


    /**
     * for_verification or closed.
     */
    public enum PunchlistForRetificationUserTaskOutcome {
        FOR_VERIFICATION("for_verification"),
        CLOSED("closed");

        private final String value;
        private static final Map<String, PunchlistForRetificationUserTaskOutcome> values = new HashMap<String, PunchlistForRetificationUserTaskOutcome>(3);

        static {
            for (PunchlistForRetificationUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private PunchlistForRetificationUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public PunchlistForRetificationUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * Civil punch list for-action outcome, done.
     */
    public enum CivilPunchlistForActionUserTaskOutcome {
        DONE("done");

        private final String value;
        private static final Map<String, CivilPunchlistForActionUserTaskOutcome> values = new HashMap<String, CivilPunchlistForActionUserTaskOutcome>(3);

        static {
            for (CivilPunchlistForActionUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private CivilPunchlistForActionUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public CivilPunchlistForActionUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * Civil punch list verification outcomes, matching the other punch list verification enums
     * string for string.
     */
    public enum CivilPunchlistForVerificationUserTaskOutcome {
        RETURN("return"),
        CLOSED_WITH_COMMENTS("closed_with_comments"),
        CLOSED("closed");

        private final String value;
        private static final Map<String, CivilPunchlistForVerificationUserTaskOutcome> values = new HashMap<String, CivilPunchlistForVerificationUserTaskOutcome>(3);

        static {
            for (CivilPunchlistForVerificationUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private CivilPunchlistForVerificationUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public CivilPunchlistForVerificationUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * Civil punch list rectification outcomes, for_verification or closed.
     */
    public enum CivilPunchlistForRetificationUserTaskOutcome {
        FOR_VERIFICATION("for_verification"),
        CLOSED("closed");

        private final String value;
        private static final Map<String, CivilPunchlistForRetificationUserTaskOutcome> values = new HashMap<String, CivilPunchlistForRetificationUserTaskOutcome>(3);

        static {
            for (CivilPunchlistForRetificationUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private CivilPunchlistForRetificationUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public CivilPunchlistForRetificationUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * FOR_CLOSING uses action_for_closing, the same string as
     * ActionApprovalTaskOutcome.FOR_CLOSING.
     */
    public enum RuiForActionUserTaskOutcome {
        FOR_CLOSING("action_for_closing");

        private final String value;
        private static final Map<String, RuiForActionUserTaskOutcome> values = new HashMap<String, RuiForActionUserTaskOutcome>(3);

        static {
            for (RuiForActionUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private RuiForActionUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public RuiForActionUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * close or return.
     */
    public enum RuiForClosingUserTaskOutcome {
        CLOSE("close"),
        RETURN("return");

        private final String value;
        private static final Map<String, RuiForClosingUserTaskOutcome> values = new HashMap<String, RuiForClosingUserTaskOutcome>(3);

        static {
            for (RuiForClosingUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private RuiForClosingUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public RuiForClosingUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }


    /**
     * Only done.
     */
    public enum CivilForActionUserTaskOutcome {
        DONE("done");

        private final String value;
        private static final Map<String, CivilForActionUserTaskOutcome> values = new HashMap<String, CivilForActionUserTaskOutcome>(3);

        static {
            for (CivilForActionUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private CivilForActionUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public CivilForActionUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * for_action or close.
     */
    public enum CivilForClosingUserTaskOutcome {
        FOR_ACTION("for_action"),
        CLOSE("close");

        private final String value;
        private static final Map<String, CivilForClosingUserTaskOutcome> values = new HashMap<String, CivilForClosingUserTaskOutcome>(3);

        static {
            for (CivilForClosingUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private CivilForClosingUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public CivilForClosingUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }



    /**
     * Only done.
     */
    public enum HseForActionUserTaskOutcome {
        DONE("done");

        private final String value;
        private static final Map<String, HseForActionUserTaskOutcome> values = new HashMap<String, HseForActionUserTaskOutcome>(3);

        static {
            for (HseForActionUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private HseForActionUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public HseForActionUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * for_action or close, the same pair as the civil closing enum above.
     */
    public enum HseForClosingUserTaskOutcome {
        FOR_ACTION("for_action"),
        CLOSE("close");

        private final String value;
        private static final Map<String, HseForClosingUserTaskOutcome> values = new HashMap<String, HseForClosingUserTaskOutcome>(3);

        static {
            for (HseForClosingUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private HseForClosingUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public HseForClosingUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }


    /**
     * Only done.
     */
    public enum GenericActionForActionUserTaskOutcome {
        DONE("done");

        private final String value;
        private static final Map<String, GenericActionForActionUserTaskOutcome> values = new HashMap<String, GenericActionForActionUserTaskOutcome>(3);

        static {
            for (GenericActionForActionUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private GenericActionForActionUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public GenericActionForActionUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * for_action or close.
     */
    public enum GenericActionForClosingUserTaskOutcome {
        FOR_ACTION("for_action"),
        CLOSE("close");

        private final String value;
        private static final Map<String, GenericActionForClosingUserTaskOutcome> values = new HashMap<String, GenericActionForClosingUserTaskOutcome>(3);

        static {
            for (GenericActionForClosingUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private GenericActionForClosingUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public GenericActionForClosingUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }


    /**
     * Only done.
     */
    public enum MccForActionUserTaskOutcome {
        DONE("done");

        private final String value;
        private static final Map<String, MccForActionUserTaskOutcome> values = new HashMap<String, MccForActionUserTaskOutcome>(3);

        static {
            for (MccForActionUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private MccForActionUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public MccForActionUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * for_action or close.
     */
    public enum MccForClosingUserTaskOutcome {
        FOR_ACTION("for_action"),
        CLOSE("close");

        private final String value;
        private static final Map<String, MccForClosingUserTaskOutcome> values = new HashMap<String, MccForClosingUserTaskOutcome>(3);

        static {
            for (MccForClosingUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private MccForClosingUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public MccForClosingUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    public enum ActionWithProjectForActionUserTaskOutcome {
        DONE("done");

        private final String value;
        /**
         * No initial capacity is given here, unlike most sibling enums, so the map starts at the
         * HashMap default; the lookup is the same.
         */
        private static final Map<String, ActionWithProjectForActionUserTaskOutcome> values = new HashMap<String, ActionWithProjectForActionUserTaskOutcome>();

        static {
            for (ActionWithProjectForActionUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }

        }

        private ActionWithProjectForActionUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public ActionWithProjectForActionUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * for_action or close, with a default-sized map.
     */
    public enum ActionWithProjectForClosingUserTaskOutcome {
        FOR_ACTION("for_action"),
        CLOSE("close");

        private final String value;
        private static final Map<String, ActionWithProjectForClosingUserTaskOutcome> values = new HashMap<String, ActionWithProjectForClosingUserTaskOutcome>();

        static {
            for (ActionWithProjectForClosingUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }

        }

        private ActionWithProjectForClosingUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public ActionWithProjectForClosingUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    
    /**
     * agree or reply_definer.
     */
    public enum ToDiscussionSupplierUserTaskOutcome {
        AGREE("agree"),
        REPLY_TO_DEFINER("reply_definer");

        private final String value;
        private static final Map<String, ToDiscussionSupplierUserTaskOutcome> values = new HashMap<String, ToDiscussionSupplierUserTaskOutcome>(3);
        
        static {
            for (ToDiscussionSupplierUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private ToDiscussionSupplierUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public ToDiscussionSupplierUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * REPLY_TO_SUPPLIER is stored as need_more_info; the constant name does not appear in the
     * string, so forValue("reply_supplier") returns null here.
     */
    public enum ToDiscussionDefinerUserTaskOutcome {
        AGREE("agree"),
        REPLY_TO_SUPPLIER("need_more_info");

        private final String value;
        private static final Map<String, ToDiscussionDefinerUserTaskOutcome> values = new HashMap<String, ToDiscussionDefinerUserTaskOutcome>(3);
        
        static {
            for (ToDiscussionDefinerUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private ToDiscussionDefinerUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public ToDiscussionDefinerUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }


    /**
     * Only submit_to_definer.
     */
    public enum DeliveredUserTaskOutcome {
        SUBMIT_TO_DEFINER("submit_to_definer");

        private final String value;
        private static final Map<String, DeliveredUserTaskOutcome> values = new HashMap<String, DeliveredUserTaskOutcome>(3);
        
        static {
            for (DeliveredUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private DeliveredUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public DeliveredUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }


    /**
     * close or need_corrections. A nested enum with the same simple name lives in
     * RiskReducingMeasures, so an import must pick one and qualify the other.
     */
    public enum ForClosingUserTaskOutcome {
        CLOSE("close"),
        NEED_CORRECTIONS("need_corrections");

        private final String value;
        private static final Map<String, ForClosingUserTaskOutcome> values = new HashMap<String, ForClosingUserTaskOutcome>(3);
        
        static {
            for (ForClosingUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private ForClosingUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public ForClosingUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * Only done.
     */
    public enum InterfaceForActionUserTaskOutcome {
        DONE("done");

        private final String value;
        private static final Map<String, InterfaceForActionUserTaskOutcome> values = new HashMap<String, InterfaceForActionUserTaskOutcome>(3);
        
        static {
            for (InterfaceForActionUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private InterfaceForActionUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public InterfaceForActionUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * for_action or close.
     */
    public enum InterfaceForClosingUserTaskOutcome {
        FOR_ACTION("for_action"),
        CLOSE("close");

        private final String value;
        private static final Map<String, InterfaceForClosingUserTaskOutcome> values = new HashMap<String, InterfaceForClosingUserTaskOutcome>(3);
        
        static {
            for (InterfaceForClosingUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private InterfaceForClosingUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public InterfaceForClosingUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    
    /**
     * Only prepare_order.
     */
    public enum PrepareOrderAccommodationUserTaskOutcome {
        PREPARE_ORDER("prepare_order");

        private final String value;
        private static final Map<String, PrepareOrderAccommodationUserTaskOutcome> values = new HashMap<String, PrepareOrderAccommodationUserTaskOutcome>(3);
        
        static {
            for (PrepareOrderAccommodationUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private PrepareOrderAccommodationUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public PrepareOrderAccommodationUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * Only process_order.
     */
    public enum ProcessOrderAccommodationUserTaskOutcome {
        PROCESS_ORDER("process_order");

        private final String value;
        private static final Map<String, ProcessOrderAccommodationUserTaskOutcome> values = new HashMap<String, ProcessOrderAccommodationUserTaskOutcome>(3);
        
        static {
            for (ProcessOrderAccommodationUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private ProcessOrderAccommodationUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public ProcessOrderAccommodationUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * CLOSE_ORDER's string is prepare_order, the same text as
     * PrepareOrderAccommodationUserTaskOutcome.PREPARE_ORDER; forValue("prepare_order") here
     * returns CLOSE_ORDER, and forValue("closed") returns CLOSED.
     */
    public enum CloseOrderAccommodationUserTaskOutcome {
        CLOSE_ORDER("prepare_order"),
        CLOSED("closed");
        
        private final String value;
        private static final Map<String, CloseOrderAccommodationUserTaskOutcome> values = new HashMap<String, CloseOrderAccommodationUserTaskOutcome>(3);
        
        static {
            for (CloseOrderAccommodationUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private CloseOrderAccommodationUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public CloseOrderAccommodationUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }


    /**
     * Three states. DRAFT maps to new while the others carry the sja_ prefix, e.g.
     * forValue("sja_done") is DONE and forValue("done") is null.
     */
    public enum SjaForActionUserTaskOutcome {
        DRAFT("new"),
        FOR_ACTION("sja_for_action"),
        DONE("sja_done");

        private final String value;
        private static final Map<String, SjaForActionUserTaskOutcome> values = new HashMap<String, SjaForActionUserTaskOutcome>(3);

        static {
            for (SjaForActionUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private SjaForActionUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public SjaForActionUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * Static nested holder for four RRM enums, whose strings take the form option-set name, dot,
     * choice, such as rrmForActionUserTaskOutcomeOptions.done. Refer to
     * RiskReducingMeasures.ForClosingUserTaskOutcome by its qualified name to keep it apart from
     * the top-level enum.
     */
    public static class RiskReducingMeasures {
        /**
         * Only DONE; capacity 1 matches the single entry.
         */
        public enum SetCurrentRiskUserTaskOutcome {
            DONE("rrmSetCurrentRiskUserTaskOutcomeOptions.done");

            private final String value;
            private static final Map<String, SetCurrentRiskUserTaskOutcome> values = new HashMap<String, SetCurrentRiskUserTaskOutcome>(1);

            static {
                for (SetCurrentRiskUserTaskOutcome outcome : values()) {
                    values.put(outcome.getValue(), outcome);
                }
            }

            private SetCurrentRiskUserTaskOutcome(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }

            public SetCurrentRiskUserTaskOutcome forValue(String value) {
                return values.get(value);
            }
        }

        /**
         * Only DONE, with the string rrmForActionUserTaskOutcomeOptions.done.
         */
        public enum ForActionUserTaskOutcome {
            DONE("rrmForActionUserTaskOutcomeOptions.done");

            private final String value;
            private static final Map<String, ForActionUserTaskOutcome> values = new HashMap<String, ForActionUserTaskOutcome>(1);

            static {
                for (ForActionUserTaskOutcome outcome : values()) {
                    values.put(outcome.getValue(), outcome);
                }
            }

            private ForActionUserTaskOutcome(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }

            public ForActionUserTaskOutcome forValue(String value) {
                return values.get(value);
            }
        }
        
        /**
         * Three choices. The full dotted string is the key, so forValue("closed") returns null and
         * forValue("rrmForClosingUserTaskOutcomeOptions.closed") returns CLOSE.
         */
        public enum ForClosingUserTaskOutcome {
            CLOSE("rrmForClosingUserTaskOutcomeOptions.closed"),
            RISK_IDENTIFIED("rrmForClosingUserTaskOutcomeOptions.risk_identified"),
            FOR_ACTION("rrmForClosingUserTaskOutcomeOptions.for_action");

            private final String value;
            private static final Map<String, ForClosingUserTaskOutcome> values = new HashMap<String, ForClosingUserTaskOutcome>(3);

            static {
                for (ForClosingUserTaskOutcome outcome : values()) {
                    values.put(outcome.getValue(), outcome);
                }
            }

            private ForClosingUserTaskOutcome(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }

            public ForClosingUserTaskOutcome forValue(String value) {
                return values.get(value);
            }
        }

        /**
         * Second closing enum with two choices and no RISK_IDENTIFIED. Its strings use the
         * rrmForClosingUserTask2OutcomeOptions prefix, so a string from ForClosingUserTaskOutcome
         * never matches here.
         */
        public enum ForClosingUserTask2Outcome {
            CLOSE("rrmForClosingUserTask2OutcomeOptions.closed"),
            FOR_ACTION("rrmForClosingUserTask2OutcomeOptions.for_action");

            private final String value;
            /**
             * Uses the diamond form; the inferred type is the same as the explicit one in the
             * sibling enums.
             */
            private static final Map<String, ForClosingUserTask2Outcome> values = new HashMap<>(2);

            static {
                for (ForClosingUserTask2Outcome outcome : values()) {
                    values.put(outcome.getValue(), outcome);
                }
            }

            private ForClosingUserTask2Outcome(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }

            public ForClosingUserTask2Outcome forValue(String value) {
                return values.get(value);
            }
        }
    }

    
    /**
     * Only commissioning_for_approval.
     */
    public enum MCCCommissioningPackagesReportReadyForCommissioningUserTaskOutcome {
        COMMISSIONING_FOR_APPROVAL("commissioning_for_approval");

        private final String value;
        private static final Map<String, MCCCommissioningPackagesReportReadyForCommissioningUserTaskOutcome> values = new HashMap<String, MCCCommissioningPackagesReportReadyForCommissioningUserTaskOutcome>(3);

        static {
            for (MCCCommissioningPackagesReportReadyForCommissioningUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private MCCCommissioningPackagesReportReadyForCommissioningUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public MCCCommissioningPackagesReportReadyForCommissioningUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    /**
     * approved or rejected.
     */
    public enum MCCCommissioningPackagesApproveCommissioningCompleteUserTaskOutcome {
        APPROVED("approved"),
        REJECTED("rejected");

        private final String value;
        private static final Map<String, MCCCommissioningPackagesApproveCommissioningCompleteUserTaskOutcome> values = new HashMap<String, MCCCommissioningPackagesApproveCommissioningCompleteUserTaskOutcome>(3);

        static {
            for (MCCCommissioningPackagesApproveCommissioningCompleteUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private MCCCommissioningPackagesApproveCommissioningCompleteUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public MCCCommissioningPackagesApproveCommissioningCompleteUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    /**
     * Only approved; forValue("rejected") returns null here.
     */
    public enum MCCCommissioningPackagesApproveTrialRunUserTaskOutcome {
        APPROVED("approved");

        private final String value;
        private static final Map<String, MCCCommissioningPackagesApproveTrialRunUserTaskOutcome> values = new HashMap<String, MCCCommissioningPackagesApproveTrialRunUserTaskOutcome>(3);

        static {
            for (MCCCommissioningPackagesApproveTrialRunUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private MCCCommissioningPackagesApproveTrialRunUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public MCCCommissioningPackagesApproveTrialRunUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    

    /**
     * Only report_fat_finished.
     */
    public enum MCCPackagesReportFATFinishedUserTaskOutcome {
        REPORT_FAT_FINISHED("report_fat_finished");

        private final String value;
        private static final Map<String, MCCPackagesReportFATFinishedUserTaskOutcome> values = new HashMap<String, MCCPackagesReportFATFinishedUserTaskOutcome>(3);

        static {
            for (MCCPackagesReportFATFinishedUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private MCCPackagesReportFATFinishedUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public MCCPackagesReportFATFinishedUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * approved or rejected.
     */
    public enum MCCPackagesApproveFATUserTaskOutcome {
        APPROVED("approved"),
        REJECTED("rejected");

        private final String value;
        private static final Map<String, MCCPackagesApproveFATUserTaskOutcome> values = new HashMap<String, MCCPackagesApproveFATUserTaskOutcome>(3);

        static {
            for (MCCPackagesApproveFATUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private MCCPackagesApproveFATUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public MCCPackagesApproveFATUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    
    /**
     * Only report_mechanical_complete.
     */
    public enum MCCPackagesReportMechanicalCompletionUserTaskOutcome {
        REPORT_MECHANICAL_COMPLETE("report_mechanical_complete");

        private final String value;
        private static final Map<String, MCCPackagesReportMechanicalCompletionUserTaskOutcome> values = new HashMap<String, MCCPackagesReportMechanicalCompletionUserTaskOutcome>(3);

        static {
            for (MCCPackagesReportMechanicalCompletionUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private MCCPackagesReportMechanicalCompletionUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public MCCPackagesReportMechanicalCompletionUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * approved or rejected.
     */
    public enum MCCPackagesApproveMechanicalCompletionUserTaskOutcome {
        APPROVED("approved"),
        REJECTED("rejected");

        private final String value;
        private static final Map<String, MCCPackagesApproveMechanicalCompletionUserTaskOutcome> values = new HashMap<String, MCCPackagesApproveMechanicalCompletionUserTaskOutcome>(3);

        static {
            for (MCCPackagesApproveMechanicalCompletionUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private MCCPackagesApproveMechanicalCompletionUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public MCCPackagesApproveMechanicalCompletionUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    
    /**
     * Only approved.
     */
    public enum MCCPackagesApproveTakeOverUserTaskOutcome {
        APPROVED("approved");

        private final String value;
        private static final Map<String, MCCPackagesApproveTakeOverUserTaskOutcome> values = new HashMap<String, MCCPackagesApproveTakeOverUserTaskOutcome>(3);

        static {
            for (MCCPackagesApproveTakeOverUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private MCCPackagesApproveTakeOverUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public MCCPackagesApproveTakeOverUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    
    /**
     * Only report_ready_for_completion.
     */
    public enum MCCPackagesReportReadyForCompletionUserTaskOutcome {
        REPORT_READY_FOR_COMPLETION("report_ready_for_completion");

        private final String value;
        private static final Map<String, MCCPackagesReportReadyForCompletionUserTaskOutcome> values = new HashMap<String, MCCPackagesReportReadyForCompletionUserTaskOutcome>(3);

        static {
            for (MCCPackagesReportReadyForCompletionUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private MCCPackagesReportReadyForCompletionUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public MCCPackagesReportReadyForCompletionUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    
    
    
    /**
     * approved or rejected.
     */
    public enum MCCPackagesApproveCompletionUserTaskOutcome {
        APPROVED("approved"),
        REJECTED("rejected");

        private final String value;
        private static final Map<String, MCCPackagesApproveCompletionUserTaskOutcome> values = new HashMap<String, MCCPackagesApproveCompletionUserTaskOutcome>(3);

        static {
            for (MCCPackagesApproveCompletionUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private MCCPackagesApproveCompletionUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public MCCPackagesApproveCompletionUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    
    /**
     * The same three review strings as the first three of CompanyReviewOutcome, without the
     * returned option.
     */
    public enum CivilCompanyReviewOutcome {
        APPROVED("approve"),
        APPROVED_WITH_COMMENTS("approve-with-comments"),
        REJECTED("reject");

        private String value;
        private static final Map<String, CivilCompanyReviewOutcome> values = new HashMap<String, CivilCompanyReviewOutcome>();
        static {
            for (CivilCompanyReviewOutcome e : values()) {
                values.put(e.getValue(), e);
            }
        }

        private CivilCompanyReviewOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        public static CivilCompanyReviewOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * Only the prefixed string tqForClarificationUserTaskOutcome_reply; forValue("reply") returns
     * null.
     */
    public enum CivilTqForClarificationUserTaskOutcome {
        REPLY("tqForClarificationUserTaskOutcome_reply");
        
        private final String value;
        private static final Map<String, CivilTqForClarificationUserTaskOutcome> values = new HashMap<String, CivilTqForClarificationUserTaskOutcome>(1);
        
        static {
            for (CivilTqForClarificationUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private CivilTqForClarificationUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public CivilTqForClarificationUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * Two choices against an initial capacity of 1; the HashMap grows as needed, so both strings
     * are still found.
     */
    public enum CivilTqConsiderReplyUserTaskOutcome {
        CLOSE("tqConsiderReplyUserTaskOutcome_close"),
        FOR_CLARIFICATION("tqConsiderReplyUserTaskOutcome_for_clarification");
        
        private final String value;
        private static final Map<String, CivilTqConsiderReplyUserTaskOutcome> values = new HashMap<String, CivilTqConsiderReplyUserTaskOutcome>(1);
        
        static {
            for (CivilTqConsiderReplyUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private CivilTqConsiderReplyUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public CivilTqConsiderReplyUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    
    /**
     * approved or rejected, the same strings as ApproveMilestoneOutcome.
     */
    public enum CivilApproveMilestoneOutcome {
        APPROVED("approved"),
        REJECTED("rejected");
        
        private final String value;
        private static final Map<String, CivilApproveMilestoneOutcome> values = new HashMap<String, CivilApproveMilestoneOutcome>();
        static {
            for (CivilApproveMilestoneOutcome e : values()) {
                values.put(e.getValue(), e);
            }
        }
        
        private CivilApproveMilestoneOutcome(String outcome) {
            this.value = outcome;
        }
        
        public String getValue() {
            return value;
        }
        
        public static CivilApproveMilestoneOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * approved or rejected, the same strings as ApproveInvoiceOutcome.
     */
    public enum CivilApproveInvoiceOutcome {
        APPROVED("approved"),
        REJECTED("rejected");
        
        private final String value;
        private static final Map<String, CivilApproveInvoiceOutcome> values = new HashMap<String, CivilApproveInvoiceOutcome>();
        static {
            for (CivilApproveInvoiceOutcome e : values()) {
                values.put(e.getValue(), e);
            }
        }
        
        private CivilApproveInvoiceOutcome(String outcome) {
            this.value = outcome;
        }
        
        public String getValue() {
            return value;
        }
        
        public static CivilApproveInvoiceOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * approve, approve-with-comments or reject.
     */
    public enum CompanysDocumentReviewOutcome {
        APPROVED("approve"),
        APPROVED_WITH_COMMENTS("approve-with-comments"),
        REJECTED("reject");

        private String value;
        private static final Map<String, CompanysDocumentReviewOutcome> values = new HashMap<String, CompanysDocumentReviewOutcome>();
        static {
            for (CompanysDocumentReviewOutcome e : values()) {
                values.put(e.getValue(), e);
            }
        }

        private CompanysDocumentReviewOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        public static CompanysDocumentReviewOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * for_approval or end_task.
     */
    public enum CivilMeasuredQuantityStartWFUserTaskOutcome {
        FOR_APPROVAL("for_approval"),
        END_TASK("end_task");
        
        private final String value;
        private static final Map<String, CivilMeasuredQuantityStartWFUserTaskOutcome> values = new HashMap<String, CivilMeasuredQuantityStartWFUserTaskOutcome>();
        static {
            for (CivilMeasuredQuantityStartWFUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private CivilMeasuredQuantityStartWFUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public CivilMeasuredQuantityStartWFUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * approved or returned.
     */
    public enum CivilMeasuredQuantityForApprovalUserTaskOutcome {
        APPROVED("approved"),
        RETURNED("returned");
        
        private final String value;
        private static final Map<String, CivilMeasuredQuantityForApprovalUserTaskOutcome> values = new HashMap<String, CivilMeasuredQuantityForApprovalUserTaskOutcome>();
        static {
            for (CivilMeasuredQuantityForApprovalUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private CivilMeasuredQuantityForApprovalUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public CivilMeasuredQuantityForApprovalUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * FOR_APPROVAL has the same string, for_approval, as FOR_APPROVAL in the start-WF enum above.
     */
    public enum CivilMeasuredQuantityForCorrectionUserTaskOutcome {
        FOR_APPROVAL("for_approval");
        
        private final String value;
        private static final Map<String, CivilMeasuredQuantityForCorrectionUserTaskOutcome> values = new HashMap<String, CivilMeasuredQuantityForCorrectionUserTaskOutcome>();
        static {
            for (CivilMeasuredQuantityForCorrectionUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private CivilMeasuredQuantityForCorrectionUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public CivilMeasuredQuantityForCorrectionUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    /**
     * Only started_new_version.
     */
    public enum CivilMeasuredQuantityStartNewVersionTaskOutcome {
        STARTED_NEW_VERSION("started_new_version");
        
        private final String value;
        private static final Map<String, CivilMeasuredQuantityStartNewVersionTaskOutcome> values = new HashMap<String, CivilMeasuredQuantityStartNewVersionTaskOutcome>();
        static {
            for (CivilMeasuredQuantityStartNewVersionTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private CivilMeasuredQuantityStartNewVersionTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public CivilMeasuredQuantityStartNewVersionTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * Only done.
     */
    public enum SiteQueryForActionUserTaskOutcome {
        DONE("done");

        private final String value;
        private static final Map<String, SiteQueryForActionUserTaskOutcome> values = new HashMap<String, SiteQueryForActionUserTaskOutcome>(3);

        static {
            for (SiteQueryForActionUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private SiteQueryForActionUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public SiteQueryForActionUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * for_action or close.
     */
    public enum SiteQueryForClosingUserTaskOutcome {
        FOR_ACTION("for_action"),
        CLOSE("close");

        private final String value;
        private static final Map<String, SiteQueryForClosingUserTaskOutcome> values = new HashMap<String, SiteQueryForClosingUserTaskOutcome>(3);

        static {
            for (SiteQueryForClosingUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private SiteQueryForClosingUserTaskOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public SiteQueryForClosingUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * Only sqNgForClarificationUserTaskOutcome_reply.
     */
    public enum SiteQueryNgForClarificationUserTaskOutcome {
        REPLY("sqNgForClarificationUserTaskOutcome_reply");
        
        private final String value;
        private static final Map<String, SiteQueryNgForClarificationUserTaskOutcome> values = new HashMap<String, SiteQueryNgForClarificationUserTaskOutcome>(1);
        
        static {
            for (SiteQueryNgForClarificationUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private SiteQueryNgForClarificationUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public SiteQueryNgForClarificationUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * Two prefixed strings, one ending _close and one ending _for_clarification; forValue("close")
     * returns null.
     */
    public enum SiteQueryNgConsiderReplyUserTaskOutcome {
        CLOSE("sqNgConsiderReplyUserTaskOutcome_close"),
        FOR_CLARIFICATION("sqNgConsiderReplyUserTaskOutcome_for_clarification");
        
        private final String value;
        private static final Map<String, SiteQueryNgConsiderReplyUserTaskOutcome> values = new HashMap<String, SiteQueryNgConsiderReplyUserTaskOutcome>(1);
        
        static {
            for (SiteQueryNgConsiderReplyUserTaskOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }
        
        private SiteQueryNgConsiderReplyUserTaskOutcome(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        public SiteQueryNgConsiderReplyUserTaskOutcome forValue(String value) {
            return values.get(value);
        }
    }
    
    /**
     * Dotted strings prefixed swpReviewRequestOutcome., one for approve and one for reject.
     */
    public enum SafeWorkPermitReviewRequestOutcome {
        APPROVE("swpReviewRequestOutcome.approve"),
        REJECT("swpReviewRequestOutcome.reject");

        private final String value;
        private static final Map<String, SafeWorkPermitReviewRequestOutcome> values = new HashMap<>(2);

        static {
            for (SafeWorkPermitReviewRequestOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private SafeWorkPermitReviewRequestOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public SafeWorkPermitReviewRequestOutcome forValue(String value) {
            return values.get(value);
        }
    }

    /**
     * Dotted strings prefixed swpConsiderNewRequestOutcome., for for_approval and complete.
     */
    public enum SafeWorkPermitConsiderNewRequestOutcome {
        FOR_APPROVAL("swpConsiderNewRequestOutcome.for_approval"),
        COMPLETE("swpConsiderNewRequestOutcome.complete");

        private final String value;
        private static final Map<String, SafeWorkPermitConsiderNewRequestOutcome> values = new HashMap<>(2);

        static {
            for (SafeWorkPermitConsiderNewRequestOutcome outcome : values()) {
                values.put(outcome.getValue(), outcome);
            }
        }

        private SafeWorkPermitConsiderNewRequestOutcome(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public SafeWorkPermitConsiderNewRequestOutcome forValue(String value) {
            return values.get(value);
        }
    }

}
