package no.quanolia.alfresco.repo.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class LyseWorkflowServiceImpl implements InitializingBean, LyseWorkflowService {
	private static final Logger LOGGER = Logger.getLogger(LyseWorkflowServiceImpl.class);
	
	private NodeService nodeService;
	private WorkflowService workflowService;
	private SiteService siteService;
	private PermissionService permissionService;
	private ServiceRegistry serviceRegistry;
	
	@Autowired
	@Qualifier("lyse.projectService")
	private ProjectService projectService;
	
	private BehaviourFilter behaviourFilter;
		
	/**
	 * Decides whether the current user may edit a datalist item. The checks run in this order:
	 * lock, MCC company bypass, Write permission, then per-type status rules in two chains. Types
	 * the first chain does not settle fall through to the running-workflow check. Unknown types
	 * with no workflow id are editable.
	 */
	public boolean canEdit(NodeRef workflowNodeRef) {
		QName datalistType = nodeService.getType(workflowNodeRef);
		
		// A locked item is never editable, whatever the user's group or permissions, so this check
		// must stay ahead of every early return below.
		if(serviceRegistry.getLockService().getLockType(workflowNodeRef) != null){
			return false;
		}
	
		// Members of the MCC company group bypass the Write permission check and all status rules
		// that follow. Moving this below the permission check would take that bypass away.
		if(isMCCCompanyMC(workflowNodeRef)){
			return true;
		}
			
		if (permissionService.hasPermission(workflowNodeRef, "Write") != AccessStatus.ALLOWED) {
			return false;
		}
		
		String status = null;
		// First chain: some types return here outright and so ignore any running workflow. Others
		// only reject closed states, then fall through to the workflow id check and the second
		// chain.
		if (LyseDatalistModel.TYPE_ISSUE_PUNCH_LIST.equals(datalistType)) {
			status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_ISSUEPUNCH_REVIEW_STATUS);
			// A null status counts as open, because StringUtils.equals is null-safe and compares
			// unequal here.
			return !(StringUtils.equals(status, LyseDatalistModel.IssueStatus.CLOSED.getValue()) || 
					StringUtils.equals(status, LyseWorkflowModel.IssuepunchlistForVerificationUserTaskOutcome.CLOSED_WITH_COMMENTS.getValue()));
		}else if (LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY.equals(datalistType)){
			status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_CIVIL_MQ_STATUS);
			if(!StringUtils.equals(status, LyseModel.CivilMQStatus.NOT_STARTED.getValue())){
				return false;
			}else{
				return true;
			}
		}else if (LyseDatalistModel.TYPE_MCC_PACKAGES.equals(datalistType)) {
			status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_MCC_PACKAGES_STATUS);
			// Completion approved blocks editing even for the MCC company group checked just
			// below.
			if(StringUtils.equals(status, LyseModel.MCCPackagesStatus.COMPLETION_APPROVED.getValue())){
				return false;
			}
			// Site group members may edit any status except completion approved. If the site has
			// no such group, the list is empty and only the status list below applies.
			List<String> groups = projectService.getSiteGroups(siteService.getSiteShortName(workflowNodeRef), "SiteMCCCompanyMC");
			if(!(groups.isEmpty()) && projectService.isSiteGroupMember(groups)){
				return true;
			}
			List<String> states = Arrays.asList(new String[]{LyseModel.MCCPackagesStatus.NEW.getValue(), LyseModel.MCCPackagesStatus.READY_FOR_FAT.getValue(), LyseModel.MCCPackagesStatus.FAT_FOR_APPROVAL.getValue(),
					LyseModel.MCCPackagesStatus.FAT_REJECTED.getValue(), LyseModel.MCCPackagesStatus.MECHANICAL_COMPLETION_FOR_APPROVAL.getValue(),LyseModel.MCCPackagesStatus.MECHANICAL_COMPLETION_REJECTED.getValue()});
			// A null or unknown status is not in the list, so the item is not editable.
			return states.contains(status);
		} else if (LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES.equals(datalistType)) {
			status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS);
			if(StringUtils.equals(status, LyseModel.MCCCommissioningPackagesStatus.READY_FOR_TAKE_OVER.getValue())){
				return false;
			}
			List<String> groups = projectService.getSiteGroups(siteService.getSiteShortName(workflowNodeRef), "SiteMCCCompanyMC");
			if(!(groups.isEmpty()) && projectService.isSiteGroupMember(groups)){
				return true;
			}
			// Non-members may edit only in START, and even then the item still goes through the
			// running-workflow check below.
			if(!StringUtils.equals(status, LyseModel.MCCCommissioningPackagesStatus.START.getValue())){
				return false;
			}
		} else if (LyseDatalistModel.TYPE_MCC_ACTION_LIST.equals(datalistType)) {
			status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_MCC_ACTION_REVIEW_STATUS);
			if(StringUtils.equals(status, LyseModel.MccActionReviewStatus.CLOSED.getValue())){
				return false;
			}
		} else if (LyseDatalistModel.TYPE_SITE_QUERY_LIST.equals(datalistType)) {
			status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_SITE_QUERY_STATUS);
			if(StringUtils.equals(status, LyseModel.SiteQueryStatus.CLOSED.getValue())){
				return false;
			}
		} else if (LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST.equals(datalistType)) {
			status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_ACTION_WITH_PROJECT_REVIEW_STATUS);
			if(StringUtils.equals(status, LyseModel.ActionWithProjectReviewStatus.CLOSED.getValue())){
				return false;
			}
		} else if(LyseDatalistModel.TYPE_PUNCH_LIST.equals(datalistType) || LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST.equals(datalistType)){
			List<String> groups = projectService.getSiteGroups(siteService.getSiteShortName(workflowNodeRef), "SiteCompanyComm");
			if(!(groups.isEmpty()) && projectService.isSiteGroupMember(groups)){
				return true;
			}
		} else if (LyseDatalistModel.TYPE_MILESTONE_ITEM.equals(datalistType)) {
			// Milestones return here in every case, so the running-workflow check never applies to
			// them.
			status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_MILESTONE_STATUS);
			List<String> states = Arrays.asList(new String[]{LyseDatalistModel.MilestoneStatus.DRAFT.getValue(), LyseDatalistModel.MilestoneStatus.NOT_APPROVED.getValue(),
					LyseDatalistModel.MilestoneStatus.FOR_APPROVAL.getValue()});
			return states.contains(status);
		}else if (LyseDatalistModel.TYPE_CIVIL_MILESTONE.equals(datalistType)) {
			status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_CIVIL_MILESTONE_STATUS);
			List<String> states = Arrays.asList(new String[]{LyseDatalistModel.MilestoneStatus.DRAFT.getValue(), LyseDatalistModel.MilestoneStatus.NOT_APPROVED.getValue(),
					LyseDatalistModel.MilestoneStatus.FOR_APPROVAL.getValue()});
			return states.contains(status);
		} else if(LyseDatalistModel.TYPE_IAS_LIST.equals(datalistType)){
			status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_IAS_REVIEW_STATUS);
			List<String> states = Arrays.asList(new String[]{LyseModel.IasReviewStatus.DRAFT.getValue(), LyseModel.IasReviewStatus.READY_FOR_APPROVAL.getValue(),
					LyseModel.IasReviewStatus.REJECTED.getValue(), LyseModel.IasReviewStatus.DISCUSSION_SUPPLIER.getValue(),LyseModel.IasReviewStatus.DATE_AGREED.getValue(),
					LyseModel.IasReviewStatus.DISCUSSION_INTERFACE_RECEIVER.getValue()});
			return states.contains(status);
		} else if (LyseDatalistModel.TYPE_CIVIL_ACTION.equals(datalistType)) {
			status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_CIVIL_ACTION_REVIEW_STATUS);
			if(StringUtils.equals(status, LyseModel.CivilActionReviewStatus.CLOSED.getValue())){
				return false;
			}
		}

		// Items with a running workflow are not editable
		status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
		if(status != null){
			return false;
		}
		// Contract and document list types need only the lock, permission and workflow checks.
		if (LyseDatalistModel.TYPE_CDL_LIST.equals(datalistType) || LyseDatalistModel.TYPE_CONTRACT_LIST.equals(datalistType) ||
			LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT.equals(datalistType) || LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST.equals(datalistType)) {
			return true;
		} 
		else {
			// Second chain: most types are editable only in their initial state, such as DRAFT,
			// NEW or IDENTIFIED_RISK. A null status fails these equality tests and makes the item
			// read-only.
			if (LyseDatalistModel.TYPE_ISSUE_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_ISSUE_STATUS);
				if (!StringUtils.equals(status, LyseDatalistModel.IssueStatus.DRAFT.getValue())) {
					return false;
				}
			} else if (LyseDatalistModel.TYPE_INTERFACE_ACTION.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_STATUS);
				if (!StringUtils.equals(status, LyseDatalistModel.IssueStatus.DRAFT.getValue())) {
					return false;
				}
			}else if (LyseDatalistModel.TYPE_HSE_ACTION_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_HSE_ACTION_REVIEW_STATUS);
				if (!StringUtils.equals(status, LyseModel.HseActionReviewStatus.DRAFT.getValue())) {
					return false;
				}
				
			} else if (LyseDatalistModel.TYPE_VARIATION_ORDER_REQUEST_ITEM.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_VOR_STATUS);
				// Variation orders stay editable in either draft stage, VOR or VO.
				if (!(StringUtils.equals(status, LyseWorkflowModel.VariationOrderStatus.VOR_DRAFT.getValue()) ||
					StringUtils.equals(status, LyseWorkflowModel.VariationOrderStatus.VO_DRAFT.getValue()))) {
					return false;
				}
			} else if (LyseDatalistModel.TYPE_MILESTONE_ITEM.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_MILESTONE_STATUS);
				if (!StringUtils.equals(status, LyseDatalistModel.MilestoneStatus.DRAFT.getValue())) {
					return false;
				}
			} else if (LyseDatalistModel.TYPE_NCR_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_NCR_STATUS);
				if (!StringUtils.equals(status, LyseDatalistModel.NcrStatus.DRAFT.getValue())) {
					return false;
				}
			} else if (LyseDatalistModel.TYPE_CORRESPONDENCE_ITEM.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_CORRESPONDENCE_STATUS);
				if (!StringUtils.equals(status, LyseDatalistModel.CorrespondenceStatus.DRAFT.getValue())) {
					return false;
				}
			} else if (LyseDatalistModel.TYPE_IRL_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_IRL_REVIEW_STATUS);
				if (!StringUtils.equals(status, LyseModel.IrlReviewStatus.DRAFT.getValue())) {
					return false;
				}
			} else if (LyseDatalistModel.TYPE_EPB_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_EPB_REVIEW_STATUS);
				if (!StringUtils.equals(status, LyseModel.EpbReviewStatus.DRAFT.getValue())) {
					return false;
				}
			} else if (LyseDatalistModel.TYPE_PUNCH_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_PUNCH_REVIEW_STATUS);
				if (!StringUtils.equals(status, LyseModel.PunchReviewStatus.DRAFT.getValue())) {
					return false;
				}
			} else if (LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS);
				if (!StringUtils.equals(status, LyseModel.CivilPunchReviewStatus.DRAFT.getValue())) {
					return false;
				}
			} else if (LyseDatalistModel.TYPE_RUI_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_RUI_REVIEW_STATUS);
				if (!StringUtils.equals(status, LyseModel.RUIReviewStatus.NEW.getValue())) {
					return false;
				}
			}else if (LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_RRM_STATUS);
				if (!StringUtils.equals(status, LyseModel.RiskReducingMeasuresStatus.IDENTIFIED_RISK.getValue())) {
					return false;
				}
			} else if (LyseDatalistModel.TYPE_HSE_SJA_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_HSE_SJA_STATUS);
				if (!StringUtils.equals(status, LyseModel.SJAStatus.DRAFT.getValue())) {
					return false;
				}
			}else if (LyseDatalistModel.TYPE_INTERFACE_ACCOMMODATION_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_INTERFACE_ACCO_STATUS);
				if (!StringUtils.equals(status, LyseModel.AccommodationStatus.DRAFT.getValue())) {
					return false;
				}
			}else if (LyseDatalistModel.TYPE_CIVIL_CORRESPONDENCE_ITEM.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_STATUS);
				if (!StringUtils.equals(status, LyseDatalistModel.CivilCorrespondenceStatus.DRAFT.getValue())) {
					return false;
				}
			}else if (LyseDatalistModel.TYPE_USER_FEEDBACK.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_USER_FEEDBACK_STATUS);
				if (!StringUtils.equals(status, LyseDatalistModel.FeedbackStatus.DRAFT.getValue())) {
					return false;
				}
			}else if (LyseDatalistModel.TYPE_CIVIL_TECHNICAL_QUERIES.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_CIVIL_TQ_STATUS);
				if (!StringUtils.equals(status, LyseModel.CivilTechnicalQueryStatus.DRAFT.getValue())) {
					return false;
				}
			}else if (LyseDatalistModel.TYPE_SITE_QUERY_NG_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_SITE_QUERY_NG_STATUS);
				if (!StringUtils.equals(status, LyseModel.SiteQueryNgStatus.DRAFT.getValue())) {
					return false;
				}
			}else if (LyseDatalistModel.TYPE_CIVIL_VARIATION_ORDER_REQUEST_ITEM.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseDatalistModel.PROP_CIVIL_VOR_STATUS);
				if (!(StringUtils.equals(status, LyseWorkflowModel.CivilVariationOrderStatus.VOR_DRAFT.getValue()) ||
					StringUtils.equals(status, LyseWorkflowModel.CivilVariationOrderStatus.VO_DRAFT.getValue()))) {
					return false;
				}
			}else if (LyseDatalistModel.TYPE_QA_LIST.equals(datalistType)) {
				status = (String)nodeService.getProperty(workflowNodeRef, LyseModel.PROP_QA_REVIEW_STATUS);
				// QA items return here and stay editable in every status except COMPLETED,
				// including a null status.
				return !LyseModel.QAReviewStatus.COMPLETED.getValue().equals(status);
			} 
		}
		
		// Reached by types with no matching rule and by types whose status passed the checks
		// above.
		return true;
	}
	
	/**
	 * Appends a workflow id to the item's Share workflow history. It runs as system so the write
	 * succeeds even when the current user lacks Write on the item.
	 */
	private void addShareWorkflowHistory(final NodeRef nodeRef, final String workflowId) {
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			public Void doWork() throws Exception {
				ArrayList<String> shareWorkflowIds = (ArrayList<String>)nodeService.getProperty(nodeRef, LyseModel.PROP_SHARE_HISTORY_WORKFLOW_IDS);
				// A missing property starts a new one-element list. Duplicate ids are not
				// filtered, so the same id added twice is stored twice.
				if(shareWorkflowIds != null){
					shareWorkflowIds.add(workflowId);					
				}else{
					shareWorkflowIds = new ArrayList<String>();
					shareWorkflowIds.add(workflowId);	
				}
				
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(String.format("Storing Share workflows on item %s: %s", nodeRef, shareWorkflowIds));
				}
				// The auditable aspect is disabled around the write so that recording history does
				// not change the item's modifier or modified date. The enable call must follow the
				// set, or auditing stays off for this node.
				behaviourFilter.disableBehaviour(nodeRef, ContentModel.ASPECT_AUDITABLE);
				nodeService.setProperty(nodeRef, LyseModel.PROP_SHARE_HISTORY_WORKFLOW_IDS, shareWorkflowIds);
				behaviourFilter.enableBehaviour(nodeRef, ContentModel.ASPECT_AUDITABLE);
				return null;
			}
		});
	}
	
	public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
		this.behaviourFilter = behaviourFilter;
	}

	
	/**
	 * Delegates directly to the workflow service. The item's workflow id property is not cleared
	 * here.
	 */
	public void cancelWorkflowForDatalistItem(final String workflowId) {
		workflowService.cancelWorkflow(workflowId);
	}
	
	/**
	 * Only marks the CDL review status as REVOKED. Any running workflow is not cancelled by this
	 * call.
	 */
	public void revokeEngineeringWorkflow(NodeRef engNodeRef){
		nodeService.setProperty(engNodeRef, LyseModel.PROP_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.REVOKED.getValue());
	}

}
