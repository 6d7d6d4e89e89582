package no.quanolia.alfresco.repo.project;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import no.quanolia.alfresco.repo.bean.InterfaceDocumentBean;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.utils.LyseLuceneUtils;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.Path;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.ResultSetRow;
import org.alfresco.service.cmr.search.SearchParameters;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteMemberInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * Resolves the links between a project site and its sub sites through peer associations, and
 * builds document searches limited to those sites. Sub sites are told apart by their site preset.
 */
public class ProjectServiceImpl
        implements ProjectService, InitializingBean
{
    private static final Logger LOGGER = Logger.getLogger(ProjectServiceImpl.class);

    private NodeService nodeService;

    private SiteService siteService;
    private AuthorityService authorityService;
    private SearchService searchService;

    private NamespaceService namespaceService;

    /*
     * (non-API Javadoc)
     * @see no.quanolia.alfresco.repo.project.ProjectService#getContractorSites(java.lang.String)
     */
    @Override
    public List<SiteInfo> getContractorSites(String siteShortName)
    {
        List<SiteInfo> result = new ArrayList<SiteInfo>();

        SiteInfo site = siteService.getSite(siteShortName);
        // The parent is the source of a sub project association that points at this site. Only the
        // first such association is used.
        List<AssociationRef> project = nodeService.getSourceAssocs(site.getNodeRef(),
                LyseProjectModel.ASSOC_SUB_PROJECT);
        if (project.isEmpty())
        {
            return result;
        }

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

    /**
     * Returns the site that is the source of the first association of the given type pointing at
     * the named site, or null when there is none.
     */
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
        SiteInfo civilSite = (SiteInfo) AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<SiteInfo>()
        {
            public SiteInfo doWork() throws Exception
            {
                SiteInfo site = siteService.getSite(siteShortName);
                List<AssociationRef> project = nodeService.getSourceAssocs(site.getNodeRef(),
                        LyseProjectModel.ASSOC_SUB_PROJECT);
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

                if (!CollectionUtils.isEmpty(result))
                {
                    return result.get(0);
                }
                return null;
            }
        }, "System");

        return civilSite;
    }

    /**
     * Returns the "hse-site" sub sites of the given project site. The list is empty for a null
     * site or for a preset other than "lyse-project".
     */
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

    /**
     * Creates the site role group for newRole if it does not exist yet and nests it in the
     * addToRole group. Runs as "System" because creating an authority needs admin rights. A second
     * call with the same role makes no change.
     */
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
                // createAuthority takes the short name without the "GROUP_" prefix and adds the
                // prefix itself; getSiteRoleGroup returns the full name.
                String strippedSiteGroupShortName = StringUtils.removeStart(siteGroupShortName, "GROUP_");
                // check if the group name already exists
                if (authorityService.authorityExists(siteService.getSiteRoleGroup(theSiteName, theNewRole)))
                {
                    return null;
                }
                // create a new group of the name
                String siteGroup = authorityService.createAuthority(AuthorityType.GROUP, strippedSiteGroupShortName,
                        theDisplayName, authorityService.getDefaultZones());
                // add the newly site group and role to this site group:
                authorityService.addAuthority(siteService.getSiteRoleGroup(theSiteName, theAddToRole), siteGroup);
                return null;

            }
        }, "System");
    }

    @Override
    public List<InterfaceDocumentBean> getFilteredInterfaceDocuments(String[] dt, String[] rs, String[] ar, String ir,
            String cs, String shortname)
    {
        LyseLuceneUtils lu = new LyseLuceneUtils();

        // Two Lucene queries are built in parallel: one over contractor document lists and one
        // over company document lists; each filter adds a required "+( a OR b )" clause to both,
        // using the field names that type carries.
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

        // A null filter array adds no clause, and neither does an empty array because the filter
        // list stays empty. Within one array the values are ORed; across arrays the clauses are
        // ANDed.
        if (dt != null)
        {
            ArrayList<String> filter = new ArrayList<String>();
            ArrayList<String> companyFilter = new ArrayList<String>();
            for (String s : dt)
            {
                // Values are put inside quoted phrases, so backslashes and double quotes must be
                // escaped first; without that a value holding a quote would end the phrase early
                // and change the query.
                filter.add("@lyse\\:contractorsDocumentType:\"" + escapePhrase(s) + '\"');
                companyFilter.add("@lyse\\:companysDocumentType:\"" + escapePhrase(s) + '\"');
            }
            if (!filter.isEmpty())
            {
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
        if (ir != null && ir.length() > 0)
        {
            ArrayList<String> filter = new ArrayList<String>();
            ArrayList<String> companyFilter = new ArrayList<String>();
            // The reviewer text filter only applies to the contractor query; companyFilter is
            // never filled, so the company query gets no reviewer clause.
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
        // When false, getResultsFromQuery runs neither query and the result is empty. It becomes
        // false when no site path could be found, so an empty path filter never means "search
        // everywhere".
        Boolean validpath = true;
        if (StringUtils.isNotBlank(cs))
        {
            List<String> filter = new ArrayList<String>();
            // Find all matching sites
            List<SiteInfo> allSites = siteService.findSites(null, null, 0);
            List<SiteInfo> matchingsites = new ArrayList<SiteInfo>(allSites.size());
            for (SiteInfo site : allSites)
            {
                if (StringUtils.containsIgnoreCase(site.getShortName(), cs) ||
                        StringUtils.containsIgnoreCase(site.getTitle(), cs))
                {
                    matchingsites.add(site);
                }
            }
            for (SiteInfo nodeSite : matchingsites)
            {

                Path p = nodeService.getPath(nodeSite.getNodeRef());
                // The path "<site path>//." matches every node at any depth below the site, so one
                // clause per matching site limits the results to content inside those sites.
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
                validpath = false;
            }
        }
        else
        {
            // With no site text filter, the search is limited to the contractor sites tied to the
            // parent project of the given site.
            List<SiteInfo> epcSites = getInterfaceConnectedEpcSites(shortname);

            // Path lookup runs as system, so every connected site is resolved no matter what the
            // caller can read.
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

        // Both queries add to the same list, so contractor rows come first, then company rows.
        getResultsFromQuery(query, records, validpath);
        getResultsFromQuery(companyQuery, records, validpath);

        return records;
    }

    /**
     * Escapes backslash before quote, in that order, so the backslashes added for quotes are not
     * doubled again. Example: a"b\c becomes a\"b\\c. Null is returned as it is.
     */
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

    /**
     * Runs one Lucene query on the workspace SpacesStore and adds each row to records. When
     * validpath is false nothing is queried and records stays unchanged. The result set is closed
     * in finally, even when a row fails to append.
     */
    protected void getResultsFromQuery(String query, List<InterfaceDocumentBean> records, Boolean validpath)
    {
        SearchParameters sp = new SearchParameters();
        sp.setLanguage(SearchService.LANGUAGE_LUCENE);
        sp.addStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);

        sp.setQuery(query);
        ResultSet results = null;

        try
        {
            if (validpath)
            {
                // The stopwatch only feeds trace logging; its splits do not change the results.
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
                // Only the first source association is taken; a site is expected to have a single
                // parent.
                if (sourceAssocs != null && !sourceAssocs.isEmpty())
                {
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

    /**
     * shortname here is the project site itself, not a child site; it returns the project's
     * "epc-engineering-site" sub sites.
     */
    public List<SiteInfo> getEngineeringSitesForProject(String shortname)
    {
        List<SiteInfo> result = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<List<SiteInfo>>()
        {
            public List<SiteInfo> doWork() throws Exception
            {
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

    /**
     * Combines the members of all contractor sites connected to the interface site's project. The
     * HashSet removes duplicates only as far as SiteMemberInfo equality allows, and the output
     * order is not stable. size limits each site's list separately, not the total.
     */
    @Override
    public List<SiteMemberInfo> listUniqueEPCUsersForInterfaceSite(String shortName, String nameFilter, int size)
    {

        List<SiteInfo> relatedEpcSites = getInterfaceConnectedEpcSites(shortName);

        Set<SiteMemberInfo> uniqueEpcUsers = new HashSet<SiteMemberInfo>();
        List<SiteMemberInfo> result = new ArrayList<SiteMemberInfo>();

        for (SiteInfo site : relatedEpcSites)
        {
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

}
