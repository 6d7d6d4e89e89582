/*
 * Recomputes the PA and PB punch item totals stored on the mccPackages items of MCC sites.
 * applyInternal lists the children of the sites folder by XPath and keeps those with the preset
 * mcc-site. In each of those sites it walks the lists in the dataLists container whose item type
 * matches the mccPackages type. updatePunchItemsCount counts the punch nodes that point at an item
 * through two source associations and overwrites both totals, so a rerun writes the same values.
 * The returned message carries the number of items visited.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.DataListModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Recalculates the PA/PB punch item counts of mccPackages items in all MCC sites
 */


public class UpdateMCCPackagesPunchItemsPatch extends AbstractPatch
{

    private static final String MSG_SUCCESS = "patch.updateMCCPackagesPunchItemsPatch.result";
    private SiteService siteService;


    @Override
    protected String applyInternal() throws Exception
    {
        // Every item in a matching list adds one, whether or not its totals changed.
        int itemsChanged = 0;
        // find all sites against the node service
        List<NodeRef> res = searchService.selectNodes(nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE),
                "/app:company_home/st:sites/*", null, namespaceService, false);

        for (NodeRef site : res)
        {
            // Interested in specific type of sites
            if (!("mcc-site").equals(nodeService.getProperty(site, SiteModel.PROP_SITE_PRESET)))
            {
                continue;
            }

          
            String siteShortName = siteService.getSiteShortName(site);
            // A site without a dataLists container is skipped and does not fail the patch.
            NodeRef dataListsContainer = siteService.getContainer(siteShortName, "dataLists");
            if (dataListsContainer == null)
            {
                continue;
            }

            List<ChildAssociationRef> dataLists = nodeService.getChildAssocs(dataListsContainer);
            for (ChildAssociationRef dataList : dataLists)
            {
                NodeRef dataListRef = dataList.getChildRef();
                String dataListType = (String) nodeService.getProperty(dataListRef, DataListModel.PROP_DATALIST_ITEM_TYPE);

                // Select mccPackages lists
                if (StringUtils.isNotBlank(dataListType) && LyseDatalistModel.TYPE_MCC_PACKAGES
                        .isMatch(QName.createQName(dataListType, namespaceService)))
                {
                    // Lists with a blank or non-matching item type are passed over. Each child of
                    // a matching list is treated as a package item.
                    List<ChildAssociationRef> datalistItems = nodeService.getChildAssocs(dataListRef);
                    for (ChildAssociationRef childRef : datalistItems)
                    {
                        updatePunchItemsCount(childRef.getChildRef());
                        itemsChanged++;
                    }
                }

            }
        }

        return I18NUtil.getMessage(MSG_SUCCESS, itemsChanged);
    }

    /**
     * Counts the PA and PB punch items linked to one package. Regular punches are found through
     * ASSOC_PUNCH_MC_PACKAGE and civil punches through ASSOC_CIVIL_PUNCH_MC_PACKAGE. For example,
     * three regular punches with categories PA, PB and none, plus one civil punch with PA, give PA
     * 2 and PB 1; any other category adds nothing.
     */
    private void updatePunchItemsCount(NodeRef mcPackagesItem)
    {
        int totalPAPunchItems = 0;
        int totalPBPunchItems = 0;
        
        // Calculate number of punch items of MCC category
        for (AssociationRef assRef : nodeService.getSourceAssocs(mcPackagesItem, LyseModel.ASSOC_PUNCH_MC_PACKAGE))
        {
            // Gets punch item
            NodeRef punchItem = assRef.getSourceRef();
            String punchCategory = (String) nodeService.getProperty(punchItem, LyseModel.PROP_PUNCH_CATEGORY);
            if ("PA".equals(punchCategory))
            {
                totalPAPunchItems++;
            } else if ("PB".equals(punchCategory))
            {
                totalPBPunchItems++;
            }
        }

        // Calculate number of punch items of Civil category
        for (AssociationRef assRef : nodeService.getSourceAssocs(mcPackagesItem, LyseModel.ASSOC_CIVIL_PUNCH_MC_PACKAGE))
        {
            // Gets punch item
            NodeRef punchItem = assRef.getSourceRef();
            // Civil punches are read through their own category property, not the one used in the
            // loop above.
            String punchCategory = (String) nodeService.getProperty(punchItem, LyseModel.PROP_CIVIL_PUNCH_CATEGORY);
            if ("PA".equals(punchCategory))
            {
                totalPAPunchItems++;
            } else if ("PB".equals(punchCategory))
            {
                totalPBPunchItems++;
            }
        }

        // Updates properties
        nodeService.setProperty(mcPackagesItem, LyseModel.PROP_MCC_PACKAGES_PA_PUNCH_ITEMS, totalPAPunchItems);
        // Both totals are written even when they are zero, replacing whatever the item held
        // before.
        nodeService.setProperty(mcPackagesItem, LyseModel.PROP_MCC_PACKAGES_PB_PUNCH_ITEMS, totalPBPunchItems);
    }

    public void setSiteService(SiteService siteService)
    {
        this.siteService = siteService;
    }

    
}
