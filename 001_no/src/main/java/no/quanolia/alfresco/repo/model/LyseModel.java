/*
 * Defines a custom content model's names as Alfresco QName constants, plus small enums that pair
 * status and purpose constants with stored strings. Every QName is built once, during class
 * initialization, by QName.createQName from the shared URI and a local name. Callers then compare
 * or look up aspects, types, properties and associations by these objects instead of repeating
 * strings. Each enum fills a private static HashMap once, when the enum class loads, and its
 * forValue reads that map, returning null for any key not present. The maps are written only
 * inside their static blocks, so lookups after loading see a fixed set of entries.
 */
package no.quanolia.alfresco.repo.model;

import java.util.HashMap;
import java.util.Map;

import org.alfresco.service.namespace.QName;

/**
 * Holds extended lyse model.
 */
public abstract class LyseModel
{
    /**
     * Namespace URI for every QName in this class. A QName built from another URI with the same
     * local name is a different name, so changing this string renames every aspect, type, property
     * and association below at once. Being a compile-time constant, it is usable by every field
     * initializer regardless of textual order.
     */
    public static final String URI = "http://ns.quanolia.no/model/1.0";
    /**
     * Short prefix to pair with URI when names are written in prefixed form, as in lyse:content.
     * No QName in this class is built from it; every QName here is built from the full URI.
     */
    public static final String NS_PREFIX = "lyse";

    // aspects
    public static final QName ASPECT_DISABLED_SITE = QName.createQName(LyseModel.URI, "disabledSite");
    /**
     * These three constants use the qualified LyseModel.URI while the rest use plain URI. Both
     * refer to the same compile-time constant, so the QName here equals one built from URI with
     * the same local name.
     */
    public static final QName ASPECT_CATEGORY_PENDING_DELETE = QName.createQName(LyseModel.URI, "categoryPendingDelete");
    public static final QName ASPECT_PROJECT_INFORMATION = QName.createQName(LyseModel.URI, "projectInformation");

    // types
    public static final QName TYPE_CONTENT = QName.createQName(URI, "content");
    /**
     * A QName holds only a namespace URI and a local name. The TYPE_, ASPECT_, PROP_ and ASSOC_
     * prefixes on the Java names are the only sign here of which kind each names, so passing a
     * type constant where an aspect is expected still compiles.
     */
    public static final QName TYPE_DOCUMENT = QName.createQName(URI, "document");
    public static final QName TYPE_FTL_TEMPLATE = QName.createQName(URI, "ftlTemplate");

    /**
     * Local name datalistTemplate. It is distinct from PROP_MEETING_DATALIST_TEMPLATE further
     * down, whose local name is meetingDatalistTemplate, so the two QNames are never equal.
     */
    public static final QName PROP_DATALIST_TEMPLATE = QName.createQName(URI, "datalistTemplate");
    /**
     * defaultFilename and filename (two lines down) are separate local names and therefore
     * separate properties. Writing one does not change the other.
     */
    public static final QName PROP_DEFAULT_FILENAME = QName.createQName(URI, "defaultFilename");
    public static final QName PROP_DEFAULT_TEMPLATE = QName.createQName(URI, "defaultTemplate");
    public static final QName PROP_FILENAME = QName.createQName(URI, "filename");
    /**
     * An aspect constant placed among property constants. Only the ASPECT_ prefix marks it as an
     * aspect, since the QName carries no kind.
     */
    public static final QName ASPECT_DOCUMENT_IS_REVIEWED = QName.createQName(URI, "documentIsReviewed");

    
    /**
     * The local name is spelled meetingEPCandInterfaceAspect, with a lowercase "and" between two
     * capitalised parts. QName local names compare case-sensitively, so any other casing yields a
     * different name.
     */
    public static final QName ASPECT_MEETING_EPC_INTERFACE = QName.createQName(URI, "meetingEPCandInterfaceAspect"); 

    /**
     * The tender aspect and the two properties after it share the tender prefix in their local
     * names: tenderAspect, tenderContract and tenderTenderer.
     */
    public static final QName ASPECT_TENDER = QName.createQName(URI, "tenderAspect");
    public static final QName PROP_TENDER_CONTRACT= QName.createQName(URI, "tenderContract");
    public static final QName PROP_TENDER_TENDERER = QName.createQName(URI, "tenderTenderer");
    
    // For query list
    public static final QName ASPECT_EXCLUDE_FROM_QUERY_LIST = QName.createQName(URI, "excludeFromQueryList");
    /**
     * Local name queryListType. It sits in the query-list group beside the excludeFromQueryList
     * aspect, but the QName itself records nothing about that grouping.
     */
    public static final QName PROP_QUERY_LIST_TYPE = QName.createQName(URI, "queryListType");
    
    /**
     * Local name appendicised. It is distinct from PROP_APPENDIX further down, whose local name is
     * appendix.
     */
    public static final QName ASPECT_APPENDICISED = QName.createQName(URI, "appendicised");
    
    public static final QName ASPECT_FINISH_METADATA = QName.createQName(URI, "finishMetadata");
    
    /**
     * The Java name says IEC_REF, but the local name is iecRefOrTag. Match against the local name
     * when comparing with model definitions or stored data.
     */
    public static final QName ASPECT_IEC_REF = QName.createQName(URI, "iecRefOrTag");
    
    /**
     * Five aspect names in a row: documentTyped, documentNumbered, originated, revisioned and
     * titled. None carries an "Aspect" suffix in its local name, unlike several aspects later in
     * this class.
     */
    public static final QName ASPECT_DOCUMENT_TYPED = QName.createQName(URI, "documentTyped");
    public static final QName ASPECT_DOCUMENT_NUMBERED = QName.createQName(URI, "documentNumbered");
    public static final QName ASPECT_ORIGINATED = QName.createQName(URI, "originated");
    public static final QName ASPECT_REVISIONED = QName.createQName(URI, "revisioned");
    public static final QName ASPECT_TITLED = QName.createQName(URI, "titled");
    
    /**
     * Local names locked and triggerMinorVersion. Both are aspect constants; neither has a
     * matching PROP_ constant in this class.
     */
    public static final QName ASPECT_LOCKED = QName.createQName(URI, "locked");
    public static final QName ASPECT_TRIGGER_MINOR_VERSION = QName.createQName(URI, "triggerMinorVersion");    
    
    /**
     * Local name folderEditable, an aspect constant with no matching property constant here.
     */
    public static final QName ASPECT_FOLDER_EDITABLE = QName.createQName(URI, "folderEditable");    
    
    /**
     * The aspect's local name ends in "Aspect" (commentVisibilityAspect) and the property's does
     * not (commentVisibility). They are two distinct QNames, so the aspect constant cannot be used
     * to read the property.
     */
    public static final QName ASPECT_COMMENT_VISIBILITY = QName.createQName(URI, "commentVisibilityAspect");
    public static final QName PROP_COMMENT_VISIBILITY = QName.createQName(URI, "commentVisibility");
    
    /**
     * Generic-document group: two aspects with an "Aspect"/"Related" style, one lockedFromProject
     * aspect, two properties and one association named genericDocument.
     */
    public static final QName ASPECT_GENERIC_DOCUMENT_LIST = QName.createQName(URI, "genericDocumentListAspect");
    public static final QName ASPECT_GENERIC_DOCUMENT_RELATED = QName.createQName(URI, "genericDocumentRelated");
    public static final QName ASPECT_LOCKED_FROM_PROJECT = QName.createQName(URI, "lockedFromProject");
    public static final QName PROP_GENERIC_DOCUMENT_STATUS = QName.createQName(URI, "genericDocumentStatus");
    public static final QName PROP_GENERIC_DOCUMENT_AREA = QName.createQName(URI, "genericDocumentArea");
    public static final QName ASSOC_GENERIC_DOCUMENT = QName.createQName(URI, "genericDocument");
    /**
     * Local name documentType, the same as PROP_DOC_TYPE further down. Same namespace and same
     * local name make the two QNames equal, so either constant reads and writes the same property.
     */
    public static final QName PROP_DOCUMENT_TYPE = QName.createQName(URI, "documentType");
    /**
     * Local name documentNumber, the same as PROP_DOC_NUMBER further down. The QNames are equal,
     * so a value set through one constant is read back through the other.
     */
    public static final QName PROP_DOCUMENT_NUMBER = QName.createQName(URI, "documentNumber");

    // Generic properties for reuse across aspects
    public static final QName ASPECT_GENERIC_PROPERTIES = QName.createQName(URI, "genericProperties");

	/**
	 * Ten numbered text slots, genericTextProperty1 to genericTextProperty10. Each slot n has a
	 * label (PROP_GENERIC_TEXT_PROPERTY_LABELn), an enabled flag
	 * (PROP_GENERIC_TEXT_PROPERTY_n_ENABLED) and a filter flag
	 * (PROP_GENERIC_TEXT_PROPERTY_FILTERn_ENABLED) below, all matched by the same number.
	 */
	public static final QName PROP_GENERIC_TEXT_PROPERTY1 = QName.createQName(URI, "genericTextProperty1");
	public static final QName PROP_GENERIC_TEXT_PROPERTY2 = QName.createQName(URI, "genericTextProperty2");
	public static final QName PROP_GENERIC_TEXT_PROPERTY3 = QName.createQName(URI, "genericTextProperty3");
	public static final QName PROP_GENERIC_TEXT_PROPERTY4 = QName.createQName(URI, "genericTextProperty4");
	public static final QName PROP_GENERIC_TEXT_PROPERTY5 = QName.createQName(URI, "genericTextProperty5");
	public static final QName PROP_GENERIC_TEXT_PROPERTY6 = QName.createQName(URI, "genericTextProperty6");
	public static final QName PROP_GENERIC_TEXT_PROPERTY7 = QName.createQName(URI, "genericTextProperty7");
	public static final QName PROP_GENERIC_TEXT_PROPERTY8 = QName.createQName(URI, "genericTextProperty8");
	public static final QName PROP_GENERIC_TEXT_PROPERTY9 = QName.createQName(URI, "genericTextProperty9");
	/**
	 * Slot 10 is the highest text slot. No constant exists for 0 or 11, so code that picks a slot
	 * by number has to stay within 1 to 10.
	 */
	public static final QName PROP_GENERIC_TEXT_PROPERTY10 = QName.createQName(URI, "genericTextProperty10");

	/**
	 * Three number slots, 1 to 3. Each has a label and an enabled flag below, but no filter flag;
	 * filter flags exist only for the ten text slots.
	 */
	public static final QName PROP_GENERIC_NUMBER_PROPERTY1 = QName.createQName(URI, "genericNumberProperty1");
	public static final QName PROP_GENERIC_NUMBER_PROPERTY2 = QName.createQName(URI, "genericNumberProperty2");
	public static final QName PROP_GENERIC_NUMBER_PROPERTY3 = QName.createQName(URI, "genericNumberProperty3");

	/**
	 * The only date slot. It has one label (PROP_GENERIC_DATE_PROPERTY_LABEL1) and one enabled
	 * flag (PROP_GENERIC_DATE_PROPERTY_1_ENABLED).
	 */
	public static final QName PROP_GENERIC_DATE_PROPERTY1 = QName.createQName(URI, "genericDateProperty1");

	/**
	 * Three member-association slots. Slot n has a text form PROP_GENERIC_MEMBERn_AS_TEXT, a label
	 * PROP_GENERIC_MEMBER_ASSOC_LABEL_n and an enabled flag PROP_GENERIC_MEMBER_ASSOC_n_ENABLED.
	 */
	public static final QName ASSOC_GENERIC_MEMBER1 = QName.createQName(URI, "genericMemberAssociation1");
	public static final QName ASSOC_GENERIC_MEMBER2 = QName.createQName(URI, "genericMemberAssociation2");
	public static final QName ASSOC_GENERIC_MEMBER3 = QName.createQName(URI, "genericMemberAssociation3");

	/**
	 * Two group-association slots, 1 and 2. Each has a text form, a label and an enabled flag
	 * numbered the same way as the member slots.
	 */
	public static final QName ASSOC_GENERIC_GROUP1 = QName.createQName(URI, "genericGroupAssociation1");
	public static final QName ASSOC_GENERIC_GROUP2 = QName.createQName(URI, "genericGroupAssociation2");

	/**
	 * In these local names the slot number sits between "Member" and "AsText"
	 * (genericMember1AsText). In the association names it sits at the end
	 * (genericMemberAssociation1), so a search by pattern must allow for both forms.
	 */
	public static final QName PROP_GENERIC_MEMBER1_AS_TEXT = QName.createQName(URI, "genericMember1AsText");
	public static final QName PROP_GENERIC_MEMBER2_AS_TEXT = QName.createQName(URI, "genericMember2AsText");
	public static final QName PROP_GENERIC_MEMBER3_AS_TEXT = QName.createQName(URI, "genericMember3AsText");

	/**
	 * Text forms for the two group slots, with the number placed inside the name as in
	 * genericGroup1AsText.
	 */
	public static final QName PROP_GENERIC_GROUP1_AS_TEXT = QName.createQName(URI, "genericGroup1AsText");
	public static final QName PROP_GENERIC_GROUP2_AS_TEXT = QName.createQName(URI, "genericGroup2AsText");

    // genericPropertiesMetadata defines metadata for the properties defined in /genericProperties aspect
	public static final QName ASPECT_GENERIC_PROPERTIES_METADATA = QName.createQName(URI, "genericPropertiesMetadata");

	/**
	 * Labels for text slots 1 to 10. Local names follow genericTextPropertyLabelN, with the number
	 * at the end, unlike the enabled flags.
	 */
	public static final QName PROP_GENERIC_TEXT_PROPERTY_LABEL1 = QName.createQName(URI, "genericTextPropertyLabel1");
	public static final QName PROP_GENERIC_TEXT_PROPERTY_LABEL2 = QName.createQName(URI, "genericTextPropertyLabel2");
	public static final QName PROP_GENERIC_TEXT_PROPERTY_LABEL3 = QName.createQName(URI, "genericTextPropertyLabel3");
	public static final QName PROP_GENERIC_TEXT_PROPERTY_LABEL4 = QName.createQName(URI, "genericTextPropertyLabel4");
	/**
	 * Only text slots 4, 5, 6 and 8 have a ListboxCategory companion. Slots 1 to 3, 7, 9 and 10
	 * have a label alone, so code walking all ten slots gets no such constant for the others.
	 */
	public static final QName PROP_GENERIC_TEXT_PROPERTY_LABEL4_LISTBOXCATEGORY = QName.createQName(URI, "genericTextPropertyLabel4ListboxCategory");
	public static final QName PROP_GENERIC_TEXT_PROPERTY_LABEL5 = QName.createQName(URI, "genericTextPropertyLabel5");
	public static final QName PROP_GENERIC_TEXT_PROPERTY_LABEL5_LISTBOXCATEGORY = QName.createQName(URI, "genericTextPropertyLabel5ListboxCategory");
	public static final QName PROP_GENERIC_TEXT_PROPERTY_LABEL6 = QName.createQName(URI, "genericTextPropertyLabel6");
	public static final QName PROP_GENERIC_TEXT_PROPERTY_LABEL6_LISTBOXCATEGORY = QName.createQName(URI, "genericTextPropertyLabel6ListboxCategory");
	public static final QName PROP_GENERIC_TEXT_PROPERTY_LABEL7 = QName.createQName(URI, "genericTextPropertyLabel7");
	public static final QName PROP_GENERIC_TEXT_PROPERTY_LABEL8 = QName.createQName(URI, "genericTextPropertyLabel8");
	public static final QName PROP_GENERIC_TEXT_PROPERTY_LABEL8_LISTBOXCATEGORY = QName.createQName(URI, "genericTextPropertyLabel8ListboxCategory");
	public static final QName PROP_GENERIC_TEXT_PROPERTY_LABEL9 = QName.createQName(URI, "genericTextPropertyLabel9");
	public static final QName PROP_GENERIC_TEXT_PROPERTY_LABEL10 = QName.createQName(URI, "genericTextPropertyLabel10");

