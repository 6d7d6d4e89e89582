package no.quanolia.alfresco.repo.project;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import org.alfresco.repo.model.Repository;
import org.alfresco.service.cmr.links.LinksService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.CategoryService;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.view.ImporterBinding;
import org.alfresco.service.cmr.view.ImporterService;
import org.alfresco.service.cmr.view.Location;
import org.alfresco.service.namespace.NamespaceService;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.surf.util.I18NUtil;

public class ProjectServiceImpl implements ProjectService, InitializingBean {

	private static final Logger LOGGER = Logger.getLogger(ProjectServiceImpl.class);
	
	private NodeService nodeService;
	private SearchService searchService;
	private Repository repositoryHelper;
	private NamespaceService namespaceService;
	protected ImporterService importerService;
	private LinksService linksService;
	private CategoryService categoryService;
	
	public static final ImporterBinding REPLACE_BINDING;

	/**
	 * Sets up a civil site. It creates the groups, imports the project categories, creates the
	 * attachment folders, and then creates one datalist with a link for each folder. The folders
	 * have to exist before the datalist calls, which name them by the same titles, such as
	 * "Meetings" or "VO-VOR". Renaming a folder here therefore means renaming it in the matching
	 * datalist call as well.
	 */
	private void createCivilSite(final SiteInfo site, final NodeRef datalistContainer, final NodeRef attachmentsFolder) {
		createCivilGroups(site.getShortName());
		
		// The site categories are imported under the shared Lyse/Prosjekt path, with the site node
		// passed as the first argument.
		importViewFromXML(
			site.getNodeRef(),
			"/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt",
			"alfresco/module/lyse-repo/context/bootstrap/civil/lyse-civil-categories.xml"
		);
		
		getOrCreateFolder(attachmentsFolder, "Contracts");
		
		// This folder reference is kept so that the CDL aspect can be added once all the sibling
		// folders exist.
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
		
		// Only the "Contractors Documents" folder receives ASPECT_CDL_RELATED, to match the CDL
		// datalist created further down.
		nodeService.addAspect(cdlFolder, LyseModel.ASPECT_CDL_RELATED, null);
		
		// The meeting list uses the HSE meeting type and HSE meeting categories, and is created
		// without the meeting aspect, unlike the civil lists below.
		createDatalistAndCategoryAndLink(
			datalistContainer,
			I18NUtil.getMessage("civil.datalist.meeting-minutes.title"),
			"Meetings",
			I18NUtil.getMessage("civil.datalist.meeting-minutes.description"),
			LyseDatalistModel.TYPE_HSE_MEETING_LIST.toPrefixString(namespaceService),
			site,
			"alfresco/module/lyse-repo/context/bootstrap/hse/lyse-hse-meeting-categories.xml"
  		);
  		
  		createDatalistAndLinkAndCategoryWithMeetingAspect(
  			datalistContainer,
  			I18NUtil.getMessage("civil.datalist.technical-queries.title"),
  			"Technical queries",
  			I18NUtil.getMessage("civil.datalist.technical-queries.description"),
  			LyseDatalistModel.TYPE_CIVIL_TECHNICAL_QUERIES.toPrefixString(namespaceService),
  			site,
  			"alfresco/module/lyse-repo/context/bootstrap/civil/lyse-civil-technical-queries-categories.xml"
  		);
  		
  		// A null categories path means no category XML is imported for this datalist.
  		createDatalistAndLinkAndCategoryWithMeetingAspect(
  			datalistContainer,
  			I18NUtil.getMessage("civil.datalist.variation-orders.title"),
  			"VO-VOR",
  			I18NUtil.getMessage("civil.datalist.variation-orders.description"),
  			LyseDatalistModel.TYPE_CIVIL_VARIATION_ORDER_REQUEST_ITEM.toPrefixString(namespaceService),
  			site,
  			null
  		);
  		
  		// The trailing true is an extra flag passed only for the contracts datalist.
  		createDatalistAndLinkAndCategoryWithMeetingAspect(
  			datalistContainer,
  			I18NUtil.getMessage("civil.datalist.contracts.title"),
  			"Contracts",
  			I18NUtil.getMessage("civil.datalist.contracts.description"),
  			LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST.toPrefixString(namespaceService),
  			site,
  			"alfresco/module/lyse-repo/context/bootstrap/civil/lyse-civil-contracts-categories.xml", true
  		);
  		
  		// The title here is a literal string, while the other civil lists read their titles from
  		// the message bundle.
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
              
		// Drawings has a folder but no datalist, so only a link to the query list for that folder
		// is created.
		this.linksService.createLink(
			site.getShortName(),
			"Drawings",
			I18NUtil.getMessage("civil.datalist.drawings.title"),
			this.getLinkUrlToQueryList(site.getShortName(), "Drawings"),
			true
		);
		
		// The EPC engineering categories are imported into the same Prosjekt path as the civil
		// categories, after all datalists have been created.
		importViewFromXML(
			site.getNodeRef(),
			"/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt",
			"alfresco/module/lyse-repo/context/bootstrap/epc/lyse-epc-engineering-categories.xml"
		);
	}

