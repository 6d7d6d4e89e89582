// Stand-in for the repository host: the beans the workflow engine exposes to listeners and expressions.
package stubs.repo.workflow;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

import org.alfresco.service.ServiceRegistry;
import org.springframework.context.ApplicationContext;

/**
 * The service registry under "services", and every bean of the Spring context under its id. Looked
 * up when asked, so the engine can be built before the beans it names.
 */
public class WorkflowBeans extends AbstractMap<Object, Object> {

    public static final String SERVICES = "services";

    private final ApplicationContext applicationContext;

    public WorkflowBeans(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public ServiceRegistry getServiceRegistry() {
        return (ServiceRegistry) applicationContext.getBean("ServiceRegistry");
    }

    @Override
    public boolean containsKey(Object key) {
        return SERVICES.equals(key) || (key instanceof String && applicationContext.containsBean((String) key));
    }

    @Override
    public Object get(Object key) {
        if (SERVICES.equals(key)) {
            return getServiceRegistry();
        }
        if (key instanceof String && applicationContext.containsBean((String) key)) {
            return applicationContext.getBean((String) key);
        }
        return null;
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        throw new UnsupportedOperationException("The workflow beans are looked up by name only");
    }
}
