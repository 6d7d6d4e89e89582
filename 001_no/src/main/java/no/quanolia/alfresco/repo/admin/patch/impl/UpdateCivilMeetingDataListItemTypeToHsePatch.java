/*
 * Patch that, in each project-typed site whose preset is "civil-site", finds data lists whose item
 * type is "lysedl:civilMeetingList", switches them to "lysedl:hseMeetingList" and retypes each of
 * their child items to the HSE meeting list type. applyInternal logs the site count through
 * numberOfSites, then calls updateCivilMeetingDataListType with the civil meeting list type, and
 * returns the localized result message, which carries no count.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.Collections;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.extensions.surf.util.I18NUtil;

public class UpdateCivilMeetingDataListItemTypeToHsePatch extends AbstractPatch {
	private static final Log logger = LogFactory
			.getLog(UpdateCivilMeetingDataListItemTypeToHsePatch.class);
	private static final String PATCH_ID = "patch.updateCivilMeetingDataListItemTypeToHsePatch";
	private static final String MSG_SUCCESS = "patch.updateCivilMeetingDataListItemTypeToHsePatch.result";

	private SiteService siteService;

	private BehaviourFilter behaviourFilter;

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
		this.behaviourFilter = behaviourFilter;
	}

	/**
	 * Only logs how many project-typed sites sit under the site root; it changes nothing.
	 */
	public void numberOfSites() {
		NodeRef sitesRoot = this.siteService.getSiteRoot();
		List<ChildAssociationRef> sites = this.nodeService.getChildAssocs(
				sitesRoot, Collections
						.singleton(LyseProjectModel.TYPE_PROJECT));
		logger.info("Number of total sites found: " + sites.size());
	}

	/**
	 * A data list is converted only when its item type string, resolved to a QName through the
	 * namespace service, matches siteType and also equals the exact prefixed string
	 * "lysedl:civilMeetingList".
	 */
	public void updateCivilMeetingDataListType(QName siteType,
			String descriptionRef) {
		NodeRef sitesRoot = this.siteService.getSiteRoot();
		List<ChildAssociationRef> sites = this.nodeService.getChildAssocs(
				sitesRoot, Collections
						.singleton(LyseProjectModel.TYPE_PROJECT));

		for (ChildAssociationRef siteRef : sites) {
			// The site preset is read by its full model namespace and local name rather than
			// through a model constant.
			String sitePreset = (String) this.nodeService.getProperty(
					siteRef.getChildRef(), QName.createQName(
							"http://www.alfresco.org/model/site/1.0",
							"sitePreset"));

			if (sitePreset.equals("civil-site")) {
				String shortName = (String) this.nodeService.getProperty(
						siteRef.getChildRef(), ContentModel.PROP_NAME);

				// Retrieve datalists
				NodeRef dataListsContainer = this.siteService.getContainer(
						shortName, "dataLists");

				// Sites without a data lists container are left as they are.
				if (dataListsContainer != null) {
					List<ChildAssociationRef> dataLists = this.nodeService
							.getChildAssocs(dataListsContainer);

					for (ChildAssociationRef dataList : dataLists) {
						NodeRef dataListRef = dataList.getChildRef();
						String dataListType = (String) this.nodeService
								.getProperty(dataListRef,
										DataListModel.PROP_DATALIST_ITEM_TYPE);

						// Update meeting minutes type
						if ((StringUtils.isNotBlank(dataListType))
								&& (siteType.isMatch(QName.createQName(
										dataListType,
										this.namespaceService)))
								&& dataListType
										.equals("lysedl:civilMeetingList")) {
							// The finally block turns behaviours back on for the list even if the
							// property write throws.
							try {
								this.behaviourFilter
										.disableBehaviour(dataListRef);
								// Update datalist lysedl:civilMeetingList ->
								// lysedl:hseMeetingList
								this.nodeService.setProperty(dataListRef,
										DataListModel.PROP_DATALIST_ITEM_TYPE,
										"lysedl:hseMeetingList");
							} finally {
								this.behaviourFilter.enableBehaviour(dataListRef);
							}

							// The log reads the property back, so it shows the new item type as
							// stored on the list.
							logger.info(String
									.format("Updating datalist type %s",
											this.nodeService.getProperty(
													dataListRef,
													DataListModel.PROP_DATALIST_ITEM_TYPE)));

							// Update child nodes
							for (ChildAssociationRef childNode : this.nodeService
									.getChildAssocs(dataListRef)) {
								NodeRef datalistChildRef = childNode
										.getChildRef();
								// Every child of a converted list gets the HSE meeting list type,
								// whatever type it had before.
								this.nodeService.setType(datalistChildRef,
										LyseDatalistModel.TYPE_HSE_MEETING_LIST);
							}
						}
					}
				}
			}
		}
	}

	protected String applyInternal() throws Exception {
		// The result message text is reused in the start and end log lines.
		logger.info("Starting execution of patch: "
				+ I18NUtil.getMessage(MSG_SUCCESS, new Object[0]));
		numberOfSites();
		updateCivilMeetingDataListType(LyseDatalistModel.TYPE_CIVIL_MEETING_LIST,
				"civil.datalist.meeting-minutes.description");
		logger.info("Finished execution of patch: "
				+ I18NUtil.getMessage(MSG_SUCCESS, new Object[0]));
		return I18NUtil.getMessage(MSG_SUCCESS, new Object[0]);
	}
}
