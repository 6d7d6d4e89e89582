/*
 * Defines activity type keys as String constants, which are implicitly public, static and final
 * because they are interface fields. Apart from the first four, every key shares one datalist
 * namespace prefix, followed by a family slug and a suffix. Every family has -added and -deleted
 * suffixes. Some add -uploaded-attachment and -deleted-attachment, and others add -new-revision.
 * Because the values are plain Strings, two constants with the same text are equal under
 * String.equals and cannot be told apart by value.
 */
package no.quanolia.alfresco.repo.activities;

public interface LyseActivityType {

    /**
     * These four keys carry no datalist segment or family slug, so they sit outside the
     * added/deleted suffix scheme used below; the two attachment keys use "created" and "deleted"
     * instead.
     */
    String ATTACHMENT_CREATED = "no.quanolia.attachment.created";
    String ATTACHMENT_DELETED = "no.quanolia.attachment.deleted";
    String TASK_TRANSITION = "no.quanolia.task.transition";
    String COMMENT_REPLY = "no.quanolia.comment.reply";

    // CDL
    String CDL_ADDED = "no.quanolia.datalist.cdl-added";
    /**
     * This family, like engineering documentation, CDL contract, civil CDL and company
     * documentation, pairs added and deleted with a -new-revision key and defines no attachment
     * keys.
     */
    String CDL_DELETED = "no.quanolia.datalist.cdl-deleted";
    String CDL_NEW_REVISION = "no.quanolia.datalist.cdl-new-revision";

    // Engineering Documentation
    String ENG_ADDED = "no.quanolia.datalist.eng-added";
    String ENG_DELETED = "no.quanolia.datalist.eng-deleted";
    String ENG_NEW_REVISION = "no.quanolia.datalist.eng-new-revision";

    // CDL Contract Documentation
    String CDL_CONTRACT_ADDED = "no.quanolia.datalist.cdl-contract-added";
    String CDL_CONTRACT_DELETED = "no.quanolia.datalist.cdl-contract-deleted";
    String CDL_CONTRACT_NEW_REVISION = "no.quanolia.datalist.cdl-contract-new-revision";

    // QA datalist
    String QALIST_ITEM_ADDED = "no.quanolia.datalist.qa-added";
    String QALIST_ITEM_DELETED = "no.quanolia.datalist.qa-deleted";
    String QALIST_ITEM_UPLOADED_ATTACHMENT = "no.quanolia.datalist.qa-uploaded-attachment";
    String QALIST_ITEM_DELETED_ATTACHMENT = "no.quanolia.datalist.qa-deleted-attachment";

    // CDL Issue Punchlist
    String ISSUEPUNCHLIST_ITEM_ADDED = "no.quanolia.datalist.issuepunch-added";
    String ISSUEPUNCHLIST_ITEM_DELETED = "no.quanolia.datalist.issuepunch-deleted";
    String ISSUEPUNCHLIST_ITEM_UPLOADED_ATTACHMENT = "no.quanolia.datalist.issuepunch-uploaded-attachment";
    String ISSUEPUNCHLIST_ITEM_DELETED_ATTACHMENT = "no.quanolia.datalist.issuepunch-deleted-attachment";

    // PreCom Punchlist
    String PUNCHLIST_ITEM_ADDED = "no.quanolia.datalist.punch-added";
    String PUNCHLIST_ITEM_DELETED = "no.quanolia.datalist.punch-deleted";
    String PUNCHLIST_ITEM_UPLOADED_ATTACHMENT = "no.quanolia.datalist.punch-uploaded-attachment";
    String PUNCHLIST_ITEM_DELETED_ATTACHMENT = "no.quanolia.datalist.punch-deleted-attachment";

    // Civil Punchlist
    String CIVIL_PUNCHLIST_ITEM_ADDED = "no.quanolia.datalist.civil-punch-added";
    String CIVIL_PUNCHLIST_ITEM_DELETED = "no.quanolia.datalist.civil-punch-deleted";
    String CIVIL_PUNCHLIST_ITEM_UPLOADED_ATTACHMENT = "no.quanolia.datalist.civil-punch-uploaded-attachment";
    String CIVIL_PUNCHLIST_ITEM_DELETED_ATTACHMENT = "no.quanolia.datalist.civil-punch-deleted-attachment";

