/*
 * Defines the qualified names of a custom Alfresco content model, together with the string codes
 * that its status and choice values use. Each QName constant pairs a namespace URI with a local
 * name through QName.createQName, and each is built once when the class loads. Most nested enums
 * store a code for each constant and build a static HashMap from code back to constant, so
 * getValue and forValue convert in both directions. MilestoneStatus and FeedbackStatus key that
 * map by constant name instead of by code. VariationOrderType, InterfaceActionPurpose and
 * CivilVariationOrderType have no map at all. Each map is filled only in its enum's static block
 * and is never written again by this code.
 */
package no.quanolia.alfresco.repo.model;

import java.util.HashMap;
import java.util.Map;

import org.alfresco.service.namespace.QName;

/**
 * Declared abstract with only static members, so it is never instantiated directly. Every field is
 * public static final and is computed when the class is first loaded, in source order.
 */
public abstract class LyseDatalistModel 
{
    /* The namespace URI */
    public static final String URI  = "http://ns.quanolia.no/model/datalist/1.0";
    
    /**
     * Used only by PROP_DATALIST_ITEM_TYPE and PROP_DATALIST_ITEM_ID, which places those two names
     * in a different namespace from the rest of the class.
     */
    public static final String DL_URI = "http://www.alfresco.org/model/datalist/1.0";
  
    /* The namespace prefix */
    public static final String NS_PREFIX = "lysedl";
    

    /**
     * Has the same local name itemId as PROP_DATALIST_ITEM_ID, but it is built on URI rather than
     * DL_URI, so the two QNames are not equal. Choose between them by namespace, not by the
     * near-identical constant names.
     */
    public static final QName PROP_DATALISTITEM_ID = QName.createQName(URI, "itemId");
    
    /**
     * This name and the next are the only ones built on DL_URI; moving either to URI would make it
     * a different QName.
     */
    public static final QName PROP_DATALIST_ITEM_TYPE = QName.createQName(DL_URI, "dataListItemType");    
    public static final QName PROP_DATALIST_ITEM_ID = QName.createQName(DL_URI, "itemId");
    
    /**
     * meta data
     */
    public static final QName TYPE_FILE_META_DATA_LIST = QName.createQName(URI, "fileMetaDataList");
    /**
     * All meta properties sit in URI with local names prefixed meta. Several constant names
     * shorten the local name, for example DOC_TITLE1 for metaDocumentTitle1 and FINAL_DOC for
     * metaFinalDocumentation, so search model definitions by the quoted string.
     */
    public static final QName PROP_META_TO_EXTERNAL = QName.createQName(URI, "metaToExternal");
    public static final QName PROP_META_FIRST_ISSUE_DATE = QName.createQName(URI, "metaFirstIssueDate");
    public static final QName PROP_META_DUE_DATE = QName.createQName(URI, "metaDueDate");
    public static final QName PROP_META_DOC_TITLE1 = QName.createQName(URI, "metaDocumentTitle1");
    public static final QName PROP_META_DOC_TITLE2 = QName.createQName(URI, "metaDocumentTitle2");
    public static final QName PROP_META_DOC_NUMBER = QName.createQName(URI, "metaDocumentNumber");
    public static final QName PROP_META_BUDGET_HOURS = QName.createQName(URI, "metaBudgetHours");
    public static final QName PROP_META_REV_DATE = QName.createQName(URI, "metaRevisionDate");
    public static final QName PROP_META_DOC_TYPE = QName.createQName(URI, "metaDocumentType");
    public static final QName PROP_META_FINAL_DOC = QName.createQName(URI, "metaFinalDocumentation");
    public static final QName PROP_META_REV_NUMBER = QName.createQName(URI, "metaRevisionNumber");
    public static final QName PROP_META_RESPONSIBLE = QName.createQName(URI, "metaResponsible");
    public static final QName PROP_META_CREATE_FILE = QName.createQName(URI, "metaCreateFile");
    
    /**
     * aspect & association for document in workflow
     */
    public static final QName ASSOC_DOCUMENT = QName.createQName(URI, "document");
    /**
     * An aspect name; the two properties that follow share its namespace and are separate local
     * names, workflowId and historicalWorkflowIds, so each is read and written as its own
     * property.
     */
    public static final QName ASPECT_WORKFLOW_RELATED = QName.createQName(URI, "workflowRelated");
    public static final QName PROP_WORKFLOW_ID = QName.createQName(URI, "workflowId");
    public static final QName PROP_HISTORICAL_WORKFLOW_IDS = QName.createQName(URI, "historicalWorkflowIds");
    
    /**
     * Task related
     */
    public static final QName TYPE_TASK_LIST = QName.createQName(URI, "taskList");
    /**
     * Task list properties, each local name prefixed task. TaskStatus below lists the codes new,
     * done and closed.
     */
    public static final QName PROP_TASK_TITLE = QName.createQName(URI, "taskTitle");
    public static final QName PROP_TASK_DUE_DATE = QName.createQName(URI, "taskDueDate");
    public static final QName PROP_TASK_PRIORITY = QName.createQName(URI, "taskPriority");
    public static final QName PROP_TASK_STATUS = QName.createQName(URI, "taskStatus");
    
    /**
     * workflow status
     */
    public static final QName TYPE_LYSE_DATALIST_STATUS_ITEM = QName.createQName(URI, "dataListStatusItem");
    /**
     * Local name statusPropertyName in URI; like every constant here, its value is fixed at class
     * load.
     */
    public static final QName PROP_STATUS_PROPERTY_NAME = QName.createQName(URI, "statusPropertyName");

    /**
     * Three codes: new, done and closed. The constructor stores each constant's code, and the
     * static block then indexes every constant by that code.
     */
    public static enum TaskStatus {
        NEW("new"),
        DONE("done"),
        CLOSED("closed");
        
        /**
         * Set only by the constructor. It is not declared final, but nothing in the enum assigns
         * it again.
         */
        private String value;
        /**
         * The lookup from code to constant. Java creates an enum's constants before it initializes
         * the enum's other static fields, so the constructor cannot put itself into this map. The
         * static block fills the map after all constants exist.
         */
        private static final Map<String, TaskStatus> values = new HashMap<String, TaskStatus>();

        static {
            // Runs once when the enum loads. values() returns all three constants in declaration
            // order, giving the entries new→NEW, done→DONE and closed→CLOSED. If two constants
            // shared a code, the later put would replace the earlier entry without warning.
            for (TaskStatus e : TaskStatus.values()) {
                values.put(e.getValue(), e);
            }
        }

        private TaskStatus(String value) {
            this.value = value;
        }
        
        public String getValue()
        {
            return value;
        }
        /**
         * Exact, case-sensitive match on the code. forValue("done") gives DONE, while
         * forValue("Done"), forValue("") and forValue(null) all give null because HashMap.get
         * returns null for any absent key, so callers must handle null.
         */
        public static TaskStatus forValue(String value) {
            return values.get(value);
        }
    };
    
