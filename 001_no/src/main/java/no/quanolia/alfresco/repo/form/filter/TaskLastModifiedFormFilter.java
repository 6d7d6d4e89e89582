/*
 * Stamps a workflow task with the current time each time its form is persisted. afterPropertiesSet
 * runs once the namespace service is injected and turns the task's last-modified property QName
 * into its form field name. beforePersist then adds the current Date under that name with
 * overwrite. The generate and afterPersist hooks do nothing.
 */
package no.quanolia.alfresco.repo.form.filter;

import java.util.Date;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;

import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.processor.AbstractFilter;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.NamespaceService;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * The filter is used to make sure the task's last modified property gets set
 * 
 */

public class TaskLastModifiedFormFilter extends AbstractFilter<WorkflowTask, WorkflowTask> implements
        InitializingBean
{
    private static final Logger LOGGER = Logger.getLogger(TaskLastModifiedFormFilter.class);
    private NamespaceService namespaceService;
    /**
     * Form field key, e.g. a property p:lastModified becomes prop_p_lastModified; it is null until
     * afterPropertiesSet runs.
     */
    private String lastModifiedField;

    @Override
    public void beforeGenerate(WorkflowTask item, List<String> fields, List<String> forcedFields, Form form,
            Map<String, Object> context)
    {

    }

    @Override
    public void afterGenerate(WorkflowTask item, List<String> fields, List<String> forcedFields, Form form,
            Map<String, Object> context)
    {
    }

    @Override
    public void beforePersist(WorkflowTask item, FormData data)
    {
        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace("Setting field " + lastModifiedField);
        }
        // Overwrite is true, so the stored value is the save time even if the submitted form
        // carried its own value for this field.
        data.addFieldData(lastModifiedField, new Date(), true);
    }

    @Override
    public void afterPersist(WorkflowTask item, FormData data, WorkflowTask persistedObject)
    {

    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // Stops bean creation at once if the namespace service is missing, rather than failing
        // later when the field name is built.
        Assert.notNull(namespaceService, "You need to provide an instance of NamespaceService!");

        lastModifiedField = "prop_"
                + LyseWorkflowModel.PROP_TASK_LAST_MODIFIED.toPrefixString(namespaceService).replace(':', '_');

    }

    public void setNamespaceService(NamespaceService namespaceService)
    {
        this.namespaceService = namespaceService;
    }
}