	/**
	 * Labels for number slots 1 to 3, with local names genericNumberPropertyLabelN.
	 */
	public static final QName PROP_GENERIC_NUMBER_PROPERTY_LABEL1 = QName.createQName(URI, "genericNumberPropertyLabel1");
	public static final QName PROP_GENERIC_NUMBER_PROPERTY_LABEL2 = QName.createQName(URI, "genericNumberPropertyLabel2");
	public static final QName PROP_GENERIC_NUMBER_PROPERTY_LABEL3 = QName.createQName(URI, "genericNumberPropertyLabel3");

	/**
	 * Label for the single date slot, local name genericDatePropertyLabel1.
	 */
	public static final QName PROP_GENERIC_DATE_PROPERTY_LABEL1 = QName.createQName(URI, "genericDatePropertyLabel1");

	// same as genericProperties aspect, but here it determines if the sections is enabled
	public static final QName PROP_GENERIC_TEXT_PROPERTY_1_ENABLED = QName.createQName(URI, "genericTextProperty1Enabled");
	/**
	 * The local names put the slot number before "Enabled" (genericTextProperty2Enabled). The Java
	 * names wrap it in underscores, as in PROP_GENERIC_TEXT_PROPERTY_2_ENABLED, which is a
	 * different pattern from the label constants.
	 */
	public static final QName PROP_GENERIC_TEXT_PROPERTY_2_ENABLED = QName.createQName(URI, "genericTextProperty2Enabled");
	public static final QName PROP_GENERIC_TEXT_PROPERTY_3_ENABLED = QName.createQName(URI, "genericTextProperty3Enabled");
	public static final QName PROP_GENERIC_TEXT_PROPERTY_4_ENABLED = QName.createQName(URI, "genericTextProperty4Enabled");
	public static final QName PROP_GENERIC_TEXT_PROPERTY_5_ENABLED = QName.createQName(URI, "genericTextProperty5Enabled");
	public static final QName PROP_GENERIC_TEXT_PROPERTY_6_ENABLED = QName.createQName(URI, "genericTextProperty6Enabled");
	public static final QName PROP_GENERIC_TEXT_PROPERTY_7_ENABLED = QName.createQName(URI, "genericTextProperty7Enabled");
	public static final QName PROP_GENERIC_TEXT_PROPERTY_8_ENABLED = QName.createQName(URI, "genericTextProperty8Enabled");
	public static final QName PROP_GENERIC_TEXT_PROPERTY_9_ENABLED = QName.createQName(URI, "genericTextProperty9Enabled");
	/**
	 * Enabled flag for the tenth and last text slot, local name genericTextProperty10Enabled.
	 */
	public static final QName PROP_GENERIC_TEXT_PROPERTY_10_ENABLED = QName.createQName(URI, "genericTextProperty10Enabled");

	// same as genericProperties aspect, but here it determines if the sections is enabled
	public static final QName PROP_GENERIC_NUMBER_PROPERTY_1_ENABLED = QName.createQName(URI, "genericNumberProperty1Enabled");
	/**
	 * Enabled flags for number slots 2 and 3; slot 1 is on the line above. There are three in all,
	 * matching the three number slots.
	 */
	public static final QName PROP_GENERIC_NUMBER_PROPERTY_2_ENABLED = QName.createQName(URI, "genericNumberProperty2Enabled");
	public static final QName PROP_GENERIC_NUMBER_PROPERTY_3_ENABLED = QName.createQName(URI, "genericNumberProperty3Enabled");

	// same as genericProperties aspect, but here it determines if the sections is enabled
	public static final QName PROP_GENERIC_DATE_PROPERTY_1_ENABLED = QName.createQName(URI, "genericDateProperty1Enabled");

	/**
	 * Member-association labels 1 to 3. The Java names end in _n, while the local names end in the
	 * bare number, as in genericMemberAssociationLabel1.
	 */
	public static final QName PROP_GENERIC_MEMBER_ASSOC_LABEL_1 = QName.createQName(URI, "genericMemberAssociationLabel1");
	public static final QName PROP_GENERIC_MEMBER_ASSOC_LABEL_2 = QName.createQName(URI, "genericMemberAssociationLabel2");
	public static final QName PROP_GENERIC_MEMBER_ASSOC_LABEL_3 = QName.createQName(URI, "genericMemberAssociationLabel3");

	/**
	 * Group-association labels 1 and 2, local names genericGroupAssociationLabel1 and
	 * genericGroupAssociationLabel2.
	 */
	public static final QName PROP_GENERIC_GROUP_ASSOC_LABEL_1 = QName.createQName(URI, "genericGroupAssociationLabel1");
	public static final QName PROP_GENERIC_GROUP_ASSOC_LABEL_2 = QName.createQName(URI, "genericGroupAssociationLabel2");

	// same as genericProperties aspect, but here it determines if the sections is enabled
	public static final QName PROP_GENERIC_MEMBER_ASSOC_1_ENABLED = QName.createQName(URI, "genericMemberAssociation1Enabled");
	/**
	 * Enabled flags for member slots 2 and 3, with local names of the form
	 * genericMemberAssociationNEnabled.
	 */
	public static final QName PROP_GENERIC_MEMBER_ASSOC_2_ENABLED = QName.createQName(URI, "genericMemberAssociation2Enabled");
	public static final QName PROP_GENERIC_MEMBER_ASSOC_3_ENABLED = QName.createQName(URI, "genericMemberAssociation3Enabled");

	/**
	 * Enabled flags for the two group slots, local names genericGroupAssociation1Enabled and
	 * genericGroupAssociation2Enabled.
	 */
	public static final QName PROP_GENERIC_GROUP_ASSOC_1_ENABLED = QName.createQName(URI, "genericGroupAssociation1Enabled");
	public static final QName PROP_GENERIC_GROUP_ASSOC_2_ENABLED = QName.createQName(URI, "genericGroupAssociation2Enabled");

    // same as genericProperties aspect, but here it determines if the sections is used for searching in general filter
    public static final QName PROP_GENERIC_TEXT_PROPERTY_FILTER1_ENABLED = QName.createQName(URI, "genericTextPropertyFilter1Enabled");
    /**
     * Filter flags exist for text slots 1 to 10 only. No FILTER constant is defined for the
     * number, date, member or group slots.
     */
    public static final QName PROP_GENERIC_TEXT_PROPERTY_FILTER2_ENABLED = QName.createQName(URI, "genericTextPropertyFilter2Enabled");
    public static final QName PROP_GENERIC_TEXT_PROPERTY_FILTER3_ENABLED = QName.createQName(URI, "genericTextPropertyFilter3Enabled");
    public static final QName PROP_GENERIC_TEXT_PROPERTY_FILTER4_ENABLED = QName.createQName(URI, "genericTextPropertyFilter4Enabled");
    public static final QName PROP_GENERIC_TEXT_PROPERTY_FILTER5_ENABLED = QName.createQName(URI, "genericTextPropertyFilter5Enabled");
    public static final QName PROP_GENERIC_TEXT_PROPERTY_FILTER6_ENABLED = QName.createQName(URI, "genericTextPropertyFilter6Enabled");
    public static final QName PROP_GENERIC_TEXT_PROPERTY_FILTER7_ENABLED = QName.createQName(URI, "genericTextPropertyFilter7Enabled");
    public static final QName PROP_GENERIC_TEXT_PROPERTY_FILTER8_ENABLED = QName.createQName(URI, "genericTextPropertyFilter8Enabled");
    public static final QName PROP_GENERIC_TEXT_PROPERTY_FILTER9_ENABLED = QName.createQName(URI, "genericTextPropertyFilter9Enabled");
    /**
     * Filter flag for text slot 10, the last of the ten filter constants.
     */
    public static final QName PROP_GENERIC_TEXT_PROPERTY_FILTER10_ENABLED = QName.createQName(URI, "genericTextPropertyFilter10Enabled");

	/**
	 * Action fields sharing the genericAction prefix: due date, heading, description, a property
	 * and a review status.
	 */
	public static final QName PROP_GENERIC_ACTION_DUE_DATE = QName.createQName(URI, "genericActionDueDate");
	public static final QName PROP_GENERIC_ACTION_HEADING = QName.createQName(URI, "genericActionHeading");
	public static final QName PROP_GENERIC_ACTION_DESCRIPTION = QName.createQName(URI, "genericActionDescription");
	/**
	 * Local name genericActionProperty, the same as PROP_GENERIC_TEXT_ACTION_PROPERTY below. The
	 * two QNames are equal and name one property.
	 */
	public static final QName PROP_GENERIC_ACTION_PROPERTY = QName.createQName(URI, "genericActionProperty");
	public static final QName PROP_GENERIC_ACTION_REVIEW_STATUS = QName.createQName(URI, "genericActionReviewStatus");

    /**
     * Aspect genericActionWorkflowMetadata. It is distinct from ASPECT_GENERIC_ACTION
     * (genericActionListAspect) further down.
     */
    public static final QName ASPECT_GENERIC_ACTION_WORKFLOW_METADATA = QName.createQName(URI, "genericActionWorkflowMetadata");

	/**
	 * A label, value and enabled-flag trio for a conclusion field. The local names start
	 * genericConclusion while the Java names contain TEXT_CONCLUSION.
	 */
	public static final QName PROP_GENERIC_TEXT_CONCLUSION_PROPERTY_LABEL = QName.createQName(URI, "genericConclusionPropertyLabel");
	public static final QName PROP_GENERIC_TEXT_CONCLUSION_PROPERTY = QName.createQName(URI, "genericConclusionProperty");
	public static final QName PROP_GENERIC_TEXT_CONCLUSION_PROPERTY_ENABLED = QName.createQName(URI, "genericConclusionPropertyEnabled");

	/**
	 * A label, value and enabled-flag trio for the action field, named like the conclusion trio
	 * above.
	 */
	public static final QName PROP_GENERIC_TEXT_ACTION_PROPERTY_LABEL = QName.createQName(URI, "genericActionPropertyLabel");
	/**
	 * Equal to PROP_GENERIC_ACTION_PROPERTY (same local name genericActionProperty), so setting
	 * the value through either constant changes the same property.
	 */
	public static final QName PROP_GENERIC_TEXT_ACTION_PROPERTY = QName.createQName(URI, "genericActionProperty");
	public static final QName PROP_GENERIC_TEXT_ACTION_PROPERTY_ENABLED = QName.createQName(URI, "genericActionPropertyEnabled");

	/**
	 * Local name appendix, a property distinct from the appendicised aspect above.
	 */
	public static final QName PROP_APPENDIX = QName.createQName(URI, "appendix");
    public static final QName PROP_BUDGET_HOURS = QName.createQName(URI, "budgetHours");
    /**
     * Local name documentNumber, identical to PROP_DOCUMENT_NUMBER above, so the two constants are
     * interchangeable QNames.
     */
    public static final QName PROP_DOC_NUMBER = QName.createQName(URI, "documentNumber");
    public static final QName PROP_DOC_TITLE1 = QName.createQName(URI, "documentTitle1");
    public static final QName PROP_DOC_TITLE2 = QName.createQName(URI, "documentTitle2");
    /**
     * Local name documentType, identical to PROP_DOCUMENT_TYPE above. Code comparing a property
     * key against either constant gets true for both.
     */
    public static final QName PROP_DOC_TYPE = QName.createQName(URI, "documentType");
    public static final QName PROP_DUE_DATE = QName.createQName(URI, "dueDate");
    /**
     * The Java name says FINAL_DOC, but the local name is finalDocumentation. It is distinct from
     * cdlFinalDoc, civilCdlFinalDoc and companysDocumentFinalDoc further down.
     */
    public static final QName PROP_FINAL_DOC = QName.createQName(URI, "finalDocumentation");
    public static final QName PROP_FIRST_ISSUE_DATE = QName.createQName(URI, "firstIssueDate");
    public static final QName PROP_INTERFACE_CONTRACTOR = QName.createQName(URI, "interfaceContractor");
    public static final QName PROP_ORIGINATOR = QName.createQName(URI, "originator");
    public static final QName PROP_RESPONSIBLE = QName.createQName(URI, "responsible");
    /**
     * revisionDate and revisionNumber here are separate properties from revDate and revNo two
     * lines down. Reading one pair never returns values written to the other.
     */
    public static final QName PROP_REV_DATE = QName.createQName(URI, "revisionDate");
    public static final QName PROP_REV_NUMBER = QName.createQName(URI, "revisionNumber");
    /**
     * The Java names say GENERIC_REV_DATE and GENERIC_REV_NUMBER, but the local names are the
     * short forms revDate and revNo.
     */
    public static final QName PROP_GENERIC_REV_DATE = QName.createQName(URI, "revDate");
    public static final QName PROP_GENERIC_REV_NUMBER = QName.createQName(URI, "revNo");
    /**
     * The Java name says SEND_TO_OPERATION, but the local name is only operation.
     */
    public static final QName PROP_SEND_TO_OPERATION = QName.createQName(URI, "operation");
    public static final QName PROP_STATUS = QName.createQName(URI, "status");
    
    //Document sidecar
    public static final QName ASPECT_CONTRACTORS_DOCUMENT = QName.createQName(URI, "contractorsDocument");
    /**
     * Two aspects with "Related" local names: cdlRelated and contractRelated. They sit beside
     * contractorsDocument in the document-sidecar group.
     */
    public static final QName ASPECT_CDL_RELATED = QName.createQName(URI, "cdlRelated");
    public static final QName ASPECT_CONTRACT_RELATED = QName.createQName(URI, "contractRelated");
    
    // document list aspect
    public static final QName PROP_CDL_REVIEW_STATUS = QName.createQName(URI, "cdlReviewStatus");
    /**
     * CDL dates: cdlDueDate, cdlReviewDueDate and cdlApprovedDate, three separate date properties.
     */
    public static final QName PROP_CDL_DUE_DATE = QName.createQName(URI, "cdlDueDate");
    public static final QName PROP_CDL_REVIEW_DUE_DATE = QName.createQName(URI, "cdlReviewDueDate");
    public static final QName PROP_CDL_APPROVED_DATE = QName.createQName(URI, "cdlApprovedDate");

    /**
     * The Java name says CDL_START_NEW_REVIEW, local name cdlStartNewReview. It is separate from
     * engStartNewReview, civilCdlStartNewReview and companysDocumentStartNewReview.
     */
    public static final QName PROP_CDL_START_NEW_REVIEW = QName.createQName(URI, "cdlStartNewReview");
    public static final QName PROP_CONTRACTORS_DOCUMENT_TYPE = QName.createQName(URI, "contractorsDocumentType");
    public static final QName PROP_CONTRACTORS_DOCUMENT_NUMBER = QName.createQName(URI, "contractorsDocumentNumber");
    /**
     * Only titles 1 and 4 are named in this group (title1 and title4); there are no title2 or
     * title3 constants beside them.
     */
    public static final QName PROP_TITLE1 = QName.createQName(URI, "title1");
    public static final QName PROP_CDL_AREA_SYSTEM = QName.createQName(URI, "cdlAreaSystem");
    public static final QName PROP_TITLE4 = QName.createQName(URI, "title4");
    /**
     * The Java names say CDL_REV_DATE and CDL_REV_NUMBER, but the local names spell out
     * cdlRevisionDate and cdlRevisionNumber.
     */
    public static final QName PROP_CDL_REV_DATE = QName.createQName(URI, "cdlRevisionDate");
    public static final QName PROP_CDL_REV_NUMBER = QName.createQName(URI, "cdlRevisionNumber");
    /**
     * An eng-prefixed property placed in the CDL group, local name engRevisionConcerns.
     */
    public static final QName PROP_ENG_REV_CONCERNS = QName.createQName(URI, "engRevisionConcerns");
    public static final QName PROP_CDL_FINAL_DOC = QName.createQName(URI, "cdlFinalDoc");
    public static final QName PROP_CDL_INTERFACE_REVIEWED = QName.createQName(URI, "cdlInterfaceReviewed");    
    
