package no.quanolia.alfresco.repo.project;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.links.LinksService;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.view.ImporterBinding;
import org.alfresco.service.cmr.view.ImporterException;
import org.alfresco.service.cmr.view.ImporterService;
import org.alfresco.service.cmr.view.Location;
import org.alfresco.service.namespace.NamespaceService;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.extensions.surf.util.I18NUtil;

public class ProjectServiceImpl implements ProjectService, InitializingBean
{
	private static final Logger LOGGER = Logger.getLogger(ProjectServiceImpl.class);
	private NodeService nodeService;
	private SiteService siteService;
	private NamespaceService namespaceService;
	protected ImporterService importerService;
	private FileFolderService fileFolderService;

	public static final ImporterBinding REPLACE_BINDING;
	private LinksService linksService;

	/**
	 * Builds the MCC layout: groups first, then one attachments folder per datalist, then the
	 * datalists with their categories and links. Folder names here must match the name argument of
	 * the matching datalist.
	 */
	private void createMCCSite(SiteInfo site, NodeRef datalistContainer, NodeRef attachmentsFolder)
	{
		createMCCGroups(site.getShortName());

		getOrCreateFolder(attachmentsFolder, "MC packages");
		getOrCreateFolder(attachmentsFolder, "Commissioning packages");
		getOrCreateFolder(attachmentsFolder, "Various documents");
		getOrCreateFolder(attachmentsFolder, "Signals");
		getOrCreateFolder(attachmentsFolder, "Safe Work Permits");

		// The second argument is the datalist name and also names the attachments folder created
		// above, so the two must stay in step.
		createDatalistAndCategoryAndLink(datalistContainer, "MC Packages", "MC packages", I18NUtil.getMessage("mcc.packages.description"), "lysedl:mccPackages", site,
				"alfresco/module/lyse-repo/context/bootstrap/mcc/lyse-mcc-packages-categories.xml");

		// A null category path is passed here, while other datalists use an empty string when
		// there is no category file.
		createDatalistAndCategoryAndLink(datalistContainer, "Commissioning Packages", "Commissioning packages", I18NUtil.getMessage("mcc.commissioning.packages.description"),
				"lysedl:mccCommissioningPackages", site, null);

		createDatalistAndCategoryAndLink(datalistContainer, "Various Documents", "Various documents", I18NUtil.getMessage("mcc.various.documents.description"),
				"lysedl:mccVariousDocumentList", site, "alfresco/module/lyse-repo/context/bootstrap/mcc/lyse-mcc-various-documents-categories.xml");

		createDatalistAndCategoryAndLink(datalistContainer, "Signals", "Signals", I18NUtil.getMessage("mcc.signals.description"), "lysedl:mccSignal", site,
				"alfresco/module/lyse-repo/context/bootstrap/mcc/lyse-mcc-signals-categories.xml");

		NodeRef swpDatalist = createDatalistAndCategoryAndLink(datalistContainer, "Safe Work Permits", "Safe Work Permits",
				I18NUtil.getMessage("mcc.safe.working.permits.description"), LyseDatalistModel.TYPE_MCC_SAFE_WORK_PERMIT.toPrefixString(namespaceService), site,
				"alfresco/module/lyse-repo/context/bootstrap/mcc/lyse-mcc-safe-work-permits-categories.xml");
		// Only the Safe Work Permits list gets the SWP configuration aspect, so its node reference
		// is kept.
		nodeService.addAspect(swpDatalist, LyseModel.ASPECT_SWP_CONFIG, null);
	}

	/**
	 * Builds the HSE layout; datalists that take part in meetings get the meeting aspect through
	 * the WithMeetingAspect variant.
	 */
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
		// Only the RUI list carries the generic properties metadata aspect.
		nodeService.addAspect(ruiList, LyseModel.ASPECT_GENERIC_PROPERTIES_METADATA, null);

		// Meetings and Various Documents are created without the meeting aspect.
		createDatalistAndCategoryAndLink(datalistContainer, "Meetings", "Meetings", I18NUtil.getMessage("hse.meetings.description"), "lysedl:hseMeetingList", site,
				"alfresco/module/lyse-repo/context/bootstrap/hse/lyse-hse-meeting-categories.xml");

