package no.quanolia.alfresco.repo.project;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.service.LyseCommentService;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;
import no.quanolia.alfresco.repo.utils.LyseAuthenticationUtil;
import no.quanolia.alfresco.repo.utils.LyseAuthenticationUtilImpl;
import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.admin.SysAdminParams;
import org.alfresco.repo.importer.ImporterBootstrap;
import org.alfresco.repo.model.Repository;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.action.ActionService;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.links.LinksService;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.CopyService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.rule.RuleService;
import org.alfresco.service.cmr.search.CategoryService;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.view.ImporterBinding;
import org.alfresco.service.cmr.view.ImporterContentCache;
import org.alfresco.service.cmr.view.ImporterService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.surf.util.I18NUtil;
import org.springframework.util.Assert;

/**
 * Sets up new project sites from their site preset and answers membership and role questions about
 * project sites. Every collaborator in afterPropertiesSet must be injected before the bean is
 * used.
 */
public class ProjectServiceImpl implements ProjectService, InitializingBean
{
    private static final Logger LOGGER = Logger.getLogger(ProjectServiceImpl.class);

    private NodeService nodeService;
    private SiteService siteService;
    private DictionaryService dictionaryService;
    private AuthorityService authorityService;
    private SearchService searchService;
    private PersonService personService;
    private Repository repositoryHelper;
    private PermissionService permissionService;
    private NamespaceService namespaceService;
    private WorkflowService workflowService;

    protected ImporterBootstrap importerBootstrap;
    protected Properties bootstrapView;
    protected ImporterService importerService;
    protected LyseCommentService lyseCommentService;

    private FileFolderService fileFolderService;
    private LyseWorkflowService lyseWorkflowService;
    private LinksService linksService;
    private CategoryService categoryService;
    private RuleService ruleService;
    private ActionService actionService;
    private CopyService copyService;
    private SysAdminParams sysAdminParams;

    private String consumerRoleName;
    private String contributorRoleName;
    private String collaboratorRoleName;
    private String managerRoleName;

    private static Set<String> shareZones;

    public static final ImporterBinding REPLACE_BINDING;

    /**
     * Site categories are imported under this path.
     */
    private static final String CATEGORY_XPATH = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt";

    private static final String ENCODING = "UTF-8";

    DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Two share zones are set up. REPLACE_BINDING makes an import overwrite existing nodes that
     * have the same UUID, rather than creating duplicates or failing.
     */
    static
    {
        // The set is sized exactly for its two entries.
        shareZones = new HashSet<String>(2, 1.0f);

        shareZones.add("APP.SHARE");
        shareZones.add("AUTH.ALF");

        // import binding that replaces existing nodes with the same UUID
        REPLACE_BINDING = new ImporterBinding()
        {
            public ImporterBinding.UUID_BINDING getUUIDBinding()
            {
                return ImporterBinding.UUID_BINDING.REPLACE_EXISTING;
            }

            public String getValue(String key)
            {
                // No substitution values are supplied, so keys in the import view resolve to null.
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

    /**
     * Fails start-up fast when any required dependency or role name is unset. workflowService,
     * importer fields and lyseCommentService are not checked here.
     */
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

        Assert.notNull(consumerRoleName);
        Assert.notNull(contributorRoleName);
        Assert.notNull(collaboratorRoleName);
        Assert.notNull(managerRoleName);
    }

    public LyseAuthenticationUtil getAuthenticationUtil()
    {
        return LyseAuthenticationUtilImpl.getInstance();
    }

    /**
     * Returns "company" or "contractor" for the first matching authority found, in the set's
     * iteration order. A user in both kinds of group may get either answer. If neither group name
     * is found, the result is null.
     */
    public String getUserType(String user)
    {
        Set<String> authoritiesForUser = this.authorityService.getAuthoritiesForUser(user);
        for (String authority : authoritiesForUser)
        {
            // This is a substring match, so any authority name containing the fragment counts,
            // whatever site it belongs to.
            if (StringUtils.contains(authority, "_SiteCompany"))
            {
                return "company";
            }
            else if (StringUtils.contains(authority, "_SiteContractor"))
            {
                return "contractor";
            }
        }
        return null;
    }

    /**
     * Membership is tested by substring containment of the site's engineering role group name. A
     * nested or longer authority name that contains it also matches.
     */
    public boolean isEpcEngineeringUser(String user, SiteInfo site)
    {
        Set<String> authoritiesForUser = this.authorityService.getAuthoritiesForUser(user);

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

    /**
     * This is the same containment test as isEpcEngineeringUser, here against the
     * SiteProjectAdministrator role group.
     */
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

    /**
     * True for the project type and for any of its subtypes, as the dictionary reports them.
     */
    public boolean isProjectSite(SiteInfo siteInfo)
    {
        final QName nodeType = nodeService.getType(siteInfo.getNodeRef());
        return dictionaryService.isSubClass(nodeType, LyseProjectModel.TYPE_PROJECT);
    }

    /**
     * Returns null when the node is not inside a site, or when the site is not a project site.
     */
    public SiteInfo getProjectForNode(NodeRef nodeRef)
    {
        SiteInfo siteInfo = siteService.getSite(nodeRef);
        return (siteInfo != null && isProjectSite(siteInfo)) ? siteInfo : null;
    }

    /**
     * Walks source associations of assocType backwards from sourceRef and reports true once
     * targetRef turns up as a source. At each level only the first association returned is
     * followed, because both branches of the loop body return. A node with no source associations
     * yields false.
     */
    public boolean hasCyclicDependency(NodeRef sourceRef, NodeRef targetRef, QName assocType)
    {
        List<AssociationRef> sourceAssocs = this.nodeService.getSourceAssocs(sourceRef, assocType);
        for (Iterator iterator = sourceAssocs.iterator(); iterator.hasNext();)
        {
            AssociationRef sourceAssoc = (AssociationRef) iterator.next();
            if (sourceAssoc.getSourceRef().equals(targetRef))
            {
                return true;
            }
            else
            {
                // The recursion goes one level further up the chain. Its depth grows with the
                // length of the association chain.
                return hasCyclicDependency(sourceAssoc.getSourceRef(), targetRef, assocType);
            }
        }
        return false;
    }

    /**
     * Returns the first child whose cm:name equals datalistName exactly, or null if none matches.
     * datalistName must not be null, because equals is called on it.
     */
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

    /**
     * The checks run in a fixed order: null name, then site existence, then null user, then
     * membership. Each failure is logged and returns false, so the caller only learns the result,
     * not the reason.
     */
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

    /**
     * Looks up the site from the node. A node outside any site yields an empty list and an error
     * log entry.
     */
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

    /**
     * Runs once for a newly created site. It first builds the shared containers and folders, then
     * the preset-specific content, then the generic action list and permissions, and finally
     * copies the template contents into the document library.
     */
    public void initiateProjectSite(NodeRef siteNode)
    {
        SiteInfo site = siteService.getSite(siteNode);

        if (LOGGER.isDebugEnabled())
            LOGGER.debug("New project is being created: " + siteNode + " bootstrapping folders, rules, datalists and links...");

        // Add ProjectID
        String newValue = "";
        nodeService.setProperty(siteNode, LyseProjectModel.PROP_PROJECT_ID, newValue);

        NodeRef companyHomeRef = repositoryHelper.getCompanyHome();

        // Expects a folder named "Data Dictionary" directly under company home. If it is absent,
        // ddRef is null and is passed on to getOrCreateFolder.
        NodeRef ddRef = nodeService.getChildByName(companyHomeRef, ContentModel.ASSOC_CONTAINS, "Data Dictionary");

        NodeRef siteTemplatesFolder = getOrCreateFolder(ddRef, "Site Templates");
        // The template folder is keyed by the site preset id. Whatever it holds ends up in the new
        // site's document library at the end of this method.
        NodeRef siteTemplates = getOrCreateFolder(siteTemplatesFolder, site.getSitePreset());

        // create datalistContainer
        NodeRef datalistContainer = siteService.createContainer(site.getShortName(), "dataLists", DataListModel.TYPE_DATALIST, null);
        // Add aspect OWNER so we can set property ContentModel.PROP_OWNER here
        nodeService.addAspect(datalistContainer, ContentModel.ASPECT_OWNABLE, null);
        // The datalist container is owned by the admin user rather than by whoever creates the
        // site.
        nodeService.setProperty(datalistContainer, ContentModel.PROP_OWNER, AuthenticationUtil.getAdminUserName());

        // create hidden attachments folder
        NodeRef attachmentsFolder = getOrCreateFolder(siteTemplates, "Attachments");

        nodeService.addAspect(attachmentsFolder, ContentModel.ASPECT_HIDDEN, null);
        
        createSiteCategory(site);

        String presetId = site.getSitePreset();
        // An unknown preset still gets the common setup: the category, the generic action list,
        // permissions and the template copy. Only a warning is logged.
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
            LOGGER.warn("Could not find a site preset to initiate");
            break;
        }

        // Generic Action List is created for all sites
        NodeRef genericActionList = createDatalistAndCategoryAndLink(datalistContainer, I18NUtil.getMessage("genericactionlist.title"), "Actions",
                I18NUtil.getMessage("genericactionlist.description"), LyseDatalistModel.TYPE_GENERIC_ACTION_LIST.toPrefixString(namespaceService), site, null);
        nodeService.addAspect(genericActionList, LyseModel.ASPECT_GENERIC_PROPERTIES_METADATA, null);
        nodeService.addAspect(genericActionList, LyseModel.ASPECT_GENERIC_ACTION_WORKFLOW_METADATA, null);

        siteService.getContainer(site.getShortName(), "links");

        final String siteAdministratorGroup = siteService.getSiteRoleGroup(site.getShortName(), "SiteProjectAdministrator");
        final NodeRef linksContainer = siteService.getContainer(site.getShortName(), "links");
        // Permissions are granted only when the site defines the administrator role group. The
        // grants are applied to each existing child one by one. Children added later only pick up
        // the grants if they inherit permissions.
        if (authorityService.authorityExists(siteAdministratorGroup))
        {
            permissionService.setPermission(datalistContainer, siteAdministratorGroup, PermissionService.SITE_MANAGER, true);
            List<ChildAssociationRef> childItems = nodeService.getChildAssocs(datalistContainer);
            for (ChildAssociationRef child : childItems)
            {
                permissionService.setPermission(child.getChildRef(), siteAdministratorGroup, PermissionService.SITE_MANAGER, true);
            }

            permissionService.setPermission(linksContainer, siteAdministratorGroup, PermissionService.SITE_MANAGER, true);
            childItems = nodeService.getChildAssocs(linksContainer);
            for (ChildAssociationRef child : childItems)
            {
                permissionService.setPermission(child.getChildRef(), siteAdministratorGroup, PermissionService.SITE_MANAGER, true);
            }

        }

        // copy site templates to document library container
        NodeRef documentLibraryContainer = siteService.createContainer(site.getShortName(), "documentLibrary", null, null);
        List<ChildAssociationRef> siteTemplatesChildren = nodeService.getChildAssocs(siteTemplates);
        for (ChildAssociationRef child : siteTemplatesChildren)
        {
            copyService.copyAndRename(child.getChildRef(), documentLibraryContainer, ContentModel.ASSOC_CONTAINS, null, true);
        }
    }

    /**
     * A PS site gets its groups, a Meetings attachments folder, a meetings list using the HSE
     * meeting type and categories, and a generic document list.
     */
    private void createPSSite(SiteInfo site, NodeRef datalistContainer, NodeRef attachmentsFolder)
    {
        createPSGroups(site.getShortName());

        getOrCreateFolder(attachmentsFolder, "Meetings");

        createDatalistAndCategoryAndLink(datalistContainer, "Meetings", "Meetings", I18NUtil.getMessage("hse.meetings.description"),
                "lysedl:hseMeetingList", site, "alfresco/module/lyse-repo/context/bootstrap/hse/lyse-hse-meeting-categories.xml");

        NodeRef genericDocumentList = createDatalistAndCategoryAndLink(datalistContainer, I18NUtil.getMessage("ps.genericdocumentlist.title"), "Documents",
                I18NUtil.getMessage("ps.genericdocumentlist.description"), LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.toPrefixString(namespaceService), site, null);

        nodeService.addAspect(genericDocumentList, LyseModel.ASPECT_GENERIC_PROPERTIES_METADATA, null);

    }

    /**
     * An EPC engineering site gets its groups, its attachment folders, the imported EPC categories
     * and one data list per folder.
     */
    private void createEpcEngineeringSite(SiteInfo site, NodeRef datalistContainer, NodeRef attachmentsFolder)
    {
        // createEpcGroups and EngineeringGroup:
        createEpcGroups(site.getShortName());
        createEngineeringGroup(site.getShortName());

        // create engineeringsFolder:
        NodeRef engineeringsFolder = getOrCreateFolder(attachmentsFolder, "Engineerings Documents");
        // This aspect marks the folder as related to the CDL, the document list type used by the
        // "Engineering's Documents" list below.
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

        createDatalistAndCategoryAndLink(datalistContainer, "Engineering's Documents", "Engineerings Documents",
                I18NUtil.getMessage("epc.engineering.description"), "lysedl:cdlDataList", site,
                "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-contractor-documents-categories.xml");

        createDatalistAndCategoryAndLink(datalistContainer, "Contract", "Contract", I18NUtil.getMessage("epc.contract.description"),
                "lysedl:contractDataList", site, "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-contracts-categories.xml");

        // An empty category path is passed for lists that have no category file of their own.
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


        // The generic document list is created last, and its returned node is the one that
        // receives the generic properties aspect.
        NodeRef genericDocumentList = createDatalistAndCategoryAndLink(datalistContainer, I18NUtil.getMessage("ps.genericdocumentlist.title"),
                "Documents", I18NUtil.getMessage("ps.genericdocumentlist.description"),
                LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.toPrefixString(namespaceService), site,
                "alfresco/module/lyse-repo/context/bootstrap/ps/lyse-generic-document-categories.xml");

        nodeService.addAspect(genericDocumentList, LyseModel.ASPECT_GENERIC_PROPERTIES_METADATA, null);

    }

}