    /**
     * Association cdlDocument. It is separate from civilCdlDocument and companysDocument further
     * down.
     */
    public static final QName ASSOC_CDL_DOCUMENT = QName.createQName(URI, "cdlDocument");	
    
    // Engineering document properties
    public static final QName PROP_ENG_DRAWING_STATUS = QName.createQName(URI, "engDrawingStatus");    
    /**
     * The engineering properties use the eng prefix except the last, whose local name is
     * relatedDatalistItemEngineeringComment.
     */
    public static final QName PROP_ENG_START_NEW_REVIEW = QName.createQName(URI, "engStartNewReview"); 
    public static final QName PROP_ENG_INTERFACE_REVIEWED = QName.createQName(URI, "engInterfaceReviewed");    
    public static final QName PROP_ENG_RELATED_DATALISTITEM_COMMENT = QName.createQName(URI, "relatedDatalistItemEngineeringComment");    
    
    //engineeringDocumentAspect
    public static final QName ASPECT_ENGINEERING_ASPECT = QName.createQName(URI, "engineeringDocumentAspect");
    /**
     * Three attachment associations in the engineering group: engIfcAttachment,
     * engRedlinedAttachment and engAsBuiltAttachment.
     */
    public static final QName ASSOC_ENG_IFC_ATTACHMENT = QName.createQName(URI, "engIfcAttachment");
    public static final QName ASSOC_ENG_REDLINED_ATTACHMENT = QName.createQName(URI, "engRedlinedAttachment");
    public static final QName ASSOC_ENG_AS_BUILT_ATTACHMENT = QName.createQName(URI, "engAsBuiltAttachment");
    
    
    //interfaceAccessScheduleAspect
    public static final QName ASPECT_INTERFACE_ACCESS_SCHEDULE_ASPECT = QName.createQName(URI, "interfaceAccessScheduleAspect");
    
    // IA document list aspect
    public static final QName PROP_IAS_REVIEW_STATUS = QName.createQName(URI, "iasReviewStatus");
    /**
     * IAS properties: heading, area system, description, agreed date and forecast date, all with
     * the ias local-name prefix.
     */
    public static final QName PROP_IAS_HEADING = QName.createQName(URI, "iasHeading");
    public static final QName PROP_IAS_AREA_SYSTEM = QName.createQName(URI, "iasAreaSystem");
    public static final QName PROP_IAS_DESCRIPTION = QName.createQName(URI, "iasDescription");
    public static final QName PROP_IAS_AGREED_DATE = QName.createQName(URI, "iasAgreedDate");
    public static final QName PROP_IAS_FORECAST_DATE = QName.createQName(URI, "iasForecastDate");       
    
    // Schedule marker list
    public static final QName PROP_EPB_TYPE = QName.createQName(URI, "epbType");
    /**
     * EPB properties, all with the epb prefix in their local names.
     */
    public static final QName PROP_EPB_DESCRIPTION = QName.createQName(URI, "epbDescription");
    public static final QName PROP_EPB_INTERFACE_DRAW_NO = QName.createQName(URI, "epbInterfaceDrawNo");    
    public static final QName PROP_EPB_CONTRACTOR_DRAW_NO = QName.createQName(URI, "epbContractorDrawNo");    
    public static final QName PROP_EPB_NUMBER = QName.createQName(URI, "epbNumber");    
    /**
     * The two ready flags, epbReadyForInstallation and epbReadyForEmbedding, are separate
     * properties.
     */
    public static final QName PROP_EPB_READY_FOR_INSTALLATION = QName.createQName(URI, "epbReadyForInstallation");    
    public static final QName PROP_EPB_READY_FOR_EMBEDDING = QName.createQName(URI, "epbReadyForEmbedding");    
    /**
     * epbPlannedStorageArea and epbStorageArea are two properties, so setting the actual area
     * leaves the planned one unchanged.
     */
    public static final QName PROP_EPB_PLANNED_STORAGE_AREA = QName.createQName(URI, "epbPlannedStorageArea");    
    public static final QName PROP_EPB_STORAGE_AREA = QName.createQName(URI, "epbStorageArea");    
    public static final QName PROP_EPB_CASTING_SECTION = QName.createQName(URI, "epbCastingSection");    
    public static final QName PROP_EPB_AREA_SYSTEM = QName.createQName(URI, "epbAreaSystem");    
    public static final QName PROP_EPB_REVIEW_STATUS = QName.createQName(URI, "epbReviewStatus");    
    
    //On Site Logistic Status (List)
    public static final QName PROP_LOS_STATUS = QName.createQName(URI, "losStatusprop");
    /**
     * Every local name in this group ends in "Prop" except PROP_LOS_STATUS just above, which ends
     * in lowercase "prop" (losStatusprop). QName local names compare case-sensitively, so that
     * exact spelling decides which property is read.
     */
    public static final QName PROP_LOS_CONTRACT = QName.createQName(URI, "losContractProp");
    public static final QName PROP_LOS_EQUIPMENT = QName.createQName(URI, "losEquipmentProp");
    public static final QName PROP_LOS_DESCRIPTION_OF_TRANSPORT = QName.createQName(URI, "losDescriptionOfTransportProp");
    /**
     * Two arrival-time properties, preliminary and planned, stored separately.
     */
    public static final QName PROP_LOS_ARRIVAL_TIME_PRELIMINARY = QName.createQName(URI, "losArrivalTimePreliminaryProp");
    public static final QName PROP_LOS_ARRIVAL_TIME_PLANNED = QName.createQName(URI, "losArrivalTimePlannedProp");
    /**
     * Quay and area occupation each have a place property and a time property: four constants in
     * all.
     */
    public static final QName PROP_LOS_OCCUPIED_QUAY = QName.createQName(URI, "losOccupiedQuayProp");
    public static final QName PROP_LOS_OCCUPATION_TIME_QUAY = QName.createQName(URI, "losOccupationTimeQuayProp");
    public static final QName PROP_LOS_OCCUPIED_AREA = QName.createQName(URI, "losOccupiedAreaProp");
    public static final QName PROP_LOS_OCCUPATION_TIME_AREA = QName.createQName(URI, "losOccupationTimeAreaProp");    
    
    // Interface requirement list
    public static final QName PROP_IRL_REQUIREMENT_SPECIFICATION = QName.createQName(URI, "irlRequirementSpecification");
    /**
     * IRL properties use the irl prefix. irlDueDate here is distinct from the other due-date
     * properties in this class.
     */
    public static final QName PROP_IRL_DOCUMENTS_TO_BE_PROVIDED = QName.createQName(URI, "irlDocumentsToBeProvided");
    public static final QName PROP_IRL_ACTIONS_MEETING_NOTES = QName.createQName(URI, "irlActionsMeetingNotes");    
    public static final QName PROP_IRL_DUE_DATE = QName.createQName(URI, "irlDueDate");
    public static final QName PROP_IRL_INCLUDED_IN_MEETING = QName.createQName(URI, "irlIncludedInMeeting");
    public static final QName PROP_IRL_AREA_SYSTEM = QName.createQName(URI, "irlAreaSystem");
    public static final QName PROP_IRL_REVIEW_STATUS = QName.createQName(URI, "irlReviewStatus");

    // Quality activity plan properties
    public static final QName ASPECT_QUALITY_ACTIVITY_ASPECT = QName.createQName(URI, "qualityActivityAspect");
    /**
     * Quality-activity properties with the qa prefix. Both qaAgreedDate and qaDueDate exist as
     * separate dates.
     */
    public static final QName PROP_QA_REVIEW_STATUS = QName.createQName(URI, "qaReviewStatus");
    public static final QName PROP_QA_ACTIVITY_TYPE = QName.createQName(URI, "qaActivityType");
    public static final QName PROP_QA_HEADING = QName.createQName(URI, "qaHeading");
    public static final QName PROP_QA_DESCRIPTION = QName.createQName(URI, "qaDescription");
    public static final QName PROP_QA_AGREED_DATE = QName.createQName(URI, "qaAgreedDate");
    public static final QName PROP_QA_DURATION = QName.createQName(URI, "qaDuration");
    public static final QName PROP_QA_LOCATION = QName.createQName(URI, "qaLocation");
    public static final QName PROP_QA_DUE_DATE = QName.createQName(URI, "qaDueDate");
    
    // Contractor's interface issue punch list properties
    public static final QName ASPECT_ISSUEPUNCHLIST = QName.createQName(URI, "issuePunchListAspect");
    public static final QName PROP_ISSUEPUNCH_DESCRIPTION = QName.createQName(URI, "issuepunchDescription");
    /**
     * The title's local name is issuepunchlistTitle, with "list" inside, unlike its neighbours
     * such as issuepunchDescription.
     */
    public static final QName PROP_ISSUEPUNCH_TITLE = QName.createQName(URI, "issuepunchlistTitle");
    public static final QName PROP_ISSUEPUNCH_REF = QName.createQName(URI, "issuepunchReference");
    /**
     * The Java name says ISSUEPUNCH_MC_PACKAGE, but the local name is issueMCPackage, without
     * "punch".
     */
    public static final QName PROP_ISSUEPUNCH_MC_PACKAGE = QName.createQName(URI, "issueMCPackage");
    public static final QName PROP_ISSUEPUNCH_CATEGORY = QName.createQName(URI, "issuepunchCategory");
    public static final QName PROP_ISSUEPUNCH_TYPE = QName.createQName(URI, "issuepunchType");
    public static final QName PROP_ISSUEPUNCH_DUE_DATE = QName.createQName(URI, "issuepunchDueDate");
    public static final QName PROP_ISSUEPUNCH_REVIEW_STATUS = QName.createQName(URI, "issuepunchReviewStatus");
    public static final QName PROP_ISSUEPUNCH_PRIORITY = QName.createQName(URI, "issuepunchPriority");
    
    // Punch list
    public static final QName ASPECT_PUNCHLIST = QName.createQName(URI, "punchListAspect");
    public static final QName PROP_PUNCH_DESCRIPTION = QName.createQName(URI, "punchDescription");
    /**
     * Local name MCPackage, starting with an uppercase letter and with no punch prefix. It is
     * distinct from the punchMCPackage association and the punchMCPackageAsText property below.
     */
    public static final QName PROP_PUNCH_MC_PACKAGE = QName.createQName(URI, "MCPackage");
    public static final QName PROP_PUNCH_CATEGORY = QName.createQName(URI, "punchCategory");
    public static final QName PROP_PUNCH_TYPE = QName.createQName(URI, "punchType");
    public static final QName PROP_PUNCH_DUE_DATE = QName.createQName(URI, "punchDueDate");
    public static final QName PROP_PUNCH_REVIEW_STATUS = QName.createQName(URI, "punchReviewStatus");
    /**
     * A text property and an association share the MC-package subject. Their local names differ
     * (punchMCPackageAsText versus punchMCPackage), so they are separate QNames.
     */
    public static final QName PROP_PUNCH_MC_PACKAGE_AS_TEXT  = QName.createQName(URI, "punchMCPackageAsText");
    public static final QName ASSOC_PUNCH_MC_PACKAGE = QName.createQName(URI, "punchMCPackage");
    
    
    //Civil punch list
    public static final QName ASPECT_CIVIL_PUNCHLIST = QName.createQName(URI, "civilpunchListAspect");
    /**
     * Civil punch properties use the lowercase prefix civilpunch. The two MC-package names below
     * use camel case instead: civilPunchMCPackageAsText and civilPunchMCPackage.
     */
    public static final QName PROP_CIVIL_PUNCH_DESCRIPTION = QName.createQName(URI, "civilpunchDescription");
    @Deprecated
    public static final QName PROP_CIVIL_PUNCH_CATEGORY = QName.createQName(URI, "civilpunchCategory");
    public static final QName PROP_CIVIL_PUNCH_TYPE = QName.createQName(URI, "civilpunchType");
    public static final QName PROP_CIVIL_PUNCH_DUE_DATE = QName.createQName(URI, "civilpunchDueDate");
    public static final QName PROP_CIVIL_PUNCH_REVIEW_STATUS = QName.createQName(URI, "civilpunchReviewStatus");   
    public static final QName PROP_CIVIL_PUNCH_MC_PACKAGE_AS_TEXT  = QName.createQName(URI, "civilPunchMCPackageAsText");
    public static final QName ASSOC_CIVIL_PUNCH_MC_PACKAGE = QName.createQName(URI, "civilPunchMCPackage");
    
    // Minutes of meeting list
    public static final QName ASPECT_IS_MEETING = QName.createQName(URI, "isMeetingAspect");
    /**
     * meetingAspect here and isMeetingAspect just above are two aspects with distinct QNames.
     */
    public static final QName ASPECT_MEETING = QName.createQName(URI, "meetingAspect");
    public static final QName PROP_MEETING_TYPE = QName.createQName(URI, "meetingType");
    public static final QName PROP_MEETING_DOCUMENT_TYPE = QName.createQName(URI, "meetingDocumentType");
    /**
     * Meeting properties share the meeting prefix. The three associations at the end of the group
     * name participants, a generated PDF and items.
     */
    public static final QName PROP_MEETING_EMAIL = QName.createQName(URI, "meetingEmail");
    public static final QName PROP_MEETING_TEXT = QName.createQName(URI, "meetingText");
    public static final QName PROP_MEETING_NUMBER = QName.createQName(URI, "meetingNumber");
    public static final QName PROP_MEETING_DATE = QName.createQName(URI, "meetingDate");
    public static final QName PROP_MEETING_LOCATION = QName.createQName(URI, "meetingLocation");
    public static final QName PROP_MEETING_EXTERNAL_PARTICIPANTS = QName.createQName(URI, "meetingExternalParticipants");
    public static final QName PROP_MEETING_COPY_TO = QName.createQName(URI, "meetingCopyTo");
    public static final QName PROP_MEETING_DATALIST_TEMPLATE = QName.createQName(URI, "meetingDatalistTemplate");
    /**
     * Association meetingProjectParticipants. It is separate from the property
     * meetingExternalParticipants above, which is a PROP_ constant.
     */
    public static final QName ASSOC_MEETING_PROJECT_PARTICIPANTS = QName.createQName(URI, "meetingProjectParticipants");
    public static final QName ASSOC_MEETING_GENERATED_PDF = QName.createQName(URI, "meetingGeneratedPdf");
    public static final QName ASSOC_MEETING_ITEMS = QName.createQName(URI, "meetingItems"); 
    
    //RuI list
    public static final QName ASPECT_RUI = QName.createQName(URI, "ruiAspect");    
    /**
     * RuI properties carry the rui prefix. Contractor and observed-by each have both an
     * association and an AsText property, while reg-by has an association only.
     */
    public static final QName PROP_RUI_TYPE = QName.createQName(URI, "ruiType");
    public static final QName PROP_RUI_REVIEW_STATUS = QName.createQName(URI, "ruiReviewStatus");
    public static final QName PROP_RUI_SAFETY_INSPECTION_DATE = QName.createQName(URI, "ruiSafetyInspectionDate");
    public static final QName PROP_RUI_AREA = QName.createQName(URI, "ruiArea");
    public static final QName PROP_RUI_CONSEQUENCE = QName.createQName(URI, "ruiConsequence");
    public static final QName PROP_RUI_SEVERITY = QName.createQName(URI, "ruiSeverity");
    public static final QName PROP_RUI_REASON = QName.createQName(URI, "ruiReason");
    public static final QName PROP_RUI_IMMEDIATE_ACTION = QName.createQName(URI, "ruiImmediateAction");
    public static final QName PROP_RUI_INCIDENT_DATE = QName.createQName(URI, "ruiIncidentDate");
    public static final QName PROP_RUI_ACTION_MEASURES = QName.createQName(URI, "ruiActionMeasures");
    /**
     * Two text counterparts to the ASSOC_RUI_CONTRACTOR and ASSOC_RUI_OBSERVED_BY associations
     * below. No AsText constant exists for ruiRegBy.
     */
    public static final QName PROP_RUI_CONTRACTOR_AS_TEXT = QName.createQName(URI, "ruiContractorAsText");
    public static final QName PROP_RUI_OBSERVED_BY_AS_TEXT = QName.createQName(URI, "ruiObservedByAsText");
    public static final QName ASSOC_RUI_REG_BY = QName.createQName(URI, "ruiRegBy");
    public static final QName ASSOC_RUI_CONTRACTOR = QName.createQName(URI, "ruiContractor");
    public static final QName ASSOC_RUI_OBSERVED_BY = QName.createQName(URI, "ruiObservedBy");
    
