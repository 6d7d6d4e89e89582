package no.quanolia.alfresco.repo.project;

import de.torletix.alfresco.repo.datalist.DatalistIDService;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import no.quanolia.alfresco.repo.bean.InterfaceDocumentBean;
import no.quanolia.alfresco.repo.bean.LabelValueBean;
import no.quanolia.alfresco.repo.bean.PersonBean;
import no.quanolia.alfresco.repo.bean.WorkflowTaskBean;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.search.ResultSetRow;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteMemberInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class ProjectServiceImpl implements ProjectService, InitializingBean {
	
	private static final Logger LOGGER = Logger.getLogger(ProjectServiceImpl.class);

	DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

	private NodeService nodeService;

	private SiteService siteService;
	
	private AuthorityService authorityService;
	
	private PermissionService permissionService;
	
    private WorkflowService workflowService;
    
    private LyseWorkflowService lyseWorkflowService;
	
	public NodeRef getQueryListLinkNodeRef(SiteInfo querylistSite, String queryListName) {
		NodeRef queryListLink = null;
		
		String linkUrl = this.getLinkUrlToQueryList(querylistSite.getShortName(), queryListName);
		
		// Looks up the link under the site's child named "links".
		NodeRef linksContainerNodeRef = nodeService.getChildByName(querylistSite.getNodeRef(), ContentModel.ASSOC_CONTAINS, "links");
		queryListLink = this.getLinkByUrl(linksContainerNodeRef, linkUrl);
		
		queryListLink = (queryListLink != null) ? queryListLink : null;
		
		return queryListLink;
	}

	@Override
	public SiteInfo getInterfaceSite(String shortName) {
		// The site must exist for this short name, since its node ref is read directly.
		NodeRef projectSiteNodeRef = siteService.getSite(shortName).getNodeRef();
		
		SiteInfo interfaceSite = null;
		NodeRef interfaceSiteNodeRef = null;
		
		if(projectSiteNodeRef != null){
			List<AssociationRef> targetAssocs =nodeService.getTargetAssocs(projectSiteNodeRef, LyseProjectModel.ASSOC_INTERFACE_PROJECT);
			if(targetAssocs != null && !targetAssocs.isEmpty()){
				// Only the first interface-project association is used when several exist.
				interfaceSiteNodeRef = targetAssocs.get(0).getTargetRef();
			}
			
			
		}
		
		if(interfaceSiteNodeRef != null){
			interfaceSite = siteService.getSite(interfaceSiteNodeRef);
		}
		
		return interfaceSite;
	}

	protected void appendInterfaceDocumentRowToRecords(
			List<InterfaceDocumentBean> records, ResultSetRow row) {

		// The split times logged below add up from this start, so each one covers all work done so
		// far, not just the last step.
		StopWatch watch = new StopWatch();
		watch.start();
		
		NodeRef cdlNode = row.getNodeRef();
		
		//Collect the company reviewers of the item.
		List<PersonBean> companyReviewers = new ArrayList<PersonBean>();
		
		String projectName = getProjectName(cdlNode);
				
		InterfaceDocumentBean tuple = new InterfaceDocumentBean();
		
		List<AssociationRef> companyReviewResponsibleAssocs = null;
		List<AssociationRef> interfaceReviewersAssocs = null;

		QName siteType = nodeService.getType(cdlNode);
		
		// The node type decides which property set is read. CDL items use the CDL properties, and
		// every other type is read as a company document.
		if (siteType.equals(LyseDatalistModel.TYPE_CDL_LIST)) {
			tuple.setId((Integer) row.getValue(DatalistIDService.PROP_DATALISTITEM_ID));
			
			tuple.setContract(projectName);
			
			tuple.setTitle1((String)row.getValue(LyseModel.PROP_TITLE1));
			
			tuple.setType((String)row.getValue(LyseModel.PROP_CONTRACTORS_DOCUMENT_TYPE));
			
			tuple.setArea((String)row.getValue(LyseModel.PROP_CDL_AREA_SYSTEM));
			
			tuple.setTitle4((String)row.getValue(LyseModel.PROP_TITLE4));
			
			Date dueDate = (Date)row.getValue(LyseModel.PROP_CDL_DUE_DATE);
			if(dueDate != null){
				tuple.setDueDate(dateFormatter.format(dueDate));
			}
			
			Date reviewDueDate = (Date) row.getValue(LyseModel.PROP_CDL_REVIEW_DUE_DATE);
			if(reviewDueDate != null){
				tuple.setReviewDueDate(dateFormatter.format(reviewDueDate));
			}
			
			tuple.setDocno((String)row.getValue(LyseModel.PROP_CONTRACTORS_DOCUMENT_NUMBER));
			
			tuple.setRevno((String)row.getValue(LyseModel.PROP_CDL_REV_NUMBER));
			
			Date revisionDate = (Date) row.getValue(LyseModel.PROP_CDL_REV_DATE);
			if(revisionDate != null){
				tuple.setReviewDueDate(dateFormatter.format(revisionDate));
			}
			
			tuple.setStatus((String)row.getValue(LyseModel.PROP_CDL_REVIEW_STATUS));
			tuple.setNodeRef(row.getNodeRef().toString());
			
			Boolean finalDoc = (Boolean)row.getValue(LyseModel.PROP_CDL_FINAL_DOC);
			if(BooleanUtils.isTrue(finalDoc)){
				tuple.setFinalDoc("Yes");
			}else{
				tuple.setFinalDoc("No");
			}
			
			LOGGER.debug("fetching companyReviewers");
			List<AssociationRef> companyReviewersAssocs = nodeService.getTargetAssocs(cdlNode, LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEWERS);
			for(AssociationRef associationRef : companyReviewersAssocs){
				// getPersonBean returns null for a missing target node, so this list can hold null
				// entries.
				PersonBean person = getPersonBean(associationRef.getTargetRef());
				companyReviewers.add(person);
			}
			
			companyReviewResponsibleAssocs = nodeService.getTargetAssocs(cdlNode, LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEW_RESPONSIBLE);
			interfaceReviewersAssocs = nodeService.getTargetAssocs(cdlNode, LyseDatalistModel.ASSOC_CDL_INTERFACE_REVIEWERS);
			
			
		} else {
			
			tuple.setId((Integer) row.getValue(DatalistIDService.PROP_DATALISTITEM_ID));
			
			tuple.setContract(projectName);
			
			tuple.setTitle1((String)row.getValue(LyseModel.PROP_COMPANY_DOCUMENT_TITLE1));
			
			tuple.setType((String)row.getValue(LyseModel.PROP_COMPANY_DOCUMENT_TYPE));
			
			tuple.setArea((String)row.getValue(LyseModel.PROP_COMPANY_DOCUMENT_AREA_SYSTEM));
			
			tuple.setTitle4((String)row.getValue(LyseModel.PROP_COMPANY_DOCUMENT_TITLE4));
			
			Date dueDate = (Date)row.getValue(LyseModel.PROP_COMPANY_DOCUMENT_DUE_DATE);
			if(dueDate != null){
				tuple.setDueDate(dateFormatter.format(dueDate));
			}
			
			Date reviewDueDate = (Date) row.getValue(LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_DUE_DATE);
			if(reviewDueDate != null){
				tuple.setReviewDueDate(dateFormatter.format(reviewDueDate));
			}
			
			tuple.setDocno((String)row.getValue(LyseModel.PROP_COMPANY_DOCUMENT_NUMBER));
			
			// Revision number and date come from the CDL properties in both branches.
			tuple.setRevno((String)row.getValue(LyseModel.PROP_CDL_REV_NUMBER));
			
			Date revisionDate = (Date) row.getValue(LyseModel.PROP_CDL_REV_DATE);
			if(revisionDate != null){
				tuple.setReviewDueDate(dateFormatter.format(revisionDate));
			}
			
			tuple.setStatus((String)row.getValue(LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS));
			tuple.setNodeRef(row.getNodeRef().toString());
			
			Boolean finalDoc = (Boolean)row.getValue(LyseModel.PROP_COMPANY_DOCUMENT_FINAL_DOC);
			if(BooleanUtils.isTrue(finalDoc)){
				tuple.setFinalDoc("Yes");
			}else{
				tuple.setFinalDoc("No");
			}
			
			LOGGER.debug("fetching companyReviewers");
			List<AssociationRef> companyReviewersAssocs = nodeService.getTargetAssocs(cdlNode, LyseDatalistModel.ASSOC_COMPANYS_DOCUMENT_COMPANY_REVIEWERS);
			for(AssociationRef associationRef : companyReviewersAssocs){
				PersonBean person = getPersonBean(associationRef.getTargetRef());
				companyReviewers.add(person);
			}
			
			companyReviewResponsibleAssocs = nodeService.getTargetAssocs(cdlNode, LyseDatalistModel.ASSOC_COMPANYS_DOCUMENT_COMPANY_REVIEW_RESPONSIBLE);
			interfaceReviewersAssocs = nodeService.getTargetAssocs(cdlNode, LyseDatalistModel.ASSOC_COMPANYS_DOCUMENT_INTERFACE_REVIEWERS);
		}
		
		watch.split();
		LOGGER.debug("Fetched company reviewers, splittime: "+watch.getSplitTime());
		//Put all company reviewers in tuple.
		tuple.setCompanyReviewers(companyReviewers);
		
		PersonBean reviewResponsible = new PersonBean();
		
		LOGGER.debug("fetching companyResponsibles");
		//Get hold of company review responsible; the last association wins.
		for (AssociationRef responsibleAssoc : companyReviewResponsibleAssocs) {
			reviewResponsible = getPersonBean(responsibleAssoc.getTargetRef());
		}
		
		watch.split();
		LOGGER.debug("Fetched company responsibles, splittime: "+watch.getSplitTime()+" fetching interface reviewers...");
		
		//Put company review responsible in tuple.
		tuple.setReviewResponsible(reviewResponsible);

		//Get hold of group names of reviewers on interface side.
		List<LabelValueBean> interfaceReviewers = new ArrayList<>();
		
		for(AssociationRef associationRef : interfaceReviewersAssocs){
			String groupName = (String) nodeService.getProperty(associationRef.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME);
			// Every entry has the same fixed label; only the value, the group's display name,
			// differs.
			interfaceReviewers.add(new LabelValueBean("Group Name", groupName));
		}

		//Put all enlisted reviewers on interface side in tuple.
		tuple.setInterfaceReviewers(interfaceReviewers);
		
		watch.split();
		LOGGER.debug("Fetched interface reviwers, splittime: "+watch.getSplitTime()+" fetching assigned tasks for this user...");
		
		Collection<WorkflowTask> assignedTasksForDatalistItem = lyseWorkflowService.getAssignedTasksForDatalistItem(row.getNodeRef(), true);
	
		List<WorkflowTaskBean> workflowTasks = new ArrayList<WorkflowTaskBean>();
		for (WorkflowTask workflowTask : assignedTasksForDatalistItem) {
			WorkflowTaskBean task = new WorkflowTaskBean();
			task.setId(workflowTask.getId());
			task.setDescription(workflowTask.getDescription());
			task.setName(workflowTask.getName());
			
			// Claimability is checked for each task against the user who is fully authenticated on
			// this thread, not the item's reviewers.
			String authority = AuthenticationUtil.getFullyAuthenticatedUser();
            boolean isPooled = workflowService.isTaskClaimable(workflowTask, authority);
            // isPooled is stored as the string "true" or "false", not as a boolean.
            task.setIsPooled(BooleanUtils.toString(isPooled, "true", "false"));
            
            task.setWorkflowId(workflowTask.getPath().getInstance().getId());
            
            workflowTasks.add(task);
		}
		
		watch.split();
		LOGGER.debug("Fetched tasks, splittime: "+watch.getSplitTime());
		
		tuple.setWorkflowTasks(workflowTasks);

		records.add(tuple);		
	}
	
	public PersonBean getPersonBean(NodeRef personNodeRef) {
		PersonBean person = null; 
		// Returns null when the ref is null or the node no longer exists, so callers must allow
		// for null.
		if (personNodeRef != null && nodeService.exists(personNodeRef) ) {
			person = new PersonBean();
			
			String email = (String)nodeService.getProperty(personNodeRef, ContentModel.PROP_EMAIL);
			String userName = (String)nodeService.getProperty(personNodeRef, ContentModel.PROP_USERNAME);
			String firstName = (String)nodeService.getProperty(personNodeRef, ContentModel.PROP_FIRSTNAME);
			String lastName = (String)nodeService.getProperty(personNodeRef, ContentModel.PROP_LASTNAME);
			person.setFirstName(firstName);
			person.setLastName(lastName);
			person.setEmail(email);
			person.setUserName(userName);
			// Builds "first last" with one space only when both parts are present. "Ann" and "Lee"
			// give "Ann Lee", a last name alone gives "Lee", and neither gives "".
			String fullName = (firstName != null && firstName.length() > 0) ? firstName : "";
			if (lastName != null && lastName.length() > 0) {
				fullName = fullName + ((fullName.length() > 0) ? " " : "");
				fullName = fullName + lastName;
			}
			person.setFullName(fullName);
		}
		return person;
	}
	
	@Override
	public List<String> getGroupsInsideContainerGroup(String siteShortName, String container) {
		List<String> result = new ArrayList<>();
		
		String siteGroupBase = siteService.getSiteGroup(siteShortName);
		// The full group name is the site group followed by "_" and the container name.
		String siteGroup = siteGroupBase.concat("_").concat(container);
		boolean siteGroupExists = authorityService.authorityExists(siteGroup);
		if(LOGGER.isTraceEnabled()) LOGGER.trace(String.format("Group: %s, exists: %s", siteGroup, siteGroupExists));
		
		if(siteGroupExists) {
			// The third argument asks for immediate members only, so groups nested deeper are not
			// returned.
			Set<String> containedAuthorities = authorityService.getContainedAuthorities(AuthorityType.GROUP, siteGroup, true);
			List<String> containedGroups = new ArrayList<>(containedAuthorities);
			
			for(String containedGroup : containedGroups) {
				// Contained groups with no role on the site give no member info and are left out
				// of the result.
				SiteMemberInfo groupInfo = siteService.getMembersRoleInfo(siteShortName, containedGroup);
				if(groupInfo != null){
					result.add(groupInfo.getMemberName());
				}
			}
		}
		
		return result;
	}
	
	@Override
	public List<String> getSiteGroups(final String siteShortName, final String... groups) {
		// Runs as system so group and membership lookups do not depend on the caller's
		// permissions. Results follow the order of the groups argument. Groups that do not exist
		// are skipped, and an empty list is returned when none match.
		return AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<List<String>>() {

			@Override
			public List<String> doWork() {
				List<String> result = new ArrayList<>();
				
				for(String group : groups) {
				
					String siteGroupBase = siteService.getSiteGroup(siteShortName);
					String siteGroup = siteGroupBase.concat("_").concat(group);
					boolean siteGroupExists = authorityService.authorityExists(siteGroup);
					if(LOGGER.isTraceEnabled()) LOGGER.trace(String.format("Group: %s, exists: %s", siteGroup, siteGroupExists));
					
					if(siteGroupExists) {
						SiteMemberInfo groupInfo = siteService.getMembersRoleInfo(siteShortName, siteGroup);
						if(groupInfo != null){
							result.add(groupInfo.getMemberName());
						} else {
							LOGGER.warn(String.format("Could not retrieve member role info, site=%s, siteGroup=%s", siteShortName, siteGroup));
						}
					}
				
				}
				
				return result;
			}
			
		});
	}
	
	@Override
	public List<String> getCompanyGroups(String siteShortName) {
		return this.getSiteGroups(siteShortName, "SiteCompanyBase", 
											   	 "SiteCompanyRep", 
											   	 "SiteCompanyTech", 
											   	 "SiteCompanyOnSite", 
											   	 "SiteCompanyHSE",
											   	 "SiteCompanyComm",
											   
											   	 "SiteHSECompanySafetyCoordinator",
											   	 "SiteHSECompanyEnv",
											   	 
											   	 "SiteMCCCompanyBase",
											   	 "SiteMCCCompanyMC",
											   	 "SiteMCCSafetyManagers");
	}
	
	@Override
	public String getCompanyObsGroup(String siteShortName) {
		// getSiteGroups gets one name, so the result is that group's member name or null when the
		// group is absent.
		List<String> siteGroups = this.getSiteGroups(siteShortName, "SiteCompanyObs");
		
		if(!CollectionUtils.isEmpty(siteGroups)) {
			return siteGroups.get(0);
		}
		
		return null;
	}
	
	@Override
	public String getEngineeringGroup(String siteShortName) {
		List<String> siteGroups = this.getSiteGroups(siteShortName, "SiteEngineering");
		
		if(!CollectionUtils.isEmpty(siteGroups)) {
			return siteGroups.get(0);
		}
		
		return null;
	}
	
	@Override
	public List<String> getContractorGroups(String siteShortName) {
		return this.getSiteGroups(siteShortName, "SiteContractorBase", 
												 "SiteContractorRep", 
												 "SiteContractorTech", 
												 "SiteContractorOnSite", 
												 "SiteContractorHSE",
												 "SiteContractorComm",
												 
												 "SiteHSEContractorSafety",
												 "SiteHSEContractorEnvResp",
												 "SiteHSEContractor",
												 
												 "SiteContractorConstructionManagement",
												 "InterfaceContractorAccommodationGroups",
												 
												 "SiteCivilContractorEnvResp");
	}
	
	@Override
	public String getContractorObsGroup(String siteShortName) {
		List<String> siteGroups = this.getSiteGroups(siteShortName, "SiteContractorObs");
		
		if(!CollectionUtils.isEmpty(siteGroups)) {
			return siteGroups.get(0);
		}
		
		return null;
	}
	
	@Override
	public List<String> getInterfaceGroups(String siteShortName) {
		return this.getSiteGroups(siteShortName, "InterfaceGroups");
	}
	
	@Override
	public String getInterfaceObsGroup(String siteShortName) {
		List<String> siteGroups = this.getSiteGroups(siteShortName, "InterfaceObserverGroups");
		
		if(!CollectionUtils.isEmpty(siteGroups)) {
			return siteGroups.get(0);
		}
		
		return null;
	}
	
	@Override
	public String getCompanyBaseGroup(String siteShortName) {
		return AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<String>() {

			@Override
			public String doWork() throws Exception {
				SiteInfo site = siteService.getSite(siteShortName);

				List<String> siteGroups = null;
				
				// The switch needs a non-null preset. Only "mcc-site" uses the MCC base group, and
				// every other preset uses the standard company base group.
				switch (site.getSitePreset()) {
			        case "mcc-site":
			        	siteGroups = getSiteGroups(siteShortName, "SiteMCCCompanyBase");
			            break;
			
			        default:
			        	siteGroups = getSiteGroups(siteShortName, "SiteCompanyBase");
			            break;
			    }
				
				
				if(!CollectionUtils.isEmpty(siteGroups)) {
					return siteGroups.get(0);
				}
				
				return null;
			}
		});
	}
	
	@Override
	public List<String> getAllCompanyGroups(String siteShortName) {
		return this.getSiteGroups(siteShortName, "SiteCompanyBase", 
											   	 "SiteCompanyRep", 
											   	 "SiteCompanyTech", 
											   	 "SiteCompanyOnSite",
											   	 "SiteCompanyObs",
											   	 "SiteCompanyHSE",
											   	 "SiteCompanyComm",
											   	 
											   	 "SiteHSECompanySafetyCoordinator",
											   	 "SiteHSECompanyEnv",
											   	 
											   	 "SiteMCCCompanyBase",
											   	 "SiteMCCCompanyMC",
											   	 
											   	 "SiteProjectController",
											   	 "SiteMCCCompanyObs",
											   	 "SiteMCCCompanyTech",
											   	 "SiteMCCSafetyManagers"
											   ); 
	}
	
	@Override
	public List<String> getAllContractorGroups(String siteShortName) {
		return this.getSiteGroups(siteShortName, "SiteContractorBase", 
												 "SiteContractorRep", 
												 "SiteContractorTech", 
												 "SiteContractorOnSite",
												 "SiteContractorObs",
												 "SiteContractorHSE",
												 "SiteContractorComm",
												 
												 "SiteHSEContractor",
												 
												 "SiteHSEContractorEnvResp",
												 "SiteHSEContractorSafety",
												 
												 "SiteHSEPrincipalEnterprise",
												 "SiteCivilContractorEnvResp"
												 );
	}
	
	@Override
	public String getCompanyRepGroup(String siteShortName) {
		List<String> siteGroups = this.getSiteGroups(siteShortName, "SiteCompanyRep");
		
		if(siteGroups != null && !siteGroups.isEmpty()) {
			return siteGroups.get(0);
		}
		
		return null;
	}
	
	@Override
	public String getContractorRepGroup(String siteShortName) {
		List<String> siteGroups = this.getSiteGroups(siteShortName, "SiteContractorRep");
		
		if(siteGroups != null && !siteGroups.isEmpty()) {
			return siteGroups.get(0);
		}
		
		return null;
	}
	
	
	@Override
	public List<String> getUniqueGroupsOfNode(NodeRef nodeRef) {
		List<String> groups = new ArrayList<>();
		
		for(AccessPermission perm : permissionService.getAllSetPermissions(nodeRef)) {
			String tempGroup = authorityService.getShortName(perm.getAuthority());
			
			// Keeps the order in which authorities are first seen, skips repeats, and drops
			// authorities whose short name is empty.
			if(!groups.contains(tempGroup) && !StringUtils.isEmpty(tempGroup)) {
				groups.add(tempGroup);
			}
		}
		
		return groups;
	}
	
	@Override
	public List<SiteInfo> getContractorSites(SiteInfo projectSite) {
		List<SiteInfo> result = new ArrayList<>();
		
		if(projectSite != null) {
			// Only "lyse-project" sites are searched. Any other preset, or a null site, yields an
			// empty list.
			if("lyse-project".equals(nodeService.getProperty(projectSite.getNodeRef(), SiteModel.PROP_SITE_PRESET))) {
				List<AssociationRef> subSites = this.nodeService.getTargetAssocs(projectSite.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);
			
				for(AssociationRef subSite : subSites) {
					// Sub-project targets with a preset other than "contractor-project" are
					// ignored.
					if("contractor-project".equals(nodeService.getProperty(subSite.getTargetRef(), SiteModel.PROP_SITE_PRESET))) {
						result.add(siteService.getSite(subSite.getTargetRef()));
					}
				}
			}
		}
		
		return result;
	}

	@Override
	public List<SiteInfo> getCivilSites(SiteInfo projectSite) {
		List<SiteInfo> result = new ArrayList<>();
		
		if(projectSite != null) {
			if("lyse-project".equals(nodeService.getProperty(projectSite.getNodeRef(), SiteModel.PROP_SITE_PRESET))) {
				List<AssociationRef> subSites = this.nodeService.getTargetAssocs(projectSite.getNodeRef(), LyseProjectModel.ASSOC_CIVIL_PROJECT);
			
				for(AssociationRef subSite : subSites) {
					// Only targets with the "civil-site" preset are returned.
					if("civil-site".equals(nodeService.getProperty(subSite.getTargetRef(), SiteModel.PROP_SITE_PRESET))) {
						result.add(siteService.getSite(subSite.getTargetRef()));
					}
				}
			}
		}
		
		return result;
	}

}
