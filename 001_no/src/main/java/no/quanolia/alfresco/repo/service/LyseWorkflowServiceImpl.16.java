package no.quanolia.alfresco.repo.service;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.activiti.engine.RuntimeService;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.workflow.WorkflowModel;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthenticationService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.OwnableService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowPath;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.QName;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Spring-wired service that keeps the workflow definition names and platform services used by the
 * Lyse workflows. All configuration arrives through setters, and afterPropertiesSet enforces the
 * required subset.
 */
public class LyseWorkflowServiceImpl implements InitializingBean, LyseWorkflowService {

    private WorkflowService workflowService;
    private SiteService siteService;
    private NodeService nodeService;
    private AuthenticationService authenticationService;
	private AuthorityService authorityService;
	private OwnableService ownableService;
	private PermissionService permissionService;
    private RuntimeService runtimeService;

    /**
     * Protected rather than private, so subclasses can read it directly. It is still required by
     * afterPropertiesSet.
     */
    protected DictionaryService dictionaryService;
    private ServiceRegistry serviceRegistry;

    /**
	 * Workflow names
     */
	private String reviewWorkflowDefinitionName;
	private String engReviewWorkflowDefinitionName;
	private String contractReviewWorkflowDefinitionName;
	private String variationOrderWorkflowDefinitionName;
	private String actionWorkflowDefinitionName;
	private String milestoneWorkflowDefinitionName;
	private String ncrWorkflowDefinitionName;
	private String correspondenceWorkflowDefinitionName;
	private String riskWorkflowDefinitionName;
	private String shareWorkflowDefinitionName;
	private String irlWorkflowDefinitionName;
	private String qaListWorkflowDefinitionName;
	private String punchlistWorkflowDefinitionName;
	private String issuepunchlistWorkflowDefinitionName;
	private String civilpunchlistWorkflowDefinitionName;
	private String ruiWorkflowDefinitionName;
	private String iasWorkflowDefinitionName;
	private String interfaceActionWorkflowDefinitionName;
	private String epbWorkflowDefinitionName;
	private String sjaWorkflowDefinitionName;
	private String hseActionWorkflowDefinitionName;
	private String mccActionWorkflowDefinitionName;
	private String epcActionWorkflowDefinitionName;
	private String actionWithProjectWorkflowDefinitionName;
	private String riskReducingMeasuresWorkflowDefinitionName;
	private String mccPackagesWorkflowDefinitionName;
	private String mccCommissioningPackagesWorkflowDefinitionName;
	private String civilTechnicalQueryWorkflowDefinitionName;
	private String civilReviewWorkflowDefinitionName;
	private String civilMilestoneWorkflowDefinitionName;
	private String companyDocumentReviewWorkflowDefinitionName;
	private String feedbackWorkflowDefinitionName;
	private String civilContractReviewWorkflowDefinitionName;
	private String overriddenNominatedInvitationWorkflowDefinitionName;
	private String civilCorrespondenceWorkflowDefinitionName;
	private String civilActionWorkflowDefinitionName;
	private String civilVariationOrderWorkflowDefinitionName;
	private String civilMeasuredQuantityWorkflowDefinitionName;
	private String siteQueryWorkflowDefinitionName;
	private String siteQueryNgWorkflowDefinitionName;
	private String mccSafeWorkPermitWorkflowDefinitionName;
	private String genericActionWorkflowDefinitionName;

	/**
	 * Injected like the names above and required by afterPropertiesSet.
	 */
	private String interfaceAccommodationWorkflowDefinitionName;

	/**
	 * Required at startup; a missing locator fails the bean before any workflow is started.
	 */
	private CorrespondenceTaskRepliesNodeLocatorService correspondenceTaskRepliesNodeLocator;

	/**
	 * Required at startup alongside the workflow names.
	 */
	private BehaviourFilter behaviourFilter;