    //MEL list
    public static final QName ASPECT_MEL = QName.createQName(URI, "melAspect");
    /**
     * MEL properties with the mel prefix. melNameNor and melNameEng are two separate name
     * properties.
     */
    public static final QName PROP_MEL_CONTRACT = QName.createQName(URI, "melContract");
    public static final QName PROP_MEL_NAMENOR = QName.createQName(URI, "melNameNor");
    public static final QName PROP_MEL_NAMEENG = QName.createQName(URI, "melNameEng");
    public static final QName PROP_MEL_AREA = QName.createQName(URI, "melArea");
    public static final QName PROP_MEL_ROOM = QName.createQName(URI, "melRoom");
    public static final QName PROP_MEL_EQUIPMENT = QName.createQName(URI, "melEquipment");
    public static final QName PROP_MEL_CONTRACTORTAG = QName.createQName(URI, "melContractorTag");
    public static final QName PROP_MEL_COLOR = QName.createQName(URI, "melColor");
    /**
     * Capacity, unit and the four measure properties (length, width, height, weight) are each
     * separate QNames.
     */
    public static final QName PROP_MEL_CAPACITY = QName.createQName(URI, "melCapacity");
    public static final QName PROP_MEL_UNIT = QName.createQName(URI, "melUnit");
    public static final QName PROP_MEL_LENGTH = QName.createQName(URI, "melLength");
    public static final QName PROP_MEL_WIDTH = QName.createQName(URI, "melWidth");
    public static final QName PROP_MEL_HEIGHT = QName.createQName(URI, "melHeight");
    public static final QName PROP_MEL_WEIGHT = QName.createQName(URI, "melWeight");
    public static final QName PROP_MEL_SUPPLIER = QName.createQName(URI, "melSupplier");
    public static final QName PROP_MEL_REVISION = QName.createQName(URI, "melRevision");
    public static final QName PROP_MEL_DATE = QName.createQName(URI, "melDate");    
    
     // MCC Packges list
    public static final QName ASPECT_MCC_PACKAGES = QName.createQName(URI, "mccPackagesAspect");
 
    /**
     * MCC package properties with the mccPackages prefix. FAT appears in uppercase within the
     * local names, as in mccPackagesFAT and mccPackagesFATPlanned.
     */
    public static final QName PROP_MCC_PACKAGES_STATUS = QName.createQName(URI, "mccPackagesStatus");
    public static final QName PROP_MCC_PACKAGES_AREA = QName.createQName(URI, "mccPackagesArea");
    public static final QName PROP_MCC_PACKAGES_COMMISSIONING_STATUS  = QName.createQName(URI, "mccPackagesCommissioningStatus");
    public static final QName PROP_MCC_PACKAGES_FAT = QName.createQName(URI, "mccPackagesFAT");    
    public static final QName PROP_MCC_PACKAGES_TRIAL_RUN = QName.createQName(URI, "mccPackagesTrialRun");
    /**
     * FAT and MC each have planned and forecast date properties: four constants in all.
     */
    public static final QName PROP_MCC_PACKAGES_FAT_PLANNED = QName.createQName(URI, "mccPackagesFATPlanned");
    public static final QName PROP_MCC_PACKAGES_FAT_FORECAST = QName.createQName(URI, "mccPackagesFATForecast");
    public static final QName PROP_MCC_PACKAGES_MC_PACKAGE = QName.createQName(URI, "mccPackagesMCPackage");
    public static final QName PROP_MCC_PACKAGES_MC_PLANNED = QName.createQName(URI, "mccPackagesMCPlanned");
    public static final QName PROP_MCC_PACKAGES_MC_FORECAST = QName.createQName(URI, "mccPackagesMCForecast");
    public static final QName PROP_MCC_PACKAGES_REG_DATE = QName.createQName(URI, "mccPackagesRegDate");
    
    /**
     * AsText properties for the contract, commissioning package, punch items and civil punch
     * items. Each pairs with one of the four associations below by subject.
     */
    public static final QName PROP_MCC_PACKAGES_CONTRACT_AS_TEXT = QName.createQName(URI, "mccPackagesContractAsText");
    public static final QName PROP_MCC_PACKAGES_COMMISSIONING_PACKAGE_AS_TEXT = QName.createQName(URI, "mccPackagesCommissioningPackageAsText");
    public static final QName PROP_MCC_PACKAGES_PUNCH_ITEMS_AS_TEXT = QName.createQName(URI, "mccPackagesPunchItemsAsText");
    public static final QName PROP_MCC_PACKAGES_CIVIL_PUNCH_ITEMS_AS_TEXT = QName.createQName(URI, "mccPackagesCivilPunchItemsAsText");
    /**
     * mccPackagesPAPunchItems and mccPackagesPBPunchItems carry no AsText suffix and have no
     * matching association constant.
     */
    public static final QName PROP_MCC_PACKAGES_PA_PUNCH_ITEMS = QName.createQName(URI, "mccPackagesPAPunchItems");
    public static final QName PROP_MCC_PACKAGES_PB_PUNCH_ITEMS = QName.createQName(URI, "mccPackagesPBPunchItems");
    
    /**
     * Four associations; each shares its subject with an AsText property above.
     */
    public static final QName ASSOC_MCC_PACKAGES_COMMISSIONING_PACKAGE = QName.createQName(URI, "mccPackagesCommissioningPackage");
    public static final QName ASSOC_MCC_PACKAGES_PUNCH_ITEMS = QName.createQName(URI, "mccPackagesPunchItems");
    public static final QName ASSOC_MCC_PACKAGES_CIVIL_PUNCH_ITEMS = QName.createQName(URI, "mccPackagesCivilPunchItems");
    public static final QName ASSOC_MCC_PACKAGES_CONTRACT = QName.createQName(URI, "mccPackagesContract");
  
    // MCC Commissioning Packages list
    public static final QName ASPECT_MCC_COMMISSIONING_PACKAGES = QName.createQName(URI, "mccCommissioningPackagesAspect");
 
    /**
     * Commissioning-package properties with the mccCommissioningPackages prefix.
     */
    public static final QName PROP_MCC_COMMISSIONING_PACKAGES_STATUS = QName.createQName(URI, "mccCommissioningPackagesStatus");
    public static final QName PROP_MCC_COMMISSIONING_PACKAGES_AREA = QName.createQName(URI, "mccCommissioningPackagesArea");
    public static final QName PROP_MCC_COMMISSIONING_PACKAGES_TRIAL_RUN = QName.createQName(URI, "mccCommissioningPackagesTrialRun");
    public static final QName PROP_MCC_COMMISSIONING_PACKAGES_COMMISSIONING_PACKAGE = QName.createQName(URI, "mccCommissioningPackagesCommissioningPackage");
    /**
     * The Java names say MC_PACKAGE in the singular, but the local names use the plural MCPackages
     * (mccCommissioningPackagesMCPackagesAsText and mccCommissioningPackagesMCPackages).
     */
    public static final QName PROP_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE_AS_TEXT = QName.createQName(URI, "mccCommissioningPackagesMCPackagesAsText");
    public static final QName ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE  = QName.createQName(URI, "mccCommissioningPackagesMCPackages");

    /**
     * The share-history aspect and its property, shareHistory and shareHistoryWorkflowIds.
     */
    public static final QName ASPECT_SHARE_HISTORY = QName.createQName(URI, "shareHistory");
    public static final QName PROP_SHARE_HISTORY_WORKFLOW_IDS = QName.createQName(URI, "shareHistoryWorkflowIds");

    //HSE meeting common properties    
    public static final QName ASPECT_HSE_MEETING_COMMON_PROPERTIES = QName.createQName(URI, "hseMeetingCommonPropertiesAspect");
    /**
     * HSE common properties share the hse prefix, except the relevant-for text property two lines
     * from the end of the group's PROP_ block.
     */
    public static final QName PROP_HSE_HEADING = QName.createQName(URI, "hseHeading");
    public static final QName PROP_HSE_DESCRIPTION = QName.createQName(URI, "hseDescription");
    public static final QName PROP_HSE_DUE_DATE = QName.createQName(URI, "hseDueDate");
    public static final QName PROP_HSE_STATUS = QName.createQName(URI, "hseStatus");
    public static final QName PROP_HSE_ACTION_MEETING_NOTES = QName.createQName(URI, "hseActionMeetingNotes");
    public static final QName PROP_HSE_RESPONSIBLE_USER_AS_TEXT = QName.createQName(URI, "hseResponsibleUserAsText");
    public static final QName PROP_HSE_RESPONSIBLE_GROUP_AS_TEXT = QName.createQName(URI, "hseResponsibleGroupAsText");
    /**
     * The Java name is PROP_HSE_RELEVANT_FOR_AS_TEXT, but the local name starts with new:
     * newHseRelevantForContractAsText.
     */
    public static final QName PROP_HSE_RELEVANT_FOR_AS_TEXT = QName.createQName(URI, "newHseRelevantForContractAsText");
    public static final QName ASSOC_HSE_RESPONSIBLE_USER = QName.createQName(URI, "hseResponsibleUser");
    /**
     * Association hseRelevantForContract. It is not equal to PROP_HSE_ACTION_RELEVANT_FOR further
     * down, whose local name is hseRelevantFor.
     */
    public static final QName ASSOC_HSE_RELEVANT_FOR = QName.createQName(URI, "hseRelevantForContract");
    public static final QName ASSOC_HSE_RESPONSIBLE_GROUP = QName.createQName(URI, "hseResponsibleGroup");
    
    // Action list common properties
    public static final QName ASPECT_ACTION_LIST_COMMON_PROPERTIES = QName.createQName(URI, "actionListCommonPropertiesAspect");
    /**
     * Action-list common properties: text and association forms for responsible user and
     * responsible group.
     */
    public static final QName PROP_ACTION_RESPONSIBLE_USER_AS_TEXT = QName.createQName(URI, "actionResponsibleUserAsText");
    public static final QName PROP_ACTION_RESPONSIBLE_GROUP_AS_TEXT = QName.createQName(URI, "actionResponsibleGroupAsText");
    public static final QName ASSOC_ACTION_RESPONSIBLE_GROUP = QName.createQName(URI, "actionResponsibleGroup");
    public static final QName ASSOC_ACTION_RESPONSIBLE_USER = QName.createQName(URI, "actionResponsibleUser");
    
    
    // MCC Action List
    public static final QName ASPECT_MCC_ACTION = QName.createQName(URI, "mccActionAspect");    
    /**
     * MCC action properties. Most local names start with mcc, and several with mccAction.
     */
    public static final QName PROP_MCC_HEADING = QName.createQName(URI, "mccHeading");
    public static final QName PROP_MCC_DESCRIPTION = QName.createQName(URI, "mccDescription");
    public static final QName PROP_MCC_DUE_DATE  = QName.createQName(URI, "mccDueDate");    
    public static final QName PROP_MCC_ACTION_MEETING_NOTES = QName.createQName(URI, "mccActionMeetingNotes");
    public static final QName PROP_MCC_RESPONSIBLE_USER_AS_TEXT = QName.createQName(URI, "mccResponsibleUserAsText");
    public static final QName PROP_MCC_RESPONSIBLE_GROUP_AS_TEXT = QName.createQName(URI, "mccResponsibleGroupAsText");
    public static final QName ASSOC_MCC_RESPONSIBLE_GROUP = QName.createQName(URI, "mccResponsibleGroup");
    public static final QName ASSOC_MCC_RESPONSIBLE_USER = QName.createQName(URI, "mccResponsibleUser");
    public static final QName PROP_MCC_ACTION_REVIEW_STATUS = QName.createQName(URI, "mccActionReviewStatus");
    public static final QName PROP_MCC_ACTION_CONCLUSION = QName.createQName(URI, "mccActionConclusion");
    /**
     * The Java name says MCC_ACTION_RELEVANT_FOR, but the local name is mccRelevantFor, without
     * "Action".
     */
    public static final QName PROP_MCC_ACTION_RELEVANT_FOR = QName.createQName(URI, "mccRelevantFor");
    public static final QName PROP_MCC_ACTION_AREA = QName.createQName(URI, "mccActionArea");
    /**
     * Purpose property mccActionPurpose. The MccActionPurpose enum below holds the strings
     * information and action.
     */
    public static final QName PROP_MCC_ACTION_PURPOSE = QName.createQName(URI, "mccActionPurpose");
    public static final QName PROP_MCC_ACTION_REG_DATE = QName.createQName(URI, "mccActionRegDate");
    /**
     * Reg-by has both an association (mccActionRegBy) and a text form (mccActionRegByAsText).
     */
    public static final QName ASSOC_MCC_ACTION_REG_BY = QName.createQName(URI, "mccActionRegBy");
    public static final QName PROP_MCC_ACTION_REG_BY_AS_TEXT = QName.createQName(URI, "mccActionRegByAsText");    
    
    // Action with project
    public static final QName ASPECT_ACTION_WITH_PROJECT = QName.createQName(URI, "actionWithProjectAspect");
    /**
     * Action-with-project properties share the actionWithProject prefix. The responsible user has
     * an AsText property and an association, and there is no group counterpart here.
     */
    public static final QName PROP_ACTION_WITH_PROJECT_HEADING = QName.createQName(URI, "actionWithProjectHeading");
    public static final QName PROP_ACTION_WITH_PROJECT_DESCRIPTION = QName.createQName(URI, "actionWithProjectDescription");
    public static final QName PROP_ACTION_WITH_PROJECT_DUE_DATE  = QName.createQName(URI, "actionWithProjectDueDate");    
    public static final QName PROP_ACTION_WITH_PROJECT_MEETING_NOTES = QName.createQName(URI, "actionWithProjectMeetingNotes");
    public static final QName PROP_ACTION_WITH_PROJECT_RESPONSIBLE_USER_AS_TEXT = QName.createQName(URI, "actionWithProjectResponsibleUserAsText");
    public static final QName ASSOC_ACTION_WITH_PROJECT_RESPONSIBLE_USER = QName.createQName(URI, "actionWithProjectResponsibleUser");
    public static final QName PROP_ACTION_WITH_PROJECT_REVIEW_STATUS = QName.createQName(URI, "actionWithProjectReviewStatus");
    public static final QName PROP_ACTION_WITH_PROJECT_CONCLUSION = QName.createQName(URI, "actionWithProjectConclusion");
    public static final QName PROP_ACTION_WITH_PROJECT_AREA = QName.createQName(URI, "actionWithProjectArea");
    /**
     * Local name actionWithProjectProject, the project field of this group.
     */
    public static final QName PROP_ACTION_WITH_PROJECT_PROJECT = QName.createQName(URI, "actionWithProjectProject");
    public static final QName PROP_ACTION_WITH_PROJECT_PURPOSE = QName.createQName(URI, "actionWithProjectPurpose");

