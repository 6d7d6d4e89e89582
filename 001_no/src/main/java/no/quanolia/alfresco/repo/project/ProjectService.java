/*
 * Declares the contract for working with project sites in an Alfresco repository: recognising
 * sites, resolving users and groups, creating data lists, folders and links, setting permissions
 * and patching existing lists. The constants give the folder names, data list names, titles and
 * query-list keys that callers pass into these methods. Many folder and data list constants for
 * the same list kind differ only in capitalisation, and several share the same value. Methods hand
 * Alfresco types such as NodeRef, SiteInfo and AssociationRef between one another, so results can
 * be passed straight into other calls, for example getAllGroups into setPermissions.
 */
package no.quanolia.alfresco.repo.project;

import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.quanolia.alfresco.repo.bean.InterfaceDocumentBean;
import no.quanolia.alfresco.repo.bean.QueryListBean;
import no.quanolia.alfresco.repo.policy.CopyAssociationAsTextPolicy;

import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteMemberInfo;
import org.alfresco.service.namespace.QName;

public interface ProjectService {
	
	/**
	 * Fields declared in an interface are implicitly public static final, so the modifiers written
	 * here change nothing and every constant is a compile-time constant that callers inline.
	 */
	public static final String CATEGORY_AREAS 				= "Areas";
	
	/**
	 * These match the component ids under which Alfresco Share sites keep their data lists and
	 * links containers.
	 */
	public static final String DATA_LIST_CONTAINER_NAME 	= "dataLists";
	public static final String LINKS_CONTAINER_NAME 		= "links";
	
	public static final String FOLDER_NAME_ATTACHMENTS			= "Attachments";
	public static final String FOLDER_NAME_REPO_HELP			= "Help";
	public static final String FOLDER_NAME_DICTIONARY			= "Data Dictionary";
	
	/**
	 * Lowercase user-type keys, unlike the display-style names around them; the interface mirrors
	 * this split with separate company and contractor methods for membership, groups and observer
	 * or representative groups.
	 */
	public static final String USER_TYPE_COMPANY				= "company";
	public static final String USER_TYPE_CONTRACTOR				= "contractor";
	
	/**
	 * The folder name has no apostrophe, while the matching title has one, so a lookup by name
	 * must use the FOLDER_NAME constant and not the TITLE one.
	 */
	public static final String FOLDER_NAME_CONTRACTORS_DOCUMENTS = "Contractors Documents";
	public static final String TITLE_CONTRACTORS_DOCUMENTS       = "Contractor's Documents";
	public static final String FOLDER_NAME_CONTRACTS             = "Contracts";
	public static final String FOLDER_NAME_CONTRACT              = "Contract";
	
	public static final String FOLDER_NAME_COMPANYS_DOCUMENTS	= "Companys Documents";
	public static final String TITLE_COMPANYS_DOCUMENTS       	= "Company's Documents";
	
	/**
	 * The folder and data list names here differ only in the case of the last word, so a
	 * case-sensitive match against the wrong constant finds nothing.
	 */
	public static final String FOLDER_NAME_IRL				= "Interface Requirement list";
	public static final String DATALIST_NAME_IRL			= "Interface Requirement List";
	
	public static final String FOLDER_NAME_MEL				= "Master Equipment list";
	public static final String DATALIST_NAME_MEL			= "Master Equipment List";
	
	
	public static final String FOLDER_NAME_IAS				= "Interface Access schedule";
	public static final String DATALIST_NAME_IAS			= "Interface Access Schedule";
	
	public static final String FOLDER_NAME_EPB				= "Embedded parts and bolts";
	public static final String DATALIST_NAME_EPB			= "Embedded Parts and Bolts";
	
	/**
	 * Folder and data list share one value here, unlike most other pairs.
	 */
	public static final String FOLDER_NAME_LOS				= "Logistic Schedule";
	public static final String DATALIST_NAME_LOS			= "Logistic Schedule";
	
	public static final String FOLDER_NAME_HSE_ACTIONS	 	= "HSE Actions";
	public static final String DATALIST_NAME_HSE_ACTIONS 	= "Coordination and Action List";
	
	/**
	 * This value is also held by DATALIST_NAME_ACTIONS, FOLDER_NAME_ACTIONS,
	 * FOLDER_NAME_INTERFACE_ACTIONS and FOLDER_NAME_MCC_ACTIONS, so code that compares names by
	 * value cannot tell these kinds apart.
	 */
	public static final String DATALIST_NAME_GENERIC_ACTIONS 	= "Actions";
	
