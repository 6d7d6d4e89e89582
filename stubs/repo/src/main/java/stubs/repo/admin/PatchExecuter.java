// Stand-in for the repository host: applies every patch bean of the context once, in definition order.
package stubs.repo.admin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.alfresco.repo.admin.patch.AbstractPatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import stubs.repo.PatchRunner;

public class PatchExecuter implements ApplicationContextAware, PatchRunner {

    private static final Log LOGGER = LogFactory.getLog(PatchExecuter.class);

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void applyPatches() {
        applyOutstandingPatches();
    }

    /**
     * Applies the patches not yet applied. A failing patch is logged with its cause and the others
     * still run. Returns each patch's result (or failure message) by bean name.
     */
    public Map<String, String> applyOutstandingPatches() {
        Map<String, String> results = new LinkedHashMap<String, String>();
        for (Map.Entry<String, AbstractPatch> entry : applicationContext.getBeansOfType(AbstractPatch.class).entrySet()) {
            AbstractPatch patch = entry.getValue();
            if (patch.isApplied()) {
                continue;
            }
            try {
                results.put(entry.getKey(), patch.apply());
            } catch (RuntimeException e) {
                LOGGER.error("Patch " + entry.getKey() + " failed", e);
                results.put(entry.getKey(), "FAILED: " + e.getMessage());
            }
        }
        return results;
    }
}
