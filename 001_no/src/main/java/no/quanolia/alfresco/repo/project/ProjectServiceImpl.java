/*
 * Sets up new project sites in an Alfresco repository and answers questions about the sites linked
 * to them. initiateProjectSite fills a per-preset template folder under the Data Dictionary and
 * creates data lists, links, categories and role groups through the preset-specific create
 * methods. It then copies that template into the new site's document library. Project sites point
 * to their sub-sites through peer associations (sub project, interface, MCC and civil), and most
 * lookups start at a sub-site and follow the first source association of one of those types back
 * to the project. The group methods nest role groups of one site inside groups of parent or
 * sibling sites. The query methods build Lucene searches limited to site paths and turn the result
 * rows into interface document beans.
 */
package no.quanolia.alfresco.repo.project;

import de.torletix.alfresco.repo.datalist.DatalistIDService;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import no.quanolia.alfresco.repo.bean.InterfaceDocumentBean;
import no.quanolia.alfresco.repo.bean.LabelValueBean;
import no.quanolia.alfresco.repo.bean.PersonBean;
import no.quanolia.alfresco.repo.bean.QueryListBean;
import no.quanolia.alfresco.repo.bean.WorkflowTaskBean;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.policy.CopyAssociationAsTextPolicy;
import no.quanolia.alfresco.repo.service.LyseCommentService;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;
import no.quanolia.alfresco.repo.service.PostCommentParameter;
import no.quanolia.alfresco.repo.utils.LyseAuthenticationUtil;
import no.quanolia.alfresco.repo.utils.LyseAuthenticationUtilImpl;
import no.quanolia.alfresco.repo.utils.LyseLuceneUtils;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.admin.SysAdminParams;
import org.alfresco.repo.importer.ImporterBootstrap;
import org.alfresco.repo.links.LinksModel;
import org.alfresco.repo.model.Repository;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.action.ActionService;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.links.LinkInfo;
import org.alfresco.service.cmr.links.LinksService;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.CopyService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.Path;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.rule.RuleService;
import org.alfresco.service.cmr.search.CategoryService;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.ResultSetRow;
import org.alfresco.service.cmr.search.SearchParameters;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteMemberInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.view.ImporterBinding;
import org.alfresco.service.cmr.view.ImporterContentCache;
import org.alfresco.service.cmr.view.ImporterException;
import org.alfresco.service.cmr.view.ImporterService;
import org.alfresco.service.cmr.view.Location;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.cmr.workflow.WorkflowTask;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.alfresco.util.PropertyMap;
import org.alfresco.util.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.extensions.surf.util.I18NUtil;
import org.springframework.util.Assert;

/**
 * Sets up new project sites from their site preset and answers membership and role questions about
 * project sites. Every collaborator in afterPropertiesSet must be injected before the bean is
 * used.
 * <p>
 * Wires project sites to their sub-sites (interface, civil, MCC and HSE) through role groups. In
 * every addAuthority(parent, child) call the second group becomes a member of the first, so
 * members of the sub-site's group inherit the parent site's role.
 * <p>
 * Resolves the links between a project site and its sub sites through peer associations, and
 * builds document searches limited to those sites. Sub sites are told apart by their site preset.
 *
 * @see ProjectService
 */
public class ProjectServiceImpl implements ProjectService, InitializingBean
{
    private static final Logger LOGGER = Logger.getLogger(ProjectServiceImpl.class);

    // The Spring-injected beans.
    /**
     * Injected :: The node service
     */
    private NodeService nodeService;
    /**
     * Injected :: The site service
     */
    private SiteService siteService;
    /**
     * Only used by isProjectSite, to test whether a site node's type is the project type or a
     * subtype of it.
     */
    private DictionaryService dictionaryService;
    /**
     * Creates the role groups, nests them through addAuthority and answers membership questions;
     * nearly all group wiring below goes through this service.
     */
    private AuthorityService authorityService;
    /**
     * Runs the XPath category lookups in createSiteCategory and renameListboxCategory, and the
     * Lucene and FTS queries for interface documents and the listbox patch.
     */
    private SearchService searchService;
    private PersonService personService;
    /**
     * Supplies company home, where the Data Dictionary lookup starts, and the root node that the
     * category XPath searches run from.
     */
    private Repository repositoryHelper;
    /**
     * Grants site roles on data list and link containers, reads permissions for
     * getUniqueGroupsOfNode, and applies the NEC, QC, MCC and construction grants.
     */
    private PermissionService permissionService;
    /**
     * Namespace service
     */
    private NamespaceService namespaceService;
    /**
     * Asked only whether a workflow task can be claimed by the current user when task beans are
     * built in appendInterfaceDocumentRowToRecords.
     */
    private WorkflowService workflowService;

    protected ImporterBootstrap importerBootstrap;
    protected Properties bootstrapView;
    /**
     * Imports the bundled category XML views; all three importView calls in this class pass
     * REPLACE_BINDING.
     */
    protected ImporterService importerService;
    /**
     * Used by setConstructionPermissions to find the comments folder of a node so contractor and
     * company grants can be set on it.
     */
    protected LyseCommentService lyseCommentService;

    /**
     * Creates the folders in getOrCreateFolder when no child with the requested name exists yet.
     */
    private FileFolderService fileFolderService;
    /**
     * Supplies the workflow tasks assigned on a data list item, which
     * appendInterfaceDocumentRowToRecords turns into task beans.
     */
    private LyseWorkflowService lyseWorkflowService;
    /**
     * Creates the site links that point at data list pages and query list pages, so each list can
     * be reached from the site's links page.
     */
    private LinksService linksService;
    /**
     * Creates the per-site child category under the project category root in createSiteCategory.
     */
    private CategoryService categoryService;
    private RuleService ruleService;
    private ActionService actionService;
    /**
     * Copies the children of the preset template folder into a new site's document library at the
     * end of initiateProjectSite.
     */
    private CopyService copyService;
    /**
     * Provides the Share web context that begins every data list and query list URL built by the
     * link helpers.
     */
    private SysAdminParams sysAdminParams;

    /**
     * Role names injected from configuration; afterPropertiesSet rejects a null value for any of
     * them, and the getters return them unchanged.
     */
    private String consumerRoleName;
    private String contributorRoleName;
    private String collaboratorRoleName;
    private String managerRoleName;

    private static Set<String> shareZones;

    /**
     * Import binding shared by every importView call in this class; it is public and static so
     * other code can pass the same binding.
     */
    public static final ImporterBinding REPLACE_BINDING;

    /**
     * Root of the per-site category trees; importViewFromXML appends /cm: and the site short name,
     * so each site's categories sit under their own child category.
     */
    private static final String CATEGORY_XPATH = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt";

    private static final String ENCODING = "UTF-8";

    DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    static
    {
        shareZones = new HashSet<String>(2, 1.0f);

        shareZones.add("APP.SHARE");
        shareZones.add("AUTH.ALF");

        // import binding that replaces existing nodes with the same UUID
        REPLACE_BINDING = new ImporterBinding()
        {
            // REPLACE_EXISTING makes an imported node replace a stored node that has the same
            // UUID, so importing the same category view for a site again replaces those nodes.
            public ImporterBinding.UUID_BINDING getUUIDBinding()
            {
                return ImporterBinding.UUID_BINDING.REPLACE_EXISTING;
            }

            public String getValue(String key)
            {
                return null;
            }

            public boolean allowReferenceWithinTransaction()
            {
                return false;
            }

            public QName[] getExcludedClasses()
            {
                return null;
            }

            public ImporterContentCache getImportConentCache()
            {
                return null;
            }
        };
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        Assert.notNull(nodeService, "you must provide an instance of NodeService");
        Assert.notNull(siteService, "you must provide an instance of siteService");
        Assert.notNull(dictionaryService, "you must provide an instance of dictionaryService");
        Assert.notNull(authorityService, "you must provide an instance of authorityService");
        Assert.notNull(searchService, "you must provide an instance of searchService");
        Assert.notNull(personService, "you must provide an instance of personService");
        Assert.notNull(repositoryHelper, "you must provide an instance of repositoryHelper");
        Assert.notNull(permissionService, "you must provide an instance of permissionService");
        Assert.notNull(fileFolderService, "you must provide an instance of fileFolderService");
        Assert.notNull(linksService, "you must provide an instance of linksService");
        Assert.notNull(namespaceService, "you must provide an instance of NamespaceService");
        Assert.notNull(ruleService, "you must provide an instance of ruleService");
        Assert.notNull(actionService, "you must provide an instance of actionService");
        Assert.notNull(lyseWorkflowService, "you must provide an instance of LyseWorkflowService");
        Assert.notNull(copyService, "you must provide an instance of copyService");
        Assert.notNull(categoryService, "you must provide an instance of CategoryService");
        Assert.notNull(sysAdminParams, "you must provide a sysAdminParams");

        // The role names are checked with the one-argument form, so a missing name fails with
        // Spring's default assertion message instead of a custom one.
        Assert.notNull(consumerRoleName);
        Assert.notNull(contributorRoleName);
        Assert.notNull(collaboratorRoleName);
        Assert.notNull(managerRoleName);
    }

    /**
     * Hands out the shared singleton of the authentication helper; no state of this bean is
     * involved.
     */
    public LyseAuthenticationUtil getAuthenticationUtil()
    {
        return LyseAuthenticationUtilImpl.getInstance();
    }

    /**
     * Classifies a user by scanning every authority the user belongs to, including groups reached
     * through nesting, for a company or contractor role-group marker.
     */
    public String getUserType(String user)
    {
        Set<String> authoritiesForUser = this.authorityService.getAuthoritiesForUser(user);
        for (String authority : authoritiesForUser)
        {
            // Matching is by substring, so a group such as GROUP_site_x_SiteCompanyObs contains
            // _SiteCompany and yields company. Authorities are scanned in the set's order, and if
            // a user is in both kinds of group the first match in that order decides.
            if (StringUtils.contains(authority, "_SiteCompany"))
            {
                return "company";
            }
            else if (StringUtils.contains(authority, "_SiteContractor"))
            {
                return "contractor";
            }
        }
        // A user in neither kind of group, for example one who is only in a plain SiteConsumer
        // group, gets null.
        return null;
    }

    public boolean isEpcEngineeringUser(String user, SiteInfo site)
    {
        Set<String> authoritiesForUser = this.authorityService.getAuthoritiesForUser(user);

        // The full role-group name for the site's engineering group. The test below uses contains,
        // so an authority whose name merely extends this name also counts.
        String engineeringGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteEngineering");

        for (String authority : authoritiesForUser)
        {
            if (StringUtils.contains(authority, engineeringGroup))
            {
                return true;
            }
        }
        return false;
    }

    public boolean isProjectAdministrator(String user, SiteInfo site)
    {
        Set<String> authoritiesForUser = authorityService.getAuthoritiesForUser(user);

        String projectAdminGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteProjectAdministrator");

        for (String authority : authoritiesForUser)
        {
            if (StringUtils.contains(authority, projectAdminGroup))
            {
                return true;
            }
        }
        return false;
    }

    public boolean isProjectSite(SiteInfo siteInfo)
    {
        // isSubClass is true for the project type itself and for its subtypes, so a site created
        // with the plain site type gives false.
        final QName nodeType = nodeService.getType(siteInfo.getNodeRef());
        return dictionaryService.isSubClass(nodeType, LyseProjectModel.TYPE_PROJECT);
    }

    public SiteInfo getProjectForNode(NodeRef nodeRef)
    {
        SiteInfo siteInfo = siteService.getSite(nodeRef);
        return (siteInfo != null && isProjectSite(siteInfo)) ? siteInfo : null;
    }

    public boolean hasCyclicDependency(NodeRef sourceRef, NodeRef targetRef, QName assocType)
    {
        List<AssociationRef> sourceAssocs = this.nodeService.getSourceAssocs(sourceRef, assocType);
        // The loop body returns on its first pass either way, so at each level only the first
        // source association is examined, and the recursion walks one chain of first sources.
        for (Iterator iterator = sourceAssocs.iterator(); iterator.hasNext();)
        {
            AssociationRef sourceAssoc = (AssociationRef) iterator.next();
            if (sourceAssoc.getSourceRef().equals(targetRef))
            {
                return true;
            }
            else
            {
                return hasCyclicDependency(sourceAssoc.getSourceRef(), targetRef, assocType);
            }
        }
        return false;
    }

    public NodeRef getDataListByName(NodeRef datalistContainer, String datalistName)
    {
        final List<ChildAssociationRef> children = nodeService.getChildAssocs(datalistContainer, ContentModel.ASSOC_CONTAINS, RegexQNamePattern.MATCH_ALL);
        for (ChildAssociationRef child : children)
        {
            final NodeRef datalist = child.getChildRef();
            if (datalistName.equals(nodeService.getProperty(datalist, ContentModel.PROP_NAME)))
            {
                return datalist;
            }
        }
        return null;
    }

    public boolean isValidSiteAndUser(String projectShortName, String userName)
    {
        if (projectShortName == null)
        {
            LOGGER.error("Null projectShortName supplied");
            return false;
        }

        // Check if this site exists
        if (!siteService.hasSite(projectShortName))
        {
            LOGGER.error("Site with name: " + projectShortName + " does not exist");
            return false;
        }

        if (userName == null)
        {
            LOGGER.error("Null userName supplied");
            return false;
        }

        if (!siteService.isMember(projectShortName, userName))
        {
            // User not member of this site
            LOGGER.error("Username " + userName + " is not member of site");
            return false;
        }

        return true;

    }

    public List<NodeRef> getDocsWithProjectMetaData(NodeRef projectNodeRef)
    {
        List<NodeRef> result = new ArrayList<NodeRef>();

        String projectShortName = siteService.getSiteShortName(projectNodeRef);

        if (projectShortName == null)
        {
            LOGGER.error("Null projectShortName supplied");
            return result;
        }

        SiteInfo siteInfo = siteService.getSite(projectShortName);
        if (siteInfo != null && isProjectSite(siteInfo))
        {
            return result;
        }
        else
        {
            LOGGER.error(projectShortName + " is not a project site");
            return result;
        }
    }

    public void initiateProjectSite(NodeRef siteNode)
    {
        SiteInfo site = siteService.getSite(siteNode);

        if (LOGGER.isDebugEnabled())
            LOGGER.debug("New project is being created: " + siteNode + " bootstrapping folders, rules, datalists and links...");

        // Add ProjectID
        String newValue = "";
        nodeService.setProperty(siteNode, LyseProjectModel.PROP_PROJECT_ID, newValue);

        // Company home is the starting point for the Data Dictionary lookup; getChildByName needs
        // the folder to be named exactly Data Dictionary.
        NodeRef companyHomeRef = repositoryHelper.getCompanyHome();

        NodeRef ddRef = nodeService.getChildByName(companyHomeRef, ContentModel.ASSOC_CONTAINS, "Data Dictionary");

        // Template folders live at Data Dictionary/Site Templates/<preset>, so all sites with the
        // same preset share one template folder. getOrCreateFolder makes these calls harmless when
        // a second site of that preset is created.
        NodeRef siteTemplatesFolder = getOrCreateFolder(ddRef, "Site Templates");
        NodeRef siteTemplates = getOrCreateFolder(siteTemplatesFolder, site.getSitePreset());

        // create datalistContainer
        NodeRef datalistContainer = siteService.createContainer(site.getShortName(), "dataLists", DataListModel.TYPE_DATALIST, null);
        // Add aspect OWNER so we can set property ContentModel.PROP_OWNER here
        nodeService.addAspect(datalistContainer, ContentModel.ASPECT_OWNABLE, null);
        // The data list container gets the ownable aspect first so its owner property can be set
        // to the admin user name.
        nodeService.setProperty(datalistContainer, ContentModel.PROP_OWNER, AuthenticationUtil.getAdminUserName());

        // create hidden attachments folder
        NodeRef attachmentsFolder = getOrCreateFolder(siteTemplates, "Attachments");

        // This Attachments folder is created inside the preset template, not inside the site. The
        // builders below add their subfolders here, and the whole tree reaches the site only
        // through the copy at the end of this method.
        nodeService.addAspect(attachmentsFolder, ContentModel.ASPECT_HIDDEN, null);
        
        // Must run before the preset builder: every category import resolves
        // .../cm:Prosjekt/cm:<site short name>, and that child category is created here.
        createSiteCategory(site);

        String presetId = site.getSitePreset();
        // The preset string picks the builder. An unknown preset is only logged; the generic
        // action list, the grants and the template copy below still run for it.
        switch (presetId)
        {
        case "lyse-project":
            createProjectSite(site, datalistContainer, attachmentsFolder);
            break;
        case "interface-site":
            createInterfaceSite(site, datalistContainer, attachmentsFolder);
            break;
        case "contractor-project":
            createEPCSite(site, datalistContainer, attachmentsFolder);
            break;
        case "hse-site":
            createHSESite(site, datalistContainer, attachmentsFolder);
            break;
        case "ps-site":
            createPSSite(site, datalistContainer, attachmentsFolder);
            break;
        case "mcc-site":
            createMCCSite(site, datalistContainer, attachmentsFolder);
            break;
        case "civil-site":
            createCivilSite(site, datalistContainer, attachmentsFolder);
            break;
        case "epc-engineering-site":
            createEpcEngineeringSite(site, datalistContainer, attachmentsFolder);
            break;
        default:
            // Logged as a warning rather than thrown, so a site with an unexpected preset is still
            // created with the generic parts.
            LOGGER.warn("Could not find a site preset to initiate");
            break;
        }

        // Generic Action List is created for all sites
        NodeRef genericActionList = createDatalistAndCategoryAndLink(datalistContainer, I18NUtil.getMessage("genericactionlist.title"), "Actions",
                I18NUtil.getMessage("genericactionlist.description"), LyseDatalistModel.TYPE_GENERIC_ACTION_LIST.toPrefixString(namespaceService), site, null);
        // Added after creation because the list helper does not set these metadata aspects; this
        // list is created for every preset, including unknown ones.
        nodeService.addAspect(genericActionList, LyseModel.ASPECT_GENERIC_PROPERTIES_METADATA, null);
        nodeService.addAspect(genericActionList, LyseModel.ASPECT_GENERIC_ACTION_WORKFLOW_METADATA, null);

        siteService.getContainer(site.getShortName(), "links");

        // Role-group name of the site's SiteProjectAdministrator group; every builder in the
        // switch creates this group, so only an unknown preset leaves it missing.
        final String siteAdministratorGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteProjectAdministrator");
        final NodeRef linksContainer = siteService.getContainer(site.getShortName(), "links");
        // The grants are applied only when the group exists, so an unknown preset skips this whole
        // block and its lists keep the default site permissions.
        if (authorityService.authorityExists(siteAdministratorGroup))
        {
            permissionService.setPermission(datalistContainer, siteAdministratorGroup, PermissionService.SITE_MANAGER, true);
            // The children are read after all lists were created, so every list made above, the
            // generic action list included, receives the grant; lists added to the site later get
            // nothing from this code.
            List<ChildAssociationRef> childItems = nodeService.getChildAssocs(datalistContainer);
            for (ChildAssociationRef child : childItems)
            {
                permissionService.setPermission(child.getChildRef(), siteAdministratorGroup, PermissionService.SITE_MANAGER, true);
            }

            // The links container and every link created by the list helpers and builders get the
            // same manager grant, so the administrator group can edit the links that point at the
            // lists.
            permissionService.setPermission(linksContainer, siteAdministratorGroup, PermissionService.SITE_MANAGER, true);
            childItems = nodeService.getChildAssocs(linksContainer);
            for (ChildAssociationRef child : childItems)
            {
                permissionService.setPermission(child.getChildRef(), siteAdministratorGroup, PermissionService.SITE_MANAGER, true);
            }

        }

        // copy site templates to document library container
        NodeRef documentLibraryContainer = siteService.createContainer(site.getShortName(), "documentLibrary", null, null);
        // Every child of the preset template, including the Attachments folder filled by the
        // builder, is copied into this site's document library. The last argument asks for
        // children to be copied too, so whole folder trees arrive in one step.
        List<ChildAssociationRef> siteTemplatesChildren = nodeService.getChildAssocs(siteTemplates);
        for (ChildAssociationRef child : siteTemplatesChildren)
        {
            copyService.copyAndRename(child.getChildRef(), documentLibraryContainer, ContentModel.ASSOC_CONTAINS, null, true);
        }
    }

    private void createPSSite(SiteInfo site, NodeRef datalistContainer, NodeRef attachmentsFolder)
    {
        createPSGroups(site.getShortName());

        // getOrCreateFolder returns the existing folder when the shared template already has it
        // from an earlier PS site, so no duplicate is made.
        getOrCreateFolder(attachmentsFolder, "Meetings");

        createDatalistAndCategoryAndLink(datalistContainer, "Meetings", "Meetings", I18NUtil.getMessage("hse.meetings.description"),
                "lysedl:hseMeetingList", site, "alfresco/module/lyse-repo/context/bootstrap/hse/lyse-hse-meeting-categories.xml");

        NodeRef genericDocumentList = createDatalistAndCategoryAndLink(datalistContainer, I18NUtil.getMessage("ps.genericdocumentlist.title"), "Documents",
                I18NUtil.getMessage("ps.genericdocumentlist.description"), LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.toPrefixString(namespaceService), site, null);

        // The generic document list needs the generic-properties aspect; the helper has already
        // imported its listbox categories because of the list's item type.
        nodeService.addAspect(genericDocumentList, LyseModel.ASPECT_GENERIC_PROPERTIES_METADATA, null);

    }

    private void createEpcEngineeringSite(SiteInfo site, NodeRef datalistContainer, NodeRef attachmentsFolder)
    {
        // createEpcGroups and EngineeringGroup:
        createEpcGroups(site.getShortName());
        // Runs after createEpcGroups so the engineering group can be added beside the EPC groups
        // in the parent project's consumer group.
        createEngineeringGroup(site.getShortName());

        // create engineeringsFolder:
        NodeRef engineeringsFolder = getOrCreateFolder(attachmentsFolder, "Engineerings Documents");
        // The CDL-related aspect marks this folder; hasCdlRelatedParent looks for it on the
        // ancestors of a document.
        nodeService.addAspect(engineeringsFolder, LyseModel.ASPECT_CDL_RELATED, null);

        // create other folders:
        getOrCreateFolder(attachmentsFolder, "Correspondence");
        getOrCreateFolder(attachmentsFolder, "Invoices");
        getOrCreateFolder(attachmentsFolder, "Milestones and invoicing");
        getOrCreateFolder(attachmentsFolder, "NCR");
        getOrCreateFolder(attachmentsFolder, "VO-VOR");
        getOrCreateFolder(attachmentsFolder, "Various Documents and Presentations");
        getOrCreateFolder(attachmentsFolder, "Monthly Reports");
        getOrCreateFolder(attachmentsFolder, "Contract");

        // create meetings folder:
        getOrCreateFolder(attachmentsFolder, "Meetings");

        getOrCreateFolder(attachmentsFolder, "Punch list");
        getOrCreateFolder(attachmentsFolder, "QA list");
        getOrCreateFolder(attachmentsFolder, "Site Query");
        nodeService.addAspect(engineeringsFolder, LyseModel.ASPECT_CDL_RELATED, null);

        // import categories
        importViewFromXML(site.getNodeRef(), CATEGORY_XPATH, "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-categories.xml");

        // Title and name differ here: the title is what users see, and the name ends up in the
        // list's data list URL.
        createDatalistAndCategoryAndLink(datalistContainer, "Engineering's Documents", "Engineerings Documents",
                I18NUtil.getMessage("epc.engineering.description"), "lysedl:cdlDataList", site,
                "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-contractor-documents-categories.xml");

        createDatalistAndCategoryAndLink(datalistContainer, "Contract", "Contract", I18NUtil.getMessage("epc.contract.description"),
                "lysedl:contractDataList", site, "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-contracts-categories.xml");

        // An empty xmlPath makes the helper skip the category import and log that the path is
        // empty; the same holds for the other calls passing "".
        createDatalistAndCategoryAndLink(datalistContainer, "Correspondence", "Correspondence",
                I18NUtil.getMessage("epc.correspondence.description"), "lysedl:correspondenceItem", site, "");

        createDatalistAndCategoryAndLink(datalistContainer, "Meetings", "Meetings", I18NUtil.getMessage("epc.meetings.description"),
                "lysedl:meetingMinutes", site, "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-meetings-categories.xml");

        createDatalistAndCategoryAndLink(datalistContainer, "Milestones and Invoicing", "Milestones and invoicing",
                I18NUtil.getMessage("epc.milestones.description"), "lysedl:milestoneItem", site,
                "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-milestones-categories.xml");

        createDatalistAndCategoryAndLink(datalistContainer, "Monthly Reports", "Monthly Reports",
                I18NUtil.getMessage("epc.monthly-report.description"), "lysedl:monthlyReport", site, "");

        createDatalistAndCategoryAndLink(datalistContainer, "NCR", "NCR", I18NUtil.getMessage("epc.ncr.description"), "lysedl:ncrList", site, "");

        createDatalistAndCategoryAndLink(datalistContainer, "Punch List", "Punch List", I18NUtil.getMessage("epc.punchlist.description"),
                "lysedl:punchList", site, "");

        createDatalistAndCategoryAndLink(datalistContainer, "Various Documents", "Various Documents and Presentations",
                I18NUtil.getMessage("epc.various-documents.description"), "lysedl:document", site,
                "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-various-documents-categories.xml");

        createDatalistAndCategoryAndLink(datalistContainer, "VO-VOR", "VO-VOR",
                I18NUtil.getMessage("epc.vo-vor.description"), "lysedl:variationOrderRequestItem", site, "");

        createDatalistAndCategoryAndLink(datalistContainer, "Quality Activities", "Quality Activities", I18NUtil.getMessage("epc.qa-list.description"),
                "lysedl:qaList", site, "");

        createDatalistAndCategoryAndLink(datalistContainer, "Site Queries", "Site Queries",
                I18NUtil.getMessage("epc.site-queries.description"), "lysedl:siteQueries", site,
                "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-site-queries-categories.xml");


        // This generic document list is given its own category view, unlike the PS variant, which
        // passes null.
        NodeRef genericDocumentList = createDatalistAndCategoryAndLink(datalistContainer, I18NUtil.getMessage("ps.genericdocumentlist.title"),
                "Documents", I18NUtil.getMessage("ps.genericdocumentlist.description"),
                LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.toPrefixString(namespaceService), site,
                "alfresco/module/lyse-repo/context/bootstrap/ps/lyse-generic-document-categories.xml");

        nodeService.addAspect(genericDocumentList, LyseModel.ASPECT_GENERIC_PROPERTIES_METADATA, null);

    }