    // HSE Action list
    public static final QName ASPECT_HSE_ACTION = QName.createQName(URI, "hseActionAspect");    
    /**
     * HSE action properties. They sit next to the common HSE properties above, and their local
     * names mostly start hseAction.
     */
    public static final QName PROP_HSE_ACTION_REVIEW_STATUS = QName.createQName(URI, "hseActionReviewStatus");
    public static final QName PROP_HSE_ACTION_CONCLUSION = QName.createQName(URI, "hseActionConclusion");
    /**
     * Local name hseRelevantFor. It is distinct from the association hseRelevantForContract and
     * the text property newHseRelevantForContractAsText above.
     */
    public static final QName PROP_HSE_ACTION_RELEVANT_FOR = QName.createQName(URI, "hseRelevantFor");
    public static final QName PROP_HSE_ACTION_AREA = QName.createQName(URI, "hseActionArea");
    public static final QName PROP_HSE_ACTION_PURPOSE = QName.createQName(URI, "hseActionPurpose");
    /**
     * The reg date and reg-by pair follow the same naming as the MCC and civil action groups:
     * RegDate, RegBy and RegByAsText.
     */
    public static final QName PROP_HSE_ACTION_REG_DATE = QName.createQName(URI, "hseActionRegDate");
    public static final QName ASSOC_HSE_ACTION_REG_BY = QName.createQName(URI, "hseActionRegBy");
    public static final QName PROP_HSE_ACTION_REG_BY_AS_TEXT = QName.createQName(URI, "hseActionRegByAsText");
    
    // Generic Action list
    public static final QName ASPECT_GENERIC_ACTION = QName.createQName(URI, "genericActionListAspect");
    
    // HSE SJA list
    public static final QName PROP_HSE_SJA_EXECUTED_DATE = QName.createQName(URI, "sjaExecutedDate");
    /**
     * SJA properties and associations with the sja prefix. sjaStatus pairs by name with the
     * SJAStatus enum below.
     */
    public static final QName PROP_HSE_SJA_STATUS = QName.createQName(URI, "sjaStatus");
    public static final QName ASSOC_SJA_CONTRACTOR = QName.createQName(URI, "sjaContractor");
    public static final QName ASSOC_SJA_EXECUTED_BY = QName.createQName(URI, "sjaExecutedBy");
    
    // HSE Risk and risk assessment list
    public static final QName PROP_RRM_STATUS = QName.createQName(URI, "rrmStatus");
    /**
     * Risk properties with the rrm prefix. rrmRiskSHA keeps uppercase SHA in its local name.
     */
    public static final QName PROP_RRM_PHASE = QName.createQName(URI, "rrmPhase");
    public static final QName PROP_RRM_AREA = QName.createQName(URI, "rrmArea");
    public static final QName PROP_RRM_CATEGORY = QName.createQName(URI, "rrmCategory");
    public static final QName PROP_RRM_IDENTIFIED_RISK = QName.createQName(URI, "rrmIdentifiedRisk");
    public static final QName PROP_RRM_RISK_REDUCING_MEASURES = QName.createQName(URI, "rrmRiskReducingMeasures");
    /**
     * The local name starts with new: newRrmRelevantForAsText. It is distinct from the
     * rrmRelevantFor association below.
     */
    public static final QName PROP_RRM_RELEVANT_FOR_AS_TEXT = QName.createQName(URI, "newRrmRelevantForAsText");
    public static final QName PROP_RRM_RISK_SHA = QName.createQName(URI, "rrmRiskSHA");
    public static final QName ASSOC_RRM_RELEVANT_FOR = QName.createQName(URI, "rrmRelevantFor");
    /**
     * Association rrmRiskAssessmentReport, one of two rrm associations.
     */
    public static final QName ASSOC_RRM_RISK_ASSESSMENT_REPORT = QName.createQName(URI, "rrmRiskAssessmentReport");
    
    // HSE Various policies/documents
    public static final QName PROP_HSE_VD_VARIOUS_DOCUMENT_TYPE = QName.createQName(URI, "variousDocumentType");
    /**
     * Various-document properties with the vd prefix. The type property is named
     * variousDocumentType, without vd.
     */
    public static final QName PROP_HSE_VD_LANGUAGE = QName.createQName(URI, "vdLanguage");
    public static final QName PROP_HSE_VD_REVNO = QName.createQName(URI, "vdRevNo");
    public static final QName PROP_HSE_VD_CREATED = QName.createQName(URI, "vdCreated");
    public static final QName ASSOC_HSE_VD_CREATOR = QName.createQName(URI, "vdCreator");
    /**
     * The Java name lacks the HSE_ part its neighbours have, but the local name vdOwner follows
     * the same vd prefix.
     */
    public static final QName ASSOC_VD_OWNER  = QName.createQName(URI, "vdOwner");
    
    //Comment aspects
    public static final QName ASPECT_DOCUMENT_COMMENT_ASPECT = QName.createQName(URI, "documentCommentAspect");
    /**
     * Comment-aspect properties: the document version a comment refers to and an is-done flag,
     * with local names documentCommentDocumentVersion and documentCommentIsDone.
     */
    public static final QName PROP_DOCUMENT_COMMENT_DOCUMENT_VERSION = QName.createQName(URI, "documentCommentDocumentVersion");
    public static final QName PROP_DOCUMENT_COMMENT_IS_DONE = QName.createQName(URI, "documentCommentIsDone");
    
    //Comment topic aspect
    public static final QName ASPECT_COMMENT_TOPIC = QName.createQName(URI, "commentTopicAspect");
    /**
     * The topic property commentTopic. It is separate from the aspect commentTopicAspect on the
     * line above.
     */
    public static final QName PROP_COMMENT_TOPIC = QName.createQName(URI, "commentTopic");
    
    // EPC GEM list
    public static final QName PROP_EPC_GEM_GNR = QName.createQName(URI, "gemGNR");
    /**
     * GEM properties. Most local names start with gem; the Java names carry the EPC_GEM prefix.
     */
    public static final QName PROP_EPC_GEM_BNR = QName.createQName(URI, "gemBNR");
    public static final QName PROP_EPC_GEM_FESTE_DEL = QName.createQName(URI, "gemFesteDel");
    public static final QName PROP_EPC_GEM_TYPE_GRUNNEIER = QName.createQName(URI, "gemTypeGrunneier");
    public static final QName PROP_EPC_GEM_KONTAKT = QName.createQName(URI, "gemKontakt");
    public static final QName PROP_EPC_GEM_FORNAVN = QName.createQName(URI, "gemFornavn");
    public static final QName PROP_EPC_GEM_ETTERNAVN = QName.createQName(URI, "gemEtternavn");
    public static final QName PROP_EPC_GEM_MOBIL = QName.createQName(URI, "gemMobil");
    public static final QName PROP_EPC_GEM_EPOST = QName.createQName(URI, "gemEpost");
    public static final QName PROP_EPC_GEM_SKRIFTLIG_AVTALE = QName.createQName(URI, "gemSkriftligAvtale");
    public static final QName PROP_EPC_GEM_MUNTLIG_AVTALE = QName.createQName(URI, "gemMuntligAvtale");
    /**
     * The Java name says AVTALE_KOMPENSASJON, but the local name is gemAvtaltKompensasjon, with
     * different letters.
     */
    public static final QName PROP_EPC_GEM_AVTALE_KOMPENSASJON = QName.createQName(URI, "gemAvtaltKompensasjon");
    /**
     * The Java name says KOMENTAR_GRUNNEIER_FORHOLD, but the local name is
     * gemKommentarGrunneierforhold, with a double m and no separators.
     */
    public static final QName PROP_EPC_GEM_KOMENTAR_GRUNNEIER_FORHOLD = QName.createQName(URI, "gemKommentarGrunneierforhold");
    public static final QName PROP_EPC_GEM_TYPE_KOMPENSASJON = QName.createQName(URI, "gemTypeKompensasjon");
    public static final QName PROP_EPC_GEM_REV_NO = QName.createQName(URI, "gemRevNo");
    /**
     * These last two local names, dokumentfelt and vedlegg, have no gem prefix even though their
     * Java names include EPC_GEM.
     */
    public static final QName PROP_EPC_GEM_DOKUMENT_FELT = QName.createQName(URI, "dokumentfelt");
    public static final QName PROP_EPC_GEM_VEDLEGG = QName.createQName(URI, "vedlegg");

    // HSE new employee check list
    public static final QName ASPECT_HSE_NEC_RELATED = QName.createQName(URI, "hseNecRelated");
    /**
     * Local name hseNecHeading, the heading property for the new-employee checklist group.
     */
    public static final QName PROP_HSE_NEC_HEADING = QName.createQName(URI, "hseNecHeading");

    // Civil QC form list
    public static final QName ASPECT_CIVIL_QC_RELATED = QName.createQName(URI, "civilQcRelated");    

    // replicate shortname to other folder
    public static final QName ASPECT_REPLICATE_SHORTNAME = QName.createQName(URI, "replicateShortname");
    /**
     * Local name shortname, the property that pairs with the replicateShortname aspect above.
     */
    public static final QName PROP_SHORTNAME = QName.createQName(URI, "shortname");      
   
    // civil measured quantity list 
    public static final QName ASPECT_CIVIL_MEASURED_QUANTITY = QName.createQName(URI, "civilMeasuredQuantity");    
    /**
     * Civil measured-quantity properties with the civilMq prefix.
     */
    public static final QName PROP_CIVIL_MQ_TYPE = QName.createQName(URI, "civilMqType");
    public static final QName PROP_CIVIL_MQ_STATUS = QName.createQName(URI, "civilMqStatus");
    public static final QName PROP_CIVIL_MQ_ITEM_NUMBER = QName.createQName(URI, "civilMqItemNumber");
    public static final QName PROP_CIVIL_MQ_PLAN_SECTION = QName.createQName(URI, "civilMqPlanSection");
    public static final QName PROP_CIVIL_MQ_NS_CODE = QName.createQName(URI, "civilMqNsCode");
    public static final QName PROP_CIVIL_MQ_HEADING = QName.createQName(URI, "civilMqHeading");
    public static final QName PROP_CIVIL_MQ_ITEM_DESCRIPTION = QName.createQName(URI, "civilMqItemDescription");
    public static final QName PROP_CIVIL_MQ_UNIT = QName.createQName(URI, "civilMqUnit");
    /**
     * Unit price, contract quantity and the bill fields are separate properties; accumulated
     * quantity is a property of its own, not derived here.
     */
    public static final QName PROP_CIVIL_MQ_UNIT_PRICE = QName.createQName(URI, "civilMqUnitPrice");
    public static final QName PROP_CIVIL_MQ_CONTRACT_QUANTITY = QName.createQName(URI, "civilMqContractQuantity");    
    public static final QName PROP_CIVIL_MQ_BILL_NUMBER = QName.createQName(URI, "civilMqBillNumber");
    public static final QName PROP_CIVIL_MQ_BILL_DATE = QName.createQName(URI, "civilMqBillDate");    
    public static final QName PROP_CIVIL_MQ_BILL_QUANTITY = QName.createQName(URI, "civilMqBillQuantity");        
    public static final QName PROP_CIVIL_MQ_ACCUMULATED_QUANTITY = QName.createQName(URI, "civilMqAccumulatedQuantity");
    /**
     * The Java name says REVISION_NUMBER, but the local name is civilMqRevNo.
     */
    public static final QName PROP_CIVIL_MQ_REVISION_NUMBER = QName.createQName(URI, "civilMqRevNo");
    public static final QName PROP_CIVIL_MQ_COMPLETE = QName.createQName(URI, "civilMqComplete");
    public static final QName ASSOC_CIVIL_MQ_DOCUMENT = QName.createQName(URI, "civilMqDocument");
    
    // Civil engineering document list
    public static final QName PROP_CIVIL_CDL_REVIEW_STATUS = QName.createQName(URI, "civilCdlReviewStatus");
    /**
     * Civil CDL properties mirror the CDL group above with a civil prefix. They are separate
     * QNames from their non-civil counterparts.
     */
    public static final QName PROP_CIVIL_CDL_DUE_DATE = QName.createQName(URI, "civilCdlDueDate");
    public static final QName PROP_CIVIL_CDL_REVIEW_DUE_DATE = QName.createQName(URI, "civilCdlReviewDueDate");
    public static final QName PROP_CIVIL_CDL_APPROVED_DATE = QName.createQName(URI, "civilCdlApprovedDate");
    public static final QName PROP_CIVIL_CDL_START_NEW_REVIEW = QName.createQName(URI, "civilCdlStartNewReview");
    public static final QName PROP_CIVIL_CONTRACTORS_DOCUMENT_TYPE = QName.createQName(URI, "civilContractorsDocumentType");
    public static final QName PROP_CIVIL_CONTRACTORS_DOCUMENT_NUMBER = QName.createQName(URI, "civilContractorsDocumentNumber");
    /**
     * Titles 1 and 4 only, as in the CDL group: civilTitle1 and civilTitle4.
     */
    public static final QName PROP_CIVIL_TITLE1 = QName.createQName(URI, "civilTitle1");
    public static final QName PROP_CIVIL_CDL_AREA_SYSTEM = QName.createQName(URI, "civilCdlAreaSystem");
    public static final QName PROP_CIVIL_TITLE4 = QName.createQName(URI, "civilTitle4");
    public static final QName PROP_CIVIL_CDL_FINAL_DOC = QName.createQName(URI, "civilCdlFinalDoc");
    public static final QName PROP_CIVIL_CDL_INTERFACE_REVIEWED = QName.createQName(URI, "civilCdlInterfaceReviewed");
    public static final QName ASSOC_CIVIL_CDL_DOCUMENT = QName.createQName(URI, "civilCdlDocument");
    /**
     * Local name civilCdlContract, the contract property of this group.
     */
    public static final QName PROP_CIVIL_CDL_CONTRACT = QName.createQName(URI, "civilCdlContract");
    
    // Civil query list
    public static final QName PROP_CIVIL_TQ_STATUS = QName.createQName(URI, "civilTqStatus");
    /**
     * Civil technical-query properties with the civilTq prefix.
     */
    public static final QName PROP_CIVIL_TQ_HEADING = QName.createQName(URI, "civilTqHeading");
    public static final QName PROP_CIVIL_TQ_TYPE = QName.createQName(URI, "civilTqType");
    public static final QName PROP_CIVIL_TQ_QUERY = QName.createQName(URI, "civilTqQuery");
    public static final QName PROP_CIVIL_TQ_DUE_DATE = QName.createQName(URI, "civilTqDueDate");
    public static final QName PROP_CIVIL_TQ_REFERENCE = QName.createQName(URI, "civilTqReference");
    public static final QName PROP_CIVIL_TQ_CONCLUSION = QName.createQName(URI, "civilTqConclusion");

    /**
     * Initiator and responsible each have both user and group associations, four associations in
     * total.
     */
    public static final QName ASSOC_CIVIL_TQ_INITIATOR_USERS  = QName.createQName(URI, "civilTqInitiatorUsers");
    public static final QName ASSOC_CIVIL_TQ_INITIATOR_GROUPS = QName.createQName(URI, "civilTqInitiatorGroups");
    public static final QName ASSOC_CIVIL_TQ_RESPONSIBLE_USERS = QName.createQName(URI, "civilTqResponsibleUsers");
    public static final QName ASSOC_CIVIL_TQ_RESPONSIBLE_GROUPS = QName.createQName(URI, "civilTqResponsibleGroups");
    
