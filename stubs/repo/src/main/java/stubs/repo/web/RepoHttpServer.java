// Stand-in for the repository host: the HTTP server for /alfresco/service (web scripts and host endpoints).
package stubs.repo.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.security.AuthorityService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Match;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

import stubs.repo.jscript.ProcessorExtensionRegistry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RepoHttpServer {

    private static final Log logger = LogFactory.getLog(RepoHttpServer.class);

    /** Classpath folders that hold web script descriptors and views. */
    public static final String[] WEBSCRIPT_ROOTS = {
        "alfresco/extension/templates/webscripts",
        "alfresco/templates/webscripts"
    };

    private static final String[] SERVICE_PREFIXES = {"/alfresco/service", "/alfresco/s"};

    private final ApplicationContext context;
    private final List<Route> routes = new ArrayList<Route>();
    private final ViewRenderer views;
    private HttpServer server;
    private ExecutorService executor;

    public RepoHttpServer(ApplicationContext context) {
        this.context = context;
        this.views = new ViewRenderer(context.getBean("freeMarkerProcessor", ProcessorExtensionRegistry.class));
    }

    /** Finds every *.desc.xml below the web script roots on the classpath. */
    public void loadWebScripts() throws Exception {
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        for (String root : WEBSCRIPT_ROOTS) {
            for (Resource resource : resolver.getResources("classpath*:" + root + "/**/*.desc.xml")) {
                String url = resource.getURL().toString();
                String descPath = url.substring(url.lastIndexOf(root + "/") + root.length() + 1);
                WebScriptDescriptor desc;
                try (InputStream in = resource.getInputStream()) {
                    desc = new WebScriptDescriptor(root, descPath, in);
                }
                for (String template : desc.getUrls()) {
                    routes.add(new Route(desc.getMethod(), new UriTemplate(template), desc, null));
                }
                logger.debug("Web script " + desc.getBeanId() + " at " + desc.getUrls());
            }
        }
    }

    public void register(HostEndpoint endpoint) {
        routes.add(new Route(endpoint.getMethod().toUpperCase(), new UriTemplate(endpoint.getUrl()), null, endpoint));
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.createContext("/alfresco/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public int getRouteCount() {
        return routes.size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = servicePath(uri.getRawPath());
            String method = exchange.getRequestMethod().toUpperCase();
            Route route = null;
            Map<String, String> vars = null;
            String extension = null;
            if (path != null) {
                // A URL extension that no template holds names the format, e.g. /testing/test.xml.
                int dot = path.lastIndexOf('.');
                String[] paths = dot > path.lastIndexOf('/') ? new String[] {path, path.substring(0, dot)} : new String[] {path};
                for (int i = 0; i < paths.length && route == null; i++) {
                    for (Route candidate : routes) {
                        if (!candidate.method.equals(method)) {
                            continue;
                        }
                        Map<String, String> m = candidate.template.match(paths[i]);
                        if (m != null && (route == null || candidate.template.score() > route.template.score())) {
                            route = candidate;
                            vars = m;
                        }
                    }
                    if (route != null && i > 0) {
                        extension = path.substring(dot + 1);
                    }
                }
            }
            if (route == null) {
                send(exchange, 404, "application/json", statusJson(404, "No web script for " + method + " " + uri.getRawPath()));
                return;
            }
            String user = basicAuthUser(exchange);
            String auth = route.descriptor != null ? route.descriptor.getAuthentication() : "user";
            if (user == null && ("user".equals(auth) || "admin".equals(auth))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"repository\"");
                send(exchange, 401, "application/json", statusJson(401, "Authentication required"));
                return;
            }
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String defaultFormat = extension != null ? extension : route.descriptor != null ? route.descriptor.getDefaultFormat() : "json";
            HttpWebScriptRequest req = new HttpWebScriptRequest(new Match(route.template.getTemplate(), vars),
                    uri.getRawQuery(), exchange.getRequestHeaders().getFirst("Content-Type"), body, defaultFormat);
            Response response = run(route, req, user, auth);
            send(exchange, response.code, response.contentType, response.bytes);
        } catch (Throwable t) {
            logger.error("Request failed", t);
            send(exchange, 500, "application/json", statusJson(500, String.valueOf(t.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private Response run(Route route, HttpWebScriptRequest req, String user, String auth) {
        final Throwable[] failure = new Throwable[1];
        try {
            if (user != null) {
                AuthenticationUtil.setFullyAuthenticatedUser(user);
            }
            if ("admin".equals(auth) && !isAdmin(user)) {
                return new Response(401, "application/json", statusJson(401, "Administrator access required"));
            }
            String tx = route.descriptor != null ? route.descriptor.getTransaction() : "required";
            RetryingTransactionHelper.RetryingTransactionCallback<Response> work = () -> {
                try {
                    return route.endpoint != null ? runEndpoint(route.endpoint, req) : runWebScript(route.descriptor, req);
                } catch (Throwable t) {
                    failure[0] = t;
                    throw t;
                }
            };
            if ("none".equals(tx)) {
                return work.execute();
            }
            RetryingTransactionHelper helper = context.getBean("retryingTransactionHelper", RetryingTransactionHelper.class);
            return helper.doInTransaction(work, false, "requiresnew".equals(tx));
        } catch (Throwable t) {
            Throwable cause = failure[0] != null ? failure[0] : t;
            for (Throwable c = cause; c != null; c = c.getCause()) {
                if (c instanceof WebScriptException) {
                    WebScriptException e = (WebScriptException) c;
                    return new Response(e.getStatus(), "application/json", statusJson(e.getStatus(), e.getMessage()));
                }
            }
            logger.error("Web script failed", cause);
            return new Response(500, "application/json", statusJson(500, String.valueOf(cause.getMessage())));
        } finally {
            AuthenticationUtil.clearCurrentSecurityContext();
        }
    }

    private boolean isAdmin(String user) {
        return user != null && context.getBean("AuthorityService", AuthorityService.class).isAdminAuthority(user);
    }

    private Response runEndpoint(HostEndpoint endpoint, HttpWebScriptRequest req) throws Exception {
        Status status = new Status();
        Object answer = endpoint.execute(req, status);
        if (answer instanceof ContentReader) {
            ContentReader reader = (ContentReader) answer;
            try (InputStream in = reader.getContentInputStream()) {
                return new Response(status.getCode(), reader.getMimetype(), in.readAllBytes());
            }
        }
        return new Response(status.getCode(), "application/json", answer == null ? "" : answer.toString());
    }

    private Response runWebScript(WebScriptDescriptor desc, HttpWebScriptRequest req) throws Exception {
        Status status = new Status();
        Map<String, Object> model = null;
        if (context.containsBean(desc.getBeanId())) {
            DeclarativeWebScript script = context.getBean(desc.getBeanId(), DeclarativeWebScript.class);
            model = script.execute(req, status, new Cache());
        }
        String format = req.getFormat();
        if (status.getRedirect()) {
            return new Response(status.getCode(), contentType(format), statusJson(status.getCode(), status.getMessage()));
        }
        String view = desc.getViewPath(format);
        if (!views.exists(view)) {
            throw new WebScriptException(500, "No view " + view + " for web script " + desc.getBeanId());
        }
        Map<String, Object> templateModel = new HashMap<String, Object>();
        if (model != null) {
            templateModel.putAll(model);
        }
        templateModel.put("args", req.getArgs());
        Map<String, Object> statusModel = new HashMap<String, Object>();
        statusModel.put("code", status.getCode());
        statusModel.put("message", status.getMessage() == null ? "" : status.getMessage());
        templateModel.put("status", statusModel);
        return new Response(status.getCode(), contentType(format), views.render(view, templateModel));
    }

    private static String contentType(String format) {
        switch (format) {
            case "json":
                return "application/json";
            case "html":
                return "text/html";
            case "xml":
                return "text/xml";
            case "csv":
                return "text/csv";
            default:
                return "text/plain";
        }
    }

    private static String servicePath(String rawPath) {
        for (String prefix : SERVICE_PREFIXES) {
            if (rawPath.startsWith(prefix + "/")) {
                return rawPath.substring(prefix.length());
            }
        }
        return null;
    }

    private static String basicAuthUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        // Only a Basic Authorization header identifies the user here, unlike the repository, which
        // also accepts an alf_ticket parameter.
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        // The password after the colon is ignored and never checked, so any name in the header
        // becomes the running user; the repository authenticates both parts.
        String user = colon < 0 ? decoded : decoded.substring(0, colon);
        return user.isEmpty() ? null : user;
    }

    static String statusJson(int code, String message) {
        JSONObject status = new JSONObject();
        status.put("code", code);
        JSONObject json = new JSONObject();
        json.put("status", status);
        json.put("message", message == null ? "" : message);
        return json.toString();
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        send(exchange, code, contentType + ";charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        byte[] bytes = code == 204 || code == 304 ? new byte[0] : body;
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static class Route {
        final String method;
        final UriTemplate template;
        final WebScriptDescriptor descriptor;
        final HostEndpoint endpoint;

        Route(String method, UriTemplate template, WebScriptDescriptor descriptor, HostEndpoint endpoint) {
            this.method = method;
            this.template = template;
            this.descriptor = descriptor;
            this.endpoint = endpoint;
        }
    }

    private static class Response {
        final int code;
        final String contentType;
        final byte[] bytes;

        Response(int code, String contentType, String body) {
            this(code, contentType + ";charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
        }

        Response(int code, String contentType, byte[] bytes) {
            this.code = code;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }
}
