/*
 * Declares the names used by a project content model, namely site preset ids, site group short
 * names, and QNames for types, aspects, properties, constraints and associations in one namespace.
 * Three nested enums map stored string values to constants. Each enum builds a lookup map in a
 * static block from values(), so forValue resolves a stored string back to its constant. As
 * interface members, every field is implicitly public, static and final, and the enums are
 * implicitly static, so callers read them without an instance.
 */
package no.quanolia.alfresco.repo.model;

import java.util.HashMap;
import java.util.Map;

import org.alfresco.service.namespace.QName;

/**
 * Interface definition for the project content model elements.
 */

public interface LyseProjectModel {

	// Content Model Namespace
	String NS_URI = "http://ns.quanolia.no/model/project/1.0";
	/**
	 * Short prefix paired with NS_URI, so a property such as projectName appears in prefixed form
	 * as "lysep:projectName".
	 */
	String NS_PREFIX = "lysep";

	// Site presets
	String PRESET_PROJECT = "lyse-project";
	/**
	 * Site preset ids, one constant per site kind, compared against the preset a site was created
	 * with.
	 */
	String PRESET_CONTRACTOR = "contractor-project";
	String PRESET_INTERFACE = "interface-site";
	String PRESET_HSE = "hse-site";
	String PRESET_MCC = "mcc-site";
	String PRESET_CIVIL = "civil-site";
	String PRESET_EPC_ENGINEERING = "epc-engineering-site";
	String PRESET_PS = "ps-site";

	// site groups
	String SITE_COMPANY_BASE = "SiteCompanyBase";
	/**
	 * Short names for the company-side site groups, which the contractor-side constants below
	 * mirror one for one.
	 */
	String SITE_COMPANY_REP = "SiteCompanyRep";
	String SITE_COMPANY_TECH = "SiteCompanyTech";
	String SITE_COMPANY_ONSITE = "SiteCompanyOnSite";
	String SITE_COMPANY_HSE = "SiteCompanyHSE";
	String SITE_COMPANY_COMM = "SiteCompanyComm";
	String SITE_COMPANY_CONSTRUCTION_MANAGEMENT = "SiteCompanyConstructionManagement";
	String SITE_COMPANY_OBS = "SiteCompanyObs";

	/**
	 * Contractor-side counterparts of the company groups above, with the same eight roles from
	 * base to observer.
	 */
	String SITE_CONTRACTOR_BASE = "SiteContractorBase";
	String SITE_CONTRACTOR_TECH = "SiteContractorTech";
	String SITE_CONTRACTOR_REP = "SiteContractorRep";
	String SITE_CONTRACTOR_ONSITE = "SiteContractorOnSite";
	String SITE_CONTRACTOR_HSE = "SiteContractorHSE";
	String SITE_CONTRACTOR_COMM = "SiteContractorComm";
	String SITE_CONTRACTOR_CONSTRUCTION_MANAGEMENT = "SiteContractorConstructionManagement";
	String SITE_CONTRACTOR_OBS = "SiteContractorObs";

	// Interface site groups
	String SITE_INTERFACE_GROUP_CONTAINER = "InterfaceGroups";
	/**
	 * Holds the group-name key for contractors inside the interface group container above.
	 */
	String SITE_INTERFACE_CONTRACTORS = "siteInterfaceContractors";
	@Deprecated
	String SITE_INTERFACE_OBSERVER_GROUP_CONTAINER = "InterfaceObserverGroups";
	String SITE_INTERFACE_CONTRACTOR_OBSERVER = "siteInterfaceContractorObs";

	/**
	 * Separate accommodation containers for the company side and the contractor side of an
	 * interface site.
	 */
	String SITE_INTERFACE_COMPANY_ACCOMMODATION_GROUP = "InterfaceCompanyAccommodationGroups";
	String SITE_INTERFACE_CONTRACTOR_ACCOMMODATION_GROUP = "InterfaceContractorAccommodationGroups";

	// HSE site groups
	String SITE_HSE_COMPANY_ENV = "SiteHSECompanyEnv";
	/**
	 * Group short names used on HSE sites.
	 */
	String SITE_HSE_COMPANY_SAFETY_COORDINATOR = "SiteHSECompanySafetyCoordinator";
	String SITE_HSE_PRINCIPAL_ENTERPRISE = "SiteHSEPrincipalEnterprise";
	String SITE_HSE_CONTRACTOR_SAFETY_GROUPS = "SiteHSEContractorSafety";
	String SITE_HSE_CONTRACTOR = "SiteHSEContractor";
	String SITE_HSE_CONTRACTOR_ENVIRONMENT_RESP = "SiteHSEContractorEnvResp";