    // Site query (NG) list
    public static final QName PROP_SITE_QUERY_NG_STATUS = QName.createQName(URI, "siteQueryNgStatus");
    /**
     * Site query NG properties mirror the civil query group with the siteQueryNg prefix, including
     * the same four user/group associations.
     */
    public static final QName PROP_SITE_QUERY_NG_HEADING = QName.createQName(URI, "siteQueryNgHeading");
    public static final QName PROP_SITE_QUERY_NG_TYPE = QName.createQName(URI, "siteQueryNgType");
    public static final QName PROP_SITE_QUERY_NG_QUERY = QName.createQName(URI, "siteQueryNgQuery");
    public static final QName PROP_SITE_QUERY_NG_DUE_DATE = QName.createQName(URI, "siteQueryNgDueDate");
    public static final QName PROP_SITE_QUERY_NG_REFERENCE = QName.createQName(URI, "siteQueryNgReference");
    public static final QName PROP_SITE_QUERY_NG_CONCLUSION = QName.createQName(URI, "siteQueryNgConclusion");
    public static final QName ASSOC_SITE_QUERY_NG_INITIATOR_USERS  = QName.createQName(URI, "siteQueryNgInitiatorUsers");
    public static final QName ASSOC_SITE_QUERY_NG_INITIATOR_GROUPS = QName.createQName(URI, "siteQueryNgInitiatorGroups");
    public static final QName ASSOC_SITE_QUERY_NG_RESPONSIBLE_USERS = QName.createQName(URI, "siteQueryNgResponsibleUsers");
    public static final QName ASSOC_SITE_QUERY_NG_RESPONSIBLE_GROUPS = QName.createQName(URI, "siteQueryNgResponsibleGroups");    
    
        
    /**
     * Civil milestone aspect and its properties. The date and forecast date are two separate date
     * properties.
     */
    public static final QName ASPECT_CIVIL_MILESTONE = QName.createQName(URI, "civilMilestoneAspect");
    public static final QName PROP_CIVIL_MILESTONE_ID = QName.createQName(URI, "civilMilestoneId");
    public static final QName PROP_CIVIL_MILESTONE_HEADING = QName.createQName(URI, "civilMilestoneHeading");
    public static final QName PROP_CIVIL_MILESTONE_INVOICEABLE = QName.createQName(URI, "civilMilestoneInvoiceable");
    public static final QName PROP_CIVIL_MILESTONE_DATE = QName.createQName(URI, "civilMilestoneDate");
    public static final QName PROP_CIVIL_MILESTONE_FORECAST_DATE = QName.createQName(URI, "civilMilestoneForecastDate");
    public static final QName PROP_CIVIL_MILESTONE_STATUS = QName.createQName(URI, "civilMilestoneStatus");
    
    // Company's document list -parameters
    public static final QName PROP_COMPANY_DOCUMENT_REVIEW_STATUS = QName.createQName(URI, "companysDocumentReviewStatus");
    /**
     * Company document properties use the companysDocument prefix in their local names.
     */
    public static final QName PROP_COMPANY_DOCUMENT_DUE_DATE = QName.createQName(URI, "companysDocumentDueDate");
    public static final QName PROP_COMPANY_DOCUMENT_REVIEW_DUE_DATE = QName.createQName(URI, "companysDocumentReviewDueDate");
    public static final QName PROP_COMPANY_DOCUMENT_APPROVED_DATE = QName.createQName(URI, "companysDocumentApprovedDate");
    public static final QName PROP_COMPANY_DOCUMENT_START_NEW_REVIEW = QName.createQName(URI, "companysDocumentStartNewReview");
    public static final QName PROP_COMPANY_DOCUMENT_TYPE = QName.createQName(URI, "companysDocumentType");
    public static final QName PROP_COMPANY_DOCUMENT_NUMBER = QName.createQName(URI, "companysDocumentNumber");
    public static final QName PROP_COMPANY_DOCUMENT_TITLE1 = QName.createQName(URI, "companysDocumentTitle1");
    public static final QName PROP_COMPANY_DOCUMENT_AREA_SYSTEM = QName.createQName(URI, "companysDocumentAreaSystem");
    public static final QName PROP_COMPANY_DOCUMENT_TITLE4 = QName.createQName(URI, "companysDocumentTitle4");
    public static final QName PROP_COMPANY_DOCUMENT_FINAL_DOC = QName.createQName(URI, "companysDocumentFinalDoc");
    public static final QName PROP_COMPANY_DOCUMENT_INTERFACE_REVIEWED = QName.createQName(URI, "companysDocumentInterfaceReviewed");   
    public static final QName ASSOC_COMPANY_DOCUMENT = QName.createQName(URI, "companysDocument");
    /**
     * The aspect's local name is companysDocumentAspect, but the next one is
     * companyDocumentRelated, without the s. The two spellings are kept exactly as written.
     */
    public static final QName ASPECT_COMPANY_DOCUMENT = QName.createQName(URI, "companysDocumentAspect");
    public static final QName ASPECT_COMPANY_DOCUMENT_RELATED = QName.createQName(URI, "companyDocumentRelated");
   
   // civil actions list
    public static final QName ASPECT_CIVIL_ACTION = QName.createQName(URI, "civilActionAspect");	
    /**
     * Civil action properties. The association civilRelevantForContract and the property
     * civilRelevantFor are separate QNames.
     */
    public static final QName PROP_CIVIL_ACTION_REVIEW_STATUS = QName.createQName(URI, "civilActionReviewStatus");	   
    public static final QName PROP_CIVIL_ACTION_CONCLUSION = QName.createQName(URI, "civilActionConclusion");	  
    public static final QName ASSOC_CIVIL_RELEVANT_FOR = QName.createQName(URI, "civilRelevantForContract");
    public static final QName PROP_CIVIL_ACTION_RELEVANT_FOR = QName.createQName(URI, "civilRelevantFor");	
    public static final QName PROP_CIVIL_ACTION_AREA = QName.createQName(URI, "civilActionArea");	
    public static final QName PROP_CIVIL_ACTION_PURPOSE = QName.createQName(URI, "civilActionPurpose");	 
    public static final QName PROP_CIVIL_ACTION_REG_DATE = QName.createQName(URI, "civilActionRegDate");	 
    public static final QName ASSOC_CIVIL_ACTION_REG_BY = QName.createQName(URI, "civilActionRegBy");	
    public static final QName PROP_CIVIL_ACTION_REG_BY_AS_TEXT = QName.createQName(URI, "civilActionRegByAsText");	
    /**
     * The local name starts with new: newCivilRelevantForContractAsText.
     */
    public static final QName PROP_CIVIL_RELEVANT_FOR_AS_TEXT = QName.createQName(URI, "newCivilRelevantForContractAsText"); 
    
    //Contractor's accommodation list
    public static final QName PROP_INTERFACE_ACCO_STATUS = QName.createQName(URI, "accoStatus");
    /**
     * Accommodation properties with the acco prefix. Each weekday has its own property, from
     * accoMonday to accoSunday.
     */
    public static final QName PROP_INTERFACE_ACCO_CONTRACT = QName.createQName(URI, "accoContract");
    public static final QName PROP_INTERFACE_ACCO_YEAR = QName.createQName(URI, "accoYear");
    public static final QName PROP_INTERFACE_ACCO_WEEK = QName.createQName(URI, "accoWeek");
    public static final QName PROP_INTERFACE_ACCO_MONDAY = QName.createQName(URI, "accoMonday");
    public static final QName PROP_INTERFACE_ACCO_TUESDAY = QName.createQName(URI, "accoTuesday");
    public static final QName PROP_INTERFACE_ACCO_WEDNESDAY = QName.createQName(URI, "accoWednesday");
    public static final QName PROP_INTERFACE_ACCO_THURSDAY = QName.createQName(URI, "accoThursday");
    public static final QName PROP_INTERFACE_ACCO_FRIDAY = QName.createQName(URI, "accoFriday");
    public static final QName PROP_INTERFACE_ACCO_SATURDAY = QName.createQName(URI, "accoSaturday");
    public static final QName PROP_INTERFACE_ACCO_SUNDAY = QName.createQName(URI, "accoSunday");
    /**
     * The planned and forecast counts are separate properties. The planned one's local name is
     * spelled accommodationNPlaned.
     */
    public static final QName PROP_INTERFACE_ACCO_ACCOMMODATION_N_PLANED = QName.createQName(URI, "accommodationNPlaned");
    public static final QName PROP_INTERFACE_ACCO_ACCOMMODATION_N_FORECAST = QName.createQName(URI, "accommodationNForecast");
    /**
     * Created and creator here are PROP_ constants, not associations, unlike the vdCreator
     * association above.
     */
    public static final QName PROP_INTERFACE_ACCO_CREATED = QName.createQName(URI, "accoCreated");
    public static final QName PROP_INTERFACE_ACCO_CREATOR = QName.createQName(URI, "accoCreator");
    
    
    // Site queries
    public static final QName ASSOC_SITE_QUERY_RESPONSIBLE_GROUP = QName.createQName(URI, "siteQueryResponsibleGroup");
    /**
     * Site query properties. Responsible user and group each have an association and an AsText
     * property.
     */
    public static final QName ASSOC_SITE_QUERY_RESPONSIBLE_USER = QName.createQName(URI, "siteQueryResponsibleUser");
    public static final QName PROP_SITE_QUERY_STATUS = QName.createQName(URI, "siteQueryStatus");
    public static final QName PROP_SITE_QUERY_DUE_DATE = QName.createQName(URI, "siteQueryDueDate");
    public static final QName PROP_SITE_QUERY_MEETING_NOTES = QName.createQName(URI, "siteQueryMeetingNotes");
    public static final QName PROP_SITE_QUERY_CONCLUSION = QName.createQName(URI, "siteQueryConclusion");
    public static final QName PROP_SITE_QUERY_HEADING = QName.createQName(URI, "siteQueryHeading");
    public static final QName PROP_SITE_QUERY_DESCRIPTION = QName.createQName(URI, "siteQueryDescription");
    public static final QName PROP_SITE_QUERY_RESPONSIBLE_USER_AS_TEXT = QName.createQName(URI, "siteQueryResponsibleUserAsText");
    public static final QName PROP_SITE_QUERY_RESPONSIBLE_GROUP_AS_TEXT = QName.createQName(URI, "siteQueryResponsibleGroupAsText");               
    /**
     * Relevant-for, area, purpose and reg date/by follow the same pattern as the MCC, HSE and
     * civil action groups.
     */
    public static final QName PROP_SITE_QUERY_RELEVANT_FOR = QName.createQName(URI, "siteQueryRelevantFor");	
    public static final QName PROP_SITE_QUERY_AREA = QName.createQName(URI, "siteQueryArea");	
    public static final QName PROP_SITE_QUERY_PURPOSE = QName.createQName(URI, "siteQueryPurpose");	 
    public static final QName PROP_SITE_QUERY_REG_DATE = QName.createQName(URI, "siteQueryRegDate");	 
    public static final QName ASSOC_SITE_QUERY_REG_BY = QName.createQName(URI, "siteQueryRegBy");	
    public static final QName PROP_SITE_QUERY_REG_BY_AS_TEXT = QName.createQName(URI, "siteQueryRegByAsText");	   

    // MCC signal list 
    public static final QName PROP_MCC_SIGNAL_CONTRACT = QName.createQName(URI, "mccSignalContract");
    /**
     * MCC signal properties. The contract has a value property and a display-name property.
     */
    public static final QName PROP_MCC_SIGNAL_CONTRACT_DISPLAY_NAME = QName.createQName(URI, "mccSignalContractDisplayName");
    /**
     * Local and remote test status are two separate properties.
     */
    public static final QName PROP_MCC_SIGNAL_TEST_STATUS_LOCAL = QName.createQName(URI, "mccSignalTestStatusLocal");
    public static final QName PROP_MCC_SIGNAL_TEST_STATUS_REMOTE = QName.createQName(URI, "mccSignalTestStatusRemote");
    public static final QName PROP_MCC_SIGNAL_LOCAL_SIGNAL_ID = QName.createQName(URI, "mccSignalLocalSignalId");
    public static final QName PROP_MCC_SIGNAL_LOCAL_SIGNAL_DESCRIPTION = QName.createQName(URI, "mccSignalLocalSignalDescription");
    /**
     * The Java name says REVISION_NUMBER, but the local name is mccSignalListRevNo, with "List"
     * inside.
     */
    public static final QName PROP_MCC_SIGNAL_REVISION_NUMBER = QName.createQName(URI, "mccSignalListRevNo");
    /**
     * The Java name says COMMISSIONING_PACKAGE, but the local name is mccSignalMcPackageAssoc.
     */
    public static final QName ASSOC_MCC_SIGNAL_COMMISSIONING_PACKAGE = QName.createQName(URI, "mccSignalMcPackageAssoc");


    // MCC Cables list 
    public static final QName PROP_MCC_CABLES_TYPE = QName.createQName(URI, "mccCablesType");
    /**
     * MCC cable properties with the mccCables prefix.
     */
    public static final QName PROP_MCC_CABLES_TAG = QName.createQName(URI, "mccCablesTag");
    public static final QName PROP_MCC_CABLES_TEST_STATUS = QName.createQName(URI, "mccCablesTestStatus");
    /**
     * The Java name says CONTRACT, but the local name is mccCablesContractor.
     */
    public static final QName PROP_MCC_CABLES_CONTRACT = QName.createQName(URI, "mccCablesContractor");
    public static final QName PROP_MCC_CABLES_CONTRACTOR_AS_TEXT = QName.createQName(URI, "mccCablesContractorAsText");
    /**
     * The local name ends in Assoc (mccCablesMcPackageAssoc), as the signal association does.
     */
    public static final QName ASSOC_MCC_CABLES_COMMISSIONING_PACKAGE = QName.createQName(URI, "mccCablesMcPackageAssoc");


    // Generic list properties
    public static final QName PROP_YEAR = QName.createQName(URI, "year");
    /**
     * Year, month and week properties with bare local names and no group prefix.
     */
    public static final QName PROP_MONTH = QName.createQName(URI, "month");
    public static final QName PROP_WEEK = QName.createQName(URI, "week");

    // CIVIL_QC_LIST_PROPERTIES
    public static final QName PROP_CIVIL_QC_FORM = QName.createQName(URI, "civilQcForm");
    /**
     * Civil QC properties. civilQcForm, civilQcDate and civilQcArea are three separate properties.
     */
    public static final QName PROP_CIVIL_QC_DATE = QName.createQName(URI, "civilQcDate");
    public static final QName PROP_CIVIL_QC_AREA = QName.createQName(URI, "civilQcArea");

    // Qualification lists
    public static final QName PROP_CUSTOMER_SERVICE_INFORMATION = QName.createQName(URI, "customerServiceInformation");

    // Safe Work Permit properties
    public static final QName PROP_SWP_TITLE = QName.createQName(URI, "swpTitle");
    /**
     * Safe work permit properties with the swp prefix.
     */
    public static final QName PROP_SWP_DESCRIPTION = QName.createQName(URI, "swpDescription");
    public static final QName PROP_SWP_AREA = QName.createQName(URI, "swpArea");
    public static final QName PROP_SWP_ROOM = QName.createQName(URI, "swpRoom");
    public static final QName PROP_SWP_STATUS = QName.createQName(URI, "swpStatus");
    /**
     * Requested start and end appear twice, once as times and once as dates. The four QNames are
     * all distinct, and the permit period has its own start and end time.
     */
    public static final QName PROP_SWP_REQUESTED_START_TIME = QName.createQName(URI, "swpRequestedStartTime");
    public static final QName PROP_SWP_REQUESTED_END_TIME = QName.createQName(URI, "swpRequestedEndTime");
    public static final QName PROP_SWP_REQUESTED_START_DATE = QName.createQName(URI, "swpRequestedStartDate");
    public static final QName PROP_SWP_REQUESTED_END_DATE = QName.createQName(URI, "swpRequestedEndDate");
    public static final QName PROP_SWP_PERMIT_START_TIME = QName.createQName(URI, "swpPermitStartTime");
    public static final QName PROP_SWP_PERMIT_END_TIME = QName.createQName(URI, "swpPermitEndTime");
    public static final QName PROP_SWP_RISK_LEVEL = QName.createQName(URI, "swpRiskLevel");
    public static final QName PROP_SWP_CONDITIONS = QName.createQName(URI, "swpConditions");
    public static final QName PROP_SWP_APPROVED_DATE = QName.createQName(URI, "swpApprovedDate");
    public static final QName PROP_SWP_PERMIT_DATE = QName.createQName(URI, "swpPermitDate");
    public static final QName PROP_SWP_CONTRACTOR_SITE_NAME = QName.createQName(URI, "swpContractorSiteName");
    /**
     * The contractor site has both a name property and a display-name property.
     */
    public static final QName PROP_SWP_CONTRACTOR_SITE_DISPLAY_NAME = QName.createQName(URI, "swpContractorSiteDisplayName");
    public static final QName PROP_SWP_REVISION = QName.createQName(URI, "swpRevision");
    public static final QName PROP_SWP_WORK_ACTIVITY_LEAD = QName.createQName(URI, "swpWorkActivityLead");
    public static final QName PROP_SWP_WORK_ACTIVITY_LEAD_PHONE = QName.createQName(URI, "swpWorkActivityLeadPhone");
    /**
     * Two associations close this group: approved-by and contractor.
     */
    public static final QName ASSOC_SWP_APPROVED_BY = QName.createQName(URI, "swpApprovedBy");
    public static final QName ASSOC_SWP_CONTRACTOR = QName.createQName(URI, "swpContractor");

