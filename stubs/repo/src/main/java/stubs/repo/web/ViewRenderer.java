// Stand-in for the repository host: renders web script views with FreeMarker from the classpath, with the template
// processor's root objects in the model.
package stubs.repo.web;

import java.io.StringWriter;
import java.util.Map;

import freemarker.cache.ClassTemplateLoader;
import freemarker.core.InvalidReferenceException;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.Template;
import stubs.repo.jscript.ProcessorExtensionRegistry;
import stubs.repo.svc.TemplateServiceImpl;

public class ViewRenderer {

    private final Configuration configuration;
    private final ProcessorExtensionRegistry processor;

    public ViewRenderer(ProcessorExtensionRegistry processor) {
        this.processor = processor;
        configuration = new Configuration(Configuration.VERSION_2_3_32);
        configuration.setTemplateLoader(new ClassTemplateLoader(ViewRenderer.class.getClassLoader(), ""));
        configuration.setObjectWrapper(new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_32).build());
        configuration.setDefaultEncoding("UTF-8");
        configuration.setOutputEncoding("UTF-8");
        configuration.setNumberFormat("computer");
        configuration.setBooleanFormat("c");
        // A missing or null value prints nothing; other errors fail the view.
        configuration.setTemplateExceptionHandler((exception, environment, out) -> {
            if (!(exception instanceof InvalidReferenceException)) {
                throw exception;
            }
        });
        configuration.setLogTemplateExceptions(false);
    }

    public boolean exists(String path) {
        return ViewRenderer.class.getClassLoader().getResource(path) != null;
    }

    public String render(String path, Map<String, Object> model) throws Exception {
        Template template = configuration.getTemplate(path);
        StringWriter out = new StringWriter();
        template.process(TemplateServiceImpl.withExtensions(processor, model), out);
        return out.toString();
    }
}
