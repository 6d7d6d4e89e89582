// Stand-in for the repository host: the script service, running JavaScript with Rhino.
package stubs.repo.jscript;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.jscript.BaseScopableProcessorExtension;
import org.alfresco.repo.jscript.ScriptNode;
import org.alfresco.repo.model.Repository;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.ScriptService;
import org.alfresco.service.cmr.security.PersonService;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

/**
 * Each script runs in a new scope holding the script processor's root objects (scoped ones are
 * told the scope), companyhome, person (the current user's person node, when there is one) and
 * the model's entries.
 */
public class RhinoScriptService implements ScriptService {

    private ProcessorExtensionRegistry processor;
    private ServiceRegistry serviceRegistry;
    private Repository repositoryHelper;

    public void setProcessor(ProcessorExtensionRegistry processor) {
        this.processor = processor;
    }

    public void setServiceRegistry(ServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    public void setRepositoryHelper(Repository repositoryHelper) {
        this.repositoryHelper = repositoryHelper;
    }

    @Override
    public Object executeScript(String scriptClasspath, Map<String, Object> model) {
        String path = scriptClasspath.startsWith("/") ? scriptClasspath.substring(1) : scriptClasspath;
        try (InputStream in = RhinoScriptService.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new AlfrescoRuntimeException("Script not found on the classpath: " + scriptClasspath);
            }
            return execute(path, new String(in.readAllBytes(), StandardCharsets.UTF_8), model);
        } catch (IOException e) {
            throw new AlfrescoRuntimeException("Failed to read script " + scriptClasspath, e);
        }
    }

    @Override
    public Object executeScriptString(String script, Map<String, Object> model) {
        return execute("string", script, model);
    }

    private Object execute(String name, String script, Map<String, Object> model) {
        Context cx = Context.enter();
        try {
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            Scriptable scope = cx.initStandardObjects();
            Map<String, Object> roots = new LinkedHashMap<String, Object>(processor.getExtensions());
            roots.put("companyhome", new ScriptNode(repositoryHelper.getCompanyHome(), serviceRegistry, scope));
            NodeRef person = personNode();
            if (person != null) {
                roots.put("person", new ScriptNode(person, serviceRegistry, scope));
            }
            if (model != null) {
                roots.putAll(model);
            }
            for (Map.Entry<String, Object> root : roots.entrySet()) {
                if (root.getValue() instanceof BaseScopableProcessorExtension) {
                    ((BaseScopableProcessorExtension) root.getValue()).setScope(scope);
                }
                ScriptableObject.putProperty(scope, root.getKey(), Context.javaToJS(root.getValue(), scope));
            }
            // Only a Wrapper, a string or undefined is turned into a Java value here, so a
            // JavaScript array or object comes back as the Rhino object itself; Alfresco's Rhino
            // processor passes the result through its value converter, which turns such values
            // into Java lists and maps.
            return toJava(cx.evaluateString(scope, script, name, 1, null));
        } finally {
            for (Object root : processor.getExtensions().values()) {
                if (root instanceof BaseScopableProcessorExtension) {
                    ((BaseScopableProcessorExtension) root).setScope(null);
                }
            }
            Context.exit();
        }
    }

    private NodeRef personNode() {
        String user = AuthenticationUtil.getFullyAuthenticatedUser();
        PersonService personService = serviceRegistry.getPersonService();
        return user == null ? null : AuthenticationUtil.runAsSystem(() -> personService.getPersonOrNull(user));
    }

    private static Object toJava(Object value) {
        if (value instanceof Wrapper) {
            return ((Wrapper) value).unwrap();
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        return value == Context.getUndefinedValue() ? null : value;
    }
}
