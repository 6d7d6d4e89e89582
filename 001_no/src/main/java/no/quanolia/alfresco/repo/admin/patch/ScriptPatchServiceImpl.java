/*
 * Runs one-off maintenance jobs against the Alfresco repository. It locates the Sites folder from
 * bootstrap configuration, resets a user's dashboard, and moves generic document-list category
 * values into per-list instance categories. It also backfills the site short name onto workflow
 * tasks that lack it. Spring injects every service through the setters, and afterPropertiesSet
 * then checks that all ten are present. The category migration runs in stages: it walks the
 * project-type sites under the Sites folder and finds their generic document lists. For each list
 * it calls processCategory for area, type and status, and a dry run only logs what would change.
 */
package no.quanolia.alfresco.repo.admin.patch;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;
import no.quanolia.alfresco.repo.service.UserDashboardCleaner;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.importer.ImporterBootstrap;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.admin.PatchException;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.CopyService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.workflow.WorkflowInstance;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.cmr.workflow.WorkflowTaskQuery;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO9075;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Implementing InitializingBean makes Spring call afterPropertiesSet once all setters have run, so
 * a missing dependency fails at startup rather than part way through a patch.
 */
public class ScriptPatchServiceImpl implements InitializingBean
{
    /** The logger */
    private static final Logger LOGGER = Logger.getLogger(ScriptPatchServiceImpl.class);
    
    protected WorkflowService workflowService;
    protected LyseWorkflowService lyseWorkflowService;
    protected SiteService siteService;
    protected NodeService nodeService;
    protected SearchService searchService;
    /**
     * Supplies both the store and the configuration properties from which getSitesRootNodeRef
     * builds its XPath.
     */
    private ImporterBootstrap importerBootstrap;
    private NamespaceService namespaceService;
    private ProjectService projectService;
    /**
     * Used only by processCategory to copy subcategory nodes from the generic category into the
     * list-specific one.
     */
    private CopyService copyService;
    private UserDashboardCleaner userDashboardCleaner;

    /**
     * @param copyService the copyService to set
     */
    public void setCopyService(CopyService copyService)
    {
        this.copyService = copyService;
    }

    /**
     * @param importerBootstrap the importerBootstrap to set
     */
    public void setImporterBootstrap(ImporterBootstrap importerBootstrap)
    {
        this.importerBootstrap = importerBootstrap;
    }

    /**
     * @param projectService the projectService to set
     */
    public void setProjectService(ProjectService projectService)
    {
        this.projectService = projectService;
    }

    /**
     * @param namespaceService the namespaceService to set
     */
    public void setNamespaceService(NamespaceService namespaceService)
    {
        this.namespaceService = namespaceService;
    }

    /**
     * @param searchService the searchService to set
     */
    public void setSearchService(SearchService searchService)
    {
        this.searchService = searchService;
    }

    /**
     * @param nodeService the NodeService to set
     */
    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    /**
     * @param lyseWorkflowService the lyseWorkflowService to set
     */
    public void setLyseWorkflowService(LyseWorkflowService lyseWorkflowService)
    {
        this.lyseWorkflowService = lyseWorkflowService;
    }

    /**
     * @param siteService the siteService to set
     */
    public void setSiteService(SiteService siteService)
    {
        this.siteService = siteService;
    }
    
    /**
     * @param workflowService the workflowService to set
     */
    public void setWorkflowService(WorkflowService workflowService)
    {
        this.workflowService = workflowService;
    }

    /**
     * @param userDashboardCleaner
     *            the userDashboardCleaner to set
     */
    public void setUserDashboardCleaner(UserDashboardCleaner userDashboardCleaner)
    {
        this.userDashboardCleaner = userDashboardCleaner;
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // Spring's Assert throws IllegalArgumentException with the given message, so bean creation
        // stops at the first unset service.
        Assert.notNull(nodeService, "nodeService is null");
        Assert.notNull(copyService, "copyService is null");
        Assert.notNull(importerBootstrap, "importerBootstrap is null");
        Assert.notNull(namespaceService, "namespaceService is null");
        Assert.notNull(siteService, "siteService is null");
        Assert.notNull(searchService, "searchService is null");
        Assert.notNull(projectService, "projectService is null");
        Assert.notNull(workflowService, "workflowService is null");
        Assert.notNull(lyseWorkflowService, "lyseWorkflowService is null");
        Assert.notNull(userDashboardCleaner, "userDashboardCleaner is null");
    }


