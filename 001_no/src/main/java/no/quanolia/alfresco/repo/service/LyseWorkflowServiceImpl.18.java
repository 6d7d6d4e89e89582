package no.quanolia.alfresco.repo.service;

import de.torletix.alfresco.repo.datalist.DatalistIDService;
import java.util.List;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.surf.util.I18NUtil;

public class LyseWorkflowServiceImpl implements InitializingBean, LyseWorkflowService {
	private static final Logger LOGGER = Logger.getLogger(LyseWorkflowServiceImpl.class);
	private SiteService siteService;
	private NodeService nodeService;
	protected DictionaryService dictionaryService;
	private ServiceRegistry serviceRegistry;

	/*
	 * (non-Javadoc)
	 * @see
	 * no.quanolia.alfresco.repo.service.LyseWorkflowService#getWorkflowDescription
	 * (org.alfresco.service.cmr.repository.NodeRef)
	 */
	@Override
	public String getWorkflowDescription(NodeRef nodeRef) {

		// We assume that datalist item node ref is delivered
		// Get site name as prefix
		final NodeRef finalNodeRef = nodeRef;
		// The site is looked up as the system user, so the prefix can be built even when the
		// calling user cannot read the site node itself.
		SiteInfo site = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<SiteInfo>() {
			@Override
			public SiteInfo doWork() throws Exception {
				SiteInfo site = siteService.getSite(finalNodeRef);
				return site;
			}
		});

		// Get short version of site name
		int positionOfSecondSpace = StringUtils.ordinalIndexOf(site.getTitle(), " ", 2);
		String firstTwoWordsInSiteTitle = "";
		// The prefix keeps the site title up to and including its second space. For "Lyse Project
		// Alpha" the second space is at index 12, so the prefix is "Lyse Project " with the
		// trailing space kept. A title with fewer than two spaces is used whole.
		if (positionOfSecondSpace == -1) {
			// No second space in name
			firstTwoWordsInSiteTitle = site.getTitle();
		} else {
			// Extract the first two words in site title
			firstTwoWordsInSiteTitle = StringUtils.substring(site.getTitle(), 0, positionOfSecondSpace + 1);
		}

		// This is the generic item description. Most branches below wrap it with the site prefix
		// through a message key, and a few replace it with other properties.
		String description = getDatalistItemDescription(nodeRef);
		QName datalistType = nodeService.getType(nodeRef);