    // RUI
    String RUI_ITEM_ADDED = "no.quanolia.datalist.rui-added";
    String RUI_ITEM_DELETED = "no.quanolia.datalist.rui-deleted";
    /**
     * Unlike ADDED and DELETED just above, these two names omit ITEM, as do the attachment
     * constants of both MCC package families; references must use the exact names.
     */
    String RUI_UPLOADED_ATTACHMENT = "no.quanolia.datalist.rui-uploaded-attachment";
    String RUI_DELETED_ATTACHMENT = "no.quanolia.datalist.rui-deleted-attachment";

    // MCC Packages
    String MCC_PACKAGES_ITEM_ADDED = "no.quanolia.datalist.mcc-packages-added";
    String MCC_PACKAGES_ITEM_DELETED = "no.quanolia.datalist.mcc-packages-deleted";
    String MCC_PACKAGES_UPLOADED_ATTACHMENT = "no.quanolia.datalist.mcc-packages-uploaded-attachment";
    String MCC_PACKAGES_DELETED_ATTACHMENT = "no.quanolia.datalist.mcc-packages-deleted-attachment";

    // MCC Commissioning Packages
    String MCC_COMMISSIONING_PACKAGES_ITEM_ADDED = "no.quanolia.datalist.mcc-commissioning-packages-added";
    String MCC_COMMISSIONING_PACKAGES_ITEM_DELETED = "no.quanolia.datalist.mcc-commissioning-packages-deleted";
    String MCC_COMMISSIONING_PACKAGES_UPLOADED_ATTACHMENT = "no.quanolia.datalist.mcc-commissioning-packages-uploaded-attachment";
    String MCC_COMMISSIONING_PACKAGES_DELETED_ATTACHMENT = "no.quanolia.datalist.mcc-commissioning-packages-deleted-attachment";

    // IRL
    String IRL_ADDED = "no.quanolia.datalist.irl-added";
    String IRL_DELETED = "no.quanolia.datalist.irl-deleted";
    String IRL_UPLOADED_ATTACHMENT = "no.quanolia.datalist.irl-uploaded-attachment";
    String IRL_DELETED_ATTACHMENT = "no.quanolia.datalist.irl-deleted-attachment";

    // IAS
    String IAS_ADDED = "no.quanolia.datalist.ias-added";
    String IAS_DELETED = "no.quanolia.datalist.ias-deleted";
    String IAS_UPLOADED_ATTACHMENT = "no.quanolia.datalist.ias-uploaded-attachment";
    String IAS_DELETED_ATTACHMENT = "no.quanolia.datalist.ias-deleted-attachment";

    // LOS
    String LOS_ADDED = "no.quanolia.datalist.los-added";
    String LOS_DELETED = "no.quanolia.datalist.los-deleted";
    String LOS_UPLOADED_ATTACHMENT = "no.quanolia.datalist.los-uploaded-attachment";
    String LOS_DELETED_ATTACHMENT = "no.quanolia.datalist.los-deleted-attachment";

    // EPB
    String EPB_ADDED = "no.quanolia.datalist.epb-added";
    String EPB_DELETED = "no.quanolia.datalist.epb-deleted";

    // Contact
    String CONTACT_ADDED = "no.quanolia.datalist.contact-added";
    String CONTACT_DELETED = "no.quanolia.datalist.contact-deleted";

    // Contracts
    String CONTRACT_ADDED = "no.quanolia.datalist.contract-added";
    String CONTRACT_DELETED = "no.quanolia.datalist.contract-deleted";
    String CONTRACT_UPLOADED_ATTACHMENT = "no.quanolia.datalist.contract-uploaded-attachment";
    String CONTRACT_DELETED_ATTACHMENT = "no.quanolia.datalist.contract-deleted-attachment";

    // Correspondence
    String CORRESPONDENCE_ADDED = "no.quanolia.datalist.correspondence-added";
    String CORRESPONDENCE_DELETED = "no.quanolia.datalist.correspondence-deleted";
    String CORRESPONDENCE_UPLOADED_ATTACHMENT = "no.quanolia.datalist.correspondence-uploaded-attachment";
    String CORRESPONDENCE_DELETED_ATTACHMENT = "no.quanolia.datalist.correspondence-deleted-attachment";

    // Various Documents
    String VARIOUS_DOC_ADDED = "no.quanolia.datalist.various-doc-added";
    String VARIOUS_DOC_DELETED = "no.quanolia.datalist.various-doc-deleted";
    String VARIOUS_DOC_UPLOADED_ATTACHMENT = "no.quanolia.datalist.various-doc-uploaded-attachment";
    String VARIOUS_DOC_DELETED_ATTACHMENT = "no.quanolia.datalist.various-doc-deleted-attachment";