	// PS site group
	String SITE_PS_PROJECT_TEAM = "SitePSProjectTeam";
	/**
	 * Group short names used on PS sites.
	 */
	String SITE_PS_PROJECT_MANAGER = "SitePSProjectManager";

	// MCC site groups
	String SITE_MCC_COMPANY_BASE = "SiteMCCCompanyBase";
	/**
	 * Group short names used on MCC sites, where the constants ending in CONTAINER name groups
	 * that hold further groups.
	 */
	String SITE_MCC_COMPANY_MC = "SiteMCCCompanyMC";
	String SITE_MCC_PROJECT_ADMIN = "SiteMCCProjectAdmin";
	String SITE_MCC_COMPANY_OBS = "SiteMCCCompanyObs";
	String SITE_MCC_COMPANY_TECH = "SiteMCCCompanyTech";
	String SITE_MCC_CONTRACTORS_CONTAINER = "SiteMCCContractors";
	String SITE_MCC_CONTRACTOR_MC_CONTAINER = "SiteMCCContractorMC";
	String SITE_MCC_CONTRACTOR_OBS_CONTAINER = "SiteMCCContractorObs";
	String SITE_MCC_CONTRACTOR_TECH_CONTAINER = "SiteMCCContractorTech";
	String SITE_MCC_SAFETY_MANAGERS_CONTAINER = "SiteMCCSafetyManagers";

	// EPC site groups
	String SITE_ENGINEERING = "SiteEngineering";
	/**
	 * Group short names used on EPC engineering sites.
	 */
	String SITE_PROJECT_CONTROLLER = "SiteProjectController";
	String SITE_PROJECT_ADMINISTRATOR = "SiteProjectAdministrator";
	String SITE_CIVIL_CONTRACTOR_ENVIRONMENT_RESP = "SiteCivilContractorEnvResp";
	String SITE_EPC_UNOSYS_ADMINISTRATOR_GROUP = "SiteUnosysAdministrator";

	/**
	 * Project status codes as stored in the projectStatus property, whose values are constrained
	 * by CONSTRAINT_PROJECT_STATUS. Most values equal the constant name, but NOT_ACTIVE stores
	 * "notactive", so stored strings must be resolved with forValue, not valueOf.
	 */
	enum ProjectStatus {
		BP0("BP0"),
		BP1("BP1"),
		BP2("BP2"),
		BP3("BP3"),
		BP4("BP4"),
		BP5("BP5"),
		BP6("BP6"),
		BP7("BP7"),
		BP8("BP8"),
		BP3P("BP3P"),
		BP4P("BP4P"),
		NOT_ACTIVE("notactive"),
		NOT_RELEVANT("notrelevant");

		private String value;
		/**
		 * Built once when the enum is initialised, after all constants exist. The keys are the
		 * stored values, not the constant names.
		 */
		private static final Map<String, ProjectStatus> values;

		static {
			values = new HashMap<String, ProjectStatus>();

			for (ProjectStatus e : ProjectStatus.values()) {
				values.put(e.getValue(), e);
			}
		}

		ProjectStatus(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Looks the string up in the static map. An unknown value or null returns null instead of
		 * throwing, for example forValue("NOT_ACTIVE") is null while forValue("notactive") is
		 * NOT_ACTIVE.
		 */
		public static ProjectStatus forValue(String value) {
			return values.get(value);
		}
	}

	/**
	 * Project type codes stored in the projectType property. Each stored value is the lower-case
	 * kind followed by "project", for example CABLE maps to "cableproject".
	 */
	enum ProjectType {
		STATION("stationproject"),
		WIRING("wiringproject"),
		CABLE("cableproject"),
		OPERATIONS("operationsproject"),
		IT("itproject");

		private String value;
		private static final Map<String, ProjectType> values;

		static {
			values = new HashMap<String, ProjectType>();

			for (ProjectType e : ProjectType.values()) {
				values.put(e.getValue(), e);
			}
		}

		ProjectType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Returns null for any string that is not one of the five stored values, including the
		 * constant names themselves.
		 */
		public static ProjectType forValue(String value) {
			return values.get(value);
		}
	}

	/**
	 * Hierarchy levels stored in the projectLevel property, from program down to subproject, where
	 * MAIN is stored as "mainproject".
	 */
	enum ProjectLevel {
		PROGRAM("program"),
		MAIN("mainproject"),
		PROJECT("project"),
		SUBPROJECT("subproject");

		private String value;
		private static final Map<String, ProjectLevel> values;

		static {
			values = new HashMap<String, ProjectLevel>();

			for (ProjectLevel e : ProjectLevel.values()) {
				values.put(e.getValue(), e);
			}
		}

