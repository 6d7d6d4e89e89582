// Stand-in for the repository host: boots the host context with the module, imports start-up data, applies patches and serves HTTP.
package stubs.repo;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import stubs.repo.web.HostEndpoint;
import stubs.repo.web.RepoHttpServer;
import stubs.repo.web.WebContextRegistration;

public class RepoHost {

    public static final String[] CONTEXT_LOCATIONS = {
        "classpath*:stubs/repo/context/*-context.xml",
        "classpath*:alfresco/module/*/module-context.xml"
    };

    private ConfigurableApplicationContext context;
    private RepoHttpServer server;
    private WebContextRegistration webContext;

    /** Starts everything; port 0 takes a free port (see getPort()). */
    public void start(int port) throws Exception {
        context = new ClassPathXmlApplicationContext(CONTEXT_LOCATIONS);
        webContext = new WebContextRegistration(context);
        String importFile = System.getProperty("repo.import");
        if (importFile != null && !importFile.isEmpty()) {
            if (context.getBeansOfType(StartupImporter.class).isEmpty()) {
                throw new IllegalStateException("repo.import is set but the host has no StartupImporter bean");
            }
            for (StartupImporter importer : context.getBeansOfType(StartupImporter.class).values()) {
                AuthenticationUtil.runAsSystem(() -> {
                    importer.importFile(importFile);
                    return null;
                });
            }
        }
        for (PatchRunner patches : context.getBeansOfType(PatchRunner.class).values()) {
            AuthenticationUtil.runAsSystem(() -> {
                patches.applyPatches();
                return null;
            });
        }
        server = new RepoHttpServer(context);
        server.loadWebScripts();
        for (HostEndpoint endpoint : context.getBeansOfType(HostEndpoint.class).values()) {
            server.register(endpoint);
        }
        server.start(port);
    }

    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
        if (webContext != null) {
            webContext.close();
            webContext = null;
        }
        if (context != null) {
            context.close();
            context = null;
        }
    }

    public ConfigurableApplicationContext getContext() {
        return context;
    }

    public int getPort() {
        return server.getPort();
    }

    public String getServiceUrl() {
        return "http://localhost:" + getPort() + "/alfresco/service";
    }
}