	public static final String FOLDER_NAME_NEC			 	= "Natural environment control";
	public static final String DATALIST_NAME_NEC			= "Natural Environment Control";
	
	public static final String FOLDER_NAME_PUNCHLIST         = "Punch list";
	public static final String DATALIST_NAME_PUNCH_LIST      = "Punch List";
	
	public static final String FOLDER_NAME_ISSUEPUNCHLIST    = "Issue punch list";
	public static final String DATALIST_NAME_ISSUE_PUNCH_LIST= "Issue Punch List";
	
	public static final String DATALIST_NAME_CIVIL_PUNCH_LIST= "Punch List and Deviations";
	
	public static final String FOLDER_NAME_ENGINEERINGS_DOCUMENTS 		= "Engineerings Documents";
	public static final String TITLE_ENGINEERINGS_DOCUMENTS       		= "Engineering's Documents";
	
	public static final String FOLDER_NAME_RUI = "RUI";
    public static final String DATALIST_NAME_RUI = "RUI";
	
	public static final String DATALIST_NAME_GEM			 	= "Grunneiermatrise";
	public static final String FOLDER_NAME_GEM				 	= "Grunneiermatrise";
	
	public static final String FOLDER_NAME_QA_ACTIVITIES		= "QA list";
	public static final String DATALIST_NAME_QA_LIST   			= "Quality Activities";
	
	public static final String FOLDER_NAME_ACCOMMODATION		= "Accommodation";
	public static final String DATALIST_NAME_ACCOMMODATION   	= "Accommodation";
	
	/**
	 * Same value as FOLDER_NAME_USER_FEEDBACK.
	 */
	public static final String DATALIST_NAME_USER_FEEDBACK	   	= "Feedback Unosys";
	
	
	public static final String DATALIST_NAME_CONTACTS   	   = "Contact list";
	
	
	public static final String DATALIST_NAME_ACTIONS           = "Actions";
	public static final String FOLDER_NAME_ACTIONS             = "Actions";
	public static final String FOLDER_NAME_INTERFACE_ACTIONS   = "Actions";
	
	/**
	 * The data list and folder names differ only in the case of one word.
	 */
	public static final String DATALIST_NAME_MILESTONES        = "Milestones and Invoicing";
	public static final String FOLDER_NAME_MILESTONES          = "Milestones and invoicing";
	
	
	/**
	 * Three variants follow: the folder name adds a suffix, while the HSE and MCC folder names
	 * differ from each other only in case.
	 */
	public static final String DATALIST_NAME_VARIOUS_DOCUMENTS = "Various Documents";
	public static final String FOLDER_NAME_VARIOUS_DOCUMENTS   = "Various Documents and Presentations";
	public static final String FOLDER_NAME_HSE_VARIOUS_DOCUMENTS 		   = "Various Documents";
	public static final String FOLDER_NAME_MCC_VARIOUS_DOCUMENTS 		   = "Various documents";
	
	public static final String DATALIST_NAME_MCC_COMMISSIONING_PACKAGES   = "Commissioning Packages";
	public static final String FOLDER_NAME_MCC_COMMISSIONING_PACKAGES      = "Commissioning packages";
	
	public static final String DATALIST_NAME_MCC_PACKAGES                  = "MC Packages";
	public static final String FOLDER_NAME_MCC_PACKAGES                    = "MC packages";
	
	/**
	 * The data list name here equals FOLDER_NAME_REPORTING and not this folder's own name.
	 */
	public static final String FOLDER_NAME_MONTHLY_REPORTS                 = "Monthly Reports";
	public static final String DATALIST_NAME_MONTHLY_REPORTS               = "Reporting";
	
	public static final String DATALIST_NAME_RISK_REDUCING_MEASURES        = "Risks and Risk Reducing Measures";
	public static final String FOLDER_NAME_RISK_REDUCING_MEASURES          = "Risks and Risk Reducing Measures";
	
	public static final String DATALIST_NAME_ACTION_WITH_PROJECT           = "Actions (forprosjekt)";
	
	public static final String DATALIST_NAME_GENERIC_DOCUMENTS             = "Documents";
	
