/*
 * For each interface project site with no "Contractor-Other" category yet, this creates that
 * category under the site's own category in the Lyse/Prosjekt classification. It then adds one
 * child category per contractor site returned by the contractors webscript. execute walks the site
 * root, does the work and records each handled interface site and its contractors in the result
 * map. applyInternal runs execute and turns that map into the patch's report text. Sites that
 * already have the category are passed over, so running it again adds nothing for them.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.webscripts.GetContractorsWebscript;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.CategoryService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.apache.log4j.Logger;

/**
 * Adds a category per contractor site below the "Contractor-Other" category of each interface site.
 */
public class AddLogisticScheduleContractCategories extends AbstractPatch {

    SiteService siteService;

    CategoryService categoryService;

    /**
     * Name of the category created under each site's category. It is also the last step of the
     * path used to test whether a site was already handled.
     */
    String categoryName = "Contractor-Other";

    Logger log = Logger.getLogger(AddLogisticScheduleContractCategories.class);

    GetContractorsWebscript webscript;
    
    /**
     * Report data filled by execute. The key is an interface site's short name and the value is
     * the short names of the contractor sites added as categories. Being a HashMap, the report
     * follows hash order, not site order.
     */
    HashMap<String, List<String>> result = new HashMap<String, List<String>>();

    /**
     * The new child category is named after the contractor site's short name.
     */
    private void addAsCategory(SiteInfo epcSite, NodeRef parentCategory) {
        categoryService.createCategory(parentCategory, epcSite.getShortName());
    }

    /**
     * Returns the site's "Contractor-Other" category, creating it when absent. It first looks up
     * <site>/Contractor-Other. If that is missing, it looks up the site's own category and creates
     * Contractor-Other below it. It returns null, after logging an error, when the site has no
     * category of its own; for example, site "abc" with no cm:abc below Prosjekt.
     */
    private NodeRef createParentCategory(SiteInfo site) {
        List<NodeRef> res = searchService.selectNodes(
                nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE),
                String.format("/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:%s/cm:%s",
                        site.getShortName(), categoryName),
                null, namespaceService, false);

        if (res.isEmpty()) {
            res = searchService.selectNodes(
                    nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE),
                    String.format("/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:%s",
                            site.getShortName(), categoryName),
                    null, namespaceService, false);

            if (res.isEmpty()) {
                log.error("Did not find root category for site: " + site.getShortName());
                return null;
            }
            
            // Only the first match is used as the parent.
            return categoryService.createCategory(res.get(0), categoryName);
        }

        return res.get(0);
    }

    public void execute() {

        // Loop over sites
        for (ChildAssociationRef ref : nodeService.getChildAssocs(siteService.getSiteRoot(),
                ContentModel.ASSOC_CONTAINS, RegexQNamePattern.MATCH_ALL)) {
            NodeRef siteRef = ref.getChildRef();
            // Only nodes of the project type go further; other children of the site root are
            // passed over.
            if (nodeService.getType(siteRef).equals(LyseProjectModel.TYPE_PROJECT)) {
                SiteInfo site = siteService.getSite(siteRef);
                // Only interface sites
                if (site.getSitePreset().equals("interface-site")) {

                    // opecate on sites with no categories
                    List<NodeRef> res = searchService.selectNodes(
                            nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE),
                            String.format("/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:%s/cm:%s",
                                    site.getShortName(), categoryName), null,
                            namespaceService, false);

                    // An empty result means the site was not processed yet. The entry is added
                    // before the parent is made, so a site whose own category is missing still
                    // shows in the report, with no contractors.
                    if (res.isEmpty()) {
                        result.put(site.getShortName(), new ArrayList<String>());
                        NodeRef parentCategory = createParentCategory(site);
                        // Null means the site has no category of its own; no contractor categories
                        // are added for it.
                        if(parentCategory != null) {
                            
                            // get contractor sites for the interface site
                            List<NodeRef> nodes = webscript.getContractors(site);

                            // add nodes
                            for(NodeRef epcSiteNodeRef : nodes){
                                // For example, contractor sites "epc1" and "epc2" give report
                                // lines "\t - epc1" and "\t - epc2", and two categories epc1 and
                                // epc2 under Contractor-Other.
                                SiteInfo epcSite = siteService.getSite(epcSiteNodeRef);
                                result.get(site.getShortName()).add(epcSite.getShortName());
                                addAsCategory(epcSite, parentCategory);
                            }
                            
                            
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String applyInternal() throws Exception {
        // execute runs first so that result is filled before the report is built.
        execute();
        
        // The report has one line per interface site short name, each followed by one "\t - name"
        // line per contractor. It is empty when no site was processed.
        String res = "";
        for(Map.Entry<String, List<String>> e : result.entrySet()){
            res += e.getKey() + "\n";
            for(String siteName : e.getValue()){
                res += "\t - "+ siteName+"\n";
            }
        }
        
        return res;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setCategoryService(CategoryService categoryService) {
        this.categoryService = categoryService;
    }

    public void setWebscript(GetContractorsWebscript webscript) {
        this.webscript = webscript;
    }

}
