// Stand-in for the repository host: loads content models (and their message bundles) into the dictionary.
package stubs.repo.dictionary;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Models are resource locations or patterns (e.g. "classpath*:alfresco/module/*&#47;model/*.xml");
 * labels are resource bundle base names (e.g. "alfresco/module/lyse-repo/messages/lyse-model").
 */
public class DictionaryBootstrap implements InitializingBean {

    private static final Log LOGGER = LogFactory.getLog(DictionaryBootstrap.class);

    private DictionaryServiceImpl dictionaryDAO;
    private List<String> models = new ArrayList<String>();
    private List<String> labels = new ArrayList<String>();
    private List<String> labelPatterns = new ArrayList<String>();

    public void setDictionaryDAO(DictionaryServiceImpl dictionaryDAO) {
        this.dictionaryDAO = dictionaryDAO;
    }

    public void setModels(List<String> models) {
        this.models = models;
    }

    public void setLabels(List<String> labels) {
        this.labels = labels;
    }

    /** Patterns of ".properties" files whose bundles are registered, e.g. "classpath*:alfresco/module/*&#47;messages/*.properties". */
    public void setLabelPatterns(List<String> labelPatterns) {
        this.labelPatterns = labelPatterns;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        for (String label : labels) {
            I18NUtil.registerResourceBundle(label);
        }
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        List<String> baseNames = new ArrayList<String>();
        for (String pattern : labelPatterns) {
            for (Resource resource : resolver.getResources(pattern)) {
                String url = resource.getURL().toString();
                int root = url.lastIndexOf("alfresco/");
                if (root >= 0 && url.endsWith(".properties")) {
                    baseNames.add(url.substring(root, url.length() - ".properties".length()));
                }
            }
        }
        for (String baseName : baseNames) {
            String stripped = baseName.replaceAll("_[a-z]{2}(_[A-Z]{2})?$", "");
            if (stripped.equals(baseName) || !baseNames.contains(stripped)) {
                I18NUtil.registerResourceBundle(baseName);
            }
        }
        List<Resource> resources = new ArrayList<Resource>();
        for (String model : models) {
            String location = model.contains(":") ? model : "classpath*:" + model;
            // A location that matches nothing loads nothing and raises no error, unlike the
            // repository's bootstrap, which fails when a listed model cannot be found.
            Resource[] found = resolver.getResources(location);
            Arrays.sort(found, (a, b) -> String.valueOf(a.getFilename()).compareTo(String.valueOf(b.getFilename())));
            resources.addAll(Arrays.asList(found));
        }
        for (Resource resource : resources) {
            try (InputStream in = resource.getInputStream()) {
                Object name = dictionaryDAO.loadModel(in);
                if (name != null) {
                    LOGGER.info("Loaded model " + name + " from " + resource.getDescription());
                }
            }
        }
    }
}
