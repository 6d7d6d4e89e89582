/*
 * Before a task form is generated, puts the current date into a task property chosen by the task's
 * name. The mapping is configured as task name to property string and is converted to QNames once
 * in setTaskPropertyMapping. afterPropertiesSet fails startup if no mapping was given. The other
 * phases do nothing.
 */
package no.quanolia.alfresco.repo.form.filter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.processor.AbstractFilter;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class SetCurrentDateTaskFormFilter extends AbstractFilter<WorkflowTask, WorkflowTask> implements InitializingBean {
    private static final Logger LOGGER = Logger.getLogger(SetCurrentDateTaskFormFilter.class);

    private Map<String, QName> taskPropertyMapping;

    @Override
    public void beforeGenerate(WorkflowTask item, List<String> fields, List<String> forcedFields, Form form,
            Map<String, Object> context) {
        // The lookup key is the task's name, so tasks with no mapping entry are left untouched.
        String task = item.getName();
        if (taskPropertyMapping.containsKey(task)) {
            QName propertyToSet = taskPropertyMapping.get(task);
            // A fresh Date for each call, so the value reflects when this form was generated.
            Date value = new Date();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Setting property %s of task %s to %s", propertyToSet, task, value));
            }
            // The date is written into the map returned by the task's getProperties, under the
            // mapped QName.
            item.getProperties().put(propertyToSet, value);
        }
    }

    @Override
    public void afterGenerate(WorkflowTask item, List<String> fields, List<String> forcedFields, Form form,
            Map<String, Object> context) {
    }

    @Override
    public void beforePersist(WorkflowTask item, FormData data) {
    }

    @Override
    public void afterPersist(WorkflowTask item, FormData data, WorkflowTask persistedObject) {
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(taskPropertyMapping, "You need to provide a taskPropertyMapping!");
    }

    public void setTaskPropertyMapping(Map<String, String> taskPropertyMapping) {
        // The incoming map is copied into a new map keyed by the same task names. The assertion in
        // afterPropertiesSet only covers the case where this setter is never called.
        this.taskPropertyMapping = new HashMap<String, QName>(taskPropertyMapping.size());
        for (String task : taskPropertyMapping.keySet()) {
            // QName.createQName with a single string parses the full "{namespace}localName" form,
            // so mapped values must use the namespace URI rather than a prefix.
            QName property = QName.createQName(taskPropertyMapping.get(task));
            this.taskPropertyMapping.put(task, property);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Task: %s, property: %s", task, property));
            }
        }
    }
}