    // Safe Work Permit configuration properties
    public static final QName ASPECT_SWP_CONFIG = QName.createQName(URI, "safeWorkPermitConfigAspect");
    /**
     * Local name swpConfigEndTime, the one property named in the configuration group.
     */
    public static final QName PROP_SWP_CONFIG_END_TIME = QName.createQName(URI, "swpConfigEndTime");
    
    // Site enable/disable notification
    public static final QName PROP_EMAIL_NOTIFICATION_DISABLED = QName.createQName(URI, "emailNotificationDisabled");
    /**
     * The two notification flags, emailNotificationDisabled and emailReminderNotificationDisabled,
     * are separate properties, so disabling one leaves the other's value untouched.
     */
    public static final QName PROP_EMAIL_REMINDER_NOTIFICATION_DISABLED = QName.createQName(URI, "emailReminderNotificationDisabled");

    /**
     * Seven constants, each storing a camelCase string. The lookup map is keyed by the constant's
     * name(), not by the stored string. For example, forValue("READY_FOR_APPROVAL") returns
     * READY_FOR_APPROVAL, whose getValue() is "readyForApproval", while
     * forValue("readyForApproval") returns null.
     */
    public enum IasReviewStatus
    {
	DRAFT("draft"),
	DISCUSSION_SUPPLIER("discussionSupplier"),
	DISCUSSION_INTERFACE_RECEIVER("discussionInterfaceReceiver"),
	READY_FOR_APPROVAL("readyForApproval"),
	DATE_AGREED("dateAgreed"),
	INTERFACE_APPROVED("interfaceApproved"),
	REJECTED("rejected");

	/**
	 * Set once by the constructor and final, so each constant's string cannot change after the
	 * enum loads.
	 */
	private final String value;
	/**
	 * The map is declared after the constants because Java requires enum constants first. It is
	 * declared before the static block so its initializer has run when the block fills it.
	 */
	private final static Map<String, IasReviewStatus> values = new HashMap<String, IasReviewStatus>();

	/**
	 * Runs once during enum class initialization, after all seven constants are constructed.
	 * Filling the map here and not in the constructor is required, since an enum constructor may
	 * not refer to a non-constant static field.
	 */
	static
	{
	    for (IasReviewStatus e : IasReviewStatus.values())
	    {
		// Keys are the Java identifiers from name(). These are unique within the enum, so no put
		// replaces an earlier entry and the map ends with one entry per constant.
		values.put(e.name(), e);
	    }
	}

	/**
	 * Enum constructors are private whether or not declared so. This one is called once per
	 * constant listed above.
	 */
	private IasReviewStatus(String status)
	{
	    value = status;
	}

	/**
	 * Returns the string given at construction, such as "dateAgreed" for DATE_AGREED.
	 */
	public String getValue()
	{
	    return value;
	}

	/**
	 * A HashMap lookup with no fallback. An unknown string gives null, and so does null itself,
	 * since no null key is stored, so callers must check the result before using it.
	 */
	public static IasReviewStatus forValue(String value)
	{
	    return values.get(value);
	}
    }    

    /**
     * Six constants, map keyed by name(). For example, forValue("AGREE") returns AGREE with
     * getValue() "agree", while forValue("agree") returns null because HashMap String keys compare
     * case-sensitively.
     */
    public enum EpbReviewStatus
    {
	DRAFT("draft"),
	DISCUSSION_SUPPLIER("discussionSupplier"),
	DISCUSSION_CONTRACTOR_CIVIL("discussionContractorCivil"),
	AGREE("agree"),
	READY_FOR_INSTALLATION("readyForInstallation"),
	INSTALLATION_COMPLETED("installationCompleted");

	private final String value;
	private final static Map<String, EpbReviewStatus> values = new HashMap<String, EpbReviewStatus>();

	static
	{
	    for (EpbReviewStatus e : EpbReviewStatus.values())
	    {
		// Filled from values() in declaration order. Each key is the constant name, so a later
		// constant never overwrites an earlier one.
		values.put(e.name(), e);
	    }
	}

	private EpbReviewStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	/**
	 * Same lookup rule as the other name-keyed enums: a stored value string such as
	 * "discussionContractorCivil" is not a key and yields null.
	 */
	public static EpbReviewStatus forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Eleven constants. forValue("APPROVED_WITH_COMMENTS") returns APPROVED_WITH_COMMENTS, which
     * stores "approvedWithComments". Declaration order fixes ordinal() and the order of values(),
     * so reordering these constants changes both.
     */
    public enum CdlReviewStatus
    {
	DRAFT("draft"),
	VOID("void"),
	IFC("ifc"),
	APPROVED("approved"),
	REJECTED("rejected"),
	COMPANY_REVIEW("companyReview"),
	APPROVED_WITH_COMMENTS("approvedWithComments"),
	REDLINED("redlined"),
	AS_BUILT("asBuilt"),	
	REVOKED("revoked"),
	RETURNED("returned");
	
	private final String value;
	private final static Map<String, CdlReviewStatus> values = new HashMap<String, CdlReviewStatus>();

	static
	{
	    for (CdlReviewStatus e : CdlReviewStatus.values())
	    {
		// Keyed by name(); the map holds eleven entries after class initialization, one for each
		// constant.
		values.put(e.name(), e);
	    }
	}

	private CdlReviewStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	public static CdlReviewStatus forValue(String value)
	{
	    return values.get(value);
	}
    }
    
    /**
     * Seven constants. UNDER_REVISION stores "under-revision" with a hyphen, while the other
     * multi-word values here are camelCase, as in "asBuilt". forValue still expects the constant
     * name, "UNDER_REVISION".
     */
    public enum EngDrawingStatus
    {
	DRAFT("draft"),
	VOID("void"),
	IFC("ifc"),
	UNDER_REVISION("under-revision"),
	REDLINED("redlined"),
	AS_BUILT("asBuilt"),	
	REVOKED("revoked");
	
	private final String value;
	private final static Map<String, EngDrawingStatus> values = new HashMap<String, EngDrawingStatus>();

	static
	{
	    for (EngDrawingStatus e : EngDrawingStatus.values())
	    {
		values.put(e.name(), e);
	    }
	}

	private EngDrawingStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	/**
	 * Returns null for any string that is not one of the seven constant names, including every
	 * stored value string.
	 */
	public static EngDrawingStatus forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Six constants, keyed by name(). For example, CLOSED.getValue() is "closed", and
     * forValue("CLOSED") returns CLOSED.
     */
    public enum IrlReviewStatus
    {
	DRAFT("draft"),
	DISCUSSION_SUPPLIER("discussionSupplier"),
	DISCUSSION_DEFINER("discussionDefiner"),
	AGREE("agree"),
	DONE("done"),
	CLOSED("closed");

	private final String value;
	private final static Map<String, IrlReviewStatus> values = new HashMap<String, IrlReviewStatus>();

	static
	{
	    for (IrlReviewStatus e : IrlReviewStatus.values())
	    {
		values.put(e.name(), e);
	    }
	}

	private IrlReviewStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	public static IrlReviewStatus forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Six constants whose stored strings use underscores, as in "for_verification". The stored
     * string equals the lowercased name, but lookup is case-sensitive, so
     * forValue("for_verification") returns null and forValue("FOR_VERIFICATION") returns
     * FOR_VERIFICATION.
     */
    public enum QAReviewStatus
    {
	DRAFT("draft"),
	FOR_ACTION("for_action"),	
	RETURN("return"),
	DONE("done"),
	FOR_VERIFICATION("for_verification"),
	COMPLETED("completed");

	private final String value;
	private final static Map<String, QAReviewStatus> values = new HashMap<String, QAReviewStatus>();

	static
	{
	    for (QAReviewStatus e : QAReviewStatus.values())
	    {
		values.put(e.name(), e);
	    }
	}

	private QAReviewStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	public static QAReviewStatus forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Five constants with the same names and strings as PunchReviewStatus and
     * CivilPunchReviewStatus. They are distinct enum types, so
     * IssuePunchReviewStatus.DONE.equals(PunchReviewStatus.DONE) is false even though both
     * getValue() calls give "done".
     */
    public enum IssuePunchReviewStatus
    {
	DRAFT("draft"),
	FOR_ACTION("for_action"),	
	DONE("done"),
	CLOSED_WITH_COMMENTS("closed_with_comments"),
	CLOSED("closed");

	private final String value;
	private final static Map<String, IssuePunchReviewStatus> values = new HashMap<String, IssuePunchReviewStatus>();

	static
	{
	    for (IssuePunchReviewStatus e : IssuePunchReviewStatus.values())
	    {
		values.put(e.name(), e);
	    }
	}

	private IssuePunchReviewStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	/**
	 * Looks up by constant name, so forValue("CLOSED_WITH_COMMENTS") returns CLOSED_WITH_COMMENTS
	 * and forValue("closed_with_comments") returns null.
	 */
	public static IssuePunchReviewStatus forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Five constants, identical in names and stored strings to the issue-punch and civil-punch
     * enums. Compare getValue() strings, not the constants, when matching across these types.
     */
    public enum PunchReviewStatus
    {
	DRAFT("draft"),
	FOR_ACTION("for_action"),	
	DONE("done"),
	CLOSED_WITH_COMMENTS("closed_with_comments"),	
	CLOSED("closed");

	private final String value;
	private final static Map<String, PunchReviewStatus> values = new HashMap<String, PunchReviewStatus>();

	static
	{
	    for (PunchReviewStatus e : PunchReviewStatus.values())
	    {
		values.put(e.name(), e);
	    }
	}

	private PunchReviewStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	public static PunchReviewStatus forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Civil counterpart with the same five names and strings. Its forValue returns
     * CivilPunchReviewStatus constants only.
     */
    public enum CivilPunchReviewStatus
    {
	DRAFT("draft"),
	FOR_ACTION("for_action"),	
	DONE("done"),
	CLOSED_WITH_COMMENTS("closed_with_comments"),
	CLOSED("closed");

	private final String value;
	private final static Map<String, CivilPunchReviewStatus> values = new HashMap<String, CivilPunchReviewStatus>();

	static
	{
	    for (CivilPunchReviewStatus e : CivilPunchReviewStatus.values())
	    {
		values.put(e.name(), e);
	    }
	}

	private CivilPunchReviewStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	public static CivilPunchReviewStatus forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Four constants, the first being NEW with value "new". forValue("FOR_CLOSING") returns
     * FOR_CLOSING; forValue("for_closing") returns null.
     */
    public enum RUIReviewStatus
    {
	NEW("new"),
	FOR_ACTION("for_action"),
	FOR_CLOSING("for_closing"),	
	CLOSED("closed");
	
	private final String value;
	private final static Map<String, RUIReviewStatus> values = new HashMap<String, RUIReviewStatus>();

	static
	{
	    for (RUIReviewStatus e : RUIReviewStatus.values())
	    {
		values.put(e.name(), e);
	    }
	}

	private RUIReviewStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	public static RUIReviewStatus forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Thirteen constants. In declaration order each rejected state comes before its for-approval
     * state: MECHANICAL_COMPLETION_REJECTED has ordinal 5 and MECHANICAL_COMPLETION_FOR_APPROVAL
     * has ordinal 6. So compareTo and values() order follow this listing, not any process order.
     */
    public enum MCCPackagesStatus
    {
	NEW("new"),
	READY_FOR_FAT("ready_for_fat"),
	FAT_FOR_APPROVAL("fat_for_approval"),
	FAT_APPROVED("fat_approved"),
	FAT_REJECTED("fat_rejected"),
	MECHANICAL_COMPLETION_REJECTED("mechanical_completion_rejected"),
	MECHANICAL_COMPLETION_FOR_APPROVAL("mechanical_completion_for_approval"),
	MECHANICAL_COMPLETION_APPROVED("mechanical_completion_approved"),
	READY_FOR_TAKE_OVER("ready_for_take_over"),
	TAKE_OVER_APPROVED("take_over_approved"),
	COMPLETION_REJECTED("completion_rejected"),
	COMPLETION_FOR_APPROVAL("completion_for_approval"),
	COMPLETION_APPROVED("completion_approved");
	
	
	private final String value;
	private final static Map<String, MCCPackagesStatus> values = new HashMap<String, MCCPackagesStatus>();

	static
	{
	    for (MCCPackagesStatus e : MCCPackagesStatus.values())
	    {
		// Keys are the thirteen constant names, such as "TAKE_OVER_APPROVED". The stored strings
		// like "take_over_approved" are not keys.
		values.put(e.name(), e);
	    }
	}

	private MCCPackagesStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	public static MCCPackagesStatus forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Six constants. READY_FOR_TAKE_OVER stores "ready_for_take_over", the same string as
     * MCCPackagesStatus.READY_FOR_TAKE_OVER, but the two constants belong to different types and
     * are not equal.
     */
    public enum MCCCommissioningPackagesStatus
    {
	START("start"),	
	MECHANICAL_COMPLETION_APPROVED_READY_FOR_COMMISSIONING("mechanical_completion_approved_ready_for_commissioning"),
	COMMISSIONING_FOR_APPROVAL("commissioning_for_approval"),
	COMMISSIONING_REJECTED("commissioning_rejected"),
	TRIAL_RUN_FOR_APPROVAL("trial_run_for_approval"),
	READY_FOR_TAKE_OVER("ready_for_take_over");	
	
	private final String value;
	private final static Map<String, MCCCommissioningPackagesStatus> values = new HashMap<String, MCCCommissioningPackagesStatus>();

	static
	{
	    for (MCCCommissioningPackagesStatus e : MCCCommissioningPackagesStatus.values())
	    {
		values.put(e.name(), e);
	    }
	}

	private MCCCommissioningPackagesStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	/**
	 * Name-keyed lookup: forValue("START") returns START; forValue("start") returns null.
	 */
	public static MCCCommissioningPackagesStatus forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Five constants with the same names and strings as ActionWithProjectReviewStatus,
     * HseActionReviewStatus, GenericActionReviewStatus, CivilActionReviewStatus and
     * SiteQueryStatus. Each is a separate type with its own map.
     */
    public enum MccActionReviewStatus
    {
	DRAFT("draft"),
	ACTION("action"),	
	DONE("done"),
	FOR_CLOSING("for_closing"),
	CLOSED("closed");

	private final String value;
	private final static Map<String, MccActionReviewStatus> values = new HashMap<String, MccActionReviewStatus>();

	static
	{
	    for (MccActionReviewStatus e : MccActionReviewStatus.values())
	    {
		values.put(e.name(), e);
	    }
	}

	private MccActionReviewStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	public static MccActionReviewStatus forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Two constants, with a map keyed by getValue(), unlike the status enums. So
     * forValue("information") returns INFO and forValue("INFO") returns null; the constant names
     * and stored strings differ for INFO only.
     */
    public enum MccActionPurpose
    {
	INFO("information"),
	ACTION("action");

	/**
	 * Not final, but assigned only in the constructor, and private, so no code outside the enum
	 * can change it.
	 */
	private String value;
	private final static Map<String, MccActionPurpose> values = new HashMap<String, MccActionPurpose>();

	static
	{
	    for (MccActionPurpose e : MccActionPurpose.values())
	    {
		// Uses the stored string as key. The two strings, "information" and "action", differ, so
		// the map holds two entries; if two constants ever stored the same string, the later put
		// would replace the earlier.
		values.put(e.getValue(), e);
	    }
	}

	MccActionPurpose(String value)
	{
	    this.value = value;
	}

