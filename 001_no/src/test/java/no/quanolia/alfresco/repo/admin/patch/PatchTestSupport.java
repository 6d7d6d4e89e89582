package no.quanolia.alfresco.repo.admin.patch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import no.quanolia.alfresco.repo.HostTestSupport;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.transaction.TransactionService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;

import stubs.repo.StartupImporter;

/**
 * The patches run once when the host starts. A test imports the start-up data file (patches/patch-data.xml, once
 * per JVM, through the host's start-up importer) and applies a fresh copy of a patch bean, configured as the bean
 * is, to that data. The patch tests share one host of their own (a JVM apart from the other tests).
 */
final class PatchTestSupport {

    /**
     * Imported through the start-up importer, as the host does at start.
     */
    static final String DATA_FILE = "classpath:patches/patch-data.xml";
    static final String SITES = "/app:company_home/st:sites/cm:";

    /**
     * Reset by removeProjectSites, which deletes the sites of the data file, so the next
     * importData imports it again. Both methods are synchronized on the class to keep flag and
     * data in step.
     */
    private static boolean imported;

    private PatchTestSupport() {
    }

    /** Imports the start-up data file once. */
    static synchronized void importData() {
        if (imported) {
            return;
        }
        StartupImporter importer = HostTestSupport.context().getBean(StartupImporter.class);
        AuthenticationUtil.runAsSystem(() -> {
            importer.importFile(DATA_FILE);
            return null;
        });
        imported = true;
    }

    /** Applies a new instance of the patch bean, with the bean's configuration, as the host does; answers its result. */
    static String applyFresh(String beanId) {
        // A new instance is made instead of taking the context's bean, which already ran when the
        // host started. The order matters: dependencies first, then the bean's own property
        // values, then initialisation, so init callbacks see a configured patch.
        ConfigurableApplicationContext context = (ConfigurableApplicationContext) HostTestSupport.context();
        AutowireCapableBeanFactory factory = context.getBeanFactory();
        AbstractPatch patch = (AbstractPatch) BeanUtils.instantiateClass(context.getType(beanId));
        factory.autowireBean(patch);
        factory.applyBeanPropertyValues(patch, beanId);
        // initializeBean may return a wrapped object; the returned one is the one applied.
        patch = (AbstractPatch) factory.initializeBean(patch, beanId);
        return patch.apply();
    }

    /** Creates a project site (lysep:project) with the preset and its project set-up (initiateProjectSite), as admin; answers its node. */
    static NodeRef createProjectSite(String shortName, String preset) {
        SiteService siteService = HostTestSupport.context().getBean("SiteService", SiteService.class);
        ProjectService projectService = HostTestSupport.context().getBean("lyse.projectService", ProjectService.class);
        TransactionService transactionService = HostTestSupport.context().getBean("TransactionService", TransactionService.class);
        // Runs as admin in one new read-write transaction, so site creation and project set-up
        // commit together, or neither does if set-up fails.
        return AuthenticationUtil.runAs(() -> transactionService.getRetryingTransactionHelper().doInTransaction(() -> {
            NodeRef site = siteService.createSite(preset, shortName, shortName + " title", "", SiteVisibility.PUBLIC,
                    LyseProjectModel.TYPE_PROJECT).getNodeRef();
            projectService.initiateProjectSite(site);
            return site;
        }, false, true), HostTestSupport.ADMIN);
    }

    /** Links a sub-site to its project with the association (e.g. lysep:subProject, lysep:interfaceProject). */
    static void link(NodeRef project, NodeRef site, QName assoc) {
        NodeService nodeService = HostTestSupport.context().getBean("NodeService", NodeService.class);
        AuthenticationUtil.runAsSystem(() -> nodeService.createAssociation(project, site, assoc));
    }

    /**
     * Deletes every project site (lysep:project) with its groups, also those of the start-up data file, which is then
     * imported again when a test asks for it. A test of patches that act on every project site of a kind starts and
     * ends with this, so that its patches meet only its own sites and another test's data meets none of its sites.
     */
    static synchronized void removeProjectSites() {
        // Uses the site's preset to sort the sites. "lyse-project" marks a project; every other
        // preset, a standalone one included, is deleted in the first round.
        SiteService siteService = HostTestSupport.context().getBean("SiteService", SiteService.class);
        NodeService nodeService = HostTestSupport.context().getBean("NodeService", NodeService.class);
        // As admin: deleting an attachment records a comment by the person deleting it.
        AuthenticationUtil.runAs(() -> {
            // A project is deleted only without sub-sites: the sub-sites go first.
            List<String> subSites = new ArrayList<String>();
            List<String> projects = new ArrayList<String>();
            for (ChildAssociationRef site : nodeService.getChildAssocs(siteService.getSiteRoot(),
                    Collections.singleton(LyseProjectModel.TYPE_PROJECT))) {
                SiteInfo info = siteService.getSite(site.getChildRef());
                ("lyse-project".equals(info.getSitePreset()) ? projects : subSites).add(info.getShortName());
            }
            subSites.addAll(projects);
            subSites.forEach(siteService::deleteSite);
            return null;
        }, HostTestSupport.ADMIN);
        // The start-up data's sites are gone as well, so the next importData must import the file
        // again.
        imported = false;
    }

