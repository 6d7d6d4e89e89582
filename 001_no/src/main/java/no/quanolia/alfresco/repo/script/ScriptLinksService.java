/*
 * Script extension that creates a link in a site, turning a path inside Share into an absolute
 * path. It puts a slash and the configured Share context in front of the given URL before passing
 * it to the links service.
 */
package no.quanolia.alfresco.repo.script;

import java.util.Properties;

import org.alfresco.repo.jscript.BaseScopableProcessorExtension;
import org.alfresco.service.cmr.links.LinkInfo;
import org.alfresco.service.cmr.links.LinksService;

public class ScriptLinksService extends BaseScopableProcessorExtension {
    private LinksService linksService;
    /**
     * Configuration properties; only share.context is read.
     */
    private Properties properties;

    public void setLinksService(LinksService linksService) {
        this.linksService = linksService;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public LinkInfo createLink(String siteShortName, String title, String description, String url, boolean internal) {
        // Example: with share.context set to share and url /page/site/x/dashboard, the stored URL
        // is /share/page/site/x/dashboard, so url is expected to start with a slash.
        return linksService.createLink(
                siteShortName,
                title,
                description,
                "/" + properties.getProperty("share.context") + url,
                internal);
    }
}