    // Tenders
    String TENDER_ADDED = "no.quanolia.datalist.tender-added";
    String TENDER_DELETED = "no.quanolia.datalist.tender-deleted";
    String TENDER_UPLOADED_ATTACHMENT = "no.quanolia.datalist.tender-uploaded-attachment";
    String TENDER_DELETED_ATTACHMENT = "no.quanolia.datalist.tender-deleted-attachment";

    // Governing Documents
    String GOVERNING_DOC_ADDED = "no.quanolia.datalist.governing-doc-added";
    String GOVERNING_DOC_DELETED = "no.quanolia.datalist.governing-doc-deleted";
    String GOVERNING_DOC_UPLOADED_ATTACHMENT = "no.quanolia.datalist.governing-doc-uploaded-attachment";
    String GOVERNING_DOC_DELETED_ATTACHMENT = "no.quanolia.datalist.governing-doc-deleted-attachment";

    // Action List
    String ACTION_ADDED = "no.quanolia.datalist.action-added";
    String ACTION_DELETED = "no.quanolia.datalist.action-deleted";
    String ACTION_UPLOADED_ATTACHMENT = "no.quanolia.datalist.action-uploaded-attachment";
    String ACTION_DELETED_ATTACHMENT = "no.quanolia.datalist.action-deleted-attachment";

    // HSE NEC
    String HSE_NEC_ADDED = "no.quanolia.datalist.nec-added";
    String HSE_NEC_DELETED = "no.quanolia.datalist.nec-deleted";
    String HSE_NEC_UPLOADED_ATTACHMENT = "no.quanolia.datalist.nec-uploaded-attachment";
    String HSE_NEC_DELETED_ATTACHMENT = "no.quanolia.datalist.nec-deleted-attachment";

    // Meeting List
    String MEETING_ADDED = "no.quanolia.datalist.meeting-added";
    String MEETING_DELETED = "no.quanolia.datalist.meeting-deleted";

    // Milestones
    String MILESTONE_ADDED = "no.quanolia.datalist.milestone-added";
    String MILESTONE_DELETED = "no.quanolia.datalist.milestone-deleted";
    String MILESTONE_UPLOADED_ATTACHMENT = "no.quanolia.datalist.milestone-uploaded-attachment";
    String MILESTONE_DELETED_ATTACHMENT = "no.quanolia.datalist.milestone-deleted-attachment";

    // Monthly Report
    String MONTHLY_REPORT_ADDED = "no.quanolia.datalist.monthly-report-added";
    String MONTHLY_REPORT_DELETED = "no.quanolia.datalist.monthly-report-deleted";
    String MONTHLY_REPORT_UPLOADED_ATTACHMENT = "no.quanolia.datalist.monthly-report-uploaded-attachment";
    String MONTHLY_REPORT_DELETED_ATTACHMENT = "no.quanolia.datalist.monthly-report-deleted-attachment";

    // NCR
    String NCR_ADDED = "no.quanolia.datalist.ncr-added";
    String NCR_DELETED = "no.quanolia.datalist.ncr-deleted";
    String NCR_UPLOADED_ATTACHMENT = "no.quanolia.datalist.ncr-uploaded-attachment";
    String NCR_DELETED_ATTACHMENT = "no.quanolia.datalist.ncr-deleted-attachment";

    // Risk Register
    String RRM_ADDED = "no.quanolia.datalist.rrm-added";
    String RRM_DELETED = "no.quanolia.datalist.rrm-deleted";
    String RRM_UPLOADED_ATTACHMENT = "no.quanolia.datalist.rrm-uploaded-attachment";
    String RRM_DELETED_ATTACHMENT = "no.quanolia.datalist.rrm-deleted-attachment";

    // Variation Order
    String VO_ADDED = "no.quanolia.datalist.vo-added";
    String VO_DELETED = "no.quanolia.datalist.vo-deleted";
    String VO_UPLOADED_ATTACHMENT = "no.quanolia.datalist.vo-uploaded-attachment";
    String VO_DELETED_ATTACHMENT = "no.quanolia.datalist.vo-deleted-attachment";

    // Variation Order Request
    String VOR_ADDED = "no.quanolia.datalist.vor-added";
    String VOR_DELETED = "no.quanolia.datalist.vor-deleted";
    String VOR_UPLOADED_ATTACHMENT = "no.quanolia.datalist.vor-uploaded-attachment";
    String VOR_DELETED_ATTACHMENT = "no.quanolia.datalist.vor-deleted-attachment";

