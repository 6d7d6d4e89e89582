/*
 * Fills the document type into the names of various documents items on HSE sites. applyInternal
 * first calls setUp, which finds the sites folder from the importer bootstrap store and
 * configuration. It then keeps the project-typed children of that folder whose preset is hse-site.
 * In each of those sites it looks up the dataLists container and the list named Various Documents
 * by child name, and passes each item to updateVariousDocTeksterOfExistingHSESites. Items whose
 * name still carries the placeholder are renamed, and the count of renamed items becomes the
 * result. Renamed items no longer match, so a second run changes nothing.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.importer.ImporterBootstrap;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.admin.PatchException;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Patch to set value of existing Various Documents list items
 * 
 */
public class UpdateVariousDocTeksterToExistingHSESitesPatch extends AbstractPatch
{

    private static final Logger logger = Logger.getLogger(UpdateVariousDocTeksterToExistingHSESitesPatch.class);
    private static final String MSG_SUCCESS = "patch.updateVariousDocTeksterToExistingHSESitesPatch.result";
    /**
     * These configuration keys are read from the importer bootstrap to build the path to the sites
     * folder.
     */
    private static final String PROPERTY_COMPANY_HOME_CHILDNAME = "spaces.company_home.childname";
    private static final String PROPERTY_SITES_CHILDNAME = "spaces.sites.childname";
    /**
     * setUp sets this field and applyInternal reads it, so setUp must run first.
     */
    private NodeRef sitesNodeRef;
    private ImporterBootstrap importerBootstrap;

  
    public void setImporterBootstrap(ImporterBootstrap importerBootstrap) {
        this.importerBootstrap = importerBootstrap;
    }

    @Override
    protected void checkProperties() {
        super.checkProperties();
        // The patch cannot start without the importer bootstrap, because setUp reads its store and
        // its configuration.
        checkPropertyNotNull(importerBootstrap, "importerBootstrap");
    }

    /**
     * Setup function to find the sites node reference
     * 
     * @throws Exception
     *             if the store or bootstrap paths (properties) are incorrectly configured
     */
    protected void setUp() throws Exception {
        // initialize the repository store properties
        StoreRef storeRef = importerBootstrap.getStoreRef();
        if (storeRef == null) {
            // Without a store there is no root node to search from.
            throw new PatchException("Bootstrap store has not been set");
        }           
        NodeRef storeRootNodeRef = nodeService.getRootNode(storeRef);
        // initialize the path prefix
        Properties configuration = importerBootstrap.getConfiguration();
        String companyHomeChildName = configuration.getProperty(PROPERTY_COMPANY_HOME_CHILDNAME);
        // A missing value and an empty value are treated the same way.
        if (companyHomeChildName == null || companyHomeChildName.length() == 0) {
            throw new PatchException("Bootstrap property '" + PROPERTY_COMPANY_HOME_CHILDNAME + "' is not present");
        }
        String sitesChildName = configuration.getProperty(PROPERTY_SITES_CHILDNAME);
        if (sitesChildName == null || sitesChildName.length() == 0) {
            throw new PatchException("Bootstrap property '" + PROPERTY_SITES_CHILDNAME + "' is not present");
        }
        // get the sites path
        StringBuilder sb = new StringBuilder(256);
        sb.append("/").append(companyHomeChildName);
        sb.append("/").append(sitesChildName);
        // The path is the two child names joined under the store root. With the values
        // app:company_home and st:sites it would read /app:company_home/st:sites.
        String xpath = sb.toString();
        // get the node references bootstrapped through the patch service
        List<NodeRef> nodeRefs = searchService
                .selectNodes(storeRootNodeRef, xpath, null, namespaceService, false);
        // Exactly one node must match. No match or several matches stop the patch, with the root
        // and the path in the message.
        if (nodeRefs.size() == 0) {
            throw new PatchException("XPath didn't return any results: \n   root: " + storeRootNodeRef + "\n   xpath: " + xpath);
        } else if (nodeRefs.size() > 1) {
            throw new PatchException("XPath returned too many results: \n   root: " + storeRootNodeRef + "\n   xpath: " + xpath
                    + "\n   results: " + nodeRefs);
        } else {
            sitesNodeRef = nodeRefs.get(0);
        }
    }