    /** the config name to retrieve the value to write from */
    private static final String PROPERTY_COMPANY_HOME_CHILDNAME = "spaces.company_home.childname";
    /** the config name to retrieve the value to write from */
    private static final String PROPERTY_SITES_CHILDNAME = "spaces.sites.childname";

    /**
     * Return the location in the repository store to work on
     *
     * @return the NodeRef on which to work
     */
    public NodeRef getSitesRootNodeRef()
    {
        // Without a bootstrap store there is no root node to search from, so this is reported as a
        // PatchException instead of a later NullPointerException.
        StoreRef storeRef = importerBootstrap.getStoreRef();
        // check
        if (storeRef == null)
        {
            throw new PatchException("Bootstrap store has not been set");
        }
        NodeRef storeRootNodeRef = nodeService.getRootNode(storeRef);
        Properties configuration = importerBootstrap.getConfiguration();
        String companyHomeChildName = configuration.getProperty(
                PROPERTY_COMPANY_HOME_CHILDNAME);
        // A missing or empty child name would produce a path with an empty step, so both
        // properties are required before any search runs.
        if (companyHomeChildName == null || companyHomeChildName.length() == 0)
        {
            throw new AlfrescoRuntimeException(
                    "Bootstrap property '" + PROPERTY_COMPANY_HOME_CHILDNAME + "' is not present");
        }
        String sitesChildName = configuration.getProperty(PROPERTY_SITES_CHILDNAME);
        if (sitesChildName == null || sitesChildName.length() == 0)
        {
            throw new AlfrescoRuntimeException(
                    "Bootstrap property '" + PROPERTY_SITES_CHILDNAME + "' is not present");
        }
        // build the XPath to the child for query
        StringBuilder sb = new StringBuilder(256);
        // The path is relative to the store root and has two steps; for example, child names
        // app:company_home and st:sites would give /app:company_home/st:sites.
        sb.append("/")
          .append(companyHomeChildName);
        sb.append("/")
          .append(sitesChildName);
        String xpath = sb.toString();
        // execute the XPath
        List<NodeRef> nodeRefs = searchService.selectNodes(
                storeRootNodeRef,
                xpath,
                null,
                namespaceService,
                false);
        // Exactly one match is required: zero and several results both raise PatchException, and
        // the message includes the root and XPath to help diagnosis.
        if (nodeRefs.isEmpty())
        {
            throw new PatchException(
                    "XPath didn't return any results: \n" +
                    "   root: " + storeRootNodeRef + "\n" +
                    "   xpath: " + xpath);
        }
        if (nodeRefs.size() > 1)
        {
            throw new PatchException(
                    "XPath returned too many results: \n" +
                    "   root: " + storeRootNodeRef + "\n" +
                    "   xpath: " + xpath + "\n" +
                    "   results: " + nodeRefs);
        }
        // use the first found NodeRef
        return nodeRefs.get(0);
    }
    
    public void cleanUserDashboard(String userName) 
    {
        // Delegates completely; all reset behaviour lives in the injected cleaner.
        userDashboardCleaner.resetUserDashboard(userName);
    }

    public String copyGenericCategoryValuesToInstanceVersion(boolean dryRun)
    {
    	// A null site name disables the per-site filter, so every project site is processed.
    	return this.copyGenericCategoryValuesToInstanceVersion(null,dryRun);
    }

