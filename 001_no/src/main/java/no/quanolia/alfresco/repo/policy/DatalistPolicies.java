/*
 * Routes each newly created data list item to the one handler written for its exact node type. The
 * node's type is read once from the NodeService and compared against the model's type constants in
 * a fixed order, and the first matching branch gets the unchanged ChildAssociationRef. A type with
 * no matching branch is logged at info level and nothing else happens. The handlers and the
 * NodeService are injected through setters and are then only read. Calls arrive through
 * DelegatedPolicies.onCreateNodeForDatalistTypes, which has already switched to the system user
 * and filtered on its configured type list.
 */
package no.quanolia.alfresco.repo.policy;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;

/**
 * The OnCreateNodePolicy signature lets this object stand in as an ordinary create-node handler,
 * but nothing in this class binds it to the policy component; it runs only when another component
 * calls onCreateNode directly.
 */
public class DatalistPolicies implements NodeServicePolicies.OnCreateNodePolicy {

	private static final Logger LOGGER = Logger.getLogger(DatalistPolicies.class);

	/**
	 * Handler for the generic document list type, reached only from the first branch of
	 * onCreateNode; each handler field below follows the same pattern for its own type constant.
	 */
	private GenericDocumentPolicy genericDocumentPolicy;

	private MccActionListPolicies mccActionListPolicies;

	private IasPolicies iasPolicies;

	private MCCCommissioningPackagesPolicy mccCommissioningPackagesPolicy;

	private RuiPolicies ruiPolicies;

	private CdlPolicies cdlPolicies;

	private RiskReducingMeasuresPolicies riskReducingMeasuresPolicies;

	private ContractPolicies contractPolicies;

	private CivilCdlPolicies civilCdlPolicies;

	private EpbPolicies epbPolicies;

	private QAListPolicies qaListPolicies;

	private HseSjaPolicies hseSjaPolicies;

	private IssuePunchListPolicies issuePunchListPolicies;

	private ActionWithProjectPolicies actionWithProjectPolicies;

	private CivilPunchListPolicies civilPunchListPolicies;

	private CivilActionListPolicies civilActionListPolicies;

	private CivilQcPolicy civilQcPolicy;

	private CompanysDocumentPolicies companysDocumentPolicies;

	private CivilContractPolicies civilContractPolicies;

	private IAccommodationPolicies iAccommodationPolicies;
	
	private MCCPackagesPolicy mccPackagesPolicy;
	
	private IrlPolicies irlPolicies;

	private NecPolicy necPolicy;

	private HseActionListPolicies hseActionListPolicies;

	private CivilMeasuredQuantityPolicy civilMeasuredQuantityPolicy;

	private PunchListPolicies punchListPolicies;

	private SiteQueryPolicies siteQueryPolicies;

	/**
	 * Used only to look up the created child's type; a missing NodeService would make every call
	 * fail before any dispatch.
	 */
	private NodeService nodeService;

