// Stand-in for the repository host: a workflow task as scripts see it.
package org.alfresco.repo.workflow.jscript;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.repo.jscript.ScriptableQNameMap;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.QName;
import org.mozilla.javascript.Scriptable;

public class JscriptWorkflowTask implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final ScriptableQNameMap<String, Serializable> properties;

    /**
     * Only the id and properties are copied from the task and the scope argument goes unused,
     * whereas the public class also exposes fields such as the task's name, title and description
     * to scripts.
     */
    public JscriptWorkflowTask(WorkflowTask task, ServiceRegistry serviceRegistry, Scriptable scope) {
        this.id = task.getId();
        this.properties = new ScriptableQNameMap<String, Serializable>(serviceRegistry.getNamespaceService());
        Map<QName, Serializable> taskProperties = task.getProperties();
        if (taskProperties != null) {
            for (Map.Entry<QName, Serializable> entry : taskProperties.entrySet()) {
                asQNameMap(properties).put(entry.getKey(), entry.getValue());
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Map<Object, Serializable> asQNameMap(Map properties) {
        return properties;
    }

    public String getId() {
        return id;
    }

    /** The task's properties keyed by QName; a "prefix:name" key finds them too. */
    public ScriptableQNameMap<String, Serializable> getProperties() {
        return properties;
    }
}