		createDatalistAndCategoryAndLink(datalistContainer, "Various Documents", "Various Documents", I18NUtil.getMessage("hse.various-documents.description"), "lysedl:variousDocumentList",
				site, "alfresco/module/lyse-repo/context/bootstrap/hse/lyse-hse-various-documents-categories.xml");
	}

	/**
	 * Builds the EPC layout. The contractor and company document folders are tagged with aspects
	 * so they can be told apart from the plain folders.
	 */
	private void createEPCSite(SiteInfo site, NodeRef datalistContainer, NodeRef attachmentsFolder)
	{
		createEpcGroups(site.getShortName());
		NodeRef cdlFolder = getOrCreateFolder(attachmentsFolder, "Contractors Documents");
		nodeService.addAspect(cdlFolder, LyseModel.ASPECT_CDL_RELATED, null);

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

		// The aspect was already added to this folder above.
		nodeService.addAspect(cdlFolder, LyseModel.ASPECT_CDL_RELATED, null);

		// Site-level EPC categories are imported before the datalists, which add their own
		// categories under the same site.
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

		// The datalist title "Reporting" differs from its name "Monthly Reports", which matches
		// the attachments folder created above.
		createDatalistAndCategoryAndLink(datalistContainer, "Reporting", "Monthly Reports", I18NUtil.getMessage("epc.monthly-report.description"), "lysedl:monthlyReport", site, "");
		createDatalistAndCategoryAndLink(datalistContainer, "NCR", "NCR", I18NUtil.getMessage("epc.ncr.description"), "lysedl:ncrList", site, "");
		createDatalistAndCategoryAndLink(datalistContainer, "Punch List", "Punch List", I18NUtil.getMessage("epc.punchlist.description"), "lysedl:punchList", site, "");
		createDatalistAndCategoryAndLink(datalistContainer, "Various Documents", "Various Documents and Presentations", I18NUtil.getMessage("epc.various-documents.description"), "lysedl:document",
				site, "alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-various-documents-categories.xml");
		createDatalistAndCategoryAndLink(datalistContainer, "VO-VOR", "VO-VOR", I18NUtil.getMessage("epc.vo-vor.description"), "lysedl:variationOrderRequestItem", site, "");
		createDatalistAndCategoryAndLink(datalistContainer, "Quality Activities", "Quality Activities", I18NUtil.getMessage("epc.qa-list.description"), "lysedl:qaList", site, "");
		createDatalistAndCategoryAndLink(datalistContainer, "Site Queries", "Site Queries", I18NUtil.getMessage("epc.site-queries.description"), "lysedl:siteQueries", site,
				"alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-site-queries-categories.xml");

		// The title comes from the message bundle while the name stays fixed as "Documents", so
		// the node name does not depend on locale.
		NodeRef genericDocumentList = createDatalistAndCategoryAndLink(datalistContainer, I18NUtil.getMessage("ps.genericdocumentlist.title"), "Documents",
				I18NUtil.getMessage("ps.genericdocumentlist.description"), LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.toPrefixString(namespaceService), site,
				"alfresco/module/lyse-repo/context/bootstrap/ps/lyse-generic-document-categories.xml");

		nodeService.addAspect(genericDocumentList, LyseModel.ASPECT_GENERIC_PROPERTIES_METADATA, null);

	}

	/**
	 * Builds the interface layout: groups, folders, datalists, then two site links that point to
	 * query lists rather than datalists.
	 */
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
		// The link target is a query list looked up by name, so the second argument of
		// getLinkUrlToQueryList must match an existing query list name.
		linksService.createLink(site.getShortName(), "Contractor's Documents - Interface", I18NUtil.getMessage("interfacedocuments.description"),
				getLinkUrlToQueryList(site.getShortName(), "Interface Documents"), true);
		linksService.createLink(site.getShortName(), "Company's Documents - Interface", I18NUtil.getMessage("interfacedocuments.companydocs.description"),
				getLinkUrlToQueryList(site.getShortName(), "Interface Documents - Companys documents"), true);

		importViewFromXML(site.getNodeRef(), "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt", "alfresco/module/lyse-repo/context/bootstrap/interface/lyse-interface-categories.xml");

	}

	/**
	 * Every project site gets an administrator group mapped to the SiteManager role and the
	 * project information aspect on the site node.
	 */
	private void createProjectSite(SiteInfo site, NodeRef datalistContainer, NodeRef attachmentsFolder)
	{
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
		Location location = new Location(siteNode.getStoreRef());
		// The import target is the site's own folder under the given category path, so each site
		// gets its own category subtree named by its short name.
		location.setPath(xpath + "/cm:" + site.getShortName());
		// REPLACE_BINDING is passed so that re-running the import for a site replaces existing
		// nodes instead of adding duplicates.
		importerService.importView(viewReader, location, REPLACE_BINDING, null);
		// The reader is closed only after a successful import; if importView throws, the reader
		// stays open and the exception propagates to the caller.
		try
		{
			viewReader.close();
		} catch (IOException e)
		{
			// A failed close is only logged, because by then the import has already been applied
			// and there is nothing to roll back.
			LOGGER.error("An error occurred while importing categories for site: " + site.getShortName(), e);
		}
	}

	@Override
	public Reader getReader(String view, String encoding)
	{
		// Resources are resolved through this class's class loader, so paths without a scheme
		// prefix such as "alfresco/module/..." are looked up on the module's classpath.
		ResourceLoader resourceLoader = new DefaultResourceLoader(getClass().getClassLoader());
		Resource viewResource = resourceLoader.getResource(view);
		// DefaultResourceLoader returns a Resource handle even when nothing exists at the path, so
		// a missing file surfaces as an IOException from getInputStream below rather than here.
		if (viewResource == null)
		{
			throw new ImporterException("Could not find view file " + view);
		}

		try
		{

			InputStream viewStream = viewResource.getInputStream();

			// A null encoding falls back to the platform default charset; importViewFromXML always
			// passes UTF-8.
			InputStreamReader inputReader = encoding == null ?
					new InputStreamReader(viewStream) :
					new InputStreamReader(viewStream, encoding);

			// The caller owns the returned reader and must close it.
			return new BufferedReader(inputReader);

		} catch (UnsupportedEncodingException e)
		{
			throw new ImporterException("Could not create reader for view " + view + " as encoding " + encoding + " is not supported. Stacktrace:" + e);
		} catch (IOException e)
		{
			throw new ImporterException("Could not open resource for view " + view + ". Stacktrace:" + e);
		}
	}

	@Override
	public NodeRef getOrCreateFolder(NodeRef parentRef, String title)
	{
		// Lookup is by child name under cm:contains, so calling this twice with the same title
		// returns the existing folder instead of failing on a duplicate name.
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
		// Assumes the site already has a "documentLibrary" child; if it does not, the null parent
		// is passed on to getOrCreateFolder.
		NodeRef doclibNodeRef = nodeService.getChildByName(siteInfo.getNodeRef(), ContentModel.ASSOC_CONTAINS, "documentLibrary");
		NodeRef attachmentsFolder = getOrCreateFolder(doclibNodeRef, "Attachments");
		getOrCreateFolder(attachmentsFolder, name);
		// The datalistContainer argument is not used; the site's "dataLists" container is looked
		// up from the short name instead, and no category file is imported.
		return createDatalistAndCategoryAndLink(siteService.getContainer(siteShortName, "dataLists"), title, name, description, datalistItemType, siteInfo, "");
	}

	@Override
	public NodeRef createDatalistAndCategoryAndLink(NodeRef datalistContainer, String title, String name, String description, String datalistItemType, SiteInfo site, String xmlPath)
	{
		// Plain datalists take no meeting aspect and are never hidden by default.
		return createDatalistAndLinkAndCategoryMethod(datalistContainer, title, name, description, datalistItemType, site, false, xmlPath, false);
	}

	@Override
	public NodeRef createDatalistAndLinkAndCategoryWithMeetingAspect(NodeRef datalistContainer, String title, String name, String description, String datalistItemType, SiteInfo site,
																	 String xmlPath)
	{
		// Same as the overload below with hideByDefault set to false.
		return createDatalistAndLinkAndCategoryMethod(datalistContainer, title, name, description, datalistItemType, site, true, xmlPath, false);
	}

	@Override
	public NodeRef createDatalistAndLinkAndCategoryWithMeetingAspect(NodeRef datalistContainer, String title, String name, String description, String datalistItemType, SiteInfo site,
																	 String xmlPath, boolean hideByDefault)
	{
		return createDatalistAndLinkAndCategoryMethod(datalistContainer, title, name, description, datalistItemType, site, true, xmlPath, hideByDefault);
	}

}
