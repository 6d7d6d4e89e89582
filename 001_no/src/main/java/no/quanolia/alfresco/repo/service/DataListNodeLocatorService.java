/*
 * Finds the site data list whose item-type property equals the type parameter, starting from any
 * node in the site. It falls back to company home when the source, its site, the dataLists
 * container or a matching list is missing. The site, node and repository services are set through
 * setters and must be in place before getNode runs, as it uses all three.
 */
package no.quanolia.alfresco.repo.service;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.alfresco.model.DataListModel;
import org.alfresco.repo.model.Repository;
import org.alfresco.repo.nodelocator.AbstractNodeLocator;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.log4j.Logger;

/**
 * Node locator that finds the site's data list of a given item type,
 * falling back to company home.
 */
public class DataListNodeLocatorService extends AbstractNodeLocator {

    /**
     * Name under which this locator is looked up; PARAM_TYPE is the params key holding the data
     * list item type, compared as a string against each list's item-type property.
     */
    public static final String NAME = "datalist";
    public static final String PARAM_TYPE = "type";

    private static final Logger LOG = Logger.getLogger(DataListNodeLocatorService.class);

    private SiteService siteService;
    private NodeService nodeService;
    
    private Repository repositoryHelper;
    

	@Override
    public NodeRef getNode(NodeRef source, Map<String, Serializable> params) {
    	if (LOG.isTraceEnabled()) {
    		LOG.trace("Trying to find site container, source=" + source);
    	}
    	
    	// Stays null after any failed step, so the single fallback below covers every miss.
    	NodeRef nodeRef = null;
        if (source != null) {
            String siteName = siteService.getSiteShortName(source);
            String datalistType = (String) params.get(PARAM_TYPE);
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Site name: %s, data list type: %s", siteName, datalistType));
            }
            
            // A source outside any site yields no site name and goes straight to the fallback.
            if (siteName != null) {
                NodeRef datalistContainerNodeRef = siteService.getContainer(siteName, "dataLists");
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Data list container: " + datalistContainerNodeRef);
                }
                
                if (datalistContainerNodeRef != null) {
                    List<ChildAssociationRef> datalists = nodeService.getChildAssocsByPropertyValue(datalistContainerNodeRef,
                            DataListModel.PROP_DATALIST_ITEM_TYPE, datalistType);
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Data lists: " + datalists);
                    }
                    
                    // When several lists in the container share the item type, the first returned
                    // child wins.
                    if (datalists != null && datalists.size() > 0) {
                        nodeRef = datalists.get(0).getChildRef();
                    }
                }
            }
        }
        
        if (nodeRef == null) {
            nodeRef = repositoryHelper.getCompanyHome();
        }
        
        return nodeRef;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }
    
    public void setRepositoryHelper(Repository repositoryHelper) {
        this.repositoryHelper = repositoryHelper;
    }
    
    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

	@Override
	public List<ParameterDefinition> getParameterDefinitions() {
        // Declares no parameter definitions; the type parameter is still read from params in
        // getNode.
        return null;
	}

	@Override
	public String getName() {
		return NAME;
	}

}