    /**
     * Two codes, information and action, looked up by code. forValue("information") gives INFO,
     * but forValue("INFO") and forValue("info") give null, because the map never contains constant
     * names.
     */
    public static enum IssuePurpose {
        INFO("information"),
        ACTION("action");
        
        private String value;
        /**
         * Filled by the static block below, in the same way as the TaskStatus map.
         */
        private static final Map<String, IssuePurpose> values = new HashMap<String, IssuePurpose>();

        static {
            for (IssuePurpose e : IssuePurpose.values()) {
                values.put(e.getValue(), e);
            }
        }

        private IssuePurpose(String value) {
            this.value = value;
        }
        
        public String getValue()
        {
            return value;
        }
        public static IssuePurpose forValue(String value) {
            return values.get(value);
        }
    };
    
    /**
     * Five codes in a code-keyed map. FOR_CLOSING stores for_closing with an underscore, so
     * forValue("for_closing") gives FOR_CLOSING and forValue("for-closing") gives null.
     */
    public static enum IssueStatus {
        DONE("done"),
        CLOSED("closed"),
        ACTION("action"),
        DRAFT("draft"),
        FOR_CLOSING("for_closing");
        
        private String value;
        private static final Map<String, IssueStatus> values = new HashMap<String, IssueStatus>();

        static {
            // Indexes all five constants by code. The codes are all distinct, so no entry replaces
            // another.
            for (IssueStatus e : IssueStatus.values()) {
                values.put(e.getValue(), e);
            }
        }

        private IssueStatus(String value) {
            this.value = value;
        }
        
        public String getValue()
        {
            return value;
        }
        public static IssueStatus forValue(String value) {
            return values.get(value);
        }  
    };
    
    /**
     * Five codes in a code-keyed map. APPROVEDWITHCOMMENTS stores approved-with-comments with
     * hyphens, so forValue("approved_with_comments") gives null and only the hyphenated form
     * matches.
     */
    public static enum NcrStatus {
        DRAFT("draft"),
        REVIEW("review"),
        APPROVED("approved"),
        APPROVEDWITHCOMMENTS("approved-with-comments"),
        REJECTED("rejected");
        private String value;
        private static final Map<String, NcrStatus> values = new HashMap<String, NcrStatus>();

        static {
            for (NcrStatus e : NcrStatus.values()) {
                values.put(e.getValue(), e);
            }
        }

        private NcrStatus(String value) {
            this.value = value;
        }
        
        public String getValue()
        {
            return value;
        }

        /**
         * Returns null for any string that is not one of the five codes, including null and the
         * constant names.
         */
        public static NcrStatus forValue(String value) {
            return values.get(value);
        }        
    };
    
    /**
     * Codes company and contractor, looked up by code. CivilCorrespondenceFrom has identical codes
     * but is a separate type, so CorrespondenceFrom.COMPANY never equals
     * CivilCorrespondenceFrom.COMPANY; compare getValue results when mixing the two.
     */
    public static enum CorrespondenceFrom {
        COMPANY("company"),
        CONTRACTOR("contractor");
        
        private String value;
        private static final Map<String, CorrespondenceFrom> values = new HashMap<String, CorrespondenceFrom>();

        static {
            for (CorrespondenceFrom e : CorrespondenceFrom.values()) {
                values.put(e.getValue(), e);
            }
        }

        private CorrespondenceFrom(String value) {
            this.value = value;
        }
        
        public String getValue()
        {
            return value;
        }
        public static CorrespondenceFrom forValue(String value) {
            return values.get(value);
        }
    };
    
    /**
     * Codes action and information. The constant INFORMATION matches the code, unlike
     * IssuePurpose, where the same code information belongs to the constant INFO.
     */
    public static enum CorrespondencePurpose {
        ACTION("action"),
        INFORMATION("information");
        private String value;
        private static final Map<String, CorrespondencePurpose> values = new HashMap<String, CorrespondencePurpose>();

        static {
            for (CorrespondencePurpose e : CorrespondencePurpose.values()) {
                values.put(e.getValue(), e);
            }
        }

        private CorrespondencePurpose(String value) {
            this.value = value;
        }
        
        public String getValue()
        {
            return value;
        }

        public static CorrespondencePurpose forValue(String value) {
            return values.get(value);
        }        
    };
    
    /**
     * Codes draft, open and closed, looked up by code. CivilCorrespondenceStatus repeats these
     * exact codes as a distinct type.
     */
    public static enum CorrespondenceStatus {
        DRAFT("draft"),
        OPEN("open"),
        CLOSED("closed");
        private String value;
        private static final Map<String, CorrespondenceStatus> values = new HashMap<String, CorrespondenceStatus>();

        static {
            for (CorrespondenceStatus e : CorrespondenceStatus.values()) {
                values.put(e.getValue(), e);
            }
        }

        private CorrespondenceStatus(String value) {
            this.value = value;
        }
        
        public String getValue()
        {
            return value;
        }

        public static CorrespondenceStatus forValue(String value) {
            return values.get(value);
        }        
    };
    
    /**
     * Same codes and lookup as CorrespondenceFrom, but a separate enum, so values of the two types
     * are not interchangeable in switch statements or in equals.
     */
    public static enum CivilCorrespondenceFrom {
        COMPANY("company"),
        CONTRACTOR("contractor");
        
        private String value;
        private static final Map<String, CivilCorrespondenceFrom> values = new HashMap<String, CivilCorrespondenceFrom>();

        static {
            for (CivilCorrespondenceFrom e : CivilCorrespondenceFrom.values()) {
                values.put(e.getValue(), e);
            }
        }

        private CivilCorrespondenceFrom(String value) {
            this.value = value;
        }
        
        public String getValue()
        {
            return value;
        }
        public static CivilCorrespondenceFrom forValue(String value) {
            return values.get(value);
        }
    };
    
    /**
     * Mirrors CorrespondencePurpose, with action and information looked up by code.
     */
    public static enum CivilCorrespondencePurpose {
        ACTION("action"),
        INFORMATION("information");
        private String value;
        private static final Map<String, CivilCorrespondencePurpose> values = new HashMap<String, CivilCorrespondencePurpose>();

        static {
            for (CivilCorrespondencePurpose e : CivilCorrespondencePurpose.values()) {
                values.put(e.getValue(), e);
            }
        }

        private CivilCorrespondencePurpose(String value) {
            this.value = value;
        }
        
        public String getValue()
        {
            return value;
        }

        public static CivilCorrespondencePurpose forValue(String value) {
            return values.get(value);
        }        
    };
    
    /**
     * Mirrors CorrespondenceStatus, with draft, open and closed looked up by code.
     */
    public static enum CivilCorrespondenceStatus {
        DRAFT("draft"),
        OPEN("open"),
        CLOSED("closed");
        private String value;
        private static final Map<String, CivilCorrespondenceStatus> values = new HashMap<String, CivilCorrespondenceStatus>();

        static {
            for (CivilCorrespondenceStatus e : CivilCorrespondenceStatus.values()) {
                values.put(e.getValue(), e);
            }
        }

        private CivilCorrespondenceStatus(String value) {
            this.value = value;
        }
        
        public String getValue()
        {
            return value;
        }