		// Types are matched with equals, so a subtype of a listed type does not match its parent's
		// branch. It falls through to the dictionary check near the end. Put new specific types
		// before that check.
		if (LyseDatalistModel.TYPE_CDL_LIST.equals(datalistType)) {
			// The same document-list type gets a different message key depending on the site
			// preset.
			if ("epc-engineering-site".equals(site.getSitePreset())) {
				description = I18NUtil.getMessage("workflow.engineeringDocumentsReview.description", firstTwoWordsInSiteTitle, description);
			} else {
				description = I18NUtil.getMessage("workflow.contractorDocumentsReview.description", firstTwoWordsInSiteTitle, description);
			}
		} else if (LyseDatalistModel.TYPE_CONTRACT_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.contractorReview.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_ISSUE_LIST.equals(datalistType)) {
			// Issue items and interface actions deliberately share one message key.
			description = I18NUtil.getMessage("workflow.action.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_INTERFACE_ACTION.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.action.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_EPC_GRUNN_EIER_MATRISE_LIST.equals(datalistType)) {
			// This branch ignores both the site prefix and the generic description. The text is
			// built only from the item ID and title.
			description = I18NUtil.getMessage("datalist.gem.description", nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
					nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE));
		} else if (LyseDatalistModel.TYPE_HSE_ACTION_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.hseAction.description", firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_SITE_QUERY_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.siteQuery.description", firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_MCC_ACTION_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.mccAction.description", firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.actionWithProject.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_MCC_VARIOUS_DOCUMENTS_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.mcc.various.documents.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_VARIATION_ORDER_REQUEST_ITEM.equals(datalistType)) {
			// The VO key is used only when the type equals the variation order value exactly. Any
			// other value, including a missing property, selects the VOR key.
			String vorType = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_VOR_TYPE);
			description = I18NUtil.getMessage(
					LyseDatalistModel.VariationOrderType.VARIATION_ORDER.getValue().equals(vorType) ? "workflow.vo.description" : "workflow.vor.description",
					firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_MILESTONE_ITEM.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.milestone.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_NCR_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.ncr.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_CORRESPONDENCE_ITEM.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.correspondence.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_RISK_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.risk.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_IRL_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.irl.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_EPB_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.epb.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_IAS_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.ias.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_PUNCH_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.punchlist.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_ISSUE_PUNCH_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.issuepunchlist.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.civilpunchlist.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.riskReducingMeasures.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_RUI_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.rui.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_MCC_PACKAGES.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.mcc.packages.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.mcc.commissioning.packages.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_CONTACT.equals(datalistType)) {
			description = I18NUtil.getMessage("share-workflow.contact.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL.equals(datalistType)) {
			description = I18NUtil.getMessage("share-workflow.civil.qc.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_CONTRACT.equals(datalistType)) {
			description = I18NUtil.getMessage("share-workflow.contract.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_DOCUMENT.equals(datalistType)) {
			description = I18NUtil.getMessage("share-workflow.document.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.equals(datalistType)) {
			// This takes the first parent association, not necessarily the primary parent. The
			// parent's title names the list in the message.
			NodeRef parent = nodeService.getParentAssocs(nodeRef).get(0).getParentRef();
			description = I18NUtil.getMessage("share-workflow.generic.document.description", firstTwoWordsInSiteTitle,
					nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID), nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE),
					nodeService.getProperty(parent, ContentModel.PROP_TITLE));
		} else if (LyseDatalistModel.TYPE_GENERIC_ACTION_LIST.equals(datalistType)) {
			NodeRef parent = nodeService.getParentAssocs(nodeRef).get(0).getParentRef();
			// This key takes a third argument, the title of the item's first parent.
			description = I18NUtil.getMessage("share-workflow.generic.action.description", firstTwoWordsInSiteTitle, description,
					nodeService.getProperty(parent, ContentModel.PROP_TITLE));
		} else if (LyseDatalistModel.TYPE_MEETING_MINUTES.equals(datalistType)) {
			description = I18NUtil.getMessage("share-workflow.meeting.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_MONTHLY_REPORT.equals(datalistType)) {
			description = I18NUtil.getMessage("share-workflow.monthly-report.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_USER_FEEDBACK.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.feedback.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_HSE_SJA_LIST.equals(datalistType)) {
			// The heading property replaces the generic description here.
			description = I18NUtil.getMessage("workflow.hse.sja.description", firstTwoWordsInSiteTitle,
					nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID), nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_HEADING));
		} else if (LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.civilContractorsDocumentsReview.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_CIVIL_TECHNICAL_QUERIES.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.civil-technical-query.description", firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_SITE_QUERY_NG_LIST.equals(datalistType)) {
			// This shares its message key with the older site query list type.
			description = I18NUtil.getMessage("workflow.siteQuery.description", firstTwoWordsInSiteTitle, description);
		} else if (LyseDatalistModel.TYPE_CIVIL_MILESTONE.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.civil-milestone.description", firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.companyReview.description", firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.civilContractorReview.description", firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_INTERFACE_ACCOMMODATION_LIST.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.accommodation.description", firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_CIVIL_CORRESPONDENCE_ITEM.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.civil.correspondence.description", firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_CIVIL_VARIATION_ORDER_REQUEST_ITEM.equals(datalistType)) {
			// The civil variant mirrors the VO/VOR choice above, using its own property and enum.
			// A missing value again selects the VOR key.
			String vorType = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_CIVIL_VOR_TYPE);
			description = I18NUtil.getMessage(
					LyseDatalistModel.CivilVariationOrderType.VARIATION_ORDER.getValue().equals(vorType) ? "workflow.civil.vo.description" : "workflow.civil.vor.description",
					firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_MCC_SIGNAL.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.mcc-signal.description", firstTwoWordsInSiteTitle, description);
		} else if(LyseDatalistModel.TYPE_MCC_CABLES.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.mcc-cables.description", firstTwoWordsInSiteTitle, description);
         } else if (LyseDatalistModel.TYPE_CIVIL_REPORTING.equals(datalistType)) {
            description = I18NUtil.getMessage("share-workflow.unknown.description", firstTwoWordsInSiteTitle, description);
         } else if (LyseDatalistModel.TYPE_MCC_SAFE_WORK_PERMIT.equals(datalistType)) {
            description = I18NUtil.getMessage("workflow.mcc.safe.work.permit.description", firstTwoWordsInSiteTitle, description);
         } else if(LyseDatalistModel.TYPE_CIVIL_ACTION.equals(datalistType)) {
            description = I18NUtil.getMessage("workflow.civilAction.description", firstTwoWordsInSiteTitle, description);            
		} else if(LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY.equals(datalistType)) {
			description = I18NUtil.getMessage("workflow.civil.mq.description", firstTwoWordsInSiteTitle, description);
		} else if (dictionaryService.isSubClass(datalistType, DataListModel.TYPE_DATALIST_ITEM)) {
			// Use default description if custom data list has been referenced
			NodeRef parentRef = nodeService.getPrimaryParent(nodeRef).getParentRef();
			// This applies to any data list item type not matched above. The list title comes from
			// the primary parent, which is the containing data list.
			String title = (String) nodeService.getProperty(parentRef, ContentModel.PROP_TITLE);
			description = I18NUtil.getMessage("workflow.default.description", firstTwoWordsInSiteTitle, title, description);
		} else {
			// The node is not a data list item, such as an attached document. The list title is
			// taken from the first item that attaches it. With no attaching items, the title stays
			// null and is passed to the message as null.
			String title = null;
			List<AssociationRef> attachmentRefs = nodeService.getSourceAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
			if (!attachmentRefs.isEmpty()) {
				// Only the first attaching item is used, even if several reference the node.
				NodeRef datalistRef = nodeService.getPrimaryParent(attachmentRefs.iterator().next().getSourceRef()).getParentRef();
				title = (String) nodeService.getProperty(datalistRef, ContentModel.PROP_TITLE);
			}
			description = I18NUtil.getMessage("workflow.default.description", firstTwoWordsInSiteTitle, title, description);
		}
		// The guard avoids formatting the prefixed type name when trace logging is off.
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("Workflow description (type %s): %s", datalistType.toPrefixString(serviceRegistry.getNamespaceService()),
					description));
		}
		// abbreviates to at most 130 characters
		return StringUtils.abbreviate(description, 130);
	}

	/**
	 * The commissioning package is ready only when it has at least one linked MC package, is
	 * itself in START status, and every linked package has mechanical completion approved.
	 */
	@Override
	public boolean isMCCCommissioningPackageReady(NodeRef nodeRef) {

		List<AssociationRef> mcPackagesRef = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);

		// without mcc packages the commissioning package is not ready
		if (mcPackagesRef.isEmpty()) {
			// An empty association list counts as not ready, rather than passing the "all packages
			// approved" loop trivially.
			return false;
		}

		// the mcc commissioning package must be in start status
		if (!LyseModel.MCCCommissioningPackagesStatus.START.getValue().equals(nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS))) {
			// The constant is compared against the property, so a missing status counts as not
			// START instead of throwing.
			return false;
		}

		// check if each mcc package is in mechanical complete status
		for (AssociationRef mcPackageRef : mcPackagesRef) {
			NodeRef mcPackage = mcPackageRef.getTargetRef();
			String status = (String) nodeService.getProperty(mcPackage, LyseModel.PROP_MCC_PACKAGES_STATUS);
			// A package with no status, or any status other than mechanical completion approved,
			// makes the whole result false.
			if (!LyseModel.MCCPackagesStatus.MECHANICAL_COMPLETION_APPROVED.getValue().equals(status)) {
				return false;
			}

		}

		return true;
	}

	@Override
	public boolean hasDeletePermission(NodeRef nodeRef) {
		// This overload always passes false as the second argument.
		return hasDeletePermission(nodeRef, false);
	}
}
