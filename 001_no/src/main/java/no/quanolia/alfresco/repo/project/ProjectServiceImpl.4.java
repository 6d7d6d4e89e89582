package no.quanolia.alfresco.repo.project;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.admin.SysAdminParams;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.links.LinkInfo;
import org.alfresco.service.cmr.links.LinksService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.view.ImporterBinding;
import org.alfresco.service.cmr.view.ImporterException;
import org.alfresco.service.cmr.view.ImporterService;
import org.alfresco.service.cmr.view.Location;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.PropertyMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class ProjectServiceImpl implements ProjectService, InitializingBean {
	private static final Logger LOGGER = Logger.getLogger(ProjectServiceImpl.class);

	private NodeService nodeService;
	private SiteService siteService;

	private AuthorityService authorityService;

	/**
	 * Namespace service
	 */
	private NamespaceService namespaceService;

	protected ImporterService importerService;

	private LinksService linksService;

	private SysAdminParams sysAdminParams;

	public static final ImporterBinding REPLACE_BINDING;

	private NodeRef createDatalistAndLinkAndCategoryMethod(NodeRef datalistContainer, String title, String name,
														   String description, String datalistItemType, SiteInfo site, boolean meetingList, String xmlPath, boolean hideByDefault) {

		// Solve name clash
		List<ChildAssociationRef> childAssocsByPropertyValue = this.nodeService.getChildAssocsByPropertyValue(datalistContainer, DataListModel.PROP_DATALIST_ITEM_TYPE, datalistItemType);
		if(!childAssocsByPropertyValue.isEmpty()) {
			int listindex = 1;
			// The suffix is one more than the count of existing lists with the same item type, so
			// with two such lists the new name becomes "name-3". It counts by item type, not by
			// name, so a list with another name but the same type still shifts the suffix.
			listindex += childAssocsByPropertyValue.size();
			name = name + "-" + listindex;
		}

		PropertyMap properties = new PropertyMap();
		properties.put(ContentModel.PROP_TITLE, title);
		properties.put(ContentModel.PROP_NAME, name);
		properties.put(ContentModel.PROP_DESCRIPTION, description);
		properties.put(DataListModel.PROP_DATALIST_ITEM_TYPE, datalistItemType);

		NodeRef dataListRef = this.nodeService.createNode(
				datalistContainer,
				ContentModel.ASSOC_CONTAINS,
				QName.createQName("cm:" + title),
				DataListModel.TYPE_DATALIST, properties).getChildRef();

		nodeService.addAspect(dataListRef, ContentModel.ASPECT_COUNTABLE, null);
		if (meetingList) {
			nodeService.addAspect(dataListRef, LyseModel.ASPECT_IS_MEETING, null);
		}

		// The link URL is built from the suffixed name, while the link title and the child
		// association QName use the plain title, so the link points at the list by its unique
		// name.
		linksService.createLink(site.getShortName(), title, description, getLinkUrlToDatalist(name, site.getShortName()), true);

		if (LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST.toPrefixString(namespaceService).equals(datalistItemType)) {
			LinkInfo link = addCompanyDocumentsLinkToQueryListInInterfaceSiteIfMissing(dataListRef);
			if (link != null) {
				if(LOGGER.isInfoEnabled()) {
					LOGGER.info("Added query list link to \"Interface Documents - Companys Documents\" to interface site: " + site.getShortName());
				}
			}
		}

		if (!StringUtils.isBlank(xmlPath)) {
			this.importViewFromXML(site.getNodeRef(), "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt", xmlPath);
		}else {
			LOGGER.info("The path to the XML-file is empty");
		}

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
				String xmlString = IOUtils.toString(is);
				// Every occurrence of {LISTNAME} in the bootstrap view is replaced with the final
				// list name, so the imported categories are keyed to this list, including any "-N"
				// suffix added above.
				xmlString = StringUtils.replace(xmlString, "{LISTNAME}", name);
				this.importViewFromXMLString(site.getNodeRef(), "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt", xmlString);

				// The generic metadata categories are imported for both generic list types. This
				// branch and the next then add the type-specific categories on top.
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
			// The import target is the given xpath with the site short name appended as a cm:
			// child, so that category node must already exist under the path for the import to
			// resolve.
			location.setPath(xpath + "/cm:" + site.getShortName());
			// REPLACE_BINDING is passed so that repeating the import for the same site replaces
			// existing nodes rather than adding copies.
			this.importerService.importView(viewReader, location, REPLACE_BINDING, null);

			viewReader.close();
		} catch (IOException e) {
			LOGGER.error("An error occurred while importing categories for site: " + site.getShortName(), e);
		}
	}

	@Override
	public String getLinkUrlToDatalist(String name, String siteShortName) {
		// The link is relative to the share context from SysAdminParams. For example, with context
		// "share", site "p1" and list "docs-2", the result is
		// "/share/page/site/p1/data-lists?list=docs-2".
		return "/" + (sysAdminParams.getShareContext()) + "/page/site/" + siteShortName + "/data-lists?list=" + name;
	}

	/**
	 * Creates the EPC role groups for the site and makes the admin user a member of the project
	 * administrator group. When a parent project site is linked through the sub-project
	 * association, it also nests these groups into the parent's consumer group and into the MCC,
	 * interface and HSE sites linked from that parent.
	 */
	protected void createEpcGroups(String siteShortName) {
		SiteInfo site = siteService.getSite(siteShortName);
		this.createGroup(siteShortName, "SiteCompanyBase", "SiteContributor", site.getTitle() + " Company base");
		this.createGroup(siteShortName, "SiteCompanyRep", "SiteContributor", site.getTitle() + " Company representative");
		this.createGroup(siteShortName, "SiteCompanyTech", "SiteContributor", site.getTitle() + " Company technical");
		this.createGroup(siteShortName, "SiteCompanyOnSite", "SiteContributor", site.getTitle() + " Company on site");
		this.createGroup(siteShortName, "SiteCompanyHSE", "SiteContributor", site.getTitle() + " Company HSE");
		this.createGroup(siteShortName, "SiteCompanyComm", "SiteContributor", site.getTitle() + " Company Commissioning");
		this.createGroup(siteShortName, "SiteCompanyObs", "SiteConsumer", site.getTitle() + " Company observer");
		this.createGroup(siteShortName, "SiteContractorBase", "SiteContributor", site.getTitle() + " Contractor base");
		this.createGroup(siteShortName, "SiteContractorRep", "SiteContributor", site.getTitle() + " Contractor representative");
		this.createGroup(siteShortName, "SiteContractorTech", "SiteContributor", site.getTitle() + " Contractor technical");
		this.createGroup(siteShortName, "SiteContractorOnSite", "SiteContributor", site.getTitle() + " Contractor on site");
		this.createGroup(siteShortName, "SiteContractorHSE", "SiteContributor", site.getTitle() + " Contractor HSE");
		this.createGroup(siteShortName, "SiteContractorComm", "SiteContributor", site.getTitle() + " Contractor Commissioning");
		this.createGroup(siteShortName, "SiteContractorObs", "SiteConsumer", site.getTitle() + " Contractor observer");
		this.createGroup(siteShortName, "SiteProjectController", "SiteContributor", site.getTitle() + " Project Controller");
		// SiteProjectAdministrator is the only group mapped to SiteManager. The observer groups
		// get SiteConsumer, and every other group gets SiteContributor.
		this.createGroup(siteShortName, "SiteProjectAdministrator", "SiteManager", site.getTitle() + " Project Administrator");

		/*
		 * Adds admin user to all project admin group
		 */
		String siteProjectAdmin = this.siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator");
		// This step runs after the groups above are created, because it looks up the role group
		// created by the last call.
		this.authorityService.addAuthority(siteProjectAdmin, AuthenticationUtil.getAdminUserName());

		// A null result means the site is not a sub-project. In that case every nesting step below
		// is skipped, and only the local groups and the admin membership remain.
		SiteInfo projectSiteInfo = getProjectSite(siteShortName, LyseProjectModel.ASSOC_SUB_PROJECT);
		if (projectSiteInfo != null) {
			String projectConsumerGroup = this.siteService.getSiteRoleGroup(projectSiteInfo.getShortName(), "SiteConsumer");
			if (StringUtils.isNotEmpty(projectConsumerGroup)) {
				// Every EPC group except the two observer groups is added to the parent project's
				// consumer group, which gives their members read access to the parent project.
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
			List<AssociationRef> mccSite = this.nodeService.getTargetAssocs(projectSiteInfo.getNodeRef(), LyseProjectModel.ASSOC_MCC_PROJECT);
			if(!mccSite.isEmpty()) {
				// Only the first MCC association target is used, and any further targets are
				// ignored.
				String mccShortName = this.siteService.getSite(mccSite.get(0).getTargetRef()).getShortName();
				String siteMCCContractorsContainer = this.siteService.getSiteRoleGroup(mccShortName, "SiteMCCContractors");
				String siteMCCContractorMCContainer = this.siteService.getSiteRoleGroup(mccShortName, "SiteMCCContractorMC");
				String siteMCCContractorObsContainer = this.siteService.getSiteRoleGroup(mccShortName, "SiteMCCContractorObs");
				String siteMCCContractorTechContainer = this.siteService.getSiteRoleGroup(mccShortName, "SiteMCCContractorTech");

				String siteEPCContractorBase = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorBase");
				String siteEPCContractorComm = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorComm");
				String siteEPCContractorObs = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorObs");
				String siteEPCContractorTech = this.siteService.getSiteRoleGroup(siteShortName, "SiteContractorTech");

				// Each EPC contractor group becomes a member of the matching MCC container group.
				// The MCC site must already define these role groups.
				this.authorityService.addAuthority(siteMCCContractorsContainer, siteEPCContractorBase);
				this.authorityService.addAuthority(siteMCCContractorMCContainer, siteEPCContractorComm);
				this.authorityService.addAuthority(siteMCCContractorObsContainer, siteEPCContractorObs);
				this.authorityService.addAuthority(siteMCCContractorTechContainer, siteEPCContractorTech);
			}
		}

		// Adds the contractor groups in Interface and company groups to dedicated groups

		if (projectSiteInfo != null) {
			List<AssociationRef> interfaceSite = this.nodeService.getTargetAssocs(projectSiteInfo.getNodeRef(), LyseProjectModel.ASSOC_INTERFACE_PROJECT);
			if(!interfaceSite.isEmpty()) {
				// Only the first interface project target is used.
				String interfaceShortName = this.siteService.getSite(interfaceSite.get(0).getTargetRef()).getShortName();

				String siteInterfaceCompanyBase = this.siteService.getSiteRoleGroup(interfaceShortName, "SiteCompanyBase");
				String siteInterfaceCompanyRep = this.siteService.getSiteRoleGroup(interfaceShortName, "SiteCompanyRep");
				String siteInterfaceCompanyObs = this.siteService.getSiteRoleGroup(interfaceShortName, "SiteCompanyObs");
				// These two role names start with a lowercase letter, unlike the others, and are
				// passed to getSiteRoleGroup exactly as written.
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

				this.authorityService.addAuthority(siteInterfaceContractors, siteEPCContractorBase);
				this.authorityService.addAuthority(siteInterfaceContractors, siteEPCContractorRep);
				this.authorityService.addAuthority(siteInterfaceContractors, siteEPCContractorTech);

				this.authorityService.addAuthority(siteInterfaceCompanyBase, siteEPCCompanyBase);
				this.authorityService.addAuthority(siteInterfaceCompanyRep, siteEPCCompanyRep);
				this.authorityService.addAuthority(siteInterfaceCompanyObs, siteEPCCompanyObs);

				this.authorityService.addAuthority(siteInterfaceContractorObs, siteEPCContractorObs);

				// InterfaceGroups receives every EPC contractor group except the observer, and
				// every company group except base and observer.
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
			List<SiteInfo> hseSite = getHseSites(projectSiteInfo);
			if(!hseSite.isEmpty()) {
				// Handle groups for base and observer
				String hseSiteShortName = hseSite.get(0).getShortName();
				String siteHseCompanyBase = this.siteService.getSiteRoleGroup(hseSiteShortName, "SiteCompanyBase");
				String siteHseCompanyObs = this.siteService.getSiteRoleGroup(hseSiteShortName, "SiteCompanyObs");

				String siteEPCCompanyBase = this.siteService.getSiteRoleGroup(siteShortName, "SiteCompanyBase");
				String siteEPCCompanyObs = this.siteService.getSiteRoleGroup(siteShortName, "SiteCompanyObs");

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

				this.authorityService.addAuthority(siteHseContractors, siteEPCContractorBase);
				this.authorityService.addAuthority(siteHseContractorObs, siteEPCContractorObs);
				this.authorityService.addAuthority(siteHseContractorEnvResp, siteEPCContractorHse);
				this.authorityService.addAuthority(siteHseContractorRep, siteEPCContractorRep);
			}
		}
	}

	/**
	 * Creates the single engineering group as a contributor and, for a sub-project, nests it into
	 * the parent project's consumer group. This follows the same parent lookup as the EPC groups.
	 */
	protected void createEngineeringGroup(String siteShortName) {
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
}