        public static CivilCorrespondenceStatus forValue(String value) {
            return values.get(value);
        }        
    };
    
    /**
     * Codes done, closed and action in a code-keyed map. IssueStatus contains these three codes as
     * well, but as a different type.
     */
    public static enum RiskStatus {
        DONE("done"),
        CLOSED("closed"),
        ACTION("action");
        
        private String value;
        private static final Map<String, RiskStatus> values = new HashMap<String, RiskStatus>();

        static {
            for (RiskStatus e : RiskStatus.values()) {
                values.put(e.getValue(), e);
            }
        }

        private RiskStatus(String value) {
            this.value = value;
        }
        
        public String getValue()
        {
            return value;
        }
        public static RiskStatus forValue(String value) {
            return values.get(value);
        }         
    };
    
    /**
     * Eight codes. Unlike the enums above, its lookup map is keyed by the constant name, not by
     * the code, so forValue accepts strings such as DRAFT rather than draft.
     */
    public static enum MilestoneStatus {
        DRAFT("draft"),
        NOT_APPROVED("not_approved"),
        FOR_APPROVAL("for_approval"),
        APPROVED("approved"),
        INVOICE_NEW("invoice_new"),
        INVOICE_FOR_APPROVAL("invoice_for_approval"),
        INVOICE_APPROVED("invoice_approved"),
        INVOICE_REJECTED("invoice_rejected");

        /**
         * Final, so each constant's code cannot change after construction.
         */
        private final String value;
        private MilestoneStatus(String status) {
            this.value = status;
        }
        public String getValue() {
            return value;
        }

        /**
         * Declared after the constants and getValue but before the static block that fills it.
         * Static initializers run in source order, so the map must stay above that block.
         */
        private static final Map<String, MilestoneStatus> values = new HashMap<String, MilestoneStatus>();

        static {
            for (MilestoneStatus e : MilestoneStatus.values()) {
                // Keys are the constant names. forValue("INVOICE_FOR_APPROVAL") gives
                // INVOICE_FOR_APPROVAL, while forValue("invoice_for_approval"), the string that
                // getValue returns for that constant, gives null.
                values.put(e.name(), e);
            }
        }
        
        /**
         * Behaves like valueOf, except that an unknown name or null returns null instead of
         * throwing. forValue("APPROVED") gives APPROVED, and forValue("approved") gives null.
         */
        public static MilestoneStatus forValue(String value) {
            return values.get(value);
        }
    };
    
    /**
     * Codes vo and vor with no lookup map and no forValue. Turning a stored code back into a
     * constant means scanning values() and comparing each getValue.
     */
    public static enum VariationOrderType {
        VARIATION_ORDER("vo"),
        VARIATION_ORDER_REQUEST("vor");
        
        private final String value;
        private VariationOrderType(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
    };
    
    /**
     * Same codes as IssuePurpose, information and action, but with no reverse lookup. Its value
     * field is not final, though only the constructor sets it.
     */
    public static enum InterfaceActionPurpose {
        INFO("information"),
        ACTION("action");
        
        private String value;
        private InterfaceActionPurpose(String value) {
            this.value = value;
        }
        public String getValue()
        {
            return value;
        }
    };
    
    /**
     * Five codes, looked up by constant name as in MilestoneStatus. CLOSE has the code closed, so
     * forValue("CLOSE") gives CLOSE while forValue("closed") gives null.
     */
    public static enum FeedbackStatus {
        DRAFT("draft"),
        NEW("new"),
        SENT("sent"),
        RETURN("return"),
        CLOSE("closed");

        private final String value;

        private FeedbackStatus(String status) {
            this.value = status;
        }

        public String getValue() {
            return value;
        }

        /**
         * Must remain above the static block below, for the same source-order reason as the
         * MilestoneStatus map.
         */
        private static final Map<String, FeedbackStatus> values = new HashMap<String, FeedbackStatus>();

        static {
            // Keys are DRAFT, NEW, SENT, RETURN and CLOSE, which are the constant names, not the
            // codes.
            for (FeedbackStatus e : FeedbackStatus.values()) {
                values.put(e.name(), e);
            }
        }
        
        public static FeedbackStatus forValue(String value) {
            return values.get(value);
        }
    };
    
    /**
     * Same codes as VariationOrderType, vo and vor, as a separate type with no lookup. Values of
     * the two enums never compare equal.
     */
    public static enum CivilVariationOrderType {
        VARIATION_ORDER("vo"),
        VARIATION_ORDER_REQUEST("vor");
        
        private final String value;
        private CivilVariationOrderType(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
    };
    
    /**
     * Returns to the code-keyed pattern. forValue("prepare_order") gives PREPARE_ORDER, and
     * forValue("PREPARE_ORDER") gives null.
     */
    public static enum AccommodationStatus {
        DRAFT("draft"),
        PREPARE_ORDER("prepare_order"),
        PROCESS_ORDER("process_order"),
        CLOSE_ORDER("close_order"),
        CLOSED("closed");
        private String value;
        private static final Map<String, AccommodationStatus> values = new HashMap<String, AccommodationStatus>();

        static {
            // Indexes the five constants by their underscore codes, which are all distinct.
            for (AccommodationStatus e : AccommodationStatus.values()) {
                values.put(e.getValue(), e);
            }
        }

        private AccommodationStatus(String value) {
            this.value = value;
        }
        
        public String getValue()
        {
            return value;
        }
        public static AccommodationStatus forValue(String value) {
            return values.get(value);
        }   
    };
    
    /**
     * One type and eight properties, all with local names prefixed issue; purpose and status have
     * their own properties, issuePurpose and issueStatus.
     */
    public static final QName TYPE_ISSUE_LIST = QName.createQName(URI, "issueList");
    public static final QName PROP_ISSUE_DUE_DATE = QName.createQName(URI, "issueDueDate");
    public static final QName PROP_ISSUE_TITLE = QName.createQName(URI, "issueTitle");
    public static final QName PROP_ISSUE_DESCRIPTION = QName.createQName(URI, "issueDescription");
    public static final QName PROP_ISSUE_PURPOSE = QName.createQName(URI, "issuePurpose");
    public static final QName PROP_ISSUE_AREA = QName.createQName(URI, "issueArea");
    public static final QName PROP_ISSUE_STATUS = QName.createQName(URI, "issueStatus");
    public static final QName PROP_ISSUE_ACTION = QName.createQName(URI, "issueAction");
    public static final QName PROP_ISSUE_CONCLUSION = QName.createQName(URI, "issueConclusion");  
    
    /**
     * One type and seven properties prefixed ncr. Constant names and local names match apart from
     * case and separators.
     */
    public static final QName TYPE_NCR_LIST = QName.createQName(URI, "ncrList");
    public static final QName PROP_NCR_DATE = QName.createQName(URI, "ncrDate");
    public static final QName PROP_NCR_STATUS = QName.createQName(URI, "ncrStatus");
    public static final QName PROP_NCR_HEADING = QName.createQName(URI, "ncrHeading");
    public static final QName PROP_NCR_DESCRIPTION = QName.createQName(URI, "ncrDescription");
    public static final QName PROP_NCR_REASON = QName.createQName(URI, "ncrReason");
    public static final QName PROP_NCR_CONSEQUENCES = QName.createQName(URI, "ncrConsequences");
    public static final QName PROP_NCR_RESPONSE = QName.createQName(URI, "ncrResponse");

