/*
 * Fills a workflow task's form values from a data list item linked to the task. getPropertyValues
 * reads the task's own association and property maps from the base processor and follows the
 * related-item association. If that node exists and its type derives from one of the configured
 * datalistTypes, each property or association value the item holds is copied over the task value.
 * The names considered come from the task's base type and, recursively, its default aspects.
 * getAssociationValues hands back the same merged map. setDatalistTypes resolves names through the
 * inherited namespaceService, so that service must be injected before it is called.
 */
package no.quanolia.alfresco.repo.form.processor.task;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseWorkflowModel;
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.forms.processor.workflow.TaskFormProcessor;
import org.alfresco.service.cmr.dictionary.AspectDefinition;
import org.alfresco.service.cmr.dictionary.ClassDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;

/**
 * Processes {@link WorkflowTask} details based on which data list item it's
 * related to.
 */
public class LyseTaskFormProcessor extends TaskFormProcessor
{
    /**
     * Names never copied from the item: the relating association itself, plus owner and created,
     * so the task keeps its own values for these.
     */
    private static final Collection<QName> IGNORE_LIST = Arrays.asList(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM,
            org.alfresco.model.ContentModel.PROP_OWNER, org.alfresco.model.ContentModel.PROP_CREATED);
    private static final Logger LOGGER = Logger.getLogger(LyseTaskFormProcessor.class);
    /**
     * Configured data list types as QNames. While empty, isApplicableForType returns false and no
     * task is ever merged.
     */
    private final Set<QName> datalistTypes = new HashSet<QName>();
    private LyseNodeUtils lyseNodeUtils;

    public void setLyseNodeUtils(LyseNodeUtils lyseNodeUtils)
    {
        this.lyseNodeUtils = lyseNodeUtils;
    }

    /**
     * Adds to the existing set rather than replacing it, and repeated names collapse into one
     * entry.
     */
    public void setDatalistTypes(Collection<String> datalistTypes)
    {
        for (String datalistType : datalistTypes)
        {
            QName qName = QName.createQName(datalistType, namespaceService);
            if (LOGGER.isTraceEnabled())
            {
                LOGGER.trace("Adding data list type: " + qName);
            }
            this.datalistTypes.add(qName);
        }
    }

    /**
     * Gathers the class's property names plus those of each default aspect, recursing into aspects
     * of aspects; the true argument asks for inherited default aspects too, and overlaps merge in
     * the set.
     */
    private Set<QName> getProperties(ClassDefinition classDefinition)
    {
        Set<QName> properties = new HashSet<QName>();
        properties.addAll(classDefinition.getProperties().keySet());
        List<AspectDefinition> aspects = classDefinition.getDefaultAspects(true);
        for (AspectDefinition aspect : aspects)
        {
            properties.addAll(getProperties(aspect));
        }
        return properties;
    }

    /**
     * Same recursive walk as getProperties, but collecting association names.
     */
    private Set<QName> getAssociations(ClassDefinition classDefinition)
    {
        Set<QName> associations = new HashSet<QName>();
        associations.addAll(classDefinition.getAssociations().keySet());
        List<AspectDefinition> aspects = classDefinition.getDefaultAspects(true);
        for (AspectDefinition aspect : aspects)
        {
            associations.addAll(getAssociations(aspect));
        }
        return associations;
    }

