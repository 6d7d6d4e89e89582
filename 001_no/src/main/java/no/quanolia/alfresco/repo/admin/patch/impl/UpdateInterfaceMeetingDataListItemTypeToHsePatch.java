/*
 * Converts meeting minutes data lists on interface project sites to the HSE meeting list type.
 * applyInternal logs how many project sites exist, then calls updateInterfaceMeetingDataListType
 * with the meeting minutes type. That method walks the project-typed children of the site root,
 * keeps only sites whose preset is interface-site, and scans the lists in each site's dataLists
 * container. A matching list has its item type property rewritten while behaviours are off for
 * that node, and then each item in the list is retyped. After one run the stored list type no
 * longer matches, so a second run leaves those lists alone.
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

/**
 * Patch to change existing interface meetingMinutes data lists and their items to the HSE meeting list type
 */
public class UpdateInterfaceMeetingDataListItemTypeToHsePatch extends AbstractPatch
{
    private static final Log logger = LogFactory.getLog(UpdateInterfaceMeetingDataListItemTypeToHsePatch.class);
    
    private static final String PATCH_ID = "patch.updateInterfaceMeetingDataListItemTypeToHsePatch";
    /**
     * One message key serves the start log line, the finish log line and the value returned as the
     * patch result.
     */
    private static final String MSG_SUCCESS = PATCH_ID + ".result";
   
    
    private SiteService siteService;
    private BehaviourFilter behaviourFilter; // used to disable policies

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
        this.behaviourFilter = behaviourFilter;
    }

    /**
     * Logs the number of project sites
     */
    public void numberOfSites() {
        NodeRef sitesRoot = siteService.getSiteRoot();
        // Only children of the site root typed as project are counted, so sites of other types are
        // left out of the total.
        List<ChildAssociationRef> sites = nodeService.getChildAssocs(sitesRoot, Collections.singleton(LyseProjectModel.TYPE_PROJECT));
        logger.info("Number of total sites found: " +sites.size());
    }

    /**
     * Retypes the matching lists and their items. siteType is compared against each list's stored
     * item type, and the stored value must also read exactly lysedl:meetingMinutes, so a siteType
     * other than meeting minutes converts nothing unless it matches that string too.
     */
    public void updateInterfaceMeetingDataListType(QName siteType) {
        
        //get all sites
        NodeRef sitesRoot = siteService.getSiteRoot();
        List<ChildAssociationRef> sites = nodeService.getChildAssocs(sitesRoot, Collections.singleton(LyseProjectModel.TYPE_PROJECT));

        //check site type and filter out interface sites
        for (ChildAssociationRef siteRef : sites) {

            // The preset is read under the site model namespace, and any site whose preset is not
            // interface-site is skipped.
            String sitePreset = (String)nodeService.getProperty(siteRef.getChildRef(), QName.createQName("http://www.alfresco.org/model/site/1.0", "sitePreset"));
            if(!sitePreset.equals("interface-site")){
                continue;
            }

            //get dataLists container
            String shortName = (String) nodeService.getProperty(siteRef.getChildRef(), ContentModel.PROP_NAME);
            // The node name is used as the site short name, and a site with no dataLists container
            // is skipped.
            NodeRef dataListsContainer = siteService.getContainer(shortName, "dataLists");
            if(dataListsContainer == null) {
                continue;
            }

            List<ChildAssociationRef> dataLists = nodeService.getChildAssocs(dataListsContainer);
            for (ChildAssociationRef dataList : dataLists) {
                NodeRef dataListRef = dataList.getChildRef();
                String dataListType = (String)nodeService.getProperty(dataListRef, DataListModel.PROP_DATALIST_ITEM_TYPE);

                //find dataList QName to match
                if(StringUtils.isNotBlank(dataListType) && siteType.isMatch(QName.createQName(dataListType, namespaceService))) {
                    // Both checks must pass before a list is converted: the QName match against
                    // siteType and this exact stored string.
                    if(dataListType.equals("lysedl:meetingMinutes")) {

                        try {
                            // Behaviours are switched off only for this list node while its type
                            // property changes. The finally block turns them back on even if the
                            // write throws.
                            behaviourFilter.disableBehaviour(dataListRef);

                            //set the data list type to the target type
                            nodeService.setProperty(dataListRef, DataListModel.PROP_DATALIST_ITEM_TYPE, "lysedl:hseMeetingList");
                        } finally {
                            behaviourFilter.enableBehaviour(dataListRef);
                        }

                        // The log reads the property back from the node, so it shows the value
                        // that was actually stored.
                        logger.info(String.format("Updating datalist type to %s",nodeService.getProperty(dataListRef, DataListModel.PROP_DATALIST_ITEM_TYPE)));

                        //set the lysedl:hseMeetingList type on the list items
                        List<ChildAssociationRef> childNodes = nodeService.getChildAssocs(dataListRef);
                        // Each child of the list is retyped through the node service. These calls
                        // run after the behaviour filter has been re-enabled.
                        for (ChildAssociationRef childNode : childNodes) {
                                NodeRef datalistChildRef = childNode.getChildRef();
                                nodeService.setType(datalistChildRef, LyseDatalistModel.TYPE_HSE_MEETING_LIST);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String applyInternal() throws Exception
    {
        logger.info("Starting execution of patch: " + I18NUtil.getMessage(MSG_SUCCESS));

        numberOfSites();
        // Lists of the meeting minutes type are the ones converted; numberOfSites only logs and
        // changes nothing.
        updateInterfaceMeetingDataListType(LyseDatalistModel.TYPE_MEETING_MINUTES);

        logger.info("Finished execution of patch: " + I18NUtil.getMessage(MSG_SUCCESS));
        return I18NUtil.getMessage(MSG_SUCCESS);
    }
}