    /**
     * One type and six properties. The civil block below repeats each one with a civil prefix, so
     * each civil QName differs from its plain counterpart.
     */
    public static final QName TYPE_CORRESPONDENCE_ITEM = QName.createQName(URI, "correspondenceItem");
    public static final QName PROP_CORRESPONDENCE_TITLE = QName.createQName(URI, "correspondenceTitle");
    public static final QName PROP_CORRESPONDENCE_FROM = QName.createQName(URI, "correspondenceFrom");
    public static final QName PROP_CORRESPONDENCE_PURPOSE = QName.createQName(URI, "correspondencePurpose");
    public static final QName PROP_CORRESPONDENCE_DATE = QName.createQName(URI, "correspondenceDate");
    public static final QName PROP_CORRESPONDENCE_DUE_DATE = QName.createQName(URI, "correspondenceDueDate");
    public static final QName PROP_CORRESPONDENCE_STATUS = QName.createQName(URI, "correspondenceStatus");
    
    /**
     * Local names carry the civil prefix, for example civilCorrespondenceStatus, which keeps them
     * distinct from the correspondence names above.
     */
    public static final QName TYPE_CIVIL_CORRESPONDENCE_ITEM = QName.createQName(URI, "civilCorrespondenceItem");
    public static final QName PROP_CIVIL_CORRESPONDENCE_TITLE = QName.createQName(URI, "civilCorrespondenceTitle");
    public static final QName PROP_CIVIL_CORRESPONDENCE_FROM = QName.createQName(URI, "civilCorrespondenceFrom");
    public static final QName PROP_CIVIL_CORRESPONDENCE_PURPOSE = QName.createQName(URI, "civilCorrespondencePurpose");
    public static final QName PROP_CIVIL_CORRESPONDENCE_DATE = QName.createQName(URI, "civilCorrespondenceDate");
    public static final QName PROP_CIVIL_CORRESPONDENCE_DUE_DATE = QName.createQName(URI, "civilCorrespondenceDueDate");
    public static final QName PROP_CIVIL_CORRESPONDENCE_STATUS = QName.createQName(URI, "civilCorrespondenceStatus");
    
    /**
     * An aspect and an association with local names hasAttachmentFolder and attachments.
     * ASSOC_ATTACHMENT_FOLDER below, attachmentFolder, is a third and different name.
     */
    public static final QName ASPECT_HAS_ATTACHMENT_FOLDER = QName.createQName(URI, "hasAttachmentFolder");
    public static final QName ASSOC_ATTACHMENTS = QName.createQName(URI, "attachments");
    
    /**
     * Aspect and association differ only in the Aspect suffix of the local name,
     * linkedDoclibFolderAspect versus linkedDoclibFolder.
     */
    public static final QName ASPECT_LINKED_DOCLIB_FOLDER = QName.createQName(URI, "linkedDoclibFolderAspect");
    public static final QName ASSOC_LINKED_DOCLIB_FOLDER = QName.createQName(URI, "linkedDoclibFolder");
    
    /**
     * The association is declared before its aspect. This order has no effect, because each
     * constant depends only on URI.
     */
    public static final QName ASSOC_VOR_DOCUMENTS = QName.createQName(URI, "vorDocuments");
    public static final QName ASPECT_VOR_DOCUMENTS = QName.createQName(URI, "vorDocumentsAspect");

    public static final QName ASSOC_ATTACHMENT_FOLDER = QName.createQName(URI, "attachmentFolder");
    /**
     * Associations responsibles and the aspect hasResponsibles; responsibleGroups below is a
     * separate association.
     */
    public static final QName ASSOC_RESPONSIBLES = QName.createQName(URI, "responsibles");
    public static final QName ASPECT_HAS_RESPONSIBLES = QName.createQName(URI, "hasResponsibles");
    
    public static final QName ASSOC_RESPONSIBLE_GROUPS = QName.createQName(URI, "responsibleGroups");
    /**
     * The local name begins with new, newResponsibleGroupsAsText, which the constant name leaves
     * out; search for the quoted string, not the constant name.
     */
    public static final QName PROP_RESPONSIBLE_GROUPS_AS_TEXT = QName.createQName(URI, "newResponsibleGroupsAsText");
    
    public static final QName ASSOC_REPLIES = QName.createQName(URI, "replies");
       
    /**
     * The constant is named TYPE_RISK_LIST, but the local name is riskDataList. It is followed by
     * twelve risk properties and one association.
     */
    public static final QName TYPE_RISK_LIST = QName.createQName(URI, "riskDataList");
    public static final QName PROP_RISK_AREA = QName.createQName(URI, "riskArea");
    public static final QName PROP_RISK_CATEGORY = QName.createQName(URI, "riskCategory");
    public static final QName PROP_RISK_HEADING = QName.createQName(URI, "riskHeading");
    public static final QName PROP_RISK_DESCRIPTION = QName.createQName(URI, "riskDescription");
    public static final QName PROP_RISK_CONSEQUENCE = QName.createQName(URI, "riskConsequence");
    public static final QName PROP_RISK_REFERENCE = QName.createQName(URI, "riskReference");
    public static final QName PROP_RISK_PROBABILITY = QName.createQName(URI, "riskProbability");
    public static final QName PROP_RISK_VALUE = QName.createQName(URI, "riskValue");
    public static final QName PROP_RISK_ACTIONS = QName.createQName(URI, "riskActions");
    public static final QName PROP_RISK_DUE_DATE = QName.createQName(URI, "riskDueDate");
    /**
     * Local name riskCompletedCorrectiveAction. Like its neighbours, it is a plain property in
     * URI.
     */
    public static final QName PROP_RISK_COMPLETED_CORRECTIVE_ACTION= QName.createQName(URI, "riskCompletedCorrectiveAction");
    public static final QName PROP_RISK_STATUS = QName.createQName(URI, "riskStatus");
    /**
     * The only association in the risk group; the other risk names are properties.
     */
    public static final QName ASSOC_RISK_RESPONSIBLE = QName.createQName(URI, "riskResponsible");
    
    /**
     * Three associations followed by three text properties. Two of those local names start with
     * new, newCdlCompanyReviewersAsText and newCdlInterfaceReviewersAsText, while
     * cdlCompanyReviewResponsibleAsText does not.
     */
    public static final QName TYPE_CDL_LIST = QName.createQName(URI, "cdlDataList");
    public static final QName ASSOC_CDL_COMPANY_REVIEW_RESPONSIBLE = QName.createQName(URI, "cdlCompanyReviewResponsible");      
    public static final QName ASSOC_CDL_COMPANY_REVIEWERS = QName.createQName(URI, "cdlCompanyReviewers");
    public static final QName ASSOC_CDL_INTERFACE_REVIEWERS = QName.createQName(URI, "cdlInterfaceReviewers");
    
