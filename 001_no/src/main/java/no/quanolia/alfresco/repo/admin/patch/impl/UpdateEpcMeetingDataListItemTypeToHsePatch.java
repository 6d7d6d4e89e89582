/*
 * Patch that, in each project-typed site whose preset is "contractor-project", finds data lists
 * whose item type is "lysedl:meetingMinutes", switches them to "lysedl:hseMeetingList" and retypes
 * each of their child items to the HSE meeting list type. applyInternal logs the site count, calls
 * updateEpcMeetingDataListType with the meeting minutes type, and returns the localized result
 * message.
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

public class UpdateEpcMeetingDataListItemTypeToHsePatch extends AbstractPatch
{
	private static final Log logger = LogFactory.getLog(UpdateEpcMeetingDataListItemTypeToHsePatch.class);
	private static final String PATCH_ID = "patch.updateEpcMeetingDataListItemTypeToHsePatch";
	private static final String MSG_SUCCESS = "patch.updateEpcMeetingDataListItemTypeToHsePatch.result";

	private SiteService siteService;
	private BehaviourFilter behaviourFilter;

	public void setSiteService(SiteService siteService)
	{
		this.siteService = siteService;
	}

	public void setBehaviourFilter(BehaviourFilter behaviourFilter)
	{
		this.behaviourFilter = behaviourFilter;
	}

	/**
	 * Logging only: reports how many project-typed sites sit under the site root.
	 */
	public void numberOfSites()
	{
		NodeRef sitesRoot = siteService.getSiteRoot();
		List<ChildAssociationRef> sites = nodeService.getChildAssocs(sitesRoot, Collections.singleton(LyseProjectModel.TYPE_PROJECT));
		logger.info("Number of total sites found: " + sites.size());		
	}
	
	/**
	 * Walks every project-typed site under the site root; only those with the contractor preset
	 * and a data lists container are inspected further.
	 */
	public void updateEpcMeetingDataListType(QName siteType)
	{
		NodeRef sitesRoot = siteService.getSiteRoot();
		List<ChildAssociationRef> sites = nodeService.getChildAssocs(sitesRoot, Collections.singleton(LyseProjectModel.TYPE_PROJECT));
		
		for (ChildAssociationRef siteRef : sites)
		{
			// The preset is read by its full site model namespace and local name.
			String sitePreset = (String)nodeService.getProperty(siteRef.getChildRef(), QName.createQName("http://www.alfresco.org/model/site/1.0", "sitePreset"));
			
			if(sitePreset.equals("contractor-project"))
			{
				String shortName = (String)nodeService.getProperty(siteRef.getChildRef(), ContentModel.PROP_NAME);

				// Retrieve datalists
				NodeRef dataListsContainer = siteService.getContainer(shortName, "dataLists");
				if(dataListsContainer != null)
				{	
					List<ChildAssociationRef> dataLists = nodeService.getChildAssocs(dataListsContainer);
					for(ChildAssociationRef dataList : dataLists)
					{
						NodeRef dataListRef = dataList.getChildRef();
						String dataListType = (String)nodeService.getProperty(dataListRef, DataListModel.PROP_DATALIST_ITEM_TYPE);

						//Update meeting minutes type
						if((StringUtils.isNotBlank(dataListType)) && (siteType.isMatch(QName.createQName(dataListType, namespaceService))) && (dataListType.equals("lysedl:meetingMinutes")))
						{
							// Behaviours stay disabled only for the property write, and the
							// finally block turns them back on even if the write throws.
							try {
								behaviourFilter.disableBehaviour(dataListRef);
								//Update datalist lysedl:meetingMinutes -> lysedl:hseMeetingList
								nodeService.setProperty(dataListRef, DataListModel.PROP_DATALIST_ITEM_TYPE, "lysedl:hseMeetingList");
							} finally {
								behaviourFilter.enableBehaviour(dataListRef);
							}

							// Reads the property back, so the log shows the item type now stored
							// on the list.
							logger.info(String.format("Updating datalist type %s", nodeService.getProperty(dataListRef, DataListModel.PROP_DATALIST_ITEM_TYPE)));
							
							// Update child nodes
							for(ChildAssociationRef childNode : nodeService.getChildAssocs(dataListRef))
							{
								NodeRef datalistChildRef = childNode.getChildRef();
								// Each child item gets the HSE meeting list type regardless of its
								// current type.
								nodeService.setType(datalistChildRef, LyseDatalistModel.TYPE_HSE_MEETING_LIST);
							}
						}
					}
				}
			}	
		}
	}
	
	@Override
	protected String applyInternal() throws Exception {
		// The result message text is reused in the start and end log lines.
		logger.info("Starting execution of patch: " + I18NUtil.getMessage(MSG_SUCCESS));
		
		numberOfSites();
		
		updateEpcMeetingDataListType(LyseDatalistModel.TYPE_MEETING_MINUTES);
		
		logger.info("Finished execution of patch: " + I18NUtil.getMessage(MSG_SUCCESS));
		
		return I18NUtil.getMessage(MSG_SUCCESS);
	}
	
}
