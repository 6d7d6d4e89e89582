/*
 * Patch that locates the Sites space from the importer bootstrap configuration, picks the
 * project-typed sites under it whose preset is "hse-site", and asks the project service to add epc
 * groups to each one. applyInternal first calls setUp, which resolves the Sites node and stores it
 * in sitesNodeRef, then filters that node's children and hands each HSE site to
 * synchronizeHseSite. A failure on one site is only logged, so the remaining sites are still
 * processed, and the returned message reports how many sites succeeded.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.importer.ImporterBootstrap;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.admin.PatchException;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.extensions.surf.util.I18NUtil;

public class SynchronizeHseBaseGroupsPatch extends AbstractPatch {
    private static final Logger logger = Logger.getLogger(SynchronizeHseBaseGroupsPatch.class);
    private static final String MSG_SUCCESS = "patch.synchronizeHseBaseGroupsPatch.result";
    private static final String PROPERTY_COMPANY_HOME_CHILDNAME = "spaces.company_home.childname";
    private static final String PROPERTY_SITES_CHILDNAME = "spaces.sites.childname";
    /**
     * Filled by setUp at the start of each applyInternal call and read right after it; null until
     * setUp has run.
     */
    private NodeRef sitesNodeRef;
    private ImporterBootstrap importerBootstrap;
    private ProjectService projectService;
    private SiteService siteService;

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setImporterBootstrap(ImporterBootstrap importerBootstrap) {
        this.importerBootstrap = importerBootstrap;
    }

    @Override
    protected void checkProperties() {
        super.checkProperties();
        checkPropertyNotNull(importerBootstrap, "importerBootstrap");
        checkPropertyNotNull(projectService, "projectService");
        checkPropertyNotNull(siteService, "siteService");
    }

    /**
     * Builds the path "/" + company home child name + "/" + sites child name from the bootstrap
     * properties and runs it as an XPath from the root of the bootstrap store; names A and B give
     * the path /A/B.
     */
    protected void setUp() throws Exception {
        StoreRef storeRef = importerBootstrap.getStoreRef();
        if (storeRef == null) {
            throw new PatchException("Bootstrap store has not been set");
        }

        NodeRef storeRootNodeRef = nodeService.getRootNode(storeRef);
        Properties configuration = importerBootstrap.getConfiguration();

        // Resolve the Sites space path from the bootstrap configuration
        String companyHomeChildName = configuration.getProperty(PROPERTY_COMPANY_HOME_CHILDNAME);
        // A missing or empty property aborts the patch, because the path to the Sites space cannot
        // be built without it.
        if (companyHomeChildName == null || companyHomeChildName.length() == 0) {
            throw new PatchException(
                    "Bootstrap property '" + PROPERTY_COMPANY_HOME_CHILDNAME + "' is not present");
        }

        String sitesChildName = configuration.getProperty(PROPERTY_SITES_CHILDNAME);
        if (sitesChildName == null || sitesChildName.length() == 0) {
            throw new PatchException(
                    "Bootstrap property '" + PROPERTY_SITES_CHILDNAME + "' is not present");
        }

        StringBuilder sb = new StringBuilder(256);
        sb.append("/").append(companyHomeChildName);
        sb.append("/").append(sitesChildName);
        String xpath = sb.toString();
        List<NodeRef> nodeRefs = searchService.selectNodes(
                storeRootNodeRef, xpath, null, namespaceService, false);
        // Exactly one match is required: zero results and several results both abort, with the
        // root and path in the message to help locate the cause.
        if (nodeRefs.size() == 0) {
            throw new PatchException(
                    "XPath didn't return any results: \n" +
                    "   root: " + storeRootNodeRef + "\n" +
                    "   xpath: " + xpath);
        } else if (nodeRefs.size() > 1) {
            throw new PatchException(
                    "XPath returned too many results: \n" +
                    "   root: " + storeRootNodeRef + "\n" +
                    "   xpath: " + xpath + "\n" +
                    "   results: " + nodeRefs);
        }

        sitesNodeRef = nodeRefs.get(0);
    }

    @Override
    protected String applyInternal() throws Exception {
        setUp();
        // The node is checked again after setUp, so a Sites node that no longer exists throws
        // instead of letting the patch report zero sites.
        NodeRef sitesSpace = sitesNodeRef;
        if (sitesSpace == null || !nodeService.exists(sitesSpace)) {
            throw new IllegalStateException("Sites Space not found in Company Home!");
        }

        // A one-element set sized for its single entry, used as the child type filter.
        Set<QName> types = new HashSet<QName>(1, 1.0f);
        types.add(LyseProjectModel.TYPE_PROJECT);

        List<NodeRef> hseSites = new ArrayList<NodeRef>();

        List<ChildAssociationRef> childAssocs = nodeService
                .getChildAssocs(sitesSpace, types);

        for (ChildAssociationRef siteChildAssoc : childAssocs) {
            NodeRef siteNodeRef = siteChildAssoc.getChildRef();
            String sitePreset = (String) nodeService.getProperty(siteNodeRef, SiteModel.PROP_SITE_PRESET);
            // The literal comes first, so a site without a preset property is skipped instead of
            // failing.
            if ("hse-site".equals(sitePreset)) {
                hseSites.add(siteNodeRef);
            }
        }

        int count = 0;
        for (NodeRef hseSite : hseSites) {
            // Only successful sites are counted: with five HSE sites of which one fails, the
            // message receives 4.
            if (synchronizeHseSite(hseSite)) {
                ++count;
            }
        }

        // The count is boxed explicitly because the message lookup takes its arguments as objects.
        String msg = I18NUtil.getMessage(MSG_SUCCESS, Integer.valueOf(count));

        return msg;
    }

    private boolean synchronizeHseSite(NodeRef hseSite) {
        SiteInfo site = siteService.getSite(hseSite);
        // Catching Throwable turns even errors raised by the service call into a false result, so
        // the loop in applyInternal keeps going.
        try {
            if (logger.isInfoEnabled()) logger.info("Adding missing epc groups to hse site " + site.getShortName());
            projectService.addEpcGroupsToHseSite(site.getShortName());
            return true;
        } catch (Throwable t) {
            // Log the failure and continue with the next site
            logger.error("Failed to add epc groups to hse site named: " + site.getShortName(), t);
            return false;
        }
    }
}