    public static final QName PROP_CDL_COMPANY_REVIEW_RESPONSIBLE_AS_TEXT = QName.createQName(URI, "cdlCompanyReviewResponsibleAsText");      
    public static final QName PROP_CDL_COMPANY_REVIEWERS_AS_TEXT = QName.createQName(URI, "newCdlCompanyReviewersAsText");
    public static final QName PROP_CDL_INTERFACE_REVIEWERS_AS_TEXT = QName.createQName(URI, "newCdlInterfaceReviewersAsText");
    
    /**
     * Two associations and two AsText properties. Here the constant names spell ASTEXT, and
     * neither local name has a new prefix.
     */
    public static final QName TYPE_CONTRACT_LIST = QName.createQName(URI, "contractDataList");
    public static final QName ASSOC_CONTRACT_CONTRACTOR_REVIEW_RESPONSIBLE = QName.createQName(URI, "contractContractorReviewResponsible");      
    public static final QName ASSOC_CONTRACT_CONTRACTOR_REVIEWERS = QName.createQName(URI, "contractContractorReviewers");
    
    public static final QName PROP_CONTRACT_CONTRACTOR_REVIEWERS_ASTEXT = QName.createQName(URI, "contractContractorReviewersAsText");
    public static final QName PROP_CONTRACT_CONTRACTOR_REVIEW_RESPONSIBLE_ASTEXT = QName.createQName(URI, "contractContractorReviewResponsibleAsText");
    
    /**
     * Civil contract list with two associations and, unlike the contract list above, no AsText
     * properties.
     */
    public static final QName TYPE_CIVIL_CONTRACT_LIST = QName.createQName(URI, "civilContractDataList");
    public static final QName ASSOC_CIVIL_CONTRACT_CONTRACTOR_REVIEW_RESPONSIBLE = QName.createQName(URI, "civilContractContractorReviewResponsible");      
    public static final QName ASSOC_CIVIL_CONTRACT_CONTRACTOR_REVIEWERS = QName.createQName(URI, "civilContractContractorReviewers");
    
    /**
     * Follows the CDL pattern. The reviewers and interface-reviewers text properties start with
     * new in their local names, and the review-responsible one does not.
     */
    public static final QName TYPE_COMPANYS_DOCUMENT_LIST = QName.createQName(URI, "companysDocumentDataList");
    public static final QName ASSOC_COMPANYS_DOCUMENT_COMPANY_REVIEW_RESPONSIBLE = QName.createQName(URI, "companysDocumentCompanyReviewResponsible");      
    public static final QName ASSOC_COMPANYS_DOCUMENT_COMPANY_REVIEWERS = QName.createQName(URI, "companysDocumentCompanyReviewers");
    public static final QName ASSOC_COMPANYS_DOCUMENT_INTERFACE_REVIEWERS = QName.createQName(URI, "companysDocumentInterfaceReviewers");
    
    public static final QName PROP_COMPANYS_DOCUMENT_COMPANY_REVIEW_RESPONSIBLE_AS_TEXT = QName.createQName(URI, "companysDocumentCompanyReviewResponsibleAsText");      
    public static final QName PROP_COMPANYS_DOCUMENT_COMPANY_REVIEWERS_AS_TEXT = QName.createQName(URI, "newCompanysDocumentCompanyReviewersAsText");
    public static final QName PROP_COMPANYS_DOCUMENT_INTERFACE_REVIEWERS_AS_TEXT = QName.createQName(URI, "newCompanysDocumentInterfaceReviewersAsText");
    
    /**
     * Associations irlRequirementDefiner and irlSupplier. The paired properties use different
     * stems, irlDefinerProp and irlSupplierProp.
     */
    public static final QName TYPE_IRL_LIST = QName.createQName(URI, "irlDataList");
    public static final QName ASSOC_IRL_REQUIREMENT_DEFINER = QName.createQName(URI, "irlRequirementDefiner");    
    public static final QName ASSOC_IRL_SUPPLIER = QName.createQName(URI, "irlSupplier");    
    
    public static final QName PROP_IRL_DEFINER = QName.createQName(URI, "irlDefinerProp");
    public static final QName PROP_IRL_SUPPLIER = QName.createQName(URI, "irlSupplierProp");
    
    
    /**
     * The local name is logisticScheduleDatalist, with a lower-case l in list, unlike the DataList
     * spelling in nearby names.
     */
    public static final QName TYPE_LOS_LIST = QName.createQName(URI, "logisticScheduleDatalist");
    
    /**
     * EPB names: the association epbContract and the property epbContractProp, and below the
     * supplier and installation-responsible pairs, each property carrying a Prop suffix.
     */
    public static final QName TYPE_EPB_LIST = QName.createQName(URI, "epbDataList");
    public static final QName ASSOC_EPB_CONTRACT = QName.createQName(URI, "epbContract");    
    public static final QName PROP_EPB_CONTRACT = QName.createQName(URI, "epbContractProp");
    
    
    public static final QName ASSOC_EPB_INSTALLATION_RESPONSIBLE = QName.createQName(URI, "epbInstallationResponsible");    
    public static final QName ASSOC_EPB_SUPPLIER = QName.createQName(URI, "epbSupplier");    
    
    public static final QName PROP_EPB_SUPPLIER = QName.createQName(URI, "epbSupplierProp");
    public static final QName PROP_EPB_INSTALLATION_RESPONSIBLE = QName.createQName(URI, "epbInstallationResponsibleProp");    
    
    /**
     * IAS names: two associations and two AsText properties with no new prefix.
     */
    public static final QName TYPE_IAS_LIST = QName.createQName(URI, "iasDataList");

    public static final QName ASSOC_IAS_INTERFACE_SUPPLIER = QName.createQName(URI, "iasInterfaceSupplier");    
    public static final QName ASSOC_IAS_INTERFACE_RECEIVER = QName.createQName(URI, "iasInterfaceReceiver");    
    
    public static final QName PROP_IAS_INTERFACE_SUPPLIER_AS_TEXT = QName.createQName(URI, "iasInterfaceSupplierAsText");
    public static final QName PROP_IAS_INTERFACE_RECEIVER_AS_TEXT = QName.createQName(URI, "iasInterfaceReceiverAsText");
    
    
    /**
     * The type qaList, with the association qaResponsible and the property qaResponsibleProp as
     * separate names.
     */
    public static final QName TYPE_QA_LIST = QName.createQName(URI, "qaList"); 

    public static final QName ASSOC_QA_RESPONSIBLE = QName.createQName(URI, "qaResponsible");
    public static final QName PROP_QA_RESPONSIBLE = QName.createQName(URI, "qaResponsibleProp");
    
    /**
     * Three distinct punch list types: punchList, issuePunchList and civilPunchList.
     */
    public static final QName TYPE_PUNCH_LIST = QName.createQName(URI, "punchList");
    public static final QName TYPE_ISSUE_PUNCH_LIST = QName.createQName(URI, "issuePunchList");
    public static final QName TYPE_CIVIL_PUNCH_LIST = QName.createQName(URI, "civilPunchList");