    public String copyGenericCategoryValuesToInstanceVersion(String argSiteShortName, boolean dryRun)
    {
    	if (dryRun)
    	{
    		LOGGER.info("This is a dry run, not actually doing anything, just logging what will be done...");
    	}
    	// getSitesRootNodeRef throws rather than returning an unusable node, so the else branch
    	// below is reached when the found node does not exist in the node service.
    	NodeRef sitesNodeRef = this.getSitesRootNodeRef();
    	int processedLists=0;
        if (sitesNodeRef != null && nodeService.exists(sitesNodeRef))
        {
        	// 1) Get all documentList instances in each site.nodeService run of the repo
            // 2) Check if there is a node in categoryRoot that has the name "+listName+" -Documents-Type (area, status ...)
            // 3) If not, warn that they need to create a new instance specific categoryRoot/generalclassifiable/*/" +listName+"-Documents-Type (area, status ...)
            Set<QName> types = new HashSet<QName>(1, 1.0f);
            types.add(LyseProjectModel.TYPE_PROJECT);
            int added = 0;
            int skipped = 0;
            // The type filter limits the walk to children of the project type, so other sites
            // under the Sites folder are never visited.
            List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(sitesNodeRef, types);
            for(ChildAssociationRef siteChildAssoc : childAssocs)
            {
            	NodeRef siteNodeRef = siteChildAssoc.getChildRef();
            	String sitePreset =  (String) nodeService.getProperty(siteNodeRef, SiteModel.PROP_SITE_PRESET);
                {
                	SiteInfo siteInfo = siteService.getSite(siteNodeRef);
                	// The comparison is exact and case-sensitive; every other site is logged and
                	// skipped.
                	if(argSiteShortName != null && ! siteInfo.getShortName().equals(argSiteShortName))
                	{
                		LOGGER.info("not processing site named "+siteInfo.getShortName());
                		continue;
                	}
                	LOGGER.info("Checking if "+siteInfo.getShortName()+" contains any lysedl:genericDocumentLists");
                	// A site without a dataLists container has no lists to migrate, so it is
                	// skipped and adds nothing to processedLists.
                	NodeRef datalistContainer = siteService.getContainer(siteInfo.getShortName(), "dataLists");
                	if(datalistContainer == null)
                	{
                		continue;
                	}
                    // Only data lists whose item-type property equals exactly this string are
                    // selected; lists of any other item type are left alone.
                    List<ChildAssociationRef> genericDocumentLists = nodeService.getChildAssocsByPropertyValue(datalistContainer, DataListModel.PROP_DATALIST_ITEM_TYPE, "lysedl:genericDocumentList");

                	for(ChildAssociationRef childAssociationRef:genericDocumentLists)
                	{
                		NodeRef genericDocumentList = childAssociationRef.getChildRef();
                		String listName = (String)nodeService.getProperty(genericDocumentList, ContentModel.PROP_NAME);
                		LOGGER.info("processing list named "+listName+" in site "+siteInfo.getShortName());
                		// note: the site in the instance list may not be the same as in the generic list.
                        SiteInfo site = projectService.getProjectForNode(siteNodeRef);
                    	// The search only checks whether the project's own category folder exists;
                    	// the nodes it returns are not used beyond that check.
                    	List<NodeRef> nodeRefs = searchService.selectNodes(
                    			nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE),
                                "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:"+site.getShortName(),
                                null,
                                namespaceService,
                                false);
                    	if (!nodeRefs.isEmpty()) //only process the categories for documents if the list categories is set up
                    	{
                    		//area
                    		processCategory(siteInfo, listName, site, "area", dryRun);
                    		//type
                    		processCategory(siteInfo, listName, site, "type", dryRun);
                    		//status
                    		processCategory(siteInfo, listName, site, "status", dryRun);
                    	}
                        // Because this count sits outside the if, the returned total includes
                        // lists whose categories were never set up and so were not migrated.
                        processedLists++; //Count them all, even if the categories are not set up.
                	}
                	
                }
            }
        }
        else
        {
            throw new IllegalStateException("Sites Space not found in Company Home!");
        }
        return "Processed categories for " + processedLists + " Generic Document lists";
    }

	private void processCategory(SiteInfo siteInfo, String listName, SiteInfo site, String categoryName, boolean dryRun)
	{
		// The list name is ISO9075-encoded so that characters illegal in an XPath step are
		// escaped, while the site short name is inserted as is. For example, site p1, list "My
		// List" and category area give .../cm:p1/cm:My_x0020_List-Documents-area.
		String xPathListInstanceCategoryName = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:"+site.getShortName()+"/cm:"+ISO9075.encode(listName)+"-Documents-"+categoryName;
		LOGGER.info("Searching for instance list with xpath "+xPathListInstanceCategoryName);
		List<NodeRef> nodeRefs = searchService.selectNodes(
				nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE),
		        xPathListInstanceCategoryName,
		        null,
		        namespaceService,
		        false);
		// A missing target category is only warned about; nothing is deleted or copied for that
		// list and category.
		if(nodeRefs.isEmpty())
		{
	        LOGGER.warn("Instance category is not present for Documents-"+categoryName+", add it manually in site: " + siteInfo.getShortName()+" for list with cm:name "+listName);
		}
		else
		{
	        LOGGER.info("Found a "+categoryName+" category, deleting the default values ("+categoryName+" 1 and "+categoryName+" 2)");
			// Only the first match is used as the copy destination.
			NodeRef newAreaParentCategory = nodeRefs.get(0); //Copy to the parent of Type 'Area' if it exists
			//Create a query for the same category but without the list name to get the values from the generic list.
			if(!dryRun)
			{
    		    // Removes the placeholder children, such as "area 1" and "area 2", from the target
    		    // before values are copied in; a dry run skips this.
    		    deleteChildByName(newAreaParentCategory, categoryName+" 1");
    		    deleteChildByName(newAreaParentCategory, categoryName+" 2");
			}
			// The source is the shared Documents-<category> folder under the project, without the
			// list name, and it holds the generic values.
			String xPath = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:"+site.getShortName()+"/cm:Documents-"+categoryName;
			LOGGER.info("Looking for old category to copy values from, xpath: " + xPath);
	    	List<NodeRef> values = searchService.selectNodes(
	    			nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE),
	    	        xPath,
	    	        null,
	    	        namespaceService,
	    	        false);
	    	if(CollectionUtils.isNotEmpty(values))
	    	{
        		LOGGER.info("Found old categories, copies the subcategories to the new node.");
        		NodeRef valuesParent = values.get(0);
            	LOGGER.info("The parent to copy children from :"+ nodeService.getProperty(valuesParent, ContentModel.PROP_NAME));
        		//Now delete the default values from the old category as well
        		LOGGER.info("Deleting the default values ("+categoryName+" 1 and "+categoryName+" 2) from new category as well...");
    		    if(!dryRun)
    		    {
    		        // These placeholders are deleted from the source before its children are
    		        // listed below, so they are not copied into the target.
    		        deleteChildByName(valuesParent, categoryName+" 1");
    		        deleteChildByName(valuesParent, categoryName+" 2");
    		    }    	    	
            	// All child associations of the source are taken, whatever their association type.
            	List<ChildAssociationRef> childValues = nodeService.getChildAssocs(valuesParent);
            	if(CollectionUtils.isNotEmpty(childValues))
            	{
            		for(ChildAssociationRef childAssoc : childValues)
            		{
            	    	String name = (String) nodeService.getProperty(childAssoc.getChildRef(), ContentModel.PROP_NAME);
            	    	try
            	    	{
            	    		LOGGER.info("copying node with name "+name +" to nodeRef "+newAreaParentCategory);
    	    	    	   // In a dry run the loop only logs each name, and nothing is looked up,
    	    	    	   // copied or marked.
    	    	    	   if(!dryRun)
    	    	    	   {
    	    		    		// A subcategory with the same name already in the target is
    	    		    		// skipped, so running the patch again does not create duplicates
    	    		    		// or mark the source a second time.
    	    		    		NodeRef nodeRef = nodeService.getChildByName(newAreaParentCategory, ContentModel.ASSOC_SUBCATEGORIES, name);
    	    			    	if(nodeRef != null)
    	    			    	{
    	    			    		LOGGER.info("It already existed a subcategory with name "+name+ " in this parent, continuing ");
    	    			    		continue;
    	    			    	}
            	    			// copyChildren is false, so only the subcategory node itself is
            	    			// copied, not any nodes beneath it.
            	    			copyService.copyAndRename(childAssoc.getChildRef(), newAreaParentCategory, ContentModel.ASSOC_SUBCATEGORIES, null, false);
            	    			//If successful, mark as ready for deletion
            	    			LOGGER.info("Adding pending lyse:categoryPendingDelete aspect to source category "+childAssoc.getChildRef()+" for later deletion...");
            	    			// The source is marked with the pending-delete aspect rather than
            	    			// deleted. The mark is added only after the copy returns, because
            	    			// a copy exception jumps to the catch.
            	    			nodeService.addAspect(childAssoc.getChildRef(), LyseModel.ASPECT_CATEGORY_PENDING_DELETE, null);
    	    	    	   }
            	    	}
            	    	catch(Exception e)
            	    	{
            	    		// Each child's failure is caught and logged, so one bad subcategory
            	    		// does not stop the others or the remaining categories.
            	    		LOGGER.warn("Failed to copy subcategory named "+name+" continuing with next...",e);
            	    	}
            		}    		
            	}
	    	}
	    	else //no values found in the categoryRoot
	    	{
	        	LOGGER.info(xPath + " did not return any child nodes...");
	    	}
		}
	}

    private void deleteChildByName(NodeRef parentNodeRef, String name)
    {
    	// The lookup is by name under the subcategories association. A missing child leads to no
    	// call, so repeated calls for the same name do nothing after the first deletion.
    	NodeRef childByName = nodeService.getChildByName(parentNodeRef, ContentModel.ASSOC_SUBCATEGORIES, name);
    	if(childByName != null && nodeService.exists(childByName))
    	{
    		nodeService.deleteNode(childByName);
    		LOGGER.info("deleted category");
    	}
    }
    
    public String addSiteShortnameToWorkflows()
    {
    	int success = 0;
    	int noneed = 0;
    	int error = 0;
    	// The counters are incremented per task, not per workflow instance, although the returned
    	// message speaks of workflows.
    	List<WorkflowInstance> activeWorkflows = workflowService.getActiveWorkflows();
    	for(WorkflowInstance wf:activeWorkflows)
    	{
    		final String workflowId = wf.getId();
    		final WorkflowTaskQuery query = new WorkflowTaskQuery();
    		query.setProcessId(workflowId);
    		// All tasks of each active workflow instance are fetched by its process id.
    		List<WorkflowTask> tasks = workflowService.queryTasks(query, false);
    		for(WorkflowTask task : tasks)
    		{
    			Map<QName, Serializable> properties = task.getProperties();
    			//By using getProperty if the siteshortname is in the workflow instance variables, we may end up not 
    			//getting the workflow-specific task-id added to the task-specific variables in the tasks
                NodeRef nodeRef = (NodeRef) properties.get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
                String shortName = (String) properties.get(LyseWorkflowModel.SITE);
                // A task counts as already done only if its site value is non-empty and names a
                // site that still exists; a stale name falls through and is recomputed.
                if(StringUtils.isNotEmpty(shortName) && siteService.hasSite(shortName))
                {
                	noneed++; // Count the ones where it is already set
                	continue;
                }
                // Without the related data-list item there is no node from which to derive the
                // site, so the task is counted as an error and left unchanged.
                if(nodeRef == null)
                {
                	error++; // Can't determine siteShortNAme without the list-item assoc
                	continue; // skipping calls below, will throw exception
                }
                else if(!nodeService.exists(nodeRef))
                {
                	error++; // Can't determine siteShortNAme without the list-item assoc, perhaps the list has been deleted
                	continue; // skipping calls below, will throw exception
                }
                // The site is taken from the data-list item's location in the repository; an empty
                // result means the item is not inside a site.
                String siteShortName = siteService.getSiteShortName(nodeRef);
                if(StringUtils.isNotEmpty(siteShortName))
                {
                    // The site entry is written into the task's own property map, which is then
                    // sent back whole through updateTask with no associations added or removed.
                    properties.put(LyseWorkflowModel.SITE, siteShortName);
                    workflowService.updateTask(task.getId(), properties, null, null);
                    success++;
                    continue;
                }
                else
                {
                	// Items that exist but lie outside any site are counted as errors, like tasks
                	// with a missing item.
                	error++;
                }
    		}
    	}
    	return "Successfully added site to " +success+" workflows. Failed: "+error + " and skipped: "+noneed;
    }
}