	public String getValue()
	{
	    return value;
	}

	/**
	 * Returns null for any string other than "information" or "action", compared case-sensitively.
	 */
	public static MccActionPurpose forValue(String value)
	{
	    return values.get(value);
	}

    }

    /**
     * Five constants keyed by name(): forValue("FOR_CLOSING") returns FOR_CLOSING, whose value is
     * "for_closing".
     */
    public enum ActionWithProjectReviewStatus
    {
	DRAFT("draft"),
	ACTION("action"),	
	DONE("done"),
	FOR_CLOSING("for_closing"),
	CLOSED("closed");

	private final String value;
	private final static Map<String, ActionWithProjectReviewStatus> values = new HashMap<String, ActionWithProjectReviewStatus>();

	static
	{
	    for (ActionWithProjectReviewStatus e : ActionWithProjectReviewStatus.values())
	    {
		values.put(e.name(), e);
	    }
	}

	private ActionWithProjectReviewStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	public static ActionWithProjectReviewStatus forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Keyed by stored value like MccActionPurpose, so forValue("action") returns ACTION and
     * forValue("ACTION") also returns ACTION, because name and value differ only in case there and
     * the stored string is "action". forValue("INFO") returns null.
     */
    public enum ActionWithProjectPurpose
    {
	INFO("information"),
	ACTION("action");

	private String value;
	private final static Map<String, ActionWithProjectPurpose> values = new HashMap<String, ActionWithProjectPurpose>();

	static
	{
	    for (ActionWithProjectPurpose e : ActionWithProjectPurpose.values())
	    {
		// getValue() is safe to call here because each constant's constructor has already set its
		// value before the static block runs.
		values.put(e.getValue(), e);
	    }
	}

	ActionWithProjectPurpose(String value)
	{
	    this.value = value;
	}

	public String getValue()
	{
	    return value;
	}

	public static ActionWithProjectPurpose forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Five constants keyed by name(), the same scheme as the other action review status enums.
     */
    public enum HseActionReviewStatus
    {
	DRAFT("draft"),
	ACTION("action"),	
	DONE("done"),
	FOR_CLOSING("for_closing"),
	CLOSED("closed");

	private final String value;
	private final static Map<String, HseActionReviewStatus> values = new HashMap<String, HseActionReviewStatus>();

	static
	{
	    for (HseActionReviewStatus e : HseActionReviewStatus.values())
	    {
		values.put(e.name(), e);
	    }
	}

	private HseActionReviewStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	public static HseActionReviewStatus forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Keyed by stored value. forValue("information") returns INFO; any other string but "action"
     * returns null.
     */
    public enum HseActionPurpose
    {
	INFO("information"),
	ACTION("action");

	private String value;
	private final static Map<String, HseActionPurpose> values = new HashMap<String, HseActionPurpose>();

	static
	{
	    for (HseActionPurpose e : HseActionPurpose.values())
	    {
		values.put(e.getValue(), e);
	    }
	}

	HseActionPurpose(String value)
	{
	    this.value = value;
	}

	public String getValue()
	{
	    return value;
	}

	public static HseActionPurpose forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Five constants keyed by name(). forValue("DRAFT") returns DRAFT with value "draft".
     */
    public enum GenericActionReviewStatus
    {
	DRAFT("draft"),
	ACTION("action"),	
	DONE("done"),
	FOR_CLOSING("for_closing"),
	CLOSED("closed");

	private final String value;
	private final static Map<String, GenericActionReviewStatus> values = new HashMap<String, GenericActionReviewStatus>();

	static
	{
	    for (GenericActionReviewStatus e : GenericActionReviewStatus.values())
	    {
		values.put(e.name(), e);
	    }
	}

	private GenericActionReviewStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	public static GenericActionReviewStatus forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * DRAFT stores "new", not "draft". The map is keyed by name(), so forValue("DRAFT") returns
     * DRAFT whose getValue() is "new", while forValue("new") and forValue("draft") both return
     * null.
     */
    public enum SJAStatus
    {
	DRAFT("new"),
	FOR_ACTION("for_action"),	
	DONE("done");	
	
	private final String value;
	private final static Map<String, SJAStatus> values = new HashMap<String, SJAStatus>();

	static
	{
	    for (SJAStatus e : SJAStatus.values())
	    {
		values.put(e.name(), e);
	    }
	}

	private SJAStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	/**
	 * Looks up by the three constant names only: "DRAFT", "FOR_ACTION" or "DONE".
	 */
	public static SJAStatus forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Five constants, starting with IDENTIFIED_RISK ("identified_risk"). The map is keyed by
     * name(), so forValue("CURRENT_RISK") returns CURRENT_RISK.
     */
    public enum RiskReducingMeasuresStatus
    {
	IDENTIFIED_RISK("identified_risk"),
	FOR_ACTION("for_action"),	
	CURRENT_RISK("current_risk"),
	DONE("done"),
	CLOSED("closed");
	
	private final String value;
	private final static Map<String, RiskReducingMeasuresStatus> values = new HashMap<String, RiskReducingMeasuresStatus>();

	static
	{
	    for (RiskReducingMeasuresStatus e : RiskReducingMeasuresStatus.values())
	    {
		values.put(e.name(), e);
	    }
	}

	private RiskReducingMeasuresStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	public static RiskReducingMeasuresStatus forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Nine constants. FOR_APPROVAL and FOR_APPROVAL2 are distinct, storing "for_approval" and
     * "for_approval2". NOT_COMPLETED and COMPLETED are separate entries as well.
     */
    public enum CivilMQStatus
    {
	NOT_STARTED("not_started"),
	FOR_ACTION("for_action"),	
	FOR_APPROVAL("for_approval"),
	FOR_APPROVAL2("for_approval2"),
	RETURNED("returned"),
	APPROVED("approved"),
	WAITING_FOR_NEW_VERSION("waiting_for_new_version"),
	NOT_COMPLETED("not_completed"),
	COMPLETED("completed");

	private final String value;
	private final static Map<String, CivilMQStatus> values = new HashMap<String, CivilMQStatus>();

	static
	{
	    for (CivilMQStatus e : CivilMQStatus.values())
	    {
		values.put(e.name(), e);
	    }
	}

	private CivilMQStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	/**
	 * Name-keyed: forValue("WAITING_FOR_NEW_VERSION") returns that constant, and its stored string
	 * "waiting_for_new_version" returns null.
	 */
	public static CivilMQStatus forValue(String value)
	{
	    return values.get(value);
	}
    }  

    /**
     * Seven constants: the CdlReviewStatus names without IFC, REDLINED, AS_BUILT and REVOKED. Same
     * stored strings for the shared names, but a separate type with its own map.
     */
    public enum CivilCdlReviewStatus
    {
	DRAFT("draft"),
	VOID("void"),
	APPROVED("approved"),
	REJECTED("rejected"),
	COMPANY_REVIEW("companyReview"),
	APPROVED_WITH_COMMENTS("approvedWithComments"),	
	RETURNED("returned");
	
	private final String value;
	private final static Map<String, CivilCdlReviewStatus> values = new HashMap<String, CivilCdlReviewStatus>();

	static
	{
	    for (CivilCdlReviewStatus e : CivilCdlReviewStatus.values())
	    {
		values.put(e.name(), e);
	    }
	}

	private CivilCdlReviewStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	public static CivilCdlReviewStatus forValue(String value)
	{
	    return values.get(value);
	}
    }  

    /**
     * Five constants keyed by name(). The block below names its loop variable value, and in a
     * static context that refers only to the loop's constant, since the instance field is not in
     * scope there.
     */
    public enum CivilTechnicalQueryStatus
    {
        DRAFT("draft"),
        FOR_CLARIFICATION("for_clarification"),  
        REPLIED("replied"),
        FOR_CLOSING("for_closing"),
        CLOSED("closed");

        private final String value;
        private final static Map<String, CivilTechnicalQueryStatus> values = new HashMap<String, CivilTechnicalQueryStatus>();

        static
        {
            // The loop variable is an enum constant, so value.name() gives the key, such as
            // "FOR_CLARIFICATION".
            for (CivilTechnicalQueryStatus value : CivilTechnicalQueryStatus.values())
            {
                values.put(value.name(), value);
            }
        }

        private CivilTechnicalQueryStatus(String status)
        {
            value = status;
        }

        public String getValue()
        {
            return value;
        }

        /**
         * The parameter named value is a lookup key, matched against constant names such as
         * "REPLIED".
         */
        public static CivilTechnicalQueryStatus forValue(String value)
        {
            return values.get(value);
        }
    } 
    
    /**
     * Four constants. This has no FOR_CLOSING, unlike CivilTechnicalQueryStatus, so
     * forValue("FOR_CLOSING") returns null here.
     */
    public enum SiteQueryNgStatus
    {
        DRAFT("draft"),
        FOR_CLARIFICATION("for_clarification"),  
        REPLIED("replied"),        
        CLOSED("closed");

        private final String value;
        private final static Map<String, SiteQueryNgStatus> values = new HashMap<String, SiteQueryNgStatus>();

        static
        {
            for (SiteQueryNgStatus value : SiteQueryNgStatus.values())
            {
                values.put(value.name(), value);
            }
        }

        private SiteQueryNgStatus(String status)
        {
            value = status;
        }

        public String getValue()
        {
            return value;
        }

        public static SiteQueryNgStatus forValue(String value)
        {
            return values.get(value);
        }
    }   
    
    /**
     * Nine constants. VOIDED stores "voided", which differs from the "void" strings in the CDL
     * enums. INVOICE_REJECTED is declared last, after VOIDED, which fixes its ordinal at 8.
     */
    public enum CivilMilestoneStatus
    {
	DRAFT("draft"),
	NOT_APPROVED("not_approved"),  
	FOR_APPROVAL("for_approval"),
	APPROVED("approved"),	
	INVOICE_NEW("invoice_new"),
	INVOICE_FOR_APPROVAL("invoice_for_approval"),
	INVOICE_APPROVED("invoice_approved"),	
	VOIDED("voided"),
	INVOICE_REJECTED("invoice_rejected");
	
	private final String value;
	private final static Map<String, CivilMilestoneStatus> values = new HashMap<String, CivilMilestoneStatus>();

	static
	{
	    for (CivilMilestoneStatus e : CivilMilestoneStatus.values())
	    {
		values.put(e.name(), e);
	    }
	}

	private CivilMilestoneStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	/**
	 * Name-keyed: forValue("INVOICE_NEW") returns INVOICE_NEW; forValue("invoice_new") returns
	 * null.
	 */
	public static CivilMilestoneStatus forValue(String value)
	{
	    return values.get(value);
	}
    } 

    /**
     * Six constants: the CivilCdlReviewStatus names without RETURNED. forValue("RETURNED")
     * therefore returns null for this type.
     */
    public enum CompanysDocumentReviewStatus
    {
	DRAFT("draft"),
	VOID("void"),
	APPROVED("approved"),
	REJECTED("rejected"),	
	COMPANY_REVIEW("companyReview"),
	APPROVED_WITH_COMMENTS("approvedWithComments");
	
	private final String value;
	private final static Map<String, CompanysDocumentReviewStatus> values = new HashMap<String, CompanysDocumentReviewStatus>();

	static
	{
	    for (CompanysDocumentReviewStatus e : CompanysDocumentReviewStatus.values())
	    {
		values.put(e.name(), e);
	    }
	}

	private CompanysDocumentReviewStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	public static CompanysDocumentReviewStatus forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Five constants keyed by name(), with the same strings as the other action review status
     * enums.
     */
    public enum CivilActionReviewStatus
    {
	DRAFT("draft"),
	ACTION("action"),	
	DONE("done"),
	FOR_CLOSING("for_closing"),
	CLOSED("closed");

	private final String value;
	private final static Map<String, CivilActionReviewStatus> values = new HashMap<String, CivilActionReviewStatus>();

	static
	{
	    for (CivilActionReviewStatus e : CivilActionReviewStatus.values())
	    {
		values.put(e.name(), e);
	    }
	}

	private CivilActionReviewStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	public static CivilActionReviewStatus forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Keyed by stored value, as with the other purpose enums: forValue("information") returns
     * INFO.
     */
    public enum CivilActionPurpose
    {
	INFO("information"),
	ACTION("action");

	private String value;
	private final static Map<String, CivilActionPurpose> values = new HashMap<String, CivilActionPurpose>();

	static
	{
	    for (CivilActionPurpose e : CivilActionPurpose.values())
	    {
		values.put(e.getValue(), e);
	    }
	}

	CivilActionPurpose(String value)
	{
	    this.value = value;
	}

	public String getValue()
	{
	    return value;
	}

	public static CivilActionPurpose forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Five constants keyed by name(). For example, forValue("PREPARE_ORDER") returns PREPARE_ORDER
     * with value "prepare_order".
     */
    public enum AccommodationStatus
    {
	DRAFT("draft"),
	PREPARE_ORDER("prepare_order"),	
	PROCESS_ORDER("process_order"),
	CLOSE_ORDER("close_order"),
	CLOSED("closed");

	private final String value;
	private final static Map<String, AccommodationStatus> values = new HashMap<String, AccommodationStatus>();

	static
	{
	    for (AccommodationStatus e : AccommodationStatus.values())
	    {
		values.put(e.name(), e);
	    }
	}

	private AccommodationStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	public static AccommodationStatus forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Five constants keyed by name(). The deeper indentation of the constants has no effect on
     * behaviour.
     */
    public enum SiteQueryStatus
    {
    	DRAFT("draft"),
    	ACTION("action"),	
    	DONE("done"),
    	FOR_CLOSING("for_closing"),
    	CLOSED("closed");

	private final String value;
	private final static Map<String, SiteQueryStatus> values = new HashMap<String, SiteQueryStatus>();

	static
	{
	    for (SiteQueryStatus e : SiteQueryStatus.values())
	    {
		values.put(e.name(), e);
	    }
	}

	private SiteQueryStatus(String status)
	{
	    value = status;
	}

	public String getValue()
	{
	    return value;
	}

	public static SiteQueryStatus forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Keyed by stored value. Only "information" and "action" return a constant.
     */
    public enum SiteQueryPurpose
    {
	INFO("information"),
	ACTION("action");

	private String value;
	private final static Map<String, SiteQueryPurpose> values = new HashMap<String, SiteQueryPurpose>();

	static
	{
	    for (SiteQueryPurpose e : SiteQueryPurpose.values())
	    {
		values.put(e.getValue(), e);
	    }
	}

	SiteQueryPurpose(String value)
	{
	    this.value = value;
	}

	public String getValue()
	{
	    return value;
	}

	public static SiteQueryPurpose forValue(String value)
	{
	    return values.get(value);
	}
    }

    /**
     * Six constants keyed by getValue(). INFO stores "draft", so forValue("draft") returns INFO
     * while forValue("INFO") returns null. APPROVED_CURRENT and APPROVED_EXPIRED are separate
     * entries.
     */
    public enum SafeWorkPermitStatus
    {
	INFO("draft"),
	FOR_APPROVAL("for_approval"),
	REJECTED("rejected"),
	APPROVED_CURRENT("approved_current"),
	APPROVED_EXPIRED("approved_expired"),
	COMPLETED("completed");

	private String value;
	private final static Map<String, SafeWorkPermitStatus> values = new HashMap<String, SafeWorkPermitStatus>();

	static
	{
	    for (SafeWorkPermitStatus e : SafeWorkPermitStatus.values())
	    {
		// Keys are the six stored strings, which are all distinct, so the map ends with six
		// entries.
		values.put(e.getValue(), e);
	    }
	}

	SafeWorkPermitStatus(String value)
	{
	    this.value = value;
	}

	public String getValue()
	{
	    return value;
	}

	/**
	 * Returns null for a constant name such as "COMPLETED"; the caller must pass the stored string
	 * "completed".
	 */
	public static SafeWorkPermitStatus forValue(String value)
	{
	    return values.get(value);
	}
    }    
}
