/*
 * A form filter that sends each new meeting minutes item to its site's "Meetings" data list,
 * whatever destination the form submitted. Spring injects the five services through the setters,
 * and afterPropertiesSet checks that each one is set before the filter is used. Only beforePersist
 * does any work; the two generate hooks and afterPersist are empty. beforePersist follows a chain
 * of lookups: the submitted alf_destination node, then the site that holds it, then that site's
 * dataLists container, then the data list named "Meetings" inside it. It then replaces
 * alf_destination with that list's reference.
 */
package no.quanolia.alfresco.repo.form;

import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.service.MailService;

import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.processor.AbstractFilter;
import org.alfresco.repo.forms.processor.Filter;
import org.alfresco.service.cmr.dictionary.TypeDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.TemplateService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Form Filter implementation for Meeting Minutes DataList type.
 */
public class CreateMeetingMinutesPdfFormFilter<ItemType, PersistType> extends AbstractFilter<ItemType, PersistType>
                                                                    implements Filter<ItemType, PersistType>, InitializingBean
{
    /**
     * Written to only at trace level, and only when tracing is enabled.
     */
    private static final Log LOGGER = LogFactory.getLog(CreateMeetingMinutesPdfFormFilter.class);
    
    protected static final String ACTION_LIST_REFS_FIELD_NAME = "actionListRefs";
    
    protected SiteService siteService;
    protected MailService mailService;
    protected NodeService nodeService;
    protected TemplateService templateService;
    protected ProjectService projectService;
    
    /**
     * Spring calls this once all setters have run. Assert.notNull throws IllegalArgumentException
     * for the first service that is unset, so a bean missing any of the five fails at startup
     * rather than on the first form.
     */
    public void afterPropertiesSet() throws Exception
    {
        Assert.notNull(this.siteService, "You must provide an instance of SiteService");
        Assert.notNull(this.mailService, "You must provide an instance of lyse.mailService");
        Assert.notNull(this.nodeService, "You must provide an instance of NodeService");
        Assert.notNull(this.templateService, "You must provide an instance of TemplateService");
        Assert.notNull(this.projectService, "You must provide an instance of ProjectService");
    }

    public void beforeGenerate(ItemType item, List<String> fields, List<String> forcedFields, Form form,
            Map<String, Object> context)
    {
    }

    public void afterGenerate(ItemType item, List<String> fields, List<String> forcedFields, Form form,
            Map<String, Object> context)
    {
    }

    public void beforePersist(ItemType item, FormData data)
    {
        // Any item that is not a TypeDefinition passes through unchanged, as does a TypeDefinition
        // of any other type.
        if (item instanceof TypeDefinition)
        {
            TypeDefinition typeDef = (TypeDefinition) item;
            // This compares the type's own qualified name, so a subtype of the meeting minutes
            // type does not match and keeps its submitted destination.
            if (typeDef.getName().equals(LyseDatalistModel.TYPE_MEETING_MINUTES))
            {
                if (LOGGER.isTraceEnabled())
                    LOGGER.trace("Entered type form filter, executing custom code for the creation of meeting minutes pdf from an action list.");
                
                // Change destination folder.
                FormData.FieldData destFieldData = data.getFieldData("alf_destination");
                // The form must submit alf_destination as a node reference string. If the field is
                // missing, the value is not a valid reference, the node is outside a site, or the
                // site has no "Meetings" list, one of the next few lookups throws and the persist
                // does not go ahead.
                final NodeRef originalDestNodeRef = new NodeRef((String)destFieldData.getValue());
                // Get the site for original destination.
                final SiteInfo site = this.siteService.getSite(originalDestNodeRef);
                // Get the DataLists folder for the site
                final NodeRef datalistContainerNodeRef = this.siteService.getContainer(site.getShortName(), "dataLists");
                
                // Get destination folder for MeetingMinutes item
                NodeRef destinationRef = this.projectService.getDataListByName(datalistContainerNodeRef, "Meetings");
                
                // Point the item's destination at the Meetings data list
                // NOTE: Called before persist so that data will be in place for persisters
                data.addFieldData("alf_destination", destinationRef.toString(), true);
            }    
        }
    }

    public void afterPersist(ItemType item, FormData data, PersistType persistedObject)
    {
    }

    /**
     * Set MailService Bean
     * 
     * @param mailService MailService to use 
     */
    public void setMailService(MailService mailService)
    {
        this.mailService = mailService;
    }
    
    /**
     * Set nodeService Bean
     * 
     * @param nodeService NodeService to use 
     */
    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }
    
    /**
     * Set templateService Bean
     * 
     * @param templateService TemplateService to use 
     */
    public void setTemplateService(TemplateService templateService)
    {
        this.templateService = templateService;
    }
    
    /**
     * Set lyse.projectService Bean
     * 
     * @param projectService ProjectService to use 
     */
    public void setProjectService(ProjectService projectService)
    {
        this.projectService = projectService;
    }
    
    /**
     * Set siteService Bean
     * 
     * @param siteService SiteService to use 
     */
    public void setSiteService(SiteService siteService)
    {
        this.siteService = siteService;
    }
}
