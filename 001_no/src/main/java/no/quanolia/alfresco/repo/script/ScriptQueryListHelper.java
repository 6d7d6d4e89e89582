/*
 * Builds search query fragments that limit results to the folders of sites linked to a given site.
 * Each method asks the project service for the linked sites, then resolves each site's repository
 * path as the system user. It returns " AND +( PATH:"…//." OR … ) ", or an empty string when no
 * sites are found, so callers can append the result to a query without checks.
 */
package no.quanolia.alfresco.repo.script;

import java.util.ArrayList;
import java.util.List;

import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.repo.jscript.BaseScopableProcessorExtension;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.Path;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.namespace.NamespaceService;
import org.apache.commons.lang.StringUtils;

public class ScriptQueryListHelper extends BaseScopableProcessorExtension {

    private ProjectService projectService;
    private NodeService nodeService;
    private NamespaceService namespaceService;
    
    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }
    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }
    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public String getMatchingEngineeringSitesSubQuery(String shortName) {
        
        // The site list is fetched as the calling user; only the path lookups below run as system.
        final List<SiteInfo> engineeringSites = projectService.getCivilConnectedEngineeringSites(shortName);
        String siteQuery = AuthenticationUtil.runAsSystem(new RunAsWork<String>() {
            public String doWork() throws Exception {
                List<String> pathFilter = new ArrayList<String>();
                String siteQuery = "";
                Path p;
                for (SiteInfo nodeSite : engineeringSites) {
                    p = nodeService.getPath(nodeSite.getNodeRef());
                    // The path is written with namespace prefixes, and the trailing //. matches
                    // every node at any depth under the site node.
                    pathFilter.add("PATH:\"" + p.toPrefixString(namespaceService) + "//.\"");
                }
                // Example: two sites give " AND +( PATH:"<site1>//." OR PATH:"<site2>//." ) ",
                // while an empty list leaves the empty string, which adds no restriction.
                if (pathFilter.size() > 0) siteQuery = " AND +( " + StringUtils.join(pathFilter, " OR ") + " ) ";                           
                return siteQuery;
            }
        });
          
        return siteQuery;
    }

    /**
     * Joins the engineering, EPC and civil sites connected through interfaces into one filter, one
     * PATH term per entry. A site returned by more than one lookup gets one PATH term for each
     * time it appears.
     */
    public String getMatchingEpcCivilAndEngineeringSitesSubQuery(String shortName) {
        
        List<SiteInfo> sites = projectService.getInterfaceConnectedEngineeringSites(shortName);
        // Adds to the list returned by the first lookup, so that list must allow changes.
        sites.addAll(projectService.getInterfaceConnectedEpcSites(shortName));
        sites.addAll(projectService.getInterfaceConnectedCivilSites(shortName));
        // Copied into a final variable so the anonymous RunAsWork can read it.
        final List<SiteInfo> finalSites = sites;
        
        String siteQuery = AuthenticationUtil.runAsSystem(new RunAsWork<String>() {
            public String doWork() throws Exception {
                List<String> pathFilter = new ArrayList<String>();
                String siteQuery = "";
                Path p;
                for (SiteInfo nodeSite : finalSites) {
                    p = nodeService.getPath(nodeSite.getNodeRef());
                    pathFilter.add("PATH:\"" + p.toPrefixString(namespaceService) + "//.\"");
                }
                if (pathFilter.size() > 0) siteQuery = " AND +( " + StringUtils.join(pathFilter, " OR ") + " ) ";                           
                return siteQuery;
            }
        });
          
        return siteQuery;
    }

    /**
     * Same filter as the other two methods, built only from EPC sites connected through
     * interfaces.
     */
    public String getMatchingEpcSitesSubQuery(String shortname) {
        final List<SiteInfo> epcSites = projectService.getInterfaceConnectedEpcSites(shortname);
        String siteQuery = AuthenticationUtil.runAsSystem(new RunAsWork<String>() {
            public String doWork() throws Exception {
                List<String> pathFilter = new ArrayList<String>();
                String siteQuery = "";
                Path p;
                for (SiteInfo nodeSite : epcSites) {
                    p = nodeService.getPath(nodeSite.getNodeRef());
                    pathFilter.add("PATH:\"" + p.toPrefixString(namespaceService) + "//.\"");
                }
                if (pathFilter.size() > 0) siteQuery = " AND +( " + StringUtils.join(pathFilter, " OR ") + " ) ";                           
                return siteQuery;
            }
        });
              
        return siteQuery;
    }

}