		ProjectLevel(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Resolves a stored level string to its constant and returns null when nothing matches.
		 */
		public static ProjectLevel forValue(String value) {
			return values.get(value);
		}
	}

	/**
	 * Every QName below combines NS_URI with a local name, so it equals any QName built from the
	 * same namespace and local name.
	 */
	QName TYPE_PROJECT = QName.createQName(NS_URI, "project");
	QName PROP_PROJECT_PHASE = QName.createQName(NS_URI, "projectPhase");

	/**
	 * Types for a parent folder and its child process folders, where each child records its
	 * process id in the property below.
	 */
	QName TYPE_PROJECT_PROCESS_PARENT_FOLDER = QName.createQName(NS_URI, "projectProcessParentFolder");
	QName TYPE_PROJECT_PROCESS_FOLDER = QName.createQName(NS_URI, "projectProcessFolder");
	QName PROP_PROJECT_PROCESS_FOLDER_PROCESS_ID = QName.createQName(NS_URI, "projectProcessFolderProcessId");

	// Group type for review group
	QName TYPE_PROJECT_REVIEW_GROUP = QName.createQName(NS_URI, "projectReviewGroup");
	/**
	 * Review groups are a content type with a name property, and projects link to their
	 * authorities through ASSOC_PROJECT_REVIEW_GROUP.
	 */
	QName PROP_PROJECT_REVIEW_GROUP_NAME = QName.createQName(NS_URI, "projectReviewGroupName");

	// Notes
	QName TYPE_NOTES_FOLDER = QName.createQName(NS_URI, "notesFolder");

	// Project info aspect and properties
	QName ASPECT_PROJECT_INFORMATION = QName.createQName(NS_URI, "projectInformation");
	/**
	 * Basic project information aspect, which stores the manager both as a display name and as a
	 * username.
	 */
	QName PROP_PROJECT_NAME = QName.createQName(NS_URI, "projectName");
	QName PROP_PROJECT_NUMBER = QName.createQName(NS_URI, "projectNumber");
	QName PROP_PROJECT_DESCRIPTION = QName.createQName(NS_URI, "projectDescription");
	QName PROP_PROJECT_MANAGER_FULL_NAME = QName.createQName(NS_URI, "projectManagerFullName");
	QName PROP_PROJECT_MANAGER_USERNAME = QName.createQName(NS_URI, "projectManagerUsername");

	// Supplementary info aspect and properties
	QName ASPECT_SUPPLEMENTARY_PROJECT_INFORMATION = QName.createQName(NS_URI, "projectSupplementaryInformation");
	/**
	 * Supplementary aspect, where status, type and level each pair a property with the constraint
	 * that limits its values to those of the matching enum.
	 */
	QName PROP_PROJECT_PROGRAM = QName.createQName(NS_URI, "projectProgram");
	QName PROP_PROJECT_STATUS = QName.createQName(NS_URI, "projectStatus");
	QName CONSTRAINT_PROJECT_STATUS = QName.createQName(NS_URI, "projectStatusConstraint");
	QName PROP_PROJECT_START_DATE = QName.createQName(NS_URI, "projectStartDate");
	QName PROP_PROJECT_END_DATE = QName.createQName(NS_URI, "projectEndDate");
	QName PROP_PROJECT_CASE_NUMBER = QName.createQName(NS_URI, "projectCaseNumber");
	QName PROP_PROJECT_TYPE = QName.createQName(NS_URI, "projectType");
	QName CONSTRAINT_PROJECT_TYPE = QName.createQName(NS_URI, "projectTypeConstraint");
	QName PROP_PROJECT_ID = QName.createQName(NS_URI, "projectId");
	QName PROP_PROJECT_LEVEL = QName.createQName(NS_URI, "projectLevel");
	QName CONSTRAINT_PROJECT_LEVEL = QName.createQName(NS_URI, "projectLevelConstraint");

	// Associations
	QName ASSOC_PROJECT_MANAGER = QName.createQName(NS_URI, "projectManager");
	/**
	 * Associations from a project to its manager and to the authorities of its review group.
	 */
	QName ASSOC_PROJECT_REVIEW_GROUP = QName.createQName(NS_URI, "projectReviewGroupAuthorities");

	/**
	 * Links from a project to its related sub, interface, civil and MCC projects.
	 */
	QName ASSOC_SUB_PROJECT = QName.createQName(NS_URI, "subProject");
	QName ASSOC_INTERFACE_PROJECT = QName.createQName(NS_URI, "interfaceProject");
	QName ASSOC_CIVIL_PROJECT = QName.createQName(NS_URI, "civilProject");
	QName ASSOC_MCC_PROJECT = QName.createQName(NS_URI, "mccProject");

}