	public static final String FOLDER_NAME_QUALITY_CONTROL 		= "Quality control";
	public static final String FOLDER_NAME_TECHNICAL_QUERIES 	= "Technical queries";
	public static final String FOLDER_NAME_MEASURED_QUANTITIES 	= "Measured quantities";
	/**
	 * FOLDER_NAME_MEETING_MINUTES and FOLDER_NAME_MEETING hold the same value.
	 */
	public static final String FOLDER_NAME_MEETING_MINUTES 		= "Meetings";
	public static final String FOLDER_NAME_MEETING              = "Meetings";
	public static final String FOLDER_NAME_CORRESPONDENCE		= "Correspondence";
	public static final String FOLDER_NAME_USER_FEEDBACK	    = "Feedback Unosys";
	public static final String FOLDER_NAME_INVOICES				= "Invoices";
	public static final String FOLDER_NAME_NCR					= "NCR";
	public static final String FOLDER_NAME_RISKS				= "Risks";
	public static final String FOLDER_NAME_STAKEHOLDERS			= "Stakeholders";
	public static final String FOLDER_NAME_VARIATION_ORDERS		= "VO-VOR";
	public static final String FOLDER_NAME_SJA					= "SJA";
	public static final String FOLDER_NAME_MCC_ACTIONS			= "Actions";
	public static final String FOLDER_NAME_MCC_SAFE_WORK_PERMITS = "Safe Work Permits";
	public static final String FOLDER_NAME_REPORTING			= "Reporting";
	public static final String FOLDER_NAME_DRAWINGS				= "Drawings";
	/**
	 * Singular counterpart of FOLDER_NAME_MEASURED_QUANTITIES; FOLDER_NAME_SITE_QUERY and
	 * FOLDER_NAME_SITE_QUERIES differ the same way.
	 */
	public static final String FOLDER_NAME_MEASURED_QUANTITY	= "Measured quantity";
	public static final String FOLDER_NAME_SITE_QUERY			= "Site Query";
	public static final String FOLDER_NAME_SITE_QUERIES			= "Site Queries";
	
	public static final String FOLDER_NAME_MCC_SIGNALS			= "Signals";
	public static final String FOLDER_NAME_MCC_CABLES			= "Cables";

	/**
	 * Query-list names, titles and types are grouped by position: each name here lines up with the
	 * title and type of the same subject in the two blocks below.
	 */
	public static final String QUERY_LIST_NAME_ENGINEERING_DOCUMENTS = "Engineerings Documents";
	public static final String QUERY_LIST_NAME_INTERFACE_DOCUMENTS = "Interface Documents";
	public static final String QUERY_LIST_NAME_INTERFACE_DOCUMENTS_COMPANYS_DOCUMENTS = "Interface Documents - Companys documents";
	public static final String QUERY_LIST_NAME_DRAWINGS = "Drawings";
	
	public static final String QUERY_LIST_TITLE_ENGINEERING_DOCUMENTS = "Engineering's Documents";
	public static final String QUERY_LIST_TITLE_INTERFACE_DOCUMENTS = "Contractor's Documents - Interface";
	public static final String QUERY_LIST_TITLE_INTERFACE_DOCUMENTS_COMPANYS_DOCUMENTS = "Company's Documents - Interface";
	public static final String QUERY_LIST_TITLE_DRAWINGS = "Drawings";
	
	/**
	 * Unlike the display names above, the query-type keys are camelCase identifiers.
	 */
	public static final String QUERY_TYPE_ENGINEERING_DOCS = "engineeringsDocuments";
	public static final String QUERY_TYPE_INTERFACE_DOCS_CONTRACTOR = "interfaceDocuments";
	public static final String QUERY_TYPE_INTERFACE_DOCS_COMPANY = "interfaceDocumentsCompanysDocuments";
	public static final String QUERY_TYPE_DRAWINGS	= "drawings";
	
	boolean isProjectSite(SiteInfo siteInfo);
	
	String getUserType(String username);

	SiteInfo getProjectForNode(NodeRef nodeRef);

	/**
	 * The target node comes before the source, which is the reverse of AssociationRef's
	 * source-then-target order, so arguments taken from an AssociationRef must be swapped.
	 */
	boolean hasCyclicDependency(NodeRef targetNodeRef, NodeRef sourceNodeRef, QName assocTypeQName);

	NodeRef getDataListByName(NodeRef containerRef, String dataListName);
	
	boolean isSiteGroupMember(List<String> groupList, String siteName);
	
	/**
	 * The two single-argument overloads differ only in taking a String or a List, so a call with a
	 * bare null literal is ambiguous and will not compile without a cast.
	 */
	boolean isSiteGroupMember(String projectName);

	boolean isSiteGroupMember(List<String> groupList);
	
	/**
	 * The two-argument forms name the company or contractor explicitly, while the one-argument
	 * forms below take only a name.
	 */
	boolean isCompanyUser(String username, String companyName);
	
	boolean isContractorUser(String username, String contractorName);

	boolean isObserver(String username, String name);
	
	boolean isCompanyUser(String name);

	boolean isContractorUser(String name);
	
	String getConsumerRoleName();