    /**
     * Local names hseAction and mccAction have no List suffix, even though the constants end in
     * LIST.
     */
    public static final QName TYPE_HSE_ACTION_LIST = QName.createQName(URI, "hseAction");
    public static final QName TYPE_MCC_ACTION_LIST = QName.createQName(URI, "mccAction");
    
    public static final QName TYPE_ACTION_WITH_PROJECT_LIST = QName.createQName(URI, "actionWithProject");
    
    /**
     * siteQuery and siteQueries are different local names, so these two constants name two
     * separate types.
     */
    public static final QName TYPE_SITE_QUERY_LIST = QName.createQName(URI, "siteQuery");
    public static final QName TYPE_SITE_QUERY_NG_LIST = QName.createQName(URI, "siteQueries");
   
   public static final QName TYPE_RUI_LIST = QName.createQName(URI, "ruiList");
   public static final QName TYPE_MEL_LIST = QName.createQName(URI, "melList");
   public static final QName TYPE_HSE_MEETING_LIST = QName.createQName(URI, "hseMeetingList");
   public static final QName TYPE_CIVIL_MEETING_LIST = QName.createQName(URI, "civilMeetingList");
   /**
    * The constant is TYPE_NEC_LIST, but the local name is hseNec.
    */
   public static final QName TYPE_NEC_LIST = QName.createQName(URI, "hseNec");
   public static final QName TYPE_GENERIC_DOCUMENT_LIST = QName.createQName(URI, "genericDocumentList");
   public static final QName TYPE_GENERIC_ACTION_LIST = QName.createQName(URI, "genericActionList");
   
   /**
    * The aspect childAttachable and the association childAttachments.
    */
   public static final QName ASPECT_CHILD_ATTACHABLE = QName.createQName(URI, "childAttachable");
   public static final QName ASSOC_CHILD_ATTACHMENTS = QName.createQName(URI, "childAttachments");
      
   /**
    * The aspect milestoneAspect and the types milestoneItem and civilMilestone, followed by the
    * milestone properties. MilestoneStatus above lists its eight codes.
    */
   public static final QName ASPECT_MILESTONE = QName.createQName(URI, "milestoneAspect");
   public static final QName TYPE_MILESTONE_ITEM = QName.createQName(URI, "milestoneItem");
   /**
    * Local name civilMilestone, the same as TYPE_CIVIL_MILESTONE below. Both constants therefore
    * build equal QNames, and either one matches the same type.
    */
   public static final QName TYPE_CIVIL_MILESTONE_ITEM = QName.createQName(URI, "civilMilestone");
   public static final QName PROP_MILESTONE_ID = QName.createQName(URI, "milestoneId");
   public static final QName PROP_MILESTONE_HEADING = QName.createQName(URI, "milestoneHeading");
   public static final QName PROP_MILESTONE_INVOICEABLE = QName.createQName(URI, "milestoneInvoiceable");
   public static final QName PROP_MILESTONE_DATE = QName.createQName(URI, "milestoneDate");
   public static final QName PROP_MILESTONE_FORECAST_DATE = QName.createQName(URI, "milestoneForecastDate");
   public static final QName PROP_MILESTONE_STATUS = QName.createQName(URI, "milestoneStatus");
   
   /**
    * The aspect invoiceAspect and six properties. PROP_INVOICE_CONTRACTOR_REF uses the local name
    * invoiceContractorInvoiceNumber, not a name ending in Ref.
    */
   public static final QName ASPECT_INVOICE = QName.createQName(URI, "invoiceAspect");
   public static final QName PROP_INVOICE_PO = QName.createQName(URI, "invoicePO");
   public static final QName PROP_INVOICE_CONTRACTOR_REF = QName.createQName(URI, "invoiceContractorInvoiceNumber");
   public static final QName PROP_INVOICE_PERCENTAGE = QName.createQName(URI, "invoicePercentage");
   /**
    * Two amount properties whose local names end in NOK and EUR, so each currency is stored
    * separately.
    */
   public static final QName PROP_INVOICE_AMOUNT_NOK = QName.createQName(URI, "invoiceAmountNOK");
   public static final QName PROP_INVOICE_AMOUNT_EUR = QName.createQName(URI, "invoiceAmountEUR");
   public static final QName PROP_INVOICE_DATE = QName.createQName(URI, "invoiceDate");
   
   /**
    * The item type for the VOR names that follow; each local name is prefixed vor.
    */
   public static final QName TYPE_VARIATION_ORDER_REQUEST_ITEM = QName.createQName(URI, "variationOrderRequestItem");

   public static final QName PROP_VOR_HEADING = QName.createQName(URI, "vorHeading");
   public static final QName PROP_VOR_DESCRIPTION = QName.createQName(URI, "vorDescription");
   public static final QName PROP_VOR_COST_CONSEQUENCE = QName.createQName(URI, "vorCostConsequence");
   /**
    * The local names vorConsequenceNOK and vorConsequenceEUR drop the word Cost that the constant
    * names contain.
    */
   public static final QName PROP_VOR_COST_CONSEQUENCE_NOK = QName.createQName(URI, "vorConsequenceNOK");
   public static final QName PROP_VOR_COST_CONSEQUENCE_EUR = QName.createQName(URI, "vorConsequenceEUR");
   /**
    * vorScheduleConsequence and vorConsequenceSchedule are two different local names, and
    * therefore two different properties.
    */
   public static final QName PROP_VOR_SCHEDULE_CONSEQUENCE = QName.createQName(URI, "vorScheduleConsequence");
   public static final QName PROP_VOR_CONSEQUENCE_SCHEDULE = QName.createQName(URI, "vorConsequenceSchedule");
   public static final QName PROP_VOR_DATE = QName.createQName(URI, "vorDate");
   public static final QName PROP_VOR_REVISION = QName.createQName(URI, "vorRevision");
   public static final QName PROP_VOR_STATUS = QName.createQName(URI, "vorStatus");
   /**
    * VariationOrderType above lists the codes vo and vor.
    */
   public static final QName PROP_VOR_TYPE = QName.createQName(URI, "vorType");
   public static final QName PROP_VOR_ACTION = QName.createQName(URI, "vorAction");
   
   /**
    * Two associations and two aspects. Each aspect's local name is the association's name plus
    * Aspect.
    */
   public static final QName ASSOC_SIGNED_DOCUMENTS = QName.createQName(URI, "signedDocuments");
   public static final QName ASSOC_CONTRASIGNED_DOCUMENTS = QName.createQName(URI, "contrasignedDocuments");
   public static final QName ASPECT_SIGNED_DOCUMENTS = QName.createQName(URI, "signedDocumentsAspect");
   public static final QName ASPECT_CONTRASIGNED_DOCUMENTS = QName.createQName(URI, "contrasignedDocumentsAspect");
   
   /**
    * The type contract, distinct from contractDataList used by TYPE_CONTRACT_LIST.
    */
   public static final QName TYPE_CONTRACT = QName.createQName(URI, "contract");
   