    // JSA
    String SJA_ADDED = "no.quanolia.datalist.sja-added";
    String SJA_DELETED = "no.quanolia.datalist.sja-deleted";
    String SJA_UPLOADED_ATTACHMENT = "no.quanolia.datalist.sja-uploaded-attachment";
    String SJA_DELETED_ATTACHMENT = "no.quanolia.datalist.sja-deleted-attachment";

    // I&C NEC
    String NEC_ADDED = "no.quanolia.datalist.nec-added";
    String NEC_DELETED = "no.quanolia.datalist.nec-deleted";
    String NEC_UPLOADED_ATTACHMENT = "no.quanolia.datalist.nec-uploaded-attachment";
    String NEC_DELETED_ATTACHMENT = "no.quanolia.datalist.nec-deleted-attachment";

    // Vendor Documents
    String VD_ADDED = "no.quanolia.datalist.vd-added";
    String VD_DELETED = "no.quanolia.datalist.vd-deleted";
    String VD_UPLOADED_ATTACHMENT = "no.quanolia.datalist.vd-uploaded-attachment";
    String VD_DELETED_ATTACHMENT = "no.quanolia.datalist.vd-deleted-attachment";

    // MEL list
    String MEL_ITEM_ADDED = "no.quanolia.datalist.mel-added";
    String MEL_ITEM_DELETED = "no.quanolia.datalist.mel-deleted";

    // Civil MQ list
    String CIVIL_MQ_ITEM_ADDED = "no.quanolia.datalist.civil-mq-added";
    String CIVIL_MQ_ITEM_DELETED = "no.quanolia.datalist.civil-mq-deleted";
    String CIVIL_MQ_UPLOADED_ATTACHMENT = "no.quanolia.datalist.civil-mq-uploaded-attachment";
    String CIVIL_MQ_DELETED_ATTACHMENT = "no.quanolia.datalist.civil-mq-deleted-attachment";

    // GEM list
    String GEM_ADDED = "no.quanolia.datalist.gem-added";
    String GEM_DELETED = "no.quanolia.datalist.gem-deleted";
    String GEM_UPLOADED_ATTACHMENT = "no.quanolia.datalist.gem-uploaded-attachment";
    String GEM_DELETED_ATTACHMENT = "no.quanolia.datalist.gem-deleted-attachment";

    // Civil CDL list
    String CDL_CIVIL_ADDED = "no.quanolia.datalist.cdl-civil-added";
    String CDL_CIVIL_DELETED = "no.quanolia.datalist.cdl-civil-deleted";
    String CDL_CIVIL_NEW_REVISION = "no.quanolia.datalist.cdl-civil-new-revision";

    // Civil technical query list
    String CIVIL_TECHNICAL_QUERY_ADDED = "no.quanolia.datalist.civil-technical-query-added";
    String CIVIL_TECHNICAL_QUERY_DELETED = "no.quanolia.datalist.civil-technical-query-deleted";
    String CIVIL_TECHNICAL_QUERY_UPLOADED_ATTACHMENT = "no.quanolia.datalist.civil-technical-query-uploaded-attachment";
    String CIVIL_TECHNICAL_QUERY_DELETED_ATTACHMENT = "no.quanolia.datalist.civil-technical-query-deleted-attachment";

    // Civil milestone list
    String CIVIL_MILESTONE_ADDED = "no.quanolia.datalist.civil-milestone-added";
    /**
     * "civil-milestone-added" ends with "milestone-added", the text of the MILESTONE keys above;
     * both families define the full four-key set.
     */
    String CIVIL_MILESTONE_DELETED = "no.quanolia.datalist.civil-milestone-deleted";
    String CIVIL_MILESTONE_UPLOADED_ATTACHMENT = "no.quanolia.datalist.civil-milestone-uploaded-attachment";
    String CIVIL_MILESTONE_DELETED_ATTACHMENT = "no.quanolia.datalist.civil-milestone-deleted-attachment";

    // Company Documentation
    String COMPANY_DOCUMENT_ADDED = "no.quanolia.datalist.company-document-added";
    String COMPANY_DOCUMENT_DELETED = "no.quanolia.datalist.company-document-deleted";
    String COMPANY_DOCUMENT_NEW_REVISION = "no.quanolia.datalist.company-document-new-revision";