	/**
	 * Runs in whatever authentication context the caller provides, so handlers that need system
	 * rights depend on the caller having switched user first.
	 */
	@Override
	public void onCreateNode(ChildAssociationRef childAssocRef) {

        // The trace check skips building the message string when tracing is off; the same guard
        // closes the method at the end.
        if( LOGGER.isTraceEnabled() ) LOGGER.trace( this.getClass().getName()+ ": onCreateNode start" );

		// Reads the exact QName of the child node, not its parent list, so a subtype of a listed
		// type matches no branch, because equals compares whole QNames.
		final QName type = nodeService.getType(childAssocRef.getChildRef());

		// Each constant is the receiver of equals, so a null type simply matches nothing and falls
		// through to the info log. At most one handler runs per call, and if two constants were
		// ever equal only the earlier branch would fire.
		if (LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.equals(type)) {
			genericDocumentPolicy.onCreateNode(childAssocRef);
		} else if (LyseDatalistModel.TYPE_MCC_ACTION_LIST.equals(type)) {
			mccActionListPolicies.onCreateNode(childAssocRef);
		} else if (LyseDatalistModel.TYPE_IAS_LIST.equals(type)) {
			iasPolicies.onCreateNode(childAssocRef);
		} else if (LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES.equals(type)) {
			mccCommissioningPackagesPolicy.onCreateNode(childAssocRef);
		} else if (LyseDatalistModel.TYPE_RUI_LIST.equals(type)) {
			ruiPolicies.onCreateNode(childAssocRef);
		} else if (LyseDatalistModel.TYPE_CDL_LIST.equals(type)) {
			cdlPolicies.onCreateNode(childAssocRef);
		} else if (LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES.equals(type)) {
			riskReducingMeasuresPolicies.onCreateNode(childAssocRef);
		} else if (LyseDatalistModel.TYPE_CONTRACT_LIST.equals(type)) {
			contractPolicies.onCreateNode(childAssocRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT.equals(type)) {
			// The field name and the type constant are worded differently here; the pairing in
			// this branch is what decides which handler gets contractors' document items.
			civilCdlPolicies.onCreateNode(childAssocRef);
		} else if (LyseDatalistModel.TYPE_EPB_LIST.equals(type)) {
			epbPolicies.onCreateNode(childAssocRef);
		} else if (LyseDatalistModel.TYPE_QA_LIST.equals(type)) {
			qaListPolicies.onCreateNode(childAssocRef);
		} else if (LyseDatalistModel.TYPE_HSE_SJA_LIST.equals(type)) {
			hseSjaPolicies.onCreateNode(childAssocRef);
		} else if (LyseDatalistModel.TYPE_ISSUE_PUNCH_LIST.equals(type)) {
			issuePunchListPolicies.onCreateNode(childAssocRef);
		} else if (LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST.equals(type)) {
			actionWithProjectPolicies.onCreateNode(childAssocRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST.equals(type)) {
			civilPunchListPolicies.onCreateNode(childAssocRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_ACTION.equals(type)) {
			civilActionListPolicies.onCreateNode(childAssocRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL.equals(type)) {
			civilQcPolicy.onCreateNode(childAssocRef);
		} else if (LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST.equals(type)) {
			companysDocumentPolicies.onCreateNode(childAssocRef);
		} else if (LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST.equals(type)) {
			civilContractPolicies.onCreateNode(childAssocRef);
		} 
		else if(LyseDatalistModel.TYPE_INTERFACE_ACCOMMODATION_LIST.equals(type)) {
			iAccommodationPolicies.onCreateNode(childAssocRef);
		}
		else if(LyseDatalistModel.TYPE_MCC_PACKAGES.equals(type)) {
			mccPackagesPolicy.onCreateNode(childAssocRef);
		}
		else if(LyseDatalistModel.TYPE_IRL_LIST.equals(type)) {
			irlPolicies.onCreateNode(childAssocRef);
		}
		else if(LyseDatalistModel.TYPE_NEC_LIST.equals(type)) {
			necPolicy.onCreateNode(childAssocRef);
		}
		else if(LyseDatalistModel.TYPE_HSE_ACTION_LIST.equals(type)) {
			hseActionListPolicies.onCreateNode(childAssocRef);
		}
		else if(LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY.equals(type)) {
			civilMeasuredQuantityPolicy.onCreateNode(childAssocRef);
		}
		else if(LyseDatalistModel.TYPE_PUNCH_LIST.equals(type)) {
			punchListPolicies.onCreateNode(childAssocRef);
		}
		else if (LyseDatalistModel.TYPE_SITE_QUERY_LIST.equals(type)) {
			// This is the last handled type; a new data list type needs its own branch, field and
			// setter added here.
			siteQueryPolicies.onCreateNode(childAssocRef);
		}

		else {
			// No exception is thrown for an unhandled type, so creation still succeeds and only
			// this info line records that no type-specific work was done.
			LOGGER.info( this.getClass().getName()+ "Datalist type: " + type + "does not have an onCreateNode policy implemented");
		}

        if( LOGGER.isTraceEnabled() ) LOGGER.trace( this.getClass().getName()+ ": onCreateNode end" );
	}

	@Required
	public void setGenericDocumentPolicy(GenericDocumentPolicy genericDocumentPolicy) {
		this.genericDocumentPolicy = genericDocumentPolicy;
	}

	@Required
	public void setMccActionListPolicies(MccActionListPolicies mccActionListPolicies) {
		this.mccActionListPolicies = mccActionListPolicies;
	}

	@Required
	public void setIasPolicies(IasPolicies iasPolicies) {
		this.iasPolicies = iasPolicies;
	}

	@Required
	public void setMccCommissioningPackagesPolicy(MCCCommissioningPackagesPolicy mccCommissioningPackagesPolicy) {
		this.mccCommissioningPackagesPolicy = mccCommissioningPackagesPolicy;
	}

	@Required
	public void setRuiPolicies(RuiPolicies ruiPolicies) {
		this.ruiPolicies = ruiPolicies;
	}

	@Required
	public void setCdlPolicies(CdlPolicies cdlPolicies) {
		this.cdlPolicies = cdlPolicies;
	}

	@Required
	public void setRiskReducingMeasuresPolicies(RiskReducingMeasuresPolicies riskReducingMeasuresPolicies) {
		this.riskReducingMeasuresPolicies = riskReducingMeasuresPolicies;
	}

	@Required
	public void setContractPolicies(ContractPolicies contractPolicies) {
		this.contractPolicies = contractPolicies;
	}

	@Required
	public void setCivilCdlPolicies(CivilCdlPolicies civilCdlPolicies) {
		this.civilCdlPolicies = civilCdlPolicies;
	}

	@Required
	public void setEpbPolicies(EpbPolicies epbPolicies) {
		this.epbPolicies = epbPolicies;
	}

	@Required
	public void setQaListPolicies(QAListPolicies qaListPolicies) {
		this.qaListPolicies = qaListPolicies;
	}

	@Required
	public void setHseSjaPolicies(HseSjaPolicies hseSjaPolicies) {
		this.hseSjaPolicies = hseSjaPolicies;
	}

	@Required
	public void setIssuePunchListPolicies(IssuePunchListPolicies issuePunchListPolicies) {
		this.issuePunchListPolicies = issuePunchListPolicies;
	}

	@Required
	public void setActionWithProjectPolicies(ActionWithProjectPolicies actionWithProjectPolicies) {
		this.actionWithProjectPolicies = actionWithProjectPolicies;
	}

	@Required
	public void setCivilPunchListPolicies(CivilPunchListPolicies civilPunchListPolicies) {
		this.civilPunchListPolicies = civilPunchListPolicies;
	}

	@Required
	public void setCivilActionListPolicies(CivilActionListPolicies civilActionListPolicies) {
		this.civilActionListPolicies = civilActionListPolicies;
	}

	@Required
	public void setCivilQcPolicy(CivilQcPolicy civilQcPolicy) {
		this.civilQcPolicy = civilQcPolicy;
	}

	@Required
	public void setCompanysDocumentPolicies(CompanysDocumentPolicies companysDocumentPolicies) {
		this.companysDocumentPolicies = companysDocumentPolicies;
	}

	@Required
	public void setCivilContractPolicies(CivilContractPolicies civilContractPolicies) {
		this.civilContractPolicies = civilContractPolicies;
	}
	/**
	 * With a lowercase i after "set", the JavaBeans property name comes out as
	 * iAccommodationPolicies, and that is the name a bean definition must use to inject this
	 * handler.
	 */
	@Required
	public void setiAccommodationPolicies(IAccommodationPolicies iAccommodationPolicies) {
		this.iAccommodationPolicies = iAccommodationPolicies;
	}

	@Required
	public void setMccPackagesPolicy(MCCPackagesPolicy mccPackagesPolicy) {
		this.mccPackagesPolicy = mccPackagesPolicy;
	}

	@Required
	public void setIrlPolicies(IrlPolicies irlPolicies) {
		this.irlPolicies = irlPolicies;
	}


	@Required
	public void setNecPolicy(NecPolicy necPolicy) {
		this.necPolicy = necPolicy;
	}


	@Required
	public void setHseActionListPolicies(HseActionListPolicies hseActionListPolicies) {
		this.hseActionListPolicies = hseActionListPolicies;
	}
	@Required
	public void setCivilMeasuredQuantityPolicy(CivilMeasuredQuantityPolicy civilMeasuredQuantityPolicy) {
		this.civilMeasuredQuantityPolicy = civilMeasuredQuantityPolicy;
	}

	@Required
	public void setPunchListPolicies(PunchListPolicies punchListPolicies) {
		this.punchListPolicies = punchListPolicies;
	}

	@Required
	public void setSiteQueryPolicies(SiteQueryPolicies siteQueryPolicies) {
		this.siteQueryPolicies = siteQueryPolicies;
	}

	/**
	 * Required like the handlers, because onCreateNode calls getType before any branch is chosen.
	 */
	@Required
	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	}
