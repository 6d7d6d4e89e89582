/*
 * Answers a web script request with the names of the child categories under one category, as
 * label/value beans in the model key "categories". It first tries to merge categories from sites
 * connected to the requested site, once for each type listed in the mergeValuesFromType template
 * variable, through getUniqueValuesForPresetType. Only when that union is empty does it run a
 * single XPath query, built from the category name and, if asked, the parent project. The names
 * then pass through a set of beans, are reversed, and are sorted by label when requested.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.quanolia.alfresco.repo.bean.LabelValueBean;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.model.Repository;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class GetSubCategoriesNewWebScript extends DeclarativeWebScript{
	private NodeService nodeService;
	private NamespaceService namespaceService;
    private SearchService searchService;
    private Repository repository;
	/**
	 * Supplies the parent project and the connected sites of each type, so both the merge step and
	 * the fetchFromParent path depend on it.
	 */
	private ProjectService projectService;

	@Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {        
		Map<String, Object> result = new HashMap<String, Object>();
        
        Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
        String nodeName = templateVars.get("category_parent_name");
        String siteShortName = templateVars.get("site");
        String fetchFromParent = req.getParameter("fetchFromParent");
        String mergeValuesFromType = templateVars.get("mergeValuesFromType");

        //Search for the children of the category that matches the specified name.
        String xpath = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:{0}/*";
        String computedXpath = MessageFormat.format(xpath, nodeName);
        SiteInfo parentProject = null;
        if("true".equals(fetchFromParent)) {
        	parentProject = projectService.getParentProject(siteShortName);
        	xpath = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:{0}/cm:{1}/*";
    		if(parentProject != null) {
    			computedXpath = MessageFormat.format(xpath, parentProject.getShortName(), nodeName);    			
    		} else {
    			computedXpath = MessageFormat.format(xpath, siteShortName, nodeName);
    		}
     	}
       
        Set<NodeRef> uniqueCategories = new HashSet<NodeRef>();
        
        // Types are separated by a pipe, so "epc|civil" queries the connected epc and civil sites.
        // Values other than epc, civil and engineering are skipped, and a type that is repeated is
        // queried again but adds nothing new to the set.
        String[] siteType = mergeValuesFromType.split("\\|"); 
    	for(int x=0;x < siteType.length;x++) {
    		if("epc".equals(siteType[x])) {
    			uniqueCategories.addAll(getUniqueValuesForPresetType(siteShortName, "epc", nodeName));
    		}
    		if("civil".equals(siteType[x])) {
    			uniqueCategories.addAll(getUniqueValuesForPresetType(siteShortName, "civil", nodeName));
    		}
    		if("engineering".equals(siteType[x])) {
    			uniqueCategories.addAll(getUniqueValuesForPresetType(siteShortName, "engineering", nodeName));
    		}
    	}

    	List<NodeRef> categories = new ArrayList<NodeRef>();

    	// Merged results take priority: the computed XPath, including any fetchFromParent choice,
    	// is searched only when no connected site yielded a category.
    	if(uniqueCategories.size() > 0) {
    		categories.addAll(uniqueCategories);
    	} else {
    		// The search runs from the repository root with no query parameters and does not
    		// follow secondary parent links.
    		categories = searchService.selectNodes(repository.getRootHome(),
    				computedXpath, null, namespaceService, false);    		
    	}

        List<LabelValueBean> categoryBeans = new ArrayList<LabelValueBean>();
        // A HashSet merges two same-named categories into one entry only as far as
        // LabelValueBean's equals and hashCode treat them as equal; the name serves as both label
        // and value.
        Set<LabelValueBean> categorySet = new HashSet<LabelValueBean>();
        for (NodeRef category : categories) {
        	String name = (String) nodeService.getProperty(category, ContentModel.PROP_NAME);
        	LabelValueBean lvb = new LabelValueBean(name, name);
        	categorySet.add(lvb);
        }

        categoryBeans.addAll(categorySet);
        // Reversal works on the set's iteration order, which HashSet leaves unspecified, so
        // without sort=true the list is not alphabetical.
        Collections.reverse(categoryBeans);
        
        String sort = req.getParameter("sort");
        if("true".equals(sort)) {
        	Collections.sort(categoryBeans, new Comparator<LabelValueBean>() {
        		public int compare(LabelValueBean lvb1, LabelValueBean lvb2){
        			String label1 = lvb1.getLabel();
        			String label2 = lvb2.getLabel();
        			// Orders by label with String.compareTo; a null first label sorts before a
        			// non-null second one, and two null labels count as equal.
        			return label1 != null ? label1.compareTo(label2) : label2 != null ? -1 : 0;
        		}
        	});
        }
        
        result.put("categories", categoryBeans);
        return result;
	}
	
    private Set<NodeRef> getUniqueValuesForPresetType(String siteShortName, String siteType, String nodeName) {
    	List<SiteInfo> sites = null;    	
    	Set<NodeRef> uniqueCategories = new HashSet<NodeRef>();
    	if("epc".equals(siteType)) {
    		sites = projectService.getInterfaceConnectedEpcSites(siteShortName);
		} else if("engineering".equals(siteType)) {
			sites = projectService.getInterfaceConnectedEngineeringSites(siteShortName);
		} else if("civil".equals(siteType)) {
			sites = projectService.getInterfaceConnectedCivilSites(siteShortName);
		} 
        String xpath = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:{0}/cm:{1}/*";
        String computedXpath;
		for(SiteInfo site : sites) {
			computedXpath = MessageFormat.format(xpath, site.getShortName(), nodeName);
			List<NodeRef> categories = searchService.selectNodes(repository.getRootHome(),
					computedXpath, null, namespaceService, false);
			uniqueCategories.addAll(categories);	
        }
		return uniqueCategories;
    }

	/**
	 * Injections
	 */
	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}
    public void setRepository(Repository repository)
    {
        this.repository = repository;
    }
	public void setSearchService(SearchService searchService) {
		this.searchService = searchService;
	}

	public void setNamespaceService(NamespaceService namespaceService) {
		this.namespaceService = namespaceService;
	}
	
    public void setSiteService(SiteService siteService) {
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}    	
}