    /**
     * Returns the base processor's property map with entries overwritten from the related data
     * list item. The association map is read only to find that item. Association targets copied
     * from the item end up in the returned map as collections of NodeRefs. With no related item, a
     * deleted item or an unconfigured type, the base property values come back unchanged.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Map<QName, Serializable> getPropertyValues(WorkflowTask task)
    {
        // Calls super, not this class's override: the override below delegates back to this method
        // and would recurse.
        Map<QName, Serializable> taskAssociationValues = super.getAssociationValues(task);
        Map<QName, Serializable> taskPropertyValues = super.getPropertyValues(task);

        // Collect all property and association names of the task type
        Set<QName> allPropAssocs = new HashSet<QName>();
        // Properties and associations share one set because the loop later tells them apart by
        // asking the dictionary.
        allPropAssocs.addAll(getProperties(super.getBaseType(task)));
        allPropAssocs.addAll(getAssociations(super.getBaseType(task)));

        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace(String.format("Associations: %s, Properties: %s", taskAssociationValues, taskPropertyValues));
        }

        // Retrieve related data list item
        NodeRef relatedDatalistItem = (NodeRef) taskAssociationValues.get(LyseWorkflowModel.ASSOC_RELATED_DATALIST_ITEM);
        // The exists check keeps the nodeService calls below from running against a reference to a
        // deleted node.
        if (relatedDatalistItem != null && nodeService.exists(relatedDatalistItem))
        {
            if (isApplicableForType(nodeService.getType(relatedDatalistItem)))
            {
                // Used only for containsKey; each value is fetched again by name below.
                Map<QName, Serializable> datalistProperties = nodeService.getProperties(relatedDatalistItem);

                // Check last modified
                Date taskLastModified = (Date) taskPropertyValues.get(LyseWorkflowModel.PROP_TASK_LAST_MODIFIED);
                Date datalistLastModified = (Date) datalistProperties.get(ContentModel.PROP_MODIFIED);
                if (LOGGER.isTraceEnabled())
                {
                    LOGGER.trace("Task is related to data list item: " + relatedDatalistItem);
                    LOGGER.trace(String.format("Last modified, task: %s, data list item: %s", taskLastModified, datalistLastModified));
                }
                // This comparison only affects trace output; the merge below runs whichever side
                // was modified last.
                if (taskLastModified != null && taskLastModified.after(datalistLastModified))
                {
                    if (LOGGER.isTraceEnabled())
                    {
                        LOGGER.trace("Task was modified after the data list item, WHAT to do?!");
                    }
                }

                // Loop through all task properties and associations
                for (QName propertyName : allPropAssocs)
                {
                    if (IGNORE_LIST.contains(propertyName))
                    {
                        if (LOGGER.isTraceEnabled())
                        {
                            LOGGER.trace("Skipping " + propertyName);
                        }
                        continue;
                    }

                    Serializable datalistPropertyValue = null;
                    Serializable taskPropertyValue = taskPropertyValues.get(propertyName);
                    boolean hasValue = false;
                    // A name counts as an association whenever the dictionary defines one with it;
                    // everything else is treated as a property.
                    if (dictionaryService.getAssociation(propertyName) != null)
                    {
                        // Target property is an association
                        Collection<NodeRef> nodes = lyseNodeUtils.getTargetNodes(relatedDatalistItem, propertyName);
                        // An empty target list leaves hasValue false, so the task keeps its
                        // existing association value instead of being cleared.
                        if (!nodes.isEmpty())
                        {
                            datalistPropertyValue = (Serializable) nodes;
                            hasValue = true;
                        }
                        if (LOGGER.isTraceEnabled())
                        {
                            LOGGER.trace(String.format("Association %s, datalist value: %s, task value: %s", propertyName, datalistPropertyValue, taskPropertyValue));
                        }
                    }
                    else
                    {
                        // Target property is a property, simply override value
                        if (datalistProperties.containsKey(propertyName))
                        {
                            // Reached whenever the key is present, even if its value is null, so a
                            // null stored on the item still replaces the task's value.
                            datalistPropertyValue = nodeService.getProperty(relatedDatalistItem, propertyName);
                            hasValue = true;
                        }
                        if (LOGGER.isTraceEnabled())
                        {
                            LOGGER.trace(String.format("Property %s, datalist value: %s, task value: %s", propertyName, datalistPropertyValue, taskPropertyValue));
                        }
                    }

                    // Override if datalist item has value
                    if (hasValue)
                    {
                        if (LOGGER.isTraceEnabled())
                        {
                            LOGGER.trace("Overriding property " + propertyName);
                        }
                        // Writes into the map obtained from super.getPropertyValues, which is the
                        // map returned below.
                        taskPropertyValues.put(propertyName, datalistPropertyValue);
                    }
                    else
                    {
                        if (LOGGER.isTraceEnabled())
                        {
                            LOGGER.trace("Skipping property as it does not exist on the data list: " + propertyName);
                        }
                    }
                }
            }
        }

        return taskPropertyValues;
    }

    /**
     * Association lookups get the map built by getPropertyValues: task property values plus
     * whatever the item supplied for properties and associations.
     */
    @Override
    protected Map<QName, Serializable> getAssociationValues(WorkflowTask task)
    {
        return getPropertyValues(task);
    }

    /**
     * True on the first configured type for which the dictionary's isSubClass holds, so a node of
     * a subtype of any configured type qualifies; false when none match.
     */
    private boolean isApplicableForType(QName type)
    {
        for (QName datalistType : datalistTypes)
        {
            if (dictionaryService.isSubClass(type, datalistType))
            {
                if (LOGGER.isTraceEnabled())
                {
                    LOGGER.trace("Applicable for type " + type);
                }
                return true;
            }
        }
        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace("Not applicable for type " + type);
        }
        return false;
    }
}
