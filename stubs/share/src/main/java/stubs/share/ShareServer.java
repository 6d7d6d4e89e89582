// Stand-in for the web-UI host: serves the module's web-UI web scripts on http://localhost:<share.port>/share/service/...
package stubs.share;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.extensions.surf.RequestContext;
import org.springframework.extensions.surf.support.ThreadLocalRequestContext;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Match;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import stubs.repo.web.HttpWebScriptRequest;
import stubs.repo.web.UriTemplate;
import stubs.repo.web.WebScriptDescriptor;

public class ShareServer
{
    private static final String ROOT = "alfresco/web-extension/site-webscripts";
    private static final String SERVICE = "/share/service";

    private final ShareHost host;
    private final List<WebScriptDescriptor> descriptors = new ArrayList<WebScriptDescriptor>();
    private final Configuration freemarker = new Configuration(Configuration.VERSION_2_3_32);
    private HttpServer server;

    public ShareServer(ShareHost host) throws Exception
    {
        this.host = host;
        freemarker.setTemplateLoader(new ClassTemplateLoader(ShareServer.class.getClassLoader(), ROOT));
        freemarker.setDefaultEncoding("UTF-8");
        for (Resource resource : new PathMatchingResourcePatternResolver().getResources("classpath*:" + ROOT + "/**/*.desc.xml"))
        {
            String url = resource.getURL().toString();
            String descPath = url.substring(url.lastIndexOf(ROOT) + ROOT.length() + 1);
            try (InputStream in = resource.getInputStream())
            {
                descriptors.add(new WebScriptDescriptor(ROOT, descPath, in));
            }
        }
    }

    public List<WebScriptDescriptor> getDescriptors()
    {
        return descriptors;
    }

    public void start(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(SERVICE, this::handle);
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getRawPath().substring(SERVICE.length());
            WebScriptDescriptor descriptor = null;
            Map<String, String> vars = null;
            int best = Integer.MIN_VALUE;
            for (WebScriptDescriptor candidate : descriptors)
            {
                if (!candidate.getMethod().equals(exchange.getRequestMethod()))
                {
                    continue;
                }
                for (String url : candidate.getUrls())
                {
                    UriTemplate template = new UriTemplate(url);
                    Map<String, String> matched = template.match(path);
                    if (matched != null && template.score() > best)
                    {
                        best = template.score();
                        descriptor = candidate;
                        vars = matched;
                    }
                }
            }
            if (descriptor == null)
            {
                send(exchange, 404, "text/plain", "No web script for " + exchange.getRequestMethod() + " " + path);
                return;
            }
            ShareSession session = session(exchange);
            // Every authentication level other than none, guest included, demands Basic
            // credentials here and answers 401 without them, whereas the web script framework lets
            // a guest-level script run for a caller who has not logged in.
            if (session == null && !"none".equals(descriptor.getAuthentication()))
            {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Share\"");
                send(exchange, 401, "text/plain", "Authentication required");
                return;
            }
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = exchange.getRequestBody().readAllBytes();
            HttpWebScriptRequest request = new HttpWebScriptRequest(new Match(path, vars), query,
                    exchange.getRequestHeaders().getFirst("Content-Type"), body, descriptor.getDefaultFormat());
            Map<String, String> parameters = new LinkedHashMap<String, String>();
            for (String name : request.getParameterNames())
            {
                parameters.put(name, request.getParameter(name));
            }
            RequestContext context = session == null ? null
                    : host.newRequest(null, parameters, new HashMap<String, String>(vars), session);
            ThreadLocalRequestContext.setRequestContext(context);
            try
            {
                DeclarativeWebScript script = host.getContext().getBean(descriptor.getBeanId(), DeclarativeWebScript.class);
                Status status = new Status();
                Map<String, Object> model = script.execute(request, status, new Cache());
                String format = request.getFormat();
                StringWriter out = new StringWriter();
                Map<String, Object> templateModel = new HashMap<String, Object>(model != null ? model : new HashMap<String, Object>());
                templateModel.put("status", status);
                freemarker.getTemplate(descriptor.getViewPath(format).substring(ROOT.length() + 1)).process(templateModel, out);
                // Only the json format is sent as application/json and every other format as
                // text/html, whereas the web script framework takes the content type of a format
                // from its format registry, so for example xml is sent as text/xml.
                send(exchange, status.getCode(), "json".equals(format) ? "application/json" : "text/html", out.toString());
            }
            finally
            {
                ThreadLocalRequestContext.setRequestContext(null);
            }
        }
        catch (WebScriptException e)
        {
            // Failures are sent as plain text carrying the exception's status or message, whereas
            // the web script framework renders errors through its status templates in the
            // requested format.
            send(exchange, e.getStatus(), "text/plain", e.getMessage());
        }
        catch (Exception e)
        {
            send(exchange, 500, "text/plain", e.toString());
        }
    }

    /** The session of a request with HTTP basic auth; null without it. */
    private static ShareSession session(HttpExchange exchange)
    {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic "))
        {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        return colon < 0 ? new ShareSession(credentials, "")
                : new ShareSession(credentials.substring(0, colon), credentials.substring(colon + 1));
    }

    private static void send(HttpExchange exchange, int code, String contentType, String text) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
