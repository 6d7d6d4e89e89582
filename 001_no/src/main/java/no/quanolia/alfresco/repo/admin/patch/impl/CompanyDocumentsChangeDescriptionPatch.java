/*
 * Sets the description of one kind of data list in every project site to a localised text.
 * numberOfSites logs how many project sites exist, then updateCompanyDocumentsDescription visits
 * each project site under the site root. For each site it opens the "dataLists" container and
 * picks the lists whose item type matches the given type. Behaviours on each picked list are
 * turned off while the description is written and turned back on afterwards. The patch returns the
 * result message text.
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
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.extensions.surf.util.I18NUtil;

public class CompanyDocumentsChangeDescriptionPatch extends AbstractPatch
{
    private static final Log logger = LogFactory.getLog(CompanyDocumentsChangeDescriptionPatch.class);
    
    /**
     * Patch id constant; applyInternal uses only MSG_SUCCESS.
     */
    private static final String PATCH_ID = "patch.companyDocumentsChangeDescription";
    private static final String MSG_SUCCESS = "patch.companyDocumentsChangeDescription.result";
    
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
     * Logs the count of site-root children whose node type is the project type; nothing is
     * changed.
     */
    public void numberOfSites()
    {
        NodeRef sitesRoot = siteService.getSiteRoot();
        List<ChildAssociationRef> sites = nodeService.getChildAssocs(sitesRoot, Collections.singleton(LyseProjectModel.TYPE_PROJECT));
        logger.info("Number of total sites found: "+sites.size());
    }

    /**
     * The first argument is compared with each data list's item type, and descriptionRef is an
     * I18N key looked up again for each matching list. Sites without a "dataLists" container are
     * skipped.
     */
    public void updateCompanyDocumentsDescription(QName siteType, String descriptionRef)
    {
        NodeRef sitesRoot = siteService.getSiteRoot();
        // The set argument filters children by node type, so only project-type sites are visited.
        List<ChildAssociationRef> sites = nodeService.getChildAssocs(sitesRoot, Collections.singleton(LyseProjectModel.TYPE_PROJECT));
        for (ChildAssociationRef siteRef : sites)
        {
            // retrieve short name
            String shortName = (String)nodeService.getProperty(siteRef.getChildRef(), ContentModel.PROP_NAME);
            // The short name is taken from the node's name property and used to ask the site
            // service for the container.
            NodeRef dataListsContainer = siteService.getContainer(shortName, "dataLists");
            if(dataListsContainer == null) 
            {
                continue;
            }
            // find data lists
            List<ChildAssociationRef> dataLists = nodeService.getChildAssocs(dataListsContainer);
            for (ChildAssociationRef dataList : dataLists)
            {
                NodeRef dataListRef = dataList.getChildRef();
                // retrieve data list item type
                String dataListType = (String)nodeService.getProperty(dataListRef, DataListModel.PROP_DATALIST_ITEM_TYPE);
                // The item type is a prefixed QName string; blank values are skipped before
                // parsing, and the parsed QName must match the given type exactly.
                if (StringUtils.isNotBlank(dataListType) 
                        && siteType.isMatch(QName.createQName(dataListType, namespaceService)))
                {
                    // The list items are read only so their count can be logged; the items
                    // themselves are not changed.
                    List<ChildAssociationRef> datalistItems = nodeService.getChildAssocs(dataListRef);
                    logger.info(String.format("Updating list %s (count: %s)", nodeService.getProperty(dataListRef, ContentModel.PROP_NAME), datalistItems.size()));
                    try 
                    {
                        // Behaviours on this one list node are turned off only while the
                        // description is written; the finally block turns them back on even when
                        // the write throws.
                        behaviourFilter.disableBehaviour(dataListRef);
                        nodeService.setProperty(dataListRef, ContentModel.PROP_DESCRIPTION, I18NUtil.getMessage(descriptionRef));
                    }
                    finally
                    {
                        behaviourFilter.enableBehaviour(dataListRef);
                    }
                }
            }
        }
    }
    
    @Override
    protected String applyInternal() throws Exception
    {
        // The success message text is reused in the start and finish log lines.
        logger.info("Starting execution of patch: " + I18NUtil.getMessage(MSG_SUCCESS));
        // Logs the user the patch runs as.
        logger.info("User: "+ AuthenticationUtil.getFullyAuthenticatedUser());
        numberOfSites();
        updateCompanyDocumentsDescription(LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST, "common.companysDocument.description");
        logger.info("Finished execution of patch: " + I18NUtil.getMessage(MSG_SUCCESS));
        return I18NUtil.getMessage(MSG_SUCCESS);
    }

}