   /**
    * The type meetingMinutes and the two associations generatedReport and generatedPdf.
    */
   public static final QName TYPE_MEETING_MINUTES = QName.createQName(URI, "meetingMinutes");
   public static final QName ASSOC_GENERATED_REPORT = QName.createQName(URI, "generatedReport");
   public static final QName ASSOC_GENERATED_PDF = QName.createQName(URI, "generatedPdf");
   
   /**
    * Meeting properties in URI. ASSOC_PROJECT_PARTICIPANTS at the end of the group is an
    * association, not a property.
    */
   public static final QName PROP_MEETING_TYPE = QName.createQName(URI, "meetingType");
   public static final QName PROP_MEETING_DOCUMENT_TYPE = QName.createQName(URI, "meetingDocumentType");
   public static final QName PROP_MEETING_TEXT = QName.createQName(URI, "meetingText");
   public static final QName PROP_MEETING_NUMBER = QName.createQName(URI, "meetingNumber");
   public static final QName PROP_MEETING_DATE = QName.createQName(URI, "meetingDate");
   public static final QName PROP_MEETING_LOCATION = QName.createQName(URI, "meetingLocation");
   public static final QName PROP_EXTERNAL_PARTICIPANTS = QName.createQName(URI, "externalParticipants");
   public static final QName PROP_EMAIL_MINUTES = QName.createQName(URI, "emailMinutes");
   public static final QName PROP_COPY_TO = QName.createQName(URI, "copyTo");
   public static final QName ASSOC_PROJECT_PARTICIPANTS = QName.createQName(URI, "projectParticipants");

   public static final QName TYPE_MONTHLY_REPORT = QName.createQName(URI, "monthlyReport");
   /**
    * Local name document, the same as ASSOC_DOCUMENT above. The two constants therefore build
    * equal QNames, although one is used as a type and the other as an association.
    */
   public static final QName TYPE_DOCUMENT = QName.createQName(URI, "document");
   public static final QName TYPE_TENDER_LIST = QName.createQName(URI, "tenderList");
   public static final QName TYPE_GOVERNING_DOCUMENT = QName.createQName(URI, "governingDocument");
   
   /**
    * The contact type and eight properties. Their local names, such as surname and email, have no
    * contact prefix.
    */
   public static final QName TYPE_CONTACT = QName.createQName(URI, "contact");
   public static final QName PROP_SURNAME = QName.createQName(URI, "surname");
   public static final QName PROP_GIVEN_NAME = QName.createQName(URI, "givenName");
   public static final QName PROP_PHONE = QName.createQName(URI, "phone");
   public static final QName PROP_EMAIL = QName.createQName(URI, "email");
   public static final QName PROP_COMPANY = QName.createQName(URI, "company");
   public static final QName PROP_HOLIDAY_THIS_YEAR = QName.createQName(URI, "holidayThisYear");
   public static final QName PROP_POSTAL_ADDRESS = QName.createQName(URI, "postalAddress");
   public static final QName PROP_ROLE = QName.createQName(URI, "role");
   
   /**
    * The interface action type and eight properties prefixed interfaceAction.
    * InterfaceActionPurpose above lists the codes information and action.
    */
   public static final QName TYPE_INTERFACE_ACTION = QName.createQName(URI, "interfaceAction");   
   public static final QName PROP_INTERFACE_ACTION_TITLE = QName.createQName(URI, "interfaceActionTitle");
   public static final QName PROP_INTERFACE_ACTION_DESCRIPTION = QName.createQName(URI, "interfaceActionDescription");
   public static final QName PROP_INTERFACE_ACTION_AREA = QName.createQName(URI, "interfaceActionArea");
   public static final QName PROP_INTERFACE_ACTION_ACTION = QName.createQName(URI, "interfaceActionAction");
   public static final QName PROP_INTERFACE_ACTION_DUE_DATE = QName.createQName(URI, "interfaceActionDueDate");   
   public static final QName PROP_INTERFACE_ACTION_PURPOSE = QName.createQName(URI, "interfaceActionPurpose"); 
   public static final QName PROP_INTERFACE_ACTION_STATUS = QName.createQName(URI, "interfaceActionStatus");
   public static final QName PROP_INTERFACE_ACTION_CONCLUSION = QName.createQName(URI, "interfaceActionConclusion");   
   /**
    * The only association in the interface action group.
    */
   public static final QName ASSOC_INTERFACE_ACTION_FROM_CONTRACTOR = QName.createQName(URI, "interfaceActionFromContractor");
   
   /**
    * reportDate has no prefix, while the properties after it start with mr.
    */
   public static final QName PROP_REPORT_DATE = QName.createQName(URI, "reportDate");
   public static final QName PROP_MR_WORKERS_AT_SITE_LAST_MONTH = QName.createQName(URI, "mrWorkersAtSiteLastMonth");
   public static final QName PROP_MR_HOURS_WORKED_AT_SITE_LAST_MONTH = QName.createQName(URI, "mrHoursWorkedAtSiteLastMonth");
   public static final QName PROP_MR_PROGRESS_PLANNED = QName.createQName(URI, "mrProgressPlanned");
   public static final QName PROP_MR_PROGRESS_ACTUAL = QName.createQName(URI, "mrProgressActual");
   public static final QName PROP_MR_LOST_TIME_INJURIES = QName.createQName(URI, "mrLostTimeInjuries");
   public static final QName PROP_MR_MEDICAL_TREATMENT_CASES = QName.createQName(URI, "mrMedicalTreatmentCases"); 
   public static final QName PROP_MR_COMPANY_COMMENTS = QName.createQName(URI, "mrCompanyComments");
   
   /**
    * The constant says RESPONSIBLE_GROUP, but the local name is feedbackOriginatorGroups.
    */
   public static final QName TYPE_FEEDBACK_RESPONSIBLE_GROUP = QName.createQName(URI, "feedbackOriginatorGroups");
   
   /**
    * The user feedback type and four properties. FeedbackStatus above lists its codes and is
    * looked up by constant name.
    */
   public static final QName TYPE_USER_FEEDBACK = QName.createQName(URI, "userFeedback");   
   public static final QName PROP_USER_FEEDBACK_TITLE = QName.createQName(URI, "userFeedbackTitle");
   public static final QName PROP_USER_FEEDBACK_DESCRIPTION = QName.createQName(URI, "userFeedbackDescription");
   public static final QName PROP_USER_FEEDBACK_COMPANY_REPLY = QName.createQName(URI, "userFeedbackCompanyReply");
   public static final QName PROP_USER_FEEDBACK_STATUS = QName.createQName(URI, "userFeedbackStatus"); 
   
   /**
    * The local names sjaDataList and riskReducingMeasures.
    */
   public static final QName TYPE_HSE_SJA_LIST = QName.createQName(URI, "sjaDataList");   
   public static final QName TYPE_RISK_REDUCING_MEASURES = QName.createQName(URI, "riskReducingMeasures");
   
   /**
    * The HSE, MCC and civil various-document lists each have their own local name:
    * variousDocumentList, mccVariousDocumentList and civilVariousDocumentList.
    */
   public static final QName TYPE_HSE_VARIOUS_DOCUMENTS_LIST = QName.createQName(URI, "variousDocumentList");
   