	String getContributorRoleName();
	
	String getCollaboratorRoleName();

	String getManagerRoleName();

	List<NodeRef> getDocsWithProjectMetaData(NodeRef container);

	/**
	 * A final modifier on an interface parameter binds no implementation, which may declare the
	 * parameter non-final.
	 */
	void initiateProjectSite(final NodeRef siteNodeRef);
	
	/**
	 * roleNames is varargs, so a call with no role names passes an empty array, not null.
	 */
	List<String> getSiteGroups(String siteName, String... roleNames);

	List<String> getCompanyGroups(String companyName);
	
	String getCompanyBaseGroup(String companyName);
	
	String getCompanyObsGroup(String companyName);
	
	List<String>  getContractorGroups(String contractorName);
	
	String getContractorObsGroup(String contractorName);
	
	List<String> getInterfaceGroups(String interfaceName);
	
	String getInterfaceObsGroup(String interfaceName);
	
	List<SiteInfo>  getInterfaceConnectedCivilSites(String interfaceName);

	List<String> getAllCompanyGroups(String companyName);

	List<String> getAllContractorGroups(String contractorName);
	
	/**
	 * Disciplines, packages and document types are arrays; callers choose whether to pass null or
	 * an empty array, and the signature does not say which an implementation expects.
	 */
	List<InterfaceDocumentBean> getFilteredInterfaceDocuments(String[] disciplines,
			String[] packages, String[] documentTypes, String user_type,
			String userHomeMap, String user_name);

	String getCompanyRepGroup(String companyName);

	String getContractorRepGroup(String contractorName);

	SiteInfo getParentProject(String name);

	List<SiteMemberInfo> listMembersInfo(String interfaceName,
			String filter_usr_name, String filter_usr_role, int max_items,
			boolean sortResultsInsideForm);

	SiteInfo getSite(String projectName);
	
	SiteInfo getInterfaceSite(String interfaceName);
	
	/**
	 * All three creation overloads take the same parameters in the same order; the third adds only
	 * the aspectMeeting flag.
	 */
	NodeRef createDatalistAndCategoryAndLink(NodeRef companyRef, String datalistType, String datalistName, String resourceDesc, String categoryName, SiteInfo siteInfo, String linkName);
	
	NodeRef createDatalistAndLinkAndCategoryWithMeetingAspect(NodeRef companyRef, String datalistType, String datalistName, String resourceDesc, String categoryName, SiteInfo siteInfo, String linkName);

	NodeRef createDatalistAndLinkAndCategoryWithMeetingAspect(NodeRef companyRef, String datalistType, String datalistName, String resourceDesc, String categoryName, SiteInfo siteInfo, String linkName, boolean aspectMeeting);

	NodeRef getOrCreateFolder(NodeRef parentFolder, String folderName);

	void importViewFromXML(NodeRef siteNodeRef, String string, String string2);

	void importViewFromXMLString(NodeRef siteNodeRef, String xml, String string2);

	Reader getReader(String companyName, String string);

	/**
	 * Returning a Set means duplicate group names are collapsed, and the type matches the
	 * allGroups parameter of setPermissions, so the result can be passed straight in.
	 */
	Set<String> getAllGroups(String siteName);

	void setPermissions(NodeRef childNode, Set<String> allGroups, String owner, boolean inheritFromParent);

	boolean hasCdlRelatedParent(NodeRef parentRef);

	boolean hasContractRelatedParent(NodeRef parentRef);
	
	/**
	 * hasNecRelatedParent tests what getNecRelatedParent returns; both take the same document
	 * node.
	 */
	public boolean hasNecRelatedParent(NodeRef currentDocument);

	boolean hasCompanyDocumentRelatedParent(NodeRef parentRef);

	NodeRef getNecRelatedParent(NodeRef currentDocument);

	/**
	 * The NEC setter takes single observer group Strings, the same type that getContractorObsGroup
	 * and getCompanyObsGroup return, while the MCC setter below takes observer groups as lists.
	 */
	void setNecPermissions(NodeRef nodeRef,
			List<String> contractorGroups,
			List<String> companyGroups,
			String contractorObsGroup, String companyObsGroup);

	void setMCCPermissions(NodeRef nodeRef,
			List<String> mccContractorGroups,
			List<String> mccSnrUserGroups,
			List<String> mccContractorObsGroups,
			List<String> mccSnrUserObsGroups,
			List<String> contractObsGroups);

	boolean hasQcRelatedParent(NodeRef parentRef);

