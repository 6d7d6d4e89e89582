package no.quanolia.alfresco.repo.project;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.service.LyseCommentService;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;
import no.quanolia.alfresco.repo.service.PostCommentParameter;
import org.alfresco.repo.admin.SysAdminParams;
import org.alfresco.repo.importer.ImporterBootstrap;
import org.alfresco.repo.model.Repository;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.authentication.AuthenticationUtil.RunAsWork;
import org.alfresco.service.cmr.action.ActionService;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.links.LinksService;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.AssociationRef;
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
import org.alfresco.service.cmr.site.SiteMemberInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.view.ImporterService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.NamespaceService;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class ProjectServiceImpl implements ProjectService, InitializingBean {

    private static final Logger LOGGER = Logger.getLogger(ProjectServiceImpl.class);

    // The Spring-injected beans.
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

    // Collects the sites of all sub projects of the parent project; engineering sites end up in the list twice.
    @Override
    public List<SiteInfo> getCivilConnectedEngineeringSites(final String shortname) {
        // Runs as system so the sub-project sites are read whatever the caller's own site
        // membership is; the caller gets the list back without any access check.
        List<SiteInfo> result = AuthenticationUtil.runAsSystem(new RunAsWork<List<SiteInfo>>() {
            @Override
            public List<SiteInfo> doWork() throws Exception {
                // getParentProject must return a site for the short name; a null result fails at
                // the next line with a NullPointerException.
                SiteInfo civilParent = getParentProject(shortname);
                List<SiteInfo> result = new ArrayList<SiteInfo>();
                // Each target of the sub-project association must be a site node, since its preset
                // is read without a null check.
                List<AssociationRef> epcAssocs = nodeService.getTargetAssocs(civilParent.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);
                for (AssociationRef epcAssoc : epcAssocs) {
                    NodeRef nodeRef = epcAssoc.getTargetRef();
                    SiteInfo site = siteService.getSite(nodeRef);
                    // The preset test is an exact, case-sensitive string match. An engineering
                    // site is added once here and once more below, so a caller that counts entries
                    // sees it twice. For example, one engineering and one other sub project give
                    // three entries.
                    if ("epc-engineering-site".equals(site.getSitePreset())) {
                        result.add(siteService.getSite(nodeRef));
                    }
                    result.add(siteService.getSite(nodeRef));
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
        // These are the authorities of the current authentication, not of a named user. An empty
        // groups list always returns false.
        Set<String> authoritiesForUser = authorityService.getAuthorities();

        for (String group : groups) {
            if (authoritiesForUser.contains(group)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Single-group form of the check against the current authentication. It matches only the exact
     * authority name.
     */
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
        // Looks up authorities for the given user, so it works for users other than the caller.
        // Any one match is enough.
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
        // Runs as system so the site groups can be resolved even when the caller cannot read them.
        return AuthenticationUtil.runAsSystem(new RunAsWork<Boolean>() {

            @Override
            public Boolean doWork() throws Exception {
                // Collects the observer groups of five observer roles. The user is an observer if
                // they belong to any one of them.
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
        // Unlike the single-argument form, this resolves the company groups as system before
        // checking the given user.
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
        // This is not wrapped in runAsSystem, so group lookup happens under the caller's own
        // permissions.
        List<String> contractorGroups = getContractorGroups(site);
        return isSiteGroupMember(contractorGroups, user);
    }

    @Override
    public boolean isCompanyUser(String site) {
        // Checks the current authentication rather than a named user, under the caller's
        // permissions.
        List<String> companyGroups = getCompanyGroups(site);
        return isSiteGroupMember(companyGroups);
    }

    @Override
    public boolean isContractorUser(String site) {
        List<String> contractorGroups = getContractorGroups(site);
        return isSiteGroupMember(contractorGroups);
    }

    /**
     * The node must lie inside a site, otherwise the site lookup returns null and reading its node
     * fails.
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
        // Runs as system so members can be listed even for a site the caller cannot see. The size
        // and collapseGroups arguments are passed straight through.
        return (List<SiteMemberInfo>) AuthenticationUtil.runAsSystem(new RunAsWork<List<SiteMemberInfo>>() {
            @Override
            public List<SiteMemberInfo> doWork() throws Exception {
                return siteService.listMembersInfo(shortName, nameFilter, roleFilter, size, collapseGroups);
            }
        });
    }

    @Override
    public SiteInfo getSite(final String shortName) {
        // Runs as system, so the site is returned even when the caller is not a member.
        return AuthenticationUtil.runAsSystem(new RunAsWork<SiteInfo>() {
            @Override
            public SiteInfo doWork() throws Exception {
                return siteService.getSite(shortName);
            }
        });
    }

    @Override
    public void setPermissions(NodeRef nodeRef, Set<String> authorities, String permission, boolean allow) {
        // An empty set changes nothing. Denying removes only the named permission entry for each
        // authority; it does not add a deny entry.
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
        // The authority itself is always in the result, even when it is not a site group.
        Set<String> authorities = new HashSet<String>();
        authorities.add(authorityName);
        // resolveSite returns null for authorities that do not belong to a site; in that case only
        // the authority itself is returned.
        String shortName = siteService.resolveSite(authorityName);
        logTraceEnabled("getAllGroups: resolved site=" + shortName);
        // Special handling for group names
        if (shortName != null) {
            // Company groups are checked first. A group in both the company and contractor lists
            // is treated as a company group only.
            List<String> allGroups = getAllCompanyGroups(shortName);
            if (allGroups.contains(authorityName)) {
                authorities.addAll(allGroups);
                logTraceEnabled("getAllGroups: authority is a company group");
            } else {
                allGroups = getAllContractorGroups(shortName);
                if (allGroups.contains(authorityName)) {
                    authorities.addAll(allGroups);
                    logTraceEnabled("getAllGroups: authority is a contractor group");
                    // A contractor group also gets the company rep group of the site. For example,
                    // a contractor group on a site yields all contractor groups plus that one rep
                    // group, if the rep group name is not blank.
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

    /**
     * Walks up primary parents and checks each parent's aspect, never the starting node's own. The
     * walk ends with false once it reaches a node that is outside any site.
     */
    @Override
    public boolean hasCdlRelatedParent(NodeRef createdNode) {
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

    /**
     * Returns the nearest ancestor with the NEC aspect, or null when the walk leaves the site
     * without finding one.
     */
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

    /**
     * Returns the nearest QC-related ancestor, or null outside a site.
     */
    public NodeRef getQcRelatedParent(NodeRef createdNode) {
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
        // Both group lists must be non-null. Company and contractor groups get the same
        // Collaborator role.
        for (String companyGroup : companyGroups) {
            permissionService.setPermission(nodeRef, companyGroup, "SiteCollaborator", true);
        }

        for (String contractorGroup : contractorGroups) {
            permissionService.setPermission(nodeRef, contractorGroup, "SiteCollaborator", true);
        }

        // A null observer group is skipped, so it gets no read access at all.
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

    /**
     * All five lists must be non-null. Only the observer list gets read-only access; the tech list
     * is granted Collaborator like the contractors.
     */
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
     * Guards trace calls so callers can pass messages without checking the level themselves.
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
        // Runs as system because permissions are changed on nodes the caller may not be allowed to
        // manage.
        AuthenticationUtil.runAsSystem(new RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
                String siteShortName = siteService.getSiteShortName(nodeRef);
                // Permissions come from the civil site linked to the node's project, not from the
                // node's own site.
                SiteInfo civilSite = getCivilSiteForProject(siteShortName);
                List<String> contractorGroups = getContractorGroups(civilSite.getShortName());
                // The lists are copied into sets because setPermissions takes a Set; duplicate
                // group names collapse.
                Set<String> contractors = new HashSet<String>();
                contractors.addAll(contractorGroups);
                Set<String> companyGroups = new HashSet<String>();
                companyGroups.addAll(getCompanyGroups(civilSite.getShortName()));
                // The node itself becomes read-only for contractors. Company groups are not
                // granted anything on it here.
                setPermissions(nodeRef, contractors, "SiteConsumer", true);

                // Contractors edit the attached engineering documents, company users read them
                List<AssociationRef> engIfc = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_ENG_IFC_ATTACHMENT);
                // A missing or empty association list is skipped, so nodes without attachments get
                // only the node-level grant.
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
                // The comments folder may not exist yet; when it is null no comment permissions
                // are set.
                NodeRef commentsFolder = lyseCommentService.getCommentsFolder(nodeRef,
                        PostCommentParameter.CommentsTopicName.COMMENTS.getValue());
                if (commentsFolder != null) {
                    // Contractors can add comments, while company groups can only read them, the
                    // same split as for the attachments.
                    setPermissions(commentsFolder, contractors, "SiteCollaborator", true);
                    setPermissions(commentsFolder, companyGroups, "SiteConsumer", true);
                }
                return null;
            }
        });
    }

}
