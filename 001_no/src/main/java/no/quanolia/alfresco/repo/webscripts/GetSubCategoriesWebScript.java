/*
 * Returns the names of the child categories under one category as label/value beans in the model
 * key "categories". When the category name arrives as "undefined", it is rebuilt from a parent
 * node given by request parameters. The fetchFromParentType template variable then decides whether
 * the path is keyed by the parent project, by the site itself, or by no site at all. With
 * mergeValuesFromAllEPCSites=true on an interface site, categories from all connected EPC sites
 * are merged and take priority over the single query.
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
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO9075;
import org.apache.commons.lang.StringUtils;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class GetSubCategoriesWebScript extends DeclarativeWebScript{
	private NodeService nodeService;
	private NamespaceService namespaceService;
    private SearchService searchService;
    private Repository repository;
	private SiteService siteService;
	private ProjectService projectService;

	@Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {        
		Map<String, Object> result = new HashMap<String, Object>();
        
        Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
        String nodeName = templateVars.get("category_parent_name");
        // A literal "undefined" name triggers the derivation below; if neither parentNodeRef nor
        // nodeRef is given, nodeName stays "undefined" and goes into the path unchanged.
        if("undefined".equals(nodeName)) {
        	String parentNode = req.getParameter("parentNodeRef");
        	String propertyName = req.getParameter("propertyName");
        	String listboxSuffixName = req.getParameter("listboxSuffixName");
        	NodeRef parentNodeRef = null;
        	String parentNodeName = null;
        	// parentNodeRef takes precedence over nodeRef; with only nodeRef, the primary parent
        	// of that node supplies the name.
        	if(StringUtils.isNotBlank(parentNode)) {
        		parentNodeRef = new NodeRef(parentNode);
        	} else {
        		String nodeRefString = req.getParameter("nodeRef");
        		if(StringUtils.isNotBlank(nodeRefString)) {
            		NodeRef nodeRef = new NodeRef(nodeRefString);
            		parentNodeRef = nodeService.getPrimaryParent(nodeRef).getParentRef();
        		}
        	}
        	if(parentNodeRef != null) {
        		// With a suffix, the name is the encoded parent name, a dash and the suffix: a
        		// parent named "Area 1" with suffix "Type" gives "Area_x0020_1-Type", because
        		// ISO9075 escapes the space so it can stand in an XPath step.
        		if(StringUtils.isNotBlank(listboxSuffixName)) {
        	        parentNodeName = (String) nodeService.getProperty(parentNodeRef, ContentModel.PROP_NAME);
        	        parentNodeName = ISO9075.encode(parentNodeName);
        	        nodeName = parentNodeName + "-" + listboxSuffixName;
        		} else {
            		// Without a suffix, the second half comes from the parent's property named by
            		// propertyName, a prefixed name such as cm:title resolved through the
            		// namespace service, and is joined to the encoded parent name with a dash.
            		nodeName = (String) nodeService.getProperty(parentNodeRef, QName.createQName(propertyName, namespaceService));
        	        
            		parentNodeName = (String) nodeService.getProperty(parentNodeRef, ContentModel.PROP_NAME);
        	        parentNodeName = ISO9075.encode(parentNodeName);
        	        
        	        nodeName = parentNodeName + "-" + nodeName;
        		}
        	}
          	
        }
       
        String siteShortName = templateVars.get("site");
        String fetchFromParentType = templateVars.get("fetchFromParentType");

        //Search for the children of the category that matches the specified name.
        String xpath = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:{0}/*";
        String computedXpath = MessageFormat.format(xpath, nodeName);
        
        SiteInfo parentProject = null;
        // A null or "none" fetchFromParentType keeps the default path. Any other value switches to
        // the project branch, and only interface, project and civil look up a parent project, so
        // other types key the path by the requested site.
        if(fetchFromParentType != null &&  !"none".equals(fetchFromParentType)) {
        	siteService.getSite(siteShortName);
        	List<AssociationRef> sourceAssocs = null;
        	if("interface".equals(fetchFromParentType) || "project".equals(fetchFromParentType) || "civil".equals(fetchFromParentType)){
        		parentProject = projectService.getParentProject(siteShortName);
        	}
       		
    		xpath = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:{0}/cm:{1}/*";
    		if(parentProject != null) {
    			computedXpath = MessageFormat.format(xpath, parentProject.getShortName(), nodeName);    			
    		} else {
    			computedXpath = MessageFormat.format(xpath, siteShortName, nodeName);
    		}
     	}
       
        Set<NodeRef> uniqueCategories = new HashSet<NodeRef>();
        
		String mergeValuesFromAllEPCSites = req.getParameter("mergeValuesFromAllEPCSites");
		// Merging applies only when the parameter is exactly "true" and the type is interface;
		// each connected EPC site is queried under its own project branch and the NodeRefs are
		// unioned.
		if("true".equals(mergeValuesFromAllEPCSites) && "interface".equals(fetchFromParentType)) {
			List<SiteInfo> interfaceConnectedEpcSites = projectService.getInterfaceConnectedEpcSites(siteShortName);
	        xpath = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:{0}/cm:{1}/*";
			for(SiteInfo site : interfaceConnectedEpcSites) {
				computedXpath = MessageFormat.format(xpath, site.getShortName(), nodeName);
				 List<NodeRef> categories = searchService.selectNodes(repository.getRootHome(),
			                computedXpath, null, namespaceService, false);
		        uniqueCategories.addAll(categories);	
	        }
		}

    	List<NodeRef> categories = new ArrayList<NodeRef>();

    	// Any merged category suppresses the single query; if the merge found nothing,
    	// computedXpath as last assigned is searched from the repository root without following
    	// secondary parent links.
    	if(uniqueCategories.size() > 0) {
    		categories.addAll(uniqueCategories);
    	} else {
    		categories = searchService.selectNodes(repository.getRootHome(),
                computedXpath, null, namespaceService, false);    		
    	}

        List<LabelValueBean> categoryBeans = new ArrayList<LabelValueBean>();
        // A HashSet merges same-named categories only as far as LabelValueBean's equals and
        // hashCode treat them as equal; the name serves as both label and value.
        Set<LabelValueBean> categorySet = new HashSet<LabelValueBean>();
        for (NodeRef category : categories) {
        	String name = (String) nodeService.getProperty(category, ContentModel.PROP_NAME);
        	LabelValueBean lvb = new LabelValueBean(name, name);
        	categorySet.add(lvb);
        }

        categoryBeans.addAll(categorySet);
        // Reversal works on the HashSet's unspecified iteration order, so the list is alphabetical
        // only when sort=true.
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
		this.siteService = siteService;
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}
    	
}