	/**
	 * Unlike the NEC and MCC setters, this one takes role names for company and contractor rather
	 * than observer groups.
	 */
	void setQcPermissions(NodeRef nodeRef,
			List<String> qcContractorGroups,
			List<String> qcCompanyGroups,
			String companyRole, String contractorRole);

	/**
	 * As with isSiteGroupMember, a bare null argument makes these two overloads ambiguous at
	 * compile time.
	 */
	List<SiteInfo> getContractorSites(SiteInfo civil_site_info);

	List<SiteInfo> getContractorSites(String projectName);

	List<String> getGroupsInsideContainerGroup(String containerGroupName,
			String realGroupRegexPattern);

	List<String> getUniqueGroupsOfNode(NodeRef nodeRef);
	
	List<SiteInfo>  getInterfaceConnectedEpcSites(String interface_name);
	
	public List<SiteInfo>  getInterfaceConnectedEngineeringSites(String interface_name);
	
	public List<SiteInfo>  getCivilConnectedEngineeringSites(String interface_name);
	
	public SiteInfo getCivilSiteForProject(String projectName);
	
	public String getEngineeringGroup(String project_name);
	
	/**
	 * The final modifiers here, as on isProjectAdministrator, have no effect on implementations.
	 */
	boolean isEpcEngineeringUser(final String username, final SiteInfo siteinfo);

	void setConstructionPermissions(NodeRef nodeRef);

	void createGroup(String groupName, String displayName, String site, String role);

	boolean isProjectAdministrator(final String username, final SiteInfo siteinfo);

	public List<SiteMemberInfo> listUniqueEPCUsersForInterfaceSite(String interface_name, String filter_usr_role, int max_items);

	public List<SiteMemberInfo> listUniqueUsersForRelatedSiteType(String interface_name, String siteType, String filter_usr_role, int max_items);

	public void addEpcGroupsToHseSite(String HSE_parent_site_name);

	public void addEpcGroupsToMccSite(String MCC_parent_site_name);

	public boolean hasChildAttachableRelatedParent(NodeRef nodeRef);

	/**
	 * Returns an int; the interface does not fix what the number counts.
	 */
	int patchListWithLinkedFolder(String listName, String folderName, String datastore);

	void runDatalistsInAsTextConfig(String[] listNames, CopyAssociationAsTextPolicy policy);

	/**
	 * Property names and text property names arrive as two separate arrays, and nothing in the
	 * signature ties their lengths together.
	 */
	void patchAsTextProperties(String listName, String[] propertyNames, String[] textPropertyNames);

	/**
	 * Each list entry is a String-to-String map, so callers read its fields by key and not through
	 * a typed bean.
	 */
	List<Map<String, String>> getPossibleDatalistsForSiteType(String siteType);

	void synchronizeGroups(AssociationRef assoc_ref);

	void addEpcGroupsToInterfaceSite(String string);

	String getUniqueChildName(NodeRef parentRef, QName contentModelType,
			String name);

	/**
	 * getLinkUrlToDatalist and getLinkUrlToQueryList return a URL String that can be passed to
	 * getLinkByUrl to look up a link node under a parent.
	 */
	String getLinkUrlToDatalist(String siteShortName, String datalistName);

	NodeRef getLinkByUrl(NodeRef parent, String url);

	String getLinkUrlToQueryList(String siteShortName,	String queryListName);

	boolean hasQueryListLink(SiteInfo site, String queryListName);

	List<SiteInfo> getCivilSites(SiteInfo epc_site_info);

	void addCivilGroupsToMccSite(String MCC_parent_site_name);
	
	void addCivilGroupsToHSE(String site_name, boolean overordnede_native);

	void addCivilGroupsToInterface(String site_name, boolean overordnede_native);

	/**
	 * Declares throws Exception, so any checked exception, including
	 * ListboxCategoryDoesNotExistException, may reach callers, who must catch or declare
	 * Exception; dryRun is the only input.
	 */
	public String patchGenericPropertiesCategoryListboxNames(boolean dryRun) throws Exception;

	public List<QueryListBean> getQueryListsBySitePreset(SiteInfo siteInfo);
	
	/**
	 * Unlike createDatalistAndCategoryAndLink, this takes no SiteInfo; the other five String and
	 * NodeRef parameters appear in the same order.
	 */
	public NodeRef createAttachmentsFolderDataListAndLink(NodeRef companyRef, String datalistType, String datalistName, String resourceDesc, String categoryName, String linkName);

	public void addGroupsToProjectAsSiteConsumer(String site_name);

	/**
	 * getSubProjects returns a Set of names, while getProject returns a single String for a site
	 * name.
	 */
	Set<String> getSubProjects(String parentProjectName);

	String getProject(String siteName);

}
