// Stand-in for the repository host: imports the start-up data file (an XML view) into company home.
package stubs.repo.importer;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.alfresco.repo.model.Repository;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.view.ImporterService;
import org.alfresco.service.cmr.view.Location;
import org.alfresco.service.transaction.TransactionService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

import stubs.repo.StartupImporter;

/**
 * The file is a path, or "classpath:..." for a classpath resource. Its nodes are imported as they stand:
 * behaviours are off during the import, so the data keeps the state the file gives it.
 */
public class StartupViewImporter implements StartupImporter {

    private static final Log LOGGER = LogFactory.getLog(StartupViewImporter.class);

    private ImporterService importerService;
    private Repository repositoryHelper;
    private TransactionService transactionService;
    private BehaviourFilter behaviourFilter;

    public void setImporterService(ImporterService importerService) {
        this.importerService = importerService;
    }

    public void setRepositoryHelper(Repository repositoryHelper) {
        this.repositoryHelper = repositoryHelper;
    }

    public void setTransactionService(TransactionService transactionService) {
        this.transactionService = transactionService;
    }

    public void setBehaviourFilter(BehaviourFilter behaviourFilter) {
        this.behaviourFilter = behaviourFilter;
    }

    @Override
    public void importFile(String location) throws Exception {
        Resource resource = location.startsWith("classpath:") ? new DefaultResourceLoader().getResource(location)
                : new FileSystemResource(location);
        if (!resource.exists()) {
            throw new IllegalArgumentException("Start-up data file not found: " + location);
        }
        transactionService.getRetryingTransactionHelper().doInTransaction(
                new RetryingTransactionHelper.RetryingTransactionCallback<Void>() {
                    @Override
                    public Void execute() throws Throwable {
                        behaviourFilter.disableBehaviour();
                        try (Reader reader = new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8)) {
                            importerService.importView(reader, new Location(repositoryHelper.getCompanyHome()), null, null);
                        } finally {
                            behaviourFilter.enableBehaviour();
                        }
                        return null;
                    }
                }, false, true);
        LOGGER.info("Imported start-up data file " + location);
    }
}