   public static final QName TYPE_MCC_VARIOUS_DOCUMENTS_LIST = QName.createQName(URI, "mccVariousDocumentList");
   
   /**
    * Local name grunnEierMatriseDataList, taken exactly as written.
    */
   public static final QName TYPE_EPC_GRUNN_EIER_MATRISE_LIST = QName.createQName(URI, "grunnEierMatriseDataList");   
   
   /**
    * Four MCC type names, all in URI.
    */
   public static final QName TYPE_MCC_PACKAGES = QName.createQName(URI, "mccPackages");
   public static final QName TYPE_MCC_COMMISSIONING_PACKAGES = QName.createQName(URI, "mccCommissioningPackages");
   public static final QName TYPE_MCC_SIGNAL = QName.createQName(URI, "mccSignal");
   public static final QName TYPE_MCC_CABLES = QName.createQName(URI, "mccCables");
      
   /**
    * Local names civilTechnicalQuery and civilAction.
    */
   public static final QName TYPE_CIVIL_TECHNICAL_QUERIES = QName.createQName(URI, "civilTechnicalQuery");
   
   public static final QName TYPE_CIVIL_ACTION = QName.createQName(URI, "civilAction");
   
   /**
    * Civil counterparts of the signed and contrasigned names, with every local name prefixed
    * civil.
    */
   public static final QName ASSOC_CIVIL_SIGNED_DOCUMENTS = QName.createQName(URI, "civilSignedDocuments");
   public static final QName ASSOC_CIVIL_CONTRASIGNED_DOCUMENTS = QName.createQName(URI, "civilContrasignedDocuments");
   public static final QName ASPECT_CIVIL_SIGNED_DOCUMENTS = QName.createQName(URI, "civilSignedDocumentsAspect");
   public static final QName ASPECT_CIVIL_CONTRASIGNED_DOCUMENTS = QName.createQName(URI, "civilContrasignedDocumentsAspect");

   /**
    * Civil counterparts of the VOR names. Each local name adds a civil prefix and otherwise
    * follows the plain VOR local names.
    */
   public static final QName TYPE_CIVIL_VARIATION_ORDER_REQUEST_ITEM = QName.createQName(URI, "civilVariationOrderRequestItem");

   public static final QName PROP_CIVIL_VOR_HEADING = QName.createQName(URI, "civilVorHeading");
   public static final QName PROP_CIVIL_VOR_DESCRIPTION = QName.createQName(URI, "civilVorDescription");
   public static final QName PROP_CIVIL_VOR_COST_CONSEQUENCE = QName.createQName(URI, "civilVorCostConsequence");
   /**
    * As with the plain VOR names, civilVorConsequenceNOK and civilVorConsequenceEUR leave out
    * Cost.
    */
   public static final QName PROP_CIVIL_VOR_COST_CONSEQUENCE_NOK = QName.createQName(URI, "civilVorConsequenceNOK");
   public static final QName PROP_CIVIL_VOR_COST_CONSEQUENCE_EUR = QName.createQName(URI, "civilVorConsequenceEUR");
   public static final QName PROP_CIVIL_VOR_SCHEDULE_CONSEQUENCE = QName.createQName(URI, "civilVorScheduleConsequence");
   public static final QName PROP_CIVIL_VOR_CONSEQUENCE_SCHEDULE = QName.createQName(URI, "civilVorConsequenceSchedule");
   public static final QName PROP_CIVIL_VOR_DATE = QName.createQName(URI, "civilVorDate");
   public static final QName PROP_CIVIL_VOR_REVISION = QName.createQName(URI, "civilVorRevision");
   public static final QName PROP_CIVIL_VOR_STATUS = QName.createQName(URI, "civilVorStatus");
   public static final QName PROP_CIVIL_VOR_TYPE = QName.createQName(URI, "civilVorType");
   public static final QName PROP_CIVIL_VOR_ACTION = QName.createQName(URI, "civilVorAction");
   
   
 /**
  * Local name civilCdlDataList.
  */
 public static final QName TYPE_CIVIL_CONTRACTORS_DOCUMENT = QName.createQName(URI, "civilCdlDataList");
    public static final QName ASSOC_CIVIL_CDL_COMPANY_REVIEW_RESPONSIBLE = QName.createQName(URI, "civilCdlCompanyReviewResponsible");      
    public static final QName ASSOC_CIVIL_CDL_COMPANY_REVIEWERS = QName.createQName(URI, "civilCdlCompanyReviewers");
    public static final QName ASSOC_CIVIL_CDL_INTERFACE_REVIEWERS = QName.createQName(URI, "civilCdlInterfaceReviewers");
    
    /**
     * Same pattern as the plain CDL text properties: the two reviewers names start with new, and
     * the review-responsible name does not.
     */
    public static final QName PROP_CIVIL_CDL_COMPANY_REVIEW_RESPONSIBLE_AS_TEXT = QName.createQName(URI, "civilCdlCompanyReviewResponsibleAsText");      
    public static final QName PROP_CIVIL_CDL_COMPANY_REVIEWERS_AS_TEXT = QName.createQName(URI, "newCivilCdlCompanyReviewersAsText");
    public static final QName PROP_CIVIL_CDL_INTERFACE_REVIEWERS_AS_TEXT = QName.createQName(URI, "newCivilCdlInterfaceReviewersAsText");
    
    
    /**
     * Builds a QName equal to TYPE_CIVIL_MILESTONE_ITEM, since both use civilMilestone in URI.
     */
    public static final QName TYPE_CIVIL_MILESTONE = QName.createQName(URI, "civilMilestone");    
    /**
     * Civil list type names. Each is its own local name in URI.
     */
    public static final QName TYPE_CIVIL_MEASURED_QUANTITY = QName.createQName(URI, "civilMeasuredQuantity");
    public static final QName TYPE_CIVIL_QUALITY_CONTROL = QName.createQName(URI, "civilQualityControl");
    public static final QName TYPE_CIVIL_VARIOUS_DOCUMENTS = QName.createQName(URI, "civilVariousDocumentList");
    public static final QName TYPE_CIVIL_REPORTING = QName.createQName(URI, "civilReporting");
    
    /**
     * Two associations and the list type accommodationDataList. AccommodationStatus above lists
     * its codes and is looked up by code.
     */
    public static final QName ASSOC_INTERFACE_ACCOMMODATION_FROM_CONTRACTOR = QName.createQName(URI, "interfaceAccommodationFromContractor");   
    public static final QName ASSOC_INTERFACE_ACCOMMODATION_FROM_COMPANY = QName.createQName(URI, "interfaceAccommodationFromCompany");
    public static final QName TYPE_INTERFACE_ACCOMMODATION_LIST = QName.createQName(URI, "accommodationDataList");
    
    
    /**
     * Local name safeWorkPermitItem, built like every other constant when the class loads.
     */
    public static final QName TYPE_MCC_SAFE_WORK_PERMIT = QName.createQName(URI, "safeWorkPermitItem");
}