    @Override
    protected String applyInternal() throws Exception
    {
        // Finds the sites node
        setUp();
        NodeRef sitesSpace = sitesNodeRef;
        // The patch also fails if the node found by setUp no longer exists.
        if (sitesSpace == null || !nodeService.exists(sitesSpace))
        {
            throw new IllegalStateException("Sites Space not found in Company Home!");
        }
        
        // Gets all sites
        Set<QName> types = new HashSet<QName>(1, 1.0f);
        types.add(LyseProjectModel.TYPE_PROJECT);
        List<NodeRef> hseSites = new ArrayList<NodeRef>();
        // Only children typed as project are considered; any other children of the sites folder
        // are ignored.
        List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(sitesSpace, types);
        
        //Filters out HSE sites
        for (ChildAssociationRef siteChildAssoc : childAssocs)
        {
            NodeRef siteNodeRef = siteChildAssoc.getChildRef();
            String sitePreset = (String) nodeService.getProperty(siteNodeRef, SiteModel.PROP_SITE_PRESET);
            // Comparing the literal first means a site without a preset is simply not collected.
            if ("hse-site".equals(sitePreset))
            {
                hseSites.add(siteNodeRef);
            }
        }

        // Updates the children of the Various Documents data list of each HSE site
        int count = 0;
        for (NodeRef hseSite : hseSites)
        {
            // Lookups use the exact child name under the contains association. A missing container
            // or list is logged as a warning and that site is skipped.
            NodeRef datalistContainerNodeRef = this.nodeService.getChildByName(hseSite, ContentModel.ASSOC_CONTAINS, "dataLists");
            if (datalistContainerNodeRef != null)
            {

                NodeRef datalist = this.nodeService.getChildByName(datalistContainerNodeRef, ContentModel.ASSOC_CONTAINS, "Various Documents");

                if (datalist != null)
                {
                    List<ChildAssociationRef> dataLists = nodeService.getChildAssocs(datalist);
                    for (ChildAssociationRef dataList : dataLists)
                    {
                        NodeRef dataListRef = dataList.getChildRef();
                        // Each child of the list is an item, and only items that were actually
                        // renamed add to the count.
                        if (updateVariousDocTeksterOfExistingHSESites(dataListRef))
                        {
                            count++;
                        }

                    }

                } else
                {
                    logger.warn("Could not find data list for site: " + hseSite);

                }
            } else
            {
                logger.warn("Could not find data list container for site: " + hseSite);

            }

        }

        return I18NUtil.getMessage(MSG_SUCCESS, count);
    }

    /**
     * Replaces the "{3}" placeholder in the name of a various documents node with its document type.
     *
     * @param dataListRef
     *            the node to update
     * @return true if the name was updated
     */
    private boolean updateVariousDocTeksterOfExistingHSESites(NodeRef dataListRef)
    {
        // Gets dataList type
        QName datalistType = this.nodeService.getType(dataListRef);

        // Only various documents nodes are updated
        if ((StringUtils.isNotBlank(datalistType.getLocalName())) && (LyseDatalistModel.TYPE_HSE_VARIOUS_DOCUMENTS_LIST.isMatch(datalistType)))
        {
            // The logged count is the number of children of this item node, read before any
            // rename.
            List<ChildAssociationRef> datalistItems = this.nodeService.getChildAssocs(dataListRef);
            logger.info(String.format("Adding all children of list %s (count: %s)",
                    nodeService.getProperty(dataListRef, ContentModel.PROP_NAME),
                    datalistItems.size()));
            
            // Fill in the document type in the name
            
            String description = (String) nodeService.getProperty(dataListRef, ContentModel.PROP_NAME);
            String variousDocType = (String) nodeService.getProperty(dataListRef, LyseModel.PROP_HSE_VD_VARIOUS_DOCUMENT_TYPE);
            // The name must contain the exact text Doc.type_ {3}, and the document type must be
            // set. Every {3} in the name is then replaced, so Doc.type_ {3} with the type Risk
            // becomes Doc.type_ Risk.
            if (description.contains("Doc.type_ {3}") && variousDocType != null) {
                String descString = description.replace("{3}", variousDocType);
                nodeService.setProperty(dataListRef, ContentModel.PROP_NAME, descString);
                return true;
            }   
             
        }
        // Returns false for nodes of other types, for names without the placeholder, and for items
        // with no document type.
        return false;
    }

    
}