    // Feedback list
    String FEEDBACK_ADDED = "no.quanolia.datalist.feedback-added";
    String FEEDBACK_DELETED = "no.quanolia.datalist.feedback-deleted";
    String FEEDBACK_UPLOADED_ATTACHMENT = "no.quanolia.datalist.feedback-uploaded-attachment";
    String FEEDBACK_DELETED_ATTACHMENT = "no.quanolia.datalist.feedback-deleted-attachment";

    // I&A Accommodation List
    String IACCOMMODATION_ADDED = "no.quanolia.datalist.iaccommodation-added";
    String IACCOMMODATION_DELETED = "no.quanolia.datalist.iaccommodation-deleted";
    String IACCOMMODATION_UPLOADED_ATTACHMENT = "no.quanolia.datalist.iaccommodation-uploaded-attachment";
    String IACCOMMODATION_DELETED_ATTACHMENT = "no.quanolia.datalist.iaccommodation-deleted-attachment";

    // Civil Correspondence List
    String CIVIL_CORRESPONDENCE_ADDED = "no.quanolia.datalist.civil-correspondence-added";
    String CIVIL_CORRESPONDENCE_DELETED = "no.quanolia.datalist.civil-correspondence-deleted";
    String CIVIL_CORRESPONDENCE_UPLOADED_ATTACHMENT = "no.quanolia.datalist.civil-correspondence-uploaded-attachment";
    String CIVIL_CORRESPONDENCE_DELETED_ATTACHMENT = "no.quanolia.datalist.civil-correspondence-deleted-attachment";

    // Civil Action List
    String CIVIL_ACTION_ADDED = "no.quanolia.datalist.civil.action-added";
    String CIVIL_ACTION_DELETED = "no.quanolia.datalist.civil.action-deleted";
    String CIVIL_ACTION_UPLOADED_ATTACHMENT = "no.quanolia.datalist.civil.action-uploaded-attachment";
    String CIVIL_ACTION_DELETED_ATTACHMENT = "no.quanolia.datalist.civil.action-deleted-attachment";

    // Civil QC List
    String CIVIL_QC_ADDED = "no.quanolia.datalist.civil-qc-added";
    String CIVIL_QC_DELETED = "no.quanolia.datalist.civil-qc-deleted";

    // Civil VO List
    String CIVIL_VO_ADDED = "no.quanolia.datalist.civil-vo-added";
    String CIVIL_VO_DELETED = "no.quanolia.datalist.civil-vo-deleted";

    // Civil VOR List
    String CIVIL_VOR_ADDED = "no.quanolia.datalist.civil-vor-added";
    String CIVIL_VOR_DELETED = "no.quanolia.datalist.civil-vor-deleted";
    String CIVIL_VOR_UPLOADED_ATTACHMENT = "no.quanolia.datalist.civil-vor-uploaded-attachment";
    String CIVIL_VOR_DELETED_ATTACHMENT = "no.quanolia.datalist.civil-vor-deleted-attachment";

    // Site Query List
    String SITE_QUERY_ADDED = "no.quanolia.datalist.site-query-added";
    String SITE_QUERY_DELETED = "no.quanolia.datalist.site-query-deleted";
    String SITE_QUERY_UPLOADED_ATTACHMENT = "no.quanolia.datalist.site-query-uploaded-attachment";
    String SITE_QUERY_DELETED_ATTACHMENT = "no.quanolia.datalist.site-query-deleted-attachment";

    // Generic Document datalist
    String GENERIC_DOCUMENT_ADDED = "no.quanolia.datalist.generic-document-added";
    String GENERIC_DOCUMENT_DELETED = "no.quanolia.datalist.generic-document-deleted";

    // Generic Action datalist
    String GENERIC_ACTION_ADDED = "no.quanolia.datalist.generic-action-added";
    String GENERIC_ACTION_DELETED = "no.quanolia.datalist.generic-action-deleted";

    // MCC Safe-Work Permit datalist
    String MCC_SAFE_WORK_PERMIT_ADDED = "no.quanolia.datalist.mcc-safe-work-permit-added";
    String MCC_SAFE_WORK_PERMIT_DELETED = "no.quanolia.datalist.mcc-safe-work-permit-deleted";

    // MCC Cable List
    String MCC_CABLES_ITEM_ADDED = "no.quanolia.datalist.mcc-cables-item-added";
    String MCC_CABLES_ITEM_DELETE = "no.quanolia.datalist.mcc-cables-item-deleted";
    

    // Datalists
    String DATALIST_ADDED = "no.quanolia.datalist.datalist-added";
    String DATALIST_DELETED = "no.quanolia.datalist.datalist-deleted";

}
