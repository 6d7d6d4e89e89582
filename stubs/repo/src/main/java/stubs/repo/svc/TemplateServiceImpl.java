// Stand-in for the repository host: FreeMarker templates from a string, a content node or the classpath, with the
// template processor's root objects in the model.
package stubs.repo.svc;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.TemplateService;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import stubs.repo.jscript.ProcessorExtensionRegistry;

public class TemplateServiceImpl implements TemplateService {

    public static final String ENGINE_FREEMARKER = "freemarker";

    private final Configuration configuration;

    private ContentService contentService;
    private ProcessorExtensionRegistry processor;

    public TemplateServiceImpl() {
        configuration = new Configuration(Configuration.VERSION_2_3_32);
        configuration.setDefaultEncoding("UTF-8");
        configuration.setTemplateLoader(new ClassTemplateLoader(TemplateServiceImpl.class, "/"));
        configuration.setObjectWrapper(new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_32).build());
    }

    public void setContentService(ContentService contentService) {
        this.contentService = contentService;
    }

    public void setProcessor(ProcessorExtensionRegistry processor) {
        this.processor = processor;
    }

    /** The template is a content node (node reference string) or a classpath path. */
    @Override
    public String processTemplate(String engine, String template, Object model) {
        checkEngine(engine);
        if (NodeRef.isNodeRef(template)) {
            ContentReader reader = contentService.getReader(new NodeRef(template), ContentModel.PROP_CONTENT);
            if (reader == null || !reader.exists()) {
                throw new AlfrescoRuntimeException("Template node has no content: " + template);
            }
            return process(template, reader.getContentString(), model);
        }
        try {
            Template loaded = configuration.getTemplate(template.startsWith("/") ? template.substring(1) : template);
            return render(loaded, model);
        } catch (IOException e) {
            throw new AlfrescoRuntimeException("Failed to load template " + template, e);
        }
    }

    @Override
    public String processTemplateString(String engine, String template, Object model) {
        checkEngine(engine);
        return process("string", template, model);
    }

    private String process(String name, String source, Object model) {
        try {
            return render(new Template(name, source, configuration), model);
        } catch (IOException e) {
            throw new AlfrescoRuntimeException("Failed to read template " + name, e);
        }
    }

    private String render(Template template, Object model) {
        try {
            StringWriter out = new StringWriter();
            template.process(withExtensions(processor, model), out);
            return out.toString();
        } catch (TemplateException | IOException e) {
            throw new AlfrescoRuntimeException("Failed to process template " + template.getName() + ": " + e.getMessage(), e);
        }
    }

    /** The root objects of the processor, then the model's entries (a map model only). */
    @SuppressWarnings("unchecked")
    public static Object withExtensions(ProcessorExtensionRegistry processor, Object model) {
        if (processor == null || !(model instanceof Map)) {
            return model;
        }
        Map<String, Object> merged = new HashMap<String, Object>(processor.getExtensions());
        merged.putAll((Map<String, Object>) model);
        return merged;
    }

    private static void checkEngine(String engine) {
        if (engine != null && !ENGINE_FREEMARKER.equals(engine)) {
            throw new AlfrescoRuntimeException("Unknown template engine " + engine);
        }
    }
}
