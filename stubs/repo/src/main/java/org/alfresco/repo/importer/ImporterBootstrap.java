// Stand-in for the repository host: the store's bootstrap settings and its bootstrap views.
package org.alfresco.repo.importer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.view.ImporterService;
import org.alfresco.service.cmr.view.Location;
import org.apache.commons.io.IOUtils;

/**
 * Holds the store and the configuration (names of the well-known folders, e.g.
 * {@code spaces.company_home.childname}) that code uses to find them. {@link #bootstrap()} imports
 * each bootstrap view: a properties entry with {@code path} (the parent path, where
 * {@code ${key}} is replaced from the configuration) and {@code location} (classpath of the view).
 */
public class ImporterBootstrap {

    private ImporterService importerService;
    private String storeUrl = "workspace://SpacesStore";
    private Properties configuration = new Properties();
    private List<Properties> bootstrapViews = Collections.emptyList();

    public void setImporterService(ImporterService importerService) {
        this.importerService = importerService;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    public void setConfiguration(Properties configuration) {
        this.configuration = configuration;
    }

    public void setBootstrapViews(List<Properties> bootstrapViews) {
        this.bootstrapViews = bootstrapViews;
    }

    public Properties getConfiguration() {
        return configuration;
    }

    public StoreRef getStoreRef() {
        return new StoreRef(storeUrl);
    }

    /** Imports the bootstrap views in order. */
    public void bootstrap() {
        // Imports on every call, while the repository's bootstrap skips a store that already
        // exists and only imports into a new one.
        for (Properties view : bootstrapViews) {
            String location = view.getProperty("location");
            InputStream in = getClass().getClassLoader().getResourceAsStream(location);
            if (in == null) {
                throw new AlfrescoRuntimeException("Bootstrap view not found on the classpath: " + location);
            }
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            try {
                Location target = new Location(getStoreRef());
                target.setPath(resolve(view.getProperty("path", "/")));
                importerService.importView(reader, target, null, null);
            } finally {
                IOUtils.closeQuietly(reader);
            }
        }
    }

    private String resolve(String path) {
        String resolved = path;
        for (String key : configuration.stringPropertyNames()) {
            resolved = resolved.replace("${" + key + "}", configuration.getProperty(key));
        }
        return resolved;
    }
}