	/**
	 * A civil site gets civil role groups, the civil category tree, a set of attachment folders,
	 * lists mostly flagged as meeting lists, one query-list link for Drawings, and finally the EPC
	 * engineering categories.
	 */
	private void createCivilSite(final SiteInfo site, final NodeRef datalistContainer, final NodeRef attachmentsFolder) {
		createCivilGroups(site.getShortName());
		
		// The site's category tree has to be in place before the list-specific category imports
		// below, which write beneath the same site category.
		importViewFromXML(
			site.getNodeRef(),
			"/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt",
			"alfresco/module/lyse-repo/context/bootstrap/civil/lyse-civil-categories.xml"
		);
		
		getOrCreateFolder(attachmentsFolder, "Contracts");
		
		// Kept so the CDL-related aspect can be put on this folder once all folders exist.
		NodeRef cdlFolder = getOrCreateFolder(attachmentsFolder, "Contractors Documents");
		
		getOrCreateFolder(attachmentsFolder, "Drawings");
		getOrCreateFolder(attachmentsFolder, "Meetings");
		getOrCreateFolder(attachmentsFolder, "Correspondence");
		getOrCreateFolder(attachmentsFolder, "VO-VOR");
		getOrCreateFolder(attachmentsFolder, "Milestones and invoicing");
		getOrCreateFolder(attachmentsFolder, "Measured quantity");
		getOrCreateFolder(attachmentsFolder, "Punch list");
		getOrCreateFolder(attachmentsFolder, "Quality control");
		getOrCreateFolder(attachmentsFolder, "Reporting");
		getOrCreateFolder(attachmentsFolder, "Technical queries");
		getOrCreateFolder(attachmentsFolder, "Various Documents and Presentations");
		
		nodeService.addAspect(cdlFolder, LyseModel.ASPECT_CDL_RELATED, null);
		
		// The meeting minutes list reuses the HSE meeting list type and its categories, and is
		// created without the meeting aspect.
		createDatalistAndCategoryAndLink(
			datalistContainer,
			I18NUtil.getMessage("civil.datalist.meeting-minutes.title"),
			"Meetings",
			I18NUtil.getMessage("civil.datalist.meeting-minutes.description"),
			LyseDatalistModel.TYPE_HSE_MEETING_LIST.toPrefixString(namespaceService),
			site,
			"alfresco/module/lyse-repo/context/bootstrap/hse/lyse-hse-meeting-categories.xml"
  		);
  		
  		// The WithMeetingAspect variant also adds the is-meeting aspect to the list; otherwise it
  		// behaves like createDatalistAndCategoryAndLink.
  		createDatalistAndLinkAndCategoryWithMeetingAspect(
  			datalistContainer,
  			I18NUtil.getMessage("civil.datalist.technical-queries.title"),
  			"Technical queries",
  			I18NUtil.getMessage("civil.datalist.technical-queries.description"),
  			LyseDatalistModel.TYPE_CIVIL_TECHNICAL_QUERIES.toPrefixString(namespaceService),
  			site,
  			"alfresco/module/lyse-repo/context/bootstrap/civil/lyse-civil-technical-queries-categories.xml"
  		);
  		
  		createDatalistAndLinkAndCategoryWithMeetingAspect(
  			datalistContainer,
  			I18NUtil.getMessage("civil.datalist.variation-orders.title"),
  			"VO-VOR",
  			I18NUtil.getMessage("civil.datalist.variation-orders.description"),
  			LyseDatalistModel.TYPE_CIVIL_VARIATION_ORDER_REQUEST_ITEM.toPrefixString(namespaceService),
  			site,
  			null
  		);
  		
  		// The only call in this builder that passes true for the trailing flag; the contracts
  		// categories are imported as with the other lists.
  		createDatalistAndLinkAndCategoryWithMeetingAspect(
  			datalistContainer,
  			I18NUtil.getMessage("civil.datalist.contracts.title"),
  			"Contracts",
  			I18NUtil.getMessage("civil.datalist.contracts.description"),
  			LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST.toPrefixString(namespaceService),
  			site,
  			"alfresco/module/lyse-repo/context/bootstrap/civil/lyse-civil-contracts-categories.xml", true
  		);
  		
  		// Uses the same CDL list type and EPC contractor document categories as an EPC site, so
  		// CDL handling elsewhere applies to civil sites too.
  		createDatalistAndCategoryAndLink(
  			datalistContainer,
  			"Contractor's Documents",
  			"Contractors Documents",
  			I18NUtil.getMessage("epc.cdl.description"),
  			"lysedl:cdlDataList",
  			site,
  			"alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-contractor-documents-categories.xml"
  		);
  		
  		createDatalistAndLinkAndCategoryWithMeetingAspect(
  			datalistContainer,
  			I18NUtil.getMessage("civil.datalist.correspondence.title"),
  			"Correspondence",
  			I18NUtil.getMessage("civil.datalist.correspondence.description"),
  			LyseDatalistModel.TYPE_CIVIL_CORRESPONDENCE_ITEM.toPrefixString(namespaceService),
  			site,
  			null
  		);
  		
  		createDatalistAndLinkAndCategoryWithMeetingAspect(
  			datalistContainer,
  			I18NUtil.getMessage("civil.datalist.milestones.title"),
  			"Milestones and invoicing",
  			I18NUtil.getMessage("civil.datalist.milestones.description"),
  			LyseDatalistModel.TYPE_CIVIL_MILESTONE.toPrefixString(namespaceService),
  			site,
  			"alfresco/module/lyse-repo/context/bootstrap/civil/lyse-civil-milestones-categories.xml"
  		);
  		
  		createDatalistAndLinkAndCategoryWithMeetingAspect(
  			datalistContainer,
  			I18NUtil.getMessage("civil.datalist.measured-quantities.title"),
  			"Measured quantity",
  			I18NUtil.getMessage("civil.datalist.measured-quantities.description"),
  			LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY.toPrefixString(namespaceService),
  			site,
  			"alfresco/module/lyse-repo/context/bootstrap/civil/lyse-mq-categories.xml"
  		);
  		
  		// The item type is given as a prefixed string here rather than through a model constant;
  		// the helper only compares and stores it as a string.
  		createDatalistAndLinkAndCategoryWithMeetingAspect(
  			datalistContainer,
  			I18NUtil.getMessage("civil.datalist.punchlist.title"),
  			"Punch list",
  			I18NUtil.getMessage("civil.datalist.punchlist.description"),
  			"lysedl:civilPunchList",
  			site,
  			"alfresco/module/lyse-repo/context/bootstrap/civil/lyse-civil-punch-list-categories.xml"
  		);
  		
  		createDatalistAndLinkAndCategoryWithMeetingAspect(
  			datalistContainer,
  			I18NUtil.getMessage("civil.datalist.quality-control.title"),
  			"Quality control",
  			I18NUtil.getMessage("civil.datalist.quality-control.description"),
  			LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL.toPrefixString(namespaceService),
  			site,
  			"alfresco/module/lyse-repo/context/bootstrap/civil/lyse-civil-qc-categories.xml"
  		);
  		
  		createDatalistAndLinkAndCategoryWithMeetingAspect(
  			datalistContainer,
  			I18NUtil.getMessage("civil.datalist.reporting.title"),
  			"Reporting",
  			I18NUtil.getMessage("civil.datalist.reporting.description"),
  			LyseDatalistModel.TYPE_CIVIL_REPORTING.toPrefixString(namespaceService),
  			site,
  			null
  		);
  		
  		createDatalistAndLinkAndCategoryWithMeetingAspect(
  			datalistContainer,
  			I18NUtil.getMessage("civil.datalist.various-documents.title"),
  			"Various Documents and Presentations",
  			I18NUtil.getMessage("civil.datalist.various-documents.description"),
  			LyseDatalistModel.TYPE_CIVIL_VARIOUS_DOCUMENTS.toPrefixString(namespaceService),
  			site,
  			"alfresco/module/lyse-repo/context/bootstrap/civil/lyse-civil-various-documents-categories.xml"
  		);
              
		// Drawings is a link to a query list page, not a data list, so it is created directly
		// rather than through the list helper; getQueryListsBySitePreset lists the matching query
		// list for civil sites.
		this.linksService.createLink(
			site.getShortName(),
			"Drawings",
			I18NUtil.getMessage("civil.datalist.drawings.title"),
			this.getLinkUrlToQueryList(site.getShortName(), "Drawings"),
			true
		);
		
		// The EPC engineering categories are imported last, under the same site category as the
		// civil tree.
		importViewFromXML(
			site.getNodeRef(),
			"/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt",
			"alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-engineering-categories.xml"
		);
	}

	private void createSiteCategory(final SiteInfo site) {
		// Ensures the project category root exists, then creates a child category named after the
		// site; the later category imports need that child.
		List<NodeRef> projectRootCategories = searchService.selectNodes(
			repositoryHelper.getRootHome(),
			"/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt",
			null,
			namespaceService,
			false
		);
		
		// A missing root means the bundled root categories have never been imported, so they are
		// imported and the search is run again.
		if (projectRootCategories == null || projectRootCategories.isEmpty()){
			createLyseRootCategory(site);
			
			// run the search again, if the root category was created
			projectRootCategories = searchService.selectNodes(
				repositoryHelper.getRootHome(),
				"/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt",
				null,
				namespaceService,
				false
			);
		}
		
		NodeRef projectRootCategory = null;
		// Exactly one root is required. With none found after the retry, or with several, no site
		// category is created.
		if(projectRootCategories != null && projectRootCategories.size() == 1){
			projectRootCategory = projectRootCategories.get(0);

			categoryService.createCategory(projectRootCategory, site.getShortName());
		}
	}

