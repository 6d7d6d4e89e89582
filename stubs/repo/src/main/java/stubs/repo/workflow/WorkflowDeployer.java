// Stand-in for the repository host: deploys a module's workflow definitions when the context has started.
package stubs.repo.workflow;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.activiti.engine.RepositoryService;
import stubs.repo.dictionary.DictionaryServiceImpl;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.io.ClassPathResource;

/**
 * The models (task model files, classpath locations) are loaded into the dictionary when the bean
 * is made; the workflow definitions are deployed when the context has started. Each entry of
 * workflowDefinitions names engineId ("activiti"), location (a classpath resource), mimetype and
 * redeploy ("true" deploys a new version even when the same definition is deployed).
 */
public class WorkflowDeployer implements InitializingBean, ApplicationListener<ContextRefreshedEvent> {

    private static final Logger LOGGER = Logger.getLogger(WorkflowDeployer.class);

    private RepositoryService repositoryService;
    private DictionaryServiceImpl dictionaryDAO;
    private List<Properties> workflowDefinitions = new ArrayList<Properties>();
    private List<String> models = new ArrayList<String>();
    private boolean deployed;

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public void setDictionaryDAO(DictionaryServiceImpl dictionaryDAO) {
        this.dictionaryDAO = dictionaryDAO;
    }

    public void setWorkflowDefinitions(List<Properties> workflowDefinitions) {
        this.workflowDefinitions = workflowDefinitions;
    }

    public void setModels(List<String> models) {
        this.models = models;
    }

    @Override
    public void afterPropertiesSet() throws IOException {
        for (String model : models) {
            try (InputStream input = new ClassPathResource(model).getInputStream()) {
                LOGGER.info("Loaded workflow model " + dictionaryDAO.loadModel(input) + " from " + model);
            }
        }
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        if (deployed) {
            return;
        }
        deployed = true;
        for (Properties definition : workflowDefinitions) {
            String engineId = definition.getProperty("engineId", "activiti");
            if (!"activiti".equals(engineId)) {
                throw new IllegalStateException("Unknown workflow engine " + engineId);
            }
            // The mimetype property is never read in this stub, whereas the repository's workflow
            // deployer passes it along with the definition to the workflow service.
            String location = definition.getProperty("location");
            boolean redeploy = Boolean.parseBoolean(definition.getProperty("redeploy", "false"));
            try (InputStream input = new ClassPathResource(location).getInputStream()) {
                org.activiti.engine.repository.DeploymentBuilder deployment = repositoryService.createDeployment()
                        .name(location).addInputStream(resourceName(location), input);
                if (!redeploy) {
                    deployment.enableDuplicateFiltering();
                }
                deployment.deploy();
                LOGGER.info("Deployed workflow definition " + location);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read workflow definition " + location, e);
            }
        }
    }

    private static String resourceName(String location) {
        String name = location.substring(location.lastIndexOf('/') + 1);
        return name.endsWith(".bpmn20.xml") || name.endsWith(".bpmn") ? name : name + ".bpmn20.xml";
    }
}
