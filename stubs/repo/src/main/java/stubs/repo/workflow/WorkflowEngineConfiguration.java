// Stand-in for the repository host: the Activiti engine configuration (service registry as "services", node variables,
// task-assigned mails).
package stubs.repo.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.activiti.engine.delegate.event.ActivitiEventListener;
import org.activiti.engine.impl.variable.VariableType;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

public class WorkflowEngineConfiguration extends SpringProcessEngineConfiguration {

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        super.setApplicationContext(applicationContext);
        WorkflowBeans workflowBeans = new WorkflowBeans(applicationContext);
        setBeans(workflowBeans);
        List<VariableType> types = new ArrayList<VariableType>();
        types.add(new ScriptNodeVariableType(workflowBeans));
        types.add(new ScriptNodeListVariableType(workflowBeans));
        setCustomPreVariableTypes(types);
        List<ActivitiEventListener> notification = Collections.<ActivitiEventListener>singletonList(new TaskNotificationListener(applicationContext));
        setTypedEventListeners(Collections.singletonMap("TASK_CREATED,TASK_ASSIGNED", notification));
    }
}