    /**
     * Spring calls this once all setters have run. Any null listed here throws
     * IllegalArgumentException and stops the bean, and with it the context, from starting.
     */
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(this.workflowService, "You have to provide an instance of WorkflowService");
        Assert.notNull(this.siteService, "You have to provide an instance of SiteService");
        Assert.notNull(this.nodeService, "You have to provide an instance of NodeService");
		Assert.notNull(this.authorityService, "You have to provide an instance of AuthorityService");
        Assert.notNull(this.dictionaryService, "You have to provide an instance of DictionaryService");
        // Only the definition names checked below are required. The rest, for example share,
        // mccAction, epcAction, actionWithProject, siteQuery, siteQueryNg and
        // overriddenNominatedInvitation, may stay null after startup. Code that reads them must
        // allow for that.
        Assert.notNull(this.actionWorkflowDefinitionName,
					   "You have to provide actionWorkflowDefinitionName");
        Assert.notNull(this.correspondenceWorkflowDefinitionName,
                       "You have to provide correspondenceWorkflowDefinitionName");
        // The locator is checked together with the correspondence definition name, so both must be
        // wired for the bean to start.
        Assert.notNull(this.correspondenceTaskRepliesNodeLocator,
                "You have to provide correspondenceTaskRepliesNodeLocator");
        Assert.notNull(this.milestoneWorkflowDefinitionName,
					   "You have to provide milestoneWorkflowDefinitionName");
        Assert.notNull(this.ncrWorkflowDefinitionName,
					   "You have to provide ncrWorkflowDefinitionName");
        Assert.notNull(this.irlWorkflowDefinitionName,
                "You have to provide irlWorkflowDefinitionName");
        Assert.notNull(this.iasWorkflowDefinitionName,
                "You have to provide iasWorkflowDefinitionName");
        Assert.notNull(this.epbWorkflowDefinitionName,
                "You have to provide epbWorkflowDefinitionName");
        Assert.notNull(this.punchlistWorkflowDefinitionName,
                "You have to provide punchlistWorkflowDefinitionName");
        Assert.notNull(this.issuepunchlistWorkflowDefinitionName,
                "You have to provide issuepunchlistWorkflowDefinitionName");
        Assert.notNull(this.civilpunchlistWorkflowDefinitionName,
                "You have to provide civilpunchlistWorkflowDefinitionName");
        Assert.notNull(this.ruiWorkflowDefinitionName,
                "You have to provide ruiWorkflowDefinitionName");
        Assert.notNull(this.mccPackagesWorkflowDefinitionName,
                "You have to provide mccPackagesWorkflowDefinitionName");
        Assert.notNull(this.mccCommissioningPackagesWorkflowDefinitionName,
                "You have to provide mccCommissioningPackagesWorkflowDefinitionName");
        Assert.notNull(this.qaListWorkflowDefinitionName,
                "You have to provide qaListWorkflowDefinitionName");
        Assert.notNull(this.reviewWorkflowDefinitionName,
					   "You have to provide reviewWorkflowDefinitionName");
        Assert.notNull(this.riskWorkflowDefinitionName,
					   "You have to provide riskWorkflowDefinitionName");
		Assert.notNull(this.variationOrderWorkflowDefinitionName,
					   "You have to provide variationOrderWorkflowDefinitionName");
		Assert.notNull(this.interfaceActionWorkflowDefinitionName,
					   "You have to provide interfaceActionWorkflowDefinitionName");
		Assert.notNull(this.hseActionWorkflowDefinitionName,
					   "You have to provide hseActionWorkflowDefinitionName");
		Assert.notNull(this.riskReducingMeasuresWorkflowDefinitionName,
				"You have to provide riskReducingMeasuresWorkflowDefinitionName");
		// The behaviour filter is required even though it sits among the definition name checks.
		// Keep it wired whenever the bean config changes.
		Assert.notNull(this.behaviourFilter, "You have to provide a behaviourFilter");
		Assert.notNull(this.sjaWorkflowDefinitionName,
				"You have to provide sjaWorkflowDefinitionName");
		Assert.notNull(this.civilReviewWorkflowDefinitionName,
					   "You have to provide civilReviewWorkflowDefinitionName");
		Assert.notNull(this.engReviewWorkflowDefinitionName,
					   "You have to provide engReviewWorkflowDefinitionName");
		Assert.notNull(this.civilMilestoneWorkflowDefinitionName,
					   "You have to provide civilMilestoneWorkflowDefinitionName");
		Assert.notNull(this.civilTechnicalQueryWorkflowDefinitionName,
					   "You have to provide civilTechnicalQueryWorkflowDefinitionName");
		Assert.notNull(this.companyDocumentReviewWorkflowDefinitionName,
					   "You have to provide companyDocumentReviewWorkflowDefinitionName");
		Assert.notNull(this.feedbackWorkflowDefinitionName,
					   "You have to provide feedbackWorkflowDefinitionName");
		Assert.notNull(this.interfaceAccommodationWorkflowDefinitionName,
					   "You have to provide interfaceAccommodationWorkflowDefinitionName");
		Assert.notNull(this.civilCorrespondenceWorkflowDefinitionName,
					   "You have to provide civilCorrespondenceWorkflowDefinitionName");
		Assert.notNull(this.civilActionWorkflowDefinitionName,
				"You have to provide civilActionWorkflowDefinitionName");
		Assert.notNull(this.civilVariationOrderWorkflowDefinitionName,
				"You have to provide civilVariationOrderWorkflowDefinitionName");
		Assert.notNull(this.civilMeasuredQuantityWorkflowDefinitionName,
				"You have to provide civilMeasuredQuantityWorkflowDefinitionName");
		Assert.notNull(this.mccSafeWorkPermitWorkflowDefinitionName,
				"You have to provide mccSafeWorkPermitWorkflowDefinitionName");
		Assert.notNull(this.genericActionWorkflowDefinitionName,
				"You have to provide genericActionWorkflowDefinitionName");
    }

    /**
     * Starts the workflow with the given definition id and property map. The caller's map is
     * changed in place, so it must be mutable and should not be reused where the added flag would
     * matter.
     */
    private WorkflowPath startWorkflow(final String workflowDefinitionId, final Map<QName, Serializable> properties) {
		// Email notifications are forced on for every workflow started through this helper. Any
		// value the caller put under this key is overwritten.
		properties.put(WorkflowModel.PROP_SEND_EMAIL_NOTIFICATIONS, true);
		// The start runs as the system user, so it does not depend on the current user's rights
		// over the package or the assignees. Whatever the workflow records as the acting user at
		// start time reflects this.
		WorkflowPath result = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<WorkflowPath>() {
			@Override
			public WorkflowPath doWork() throws Exception {
				// The map is captured by the anonymous class and read inside the run-as block, so
				// it must be fully filled in before this call.
				return workflowService.startWorkflow(workflowDefinitionId, properties);
			}
		});
        return result;
    }

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

	public void setReviewWorkflowDefinitionName(String reviewWorkflowDefinitionName) {
		this.reviewWorkflowDefinitionName = reviewWorkflowDefinitionName;
	}

	public void setEngReviewWorkflowDefinitionName(String engReviewWorkflowDefinitionName) {
		this.engReviewWorkflowDefinitionName = engReviewWorkflowDefinitionName;
	}

	public void setCivilReviewWorkflowDefinitionName(String civilReviewWorkflowDefinitionName) {
		this.civilReviewWorkflowDefinitionName = civilReviewWorkflowDefinitionName;
	}

	public void setCompanyDocumentReviewWorkflowDefinitionName(String companyDocumentReviewWorkflowDefinitionName) {
		this.companyDocumentReviewWorkflowDefinitionName = companyDocumentReviewWorkflowDefinitionName;
	}

	public void setActionWorkflowDefinitionName(String actionWorkflowDefinitionName) {
		this.actionWorkflowDefinitionName = actionWorkflowDefinitionName;
	}

	public void setVariationOrderWorkflowDefinitionName(String variationOrderWorkflowDefinitionName) {
		this.variationOrderWorkflowDefinitionName = variationOrderWorkflowDefinitionName;
	}

	public void setCivilVariationOrderWorkflowDefinitionName(String civilVariationOrderWorkflowDefinitionName) {
		this.civilVariationOrderWorkflowDefinitionName = civilVariationOrderWorkflowDefinitionName;
	}


	public void setAuthorityService(AuthorityService authorityService) {
		this.authorityService = authorityService;
	}

	/**
	 * Optional wiring: ownableService is not checked in afterPropertiesSet.
	 */
	public void setOwnableService(OwnableService ownableService) {
       this.ownableService = ownableService;
    }

	public void setMilestoneWorkflowDefinitionName(String milestoneWorkflowDefinitionName) {
		this.milestoneWorkflowDefinitionName = milestoneWorkflowDefinitionName;
	}

    /**
     * Stored for use by this class. It is not among the services checked at startup.
     */
    public void setServiceRegistry(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }
	public void setSjaWorkflowDefinitionName(String sjaWorkflowDefinitionName) {
		this.sjaWorkflowDefinitionName = sjaWorkflowDefinitionName;
	}

	public void setNcrWorkflowDefinitionName(String ncrWorkflowDefinitionName) {
		this.ncrWorkflowDefinitionName = ncrWorkflowDefinitionName;
	}

	public void setCorrespondenceWorkflowDefinitionName(String correspondenceWorkflowDefinitionName) {
		this.correspondenceWorkflowDefinitionName = correspondenceWorkflowDefinitionName;
	}

	public void setCivilCorrespondenceWorkflowDefinitionName(String civilCorrespondenceWorkflowDefinitionName) {
		this.civilCorrespondenceWorkflowDefinitionName = civilCorrespondenceWorkflowDefinitionName;
	}

	public void setCorrespondenceTaskRepliesNodeLocator(CorrespondenceTaskRepliesNodeLocatorService correspondenceTaskRepliesNodeLocator) {
		this.correspondenceTaskRepliesNodeLocator = correspondenceTaskRepliesNodeLocator;
	}

	public void setRiskWorkflowDefinitionName(String riskWorkflowDefinitionName) {
		this.riskWorkflowDefinitionName = riskWorkflowDefinitionName;
	}

	public void setShareWorkflowDefinitionName(String shareWorkflowDefinitionName) {
		this.shareWorkflowDefinitionName = shareWorkflowDefinitionName;
	}
	public void setIrlWorkflowDefinitionName(String irlWorkflowDefinitionName) {
		this.irlWorkflowDefinitionName = irlWorkflowDefinitionName;
	}
	public void setQaListWorkflowDefinitionName(String qaListWorkflowDefinitionName) {
		this.qaListWorkflowDefinitionName = qaListWorkflowDefinitionName;
	}
	public void setPunchlistWorkflowDefinitionName(String punchlistWorkflowDefinitionName) {
		this.punchlistWorkflowDefinitionName = punchlistWorkflowDefinitionName;
	}
	public void setIssuepunchlistWorkflowDefinitionName(String issuepunchlistWorkflowDefinitionName) {
		this.issuepunchlistWorkflowDefinitionName = issuepunchlistWorkflowDefinitionName;
	}
	public void setCivilpunchlistWorkflowDefinitionName(String civilpunchlistWorkflowDefinitionName) {
		this.civilpunchlistWorkflowDefinitionName = civilpunchlistWorkflowDefinitionName;
	}
	public void setRuiWorkflowDefinitionName(String ruiWorkflowDefinitionName) {
		this.ruiWorkflowDefinitionName = ruiWorkflowDefinitionName;
	}
	public void setEpbWorkflowDefinitionName(String epbWorkflowDefinitionName){
		this.epbWorkflowDefinitionName = epbWorkflowDefinitionName;
	}
	public void setMccActionWorkflowDefinitionName(String mccActionWorkflowDefinitionName){
		this.mccActionWorkflowDefinitionName = mccActionWorkflowDefinitionName;
	}
	public void setEpcActionWorkflowDefinitionName(String epcActionWorkflowDefinitionName){
		this.epcActionWorkflowDefinitionName = epcActionWorkflowDefinitionName;
	}
	public void setActionWithProjectWorkflowDefinitionName(String actionWithProjectWorkflowDefinitionName){
		this.actionWithProjectWorkflowDefinitionName = actionWithProjectWorkflowDefinitionName;
	}
	public void setSiteQueryWorkflowDefinitionName(String siteQueryWorkflowDefinitionName){
		this.siteQueryWorkflowDefinitionName = siteQueryWorkflowDefinitionName;
	}
	public void setSiteQueryNgWorkflowDefinitionName(String siteQueryNgWorkflowDefinitionName){
		this.siteQueryNgWorkflowDefinitionName = siteQueryNgWorkflowDefinitionName;
	}
	public void setMccPackagesWorkflowDefinitionName(String mccPackagesWorkflowDefinitionName){
		this.mccPackagesWorkflowDefinitionName = mccPackagesWorkflowDefinitionName;
	}
	public void setMccCommissioningPackagesWorkflowDefinitionName(String mccCommissioningPackagesWorkflowDefinitionName){
		this.mccCommissioningPackagesWorkflowDefinitionName = mccCommissioningPackagesWorkflowDefinitionName;
	}
	public void setIasWorkflowDefinitionName(String iasWorkflowDefinitionName){
		this.iasWorkflowDefinitionName = iasWorkflowDefinitionName;
	}

	public void setInterfaceActionWorkflowDefinitionName(
			String interfaceActionWorkflowDefinitionName) {
		this.interfaceActionWorkflowDefinitionName = interfaceActionWorkflowDefinitionName;
	}

	public void setInterfaceAccommodationWorkflowDefinitionName(
			String interfaceAccommodationWorkflowDefinitionName) {
		this.interfaceAccommodationWorkflowDefinitionName = interfaceAccommodationWorkflowDefinitionName;
	}

	public void setHseActionWorkflowDefinitionName(String hseActionWorkflowDefinitionName) {
		this.hseActionWorkflowDefinitionName = hseActionWorkflowDefinitionName;
	}

    public void setContractReviewWorkflowDefinitionName(String contractReviewWorkflowDefinitionName) {
        this.contractReviewWorkflowDefinitionName = contractReviewWorkflowDefinitionName;
    }
    public void setCivilContractReviewWorkflowDefinitionName(String civilContractReviewWorkflowDefinitionName) {
        this.civilContractReviewWorkflowDefinitionName = civilContractReviewWorkflowDefinitionName;
    }
	public void setCivilMeasuredQuantityWorkflowDefinitionName(String civilMeasuredQuantityWorkflowDefinitionName) {
        this.civilMeasuredQuantityWorkflowDefinitionName = civilMeasuredQuantityWorkflowDefinitionName;
    }
    public void setRiskReducingMeasuresWorkflowDefinitionName(String riskReducingMeasuresWorkflowDefinitionName) {
        this.riskReducingMeasuresWorkflowDefinitionName = riskReducingMeasuresWorkflowDefinitionName;
    }
    public void setCivilMilestoneWorkflowDefinitionName(String civilMilestoneWorkflowDefinitionName) {
        this.civilMilestoneWorkflowDefinitionName = civilMilestoneWorkflowDefinitionName;
    }
    public void setCivilTechnicalQueryWorkflowDefinitionName(String civilTechnicalQueryWorkflowDefinitionName) {
        this.civilTechnicalQueryWorkflowDefinitionName = civilTechnicalQueryWorkflowDefinitionName;
    }

    public void setFeedbackWorkflowDefinitionName(String feedbackWorkflowDefinitionName) {
        this.feedbackWorkflowDefinitionName = feedbackWorkflowDefinitionName;
    }
	public void setMccSafeWorkPermitWorkflowDefinitionName(String mccSafeWorkPermitWorkflowDefinitionName) {
		this.mccSafeWorkPermitWorkflowDefinitionName = mccSafeWorkPermitWorkflowDefinitionName;
	}
	/**
	 * Set only through bean config and exposed through the getter below.
	 */
	public void setOverriddenNominatedInvitationWorkflowDefinitionName(String overriddenNominatedInvitationWorkflowDefinitionName) {
		this.overriddenNominatedInvitationWorkflowDefinitionName = overriddenNominatedInvitationWorkflowDefinitionName;
	}

	public void setGenericActionWorkflowDefinitionName(String genericActionWorkflowDefinitionName) {
		this.genericActionWorkflowDefinitionName = genericActionWorkflowDefinitionName;
	}

	/**
	 * Returns the injected value as is. It is not checked at startup, so callers may get null when
	 * the bean config leaves it unset.
	 */
	@Override
	public String getOverriddenNominatedInvitationWorkflowDefinitionName() {
		return this.overriddenNominatedInvitationWorkflowDefinitionName;
	}

	public void setCivilActionWorkflowDefinitionName(String civilActionWorkflowDefinitionName) {
		this.civilActionWorkflowDefinitionName = civilActionWorkflowDefinitionName;
	}

	/**
	 * Optional wiring: permissionService is not checked in afterPropertiesSet.
	 */
	public void setPermissionService(PermissionService permissionService) {
		this.permissionService = permissionService;
	}

	/**
	 * Optional wiring: runtimeService is not checked in afterPropertiesSet.
	 */
	public void setRuntimeService(RuntimeService runtimeService) {
		this.runtimeService = runtimeService;
	}

	/**
	 * Optional wiring: authenticationService is not checked in afterPropertiesSet.
	 */
	public void setAuthenticationService(AuthenticationService authenticationService) {
		this.authenticationService = authenticationService;
	}

	public void setDictionaryService(DictionaryService dictionaryService) {
		this.dictionaryService = dictionaryService;
	}

	 /**
     * NOTICE: THIS IS FRAGILE! A NEW PRIMARY PARENT NODE WILL INVALIDATE THE RETURNING
     * VALUE OF THIS METHOD.
     *
     * Traverses up a nodes primary path and finds a primary folder with a source associated
     * datalist. This is done by traversing the folder structure up from nodeRef until a
     * node without a primary parent is reached.
     *
     * @param nodeRef the nodeRef to lookup datalist parents from
     * @return the first datalist found going up the folder path from nodeRef, or null if none is found.
     */
    private NodeRef getDatalistFromPrimaryParent(NodeRef nodeRef) {
		// The walk starts at the parent, never at nodeRef itself, so a datalist linked directly to
		// nodeRef through the attachment-folder association is not found.
		NodeRef parent = nodeService.getPrimaryParent(nodeRef).getParentRef();
		// The store root's primary parent association has no parent node, so a null parent ref
		// ends the walk here. This guard also stops the recursion when no folder on the path has
		// the association.
		if (parent == null) return null;
		// The associations are read as source associations of the folder, so each AssociationRef
		// points from a datalist item to its attachment folder. The datalist is therefore the
		// source end, not the target end.
		List<AssociationRef> assRefs = nodeService.getSourceAssocs(parent, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
		// An empty list means this folder is not an attachment folder, and the walk moves on to
		// the next ancestor.
		if (!assRefs.isEmpty()) {
			// If several sources point at the same folder, only the first one returned is used.
			// Which one comes first depends on the order NodeService returns them in.
			return assRefs.get(0).getSourceRef();
		}
		// Each level adds one stack frame, so recursion depth equals the depth of nodeRef in the
		// primary path. For example, a node five folders below the root with no matching folder
		// makes five lookups before returning null.
		return getDatalistFromPrimaryParent(parent);
	}
}