    /** The project categories: one category per site, named by its short name. */
    static final String CATEGORIES = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:";

    /** Runs the work as the system user. */
    static <T> T system(Callable<T> work) {
        return AuthenticationUtil.runAsSystem(() -> work.call());
    }

    /** The site's group of the role, e.g. GROUP_site_SiteManager. */
    static String group(String site, String role) {
        return HostTestSupport.context().getBean("SiteService", SiteService.class).getSiteRoleGroup(site, role);
    }

    /** Whether the group (directly or below) holds the authority. */
    static boolean member(String group, String authority) {
        AuthorityService authorityService = HostTestSupport.context().getBean("AuthorityService", AuthorityService.class);
        // A null type matches authorities of every type, and false searches all levels below the
        // group, not only direct members.
        return system(() -> authorityService.getContainedAuthorities(null, group, false).contains(authority));
    }

    /** The list (by name) in the site's dataLists, or null. */
    static NodeRef list(String site, String name) {
        SiteService siteService = HostTestSupport.context().getBean("SiteService", SiteService.class);
        NodeService nodeService = HostTestSupport.context().getBean("NodeService", NodeService.class);
        return system(() -> nodeService.getChildByName(siteService.getContainer(site, "dataLists"), ContentModel.ASSOC_CONTAINS, name));
    }

    /** The category at the path (e.g. "EPC-Meeting-types" or "Contractor-Other/cm:x") below the site's category, or null. */
    static NodeRef category(String site, String path) {
        SearchService searchService = HostTestSupport.context().getBean("SearchService", SearchService.class);
        NodeService nodeService = HostTestSupport.context().getBean("NodeService", NodeService.class);
        NamespaceService namespaceService = HostTestSupport.context().getBean("NamespaceService", NamespaceService.class);
        // Answers the first match when more than one node lies at the path.
        List<NodeRef> found = system(() -> searchService.selectNodes(nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE),
                CATEGORIES + site + "/cm:" + path, null, namespaceService, false));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Deletes the node as the system user. */
    static void delete(NodeRef node) {
        NodeService nodeService = HostTestSupport.context().getBean("NodeService", NodeService.class);
        system(() -> {
            nodeService.deleteNode(node);
            return null;
        });
    }

    /** The node at a path below the store root, e.g. SITES + "pd-hse/cm:dataLists/cm:NEC". */
    static NodeRef node(String path) {
        SearchService searchService = HostTestSupport.context().getBean("SearchService", SearchService.class);
        NodeService nodeService = HostTestSupport.context().getBean("NodeService", NodeService.class);
        NamespaceService namespaceService = HostTestSupport.context().getBean("NamespaceService", NamespaceService.class);
        List<NodeRef> found = AuthenticationUtil.runAsSystem(() -> searchService.selectNodes(
                nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE), path, null, namespaceService, false));
        // Anything but exactly one match fails the test, with the count in the message.
        if (found.size() != 1) {
            throw new AssertionError(found.size() + " nodes at " + path);
        }
        return found.get(0);
    }

    /** The child of the node at the path with the name (cm:name), e.g. a list in a site's dataLists. */
    static NodeRef child(String path, String name) {
        NodeService nodeService = HostTestSupport.context().getBean("NodeService", NodeService.class);
        NodeRef parent = node(path);
        NodeRef child = AuthenticationUtil.runAsSystem(() -> nodeService.getChildByName(parent, ContentModel.ASSOC_CONTAINS, name));
        if (child == null) {
            throw new AssertionError("No " + name + " in " + path);
        }
        return child;
    }

    /** The children of the node at the path. */
    static List<NodeRef> children(String path) {
        return children(node(path));
    }

    /** The children of the node. */
    static List<NodeRef> children(NodeRef parent) {
        NodeService nodeService = HostTestSupport.context().getBean("NodeService", NodeService.class);
        List<NodeRef> children = new ArrayList<NodeRef>();
        AuthenticationUtil.runAsSystem(() -> {
            // Takes every child association of the parent, with no filter on association type.
            nodeService.getChildAssocs(parent).forEach(assoc -> children.add(assoc.getChildRef()));
            return null;
        });
        return children;
    }

    /** GET /api/node/... as admin: type, aspects and properties. */
    static JSONObject read(NodeRef node) {
        // Any status other than 200 fails the call.
        return HostTestSupport.get(HostTestSupport.ADMIN, "/api/node/" + HostTestSupport.nodePath(node.toString()))
                .expect(200).json();
    }

    /**
     * Compares the aspect names exactly as the JSON lists them.
     */
    static boolean hasAspect(JSONObject node, String aspect) {
        JSONArray aspects = node.getJSONArray("aspects");
        for (int i = 0; i < aspects.length(); i++) {
            if (aspect.equals(aspects.getString(i))) {
                return true;
            }
        }
        return false;
    }
}