	private void createLyseRootCategory(final SiteInfo site) {
		// The bundled category view is imported at generalclassifiable and is expected to create
		// the root path searched for in createSiteCategory.
		Reader  viewReader = getReader("alfresco/module/lyse-repo/context/bootstrap/lyse-categories.xml", "UTF-8");
		Location location = new Location(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
		location.setPath("/cm:categoryRoot/cm:generalclassifiable");
		// If importView throws, the close below is never reached; the IOException catch covers
		// only close.
		importerService.importView(viewReader, location, REPLACE_BINDING, null);
		try {
			viewReader.close();
		} catch (IOException e) {
			LOGGER.error("An error occurred while importing categories for site: " + site.getShortName(), e);
		}
	}

    /**
     * Builds the configuration of one datalist, with the keys "name", "title",
     * "type", "desc" and "categories".
     */
    public Map<String, String> getDatalistMap(String title, String name, String desc, String type, String categories)
    {
        // The parameter order is title, name, desc, type, categories, which differs from the key
        // order; getDatalistMap(A, B, ...) puts A under title and B under name.
        Map<String, String> result = new HashMap<String, String>();
        result.put("name", name);
        result.put("title", title);
        result.put("type", type);
        result.put("desc", desc);
        result.put("categories", categories);
        return result;
    }

    @Override
    public List<Map<String,String>> getPossibleDatalistsForSiteType(String type) {
        switch(type){
        case "lyse-project":
            return null;
        
        case "interface-site":
            // Interface entries mirror createInterfaceSite with one difference: an Actions entry
            // appears here but is not created by that builder.
            return Arrays.asList(
                    getDatalistMap("Accommodation", "Accommodation", I18NUtil.getMessage("interface.accommodation.description"), "lysedl:accommodationDataList", ""),
                    getDatalistMap("Actions", "Actions", I18NUtil.getMessage("interface.actionlist.description"), "lysedl:interfaceAction", ""),
                    getDatalistMap("Contact list", "Contact list", I18NUtil.getMessage("interface.contacts.description"), "lysedl:contact", ""),
                    getDatalistMap("Embedded Parts and Bolts", "Embedded Parts and Bolts", I18NUtil.getMessage("interface.epb.description"), "lysedl:epbDataList", ""),
                    getDatalistMap("Interface Access Schedule", "Interface Access Schedule", I18NUtil.getMessage("interface.ias.description"), "lysedl:iasDataList", ""),
                    getDatalistMap("Interface Requirement List", "Interface Requirement List", I18NUtil.getMessage("interface.irl.description"), "lysedl:irlDataList", ""),
                    getDatalistMap("Meetings", "Meetings", I18NUtil.getMessage("interface.meetings.description"), "lysedl:meetingMinutes", ""),
                    getDatalistMap("Various Documents", "Various Documents and Presentations", I18NUtil.getMessage("interface.various-documents.description"), "lysedl:document", ""),
                    getDatalistMap("Logistic Schedule", "Logistic Schedule", I18NUtil.getMessage("interface.los.description"), "lysedl:logisticScheduleDatalist", "alfresco/module/lyse-repo/context/bootstrap/interface/lyse-logistic-schedule-categories.xml"),
                    getDatalistMap("Master Equipment List", "Master Equipment List", I18NUtil.getMessage("interface.mel.description"), "lysedl:melList", "alfresco/module/lyse-repo/context/bootstrap/interface/lyse-mel-categories.xml")
            );
            
        case "contractor-project":
            // Contractor entries include lists that createEPCSite does not create, such as
            // Actions, Company's Documents and Actions (forprosjekt). Some entries use "" for
            // categories where the builder imports a file, so the two can differ for the same
            // list.
            return Arrays.asList(
                    getDatalistMap("Actions", "Actions", I18NUtil.getMessage("epc.actionlist.description"), "lysedl:issueList", 
                            "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-actions-categories.xml"),
                    getDatalistMap("Contractor's Documents", "Contractors Documents", I18NUtil.getMessage("epc.cdl.description"), "lysedl:cdlDataList", 
                            "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-contractor-documents-categories.xml"),
                    getDatalistMap("Contract", "Contract", I18NUtil.getMessage("epc.contract.description"), "lysedl:contractDataList", ""),
                    getDatalistMap("Correspondence", "Correspondence", I18NUtil.getMessage("epc.correspondence.description"), "lysedl:correspondenceItem", ""),
                    getDatalistMap("Meetings", "Meetings", I18NUtil.getMessage("epc.meetings.description"), "lysedl:hseMeetingList", 
                            "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-meetings-categories.xml"),
                    getDatalistMap("Milestones and Invoicing", "Milestones and invoicing", I18NUtil.getMessage("epc.milestones.description"), "lysedl:milestoneItem", 
                            "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-milestones-categories.xml"),
                    getDatalistMap("Reporting", "Monthly Reports", I18NUtil.getMessage("epc.monthly-report.description"), "lysedl:monthlyReport", ""),
                    getDatalistMap("NCR", "NCR", I18NUtil.getMessage("epc.ncr.description"), "lysedl:ncrList", ""),
                    getDatalistMap("Punch List", "Punch List", I18NUtil.getMessage("epc.punchlist.description"), "lysedl:punchList", ""),
                    getDatalistMap("Various Documents", "Various Documents and Presentations", I18NUtil.getMessage("epc.various-documents.description"), "lysedl:document", 
                            "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-various-documents-categories.xml"),
                    getDatalistMap("VO-VOR", "VO-VOR", I18NUtil.getMessage("epc.vo-vor.description"), "lysedl:variationOrderRequestItem", ""),
                    getDatalistMap("Quality Activities", "Quality Activities", I18NUtil.getMessage("epc.qa-list.description"), "lysedl:qaList", ""),
                    getDatalistMap("Site Queries", "Site Queries", I18NUtil.getMessage("epc.site-queries.description"), "lysedl:siteQueries", 
                            "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-site-queries-categories.xml"),
                    getDatalistMap("Company's Documents", "Companys Documents", I18NUtil.getMessage("epc.companysDocument.description"), "lysedl:companysDocumentDataList", 
                            "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-company-documents-categories.xml"), 
                    getDatalistMap(I18NUtil.getMessage("ps.genericdocumentlist.title"), "Documents", I18NUtil.getMessage("ps.genericdocumentlist.title"), LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.toPrefixString(namespaceService), ""),
            	    getDatalistMap("Actions (forprosjekt)", "Actions (forprosjekt)", I18NUtil.getMessage("epc.actionlist.description"), LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST.toPrefixString(namespaceService), "alfresco/module/lyse-repo/context/bootstrap/one-time-files/action-with-project-category.xml")
            );
            
        case "hse-site":
            // HSE entries carry the same types and category files as createHSESite, plus a
            // Coordination and Action List entry.
            return Arrays.asList(
                    getDatalistMap("Risks and Risk Reducing Measures", "Risks and Risk Reducing Measures", I18NUtil.getMessage("hse.rrm.description"), "lysedl:riskReducingMeasures", 
                            "alfresco/module/lyse-repo/context/bootstrap/hse/lyse-hse-rrm-categories.xml"),
                    getDatalistMap("SJA", "SJA", I18NUtil.getMessage("hse.sjalist.description"), "lysedl:sjaDataList", ""),
                    getDatalistMap("RUI", "RUI", I18NUtil.getMessage("hse.rui.description"), "lysedl:ruiList", 
                            "alfresco/module/lyse-repo/context/bootstrap/hse/lyse-hse-rui-categories.xml"),
                    getDatalistMap("Coordination and Action List", "Coordination and Action List", I18NUtil.getMessage("hse.actionlist.description"), "lysedl:hseAction", 
                            "alfresco/module/lyse-repo/context/bootstrap/hse/lyse-hse-actions-categories.xml"),
                    getDatalistMap("Meetings", "Meetings", I18NUtil.getMessage("hse.meetings.description"), "lysedl:hseMeetingList", 
                            "alfresco/module/lyse-repo/context/bootstrap/hse/lyse-hse-meeting-categories.xml"),
                    getDatalistMap("Natural Environment Control", "Natural Environment Control", I18NUtil.getMessage("hse.nec.description"), "lysedl:hseNec",
                            "alfresco/module/lyse-repo/context/bootstrap/hse/lyse-hse-nec-categories.xml"),
                    getDatalistMap("Various Documents", "Various Documents", I18NUtil.getMessage("hse.various-documents.description"), "lysedl:variousDocumentList", 
                            "alfresco/module/lyse-repo/context/bootstrap/hse/lyse-hse-various-documents-categories.xml")
            );
            
        case "mcc-site":
            // MCC entries include Actions and Cables, which createMCCSite does not create, and
            // leave out its Safe Work Permits list.
            return Arrays.asList(
                    getDatalistMap("MC Packages", "MC packages", I18NUtil.getMessage("mcc.packages.description"), "lysedl:mccPackages",
                            "alfresco/module/lyse-repo/context/bootstrap/mcc/lyse-mcc-packages-categories.xml"),
                    getDatalistMap("Commissioning Packages", "Commissioning packages", I18NUtil.getMessage("mcc.commissioning.packages.description"), "lysedl:mccCommissioningPackages", ""),
                    getDatalistMap("Actions", "Actions", I18NUtil.getMessage("mcc.actions.description"), "lysedl:mccAction", 
                            "alfresco/module/lyse-repo/context/bootstrap/mcc/lyse-mcc-actions-categories.xml"),
                    getDatalistMap("Various Documents", "Various documents", I18NUtil.getMessage("mcc.various.documents.description"), "lysedl:mccVariousDocumentList",
                            "alfresco/module/lyse-repo/context/bootstrap/mcc/lyse-mcc-various-documents-categories.xml"),
                    getDatalistMap("Signals", "Signals", I18NUtil.getMessage("mcc.signals.description"), "lysedl:mccSignal", 
                            "alfresco/module/lyse-repo/context/bootstrap/mcc/lyse-mcc-signals-categories.xml"),
                    getDatalistMap("Cables", "Cables", I18NUtil.getMessage("mcc.cables.description"), "lysedl:mccCables", 
                            "alfresco/module/lyse-repo/context/bootstrap/mcc/lyse-mcc-cables-categories.xml")
            );
            
        case "epc-engineering-site":
            return null;
            
        case "ps-site":
            // The PS description of the generic document list repeats its title key rather than
            // the description key used by createPSSite.
            return Arrays.asList(
            	    getDatalistMap("Actions (forprosjekt)", "Actions (forprosjekt)", I18NUtil.getMessage("epc.actionlist.description"), LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST.toPrefixString(namespaceService), "alfresco/module/lyse-repo/context/bootstrap/one-time-files/action-with-project-category.xml"),
            	    getDatalistMap("Meetings", "Meetings", I18NUtil.getMessage("hse.meetings.description"), LyseDatalistModel.TYPE_HSE_MEETING_LIST.toPrefixString(namespaceService), ""),
            	    getDatalistMap(I18NUtil.getMessage("ps.genericdocumentlist.title"), "Documents", I18NUtil.getMessage("ps.genericdocumentlist.title"), LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.toPrefixString(namespaceService), "")
            );
            
        case "civil-site":
            return null;
            
        default:
            LOGGER.warn("Could not find a site preset " + type + ".");
            break;
        }
        return null;
    }

	private void createMCCSite(SiteInfo site, NodeRef datalistContainer, NodeRef attachmentsFolder)
	{
		createMCCGroups(site.getShortName());

		getOrCreateFolder(attachmentsFolder, "MC packages");
		getOrCreateFolder(attachmentsFolder, "Commissioning packages");
		getOrCreateFolder(attachmentsFolder, "Various documents");
		getOrCreateFolder(attachmentsFolder, "Signals");
		getOrCreateFolder(attachmentsFolder, "Safe Work Permits");

		createDatalistAndCategoryAndLink(datalistContainer, "MC Packages", "MC packages", I18NUtil.getMessage("mcc.packages.description"), "lysedl:mccPackages", site,
				"alfresco/module/lyse-repo/context/bootstrap/mcc/lyse-mcc-packages-categories.xml");

		createDatalistAndCategoryAndLink(datalistContainer, "Commissioning Packages", "Commissioning packages", I18NUtil.getMessage("mcc.commissioning.packages.description"),
				"lysedl:mccCommissioningPackages", site, null);

		createDatalistAndCategoryAndLink(datalistContainer, "Various Documents", "Various documents", I18NUtil.getMessage("mcc.various.documents.description"),
				"lysedl:mccVariousDocumentList", site, "alfresco/module/lyse-repo/context/bootstrap/mcc/lyse-mcc-various-documents-categories.xml");

		createDatalistAndCategoryAndLink(datalistContainer, "Signals", "Signals", I18NUtil.getMessage("mcc.signals.description"), "lysedl:mccSignal", site,
				"alfresco/module/lyse-repo/context/bootstrap/mcc/lyse-mcc-signals-categories.xml");

		NodeRef swpDatalist = createDatalistAndCategoryAndLink(datalistContainer, "Safe Work Permits", "Safe Work Permits",
				I18NUtil.getMessage("mcc.safe.working.permits.description"), LyseDatalistModel.TYPE_MCC_SAFE_WORK_PERMIT.toPrefixString(namespaceService), site,
				"alfresco/module/lyse-repo/context/bootstrap/mcc/lyse-mcc-safe-work-permits-categories.xml");
		// The safe-work-permit configuration aspect is added to the list node itself, after the
		// helper has created it.
		nodeService.addAspect(swpDatalist, LyseModel.ASPECT_SWP_CONFIG, null);
	}

	private void createHSESite(SiteInfo site, NodeRef datalistContainer, NodeRef attachmentsFolder)
	{
		createHSEGroups(site.getShortName());
		getOrCreateFolder(attachmentsFolder, "SJA");
		getOrCreateFolder(attachmentsFolder, "Risks and Risk Reducing Measures");
		getOrCreateFolder(attachmentsFolder, "Various Documents");
		getOrCreateFolder(attachmentsFolder, "Natural environment control");

		createDatalistAndLinkAndCategoryWithMeetingAspect(datalistContainer, "Risks and Risk Reducing Measures", "Risks and Risk Reducing Measures", I18NUtil.getMessage("hse.rrm.description"),
				"lysedl:riskReducingMeasures", site, "alfresco/module/lyse-repo/context/bootstrap/hse/lyse-hse-rrm-categories.xml");

		createDatalistAndLinkAndCategoryWithMeetingAspect(datalistContainer, "SJA", "SJA", I18NUtil.getMessage("hse.sjalist.description"), "lysedl:sjaDataList", site, "");

		createDatalistAndLinkAndCategoryWithMeetingAspect(datalistContainer, "Natural Environment Control", "Natural Environment Control", I18NUtil.getMessage("hse.nec.description"),
				"lysedl:hseNec", site, "alfresco/module/lyse-repo/context/bootstrap/hse/lyse-hse-nec-categories.xml");

		NodeRef ruiList = createDatalistAndLinkAndCategoryWithMeetingAspect(datalistContainer, "RUI", "RUI", I18NUtil.getMessage("hse.rui.description"), "lysedl:ruiList", site,
				"alfresco/module/lyse-repo/context/bootstrap/hse/lyse-hse-rui-categories.xml");
		// RUI also gets the generic-properties aspect, unlike the other HSE lists.
		nodeService.addAspect(ruiList, LyseModel.ASPECT_GENERIC_PROPERTIES_METADATA, null);

		// Meetings and Various Documents use the plain helper, so they are not flagged as meeting
		// lists.
		createDatalistAndCategoryAndLink(datalistContainer, "Meetings", "Meetings", I18NUtil.getMessage("hse.meetings.description"), "lysedl:hseMeetingList", site,
				"alfresco/module/lyse-repo/context/bootstrap/hse/lyse-hse-meeting-categories.xml");

		createDatalistAndCategoryAndLink(datalistContainer, "Various Documents", "Various Documents", I18NUtil.getMessage("hse.various-documents.description"), "lysedl:variousDocumentList",
				site, "alfresco/module/lyse-repo/context/bootstrap/hse/lyse-hse-various-documents-categories.xml");
	}

	private void createEPCSite(SiteInfo site, NodeRef datalistContainer, NodeRef attachmentsFolder)
	{
		createEpcGroups(site.getShortName());
		NodeRef cdlFolder = getOrCreateFolder(attachmentsFolder, "Contractors Documents");
		nodeService.addAspect(cdlFolder, LyseModel.ASPECT_CDL_RELATED, null);

		// The company-document aspect lets hasCompanyDocumentRelatedParent recognise documents
		// stored below this folder.
		NodeRef companyDocFolder = getOrCreateFolder(attachmentsFolder, "Companys Documents");
		nodeService.addAspect(companyDocFolder, LyseModel.ASPECT_COMPANY_DOCUMENT_RELATED, null);
		getOrCreateFolder(attachmentsFolder, "Correspondence");
		getOrCreateFolder(attachmentsFolder, "Invoices");
		getOrCreateFolder(attachmentsFolder, "Milestones and invoicing");
		getOrCreateFolder(attachmentsFolder, "NCR");
		getOrCreateFolder(attachmentsFolder, "VO-VOR");
		getOrCreateFolder(attachmentsFolder, "Various Documents and Presentations");
		getOrCreateFolder(attachmentsFolder, "Monthly Reports");
		getOrCreateFolder(attachmentsFolder, "Contract");
		getOrCreateFolder(attachmentsFolder, "Meetings");
		getOrCreateFolder(attachmentsFolder, "Punch list");
		getOrCreateFolder(attachmentsFolder, "QA list");
		getOrCreateFolder(attachmentsFolder, "Site Query");

		nodeService.addAspect(cdlFolder, LyseModel.ASPECT_CDL_RELATED, null);

		// The EPC tree is imported before the lists so their own category files land under the
		// same site category.
		importViewFromXML(site.getNodeRef(), "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt", "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-categories.xml");

		createDatalistAndCategoryAndLink(datalistContainer, "Contractor's Documents", "Contractors Documents", I18NUtil.getMessage("epc.cdl.description"), "lysedl:cdlDataList", site,
				"alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-contractor-documents-categories.xml");

		createDatalistAndCategoryAndLink(datalistContainer, "Contract", "Contract", I18NUtil.getMessage("epc.contract.description"), "lysedl:contractDataList", site,
				"alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-contracts-categories.xml");

		createDatalistAndCategoryAndLink(datalistContainer, "Correspondence", "Correspondence", I18NUtil.getMessage("epc.correspondence.description"), "lysedl:correspondenceItem", site,
				"");

		createDatalistAndCategoryAndLink(datalistContainer, "Meetings", "Meetings", I18NUtil.getMessage("epc.meetings.description"), "lysedl:hseMeetingList", site,
				"alfresco/module/lyse-repo/context/bootstrap/epc/lyse-meetings-categories.xml");

		createDatalistAndCategoryAndLink(datalistContainer, "Milestones and Invoicing", "Milestones and invoicing", I18NUtil.getMessage("epc.milestones.description"),
				"lysedl:milestoneItem", site, "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-milestones-categories.xml");

		// The list is titled Reporting but named Monthly Reports, so its data list URL uses the
		// name.
		createDatalistAndCategoryAndLink(datalistContainer, "Reporting", "Monthly Reports", I18NUtil.getMessage("epc.monthly-report.description"), "lysedl:monthlyReport", site, "");
		createDatalistAndCategoryAndLink(datalistContainer, "NCR", "NCR", I18NUtil.getMessage("epc.ncr.description"), "lysedl:ncrList", site, "");
		createDatalistAndCategoryAndLink(datalistContainer, "Punch List", "Punch List", I18NUtil.getMessage("epc.punchlist.description"), "lysedl:punchList", site, "");
		createDatalistAndCategoryAndLink(datalistContainer, "Various Documents", "Various Documents and Presentations", I18NUtil.getMessage("epc.various-documents.description"), "lysedl:document",
				site, "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-various-documents-categories.xml");
		createDatalistAndCategoryAndLink(datalistContainer, "VO-VOR", "VO-VOR", I18NUtil.getMessage("epc.vo-vor.description"), "lysedl:variationOrderRequestItem", site, "");
		createDatalistAndCategoryAndLink(datalistContainer, "Quality Activities", "Quality Activities", I18NUtil.getMessage("epc.qa-list.description"), "lysedl:qaList", site, "");
		createDatalistAndCategoryAndLink(datalistContainer, "Site Queries", "Site Queries", I18NUtil.getMessage("epc.site-queries.description"), "lysedl:siteQueries", site,
				"alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-site-queries-categories.xml");

		// Gets the generic document categories and, through its item type, the listbox categories
		// in the helper.
		NodeRef genericDocumentList = createDatalistAndCategoryAndLink(datalistContainer, I18NUtil.getMessage("ps.genericdocumentlist.title"), "Documents",
				I18NUtil.getMessage("ps.genericdocumentlist.description"), LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.toPrefixString(namespaceService), site,
				"alfresco/module/lyse-repo/context/bootstrap/ps/lyse-generic-document-categories.xml");

		nodeService.addAspect(genericDocumentList, LyseModel.ASPECT_GENERIC_PROPERTIES_METADATA, null);

	}

	private void createInterfaceSite(SiteInfo site, NodeRef datalistContainer, NodeRef attachmentsFolder)
	{
		createInterfaceGroups(site.getShortName());
		getOrCreateFolder(attachmentsFolder, "Various Documents and Presentations");
		getOrCreateFolder(attachmentsFolder, "Meetings");
		getOrCreateFolder(attachmentsFolder, "Interface Requirement list");
		getOrCreateFolder(attachmentsFolder, "Interface Access schedule");
		getOrCreateFolder(attachmentsFolder, "Embedded parts and bolts");
		getOrCreateFolder(attachmentsFolder, "Logistic Schedule");
		getOrCreateFolder(attachmentsFolder, "Master Equipment list");
		getOrCreateFolder(attachmentsFolder, "Accommodation");

		createDatalistAndCategoryAndLink(datalistContainer, "Accommodation", "Accommodation", I18NUtil.getMessage("interface.accommodation.description"),
				"lysedl:accommodationDataList", site, "");
		createDatalistAndCategoryAndLink(datalistContainer, "Contact list", "Contact list", I18NUtil.getMessage("interface.contacts.description"), "lysedl:contact", site, "");
		createDatalistAndCategoryAndLink(datalistContainer, "Embedded Parts and Bolts", "Embedded Parts and Bolts", I18NUtil.getMessage("interface.epb.description"), "lysedl:epbDataList", site,
				"");
		createDatalistAndCategoryAndLink(datalistContainer, "Interface Access Schedule", "Interface Access Schedule", I18NUtil.getMessage("interface.ias.description"), "lysedl:iasDataList",
				site, "");
		createDatalistAndCategoryAndLink(datalistContainer, "Interface Requirement List", "Interface Requirement List", I18NUtil.getMessage("interface.irl.description"), "lysedl:irlDataList",
				site, "");
		createDatalistAndCategoryAndLink(datalistContainer, "Meetings", "Meetings", I18NUtil.getMessage("interface.meetings.description"), "lysedl:hseMeetingList", site,
				"alfresco/module/lyse-repo/context/bootstrap/epc/lyse-meetings-categories.xml");
		createDatalistAndCategoryAndLink(datalistContainer, "Various Documents", "Various Documents and Presentations", I18NUtil.getMessage("interface.various-documents.description"),
				"lysedl:document", site, "");
		createDatalistAndCategoryAndLink(datalistContainer, "Logistic Schedule", "Logistic Schedule", I18NUtil.getMessage("interface.los.description"), "lysedl:logisticScheduleDatalist",
				site, "alfresco/module/lyse-repo/context/bootstrap/interface/lyse-logistic-schedule-categories.xml");
		createDatalistAndCategoryAndLink(datalistContainer, "Master Equipment List", "Master Equipment List", I18NUtil.getMessage("interface.mel.description"), "lysedl:melList", site,
				"alfresco/module/lyse-repo/context/bootstrap/interface/lyse-mel-categories.xml");
		// Both links point at query lists of this same site; hasQueryListLink later finds the
		// company-documents link by this URL, which stops the helper from adding it twice.
		linksService.createLink(site.getShortName(), "Contractor's Documents - Interface", I18NUtil.getMessage("interfacedocuments.description"),
				getLinkUrlToQueryList(site.getShortName(), "Interface Documents"), true);
		linksService.createLink(site.getShortName(), "Company's Documents - Interface", I18NUtil.getMessage("interfacedocuments.companydocs.description"),
				getLinkUrlToQueryList(site.getShortName(), "Interface Documents - Companys documents"), true);

		// Imported last, after the lists' own category files.
		importViewFromXML(site.getNodeRef(), "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt", "alfresco/module/lyse-repo/context/bootstrap/interface/lyse-interface-categories.xml");

	}

	private void createProjectSite(SiteInfo site, NodeRef datalistContainer, NodeRef attachmentsFolder)
	{
		// Created directly because a project site has none of the company or contractor groups the
		// sub-site builders make; the group is nested in the site's SiteManager role.
		createGroup(site.getShortName(), "SiteProjectAdministrator", "SiteManager", site.getTitle() + " Project Administrator");
		nodeService.addAspect(site.getNodeRef(), LyseModel.ASPECT_PROJECT_INFORMATION, null);
		getOrCreateFolder(attachmentsFolder, "Stakeholders");
		createDatalistAndCategoryAndLink(datalistContainer, "Stakeholders", "Stakeholders", "Communication with Stakeholders", "lysedl:stakeholdersDataList", site, "");
		importViewFromXML(site.getNodeRef(), "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt", "alfresco/module/lyse-repo/context/bootstrap/project/lyse-project-categories.xml");
	}

	@Override
	public void importViewFromXML(NodeRef siteNode, String xpath, String viewPath)
	{
		SiteInfo site = siteService.getSite(siteNode);
		Reader viewReader = getReader(viewPath, "UTF-8");
		// The location uses the store of the site node, whereas importViewFromXMLString always
		// uses the workspace SpacesStore.
		Location location = new Location(siteNode.getStoreRef());
		location.setPath(xpath + "/cm:" + site.getShortName());
		importerService.importView(viewReader, location, REPLACE_BINDING, null);
		// Only close is guarded; an import failure propagates and leaves the reader unclosed.
		try
		{
			viewReader.close();
		} catch (IOException e)
		{
			LOGGER.error("An error occurred while importing categories for site: " + site.getShortName(), e);
		}
	}

	@Override
	public Reader getReader(String view, String encoding)
	{
		ResourceLoader resourceLoader = new DefaultResourceLoader(getClass().getClassLoader());
		Resource viewResource = resourceLoader.getResource(view);
		// getResource returns a handle even for missing resources, so a missing file usually shows
		// up as the IOException from getInputStream below.
		if (viewResource == null)
		{
			throw new ImporterException("Could not find view file " + view);
		}

		try
		{

			InputStream viewStream = viewResource.getInputStream();

			InputStreamReader inputReader = encoding == null ?
					new InputStreamReader(viewStream) :
					new InputStreamReader(viewStream, encoding);

			return new BufferedReader(inputReader);

		} catch (UnsupportedEncodingException e)
		{
			// Raised when encoding names a charset the JVM does not know, for example a misspelled
			// name.
			throw new ImporterException("Could not create reader for view " + view + " as encoding " + encoding + " is not supported. Stacktrace:" + e);
		} catch (IOException e)
		{
			throw new ImporterException("Could not open resource for view " + view + ". Stacktrace:" + e);
		}
	}

	@Override
	public NodeRef getOrCreateFolder(NodeRef parentRef, String title)
	{
		NodeRef child = nodeService.getChildByName(parentRef, ContentModel.ASSOC_CONTAINS, title);
		if (child == null)
		{
			child = fileFolderService.create(parentRef, title, ContentModel.TYPE_FOLDER).getNodeRef();
		}
		return child;
	}

	@Override
	public NodeRef createAttachmentsFolderDataListAndLink(NodeRef datalistContainer, String title, String name, String description, String datalistItemType, String siteShortName)
	{
		SiteInfo siteInfo = siteService.getSite(siteShortName);
		// The site's documentLibrary is found by name under the site node, unlike the initial
		// setup, which works in the preset template.
		NodeRef doclibNodeRef = nodeService.getChildByName(siteInfo.getNodeRef(), ContentModel.ASSOC_CONTAINS, "documentLibrary");
		NodeRef attachmentsFolder = getOrCreateFolder(doclibNodeRef, "Attachments");
		getOrCreateFolder(attachmentsFolder, name);
		// The list goes into the container returned by getContainer(siteShortName, "dataLists").
		return createDatalistAndCategoryAndLink(siteService.getContainer(siteShortName, "dataLists"), title, name, description, datalistItemType, siteInfo, "");
	}

	@Override
	public NodeRef createDatalistAndCategoryAndLink(NodeRef datalistContainer, String title, String name, String description, String datalistItemType, SiteInfo site, String xmlPath)
	{
		return createDatalistAndLinkAndCategoryMethod(datalistContainer, title, name, description, datalistItemType, site, false, xmlPath, false);
	}

	@Override
	public NodeRef createDatalistAndLinkAndCategoryWithMeetingAspect(NodeRef datalistContainer, String title, String name, String description, String datalistItemType, SiteInfo site,
																	 String xmlPath)
	{
		return createDatalistAndLinkAndCategoryMethod(datalistContainer, title, name, description, datalistItemType, site, true, xmlPath, false);
	}

	@Override
	public NodeRef createDatalistAndLinkAndCategoryWithMeetingAspect(NodeRef datalistContainer, String title, String name, String description, String datalistItemType, SiteInfo site,
																	 String xmlPath, boolean hideByDefault)
	{
		return createDatalistAndLinkAndCategoryMethod(datalistContainer, title, name, description, datalistItemType, site, true, xmlPath, hideByDefault);
	}

	private NodeRef createDatalistAndLinkAndCategoryMethod(NodeRef datalistContainer, String title, String name,
														   String description, String datalistItemType, SiteInfo site, boolean meetingList, String xmlPath, boolean hideByDefault) {

		// Solve name clash
		List<ChildAssociationRef> childAssocsByPropertyValue = this.nodeService.getChildAssocsByPropertyValue(datalistContainer, DataListModel.PROP_DATALIST_ITEM_TYPE, datalistItemType);
		// Clash handling counts existing lists of the same item type, not lists with the same
		// name. With two Meetings lists already present the name becomes Meetings-3; with none it
		// stays Meetings. The title is left as given.
		if(!childAssocsByPropertyValue.isEmpty()) {
			int listindex = 1;
			listindex += childAssocsByPropertyValue.size();
			name = name + "-" + listindex;
		}

		PropertyMap properties = new PropertyMap();
		properties.put(ContentModel.PROP_TITLE, title);
		properties.put(ContentModel.PROP_NAME, name);
		properties.put(ContentModel.PROP_DESCRIPTION, description);
		properties.put(DataListModel.PROP_DATALIST_ITEM_TYPE, datalistItemType);

		// The association QName is built from the title, while cm:name holds the possibly suffixed
		// name, so two lists with one title still get distinct names.
		NodeRef dataListRef = this.nodeService.createNode(
				datalistContainer,
				ContentModel.ASSOC_CONTAINS,
				QName.createQName("cm:" + title),
				DataListModel.TYPE_DATALIST, properties).getChildRef();

		// Countable is added to every list created here, whatever its type.
		nodeService.addAspect(dataListRef, ContentModel.ASPECT_COUNTABLE, null);
		if (meetingList) {
			nodeService.addAspect(dataListRef, LyseModel.ASPECT_IS_MEETING, null);
		}

		// The link URL uses the final name, so a suffixed list such as Meetings-3 gets a link to
		// its own page.
		linksService.createLink(site.getShortName(), title, description, getLinkUrlToDatalist(name, site.getShortName()), true);

		// When a company-document list is created in a sub-site, the interface site of the same
		// project gets a query-list link for company documents if it lacks one.
		if (LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST.toPrefixString(namespaceService).equals(datalistItemType)) {
			LinkInfo link = addCompanyDocumentsLinkToQueryListInInterfaceSiteIfMissing(dataListRef);
			if (link != null) {
				if(LOGGER.isInfoEnabled()) {
					LOGGER.info("Added query list link to \"Interface Documents - Companys Documents\" to interface site: " + site.getShortName());
				}
			}
		}

		// A null or blank path skips the category import and is logged at info level; isBlank
		// treats both the same.
		if (!StringUtils.isBlank(xmlPath)) {
			this.importViewFromXML(site.getNodeRef(), "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt", xmlPath);
		}else {
			LOGGER.info("The path to the XML-file is empty");
		}

		// Generic document and action lists get per-list listbox categories; other types skip this
		// whole block.
		if(LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.toPrefixString(namespaceService).equals(datalistItemType)
				|| LyseDatalistModel.TYPE_GENERIC_ACTION_LIST.toPrefixString(namespaceService).equals(datalistItemType)) {

			String xmlListboxesCategory = "alfresco/module/lyse-repo/context/bootstrap/lyse-generic-metadata-category-listboxes.xml";

			ResourceLoader resourceLoader = new DefaultResourceLoader(this.getClass().getClassLoader());
			Resource viewResource = resourceLoader.getResource(xmlListboxesCategory);
			if (viewResource == null) {
				throw new ImporterException("Could not find view file " + xmlListboxesCategory);
			}

			InputStream is;
			try {
				is = viewResource.getInputStream();
				// IOUtils.toString without a charset reads with the platform default charset; the
				// streams opened here are not closed in this block.
				String xmlString = IOUtils.toString(is);
				xmlString = StringUtils.replace(xmlString, "{LISTNAME}", name);
				this.importViewFromXMLString(site.getNodeRef(), "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt", xmlString);

				// Document lists additionally get the document-specific listbox categories,
				// imported after the shared generic ones.
				if(LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.toPrefixString(namespaceService).equals(datalistItemType)) {
					xmlListboxesCategory = "alfresco/module/lyse-repo/context/bootstrap/lyse-generic-document-category-listboxes.xml";
					viewResource = resourceLoader.getResource(xmlListboxesCategory);
					if (viewResource == null) {
						throw new ImporterException("Could not find view file " + xmlListboxesCategory);
					}

					is = viewResource.getInputStream();
					xmlString = IOUtils.toString(is);
					xmlString = StringUtils.replace(xmlString, "{LISTNAME}", name);
					this.importViewFromXMLString(site.getNodeRef(), "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt", xmlString);
				}

				// Action lists additionally get the action-specific listbox categories; a list has
				// one item type, so at most one of these two blocks runs.
				if(LyseDatalistModel.TYPE_GENERIC_ACTION_LIST.toPrefixString(namespaceService).equals(datalistItemType)) {
					xmlListboxesCategory = "alfresco/module/lyse-repo/context/bootstrap/lyse-generic-action-category-listboxes.xml";
					viewResource = resourceLoader.getResource(xmlListboxesCategory);
					if (viewResource == null) {
						throw new ImporterException("Could not find view file " + xmlListboxesCategory);
					}

					is = viewResource.getInputStream();
					xmlString = IOUtils.toString(is);
					xmlString = StringUtils.replace(xmlString, "{LISTNAME}", name);
					this.importViewFromXMLString(site.getNodeRef(), "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt", xmlString);
				}

			} catch(IOException e) {
				// An I/O failure is logged and the new list is still returned, possibly without
				// some listbox categories.
				LOGGER.error("Failed to import categories for generic listboxes.", e);
			}

		}

		return dataListRef;
	}

	@Override
	public void importViewFromXMLString(NodeRef siteNode, String xpath, String xmlString) {
		SiteInfo site = siteService.getSite(siteNode);

		try {
			InputStream inputStream = IOUtils.toInputStream(xmlString, "UTF-8");
			Reader viewReader = new InputStreamReader(inputStream, "UTF-8");
			Location location = new Location(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
			location.setPath(xpath + "/cm:" + site.getShortName());
			this.importerService.importView(viewReader, location, REPLACE_BINDING, null);

			// Close sits inside the try, so an IOException there is logged with the site name, as
			// an I/O failure would be.
			viewReader.close();
		} catch (IOException e) {
			LOGGER.error("An error occurred while importing categories for site: " + site.getShortName(), e);
		}
	}

	@Override
	public String getLinkUrlToDatalist(String name, String siteShortName) {
		return "/" + (sysAdminParams.getShareContext()) + "/page/site/" + siteShortName + "/data-lists?list=" + name;
	}

	protected void createEpcGroups(String siteShortName) {
		// Creates the sixteen EPC role groups, puts the admin user in the administrator group, and
		// nests the new groups into groups of the parent project and of the project's MCC,
		// interface and first HSE sites. Each external step is skipped when the parent project or
		// that sibling site is missing.
		SiteInfo site = siteService.getSite(siteShortName);
		// Each createGroup nests the new group in the given site role, so members of
		// SiteCompanyBase act as SiteContributor on this site.
		this.createGroup(siteShortName, "SiteCompanyBase", "SiteContributor", site.getTitle() + " Company base");
		this.createGroup(siteShortName, "SiteCompanyRep", "SiteContributor", site.getTitle() + " Company representative");
		this.createGroup(siteShortName, "SiteCompanyTech", "SiteContributor", site.getTitle() + " Company technical");
		this.createGroup(siteShortName, "SiteCompanyOnSite", "SiteContributor", site.getTitle() + " Company on site");
		this.createGroup(siteShortName, "SiteCompanyHSE", "SiteContributor", site.getTitle() + " Company HSE");
		this.createGroup(siteShortName, "SiteCompanyComm", "SiteContributor", site.getTitle() + " Company Commissioning");
		// Observer groups are nested in SiteConsumer and so get read-only site access, unlike the
		// contributor groups above.
		this.createGroup(siteShortName, "SiteCompanyObs", "SiteConsumer", site.getTitle() + " Company observer");
		this.createGroup(siteShortName, "SiteContractorBase", "SiteContributor", site.getTitle() + " Contractor base");
		this.createGroup(siteShortName, "SiteContractorRep", "SiteContributor", site.getTitle() + " Contractor representative");
		this.createGroup(siteShortName, "SiteContractorTech", "SiteContributor", site.getTitle() + " Contractor technical");
		this.createGroup(siteShortName, "SiteContractorOnSite", "SiteContributor", site.getTitle() + " Contractor on site");
		this.createGroup(siteShortName, "SiteContractorHSE", "SiteContributor", site.getTitle() + " Contractor HSE");
		this.createGroup(siteShortName, "SiteContractorComm", "SiteContributor", site.getTitle() + " Contractor Commissioning");
		this.createGroup(siteShortName, "SiteContractorObs", "SiteConsumer", site.getTitle() + " Contractor observer");
		this.createGroup(siteShortName, "SiteProjectController", "SiteContributor", site.getTitle() + " Project Controller");
		this.createGroup(siteShortName, "SiteProjectAdministrator", "SiteManager", site.getTitle() + " Project Administrator");

		/*
		 * Adds admin user to all project admin group
		 */
		String siteProjectAdmin = this.siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator");
		// The admin user joins the administrator group so the site always has a manager member
		// through that group.
		this.authorityService.addAuthority(siteProjectAdmin, AuthenticationUtil.getAdminUserName());

		// The parent is the source of a sub-project association pointing at this site; without
		// one, none of the cross-site wiring below happens.
		SiteInfo projectSiteInfo = getProjectSite(siteShortName, LyseProjectModel.ASSOC_SUB_PROJECT);
		if (projectSiteInfo != null) {
			String projectConsumerGroup = this.siteService.getSiteRoleGroup(projectSiteInfo.getShortName(), "SiteConsumer");
			// Every EPC group except SiteCompanyObs becomes a member of the project's SiteConsumer
			// group, so its members can read the parent project site.
			if (StringUtils.isNotEmpty(projectConsumerGroup)) {
				this.authorityService.addAuthority(projectConsumerGroup, this.siteService.getSiteRoleGroup(siteShortName, "SiteCompanyBase"));
				this.authorityService.addAuthority(projectConsumerGroup, this.siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep"));
				this.authorityService.addAuthority(projectConsumerGroup, this.siteService.getSiteRoleGroup(siteShortName, "SiteCompanyTech"));
				this.authorityService.addAuthority(projectConsumerGroup, this.siteService.getSiteRoleGroup(siteShortName, "SiteCompanyOnSite"));
				this.authorityService.addAuthority(projectConsumerGroup, this.siteService.getSiteRoleGroup(siteShortName, "SiteCompanyHSE"));
				this.authorityService.addAuthority(projectConsumerGroup, this.siteService.getSiteRoleGroup(siteShortName, "SiteCompanyComm"));
				this.authorityService.addAuthority(projectConsumerGroup, this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorBase"));
				this.authorityService.addAuthority(projectConsumerGroup, this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorRep"));
				this.authorityService.addAuthority(projectConsumerGroup, this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorTech"));
				this.authorityService.addAuthority(projectConsumerGroup, this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorOnSite"));
				this.authorityService.addAuthority(projectConsumerGroup, this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorHSE"));
				this.authorityService.addAuthority(projectConsumerGroup, this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorComm"));
				this.authorityService.addAuthority(projectConsumerGroup, this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorObs"));
				this.authorityService.addAuthority(projectConsumerGroup, this.siteService.getSiteRoleGroup(siteShortName, "SiteProjectController"));
				this.authorityService.addAuthority(projectConsumerGroup, this.siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator"));
			}
		}

		if (projectSiteInfo != null) {
			// Only the first MCC association of the project is used.
			List<AssociationRef> mccSite = this.nodeService.getTargetAssocs(projectSiteInfo.getNodeRef(), LyseProjectModel.ASSOC_MCC_PROJECT);
			if(!mccSite.isEmpty()) {
				String mccShortName = this.siteService.getSite(mccSite.get(0).getTargetRef()).getShortName();
				String siteMCCContractorsContainer = this.siteService.getSiteRoleGroup(mccShortName, "SiteMCCContractors");
				String siteMCCContractorMCContainer = this.siteService.getSiteRoleGroup(mccShortName, "SiteMCCContractorMC");
				String siteMCCContractorObsContainer = this.siteService.getSiteRoleGroup(mccShortName, "SiteMCCContractorObs");
				String siteMCCContractorTechContainer = this.siteService.getSiteRoleGroup(mccShortName, "SiteMCCContractorTech");

				String siteEPCContractorBase = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorBase");
				String siteEPCContractorComm = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorComm");
				String siteEPCContractorObs = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorObs");
				String siteEPCContractorTech = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorTech");

				// EPC base, commissioning, observer and technical groups are nested into the
				// matching MCC contractor containers, which addEpcGroupsToMccSite also fills for
				// every contractor site.
				this.authorityService.addAuthority(siteMCCContractorsContainer, siteEPCContractorBase);
				this.authorityService.addAuthority(siteMCCContractorMCContainer, siteEPCContractorComm);
				this.authorityService.addAuthority(siteMCCContractorObsContainer, siteEPCContractorObs);
				this.authorityService.addAuthority(siteMCCContractorTechContainer, siteEPCContractorTech);
			}
		}

		// Adds the contractor groups in Interface and company groups to dedicated groups

		if (projectSiteInfo != null) {
			// Only the first interface association of the project is used.
			List<AssociationRef> interfaceSite = this.nodeService.getTargetAssocs(projectSiteInfo.getNodeRef(), LyseProjectModel.ASSOC_INTERFACE_PROJECT);
			if(!interfaceSite.isEmpty()) {
				String interfaceShortName = this.siteService.getSite(interfaceSite.get(0).getTargetRef()).getShortName();

				String siteInterfaceCompanyBase = this.siteService.getSiteRoleGroup(interfaceShortName, "SiteCompanyBase");
				String siteInterfaceCompanyRep = this.siteService.getSiteRoleGroup(interfaceShortName, "SiteCompanyRep");
				String siteInterfaceCompanyObs = this.siteService.getSiteRoleGroup(interfaceShortName, "SiteCompanyObs");
				// These two role names start with a lowercase s, matching the names
				// createInterfaceGroups uses.
				String siteInterfaceContractorObs = this.siteService.getSiteRoleGroup(interfaceShortName, "siteInterfaceContractorObs");
				String siteInterfaceContractors = this.siteService.getSiteRoleGroup(interfaceShortName, "siteInterfaceContractors");
				String siteInterfaceGroups = this.siteService.getSiteRoleGroup(interfaceShortName, "InterfaceGroups");

				String siteEPCContractorBase = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorBase");
				String siteEPCContractorRep = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorRep");
				String siteEPCContractorTech = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorTech");
				String siteEPCContractorObs = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorObs");
				String siteEPCContractorOnSite = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorOnSite");
				String siteEPCContractorHSE = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorHSE");
				String siteEPCContractorComm = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorComm");

				String siteEPCCompanyBase = this.siteService.getSiteRoleGroup(siteShortName, "SiteCompanyBase");
				String siteEPCCompanyRep = this.siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep");
				String siteEPCCompanyObs = this.siteService.getSiteRoleGroup(siteShortName, "SiteCompanyObs");
				String siteEPCCompanyTech = this.siteService.getSiteRoleGroup(siteShortName, "SiteCompanyTech");
				String siteEPCCompanyOnSite = this.siteService.getSiteRoleGroup(siteShortName, "SiteCompanyOnSite");
				String siteEPCCompanyHSE = this.siteService.getSiteRoleGroup(siteShortName, "SiteCompanyHSE");
				String siteEPCCompanyComm = this.siteService.getSiteRoleGroup(siteShortName, "SiteCompanyComm");

				// Contractor base, rep and tech groups go into the interface contractors group;
				// company groups map one to one onto the interface company groups.
				this.authorityService.addAuthority(siteInterfaceContractors, siteEPCContractorBase);
				this.authorityService.addAuthority(siteInterfaceContractors, siteEPCContractorRep);
				this.authorityService.addAuthority(siteInterfaceContractors, siteEPCContractorTech);

				this.authorityService.addAuthority(siteInterfaceCompanyBase, siteEPCCompanyBase);
				this.authorityService.addAuthority(siteInterfaceCompanyRep, siteEPCCompanyRep);
				this.authorityService.addAuthority(siteInterfaceCompanyObs, siteEPCCompanyObs);

				this.authorityService.addAuthority(siteInterfaceContractorObs, siteEPCContractorObs);

				// The broad InterfaceGroups group collects the EPC contractor and company groups
				// except the observers and company base.
				this.authorityService.addAuthority(siteInterfaceGroups, siteEPCContractorBase);
				this.authorityService.addAuthority(siteInterfaceGroups, siteEPCContractorRep);
				this.authorityService.addAuthority(siteInterfaceGroups, siteEPCContractorTech);
				this.authorityService.addAuthority(siteInterfaceGroups, siteEPCContractorOnSite);
				this.authorityService.addAuthority(siteInterfaceGroups, siteEPCContractorHSE);
				this.authorityService.addAuthority(siteInterfaceGroups, siteEPCContractorComm);

				this.authorityService.addAuthority(siteInterfaceGroups, siteEPCCompanyRep);
				this.authorityService.addAuthority(siteInterfaceGroups, siteEPCCompanyTech);
				this.authorityService.addAuthority(siteInterfaceGroups, siteEPCCompanyOnSite);
				this.authorityService.addAuthority(siteInterfaceGroups, siteEPCCompanyHSE);
				this.authorityService.addAuthority(siteInterfaceGroups, siteEPCCompanyComm);
			}
		}

		if(projectSiteInfo != null) {
			// Only the first HSE sub-site of the project is wired here; addEpcGroupsToHseSite
			// covers the reverse direction when an HSE site is linked.
			List<SiteInfo> hseSite = getHseSites(projectSiteInfo);
			if(!hseSite.isEmpty()) {
				// Handle groups for base and observer
				String hseSiteShortName = hseSite.get(0).getShortName();
				String siteHseCompanyBase = this.siteService.getSiteRoleGroup(hseSiteShortName, "SiteCompanyBase");
				String siteHseCompanyObs = this.siteService.getSiteRoleGroup(hseSiteShortName, "SiteCompanyObs");

				String siteEPCCompanyBase = this.siteService.getSiteRoleGroup(siteShortName, "SiteCompanyBase");
				String siteEPCCompanyObs = this.siteService.getSiteRoleGroup(siteShortName, "SiteCompanyObs");

				// Company base and observer groups map onto the HSE site's groups of the same
				// names.
				this.authorityService.addAuthority(siteHseCompanyBase, siteEPCCompanyBase);
				this.authorityService.addAuthority(siteHseCompanyObs, siteEPCCompanyObs);

				// Handle contractor groups
				String siteHseContractors = this.siteService.getSiteRoleGroup(hseSiteShortName, "SiteHSEContractor");
				String siteHseContractorEnvResp = this.siteService.getSiteRoleGroup(hseSiteShortName, "SiteHSEContractorEnvResp");
				String siteHseContractorRep = this.siteService.getSiteRoleGroup(hseSiteShortName, "SiteContractorRep");
				String siteHseContractorObs = this.siteService.getSiteRoleGroup(hseSiteShortName, "SiteContractorObs");

				String siteEPCContractorBase = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorBase");
				String siteEPCContractorObs = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorObs");
				String siteEPCContractorHse = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorHSE");
				String siteEPCContractorRep = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorRep");

				// Contractor base goes into SiteHSEContractor, and the EPC HSE group goes into
				// SiteHSEContractorEnvResp; the rep and observer groups keep their names.
				this.authorityService.addAuthority(siteHseContractors, siteEPCContractorBase);
				this.authorityService.addAuthority(siteHseContractorObs, siteEPCContractorObs);
				this.authorityService.addAuthority(siteHseContractorEnvResp, siteEPCContractorHse);
				this.authorityService.addAuthority(siteHseContractorRep, siteEPCContractorRep);
			}
		}
	}

	protected void createEngineeringGroup(String siteShortName) {
		// Creates the SiteEngineering group on a site and, when the site has a parent project
		// through a sub-project association, makes it a member of the project's consumer group.
		SiteInfo site = siteService.getSite(siteShortName);
		this.createGroup(siteShortName, "SiteEngineering", "SiteContributor", site.getTitle() + " Engineering");

		SiteInfo projectSiteInfo = getProjectSite(siteShortName, LyseProjectModel.ASSOC_SUB_PROJECT);
		if (projectSiteInfo != null) {
			String projectConsumerGroup = this.siteService.getSiteRoleGroup(projectSiteInfo.getShortName(), "SiteConsumer");
			if (StringUtils.isNotEmpty(projectConsumerGroup)) {
				this.authorityService.addAuthority(projectConsumerGroup, this.siteService.getSiteRoleGroup(siteShortName, "SiteEngineering"));
			}
		}
	}

    /**
     * Creates the HSE site groups and adds them to the consumer group of the parent project site.
     *
     * @param siteShortName
     */
    protected void createHSEGroups(String siteShortName) {
        // A missing site makes getTitle fail below, so this expects an existing site.
        SiteInfo site = siteService.getSite(siteShortName);

        createGroup(siteShortName,"SiteCompanyBase", "SiteContributor",site.getTitle() + " Company base");
        createGroup(siteShortName,"SiteCompanyRep", "SiteContributor",site.getTitle() + " Company representative");
        createGroup(siteShortName,"SiteCompanyObs", "SiteConsumer",site.getTitle() + " Company observer");
        createGroup(siteShortName,"SiteHSECompanyEnv", "SiteContributor", site.getTitle() + " Company environment");
        createGroup(siteShortName,"SiteHSECompanySafetyCoordinator", "SiteConsumer", site.getTitle() + " Company Safety Coordinator");
        createGroup(siteShortName,"SiteHSEPrincipalEnterprise", "SiteConsumer", site.getTitle() + " Principal Enterprise");

        // The contractor side has its own HSE-specific groups; getContractorGroups and
        // getAllContractorGroups include SiteHSEContractorSafety so these members count as
        // contractors.
        createGroup(siteShortName,"SiteHSEContractorSafety", "SiteContributor", site.getTitle() + " Contractor Safety");
        createGroup(siteShortName,"SiteContractorRep", "SiteContributor", site.getTitle() + " Contractor representatives");
        createGroup(siteShortName,"SiteHSEContractor", "SiteContributor", site.getTitle() + " Contractor groups");

        createGroup(siteShortName,"SiteHSEContractorEnvResp", "SiteContributor", site.getTitle() + " Contractor Environment");
        createGroup(siteShortName,"SiteContractorObs", "SiteConsumer", site.getTitle() + " Contractor observers");

        createGroup(siteShortName,"SiteProjectAdministrator", "SiteManager",site.getTitle() + " Project Administrator");

        // Same admin membership as in the other builders, so the administrator group is never
        // empty after creation.
        String siteProjectAdmin = siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator");

        authorityService.addAuthority(siteProjectAdmin,AuthenticationUtil.getAdminUserName());

        // Unlike createEpcGroups, the administrator group and SiteHSEContractorSafety are not
        // nested in the project consumer group here.
        SiteInfo projectSiteInfo = getProjectSite(siteShortName, LyseProjectModel.ASSOC_SUB_PROJECT);

        if (projectSiteInfo != null) {
            String projectConsumerGroup = siteService.getSiteRoleGroup(projectSiteInfo.getShortName(), "SiteConsumer");

            if (StringUtils.isNotEmpty(projectConsumerGroup)) {
                authorityService.addAuthority(projectConsumerGroup,siteService.getSiteRoleGroup(siteShortName, "SiteCompanyBase"));
                authorityService.addAuthority(projectConsumerGroup,siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep"));
                authorityService.addAuthority(projectConsumerGroup,siteService.getSiteRoleGroup(siteShortName, "SiteCompanyObs"));
                authorityService.addAuthority(projectConsumerGroup,siteService.getSiteRoleGroup(siteShortName, "SiteHSECompanyEnv"));
                authorityService.addAuthority(projectConsumerGroup,siteService.getSiteRoleGroup(siteShortName, "SiteHSECompanySafetyCoordinator"));
                authorityService.addAuthority(projectConsumerGroup,siteService.getSiteRoleGroup(siteShortName, "SiteHSEPrincipalEnterprise"));
                authorityService.addAuthority(projectConsumerGroup,siteService.getSiteRoleGroup(siteShortName, "SiteContractorRep"));
                authorityService.addAuthority(projectConsumerGroup,siteService.getSiteRoleGroup(siteShortName, "SiteHSEContractor"));
                authorityService.addAuthority(projectConsumerGroup,siteService.getSiteRoleGroup(siteShortName, "SiteHSEContractorEnvResp"));
                authorityService.addAuthority(projectConsumerGroup,siteService.getSiteRoleGroup(siteShortName, "SiteContractorObs"));
            }
        }
    }

    /**
     * Creates the PS site groups and adds them to the consumer group of the parent project site.
     *
     * @param siteShortName
     */
    protected void createPSGroups(String siteShortName) {
        // PS sites use collaborator groups for the project manager and team, giving them more
        // rights on the site than contributor groups have.
        SiteInfo site = siteService.getSite(siteShortName);

        createGroup(siteShortName,"SiteCompanyBase", "SiteContributor",site.getTitle() + " Company Base");
        createGroup(siteShortName,"SitePSProjectManager", "SiteCollaborator",site.getTitle() + " Project Manager");
        createGroup(siteShortName,"SitePSProjectTeam", "SiteCollaborator",site.getTitle() + " Project Team");

        createGroup(siteShortName,"SiteProjectAdministrator", "SiteManager",site.getTitle() + " Project Administrator");

        String siteProjectAdmin = siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator");

        authorityService.addAuthority(siteProjectAdmin,AuthenticationUtil.getAdminUserName());

        SiteInfo projectSiteInfo = getProjectSite(siteShortName, LyseProjectModel.ASSOC_SUB_PROJECT);

        if (projectSiteInfo != null) {
            String projectConsumerGroup = siteService.getSiteRoleGroup(projectSiteInfo.getShortName(), "SiteConsumer");

            if (StringUtils.isNotEmpty(projectConsumerGroup)) {
                // All four PS groups, the administrator group included, become members of the
                // project's consumer group.
                authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteCompanyBase"));
                authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SitePSProjectManager"));
                authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SitePSProjectTeam"));
                authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator"));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void synchronizeGroups(AssociationRef nodeAssocRef) {
        // Called with a project-to-sub-site association; the preset of the target site decides
        // which wiring runs. A target with another preset, such as a PS site, gets no wiring.
        SiteInfo targetSite = siteService.getSite(nodeAssocRef.getTargetRef());

        if ("hse-site".equals(targetSite.getSitePreset())) {
            // A newly linked HSE site receives the groups of all contractor and engineering sites
            // and of the civil sites of its project.
            addEpcGroupsToHseSite(targetSite.getShortName());
        } else if ("mcc-site".equals(targetSite.getSitePreset())) {
            // A newly linked MCC site receives both the EPC and the civil contractor groups.
            addEpcGroupsToMccSite(targetSite.getShortName());
            addCivilGroupsToMccSite(targetSite.getShortName());
        } else if ("interface-site".equals(targetSite.getSitePreset())) {
            addEpcGroupsToInterfaceSite(targetSite.getShortName());
            // The flag passed as true is what lets addCivilGroupsToInterface do its nesting at
            // all.
            addCivilGroupsToInterface(targetSite.getShortName(),true);
        } else if ("epc-engineering-site".equals(targetSite.getSitePreset()) || "contractor-project".equals(targetSite.getSitePreset())) {
            // A new contractor or engineering site is wired into the project's existing interface
            // and MCC sites.
            addEpcGroupsToInterfaceSite(targetSite.getShortName());
            addEpcGroupsToMccSite(targetSite.getShortName());
        } else if ("civil-site".equals(targetSite.getSitePreset())) {
            // A new civil site is wired only into the MCC site here; the HSE and interface wiring
            // for civil groups lives in separate methods.
            addCivilGroupsToMccSite(targetSite.getShortName());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addEpcGroupsToHseSite(String siteShortName) {

        // Nests the contractor, engineering and civil site groups of the project into this HSE
        // site's groups. Each add is guarded by an existence check and a transitive containment
        // check, so running it again adds nothing twice.
        String siteHseContractors = siteService.getSiteRoleGroup(siteShortName, "SiteHSEContractor");
        String siteHseContractorEnvResp = siteService.getSiteRoleGroup(siteShortName, "SiteHSEContractorEnvResp");
        String siteHseContractorRep = siteService.getSiteRoleGroup(siteShortName, "SiteContractorRep");
        String siteHseContractorObs = siteService.getSiteRoleGroup(siteShortName, "SiteContractorObs");
        String siteHseCompanyBase = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyBase");
        String siteHseCompanyObs = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyObs");

        SiteInfo projectSite   = getProjectSite(siteShortName, LyseProjectModel.ASSOC_SUB_PROJECT);

        if (projectSite != null) {
            // getContractorSites returns a new list, so appending the engineering sites does not
            // change any shared state.
            List<SiteInfo> epcSites = getContractorSites(projectSite);

            epcSites.addAll(getEngineeringSitesForProject(projectSite.getShortName()));

            for(SiteInfo contractorSite : epcSites) {
                List<String> contractorBaseGroups = getSiteGroups(contractorSite.getShortName(),"SiteContractorBase");
                List<String> contractorRepGroups = getSiteGroups(contractorSite.getShortName(),"SiteContractorRep");
                List<String> contractorHseGroups = getSiteGroups(contractorSite.getShortName(),"SiteContractorHSE");
                List<String> companyBaseGroups = getSiteGroups(contractorSite.getShortName(),"SiteCompanyBase");
                List<String> contractorObsGroups = getSiteGroups(contractorSite.getShortName(),"SiteContractorObs");
                List<String> companyObsGroups = getSiteGroups(contractorSite.getShortName(),"SiteCompanyObs");

                for(String contractorBaseGroup : contractorBaseGroups) {
                    // getContainedAuthorities with immediate=true checks only direct members, so a
                    // group already reached through a nested group is added directly again.
                    if ((authorityService.authorityExists(siteHseContractors)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseContractors, true).contains(contractorBaseGroup))) {
                        authorityService.addAuthority(siteHseContractors,contractorBaseGroup);
                    }
                }

                for(String contractorRepGroup : contractorRepGroups) {
                    if ((authorityService.authorityExists(siteHseContractorRep)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseContractorRep, true).contains(contractorRepGroup))) {
                        authorityService.addAuthority(siteHseContractorRep,contractorRepGroup);
                    }
                }

                for(String contractorHseGroup : contractorHseGroups) {
                    if ((authorityService.authorityExists(siteHseContractorEnvResp)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseContractorEnvResp, true).contains(contractorHseGroup))) {
                        authorityService.addAuthority(siteHseContractorEnvResp,contractorHseGroup);
                    }
                }

                for(String contractorObsGroup : contractorObsGroups) {
                    if ((authorityService.authorityExists(siteHseContractorObs)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseContractorObs, true).contains(contractorObsGroup))) {
                        authorityService.addAuthority(siteHseContractorObs,contractorObsGroup);
                    }
                }

                for(String companyBaseGroup : companyBaseGroups) {
                    if ((authorityService.authorityExists(siteHseCompanyBase)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseCompanyBase, true).contains(companyBaseGroup))) {
                        authorityService.addAuthority(siteHseCompanyBase,companyBaseGroup);
                    }
                }

                for(String companyObsGroup : companyObsGroups) {
                    if ((authorityService.authorityExists(siteHseCompanyObs)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseCompanyObs, true).contains(companyObsGroup))) {
                        authorityService.addAuthority(siteHseCompanyObs,companyObsGroup);
                    }
                }
            }
        }

        // EPC's civil contractor sites has to be added to the hse site
        List<SiteInfo> civilSites = getCivilSites(getProjectSite(siteShortName, LyseProjectModel.ASSOC_SUB_PROJECT));

        // Civil sites of the same project go into the same HSE groups; their HSE group maps to
        // SiteHSEContractorEnvResp like the EPC one.
        for(SiteInfo civilSite : civilSites) {
            List<String> civilContractorHseGroups = getSiteGroups(civilSite.getShortName(),"SiteContractorHSE");
            List<String> civilContractorBases = getSiteGroups(civilSite.getShortName(),"SiteContractorBase");
            List<String> civilContractorObss = getSiteGroups(civilSite.getShortName(),"SiteContractorObs");
            List<String> civilContractorReps = getSiteGroups(civilSite.getShortName(),"SiteContractorRep");
            List<String> civilCompanyBases = getSiteGroups(civilSite.getShortName(),"SiteCompanyBase");
            List<String> civilCompanyObss = getSiteGroups(civilSite.getShortName(),"SiteCompanyObs");
            
            for(String contractorHseGroup : civilContractorHseGroups) {
                if ((authorityService.authorityExists(siteHseContractorEnvResp)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseContractorEnvResp, true).contains(contractorHseGroup))) {
                    authorityService.addAuthority(siteHseContractorEnvResp,contractorHseGroup);
                }
            }
            

            for(String civilContractorBase : civilContractorBases) {
                if ((authorityService.authorityExists(siteHseContractors)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseContractors, true).contains(civilContractorBase))) {
                    authorityService.addAuthority(siteHseContractors,civilContractorBase);
                }
            }
            
            for(String civilContractorObs : civilContractorObss) {
                if ((authorityService.authorityExists(siteHseContractorObs)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseContractorObs, true).contains(civilContractorObs))) {
                    authorityService.addAuthority(siteHseContractorObs,civilContractorObs);
                }
            }
            
            for(String civilContractorRep : civilContractorReps) {
                if ((authorityService.authorityExists(siteHseContractorRep)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseContractorRep, true).contains(civilContractorRep))) {
                    authorityService.addAuthority(siteHseContractorRep,civilContractorRep);
                }
            }
            
            for(String civilCompanyBase : civilCompanyBases) {
                if ((authorityService.authorityExists(siteHseCompanyBase)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseCompanyBase, true).contains(civilCompanyBase))) {
                    authorityService.addAuthority(siteHseCompanyBase,civilCompanyBase);
                }
            }

            for(String civilCompanyObs : civilCompanyObss) {
                if ((authorityService.authorityExists(siteHseCompanyObs)) && !(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteHseCompanyObs, true).contains(civilCompanyObs))) {
                    authorityService.addAuthority(siteHseCompanyObs,civilCompanyObs);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addEpcGroupsToMccSite(String siteShortName) {
        // Works from either side: given an MCC site it wires every contractor and engineering site
        // of its project into it; given another sub-site it finds the project's first MCC site.
        // Missing MCC contractor containers are created first.
        String mccSiteShortName = null;
        SiteInfo projectSite;

        // A missing site makes getSitePreset fail here, so the short name must belong to an
        // existing site.
        boolean isMCC = "mcc-site".equals(siteService.getSite(siteShortName).getSitePreset());

        // An MCC site reaches its project through the MCC association rather than the sub-project
        // one.
        if (isMCC) {
            projectSite = getProjectSite(siteShortName, LyseProjectModel.ASSOC_MCC_PROJECT);

            mccSiteShortName = siteShortName;
        } else {
            // For a non-MCC site the project is taken from the sub-project association and its
            // node is used at once, so that association is expected to exist.
            projectSite = getProjectSite(siteShortName, LyseProjectModel.ASSOC_SUB_PROJECT);

            List<AssociationRef> mccAssociations = nodeService.getTargetAssocs(projectSite.getNodeRef(),LyseProjectModel.ASSOC_MCC_PROJECT);

            // A project without an MCC site has nothing to wire.
            if (mccAssociations.isEmpty()) {
                return;
            }

            NodeRef mccNode = mccAssociations.get(0).getTargetRef();

            mccSiteShortName = siteService.getSite(mccNode).getShortName();
        }

        String siteMCCContractorsContainer = siteService.getSiteRoleGroup(mccSiteShortName,"SiteMCCContractors");
        String siteMCCContractorMCContainer = siteService.getSiteRoleGroup(mccSiteShortName, "SiteMCCContractorMC");
        String siteMCCContractorObsContainer = siteService.getSiteRoleGroup(mccSiteShortName, "SiteMCCContractorObs");
        String siteMCCContractorTechContainer = siteService.getSiteRoleGroup(mccSiteShortName, "SiteMCCContractorTech");

        SiteInfo site = siteService.getSite(mccSiteShortName);

        // The containers are created on demand so that MCC sites made before these groups existed
        // can still be wired.
        if (!authorityService.authorityExists(siteMCCContractorsContainer)) {
            createGroup(mccSiteShortName,"SiteMCCContractors","SiteContributor",site.getTitle() + " MCC Contractors");
        }

        if (!authorityService.authorityExists(siteMCCContractorMCContainer)) {
            createGroup(mccSiteShortName,"SiteMCCContractorMC","SiteContributor",site.getTitle() + " MCC Contractor MC");
        }

        if (!authorityService.authorityExists(siteMCCContractorObsContainer)) {
            createGroup(mccSiteShortName,"SiteMCCContractorObs","SiteConsumer",site.getTitle() + " MCC Contractor Observers");
        }

        if (!authorityService.authorityExists(siteMCCContractorTechContainer)) {
            createGroup(mccSiteShortName,"SiteMCCContractorTech","SiteContributor",site.getTitle() + " MCC Contractor technical");
        }

        // With no project found for an MCC site, the method stops after creating the containers.
        if (projectSite == null) {
           return;
        }

        // Engineering sites of the project are handled exactly like contractor sites.
        List<SiteInfo> contractorSites = getContractorSites(projectSite);

        contractorSites.addAll(getEngineeringSitesForProject(projectSite.getShortName()));

        for(SiteInfo contractorSite : contractorSites) {
            List<String> contractorGroups = getSiteGroups(contractorSite.getShortName(),"SiteContractorBase");
            List<String> contractorMCGroups = getSiteGroups(contractorSite.getShortName(),"SiteContractorComm");
            List<String> contractorObsGroups = getSiteGroups(contractorSite.getShortName(),"SiteContractorObs");
            List<String> contractorTechGroups = getSiteGroups(contractorSite.getShortName(),"SiteContractorTech");
            
            for(String contractorGroup : contractorGroups) {
                // The containment check makes repeated calls add nothing twice; unlike the
                // interface version, container existence is not checked again because it was
                // ensured above.
                if (!(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteMCCContractorsContainer, true).contains(contractorGroup))) {
                   authorityService.addAuthority(siteMCCContractorsContainer,contractorGroup);
                }
            }

            for(String contractorObsGroup : contractorObsGroups) {
                if (!(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteMCCContractorObsContainer, true).contains(contractorObsGroup))) {
                   authorityService.addAuthority(siteMCCContractorObsContainer,contractorObsGroup);
                }
            }

            for(String contractorMCGroup : contractorMCGroups) {
                if (!(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteMCCContractorMCContainer, true).contains(contractorMCGroup))) {
                    authorityService.addAuthority(siteMCCContractorMCContainer,contractorMCGroup);
                }
            }
            
            for(String contractorTechGroup : contractorTechGroups) {
                if (!(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteMCCContractorTechContainer, true).contains(contractorTechGroup))) {
                    authorityService.addAuthority(siteMCCContractorTechContainer,contractorTechGroup);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCivilGroupsToMccSite(String siteShortName) {

        // Civil counterpart of addEpcGroupsToMccSite: it nests the contractor groups of every
        // civil site of the project into the MCC containers, but does not create missing
        // containers.
        String mccSiteShortName = null;
        SiteInfo projectSite;

        boolean isMCC = "mcc-site".equals(siteService.getSite(siteShortName).getSitePreset());

        if (isMCC) {
            projectSite = getProjectSite(siteShortName, LyseProjectModel.ASSOC_MCC_PROJECT);
            mccSiteShortName = siteShortName;
        } else {
            // A civil site reaches its project through the civil association, which is expected to
            // exist because its node is used at once.
            projectSite = getProjectSite(siteShortName, LyseProjectModel.ASSOC_CIVIL_PROJECT);
            List<AssociationRef> mccAssociations = nodeService.getTargetAssocs(projectSite.getNodeRef(),LyseProjectModel.ASSOC_MCC_PROJECT);
            if (mccAssociations.isEmpty()) {
                return;
            }
            NodeRef mccNode = mccAssociations.get(0).getTargetRef();
            mccSiteShortName = siteService.getSite(mccNode).getShortName();
        }

        String siteMCCContractorsContainer = siteService.getSiteRoleGroup(mccSiteShortName,"SiteMCCContractors");
        String siteMCCContractorMCContainer = siteService.getSiteRoleGroup(mccSiteShortName, "SiteMCCContractorMC");
        String siteMCCContractorTechContainer = siteService.getSiteRoleGroup(mccSiteShortName, "SiteMCCContractorTech");
        String siteMCCContractorObsContainer = siteService.getSiteRoleGroup(mccSiteShortName, "SiteMCCContractorObs");

        if (projectSite != null) {
            List<SiteInfo> civilSites = getCivilSites(projectSite);
            for(SiteInfo civilSite : civilSites) {
                List<String> contractorGroups = getSiteGroups(civilSite.getShortName(),"SiteContractorBase");
                List<String> contractorMCGroups = getSiteGroups(civilSite.getShortName(),"SiteContractorComm");
                List<String> contractorTechGroups = getSiteGroups(civilSite.getShortName(),"SiteContractorTech");
                List<String> contractorObsGroups = getSiteGroups(civilSite.getShortName(),"SiteContractorObs");
                
                // Base, commissioning, technical and observer groups map onto the matching MCC
                // containers, the same mapping as for EPC sites.
                for(String contractorGroup : contractorGroups) {
                    if (!(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteMCCContractorsContainer, true).contains(contractorGroup))) {
                       authorityService.addAuthority(siteMCCContractorsContainer,contractorGroup);
                    }
                }

                for(String contractorMCGroup : contractorMCGroups) {
                    if (!(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteMCCContractorMCContainer, true).contains(contractorMCGroup))) {
                       authorityService.addAuthority(siteMCCContractorMCContainer,contractorMCGroup);
                    }
                }

                for(String contractorTechGroup : contractorTechGroups) {
                    if (!(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteMCCContractorTechContainer, true).contains(contractorTechGroup))) {
                       authorityService.addAuthority(siteMCCContractorTechContainer,contractorTechGroup);
                    }
                }
                
                for(String contractorObsGroup : contractorObsGroups) {
                    if (!(authorityService.getContainedAuthorities(AuthorityType.GROUP, siteMCCContractorObsContainer, true).contains(contractorObsGroup))) {
                       authorityService.addAuthority(siteMCCContractorObsContainer,contractorObsGroup);
                    }
                }
            }
        }
    }

    @Override
    public void addCivilGroupsToHSE(String siteShortName, boolean value){
    	String siteCivilCompanyBase = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyBase");
    	String siteCivilCompanyOBS = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyObs");
    	String siteCivilContractorHSE = siteService.getSiteRoleGroup(siteShortName, "SiteContractorHSE");
        String siteCivilContractorBase = siteService.getSiteRoleGroup(siteShortName, "SiteContractorBase");
    	String siteCivilContractorOBS = siteService.getSiteRoleGroup(siteShortName, "SiteContractorObs");
    	String siteCivilContractorRep = siteService.getSiteRoleGroup(siteShortName, "SiteContractorRep");
    	    	    	
    	LOGGER.debug("addCivilGroupsToHSE("+siteShortName +", " +value +")" );
    	
    	// getParentProject chooses the association type from the preset, so a civil site is
    	// resolved through the civil association.
    	SiteInfo projectSite = getParentProject(siteShortName);    	
    	if(value && null!=projectSite){
    		for(SiteInfo hseSite: getHseSites(projectSite)){
    			List<String> companyBaseGroups = getSiteGroups(hseSite.getShortName(), "SiteCompanyBase" ); 
    	    	List<String> companyObsGroups= getSiteGroups(hseSite.getShortName(), "SiteCompanyObs" ); 
    	    	List<String> contractorHSEGroups = getSiteGroups(hseSite.getShortName(), "SiteHSEContractorEnvResp" );        
    	        List<String> contractorBaseGroups= getSiteGroups(hseSite.getShortName(), "SiteHSEContractor");
    	        List<String> contractorRepGroups= getSiteGroups(hseSite.getShortName(), "SiteContractorRep" );
    	        List<String> contractorObsGroups= getSiteGroups(hseSite.getShortName(), "SiteContractorObs" ); 
    	        
    	               	        
    	        // No containment check is made before these adds, unlike in addEpcGroupsToHseSite.
    	        for(String companyBaseGroup : companyBaseGroups){
    	        	LOGGER.debug("addAuthority to: "+ companyBaseGroup );
    	        	authorityService.addAuthority(companyBaseGroup, siteCivilCompanyBase);
    	        }           	        
    	        for(String companyObsGroup : companyObsGroups){
    	        	LOGGER.debug("addAuthority to: "+ companyObsGroup );
    	        	authorityService.addAuthority(companyObsGroup, siteCivilCompanyOBS);
    	        }         
    	        
    	        for(String contractorHSEGroup : contractorHSEGroups){
    	        	LOGGER.debug("addAuthority to: "+ contractorHSEGroup );
    	        	// The civil HSE group goes into SiteHSEContractorEnvResp and the civil base
    	        	// group into SiteHSEContractor, matching the EPC mapping.
    	        	authorityService.addAuthority(contractorHSEGroup, siteCivilContractorHSE);
    	        }  
    	        
    	        for(String contractorBaseGroup : contractorBaseGroups){
    	        	LOGGER.debug("addAuthority to: "+ contractorBaseGroup );
    	        	authorityService.addAuthority(contractorBaseGroup, siteCivilContractorBase);
    	        }  
    			
    	        for(String contractorRepGroup : contractorRepGroups){
    	        	LOGGER.debug("addAuthority to: "+ contractorRepGroup );
    	        	authorityService.addAuthority(contractorRepGroup, siteCivilContractorRep);
    	        }  
    	        
    	        for(String contractorObsGroup : contractorObsGroups){
    	        	LOGGER.debug("addAuthority to: "+ contractorObsGroup);
    	        	authorityService.addAuthority(contractorObsGroup, siteCivilContractorOBS);
    	        }         
    		}    	
		}    	
    }

    @Override
    public void addGroupsToProjectAsSiteConsumer(String siteShortName){
    	SiteInfo site = siteService.getSite(siteShortName);
        
        if (null == site)
        {
            // The key and the short name are passed to AlfrescoRuntimeException, which looks up
            // the message text for the key.
            throw new AlfrescoRuntimeException("error.site.creation.site.not.found", new String[]{siteShortName});
        }
        
        SiteInfo projectSite = getParentProject(siteShortName);
        if (null == projectSite)
        {
            throw new AlfrescoRuntimeException("error.site.creation.project.not.found", new String[]{siteShortName});
        }
        
        String projectConsumerGroup = siteService.getSiteRoleGroup(projectSite.getShortName(), "SiteConsumer");
        if (null == projectConsumerGroup)
        {
            throw new AlfrescoRuntimeException("error.site.creation.project.consumer.group.not.found", new String[]{ projectSite.getShortName() });
        }
        
        // SiteManager is included, so site managers of the sub-site also gain consumer access to
        // the project.
        List<String> groups = new ArrayList<String>();
    	groups.add(siteService.getSiteRoleGroup(siteShortName, "SiteConsumer"));
    	groups.add(siteService.getSiteRoleGroup(siteShortName, "SiteCollaborator"));
    	groups.add(siteService.getSiteRoleGroup(siteShortName, "SiteContributor"));
    	groups.add(siteService.getSiteRoleGroup(siteShortName, "SiteManager"));
    	

    	for(String group : groups){
    		LOGGER.debug("Adding sub sites group: "+group +"to: "+ projectConsumerGroup);
    		authorityService.addAuthority(projectConsumerGroup, group);
    	}    	     
    }

    @Override
    public Set<String> getSubProjects(final String projectSite)
    {
        SiteInfo projectSiteInfo = this.siteService.getSite(projectSite);
        Set<String> subProjects = new HashSet<String>();
        
        if (projectSiteInfo != null && "lyse-project".equals(nodeService.getProperty(projectSiteInfo.getNodeRef(), SiteModel.PROP_SITE_PRESET)))
        {
        	// A set removes duplicate association references; the short names are collected into a
        	// set as well, so a site linked twice appears once.
        	Set<AssociationRef> siteAssocRefs = new HashSet<AssociationRef>();
        	siteAssocRefs.addAll(nodeService.getTargetAssocs(projectSiteInfo.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT));
        	siteAssocRefs.addAll(nodeService.getTargetAssocs(projectSiteInfo.getNodeRef(), LyseProjectModel.ASSOC_INTERFACE_PROJECT));
        	siteAssocRefs.addAll(nodeService.getTargetAssocs(projectSiteInfo.getNodeRef(), LyseProjectModel.ASSOC_MCC_PROJECT));
        	siteAssocRefs.addAll(nodeService.getTargetAssocs(projectSiteInfo.getNodeRef(), LyseProjectModel.ASSOC_CIVIL_PROJECT));
        	
            for (AssociationRef siteAssocRef : siteAssocRefs)
            {
                // Sites the current user cannot read are left out silently rather than causing an
                // access error later in getSite.
                if (AccessStatus.ALLOWED.equals(permissionService.hasPermission(siteAssocRef.getTargetRef(), PermissionService.READ)))
                {
                    SiteInfo subProjectSiteInfo = this.siteService.getSite(siteAssocRef.getTargetRef());
                    if (subProjectSiteInfo != null)
                    {
                        subProjects.add(subProjectSiteInfo.getShortName());
                    }
                }
            }
        }
        
        return subProjects;
    }

	@Override
    public String getProject(final String subProjectSite)
    {
        SiteInfo subProjectSiteInfo = this.siteService.getSite(subProjectSite);

        if (subProjectSiteInfo != null)
        {
        	Set<AssociationRef> siteAssocRefs = new HashSet<AssociationRef>();
        	siteAssocRefs.addAll(nodeService.getSourceAssocs(subProjectSiteInfo.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT));
        	siteAssocRefs.addAll(nodeService.getSourceAssocs(subProjectSiteInfo.getNodeRef(), LyseProjectModel.ASSOC_INTERFACE_PROJECT));
        	siteAssocRefs.addAll(nodeService.getSourceAssocs(subProjectSiteInfo.getNodeRef(), LyseProjectModel.ASSOC_MCC_PROJECT));
        	siteAssocRefs.addAll(nodeService.getSourceAssocs(subProjectSiteInfo.getNodeRef(), LyseProjectModel.ASSOC_CIVIL_PROJECT));
        	
        	// More than one association means the sub-site is linked from several projects or
        	// several times; only a warning is logged.
        	if (siteAssocRefs.size() > 1)
        	{
                LOGGER.warn(String.format("Sub project site %s has %s parent projects!", subProjectSite, siteAssocRefs.size()));
        	}
        	
            for (AssociationRef siteAssocRef : siteAssocRefs)
            {
                SiteInfo projectSiteInfo = this.siteService.getSite(siteAssocRef.getSourceRef());
                if (projectSiteInfo != null)
                {
                    return projectSiteInfo.getShortName();
                }
            }
        }
        
        return null;
    }

	@Override
	public void addCivilGroupsToInterface(String siteShortName, boolean value) {
		// A missing site fails here, so the short name must belong to an existing site.
		boolean isInterface = "interface-site".equals(siteService.getSite(siteShortName).getSitePreset());
		
		List<SiteInfo> civilSites = new ArrayList<SiteInfo>();
		SiteInfo projectSite;
		if (isInterface){
			// An interface site reaches its project through the interface association.
			projectSite=getProjectSite(siteShortName, LyseProjectModel.ASSOC_INTERFACE_PROJECT);
			civilSites.addAll(getCivilSites(projectSite));
		}else{
			projectSite=getProjectSite(siteShortName, LyseProjectModel.ASSOC_CIVIL_PROJECT);
			// From the civil side, only the calling site is processed.
			civilSites.add(siteService.getSite(siteShortName));
		}
				
		for(SiteInfo civilSite : civilSites){
			String civilShortName = civilSite.getShortName();
			
			String siteCivilCompanyBase = siteService.getSiteRoleGroup(civilShortName, "SiteCompanyBase");
	    	String siteCivilCompanyObs = siteService.getSiteRoleGroup(civilShortName, "SiteCompanyObs");
	    	String siteCivilCompanyRep = siteService.getSiteRoleGroup(civilShortName, "SiteCompanyRep");
	    	String siteCivilCompanyTech = siteService.getSiteRoleGroup(civilShortName, "SiteCompanyTech");
	    	String siteCivilCompanyHSE = siteService.getSiteRoleGroup(civilShortName, "SiteCompanyHSE");
	    	String siteCivilCompanyComm = siteService.getSiteRoleGroup(civilShortName, "SiteCompanyComm");
	    	String siteCivilCompanyConstructionManagement = siteService.getSiteRoleGroup(civilShortName, "SiteCompanyConstructionManagement");
	    	
	    	
	    	
	    	String siteCivilContractorBase = siteService.getSiteRoleGroup(civilShortName, "SiteContractorBase");
	    	String siteCivilContractorRep = siteService.getSiteRoleGroup(civilShortName, "SiteContractorRep");
	    	String siteCivilContractorTech = siteService.getSiteRoleGroup(civilShortName, "SiteContractorTech");
	    	String siteCivilContractorObs = siteService.getSiteRoleGroup(civilShortName, "SiteContractorObs");
	    	String siteCivilContractorOnSite = siteService.getSiteRoleGroup(civilShortName, "SiteContractorOnSite");
	    	String siteCivilContractorHSE = siteService.getSiteRoleGroup(civilShortName, "SiteContractorHSE");
	    	String siteCivilContractorCommissioning = siteService.getSiteRoleGroup(civilShortName, "SiteContractorComm");
	    	String siteCivilContractorConstructionManagement = siteService.getSiteRoleGroup(civilShortName, "SiteContractorConstructionManagement");
	    		    	
	    	LOGGER.debug("addCivilGroupsToInterface("+civilShortName +", " +value +")" );
	    	
	    	if(value && null!=projectSite){
	    		// The interface site is looked up again for each civil site, and a project without
	    		// one makes the method return.
	    		SiteInfo interfaceSite =  getInterfaceSite(projectSite.getShortName());    		
	    		if (interfaceSite == null){
	    			return;
	    		}
	    		
	    		List<String> companyBaseGroups = getSiteGroups(interfaceSite.getShortName(), "SiteCompanyBase" ); 
		    	// getSiteGroups returns at most one name per role, so each of these loops adds to
		    	// one group or to none.
		    	for(String companyBaseGroup : companyBaseGroups){
		    		LOGGER.debug("addAuthority to: "+ companyBaseGroup );
		    		authorityService.addAuthority(companyBaseGroup, siteCivilCompanyBase);
		        }           	        	
		    	List<String> companyObsGroups = getSiteGroups(interfaceSite.getShortName(), "SiteCompanyObs" ); 
		    	for(String companyObsGroup : companyObsGroups){
		    		LOGGER.debug("addAuthority to: "+ companyObsGroup );
		    		authorityService.addAuthority(companyObsGroup, siteCivilCompanyObs);
		        }
		    	List<String> companyRepGroups = getSiteGroups(interfaceSite.getShortName(), "SiteCompanyRep" ); 
		    	for(String companyRepGroup : companyRepGroups){
		    		LOGGER.debug("addAuthority to: "+ companyRepGroup );
		    		authorityService.addAuthority(companyRepGroup, siteCivilCompanyRep);
		        }
		    	
		    	List<String> interfaceContractorsGroups = getSiteGroups(interfaceSite.getShortName(), "siteInterfaceContractors" ); 
		    	for(String interfaceContractorsGroup : interfaceContractorsGroups){
		    		LOGGER.debug("addAuthority to: "+ interfaceContractorsGroup );
		    		// Civil contractor base, rep and tech groups all go into the single interface
		    		// contractors group.
		    		authorityService.addAuthority(interfaceContractorsGroup, siteCivilContractorBase);
		    		    		
		    		authorityService.addAuthority(interfaceContractorsGroup, siteCivilContractorRep);
					authorityService.addAuthority(interfaceContractorsGroup, siteCivilContractorTech);	    		
		        }
		    	
		    	List<String> interfaceContractorObsGroups = getSiteGroups(interfaceSite.getShortName(), "siteInterfaceContractorObs" ); 
		    	for(String interfaceContractorObsGroup : interfaceContractorObsGroups){
		    		LOGGER.debug("addAuthority to: "+ interfaceContractorObsGroup );
		    		authorityService.addAuthority(interfaceContractorObsGroup, siteCivilContractorObs);		
		        }   
		    		    		    	
		    	List<String> interfaceGroups = getSiteGroups(interfaceSite.getShortName(), "InterfaceGroups" ); 
		    	for(String interfaceGroup : interfaceGroups){
		    		LOGGER.debug("addAuthority to: "+ interfaceGroup );
		    		// InterfaceGroups collects twelve civil groups from both sides, leaving out
		    		// company base and both observer groups.
		    		authorityService.addAuthority(interfaceGroup, siteCivilContractorBase);
		    		authorityService.addAuthority(interfaceGroup, siteCivilContractorRep);
		    		authorityService.addAuthority(interfaceGroup, siteCivilContractorTech);
				    authorityService.addAuthority(interfaceGroup, siteCivilContractorOnSite);
					authorityService.addAuthority(interfaceGroup, siteCivilContractorHSE);
					authorityService.addAuthority(interfaceGroup, siteCivilContractorCommissioning);
					authorityService.addAuthority(interfaceGroup, siteCivilContractorConstructionManagement);
					authorityService.addAuthority(interfaceGroup, siteCivilCompanyRep);
		    		authorityService.addAuthority(interfaceGroup, siteCivilCompanyTech);
		    		authorityService.addAuthority(interfaceGroup, siteCivilCompanyHSE);
		    		authorityService.addAuthority(interfaceGroup, siteCivilCompanyComm);
			    	authorityService.addAuthority(interfaceGroup, siteCivilCompanyConstructionManagement);
		    		
		    		
		        }    		
	    	}
		}		
	}

	protected void createMCCGroups(final String siteShortName){
		// Creates the MCC company and contractor groups and the administrator group, then wires
		// existing contractor, engineering and civil sites into them and puts all ten groups into
		// the project's consumer group.
		SiteInfo site = siteService.getSite(siteShortName);

		createGroup(siteShortName,"SiteMCCCompanyBase","SiteContributor", site.getTitle()+" Company Base");
		createGroup(siteShortName,"SiteMCCCompanyMC","SiteContributor", site.getTitle()+" Company MC");
		createGroup(siteShortName,"SiteMCCCompanyObs","SiteConsumer", site.getTitle()+" MCC Company Observers");
		createGroup(siteShortName,"SiteMCCCompanyTech","SiteContributor", site.getTitle()+" MCC Company technical");
		
		// The administrator group is created and given the admin user before the contractor
		// groups, in the same step as the other builders.
		createGroup(siteShortName,"SiteProjectAdministrator","SiteManager", site.getTitle()+" Project Administrator");
    	String siteProjectAdmin = siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator");
   		authorityService.addAuthority(siteProjectAdmin, AuthenticationUtil.getAdminUserName());
		
		// These are the containers that addEpcGroupsToMccSite and addCivilGroupsToMccSite fill;
		// they are created first so those calls find them.
		createGroup(siteShortName,"SiteMCCContractors","SiteContributor", site.getTitle()+" MCC Contractors");
		createGroup(siteShortName,"SiteMCCContractorMC","SiteContributor", site.getTitle()+" MCC Contractor MC");
		createGroup(siteShortName,"SiteMCCContractorObs","SiteConsumer", site.getTitle()+" MCC Contractor Observers");
		createGroup(siteShortName,"SiteMCCSafetyManagers","SiteContributor", site.getTitle()+" MCC Safety Managers");
		createGroup(siteShortName,"SiteMCCContractorTech","SiteContributor", site.getTitle()+" MCC Contractor technical");
		
		// Both calls take the MCC branch because the site's preset is mcc-site, so they resolve
		// the project through the MCC association.
		addEpcGroupsToMccSite(siteShortName);
		addCivilGroupsToMccSite(siteShortName);
		
        // The consumer-group step looks for a sub-project association, whereas the two calls above
        // use the MCC association.
        SiteInfo projectSiteInfo = getProjectSite(siteShortName, LyseProjectModel.ASSOC_SUB_PROJECT);
        if (projectSiteInfo != null)
        {
            String projectConsumerGroup = siteService.getSiteRoleGroup(projectSiteInfo.getShortName(), "SiteConsumer");
            if (StringUtils.isNotEmpty(projectConsumerGroup))
            {
               	
               	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteMCCCompanyBase"));
               	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteMCCCompanyMC"));
               	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteMCCCompanyObs"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteMCCCompanyTech"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteMCCContractors"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteMCCContractorMC"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteMCCContractorObs"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteMCCSafetyManagers"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteMCCContractorTech"));
            }
        }
	}

	protected void createInterfaceGroups(final String siteShortName){
		// Creates the interface contractor, company, accommodation and broad interface groups plus
		// the administrator group, then wires the existing EPC and engineering sites in and adds
		// the groups to the project's consumer group.
		SiteInfo site = siteService.getSite(siteShortName);
		
		// Both interface contractor group names start with a lowercase s, and every later lookup
		// uses the same spelling.
		createGroup(siteShortName,"siteInterfaceContractors","SiteContributor", site.getTitle()+" Interface Contractors");
		createGroup(siteShortName,"siteInterfaceContractorObs","SiteConsumer", site.getTitle()+" Interface contractor obs");
		
		createGroup(siteShortName,"SiteCompanyBase","SiteContributor", site.getTitle()+" Company base");
		createGroup(siteShortName,"SiteCompanyRep","SiteContributor", site.getTitle()+" Company representative");
		createGroup(siteShortName,"SiteCompanyObs","SiteConsumer", site.getTitle()+" Company observer");
				
		createGroup(siteShortName,"InterfaceCompanyAccommodationGroups","SiteContributor", site.getTitle()+" Company Accommodation");
		createGroup(siteShortName,"InterfaceContractorAccommodationGroups","SiteContributor", site.getTitle()+" Contractor Accommodation");
		
		
		// InterfaceGroups is the broad group that the EPC and civil wiring fills with most of
		// their contractor and company groups.
		createGroup(siteShortName,"InterfaceGroups","SiteContributor", site.getTitle()+" Interface groups");
		
		createGroup(siteShortName,"SiteProjectAdministrator","SiteManager", site.getTitle()+" Project Administrator");
    	String siteProjectAdmin = siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator");
   		authorityService.addAuthority(siteProjectAdmin, AuthenticationUtil.getAdminUserName());
		
    	// Runs after the groups exist so the existence checks in addEpcGroupsToInterfaceSite
    	// succeed.
    	addEpcGroupsToInterfaceSite(siteShortName);
    	
        SiteInfo projectSiteInfo = getProjectSite(siteShortName, LyseProjectModel.ASSOC_SUB_PROJECT);
        if (projectSiteInfo != null)
        {
            String projectConsumerGroup = siteService.getSiteRoleGroup(projectSiteInfo.getShortName(), "SiteConsumer");
            if (StringUtils.isNotEmpty(projectConsumerGroup))
            {
               	
               	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "siteInterfaceContractors"));
               	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "siteInterfaceContractorObs"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteCompanyBase"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteCompanyObs"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "InterfaceCompanyAccommodationGroups"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "InterfaceContractorAccommodationGroups"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator"));
            	authorityService.addAuthority(projectConsumerGroup, siteService.getSiteRoleGroup(siteShortName, "InterfaceGroups"));
            }
        }
	}

	@Override
	public void addEpcGroupsToInterfaceSite(String siteShortName) {

		SiteInfo projectSite = null;
		
		boolean isInterface = "interface-site".equals(siteService.getSite(siteShortName).getSitePreset());
		String interfaceSiteShortName = null;
		
		// An interface site reaches its project through the interface association; any other site
		// through the sub-project association.
		if (isInterface) {
			projectSite = getProjectSite(siteShortName, LyseProjectModel.ASSOC_INTERFACE_PROJECT);
			interfaceSiteShortName = siteShortName;
		} else {
			projectSite = getProjectSite(siteShortName, LyseProjectModel.ASSOC_SUB_PROJECT);
			// projectSite is used here before the null check below, so a non-interface site must
			// have a parent project.
			List<AssociationRef> interfaceAssociations = nodeService.getTargetAssocs(projectSite.getNodeRef(), LyseProjectModel.ASSOC_INTERFACE_PROJECT);
			if (interfaceAssociations.isEmpty()) {
				// no interface project.
				return;
			}
			NodeRef interfaceNode = interfaceAssociations.get(0).getTargetRef();
			interfaceSiteShortName = siteService.getSite(interfaceNode).getShortName();
		}
		
		// These names are built even when the groups do not exist; each add below checks existence
		// first.
		String siteInterfaceContractorsGroups = siteService.getSiteRoleGroup(interfaceSiteShortName, "siteInterfaceContractors");
		String siteInterfaceCompanyBase = siteService.getSiteRoleGroup(interfaceSiteShortName, "SiteCompanyBase");
		String siteInterfaceCompanyRep = siteService.getSiteRoleGroup(interfaceSiteShortName, "SiteCompanyRep");
		String siteInterfaceCompanyObs = siteService.getSiteRoleGroup(interfaceSiteShortName, "SiteCompanyObs");
		String siteInterfaceContractorObs = siteService.getSiteRoleGroup(interfaceSiteShortName, "siteInterfaceContractorObs");
		String siteInterfaceGroups = siteService.getSiteRoleGroup(interfaceSiteShortName, "InterfaceGroups");

		
		if (projectSite != null) {
			// Contractor and engineering sites get the same treatment.
			List<SiteInfo> contractorSites = getContractorSites(projectSite);
			contractorSites.addAll(getEngineeringSitesForProject(projectSite.getShortName()));
			
			for (SiteInfo contractorSite : contractorSites) {
				List<String> contractorGroups = null;
				List<String> contractorRepGroups = null;
				List<String> contractorTechGroups = null;
				List<String> contractorOnSiteGroups = null;
				List<String> contractorHSEGroups = null;
				List<String> contractorCommGroups = null;
				List<String> contractorObsGroups = null;
				List<String> companyGroups = null;
				List<String> companyObsGroups = null;
				List<String> companyRepGroups = null;
				List<String> companyTechGroups = null;
				List<String> companyOnSiteGroups = null;
				List<String> companyHSEGroups = null;
				List<String> companyCommGroups = null;
				contractorGroups = getSiteGroups(contractorSite.getShortName(), "SiteContractorBase");
				contractorRepGroups = getSiteGroups(contractorSite.getShortName(), "SiteContractorRep");
				contractorTechGroups = getSiteGroups(contractorSite.getShortName(), "SiteContractorTech");
				contractorOnSiteGroups = getSiteGroups(contractorSite.getShortName(), "SiteContractorOnSite");
				contractorHSEGroups = getSiteGroups(contractorSite.getShortName(), "SiteContractorHSE");
				contractorCommGroups = getSiteGroups(contractorSite.getShortName(), "SiteContractorComm");
				contractorObsGroups = getSiteGroups(contractorSite.getShortName(), "SiteContractorObs");
				companyGroups = getSiteGroups(contractorSite.getShortName(), "SiteCompanyBase");
				companyObsGroups = getSiteGroups(contractorSite.getShortName(), "SiteCompanyObs");
				companyRepGroups = getSiteGroups(contractorSite.getShortName(), "SiteCompanyRep");
				companyTechGroups = getSiteGroups(contractorSite.getShortName(), "SiteCompanyTech");
				companyOnSiteGroups = getSiteGroups(contractorSite.getShortName(), "SiteCompanyOnSite");
				companyHSEGroups = getSiteGroups(contractorSite.getShortName(), "SiteCompanyHSE");
				companyCommGroups = getSiteGroups(contractorSite.getShortName(), "SiteCompanyComm");
				// Contractor base, rep and tech go both into the interface contractors group and
				// into InterfaceGroups.
				for (String contractorGroup : contractorGroups) {
					if (authorityService.authorityExists(siteInterfaceContractorsGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceContractorsGroups, true).contains(contractorGroup)) {
							authorityService.addAuthority(siteInterfaceContractorsGroups, contractorGroup);
						}
					}
					
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(contractorGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, contractorGroup);
						}
					}
				}
				for (String contractorRepGroup : contractorRepGroups) {
					if (authorityService.authorityExists(siteInterfaceContractorsGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceContractorsGroups, true).contains(contractorRepGroup)) {
							authorityService.addAuthority(siteInterfaceContractorsGroups, contractorRepGroup);
						}
					}
					
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(contractorRepGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, contractorRepGroup);
						}
					}
				}
				for (String contractorTechGroup : contractorTechGroups) {
					if (authorityService.authorityExists(siteInterfaceContractorsGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceContractorsGroups, true).contains(contractorTechGroup)) {
							authorityService.addAuthority(siteInterfaceContractorsGroups, contractorTechGroup);
						}
					}
					
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(contractorTechGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, contractorTechGroup);
						}
					}
				}
				// On-site, commissioning and HSE contractor groups go only into InterfaceGroups.
				for (String contractorOnSiteGroup : contractorOnSiteGroups) {
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(contractorOnSiteGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, contractorOnSiteGroup);
						}
					}
				}
				for (String contractorCommGroup : contractorCommGroups) {
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(contractorCommGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, contractorCommGroup);
						}
					}
				}
				for (String contractorHSEGroup : contractorHSEGroups) {
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(contractorHSEGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, contractorHSEGroup);
						}
					}
				}
				// Observers go only into the interface contractor observer group, never into
				// InterfaceGroups.
				for (String contractorObsGroup : contractorObsGroups) {
					if (authorityService.authorityExists(siteInterfaceContractorObs)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceContractorObs, true).contains(contractorObsGroup)) {
							authorityService.addAuthority(siteInterfaceContractorObs, contractorObsGroup);
						}
					}
				}
				// Company base maps only onto the interface company base group.
				for (String companyGroup : companyGroups) {
					if (authorityService.authorityExists(siteInterfaceCompanyBase)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceCompanyBase, true).contains(companyGroup)) {
							authorityService.addAuthority(siteInterfaceCompanyBase, companyGroup);
						}
					}
				}
				// Company rep goes into both the interface company rep group and InterfaceGroups;
				// tech, on-site, HSE and commissioning go into InterfaceGroups only.
				for (String companyRepGroup : companyRepGroups) {
					if (authorityService.authorityExists(siteInterfaceCompanyRep)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceCompanyRep, true).contains(companyRepGroup)) {
							authorityService.addAuthority(siteInterfaceCompanyRep, companyRepGroup);
						}
					}
					
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(companyRepGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, companyRepGroup);
						}
					}
				}
				for (String companyTechGroup : companyTechGroups) {
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(companyTechGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, companyTechGroup);
						}
					}
				}
				for (String companyOnSiteGroup : companyOnSiteGroups) {
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(companyOnSiteGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, companyOnSiteGroup);
						}
					}
				}
				for (String companyHSEGroup : companyHSEGroups) {
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(companyHSEGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, companyHSEGroup);
						}
					}
				}
				for (String companyCommGroup : companyCommGroups) {
					if (authorityService.authorityExists(siteInterfaceGroups)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceGroups, true).contains(companyCommGroup)) {
							authorityService.addAuthority(siteInterfaceGroups, companyCommGroup);
						}
					}
				}
				for (String companyObsGroup : companyObsGroups) {
					if (authorityService.authorityExists(siteInterfaceCompanyObs)) {
						if (!authorityService.getContainedAuthorities(AuthorityType.GROUP, siteInterfaceCompanyObs, true).contains(companyObsGroup)) {
							authorityService.addAuthority(siteInterfaceCompanyObs, companyObsGroup);
						}
					}
				}
			}
			
		}
	}

	protected void createCivilGroups(String siteShortName) {
		// Creates the nineteen civil role groups, gives the admin user the administrator group,
		// and nests the groups into the project's consumer group and the first MCC and interface
		// sites of the project when those exist.
		SiteInfo site = siteService.getSite(siteShortName);

		createGroup(siteShortName, "SiteCompanyBase", "SiteContributor", site.getTitle() + " Company base");
		createGroup(siteShortName, "SiteCompanyRep", "SiteContributor", site.getTitle() + " Company representative");
		createGroup(siteShortName, "SiteCompanyConstructionManagement", "SiteContributor", site.getTitle()
				+ " Company construction management");
		createGroup(siteShortName, "SiteCompanyComm", "SiteContributor", site.getTitle() + " Company Commissioning");
		createGroup(siteShortName, "SiteCompanyHSE", "SiteContributor", site.getTitle() + " Company HSE");
		createGroup(siteShortName, "SiteCompanyTech", "SiteContributor", site.getTitle() + " Company Technical");
		// Civil sites have their own SiteEngineering group, so getEngineeringGroup works for them
		// as for engineering sites.
		createGroup(siteShortName, "SiteEngineering", "SiteContributor", site.getTitle() + " Engineering");
		createGroup(siteShortName, "SiteContractorBase", "SiteContributor", site.getTitle() + " Contractor base");
		createGroup(siteShortName, "SiteContractorRep", "SiteContributor",
				site.getTitle() + " Contractor representative");
		createGroup(siteShortName, "SiteContractorOnSite", "SiteContributor", site.getTitle() + " Contractor on site");
		createGroup(siteShortName, "SiteContractorConstructionManagement", "SiteContributor", site.getTitle()
				+ " Contractor construction management");
		createGroup(siteShortName, "SiteCompanyObs", "SiteConsumer", site.getTitle() + " Company observer");
		createGroup(siteShortName, "SiteContractorComm", "SiteContributor", site.getTitle()
				+ " Contractor Commissioning");
		// SiteCivilContractorEnvResp is listed in getContractorGroups, so its members count as
		// contractors.
		createGroup(siteShortName, "SiteCivilContractorEnvResp", "SiteContributor", site.getTitle()
				+ " Contractor Environment");
		createGroup(siteShortName, "SiteContractorObs", "SiteConsumer", site.getTitle() + " Contractor observer");
		createGroup(siteShortName, "SiteProjectController", "SiteContributor", site.getTitle() + " Project Controller");
		createGroup(siteShortName, "SiteContractorHSE", "SiteContributor", site.getTitle() + " Contractor HSE");
		createGroup(siteShortName, "SiteContractorTech", "SiteContributor", site.getTitle() + " Contractor Technical");
		createGroup(siteShortName, "SiteProjectAdministrator", "SiteManager", site.getTitle() + " Project Administrator");
		
		// the admin user becomes a member of SiteProjectAdministrator
		String siteProjectAdmin = siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator");
		authorityService.addAuthority(siteProjectAdmin, AuthenticationUtil.getAdminUserName());
		// add the civil site groups to the project site's consumer group
		SiteInfo projectSiteInfo = getProjectSite(siteShortName, LyseProjectModel.ASSOC_CIVIL_PROJECT);

		// The project is found through the civil association, not the sub-project one.
		if (projectSiteInfo != null) {
			String projectConsumerGroup = siteService.getSiteRoleGroup(projectSiteInfo.getShortName(), "SiteConsumer");
			if (StringUtils.isNotEmpty(projectConsumerGroup)) {
				// Every civil group except the two observer groups and SiteCivilContractorEnvResp
				// joins the project's consumer group.
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteCompanyBase"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteCompanyConstructionManagement"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteCompanyComm"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteCompanyHSE"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteCompanyTech"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteEngineering"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteContractorBase"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteContractorRep"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteContractorOnSite"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteContractorHSE"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteContractorComm"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteContractorObs"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteContractorTech"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteContractorConstructionManagement"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteProjectController"));
				authorityService.addAuthority(projectConsumerGroup,
						siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator"));
			}
		}
		// link MCC site
		if (projectSiteInfo != null) {
			// Only the first MCC site of the project is wired, with the same four-group mapping
			// used for EPC sites.
			List<AssociationRef> mccSite = nodeService.getTargetAssocs(projectSiteInfo.getNodeRef(),
					LyseProjectModel.ASSOC_MCC_PROJECT);
			if (!mccSite.isEmpty()) {
				String mccShortName = siteService.getSite(mccSite.get(0).getTargetRef()).getShortName();

				// get mcc site groups
				String siteMCCContractorsContainer = siteService.getSiteRoleGroup(mccShortName,
						"SiteMCCContractors");
				String siteMCCContractorMCContainer = siteService.getSiteRoleGroup(mccShortName,
						"SiteMCCContractorMC");
				String siteMCCContractorObsContainer = siteService.getSiteRoleGroup(mccShortName,
						"SiteMCCContractorObs");
				String siteMCCContractorTechContainer = siteService.getSiteRoleGroup(mccShortName,
						"SiteMCCContractorTech");

				// get civil site groups
				String siteCivilContractorBase = siteService.getSiteRoleGroup(siteShortName, "SiteContractorBase");
				String siteCivilContractorComm = siteService.getSiteRoleGroup(siteShortName,
						"SiteContractorComm");
				String siteCivilContractorObs = siteService.getSiteRoleGroup(siteShortName, "SiteContractorObs");
				String siteCivilContractorTech = siteService.getSiteRoleGroup(siteShortName,
						"SiteContractorTech");

				authorityService.addAuthority(siteMCCContractorsContainer, siteCivilContractorBase);
				authorityService.addAuthority(siteMCCContractorMCContainer, siteCivilContractorComm);
				authorityService.addAuthority(siteMCCContractorObsContainer, siteCivilContractorObs);
				authorityService.addAuthority(siteMCCContractorTechContainer, siteCivilContractorTech);
			}
			// The interface wiring sits inside the same project check, after the MCC wiring.
			List<AssociationRef> interfaceSite = nodeService.getTargetAssocs(projectSiteInfo.getNodeRef(),
					LyseProjectModel.ASSOC_INTERFACE_PROJECT);
			if (!interfaceSite.isEmpty()) {
				String interfaceShortName = siteService.getSite(interfaceSite.get(0).getTargetRef())
						.getShortName();

				// get interface site group
				String siteInterfaceGroups = siteService.getSiteRoleGroup(interfaceShortName, "InterfaceGroups");

				// get civil site groups
				String siteCivilContractorBase = siteService.getSiteRoleGroup(siteShortName, "SiteContractorBase");
				String siteCivilContractorRep = siteService.getSiteRoleGroup(siteShortName, "SiteContractorRep");
				String siteCivilContractorTech = siteService.getSiteRoleGroup(siteShortName, "SiteContractorTech");
				String siteCivilContractorOnSite = siteService.getSiteRoleGroup(siteShortName,
						"SiteContractorOnSite");
				String siteCivilContractorHSE = siteService.getSiteRoleGroup(siteShortName, "SiteContractorHSE");
				String siteCivilContractorConstructionManagement = siteService.getSiteRoleGroup(siteShortName,
						"SiteContractorConstructionManagement");
				String siteCivilCompanyRep = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyRep");
				String siteCivilCompanyTech = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyTech");
				String siteCivilCompanyHSE = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyHSE");
				String siteCivilCompanyConstructionManagement = siteService.getSiteRoleGroup(siteShortName,
						"SiteCompanyConstructionManagement");

				// Ten civil groups, from both contractor and company roles, are linked into the
				// interface site's InterfaceGroups; observer groups are left out. A civil site has no
				// company on-site group.
				authorityService.addAuthority(siteInterfaceGroups, siteCivilContractorBase);
				authorityService.addAuthority(siteInterfaceGroups, siteCivilContractorRep);
				authorityService.addAuthority(siteInterfaceGroups, siteCivilContractorTech);
				authorityService.addAuthority(siteInterfaceGroups, siteCivilContractorOnSite);
				authorityService.addAuthority(siteInterfaceGroups, siteCivilContractorHSE);
				authorityService.addAuthority(siteInterfaceGroups, siteCivilContractorConstructionManagement);
				authorityService.addAuthority(siteInterfaceGroups, siteCivilCompanyRep);
				authorityService.addAuthority(siteInterfaceGroups, siteCivilCompanyTech);
				authorityService.addAuthority(siteInterfaceGroups, siteCivilCompanyHSE);
				authorityService.addAuthority(siteInterfaceGroups, siteCivilCompanyConstructionManagement);
			}
		}
	}

	/**
	 * 
	 * @see no.quanolia.alfresco.repo.project.ProjectService#hasQueryListLink(org.alfresco.service.cmr.site.SiteInfo,
	 *      java.lang.String)
	 */
	@Override
	public boolean hasQueryListLink(SiteInfo querylistSite, String queryListName) {

		// True when the site's links container holds a link whose URL equals the query list URL
		// built for the name.
		String linkUrl = getLinkUrlToQueryList(querylistSite.getShortName(), queryListName);
		// The links container is found by name under the site node; getLinkByUrl expects it to
		// exist.
		NodeRef linksContainerNodeRef = nodeService.getChildByName(querylistSite.getNodeRef(), ContentModel.ASSOC_CONTAINS,
				"links");
		NodeRef queryListLink = getLinkByUrl(linksContainerNodeRef, linkUrl);

		return queryListLink != null;
	}

	/**
	 * 
	 * @see no.quanolia.alfresco.repo.project.ProjectService#getLinkByUrl(org.alfresco.service.cmr.repository.NodeRef,
	 *      java.lang.String)
	 */
	@Override
	public NodeRef getLinkByUrl(NodeRef linksContainerNodeRef, String linkUrl) {
		// Searches only direct children of the container by exact URL value and returns the first
		// match, or null.
		List<ChildAssociationRef> childAssocsByPropertyValue = nodeService.getChildAssocsByPropertyValue(linksContainerNodeRef,
				LinksModel.PROP_URL, linkUrl);

		if (!CollectionUtils.isEmpty(childAssocsByPropertyValue)) {
			return childAssocsByPropertyValue.get(0).getChildRef();
		} else {
			return null;
		}
	}

	/**
	 * 
	 * @see no.quanolia.alfresco.repo.project.ProjectService#getLinkUrlToQueryList(java.lang.String,
	 *      java.lang.String)
	 */
	@Override
	public String getLinkUrlToQueryList(String queryListContaingSiteShortName, String queryListName) {
		// With Share context share, site alpha and list Drawings, the URL is
		// /share/page/site/alpha/query-lists?list=Drawings; the name is not encoded.
		return "/" + sysAdminParams.getShareContext() + "/page/site/" + queryListContaingSiteShortName
				+ "/query-lists?list=" + queryListName;
	}

	/**
	 * Returns the link node for a query list, or null when the site has no link with that URL;
	 * QueryListBean receives it directly.
	 */
	public NodeRef getQueryListLinkNodeRef(SiteInfo querylistSite, String queryListName) {
		NodeRef queryListLink = null;
		
		String linkUrl = this.getLinkUrlToQueryList(querylistSite.getShortName(), queryListName);
		
		NodeRef linksContainerNodeRef = nodeService.getChildByName(querylistSite.getNodeRef(), ContentModel.ASSOC_CONTAINS, "links");
		queryListLink = this.getLinkByUrl(linksContainerNodeRef, linkUrl);
		
		queryListLink = (queryListLink != null) ? queryListLink : null;
		
		return queryListLink;
	}

	@Override
	public SiteInfo getInterfaceSite(String shortName) {
		NodeRef projectSiteNodeRef = siteService.getSite(shortName).getNodeRef();
		
		SiteInfo interfaceSite = null;
		NodeRef interfaceSiteNodeRef = null;
		
		// getNodeRef of an existing SiteInfo is not expected to be null, so this check does not
		// guard against a missing site.
		if(projectSiteNodeRef != null){
			List<AssociationRef> targetAssocs =nodeService.getTargetAssocs(projectSiteNodeRef, LyseProjectModel.ASSOC_INTERFACE_PROJECT);
			if(targetAssocs != null && !targetAssocs.isEmpty()){
				interfaceSiteNodeRef = targetAssocs.get(0).getTargetRef();
			}
			
			
		}
		
		if(interfaceSiteNodeRef != null){
			interfaceSite = siteService.getSite(interfaceSiteNodeRef);
		}
		
		return interfaceSite;
	}

	protected void appendInterfaceDocumentRowToRecords(
			List<InterfaceDocumentBean> records, ResultSetRow row) {

		StopWatch watch = new StopWatch();
		watch.start();
		
		NodeRef cdlNode = row.getNodeRef();
		DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		
		//Collect the company reviewers of the item.
		List<PersonBean> companyReviewers = new ArrayList<PersonBean>();
		
		// Runs as system so the project name can be read even when the current user cannot read
		// the owning site.
		String projectName = getProjectName(cdlNode);
				
		InterfaceDocumentBean tuple = new InterfaceDocumentBean();
		
		List<AssociationRef> companyReviewResponsibleAssocs = null;
		List<AssociationRef> interfaceReviewersAssocs = null;

		QName siteType = nodeService.getType(cdlNode);
		
		// The node type picks the property set: CDL items use the contractor's document
		// properties, and every other type, in practice company's document items, uses the company
		// properties.
		if (siteType.equals(LyseDatalistModel.TYPE_CDL_LIST)) {
			// The id is cast to Integer, so the data list item id property must hold an integer.
			tuple.setId((Integer) row.getValue(DatalistIDService.PROP_DATALISTITEM_ID));
			
			tuple.setContract(projectName);
			
			tuple.setTitle1((String)row.getValue(LyseModel.PROP_TITLE1));
			
			tuple.setType((String)row.getValue(LyseModel.PROP_CONTRACTORS_DOCUMENT_TYPE));
			
			tuple.setArea((String)row.getValue(LyseModel.PROP_CDL_AREA_SYSTEM));
			
			tuple.setTitle4((String)row.getValue(LyseModel.PROP_TITLE4));
			
			// Dates are formatted as yyyy-MM-dd, e.g. a due date of 5 March gives 2024-03-05 style
			// text; a missing date leaves the field unset.
			Date dueDate = (Date)row.getValue(LyseModel.PROP_CDL_DUE_DATE);
			if(dueDate != null){
				tuple.setDueDate(dateFormatter.format(dueDate));
			}
			
			Date reviewDueDate = (Date) row.getValue(LyseModel.PROP_CDL_REVIEW_DUE_DATE);
			if(reviewDueDate != null){
				tuple.setReviewDueDate(dateFormatter.format(reviewDueDate));
			}
			
			tuple.setDocno((String)row.getValue(LyseModel.PROP_CONTRACTORS_DOCUMENT_NUMBER));
			
			tuple.setRevno((String)row.getValue(LyseModel.PROP_CDL_REV_NUMBER));
			
			Date revisionDate = (Date) row.getValue(LyseModel.PROP_CDL_REV_DATE);
			if(revisionDate != null){
				tuple.setRevisionDate(dateFormatter.format(revisionDate));
			}
			
			tuple.setStatus((String)row.getValue(LyseModel.PROP_CDL_REVIEW_STATUS));
			tuple.setNodeRef(row.getNodeRef().toString());
			
			// BooleanUtils.isTrue treats null as false, so an unset final flag becomes No.
			Boolean finalDoc = (Boolean)row.getValue(LyseModel.PROP_CDL_FINAL_DOC);
			if(BooleanUtils.isTrue(finalDoc)){
				tuple.setFinalDoc("Yes");
			}else{
				tuple.setFinalDoc("No");
			}
			
			LOGGER.debug("fetching companyReviewers");
			// getPersonBean returns null for a missing person node, so the reviewer list may
			// contain null entries.
			List<AssociationRef> companyReviewersAssocs = nodeService.getTargetAssocs(cdlNode, LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEWERS);
			for(AssociationRef associationRef : companyReviewersAssocs){
				PersonBean person = getPersonBean(associationRef.getTargetRef());
				companyReviewers.add(person);
			}
			
			companyReviewResponsibleAssocs = nodeService.getTargetAssocs(cdlNode, LyseDatalistModel.ASSOC_CDL_COMPANY_REVIEW_RESPONSIBLE);
			interfaceReviewersAssocs = nodeService.getTargetAssocs(cdlNode, LyseDatalistModel.ASSOC_CDL_INTERFACE_REVIEWERS);
			
			
		} else {
			
			// The company branch fills the same bean fields; revision number and date come from
			// the same properties as in the CDL branch.
			tuple.setId((Integer) row.getValue(DatalistIDService.PROP_DATALISTITEM_ID));
			
			tuple.setContract(projectName);
			
			tuple.setTitle1((String)row.getValue(LyseModel.PROP_COMPANY_DOCUMENT_TITLE1));
			
			tuple.setType((String)row.getValue(LyseModel.PROP_COMPANY_DOCUMENT_TYPE));
			
			tuple.setArea((String)row.getValue(LyseModel.PROP_COMPANY_DOCUMENT_AREA_SYSTEM));
			
			tuple.setTitle4((String)row.getValue(LyseModel.PROP_COMPANY_DOCUMENT_TITLE4));
			
			Date dueDate = (Date)row.getValue(LyseModel.PROP_COMPANY_DOCUMENT_DUE_DATE);
			if(dueDate != null){
				tuple.setDueDate(dateFormatter.format(dueDate));
			}
			
			Date reviewDueDate = (Date) row.getValue(LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_DUE_DATE);
			if(reviewDueDate != null){
				tuple.setReviewDueDate(dateFormatter.format(reviewDueDate));
			}
			
			tuple.setDocno((String)row.getValue(LyseModel.PROP_COMPANY_DOCUMENT_NUMBER));
			
			tuple.setRevno((String)row.getValue(LyseModel.PROP_CDL_REV_NUMBER));
			
			Date revisionDate = (Date) row.getValue(LyseModel.PROP_CDL_REV_DATE);
			if(revisionDate != null){
				tuple.setRevisionDate(dateFormatter.format(revisionDate));
			}
			
			tuple.setStatus((String)row.getValue(LyseModel.PROP_COMPANY_DOCUMENT_REVIEW_STATUS));
			tuple.setNodeRef(row.getNodeRef().toString());
			
			Boolean finalDoc = (Boolean)row.getValue(LyseModel.PROP_COMPANY_DOCUMENT_FINAL_DOC);
			if(BooleanUtils.isTrue(finalDoc)){
				tuple.setFinalDoc("Yes");
			}else{
				tuple.setFinalDoc("No");
			}
			
			LOGGER.debug("fetching companyReviewers");
			List<AssociationRef> companyReviewersAssocs = nodeService.getTargetAssocs(cdlNode, LyseDatalistModel.ASSOC_COMPANYS_DOCUMENT_COMPANY_REVIEWERS);
			for(AssociationRef associationRef : companyReviewersAssocs){
				PersonBean person = getPersonBean(associationRef.getTargetRef());
				companyReviewers.add(person);
			}
			
			companyReviewResponsibleAssocs = nodeService.getTargetAssocs(cdlNode, LyseDatalistModel.ASSOC_COMPANYS_DOCUMENT_COMPANY_REVIEW_RESPONSIBLE);
			interfaceReviewersAssocs = nodeService.getTargetAssocs(cdlNode, LyseDatalistModel.ASSOC_COMPANYS_DOCUMENT_INTERFACE_REVIEWERS);
		}
		
		watch.split();
		LOGGER.debug("Fetched company reviewers, splittime: "+watch.getSplitTime());
		//Put all company reviewers in tuple.
		tuple.setCompanyReviewers(companyReviewers);
		
		// Starts as an empty bean so the field is never null even when no responsible is set.
		PersonBean reviewResponsible = new PersonBean();
		
		LOGGER.debug("fetching companyResponsibles");
		//Get hold of company review responsible; the last association wins.
		for (AssociationRef responsibleAssoc : companyReviewResponsibleAssocs) {
			reviewResponsible = getPersonBean(responsibleAssoc.getTargetRef());
		}
		
		watch.split();
		LOGGER.debug("Fetched company responsibles, splittime: "+watch.getSplitTime()+" fetching interface reviewers...");
		
		//Put company review responsible in tuple.
		tuple.setReviewResponsible(reviewResponsible);

		//Get hold of group names of reviewers on interface side.
		List<LabelValueBean> interfaceReviewers = new ArrayList<>();
		
		for(AssociationRef associationRef : interfaceReviewersAssocs){
			// Interface reviewers are groups, so only the display name is shown, each under the
			// label Group Name.
			String groupName = (String) nodeService.getProperty(associationRef.getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME);
			interfaceReviewers.add(new LabelValueBean("Group Name", groupName));
		}

		//Put all enlisted reviewers on interface side in tuple.
		tuple.setInterfaceReviewers(interfaceReviewers);
		
		watch.split();
		LOGGER.debug("Fetched interface reviwers, splittime: "+watch.getSplitTime()+" fetching assigned tasks for this user...");
		
		// Tasks are fetched for this row's node through the custom workflow service.
		Collection<WorkflowTask> assignedTasksForDatalistItem = lyseWorkflowService.getAssignedTasksForDatalistItem(row.getNodeRef(), true);
	
		List<WorkflowTaskBean> workflowTasks = new ArrayList<WorkflowTaskBean>();
		for (WorkflowTask workflowTask : assignedTasksForDatalistItem) {
			WorkflowTaskBean task = new WorkflowTaskBean();
			task.setId(workflowTask.getId());
			task.setDescription(workflowTask.getDescription());
			task.setName(workflowTask.getName());
			
			// Claimability is judged for the fully authenticated user, not for any run-as identity
			// in effect.
			String authority = AuthenticationUtil.getFullyAuthenticatedUser();
            boolean isPooled = workflowService.isTaskClaimable(workflowTask, authority);
            task.setIsPooled(BooleanUtils.toString(isPooled, "true", "false"));
            
            task.setWorkflowId(workflowTask.getPath().getInstance().getId());
            
            workflowTasks.add(task);
		}
		
		watch.split();
		LOGGER.debug("Fetched tasks, splittime: "+watch.getSplitTime());
		
		tuple.setWorkflowTasks(workflowTasks);

		records.add(tuple);		
	}

	public PersonBean getPersonBean(NodeRef personNodeRef) {
		// Builds a bean from a person node's properties; a null or missing node gives null. Full
		// name joins first and last name with one space, and either part may be missing: first
		// name only gives just the first name, last name only gives just the last name, neither
		// gives "".
		PersonBean person = null; 
		if (personNodeRef != null && nodeService.exists(personNodeRef) ) {
			person = new PersonBean();
			
			String email = (String)nodeService.getProperty(personNodeRef, ContentModel.PROP_EMAIL);
			String userName = (String)nodeService.getProperty(personNodeRef, ContentModel.PROP_USERNAME);
			String firstName = (String)nodeService.getProperty(personNodeRef, ContentModel.PROP_FIRSTNAME);
			String lastName = (String)nodeService.getProperty(personNodeRef, ContentModel.PROP_LASTNAME);
			person.setFirstName(firstName);
			person.setLastName(lastName);
			person.setEmail(email);
			person.setUserName(userName);
			String fullName = (firstName != null && firstName.length() > 0) ? firstName : "";
			if (lastName != null && lastName.length() > 0) {
				// The space is added only when a first name is already present, so a lone last
				// name gets no leading space.
				fullName = fullName + ((fullName.length() > 0) ? " " : "");
				fullName = fullName + lastName;
			}
			person.setFullName(fullName);
		}
		return person;
	}

	@Override
	public List<String> getGroupsInsideContainerGroup(String siteShortName, String container) {
		List<String> result = new ArrayList<>();
		
		String siteGroupBase = siteService.getSiteGroup(siteShortName);
		// If the site group is G, the container name is G_InterfaceGroups for container
		// InterfaceGroups.
		String siteGroup = siteGroupBase.concat("_").concat(container);
		boolean siteGroupExists = authorityService.authorityExists(siteGroup);
		if(LOGGER.isTraceEnabled()) LOGGER.trace(String.format("Group: %s, exists: %s", siteGroup, siteGroupExists));
		
		if(siteGroupExists) {
			// Only direct group members are taken (immediate=true); groups nested deeper are not
			// listed.
			Set<String> containedAuthorities = authorityService.getContainedAuthorities(AuthorityType.GROUP, siteGroup, true);
			List<String> containedGroups = new ArrayList<>(containedAuthorities);
			
			for(String containedGroup : containedGroups) {
				// Groups that are not site members themselves have no role info and are skipped.
				SiteMemberInfo groupInfo = siteService.getMembersRoleInfo(siteShortName, containedGroup);
				if(groupInfo != null){
					result.add(groupInfo.getMemberName());
				}
			}
		}
		
		return result;
	}

	@Override
	public List<String> getSiteGroups(final String siteShortName, final String... groups) {
		return AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<List<String>>() {

			@Override
			public List<String> doWork() {
				List<String> result = new ArrayList<>();
				
				for(String group : groups) {
				
					String siteGroupBase = siteService.getSiteGroup(siteShortName);
					// If the site group is G and the role is SiteCompanyRep, the name checked is
					// G_SiteCompanyRep.
					String siteGroup = siteGroupBase.concat("_").concat(group);
					boolean siteGroupExists = authorityService.authorityExists(siteGroup);
					if(LOGGER.isTraceEnabled()) LOGGER.trace(String.format("Group: %s, exists: %s", siteGroup, siteGroupExists));
					
					if(siteGroupExists) {
						// A group that exists but is not a member of the site is logged as a
						// warning and left out.
						SiteMemberInfo groupInfo = siteService.getMembersRoleInfo(siteShortName, siteGroup);
						if(groupInfo != null){
							result.add(groupInfo.getMemberName());
						} else {
							LOGGER.warn(String.format("Could not retrieve member role info, site=%s, siteGroup=%s", siteShortName, siteGroup));
						}
					}
				
				}
				
				return result;
			}
			
		});
	}

	@Override
	public List<String> getCompanyGroups(String siteShortName) {
		// Company groups for permission decisions; unlike getAllCompanyGroups this leaves out the
		// observer, project controller and some MCC groups. Each site preset has only some of
		// these roles, and missing ones are skipped.
		return this.getSiteGroups(siteShortName, "SiteCompanyBase", 
											   	 "SiteCompanyRep", 
											   	 "SiteCompanyTech", 
											   	 "SiteCompanyOnSite", 
											   	 "SiteCompanyHSE",
											   	 "SiteCompanyComm",
											   
											   	 "SiteHSECompanySafetyCoordinator",
											   	 "SiteHSECompanyEnv",
											   	 
											   	 "SiteMCCCompanyBase",
											   	 "SiteMCCCompanyMC",
											   	 "SiteMCCSafetyManagers");
	}

	@Override
	public String getCompanyObsGroup(String siteShortName) {
		// Returns the single company observer group of the site, or null when it has none.
		List<String> siteGroups = this.getSiteGroups(siteShortName, "SiteCompanyObs");
		
		if(!CollectionUtils.isEmpty(siteGroups)) {
			return siteGroups.get(0);
		}
		
		return null;
	}

	@Override
	public String getEngineeringGroup(String siteShortName) {
		// Returns the site's SiteEngineering group, or null; engineering and civil sites create
		// one.
		List<String> siteGroups = this.getSiteGroups(siteShortName, "SiteEngineering");
		
		if(!CollectionUtils.isEmpty(siteGroups)) {
			return siteGroups.get(0);
		}
		
		return null;
	}

	@Override
	public List<String> getContractorGroups(String siteShortName) {
		// Contractor groups for permission decisions; observers are left out, while HSE, civil and
		// interface accommodation contractor roles are included.
		return this.getSiteGroups(siteShortName, "SiteContractorBase", 
												 "SiteContractorRep", 
												 "SiteContractorTech", 
												 "SiteContractorOnSite", 
												 "SiteContractorHSE",
												 "SiteContractorComm",
												 
												 "SiteHSEContractorSafety",
												 "SiteHSEContractorEnvResp",
												 "SiteHSEContractor",
												 
												 "SiteContractorConstructionManagement",
												 "InterfaceContractorAccommodationGroups",
												 
												 "SiteCivilContractorEnvResp");
	}

	@Override
	public String getContractorObsGroup(String siteShortName) {
		List<String> siteGroups = this.getSiteGroups(siteShortName, "SiteContractorObs");
		
		if(!CollectionUtils.isEmpty(siteGroups)) {
			return siteGroups.get(0);
		}
		
		return null;
	}

	@Override
	public List<String> getInterfaceGroups(String siteShortName) {
		return this.getSiteGroups(siteShortName, "InterfaceGroups");
	}

	@Override
	public String getInterfaceObsGroup(String siteShortName) {
		// Looks up role InterfaceObserverGroups; with no such group on the site the result is
		// null.
		List<String> siteGroups = this.getSiteGroups(siteShortName, "InterfaceObserverGroups");
		
		if(!CollectionUtils.isEmpty(siteGroups)) {
			return siteGroups.get(0);
		}
		
		return null;
	}

	@Override
	public String getCompanyBaseGroup(String siteShortName) {
		// Runs as system because getSite may fail or return null for a user who cannot see the
		// site.
		return AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<String>() {

			@Override
			public String doWork() throws Exception {
				SiteInfo site = siteService.getSite(siteShortName);

				List<String> siteGroups = null;
				
				// MCC sites name their company base role SiteMCCCompanyBase; every other preset
				// uses SiteCompanyBase.
				switch (site.getSitePreset()) {
			        case "mcc-site":
			        	siteGroups = getSiteGroups(siteShortName, "SiteMCCCompanyBase");
			            break;
			
			        default:
			        	siteGroups = getSiteGroups(siteShortName, "SiteCompanyBase");
			            break;
			    }
				
				
				if(!CollectionUtils.isEmpty(siteGroups)) {
					return siteGroups.get(0);
				}
				
				return null;
			}
		});
	}

	@Override
	public List<String> getAllCompanyGroups(String siteShortName) {
		// Superset of getCompanyGroups that also holds the company observer, project controller
		// and the other MCC company groups; getAllGroups uses it to detect company groups.
		return this.getSiteGroups(siteShortName, "SiteCompanyBase", 
											   	 "SiteCompanyRep", 
											   	 "SiteCompanyTech", 
											   	 "SiteCompanyOnSite",
											   	 "SiteCompanyObs",
											   	 "SiteCompanyHSE",
											   	 "SiteCompanyComm",
											   	 
											   	 "SiteHSECompanySafetyCoordinator",
											   	 "SiteHSECompanyEnv",
											   	 
											   	 "SiteMCCCompanyBase",
											   	 "SiteMCCCompanyMC",
											   	 
											   	 "SiteProjectController",
											   	 "SiteMCCCompanyObs",
											   	 "SiteMCCCompanyTech",
											   	 "SiteMCCSafetyManagers"
											   ); 
	}

	@Override
	public List<String> getAllContractorGroups(String siteShortName) {
		// Superset of getContractorGroups including the contractor observer group and
		// SiteHSEPrincipalEnterprise.
		return this.getSiteGroups(siteShortName, "SiteContractorBase", 
												 "SiteContractorRep", 
												 "SiteContractorTech", 
												 "SiteContractorOnSite",
												 "SiteContractorObs",
												 "SiteContractorHSE",
												 "SiteContractorComm",
												 
												 "SiteHSEContractor",
												 
												 "SiteHSEContractorEnvResp",
												 "SiteHSEContractorSafety",
												 
												 "SiteHSEPrincipalEnterprise",
												 "SiteCivilContractorEnvResp"
												 );
	}

	@Override
	public String getCompanyRepGroup(String siteShortName) {
		// Returns the site's company rep group, or null.
		List<String> siteGroups = this.getSiteGroups(siteShortName, "SiteCompanyRep");
		
		if(siteGroups != null && !siteGroups.isEmpty()) {
			return siteGroups.get(0);
		}
		
		return null;
	}

	@Override
	public String getContractorRepGroup(String siteShortName) {
		List<String> siteGroups = this.getSiteGroups(siteShortName, "SiteContractorRep");
		
		if(siteGroups != null && !siteGroups.isEmpty()) {
			return siteGroups.get(0);
		}
		
		return null;
	}

	@Override
	public List<String> getUniqueGroupsOfNode(NodeRef nodeRef) {
		List<String> groups = new ArrayList<>();
		
		for(AccessPermission perm : permissionService.getAllSetPermissions(nodeRef)) {
			// getShortName strips the authority type prefix, so group names come back without
			// GROUP_.
			String tempGroup = authorityService.getShortName(perm.getAuthority());
			
			if(!groups.contains(tempGroup) && !StringUtils.isEmpty(tempGroup)) {
				groups.add(tempGroup);
			}
		}
		
		return groups;
	}

	@Override
	public List<SiteInfo> getContractorSites(SiteInfo projectSite) {
		List<SiteInfo> result = new ArrayList<>();
		
		if(projectSite != null) {
			// The preset is read from the node property, so a site whose preset property is not
			// set also gives an empty list.
			if("lyse-project".equals(nodeService.getProperty(projectSite.getNodeRef(), SiteModel.PROP_SITE_PRESET))) {
				List<AssociationRef> subSites = this.nodeService.getTargetAssocs(projectSite.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);
			
				for(AssociationRef subSite : subSites) {
					if("contractor-project".equals(nodeService.getProperty(subSite.getTargetRef(), SiteModel.PROP_SITE_PRESET))) {
						result.add(siteService.getSite(subSite.getTargetRef()));
					}
				}
			}
		}
		
		return result;
	}

	@Override
	public List<SiteInfo> getCivilSites(SiteInfo projectSite) {
		List<SiteInfo> result = new ArrayList<>();
		
		if(projectSite != null) {
			if("lyse-project".equals(nodeService.getProperty(projectSite.getNodeRef(), SiteModel.PROP_SITE_PRESET))) {
				List<AssociationRef> subSites = this.nodeService.getTargetAssocs(projectSite.getNodeRef(), LyseProjectModel.ASSOC_CIVIL_PROJECT);
			
				for(AssociationRef subSite : subSites) {
					if("civil-site".equals(nodeService.getProperty(subSite.getTargetRef(), SiteModel.PROP_SITE_PRESET))) {
						result.add(siteService.getSite(subSite.getTargetRef()));
					}
				}
			}
		}
		
		return result;
	}

    /*
     * (non-API Javadoc)
     * @see no.quanolia.alfresco.repo.project.ProjectService#getContractorSites(java.lang.String)
     */
    @Override
    public List<SiteInfo> getContractorSites(String siteShortName)
    {
        // From a sub-site, finds the parent through the first sub-project association and returns
        // all contractor-project siblings, which may include the site itself.
        List<SiteInfo> result = new ArrayList<SiteInfo>();

        SiteInfo site = siteService.getSite(siteShortName);
        List<AssociationRef> project = nodeService.getSourceAssocs(site.getNodeRef(),
                LyseProjectModel.ASSOC_SUB_PROJECT);
        // A site without a parent project gives an empty list.
        if (project.isEmpty())
        {
            return result;
        }

        // Only the first parent is used when several projects point at the site.
        NodeRef projectNodeRef = project.get(0).getSourceRef();

        // Fetches all contractor sites from parent project site.
        if ("lyse-project".equals(nodeService.getProperty(projectNodeRef, SiteModel.PROP_SITE_PRESET)))
        {
            List<AssociationRef> subSites = nodeService.getTargetAssocs(projectNodeRef,
                    LyseProjectModel.ASSOC_SUB_PROJECT);
            for (AssociationRef subSite : subSites)
            {
                if ("contractor-project".equals(nodeService.getProperty(subSite.getTargetRef(),
                        SiteModel.PROP_SITE_PRESET)))
                {
                    result.add(siteService.getSite(subSite.getTargetRef()));
                }
            }
        }
        return result;
    }

    private SiteInfo getProjectSite(String siteShortName, QName associationType)
    {
        SiteInfo site = siteService.getSite(siteShortName);
        List<AssociationRef> project = nodeService.getSourceAssocs(site.getNodeRef(), associationType);
        if (project.isEmpty())
        {
            return null;
        }

        return siteService.getSite(project.get(0).getSourceRef());
    }

    /*
     * (non-API Javadoc)
     * @see no.quanolia.alfresco.repo.project.ProjectService#getCivilSiteForProject(java.lang.String)
     */
    @Override
    public SiteInfo getCivilSiteForProject(final String siteShortName)
    {
        // Run as System
        SiteInfo civilSite = AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<SiteInfo>()
        {
            // Runs as System so the project and its civil sites are found even when the caller
            // cannot read them. The parent is found through the sub-project association, then the
            // first civil-site target of that project is returned, or null.
            public SiteInfo doWork() throws Exception
            {
                SiteInfo site = siteService.getSite(siteShortName);
                List<AssociationRef> project = nodeService.getSourceAssocs(site.getNodeRef(),
                        LyseProjectModel.ASSOC_SUB_PROJECT);
                // Sites without a sub-project parent, such as civil sites themselves, give null
                // here.
                if (project.isEmpty())
                {
                    return null;
                }
                NodeRef projectNodeRef = project.get(0).getSourceRef();

                List<SiteInfo> result = new ArrayList<SiteInfo>();

                // Fetches all civil sites from parent project site.
                if ("lyse-project".equals(nodeService.getProperty(projectNodeRef, SiteModel.PROP_SITE_PRESET)))
                {
                    List<AssociationRef> civilSites = nodeService.getTargetAssocs(projectNodeRef,
                            LyseProjectModel.ASSOC_CIVIL_PROJECT);
                    for (AssociationRef civilSite : civilSites)
                    {
                        if ("civil-site".equals(nodeService.getProperty(civilSite.getTargetRef(),
                                SiteModel.PROP_SITE_PRESET)))
                        {
                            result.add(siteService.getSite(civilSite.getTargetRef()));
                        }
                    }
                }

                // Only the first civil site is returned when the project has several.
                if (!CollectionUtils.isEmpty(result))
                {
                    return result.get(0);
                }
                return null;
            }
        }, "System");

        return civilSite;
    }

    public List<SiteInfo> getHseSites(SiteInfo projectSite)
    {
        List<SiteInfo> result = new ArrayList<SiteInfo>();

        if (projectSite == null)
        {
            return result;
        }
        // Fetches all HSE sites from parent project site.
        if ("lyse-project".equals(nodeService.getProperty(projectSite.getNodeRef(), SiteModel.PROP_SITE_PRESET)))
        {
            List<AssociationRef> subSites = nodeService.getTargetAssocs(projectSite.getNodeRef(),
                    LyseProjectModel.ASSOC_SUB_PROJECT);
            for (AssociationRef subSite : subSites)
            {
                if ("hse-site".equals(nodeService.getProperty(subSite.getTargetRef(), SiteModel.PROP_SITE_PRESET)))
                {
                    result.add(siteService.getSite(subSite.getTargetRef()));
                }
            }
        }
        return result;
    }

    @Override
    public void createGroup(String siteShortName, String newRole, String addToRole, String displayName)
    {
        final String theSiteName = siteShortName;
        final String theNewRole = newRole;
        final String theAddToRole = addToRole;
        final String theDisplayName = displayName;
        AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Object>()
        {
            public Object doWork() throws Exception
            {
                String siteGroupShortName = siteService.getSiteRoleGroup(theSiteName, theNewRole);
                // createAuthority takes a short name and adds the GROUP_ prefix, so the prefix is
                // stripped first; GROUP_site_x_SiteCompanyBase becomes site_x_SiteCompanyBase.
                String strippedSiteGroupShortName = StringUtils.removeStart(siteGroupShortName, "GROUP_");
                // check if the group name already exists
                if (authorityService.authorityExists(siteService.getSiteRoleGroup(theSiteName, theNewRole)))
                {
                    // An existing group is left untouched, including its membership in the role
                    // group, so calling again with another addToRole changes nothing.
                    return null;
                }
                // create a new group of the name
                String siteGroup = authorityService.createAuthority(AuthorityType.GROUP, strippedSiteGroupShortName,
                        theDisplayName, authorityService.getDefaultZones());
                // add the newly site group and role to this site group:
                authorityService.addAuthority(siteService.getSiteRoleGroup(theSiteName, theAddToRole), siteGroup);
                // The returned value is not used; the RunAsWork type needs a return value.
                return null;

            }
        }, "System");
    }

    @Override
    public List<InterfaceDocumentBean> getFilteredInterfaceDocuments(String[] dt, String[] rs, String[] ar, String ir,
            String cs, String shortname)
    {
        LyseLuceneUtils lu = new LyseLuceneUtils();

        // The leading + makes the type clause required, so only items of this type can match.
        String query = new String("+TYPE:\"" + LyseDatalistModel.TYPE_CDL_LIST.toString() + "\"");
        // Use only confirmed interface documents.
        query += " +@lyse\\:cdlInterfaceReviewed:true ";

        String companyQuery = new String("+TYPE:\"" + LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST.toString() + "\"");
        companyQuery += " +@lyse\\:companysDocumentInterfaceReviewed:true ";

        String subdt = "";
        String subrs = "";
        String subar = "";
        String subir = "";
        String subcs = "";

        String sub = "";
        String companySub = "";

        // dt = {A, B} adds a required group of two type clauses joined by OR to each query, with
        // the contractor property in one and the company property in the other.
        if (dt != null)
        {
            ArrayList<String> filter = new ArrayList<String>();
            ArrayList<String> companyFilter = new ArrayList<String>();
            for (String s : dt)
            {
                filter.add("@lyse\\:contractorsDocumentType:\"" + escapePhrase(s) + '\"');
                companyFilter.add("@lyse\\:companysDocumentType:\"" + escapePhrase(s) + '\"');
            }
            if (!filter.isEmpty())
            {
                // The same subdt variable is reused for the company group; only the appended
                // strings matter.
                subdt = " ( " + StringUtils.join(filter, " OR ") + " ) ";
                sub += "+" + subdt;
            }
            if (!companyFilter.isEmpty())
            {
                subdt = " ( " + StringUtils.join(companyFilter, " OR ") + " ) ";
                companySub += "+" + subdt;
            }
        }
        if (rs != null)
        {
            ArrayList<String> filter = new ArrayList<String>();
            ArrayList<String> companyFilter = new ArrayList<String>();
            for (String s : rs)
            {
                filter.add("@lyse\\:cdlReviewStatus:\"" + escapePhrase(s) + '\"');
                companyFilter.add("@lyse\\:companysDocumentReviewStatus:\"" + escapePhrase(s) + '\"');
            }
            if (!filter.isEmpty())
            {
                subrs = " ( " + StringUtils.join(filter, " OR ") + " ) ";
                sub += "+" + subrs;
            }
            if (!companyFilter.isEmpty())
            {
                subrs = " ( " + StringUtils.join(companyFilter, " OR ") + " ) ";
                companySub += "+" + subrs;
            }
        }
        if (ar != null)
        {
            ArrayList<String> filter = new ArrayList<String>();
            ArrayList<String> companyFilter = new ArrayList<String>();
            for (String s : ar)
            {
                filter.add("@lyse\\:cdlAreaSystem:\"" + escapePhrase(s) + '\"');
                companyFilter.add("@lyse\\:companysDocumentAreaSystem:\"" + escapePhrase(s) + '\"');
            }
            if (!filter.isEmpty())
            {
                subar = " ( " + StringUtils.join(filter, " OR ") + " ) ";
                sub += "+" + subar;
            }
            if (!companyFilter.isEmpty())
            {
                subar = " ( " + StringUtils.join(companyFilter, " OR ") + " ) ";
                companySub += "+" + subar;
            }
        }
        // The reviewer text filter is applied only to the contractor query, since companyFilter
        // stays empty and its group is never added.
        if (ir != null && ir.length() > 0)
        {
            ArrayList<String> filter = new ArrayList<String>();
            ArrayList<String> companyFilter = new ArrayList<String>();
            // The value is wrapped in * wildcards, so any reviewer text containing it matches.
            filter.add("@lysedl\\:cdlInterfaceReviewersAsText:\"*" + escapePhrase(ir) + "*\"");

            if (!filter.isEmpty())
            {
                subir = " ( " + StringUtils.join(filter, " OR ") + " ) ";
                sub += "+" + subir;
            }
            if (!companyFilter.isEmpty())
            {
                subir = " ( " + StringUtils.join(companyFilter, " OR ") + " ) ";
                companySub += "+" + subir;
            }
        }
        Boolean validpath = true;
        // A non-blank cs selects every site whose short name or title contains it, ignoring case,
        // and limits both queries to those sites' paths.
        if (StringUtils.isNotBlank(cs))
        {
            List<String> filter = new ArrayList<String>();
            // Find all matching sites
            List<SiteInfo> allSites = siteService.findSites(null, null, 0);
            List<SiteInfo> matchingsites = new ArrayList<SiteInfo>(allSites.size());
            for (SiteInfo site : allSites)
            {
                // The check searches all sites, not only sites of the current project.
                if (StringUtils.containsIgnoreCase(site.getShortName(), cs) ||
                        StringUtils.containsIgnoreCase(site.getTitle(), cs))
                {
                    matchingsites.add(site);
                }
            }
            for (SiteInfo nodeSite : matchingsites)
            {

                Path p = nodeService.getPath(nodeSite.getNodeRef());
                // PATH:"<site path>//." matches every node below the site, at any depth.
                filter.add("PATH:\"" + p.toPrefixString(namespaceService) + "//.\"");
            }

            if (LOGGER.isTraceEnabled())
            {
                LOGGER.trace("found " + filter.size() + " matching sites.");
            }

            if (!filter.isEmpty())
            {
                subcs = " ( " + StringUtils.join(filter, " OR ") + " ) ";
                sub += "+" + subcs;
                companySub += "+" + subcs;

            }
            else
            {
                if (LOGGER.isTraceEnabled())
                {
                    LOGGER.trace("no matching sites found for filter: " + cs);
                }
                // No matching site marks the path as invalid, so both queries are skipped and an
                // empty list is returned instead of running unrestricted.
                validpath = false;
            }
        }
        else
        {
            // With no cs filter, results are limited to the contractor sites under the interface
            // site's parent project.
            List<SiteInfo> epcSites = getInterfaceConnectedEpcSites(shortname);

            // Paths are read as system because the user may not be able to read the EPC site
            // nodes.
            List<String> pathFilter = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<List<String>>()
            {

                @Override
                public List<String> doWork() throws Exception
                {
                    List<String> pathFilter = new ArrayList<String>();
                    for (SiteInfo nodeSite : epcSites)
                    {
                        Path p = nodeService.getPath(nodeSite.getNodeRef());
                        pathFilter.add("PATH:\"" + p.toPrefixString(namespaceService) + "//.\"");
                    }
                    return pathFilter;
                }
            });
            if (pathFilter.size() > 0)
            {
                subcs = " ( " + StringUtils.join(pathFilter, " OR ") + " ) ";
                sub += "+" + subcs;
                companySub += "+" + subcs;
            }
            else
            {
                // An interface site whose project has no EPC sites also yields an empty result.
                validpath = false;
            }
        }

        query += sub;
        companyQuery += companySub;
        if (LOGGER.isDebugEnabled())
        {

            LOGGER.debug(query);
            LOGGER.debug(companyQuery);
        }
        List<InterfaceDocumentBean> records = new ArrayList<InterfaceDocumentBean>();

        // Contractor rows are added first, then company rows, both to the same list.
        getResultsFromQuery(query, records, validpath);
        getResultsFromQuery(companyQuery, records, validpath);

        return records;
    }

    private static String escapePhrase(String value)
    {
        if (value == null)
        {
            return value;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /*
     * (non-API Javadoc)
     * @see no.quanolia.alfresco.repo.project.ProjectService#getInterfaceConnectedCivilSites(java.lang.String)
     */
    @Override
    public List<SiteInfo> getInterfaceConnectedCivilSites(String shortname)
    {
        // Runs as system: finds the parent project of the site through getParentProject and
        // returns its civil-site targets of the civil association. The site must have a parent
        // project, since its node is used at once.
        List<SiteInfo> result = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<List<SiteInfo>>()
        {
            public List<SiteInfo> doWork() throws Exception
            {

                SiteInfo civilParent = getParentProject(shortname);
                List<SiteInfo> result = new ArrayList<SiteInfo>();
                List<AssociationRef> civilAssocs = nodeService.getTargetAssocs(civilParent.getNodeRef(),
                        LyseProjectModel.ASSOC_CIVIL_PROJECT);

                for (AssociationRef civilAssoc : civilAssocs)
                {
                    NodeRef civilNodeRef = civilAssoc.getTargetRef();
                    SiteInfo site = siteService.getSite(civilNodeRef);
                    // Filter civil sites
                    if ("civil-site".equals(site.getSitePreset()))
                    {
                        result.add(siteService.getSite(civilNodeRef));
                    }

                }

                return result;
            }
        });
        return result;

    }

    protected void getResultsFromQuery(String query, List<InterfaceDocumentBean> records, Boolean validpath)
    {
        SearchParameters sp = new SearchParameters();
        // Lucene syntax is required because the query strings use +, escaped colons and PATH
        // clauses.
        sp.setLanguage(SearchService.LANGUAGE_LUCENE);
        sp.addStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);

        sp.setQuery(query);
        ResultSet results = null;

        try
        {
            // Skipping the search when no valid path filter exists keeps the query from matching
            // the whole repository.
            if (validpath)
            {
                StopWatch stopWatch = new StopWatch();
                stopWatch.start();

                results = searchService.query(sp);
                if (LOGGER.isTraceEnabled())
                {
                    stopWatch.split();
                    LOGGER.trace("After query, before loop: " + stopWatch.getSplitTime() + "(ms)+");
                    LOGGER.trace("getFilteredInterfaceDocuments(): Query: " + query);
                    LOGGER.trace("getFilteredInterfaceDocuments(): Query returned " + results.length() + " results.");
                }
                for (ResultSetRow row : results)
                {
                    stopWatch.split();
                    if (LOGGER.isTraceEnabled())
                    {
                        LOGGER.trace("before appendInterfaceDocumentRowToRecords, splitTime: " + stopWatch.getSplitTime());
                    }
                    appendInterfaceDocumentRowToRecords(records, row);
                    stopWatch.split();
                    if (LOGGER.isTraceEnabled())
                    {
                        LOGGER.trace("after appendInterfaceDocumentRowToRecords, splitTime: " + stopWatch.getSplitTime());
                    }
                }
                if (LOGGER.isTraceEnabled())
                {
                    stopWatch.split();
                    LOGGER.trace("after loop, before return to dashlet splitTime: ");
                }
            }

        }
        finally
        {
            // The result set is closed in finally so it is released even when building a bean
            // throws.
            if (results != null)
            {
                results.close();
            }
        }
    }

    @Override
    public SiteInfo getParentProject(String shortName)
    {

        SiteInfo site = siteService.getSite(shortName);
        String sitePreset = site.getSitePreset();

        SiteInfo parentProject = null;
        // A site whose preset is null would make the switch throw a NullPointerException, so the
        // preset must be set.
        switch (sitePreset)
        {
        case "contractor-project":
            parentProject = getParentWithAssocType(site.getShortName(), LyseProjectModel.ASSOC_SUB_PROJECT);
            break;

        case "epc-engineering-site":
            parentProject = getParentWithAssocType(site.getShortName(), LyseProjectModel.ASSOC_SUB_PROJECT);
            break;
        case "civil-site":
            parentProject = getParentWithAssocType(site.getShortName(), LyseProjectModel.ASSOC_CIVIL_PROJECT);
            break;

        case "hse-site":
            parentProject = getParentWithAssocType(site.getShortName(), LyseProjectModel.ASSOC_SUB_PROJECT);
            break;

        case "interface-site":
            parentProject = getParentWithAssocType(site.getShortName(), LyseProjectModel.ASSOC_INTERFACE_PROJECT);
            break;

        case "mcc-site":
            parentProject = getParentWithAssocType(site.getShortName(), LyseProjectModel.ASSOC_MCC_PROJECT);
            break;

        case "ps-site":
            parentProject = getParentWithAssocType(site.getShortName(), LyseProjectModel.ASSOC_SUB_PROJECT);
            break;
        default:
            return null;
        }

        return parentProject;
    }

    private SiteInfo getParentWithAssocType(String shortName, QName assocTypeQname)
    {

        SiteInfo site = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<SiteInfo>()
        {
            public SiteInfo doWork() throws Exception
            {
                NodeRef siteNodeRef = siteService.getSite(shortName).getNodeRef();
                List<AssociationRef> sourceAssocs = nodeService.getSourceAssocs(siteNodeRef, assocTypeQname);
                NodeRef projectSiteNodeRef = null;
                if (sourceAssocs != null && !sourceAssocs.isEmpty())
                {
                    // Only the first association is used when several projects point at the site.
                    projectSiteNodeRef = sourceAssocs.get(0).getSourceRef();
                }
                if (projectSiteNodeRef != null)
                {
                    return siteService.getSite(projectSiteNodeRef);
                }
                else
                {
                    return null;
                }

            }
        });

        return site;
    }

    @Override
    public List<SiteInfo> getInterfaceConnectedEpcSites(String shortname)
    {
        List<SiteInfo> result = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<List<SiteInfo>>()
        {
            public List<SiteInfo> doWork() throws Exception
            {
                SiteInfo interfaceParent = getParentProject(shortname);
                List<SiteInfo> result = new ArrayList<SiteInfo>();
                // Sub-project associations also reach engineering, HSE and PS sites, so the preset
                // filter below keeps only contractor projects.
                List<AssociationRef> epcAssocs = nodeService.getTargetAssocs(interfaceParent.getNodeRef(),
                        LyseProjectModel.ASSOC_SUB_PROJECT);

                for (AssociationRef epcAssoc : epcAssocs)
                {
                    NodeRef epcNodeRef = epcAssoc.getTargetRef();
                    SiteInfo site = siteService.getSite(epcNodeRef);
                    // Filter contractor projects
                    if ("contractor-project".equals(site.getSitePreset()))
                    {
                        result.add(siteService.getSite(epcNodeRef));
                    }

                }
                return result;
            }
        });
        return result;
    }

    public List<SiteInfo> getEngineeringSitesForProject(String shortname)
    {
        List<SiteInfo> result = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<List<SiteInfo>>()
        {
            public List<SiteInfo> doWork() throws Exception
            {
                // Runs as system, so the project's sub-sites are found even when the caller cannot
                // read them.
                SiteInfo parent = siteService.getSite(shortname);
                List<SiteInfo> result = new ArrayList<SiteInfo>();
                List<AssociationRef> epcAssocs = nodeService.getTargetAssocs(parent.getNodeRef(),
                        LyseProjectModel.ASSOC_SUB_PROJECT);

                for (AssociationRef epcAssoc : epcAssocs)
                {
                    NodeRef epcNodeRef = epcAssoc.getTargetRef();
                    SiteInfo site = siteService.getSite(epcNodeRef);
                    // Filter engineering sites
                    if ("epc-engineering-site".equals(site.getSitePreset()))
                    {
                        result.add(siteService.getSite(epcNodeRef));
                    }

                }
                return result;
            }
        });
        return result;
    }

    @Override
    public List<SiteInfo> getInterfaceConnectedEngineeringSites(String shortname)
    {
        List<SiteInfo> result = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<List<SiteInfo>>()
        {
            public List<SiteInfo> doWork() throws Exception
            {
                SiteInfo interfaceParent = getParentProject(shortname);
                List<SiteInfo> result = new ArrayList<SiteInfo>();
                List<AssociationRef> epcAssocs = nodeService.getTargetAssocs(interfaceParent.getNodeRef(),
                        LyseProjectModel.ASSOC_SUB_PROJECT);

                for (AssociationRef epcAssoc : epcAssocs)
                {
                    NodeRef epcNodeRef = epcAssoc.getTargetRef();
                    SiteInfo site = siteService.getSite(epcNodeRef);
                    // Filter engineering projects
                    if ("epc-engineering-site".equals(site.getSitePreset()))
                    {
                        result.add(siteService.getSite(epcNodeRef));
                    }

                }
                return result;
            }
        });
        return result;
    }

    @Override
    public List<SiteMemberInfo> listUniqueEPCUsersForInterfaceSite(String shortName, String nameFilter, int size)
    {

        List<SiteInfo> relatedEpcSites = getInterfaceConnectedEpcSites(shortName);

        Set<SiteMemberInfo> uniqueEpcUsers = new HashSet<SiteMemberInfo>();
        List<SiteMemberInfo> result = new ArrayList<SiteMemberInfo>();

        for (SiteInfo site : relatedEpcSites)
        {
            // size limits each site's listing, so the merged list can hold more than size entries.
            uniqueEpcUsers.addAll(siteService.listMembersInfo(site.getShortName(), nameFilter, null, size, true));
        }

        result.addAll(uniqueEpcUsers);
        return result;
    }

    @Override
    public List<SiteMemberInfo> listUniqueUsersForRelatedSiteType(String siteShortName, String relatedSiteTypeToFetchFrom,
            String filterTerm, int size)
    {

        SiteInfo parentProject = getParentProject(siteShortName);

        List<SiteInfo> relatedSites = null;

        // The parent project must exist, since its short name is used at once.
        if ("engineering".equals(relatedSiteTypeToFetchFrom))
        {

            relatedSites = getEngineeringSitesForProject(parentProject.getShortName());
        }

        Set<SiteMemberInfo> uniqueUsers = new HashSet<SiteMemberInfo>();
        List<SiteMemberInfo> result = new ArrayList<SiteMemberInfo>();

        if (relatedSites != null)
        {
            for (SiteInfo site : relatedSites)
            {
                uniqueUsers.addAll(siteService.listMembersInfo(site.getShortName(), filterTerm, null, size, true));
            }
        }

        result.addAll(uniqueUsers);
        return result;
    }

    // Collects the engineering sites among the sub projects of the parent project.
    @Override
    public List<SiteInfo> getCivilConnectedEngineeringSites(final String shortname) {
        // Runs as system and needs a parent project for shortname, since its node is used at once.
        List<SiteInfo> result = AuthenticationUtil.runAsSystem(new RunAsWork<List<SiteInfo>>() {
            @Override
            public List<SiteInfo> doWork() throws Exception {
                SiteInfo civilParent = getParentProject(shortname);
                List<SiteInfo> result = new ArrayList<SiteInfo>();
                List<AssociationRef> epcAssocs = nodeService.getTargetAssocs(civilParent.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);
                for (AssociationRef epcAssoc : epcAssocs) {
                    NodeRef nodeRef = epcAssoc.getTargetRef();
                    SiteInfo site = siteService.getSite(nodeRef);
                    // The preset test is an exact, case-sensitive string match; only engineering
                    // sites are added.
                    if ("epc-engineering-site".equals(site.getSitePreset())) {
                        result.add(siteService.getSite(nodeRef));
                    }
                }
                return result;
            }
        });
        return result;
    }

    /**
     * Method returns whether the current authentication is a member of one of the site groups defined by the groups
     * array
     * @param groups the groups to check
     * @return true if the current authentication is a member, otherwise false
     */
    @Override
    public boolean isSiteGroupMember(List<String> groups) {
        // getAuthorities returns the current user's authorities, nested groups included, so
        // indirect membership counts.
        Set<String> authoritiesForUser = authorityService.getAuthorities();

        for (String group : groups) {
            if (authoritiesForUser.contains(group)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSiteGroupMember(String group) {
        Set<String> authoritiesForUser = authorityService.getAuthorities();

        return authoritiesForUser.contains(group);
    }

    /**
     * Method returns whether the specified user is a member of one of the site groups defined by the groups array
     * @param groups the groups to check
     * @param user the user to check
     * @return true if the user is a member, otherwise false
     */
    @Override
    public boolean isSiteGroupMember(List<String> groups, String user) {
        // Same test for a named user; any shared group gives true, and an empty list gives false.
        Set<String> authoritiesForUser = authorityService.getAuthoritiesForUser(user);
        for (String group : groups) {
            if (authoritiesForUser.contains(group)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isObserver(final String username, final String site) {
        return AuthenticationUtil.runAsSystem(new RunAsWork<Boolean>() {

            @Override
            public Boolean doWork() throws Exception {
                // The lowercase interface observer role matches the name createInterfaceGroups
                // uses.
                ArrayList<String> grps = new ArrayList<String>();
                grps.addAll(getSiteGroups(site, "SiteCompanyObs"));
                grps.addAll(getSiteGroups(site, "SiteContractorObs"));
                grps.addAll(getSiteGroups(site, "siteInterfaceContractorObs"));
                grps.addAll(getSiteGroups(site, "SiteMCCContractorObs"));
                grps.addAll(getSiteGroups(site, "SiteMCCCompanyObs"));
                return isSiteGroupMember(grps, username);
            }
        });
    }

    @Override
    public boolean isCompanyUser(final String user, final String site) {
        return AuthenticationUtil.runAsSystem(new RunAsWork<Boolean>() {

            @Override
            public Boolean doWork() throws Exception {
                List<String> companyGroups = getCompanyGroups(site);
                return isSiteGroupMember(companyGroups, user);
            }
        });
    }

    @Override
    public boolean isContractorUser(String user, String site) {
        List<String> contractorGroups = getContractorGroups(site);
        return isSiteGroupMember(contractorGroups, user);
    }

    @Override
    public boolean isCompanyUser(String site) {
        List<String> companyGroups = getCompanyGroups(site);
        return isSiteGroupMember(companyGroups);
    }

    @Override
    public boolean isContractorUser(String site) {
        List<String> contractorGroups = getContractorGroups(site);
        return isSiteGroupMember(contractorGroups);
    }

    /**
     * Reads the project name property of the site holding the node, run as system; the node must
     * be inside a site.
     */
    private String getProjectName(final NodeRef cdlNode) {
        return AuthenticationUtil.runAsSystem(new RunAsWork<String>() {

            @Override
            public String doWork() throws Exception {
                SiteInfo site = siteService.getSite(cdlNode);
                return (String) nodeService.getProperty(site.getNodeRef(), LyseProjectModel.PROP_PROJECT_NAME);
            }
        });
    }

    @Override
    public List<SiteMemberInfo> listMembersInfo(final String shortName, final String nameFilter, final String roleFilter, final int size, final boolean collapseGroups) {
        return AuthenticationUtil.runAsSystem(new RunAsWork<List<SiteMemberInfo>>() {
            @Override
            public List<SiteMemberInfo> doWork() throws Exception {
                return siteService.listMembersInfo(shortName, nameFilter, roleFilter, size, collapseGroups);
            }
        });
    }

    @Override
    public SiteInfo getSite(final String shortName) {
        return AuthenticationUtil.runAsSystem(new RunAsWork<SiteInfo>() {
            @Override
            public SiteInfo doWork() throws Exception {
                return siteService.getSite(shortName);
            }
        });
    }

    @Override
    public void setPermissions(NodeRef nodeRef, Set<String> authorities, String permission, boolean allow) {
        for (String authority : authorities) {
            if (allow) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Adding permission %s on %s for authority %s", permission, nodeRef, authority));
                }
                permissionService.setPermission(nodeRef, authority, permission, true);
            } else {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Removing permission %s on %s for authority %s", permission, nodeRef, authority));
                }
                permissionService.deletePermission(nodeRef, authority, permission);
            }
        }
    }

    @Override
    public Set<String> getAllGroups(String authorityName) {
        Set<String> authorities = new HashSet<String>();
        authorities.add(authorityName);
        // resolveSite derives the site from the authority name; for a plain user name the result
        // is null and only the name itself is returned.
        String shortName = siteService.resolveSite(authorityName);
        logTraceEnabled("getAllGroups: resolved site=" + shortName);
        // Special handling for group names
        if (shortName != null) {
            List<String> allGroups = getAllCompanyGroups(shortName);
            // Company membership is tested first, so a group in both lists is treated as a company
            // group.
            if (allGroups.contains(authorityName)) {
                authorities.addAll(allGroups);
                logTraceEnabled("getAllGroups: authority is a company group");
            } else {
                allGroups = getAllContractorGroups(shortName);
                if (allGroups.contains(authorityName)) {
                    authorities.addAll(allGroups);
                    logTraceEnabled("getAllGroups: authority is a contractor group");
                    // Contractor-side access also includes the company representative group, so
                    // company reps see what contractors see.
                    String companyRepGroup = getCompanyRepGroup(shortName);
                    logTraceEnabled("Adding company rep group as well: " + companyRepGroup);
                    if (StringUtils.isNotBlank(companyRepGroup)) {
                        authorities.add(companyRepGroup);
                    }
                } else {
                    logTraceEnabled("getAllGroups: authority is neither a company nor a contractor group");
                }
            }

        }
        return authorities;
    }

    @Override
    public boolean hasCdlRelatedParent(NodeRef createdNode) {
        // This check runs before the parent is read, so the site node itself is the last node
        // whose parent is tested.
        if (siteService.getSite(createdNode) == null) {
            return false;
        }
        NodeRef primaryParent = nodeService.getPrimaryParent(createdNode).getParentRef();

        if (nodeService.hasAspect(primaryParent, LyseModel.ASPECT_CDL_RELATED)) {
            return true;
        }

        return hasCdlRelatedParent(primaryParent);
    }

    @Override
    public boolean hasCompanyDocumentRelatedParent(NodeRef createdNode) {
        if (siteService.getSite(createdNode) == null) {
            return false;
        }
        NodeRef primaryParent = nodeService.getPrimaryParent(createdNode).getParentRef();

        if (nodeService.hasAspect(primaryParent, LyseModel.ASPECT_COMPANY_DOCUMENT_RELATED)) {
            return true;
        }

        return hasCompanyDocumentRelatedParent(primaryParent);
    }

    @Override
    public boolean hasNecRelatedParent(NodeRef createdNode) {
        if (siteService.getSite(createdNode) == null) {
            return false;
        }
        NodeRef primaryParent = nodeService.getPrimaryParent(createdNode).getParentRef();

        if (nodeService.hasAspect(primaryParent, LyseModel.ASPECT_HSE_NEC_RELATED)) {
            return true;
        }

        return hasNecRelatedParent(primaryParent);
    }

    @Override
    public NodeRef getNecRelatedParent(NodeRef createdNode) {
        if (siteService.getSite(createdNode) == null) {
            return null;
        }
        NodeRef primaryParent = nodeService.getPrimaryParent(createdNode).getParentRef();

        if (nodeService.hasAspect(primaryParent, LyseModel.ASPECT_HSE_NEC_RELATED)) {
            return primaryParent;
        }

        return getNecRelatedParent(primaryParent);
    }

    @Override
    public boolean hasQcRelatedParent(NodeRef createdNode) {
        if (siteService.getSite(createdNode) == null) {
            return false;
        }
        NodeRef primaryParent = nodeService.getPrimaryParent(createdNode).getParentRef();

        if (nodeService.hasAspect(primaryParent, LyseModel.ASPECT_CIVIL_QC_RELATED)) {
            return true;
        }

        return hasQcRelatedParent(primaryParent);
    }

    @Override
    public boolean hasChildAttachableRelatedParent(NodeRef createdNode) {
        if (siteService.getSite(createdNode) == null) {
            return false;
        }
        NodeRef primaryParent = nodeService.getPrimaryParent(createdNode).getParentRef();

        if (nodeService.hasAspect(primaryParent, LyseDatalistModel.ASPECT_CHILD_ATTACHABLE)) {
            return true;
        }

        return hasChildAttachableRelatedParent(primaryParent);
    }

    public NodeRef getQcRelatedParent(NodeRef createdNode) {
        // Returns the nearest QC-related ancestor, or null.
        if (siteService.getSite(createdNode) == null) {
            return null;
        }
        NodeRef primaryParent = nodeService.getPrimaryParent(createdNode).getParentRef();

        if (nodeService.hasAspect(primaryParent, LyseModel.ASPECT_CIVIL_QC_RELATED)) {
            return primaryParent;
        }

        return getQcRelatedParent(primaryParent);
    }

    @Override
    public boolean hasContractRelatedParent(NodeRef createdNode) {
        if (siteService.getSite(createdNode) == null) {
            return false;
        }
        NodeRef primaryParent = nodeService.getPrimaryParent(createdNode).getParentRef();

        if (nodeService.hasAspect(primaryParent, LyseModel.ASPECT_CONTRACT_RELATED)) {
            return true;
        }

        return hasContractRelatedParent(primaryParent);
    }

    @Override
    public void setNecPermissions(NodeRef nodeRef, List<String> contractorGroups, List<String> companyGroups, String contractorObsGroup, String companyObsGroup) {
        //Remove inherit
        permissionService.setInheritParentPermissions(nodeRef, false);
        for (String companyGroup : companyGroups) {
            permissionService.setPermission(nodeRef, companyGroup, "SiteCollaborator", true);
        }

        for (String contractorGroup : contractorGroups) {
            permissionService.setPermission(nodeRef, contractorGroup, "SiteCollaborator", true);
        }

        if (companyObsGroup != null)
            permissionService.setPermission(nodeRef, companyObsGroup, "SiteConsumer", true);

        if (contractorObsGroup != null)
            permissionService.setPermission(nodeRef, contractorObsGroup, "SiteConsumer", true);
    }

    @Override
    public void setQcPermissions(NodeRef nodeRef, List<String> contractorGroups, List<String> companyGroups, String contractorObsGroup, String companyObsGroup) {
        //Remove inherit
        permissionService.setInheritParentPermissions(nodeRef, false);
        for (String companyGroup : companyGroups) {
            permissionService.setPermission(nodeRef, companyGroup, "SiteCollaborator", true);
        }

        for (String contractorGroup : contractorGroups) {
            permissionService.setPermission(nodeRef, contractorGroup, "SiteCollaborator", true);
        }

        if (companyObsGroup != null)
            permissionService.setPermission(nodeRef, companyObsGroup, "SiteConsumer", true);

        if (contractorObsGroup != null)
            permissionService.setPermission(nodeRef, contractorObsGroup, "SiteConsumer", true);
    }

    @Override
    public void setMCCPermissions(NodeRef nodeRef, List<String> contractors, List<String> companyGroups, List<String> contractorMC, List<String> contractorObs, List<String> contractorTech) {
        //Remove inherit
        permissionService.setInheritParentPermissions(nodeRef, false);
        for (String companyGroup : companyGroups) {
            permissionService.setPermission(nodeRef, companyGroup, "SiteCollaborator", true);
        }

        for (String contractor : contractors) {
            permissionService.setPermission(nodeRef, contractor, "SiteCollaborator", true);
        }

        for (String contractor : contractorMC) {
            permissionService.setPermission(nodeRef, contractor, "SiteCollaborator", true);
        }
        for (String obs : contractorObs) {
            permissionService.setPermission(nodeRef, obs, "SiteConsumer", true);
        }
        for (String obs : contractorTech) {
            permissionService.setPermission(nodeRef, obs, "SiteCollaborator", true);
        }
    }

    /**
     * Skips building the log output when trace logging is off.
     */
    private void logTraceEnabled(String message) {
        if (LOGGER.isTraceEnabled()) LOGGER.trace(message);
    }

    // Spring IoC setters.

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setDictionaryService(DictionaryService dictionaryService) {
        this.dictionaryService = dictionaryService;
    }

    public void setAuthorityService(AuthorityService authorityService) {
        this.authorityService = authorityService;
    }

    @Override
    public String getConsumerRoleName() {
        return consumerRoleName;
    }

    public void setConsumerRoleName(String consumerRoleName) {
        this.consumerRoleName = consumerRoleName;
    }

    @Override
    public String getContributorRoleName() {
        return contributorRoleName;
    }

    public void setContributorRoleName(String contributorRoleName) {
        this.contributorRoleName = contributorRoleName;
    }

    @Override
    public String getCollaboratorRoleName() {
        return collaboratorRoleName;
    }

    public void setCollaboratorRoleName(String collaboratorRoleName) {
        this.collaboratorRoleName = collaboratorRoleName;
    }

    @Override
    public String getManagerRoleName() {
        return managerRoleName;
    }

    public void setManagerRoleName(String managerRoleName) {
        this.managerRoleName = managerRoleName;
    }

    public SearchService getSearchService() {
        return searchService;
    }

    public void setSearchService(SearchService searchService) {
        this.searchService = searchService;
    }

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    public void setRepositoryHelper(Repository repositoryHelper) {
        this.repositoryHelper = repositoryHelper;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setFileFolderService(FileFolderService fileFolderService) {
        this.fileFolderService = fileFolderService;
    }

    public void setLinksService(LinksService linksService) {
        this.linksService = linksService;
    }

    public void setRuleService(RuleService ruleService) {
        this.ruleService = ruleService;
    }

    public void setActionService(ActionService actionService) {
        this.actionService = actionService;
    }

    public void setCopyService(CopyService copyService) {
        this.copyService = copyService;
    }

    public void setSysAdminParams(SysAdminParams sysAdminParams) {
        this.sysAdminParams = sysAdminParams;
    }

    public void setPermissionService(PermissionService permissionService) {
        this.permissionService = permissionService;
    }

    public void setCategoryService(CategoryService categoryService) {
        this.categoryService = categoryService;
    }

    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    public void setImporterBootstrap(ImporterBootstrap importerBootstrap) {
        this.importerBootstrap = importerBootstrap;
    }

    public void setBootstrapView(Properties bootstrapView) {
        this.bootstrapView = bootstrapView;
    }

    public void setImporterService(ImporterService importerService) {
        this.importerService = importerService;
    }

    public void setLyseWorkflowService(LyseWorkflowService lyseWorkflowService) {
        this.lyseWorkflowService = lyseWorkflowService;
    }

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    public void setLyseCommentService(LyseCommentService lyseCommentService) {
        this.lyseCommentService = lyseCommentService;
    }

    @Override
    public void setConstructionPermissions(final NodeRef nodeRef) {
        AuthenticationUtil.runAsSystem(new RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                String siteShortName = siteService.getSiteShortName(nodeRef);
                // getCivilSiteForProject goes up through a sub-project association, so the node's
                // site is expected to be a sub-site of a project that has a civil site.
                SiteInfo civilSite = getCivilSiteForProject(siteShortName);
                List<String> contractorGroups = getContractorGroups(civilSite.getShortName());
                Set<String> contractors = new HashSet<String>();
                contractors.addAll(contractorGroups);
                Set<String> companyGroups = new HashSet<String>();
                companyGroups.addAll(getCompanyGroups(civilSite.getShortName()));
                // On the node itself contractors get only consumer rights, while on the
                // attachments below they get collaborator rights.
                setPermissions(nodeRef, contractors, "SiteConsumer", true);

                // Contractors edit the attached engineering documents, company users read them
                List<AssociationRef> engIfc = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_ENG_IFC_ATTACHMENT);
                if (engIfc != null && !engIfc.isEmpty()) {
                    for (AssociationRef engIfcAttachment : engIfc) {
                        setPermissions(engIfcAttachment.getTargetRef(), contractors, "SiteCollaborator", true);
                        setPermissions(engIfcAttachment.getTargetRef(), companyGroups, "SiteConsumer", true);
                    }
                }
                List<AssociationRef> engRedlined = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_ENG_REDLINED_ATTACHMENT);
                if (engRedlined != null && !engRedlined.isEmpty()) {
                    for (AssociationRef engRedlinedAttachment : engRedlined) {
                        setPermissions(engRedlinedAttachment.getTargetRef(), contractors, "SiteCollaborator", true);
                        setPermissions(engRedlinedAttachment.getTargetRef(), companyGroups, "SiteConsumer", true);
                    }
                }
                List<AssociationRef> engAsBuilt = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_ENG_AS_BUILT_ATTACHMENT);
                if (engAsBuilt != null && !engAsBuilt.isEmpty()) {
                    for (AssociationRef engDocRef : engAsBuilt) {
                        setPermissions(engDocRef.getTargetRef(), contractors, "SiteCollaborator", true);
                        setPermissions(engDocRef.getTargetRef(), companyGroups, "SiteConsumer", true);
                    }
                }
                // Comment rights follow the same split: contractors collaborate, company groups
                // read.
                NodeRef commentsFolder = lyseCommentService.getCommentsFolder(nodeRef,
                        PostCommentParameter.CommentsTopicName.COMMENTS.getValue());
                if (commentsFolder != null) {
                    setPermissions(commentsFolder, contractors, "SiteCollaborator", true);
                    setPermissions(commentsFolder, companyGroups, "SiteConsumer", true);
                }
                return null;
            }
        });
    }

	@Override
	public void runDatalistsInAsTextConfig(String[] datalists, CopyAssociationAsTextPolicy asTextPolicy) {
		//Iterate datalists
			//Retrieve fields to patch
				//Iterate each fields
					//Update line items to update the field properties based on the assocRef
		
		Map<String,Map<String,String>> jsMap = asTextPolicy.getTypes();
		
		for(String dl : datalists) {
			QName dlItem = QName.createQName(dl, namespaceService);
			// The policy's map is keyed by the full QName string, so the prefixed name is expanded
			// first.
			Map<String,String> fields = jsMap.get(dlItem.toString());
			
			List<String> property = new ArrayList<String>();
			List<String> assoc = new ArrayList<String>();
			
			if(fields == null || fields.isEmpty()) {
				continue;
			} else {
				for(Map.Entry<String, String> f : fields.entrySet()) {
					// Form field names use prefixes that are replaced by namespace URIs in braces,
					// turning a field name into a full QName string that createQName(String) can
					// parse.
					property.add(f.getKey().replace("prop_lysedl_","{http://ns.quanolia.no/model/datalist/1.0}").replace("prop_lyse_","{http://ns.quanolia.no/model/1.0}"));
					assoc.add(f.getValue());
				}
			}
			
			// Field names and association names are passed as two arrays with matching indexes.
			patchAsTextProperties(dl, assoc.toArray(new String[assoc.size()]), property.toArray(new String[property.size()]));
		}
			
	}

	@Override
	public void patchAsTextProperties(String dlName, String[] assoc, String[] prop) {
		QName dlQName = QName.createQName(dlName, namespaceService);
		
		if(assoc.length == prop.length) {
			for(int i=0;i<assoc.length;i++) {
				QName assocQName = QName.createQName(assoc[i]);
				QName propQname = QName.createQName(prop[i]);
				// The full item scan is repeated for every association index.
				List<ChildAssociationRef> nodes = getAllDlItemsOfType(dlQName);
				
				for (ChildAssociationRef dataListItemChildRef : nodes)
	            {
					NodeRef dlItem = dataListItemChildRef.getChildRef();
					List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(dlItem, assocQName);
					
					if (!CollectionUtils.isEmpty(targetAssocs)) {
						List<String> asText = new ArrayList<String>();
						
						for(AssociationRef target : targetAssocs) {
							NodeRef assocItem = target.getTargetRef();
							
							// Targets of other types add nothing; an item whose targets are all
							// other types keeps its property unchanged.
							if(nodeService.getType(assocItem).equals(ContentModel.TYPE_PERSON)) {
								asText.add(nodeService.getProperty(assocItem, ContentModel.PROP_FIRSTNAME)+" "+nodeService.getProperty(assocItem, ContentModel.PROP_LASTNAME));
							} else if(nodeService.getType(assocItem).equals(ContentModel.TYPE_AUTHORITY_CONTAINER)) {
								asText.add((String) nodeService.getProperty(assocItem, ContentModel.PROP_AUTHORITY_DISPLAY_NAME));
							} 
						}
						
						if(!asText.isEmpty()) {
							try {
								// Two persons and a group give text like A B,C D,Group X; a failed
								// write is logged and the loop continues.
								nodeService.setProperty(dlItem, propQname, StringUtils.join(asText,','));
							} catch (Exception e) {
								LOGGER.warn("Could not change AsText field on noderef: "+dlItem.toString());
							}
						}
						
					} 
	            }
			}
		}
		
	}

	@Override
	public int patchListWithLinkedFolder(String datalistTypeShortString,
			String assocReviewDocumentString, String interfaceReviewersAssocString) {
		
		final QName datalistTypeQName = QName.createQName(datalistTypeShortString, namespaceService);
		final QName assocReviewDocumentQName = QName.createQName(assocReviewDocumentString, namespaceService);
		final QName interfaceReviewersAssocQName = QName.createQName(interfaceReviewersAssocString, namespaceService);
		
		int result = AuthenticationUtil.runAsSystem(new RunAsWork<Integer>() {
			
			@Override
			public Integer doWork() throws Exception {
				List<ChildAssociationRef> nodes = getAllDlItemsOfType(datalistTypeQName);
				int count = 0;
				
				for (ChildAssociationRef dataListItemChildRef : nodes) {
					NodeRef dlItem = dataListItemChildRef.getChildRef();
					// The id property is read with toString, so every item must have an id.
					String dlItemId = nodeService.getProperty(dlItem, DatalistIDService.PROP_DATALISTITEM_ID).toString();
					
					List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(
							dlItem, assocReviewDocumentQName);	
					NodeRef linkedFolderNodeRef = null;
					
					if (!CollectionUtils.isEmpty(targetAssocs)) {
						// The folder holding the item's first review document becomes the item's
						// linked folder.
						NodeRef cdlDocument = targetAssocs.get(0)
								.getTargetRef();
						linkedFolderNodeRef = nodeService.getPrimaryParent(
								cdlDocument).getParentRef();
						if (LOGGER.isDebugEnabled())
							LOGGER.debug("Found " + dlItem
									+ " setting id " + dlItem.getId()
									+ " as name on the dedicated attachment folder.");
						// The folder is renamed to the item node's UUID, made a valid local name.
						String attachmentFolderName = QName
								.createValidLocalName(String.valueOf(dlItem
										.getId()));
						nodeService.setProperty(linkedFolderNodeRef,
								ContentModel.PROP_NAME, attachmentFolderName);
						
						//Adding aspect and association to the linked folder on the datalist item
						if (!nodeService.hasAspect(dlItem,
								LyseDatalistModel.ASPECT_LINKED_DOCLIB_FOLDER)) {
							// The aspect check keeps a second run from adding a second
							// association.
							nodeService.addAspect(dlItem,
									LyseDatalistModel.ASPECT_LINKED_DOCLIB_FOLDER,
									null);

							nodeService.createAssociation(dlItem,
									linkedFolderNodeRef,
									LyseDatalistModel.ASSOC_LINKED_DOCLIB_FOLDER);
						}
						List<AssociationRef> attachmentAssocs = nodeService
								.getTargetAssocs(
										dlItem,
										LyseDatalistModel.ASSOC_ATTACHMENTS);
						for (AssociationRef attachmentAssoc : attachmentAssocs) {
							NodeRef nodeToMove = attachmentAssoc.getTargetRef();
							// Attachments already directly in the folder are skipped, so a rerun
							// moves nothing twice.
							if (alreadyPresentInLocation(
									linkedFolderNodeRef, nodeToMove)) {
								if (LOGGER.isDebugEnabled())
									LOGGER.debug("Node " + nodeToMove
											+ " already residing in correct designated folder, move on to the next...");
								continue;
							}

							String name = (String) nodeService.getProperty(
									nodeToMove, ContentModel.PROP_NAME);
							String originalName = name;
							if (LOGGER.isTraceEnabled())
								LOGGER.trace("Moving node: " + name);
							// A clashing name gets a numeric suffix, e.g. report.pdf becomes
							// report-1.pdf when report.pdf already exists.
							name = getUniqueChildName(linkedFolderNodeRef,
									ContentModel.ASSOC_CONTAINS, name);
							// The association QName uses the content model namespace and the
							// possibly changed name.
							QName qname = QName
									.createQName(
											"http://www.alfresco.org/model/content/1.0",
											name);
							if (!originalName.equals(name)) {
								if (LOGGER.isTraceEnabled())
									LOGGER.trace("Updating name: " + name);
								nodeService.setProperty(nodeToMove,
										ContentModel.PROP_NAME, name);
							}
							if (LOGGER.isDebugEnabled())
								LOGGER.debug("moving node " + nodeToMove
										+ " to designated linked doclib folder "
										+ linkedFolderNodeRef);

							String parentFolderName = null;
							NodeRef parentRef = null;

							// The old parent is remembered so it can be deleted when it is a
							// folder named after the item id and is left empty.
							if (dlItemId != null) {
								parentRef = nodeService.getPrimaryParent(
										nodeToMove).getParentRef();
								parentFolderName = (String) nodeService
										.getProperty(parentRef,
												ContentModel.PROP_NAME);

							}

							// Moved under cm:contains with the new QName.
							nodeService.moveNode(nodeToMove,
									linkedFolderNodeRef,
									ContentModel.ASSOC_CONTAINS, qname);

							// Only an old folder named exactly like the item id is deleted, and
							// only after the move has left it empty.
							if (dlItemId != null
									&& dlItemId.equals(parentFolderName)
									&& parentRef != null
									&& nodeService.exists(parentRef)) {

								List<ChildAssociationRef> childAssocs = nodeService
										.getChildAssocs(parentRef);

								if (org.alfresco.util.collections.CollectionUtils
										.isEmpty(childAssocs)) {
									// no more children, delete the old
									// foldernode (order important).
									nodeService.deleteNode(parentRef);
									if (LOGGER.isDebugEnabled())
										LOGGER.debug("deleted old association container folder named "
												+ parentFolderName);
								}
							}

							if (LOGGER.isTraceEnabled())
								LOGGER.trace("Corrected attachment structure for node: "
										+ name);
						}

						// Each interface reviewer group expands through getAllGroups, so sibling
						// company or contractor groups also receive contributor rights.
						List<AssociationRef> interfaceReviewersAssocs = nodeService
								.getTargetAssocs(dlItem,
										interfaceReviewersAssocQName);
						for (AssociationRef interfaceReviewerAssoc : interfaceReviewersAssocs) {
							String interfaceReviewerAuthName = (String) nodeService
									.getProperty(
											interfaceReviewerAssoc
													.getTargetRef(),
											ContentModel.PROP_AUTHORITY_NAME);

							Set<String> authorities = getAllGroups(interfaceReviewerAuthName);
							setPermissions(linkedFolderNodeRef, authorities,
									"SiteContributor", true);
						}
						count++;
						// Progress is logged at every tenth processed item.
						if (LOGGER.isInfoEnabled() && count % 10 == 0) {
							LOGGER.info("Corrected " + count + " items...");
						}
					} else {
						// Items without a review document are logged and not counted.
						LOGGER.warn("Missing document-folder for nodeRef: "
								+ dlItem);
					}
				}

				return count;
			}
		});
		
		
		return result;
	}

	private boolean alreadyPresentInLocation(NodeRef parentFolder, NodeRef childNode) {
		// True when the child is a direct cm:contains child of the folder, by a linear scan.
		List<ChildAssociationRef> childAssocs = nodeService.getChildAssocs(parentFolder, ContentModel.ASSOC_CONTAINS, RegexQNamePattern.MATCH_ALL);
		for (ChildAssociationRef childAssoc : childAssocs) {
			if (childNode.equals(childAssoc.getChildRef())) {
				return true;
			}
		}
		return false;
	}

	public List<ChildAssociationRef> getAllDlItemsOfType(QName datalistTypeQName) {
		// Collects the items of every data list whose item type matches, across all project sites
		// directly under the site root.
		List<ChildAssociationRef> nodes = new ArrayList<ChildAssociationRef>();
		NodeRef sitesRoot = siteService.getSiteRoot();
		// The child type filter matches the project type exactly, so sites of other types are
		// skipped.
		List<ChildAssociationRef> sites = nodeService.getChildAssocs(sitesRoot, Collections.singleton(LyseProjectModel.TYPE_PROJECT));
		LOGGER.info("Number of sites found: "+sites.size());
		for (ChildAssociationRef siteRef : sites) {
			String shortName = (String) nodeService.getProperty(siteRef
					.getChildRef(), ContentModel.PROP_NAME);
			LOGGER.info("Site: " + shortName);
			NodeRef dataListsContainer = siteService.getContainer(shortName,
					"dataLists");
			// Sites without a dataLists container are skipped.
			if (dataListsContainer != null) {
				List<ChildAssociationRef> dataLists = nodeService
						.getChildAssocs(dataListsContainer);
				
				for (ChildAssociationRef dataList : dataLists) {
					NodeRef dataListRef = dataList.getChildRef();
					String dataListType = (String) nodeService.getProperty(
							dataListRef, DataListModel.PROP_DATALIST_ITEM_TYPE);

					// isMatch compares namespace and local name, so prefixed item types are
					// expanded before the comparison.
					if (StringUtils.isNotBlank(dataListType)
							&& datalistTypeQName.isMatch(QName
									.createQName(dataListType, namespaceService))) {
						List<ChildAssociationRef> datalistItems = nodeService
								.getChildAssocs(dataListRef);
						LOGGER.info(String.format(
								"Adding all children of list %s (count: %s)",
								nodeService.getProperty(dataListRef,
										ContentModel.PROP_NAME),
								datalistItems.size()));
						nodes.addAll(datalistItems);
					}
				}
			}
		}
		return nodes;
	}

	@Override
	public String getUniqueChildName(NodeRef parentNodeRef, QName associationType, String childName) {
		String newName = childName;
		int extensionPos = childName.indexOf('.');
		String baseName = extensionPos > 0 ? childName.substring(0, extensionPos) : childName;
		String extension = extensionPos > 0 ? childName.substring(extensionPos) : "";
		int count = 1;
		// Each pass asks the repository again, so the loop ends at the first free name.
		while (nodeService.getChildByName(parentNodeRef, associationType, newName) != null) {
			newName = baseName + "-" + count + extension;
			if (LOGGER.isTraceEnabled()) LOGGER.trace("Child name already exists, trying " + newName);
			count++;
		}
		if (LOGGER.isTraceEnabled()) LOGGER.trace("Returning " + newName);
		return newName;
	}

	private LinkInfo addCompanyDocumentsLinkToQueryListInInterfaceSiteIfMissing(final NodeRef childRef) {
		// Runs as system from a new company-document list: it finds the list's site, its project
		// through the sub-project association and the project's interface site. The
		// company-documents query-list link is added there only when missing, and the new link or
		// null is returned.
		LinkInfo link = null;
		link = AuthenticationUtil.runAsSystem(new RunAsWork<LinkInfo>() {
			
			@Override
			public LinkInfo doWork() throws Exception {
				SiteInfo currentSite = siteService.getSite(childRef);
				// The parent project site is found through the sub-project association; without
				// one no link is added.
				SiteInfo projectSite = getProjectSite(currentSite.getShortName(), LyseProjectModel.ASSOC_SUB_PROJECT);
				if (projectSite == null) {
					return null;
				}
				// A project without an interface site adds no link.
				SiteInfo interfaceSite = getInterfaceSite(projectSite.getShortName());
				
				
				
				if(interfaceSite != null) {
					
					// The URL check keeps repeated calls from adding a duplicate link.
					if(!hasQueryListLink(interfaceSite, "Interface Documents - Companys documents")) {
						LinkInfo link = linksService.createLink(interfaceSite.getShortName(), "Company's Documents - Interface", I18NUtil.getMessage("interfacedocuments.companydocs.description"), 
								getLinkUrlToQueryList(interfaceSite.getShortName(),"Interface Documents - Companys documents"), true);
						
						return link;
					}
				}
				return null;
			}
		});
		return link;
	}

	@Override
	public List<QueryListBean> getQueryListsBySitePreset(SiteInfo site) {
		
		List<QueryListBean> queryLists = new ArrayList<QueryListBean>();
		
		String sitePreset = site.getSitePreset();
		
		if("interface-site".equals(sitePreset)) {
			// Each bean carries the link node found by getQueryListLinkNodeRef, which may be null
			// when the link was never created.
			queryLists.add(new QueryListBean("Interface Documents", "Contractor's Documents - Interface", I18NUtil.getMessage("interfacedocuments.description"), 
					LyseDatalistModel.TYPE_CDL_LIST.toPrefixString(namespaceService), "interfaceDocuments", getQueryListLinkNodeRef(site,"Interface Documents")));
			queryLists.add(new QueryListBean("Interface Documents - Companys documents", "Company's Documents - Interface", I18NUtil.getMessage("interfacedocuments.companydocs.description"), 
					LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST.toPrefixString(namespaceService), "interfaceDocumentsCompanysDocuments", getQueryListLinkNodeRef(site,"Interface Documents - Companys documents")));
		} else if("civil-site".equals(sitePreset)) {
			queryLists.add(new QueryListBean("Drawings", "Drawings", I18NUtil.getMessage("interfacedocuments.drawings.description"), 
					LyseDatalistModel.TYPE_CDL_LIST.toPrefixString(namespaceService), "drawings", getQueryListLinkNodeRef(site,"Drawings")));
		} else {
			return null;
		}
		
		return queryLists;
	}

	@Override
	public String patchGenericPropertiesCategoryListboxNames(boolean dryRun) {
		if(dryRun) {
			LOGGER.debug("this is a dry run we will not do an acutal rename.");
		}
		
		SearchParameters sp = new SearchParameters();
        // Searches all generic document lists with the generic-properties aspect and renames their
        // listbox categories to names that include the list name. In a dry run it only logs the
        // paths it would rename. Returns a message with the number of lists patched.
        sp.addStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        sp.setLanguage(SearchService.LANGUAGE_FTS_ALFRESCO);
        // FTS syntax; both the aspect and the type are required.
        final String query =
	                "+ASPECT:\"lyse:genericPropertiesMetadata\" +TYPE:\"lysedl:genericDocumentList\"";

        sp.setQuery(query);

        ResultSet results = searchService.query(sp);
        int i=0;
        for (ResultSetRow row : results) {
            SiteInfo site = this.siteService.getSite(row.getNodeRef());
            String baseXPath = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:" + site.getShortName();
            // A dry run only logs and never counts, so the message then reports zero patched
            // lists.
            if (dryRun) {
            	LOGGER.debug("Will rename the category with xpath: "+baseXPath+"/cm:Documents-type-listbox1");
            	LOGGER.debug("Will rename the category with xpath: "+baseXPath+"/cm:Documents-type-listbox2");
            	LOGGER.debug("Will rename the category with xpath: "+baseXPath+"/cm:Documents-type-listbox3");
            	LOGGER.debug("Will rename the category with xpath: "+baseXPath+"/cm:Documents-type-listbox4");
            	continue;
            } else {
	            // The four newer listbox names are tried first; the first missing one triggers the
	            // three older names. A list with neither set is skipped.
	            try {
	            	renameListboxCategory(row.getNodeRef(), baseXPath, "Documents-type-listbox1");
	            	renameListboxCategory(row.getNodeRef(), baseXPath, "Documents-type-listbox2");
	            	renameListboxCategory(row.getNodeRef(), baseXPath, "Documents-type-listbox3");
	            	renameListboxCategory(row.getNodeRef(), baseXPath, "Documents-type-listbox4");
	            	i++;
				} catch (ListboxCategoryDoesNotExistException e) {
					// A failure partway through may leave some categories already renamed; the
					// fallback then runs the older names.
					try {
						renameListboxCategory(row.getNodeRef(), baseXPath, "generic-document-type-prop4");
		            	renameListboxCategory(row.getNodeRef(), baseXPath, "generic-document-type-prop5");
		            	renameListboxCategory(row.getNodeRef(), baseXPath, "generic-document-type-prop6");
		            	i++;
					} catch (ListboxCategoryDoesNotExistException e1) {
						continue;
					}
				}
            }
        }
        
        // i counts lists patched by either naming scheme.
        return "Patched "+i+" generic documents lists with default listbox names property";
	}

	private void renameListboxCategory(final NodeRef dataListNodeRef, final String xpath, final String listbox) throws ListboxCategoryDoesNotExistException {
		// Finds the category at xpath/cm:<listbox> from the workspace root and renames it to <list
		// name>-<listbox>, e.g. Documents-Documents-type-listbox1.
		NodeRef rootNodeRef = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
		String firstXPath = xpath+"/cm:"+listbox;
        

        List<NodeRef> nodeRefs = searchService.selectNodes(rootNodeRef, firstXPath, null,
        		namespaceService, false);

        // With several matches the first is used and an error is logged.
        if (nodeRefs.size() > 1) {
            LOGGER.error("Found too many categories: " + firstXPath);
            nodeRefs = Collections.singletonList(nodeRefs.get(0));
        } else if (nodeRefs.size() == 0) {
        	LOGGER.error("Did not find category for xpath " + firstXPath);
        	// A missing category raises the checked exception so the caller can try the fallback
        	// names.
        	throw new ListboxCategoryDoesNotExistException();
        }
        final NodeRef categoryRef = nodeRefs.get(0);
        final String datalistName = (String)nodeService.getProperty(dataListNodeRef, ContentModel.PROP_NAME);
        renameCategory(categoryRef, datalistName+"-"+listbox);
	}

	private void renameCategory(final NodeRef categoryRef, final String name) {
		// Runs as system; renames the category and moves it under the same parent with a new
		// association name. Without the move, paths would keep resolving the old name.
		AuthenticationUtil.runAsSystem(new RunAsWork<NodeRef>() {
	        @Override
	        public NodeRef doWork() throws Exception
	        {
	            String oldName = (String) nodeService.getProperty(categoryRef, ContentModel.PROP_NAME);
	            // A category already named correctly is left alone, so the patch can run again.
	            if (!oldName.equals(name))
	            {
	                nodeService.setProperty(categoryRef, ContentModel.PROP_NAME, name);
	                ChildAssociationRef assocRef = nodeService.getPrimaryParent(categoryRef);
	                if (assocRef != null)
	                {
	                    // The new association QName keeps the old namespace and uses a valid local
	                    // name built from the new name.
	                    QName qname = QName.createQName(assocRef.getQName().getNamespaceURI(), QName.createValidLocalName(name));;
	                    nodeService.moveNode(assocRef.getChildRef(), assocRef.getParentRef(), assocRef.getTypeQName(), qname);
	                }
	            }
	            return null;
	        }
		});
    }
}