	/**
	 * Makes sure the Lyse/Prosjekt category exists and adds a child category for the site.
	 */
	private void createSiteCategory(final SiteInfo site) {
		List<NodeRef> projectRootCategories = searchService.selectNodes(
			repositoryHelper.getRootHome(),
			"/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt",
			null,
			namespaceService,
			false
		);
		
		// An empty or null result means the Lyse/Prosjekt category path does not exist yet. The
		// bootstrap category view is imported first and then the path is searched again.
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
		// A site category is created only when exactly one Prosjekt node matches. If the path is
		// still missing after the import, or matches more than once, no site category is created
		// and nothing is logged.
		if(projectRootCategories != null && projectRootCategories.size() == 1){
			projectRootCategory = projectRootCategories.get(0);

			// The new category is named after the site short name, so each site gets its own child
			// under Prosjekt.
			categoryService.createCategory(projectRootCategory, site.getShortName());
		}
	}

	/**
	 * Imports the bootstrap Lyse category tree from a UTF-8 classpath resource into the workspace
	 * SpacesStore.
	 */
	private void createLyseRootCategory(final SiteInfo site) {
		Reader  viewReader = getReader("alfresco/module/lyse-repo/context/bootstrap/lyse-categories.xml", "UTF-8");
		Location location = new Location(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
		location.setPath("/cm:categoryRoot/cm:generalclassifiable");
		// The view is imported under cm:generalclassifiable with REPLACE_BINDING. Nodes in the XML
		// that already exist are replaced according to that binding instead of being added again.
		importerService.importView(viewReader, location, REPLACE_BINDING, null);
		// The reader is closed only after importView returns. If the import throws, this close is
		// never reached.
		try {
			viewReader.close();
		} catch (IOException e) {
			// A failure to close the reader is only logged, because the import has already run at
			// this point.
			LOGGER.error("An error occurred while importing categories for site: " + site.getShortName(), e);
		}
	}
    /**
     * Builds the configuration of one datalist, with the keys "name", "title",
     * "type", "desc" and "categories".
     */
    public Map<String, String> getDatalistMap(String title, String name, String desc, String type, String categories)
    {
        // The result is a new mutable map on each call. An empty categories string means no
        // category import is done for that datalist.
        Map<String, String> result = new HashMap<String, String>();
        result.put("name", name);
        result.put("title", title);
        result.put("type", type);
        result.put("desc", desc);
        result.put("categories", categories);
        return result;
    }
    
    /**
     * Returns the datalist configurations offered for a site preset, each built by getDatalistMap.
     * The "name" entry is the node name and can differ from the display title. For example,
     * "Reporting" is stored as "Monthly Reports", and "Various Documents" as "Various Documents
     * and Presentations". The lists come from Arrays.asList and are fixed in size, so adding or
     * removing entries throws UnsupportedOperationException.
     */
    @Override
    public List<Map<String,String>> getPossibleDatalistsForSiteType(String type) {
        // Switching on a String throws NullPointerException when type is null, so callers must
        // pass a non-null preset name.
        switch(type){
        case "lyse-project":
            // A null return for this preset means no datalists are offered, which is the same
            // result as an unknown preset, except that no warning is logged.
            return null;
        
        case "interface-site":
            // An empty categories string in these entries means the interface datalists import no
            // category XML.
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
            // Ps sites share the forprosjekt actions and the generic document list with contractor
            // projects. Their meetings use the HSE meeting type without categories.
            return Arrays.asList(
            	    getDatalistMap("Actions (forprosjekt)", "Actions (forprosjekt)", I18NUtil.getMessage("epc.actionlist.description"), LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST.toPrefixString(namespaceService), "alfresco/module/lyse-repo/context/bootstrap/one-time-files/action-with-project-category.xml"),
            	    getDatalistMap("Meetings", "Meetings", I18NUtil.getMessage("hse.meetings.description"), LyseDatalistModel.TYPE_HSE_MEETING_LIST.toPrefixString(namespaceService), ""),
            	    getDatalistMap(I18NUtil.getMessage("ps.genericdocumentlist.title"), "Documents", I18NUtil.getMessage("ps.genericdocumentlist.title"), LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.toPrefixString(namespaceService), "")
            );
            
        // Civil sites are built by createCivilSite instead, so no selectable datalists are
        // returned for this preset.
        case "civil-site":
            return null;
            
        default:
            LOGGER.warn("Could not find a site preset " + type + ".");
            break;
        }
        // Unknown presets reach this line only after the default branch has logged a warning.
        // Every listed preset returns inside its own case.
        return null;
    }


}
