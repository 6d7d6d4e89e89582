/*
 * Sets permissions on newly created content and folder nodes according to the site they belong to
 * and who created them. afterPropertiesSet binds onCreateNode to node creation. At transaction
 * commit onCreateNode runs as the system user, skips nodes that are gone or of excluded types, and
 * handles a few special types itself. It then dispatches by site preset to the set...Permissions
 * helpers. Those helpers ask ProjectService for the site's company, contractor, observer and other
 * groups and, depending on whether the creator is a company or contractor user, mostly break
 * inheritance and grant each group a site role.
 */
package no.quanolia.alfresco.repo.policy;

import java.util.ArrayList;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.model.ForumModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.OwnableService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Fields are injected through the setters below; nodeService, permissionService and
 * policyComponent are inherited rather than declared here.
 */
public class ProjectPermissionPolicy extends AbstractPolicy implements
		InitializingBean, NodeServicePolicies.OnCreateNodePolicy {

	private SiteService siteService;
	private AuthorityService authorityService;
	private ProjectService projectService;
	private OwnableService ownableService;

	private static final Logger logger = Logger
			.getLogger(ProjectPermissionPolicy.class);

	/**
	 * Flag indicating if policies has been initialized
	 */
	private static boolean isInitialized = false;

	/**
	 * Spring bean that is asserting that all the required resources of the bean
	 * is declared in the bean definition in spring.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		if (logger.isTraceEnabled())
			logger.trace("Entered afterPropertiesSet");
		// Bind behaviours
		if (!isInitialized) {
			// Both bindings use TRANSACTION_COMMIT, so onCreateNode runs when the creating
			// transaction commits rather than inside the create call, and class behaviours also
			// fire for subtypes of cm:content and cm:folder.
			policyComponent.bindClassBehaviour(NodeServicePolicies.OnCreateNodePolicy.QNAME,
					ContentModel.TYPE_CONTENT, new JavaBehaviour(this,
							"onCreateNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

			policyComponent.bindClassBehaviour(NodeServicePolicies.OnCreateNodePolicy.QNAME,
					ContentModel.TYPE_FOLDER, new JavaBehaviour(this,
							"onCreateNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
			// The flag is static, so a second instance of this bean skips binding and only runs
			// the assertions below; onCreateNode is then invoked on the first instance only.
			isInitialized = true;

		}
		Assert.notNull(siteService,
				"You must provide an instance of SiteService.");
		Assert.notNull(authorityService,
				"You must provide an instance of AuthorityService.");
		Assert.notNull(projectService,
				"You must provide an instance of ProjectService.");
	}

	public void onCreateNode(final ChildAssociationRef childAssocRef) {
		// runAsSystem lets the permission changes succeed whatever the creator's own rights, while
		// AuthenticationUtil.getFullyAuthenticatedUser in the helpers still returns the creating
		// user, so their company/contractor decision reflects who created the node.
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				NodeRef nodeRef = childAssocRef.getChildRef();
				// Because the behaviour fires at commit, the node may already have been deleted in
				// the same transaction, and such nodes are ignored.
				if (!nodeService.exists(nodeRef)) {
					return null;
				}
				// Discussion nodes (forum, topic, post) keep whatever permissions they inherit.
				if (nodeService.getType(nodeRef).equals(ForumModel.TYPE_POST)
						|| nodeService.getType(nodeRef).equals(
								ForumModel.TYPE_FORUM)
						|| nodeService.getType(nodeRef).equals(
								ForumModel.TYPE_TOPIC)) {
					return null;
				}
				// site is null for nodes outside any site; the preset dispatch at the end then
				// does nothing.
				SiteInfo site = siteService.getSite(nodeRef);
				
				// NEC-related items are skipped only inside HSE sites; in other presets they
				// continue to the checks and dispatch below.
				if (projectService.hasNecRelatedParent(nodeRef) && site != null && "hse-site".equals(site.getSitePreset())) {
					return null;
				}
				
				// Nodes under a QC-related parent are skipped in every site, regardless of preset.
				if (projectService.hasQcRelatedParent(nodeRef)) {
					return null;
				}

				// Child-attachable items always stop in this branch; only contractor-project sites
				// get permissions set, other sites leave the node inheriting.
				if (projectService.hasChildAttachableRelatedParent(nodeRef)) {
					if (site != null && "contractor-project".equals(site.getSitePreset())) {
						String siteShortName = site.getShortName();

						//Disable object inheritance from its parent
						permissionService.setInheritParentPermissions(nodeRef,
								false);
						//Set security for company users
						String coolPermission = null;
						// The node owner, not the current user, decides which base group becomes
						// Collaborator; an owner matching both checks gets both groups, and
						// coolPermission ends up holding the contractor one.
						if (projectService.isCompanyUser(
								ownableService.getOwner(nodeRef),
								siteShortName)
								) {

							coolPermission = siteService.getSiteRoleGroup(siteShortName, "SiteCompanyBase");
							permissionService.setPermission(nodeRef,coolPermission, SiteModel.SITE_COLLABORATOR, true);
						}
						//Set security for project contractors
						if (projectService.isContractorUser(
								ownableService.getOwner(nodeRef),
								siteShortName)
								) {
							
							coolPermission = siteService.getSiteRoleGroup(siteShortName, "SiteContractorBase");
							permissionService.setPermission(nodeRef, coolPermission, SiteModel.SITE_COLLABORATOR, true);
						}
						
						// Every other project group gets Contributor: all company and contractor
						// groups, both observer groups and the three administrative role groups.
						List<String> allGroups = new ArrayList<String>();
						allGroups.addAll(projectService.getContractorGroups(siteShortName));
						allGroups.addAll(projectService.getCompanyGroups(siteShortName));
						allGroups.add(projectService.getContractorObsGroup(siteShortName));
						allGroups.add(projectService.getCompanyObsGroup(siteShortName));
						allGroups.add(siteService.getSiteRoleGroup(siteShortName, "SiteProjectAdministrator"));
						allGroups.add(siteService.getSiteRoleGroup(siteShortName, "SiteProjectController"));
						allGroups.add(siteService.getSiteRoleGroup(siteShortName, "SiteUnosysAdministrator"));
						
						// List.remove drops only the first occurrence of the group just made
						// Collaborator, so it is not also granted Contributor; if the owner
						// matched both checks, only the contractor base group is removed and the
						// company base group receives Contributor as well.
						allGroups.remove(coolPermission);
						
						for (String group : allGroups) {
							permissionService.setPermission(nodeRef,group, SiteModel.SITE_CONTRIBUTOR, true);
						}
						
					}
					return null;
				}

				// User feedback items inherit their parent's permissions unchanged.
				if (nodeService.getType(nodeRef).equals(
						LyseDatalistModel.TYPE_USER_FEEDBACK)) {
					return null;
				}

				// MCC various documents lists are cut off from the parent and made readable
				// through GROUP_EVERYONE as SiteConsumer, replacing the inherited site
				// permissions.
				if (nodeService.getType(nodeRef).equals(
						LyseDatalistModel.TYPE_MCC_VARIOUS_DOCUMENTS_LIST)) {
					permissionService.setInheritParentPermissions(nodeRef,
							false);
					permissionService.setPermission(nodeRef,
							"GROUP_EVERYONE",
							SiteModel.SITE_CONSUMER, true);
					return null;
				}
				
				// Unlike the branches above, this one does not return, so after the company and
				// contractor base groups are made Collaborator the node still goes through the
				// preset dispatch below, which may add more grants.
				if (LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL.equals(nodeService.getType(nodeRef)))
				{
					permissionService.setInheritParentPermissions(nodeRef,
							false);
					List<String> list = projectService.getSiteGroups(site.getShortName(), "SiteCompanyBase");
					list.addAll(projectService.getSiteGroups(site.getShortName(), "SiteContractorBase"));
					
					for (String authority : list) {
						permissionService.setPermission(nodeRef,
								authority,
								SiteModel.SITE_COLLABORATOR, true);
					}
				}
				
				// Presets not matched here leave the node inheriting from its parent.
				if (site != null) {

					String preset = site.getSitePreset();

					if ("contractor-project".equals(preset)
							|| "epc-engineering-site".equals(preset) || "civil-site".equals(preset)) {
						// Generic document lists in these presets keep inherited permissions;
						// every other node gets the EPC rules.
						if (LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.equals(nodeService.getType(nodeRef))) {
							return null;
						}
						setEpcPermissions(nodeRef, site);
					} else if ("hse-site".equals(preset)) {
						setHsePermissions(nodeRef, site);
					} else if ("mcc-site".equals(preset)) {
						setMCCPermissions(nodeRef, site);
					} else if ("epc-engineering-site".equals(preset)) {

					} else if ("interface-site".equals(preset)) {
						setInterfacePermissions(nodeRef, site);
					} else if("ps-site".equals(preset)){
						setPSPermissions(nodeRef, site);
					}

				}
				return null;
			}
		});
	}

	/**
	 * Content whose display path contains "Logistic Schedule" is cut off and given the four
	 * standard site role groups plus every interface group; LOS and MEL lists keep inheritance and
	 * gain the interface groups as Collaborator.
	 */
	public void setInterfacePermissions(NodeRef nodeRef, SiteInfo site) {
		List<String> interfaceGroups = projectService.getInterfaceGroups(site
				.getShortName());
		// The match is a plain substring test on the rendered path, so a folder named, say, "Old
		// Logistic Schedules" also qualifies.
		if (nodeService.getType(nodeRef).equals(ContentModel.TYPE_CONTENT)
				&& nodeService.getPath(nodeRef)
						.toDisplayPath(nodeService, permissionService)
						.contains("Logistic Schedule")) {
			// The site manager group is granted Collaborator here, not Manager.
			permissionService.setInheritParentPermissions(nodeRef, false);
			permissionService.setPermission(nodeRef, siteService
					.getSiteRoleGroup(site.getShortName(),
							SiteModel.SITE_MANAGER), SiteModel.SITE_COLLABORATOR, true);
			permissionService.setPermission(nodeRef, siteService
					.getSiteRoleGroup(site.getShortName(),
							SiteModel.SITE_COLLABORATOR),
					SiteModel.SITE_COLLABORATOR, true);
			permissionService.setPermission(nodeRef, siteService
					.getSiteRoleGroup(site.getShortName(),
							SiteModel.SITE_CONSUMER), SiteModel.SITE_CONSUMER, true);
			permissionService.setPermission(nodeRef, siteService
					.getSiteRoleGroup(site.getShortName(),
							SiteModel.SITE_CONTRIBUTOR),
					SiteModel.SITE_CONTRIBUTOR, true);
			for (String interfaceGroup : interfaceGroups) {
				permissionService.setPermission(nodeRef, interfaceGroup,
						SiteModel.SITE_COLLABORATOR, true);
			}

		}
		// Inheritance is left on for these lists, so the grants add to what the parent already
		// allows.
		if (nodeService.getType(nodeRef).equals(LyseDatalistModel.TYPE_LOS_LIST)
				|| nodeService.getType(nodeRef).equals(LyseDatalistModel.TYPE_MEL_LIST)) {
			for (String interfaceGroup : interfaceGroups) {
				permissionService.setPermission(nodeRef, interfaceGroup,
						SiteModel.SITE_COLLABORATOR, true);
			}
			// MEL lists additionally open to both accommodation role groups of the site.
			if(nodeService.getType(nodeRef).equals(LyseDatalistModel.TYPE_MEL_LIST)){
				permissionService.setPermission(nodeRef, siteService
						.getSiteRoleGroup(site.getShortName(),
								"InterfaceCompanyAccommodationGroups"),
								SiteModel.SITE_COLLABORATOR, true);
				permissionService.setPermission(nodeRef, siteService
						.getSiteRoleGroup(site.getShortName(),
								"InterfaceContractorAccommodationGroups"),
								SiteModel.SITE_COLLABORATOR, true);
			}
		}
	}
	
	/**
	 * PS sites get no explicit grants, so nodes there keep inheriting.
	 */
	public void setPSPermissions(NodeRef nodeRef, SiteInfo site) {
		
	}

	public void setMCCPermissions(NodeRef nodeRef, SiteInfo site) {
		// Run-as-system in onCreateNode does not change this value, so userType is the creator's
		// type.
		String user = AuthenticationUtil.getFullyAuthenticatedUser();
		String userType = projectService.getUserType(user);
		QName type = nodeService.getType(nodeRef);
		List<String> companyGroups = projectService.getCompanyGroups(site.getShortName());
		// Each role list combines groups nested in the named container group with site groups of
		// the same name; addAll below mutates these lists, so getGroupsInsideContainerGroup has to
		// return modifiable lists.
		List<String> contractors = projectService.getGroupsInsideContainerGroup(site.getShortName(), "SiteMCCContractors");
		List<String> contractorMC = projectService.getGroupsInsideContainerGroup(site.getShortName(), "SiteMCCContractorMC");
		List<String> contractorObsGroup = projectService.getGroupsInsideContainerGroup(site.getShortName(), "SiteMCCContractorObs");
		List<String> contractorTechGroup = projectService.getGroupsInsideContainerGroup(site.getShortName(), "SiteMCCContractorTech");

		contractors.addAll(projectService.getSiteGroups(site.getShortName(), "SiteMCCContractors"));
		contractorMC.addAll(projectService.getSiteGroups(site.getShortName(), "SiteMCCContractorMC"));
		contractorObsGroup.addAll(projectService.getSiteGroups(site.getShortName(), "SiteMCCContractorObs"));
		contractorTechGroup.addAll(projectService.getSiteGroups(site.getShortName(), "SiteMCCContractorTech"));

		// Only non-content nodes outside an NEC-related parent get explicit role grants; content
		// and NEC items go to the else branch and have inheritance switched back on.
		if (!projectService.hasNecRelatedParent(nodeRef) && !ContentModel.TYPE_CONTENT.equals(nodeService.getType(nodeRef))) {
			if ("company".equals(userType)) {
				permissionService.setInheritParentPermissions(nodeRef, false);
				for (String companyGroup : companyGroups) {
					// Company groups whose names end in CompanyMC become Collaborator, the rest
					// Contributor.
					if (companyGroup.endsWith("CompanyMC")) {
						permissionService.setPermission(nodeRef, companyGroup,
								SiteModel.SITE_COLLABORATOR, true);
					} else {
						permissionService.setPermission(nodeRef, companyGroup,
								SiteModel.SITE_CONTRIBUTOR, true);
					}
				}
				for (String contractorGroup : contractors) {
					permissionService.setPermission(nodeRef, contractorGroup,
						SiteModel.SITE_CONTRIBUTOR, true);
				}
				for (String contractor : contractorMC) {
					permissionService.setPermission(nodeRef, contractor,
							SiteModel.SITE_CONTRIBUTOR, true);
				}
			} else if ("contractor".equals(userType)) {
				// Contractor creators also give the technical contractor groups Contributor, which
				// the company branch does not.
				permissionService.setInheritParentPermissions(nodeRef,
						false);
				for (String contractorGroup : contractors) {
					permissionService.setPermission(nodeRef, contractorGroup,
							SiteModel.SITE_CONTRIBUTOR, true);
				}
				for (String companyGroup : companyGroups) {
					permissionService.setPermission(nodeRef, companyGroup,
						SiteModel.SITE_CONTRIBUTOR, true);
				}
				for (String contractor : contractorMC) {
					permissionService.setPermission(nodeRef, contractor,
							SiteModel.SITE_CONTRIBUTOR, true);
				}
				for (String contractorTech : contractorTechGroup) {
					permissionService.setPermission(nodeRef, contractorTech,
							SiteModel.SITE_CONTRIBUTOR, true);
				}
			}
		} else {
			permissionService.setInheritParentPermissions(nodeRef, true);
		}
		// Observer groups get SiteConsumer in every case, including when inheritance stays on and
		// when the user type is neither company nor contractor.
		for (String observer : contractorObsGroup) {
			permissionService.setPermission(nodeRef, observer, SiteModel.SITE_CONSUMER, true);
		}
		// Only the first SiteMCCSafetyManagers group is granted Collaborator; an empty list grants
		// nothing.
		if (type.equals(LyseDatalistModel.TYPE_MCC_SAFE_WORK_PERMIT))
		{
			List<String> siteGroups = projectService.getSiteGroups(site.getShortName(), "SiteMCCSafetyManagers");
			if (!CollectionUtils.isEmpty(siteGroups))
				permissionService.setPermission(nodeRef, siteGroups.get(0), SiteModel.SITE_COLLABORATOR, true);
		}
	}



	public void setHsePermissions(NodeRef nodeRef, SiteInfo site) {
		String user = AuthenticationUtil.getFullyAuthenticatedUser();
		String userType = projectService.getUserType(user);
		List<String> contractorGroups = projectService
				.getContractorGroups(site.getShortName());
		List<String> companyGroups = projectService.getCompanyGroups(site
				.getShortName());
		String contractorObsGroup = projectService
				.getContractorObsGroup(site.getShortName());
		String companyObsGroup = projectService.getCompanyObsGroup(site
				.getShortName());
		// From onCreateNode, NEC-related parents in HSE sites and QC-related parents never reach
		// here, so on that path only the node's own type selects the NEC or QC branch, both of
		// which delegate grants to ProjectService.
		if (nodeService.getType(nodeRef).equals(
				LyseDatalistModel.TYPE_NEC_LIST) || projectService.hasNecRelatedParent(nodeRef)) {
			projectService.setNecPermissions(nodeRef, contractorGroups,
					companyGroups, contractorObsGroup, companyObsGroup);
		}
		else if (nodeService.getType(nodeRef).equals(LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL)
				|| projectService.hasQcRelatedParent(nodeRef)) {
			projectService.setQcPermissions(nodeRef, contractorGroups,
					companyGroups, contractorObsGroup, companyObsGroup);
		} else {
			// Company creators give company groups Collaborator and contractor groups Contributor;
			// contractor creators give both sides Contributor only; other user types keep
			// inheritance and get only the observer and administrator grants.
			if ("company".equals(userType)) {
				permissionService.setInheritParentPermissions(nodeRef, false);
				for (String companyGroup : companyGroups) {
					permissionService.setPermission(nodeRef, companyGroup,
							SiteModel.SITE_COLLABORATOR, true);
				}
				for (String contractorGroup : contractorGroups) {
					permissionService.setPermission(nodeRef, contractorGroup,
							SiteModel.SITE_CONTRIBUTOR, true);
				}
			} else if ("contractor".equals(userType)) {
				permissionService.setInheritParentPermissions(nodeRef,
						false);
				for (String contractorGroup : contractorGroups) {
					permissionService.setPermission(nodeRef, contractorGroup,
							SiteModel.SITE_CONTRIBUTOR, true);
				}
				for (String companyGroup : companyGroups) {
					permissionService.setPermission(nodeRef, companyGroup,
							SiteModel.SITE_CONTRIBUTOR, true);
				}
			}
			// Observer groups may be null when the site has none; when present they get read-only
			// SiteConsumer.
			if (companyObsGroup != null) {
				permissionService.setPermission(nodeRef, companyObsGroup,
						SiteModel.SITE_CONSUMER, true);
			}
			if (contractorObsGroup != null) {
				permissionService.setPermission(nodeRef, contractorObsGroup,
						SiteModel.SITE_CONSUMER, true);
			}
			// The project administrator group gets SiteManager on every node in this branch,
			// whatever the creator's type.
			permissionService.setPermission(nodeRef, siteService
					.getSiteRoleGroup(site.getShortName(), "SiteProjectAdministrator"), SiteModel.SITE_MANAGER, true);
		}
	}

	/**
	 * The creator's side gets Collaborator for all its groups; the other side gets Collaborator
	 * only on the listed types or parents and Contributor otherwise. For example, a company user
	 * creating a CDL list gives contractor groups Collaborator, but creating a TYPE_PUNCH_LIST
	 * gives them Contributor.
	 */
	public void setEpcPermissions(NodeRef nodeRef, SiteInfo site) {
		String user = AuthenticationUtil.getFullyAuthenticatedUser();
		String userType = projectService.getUserType(user);
		List<String> contractorGroups = projectService.getContractorGroups(site.getShortName());
		List<String> companyGroups = projectService.getCompanyGroups(site.getShortName());
		String engineeringGroup = projectService.getEngineeringGroup(site
				.getShortName());
		String contractorObsGroup = projectService
				.getContractorObsGroup(site.getShortName());
		String companyObsGroup = projectService.getCompanyObsGroup(site
				.getShortName());
		if ("company".equals(userType)) {
			permissionService.setInheritParentPermissions(nodeRef, false);
			for (String companyGroup : companyGroups) {
				permissionService.setPermission(nodeRef, companyGroup,
						SiteModel.SITE_COLLABORATOR, true);
			}
			for (String contractorGroup : contractorGroups) {
				// The type test does not depend on the loop variable, so all contractor groups
				// always get the same role.
				if (nodeService.getType(nodeRef).equals(LyseDatalistModel.TYPE_CDL_LIST) ||
						nodeService.getType(nodeRef).equals(LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT) ||
						projectService.hasCdlRelatedParent(nodeRef) ||
						projectService.hasCompanyDocumentRelatedParent(nodeRef) ||
						nodeService.getType(nodeRef).equals(LyseDatalistModel.TYPE_ISSUE_PUNCH_LIST)) {
					permissionService.setPermission(nodeRef, contractorGroup,
							SiteModel.SITE_COLLABORATOR, true);
				} else {
					permissionService.setPermission(nodeRef, contractorGroup,
							SiteModel.SITE_CONTRIBUTOR, true);
				}
				
			}
		} else if ("contractor".equals(userType)) {
			permissionService.setInheritParentPermissions(nodeRef, false);
			for (String contractorGroup : contractorGroups) {
				permissionService.setPermission(nodeRef, contractorGroup,
						SiteModel.SITE_COLLABORATOR, true);
			}
			for (String companyGroup : companyGroups) {
				// Contract lists, the three punch list types and contract-related parents let
				// company groups edit as Collaborator when a contractor created the node.
				if (nodeService.getType(nodeRef).equals(LyseDatalistModel.TYPE_CONTRACT_LIST) ||
					nodeService.getType(nodeRef).equals(LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST) ||
					nodeService.getType(nodeRef).equals(LyseDatalistModel.TYPE_ISSUE_PUNCH_LIST) ||
					nodeService.getType(nodeRef).equals(LyseDatalistModel.TYPE_PUNCH_LIST) ||
					nodeService.getType(nodeRef).equals(LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST) ||
					projectService.hasContractRelatedParent(nodeRef)) {
					permissionService.setPermission(nodeRef, companyGroup,
							SiteModel.SITE_COLLABORATOR, true);
				} else {
					permissionService.setPermission(nodeRef, companyGroup,
							SiteModel.SITE_CONTRIBUTOR, true);
				}
			}
		}
		// These grants apply for every user type; if the creator is neither company nor
		// contractor, inheritance stays on and only the observer and engineering groups are added.
		if (companyObsGroup != null) {
			permissionService.setPermission(nodeRef, companyObsGroup,
					SiteModel.SITE_CONSUMER, true);
		}
		if (contractorObsGroup != null) {
			permissionService.setPermission(nodeRef, contractorObsGroup,
					SiteModel.SITE_CONSUMER, true);
		}
		if (engineeringGroup != null) {
			permissionService.setPermission(nodeRef, engineeringGroup,
					SiteModel.SITE_COLLABORATOR, true);
		}
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setAuthorityService(AuthorityService authorityService) {
		this.authorityService = authorityService;
	}

	public void setOwnableService(OwnableService ownableService) {
		this.ownableService = ownableService;
	}

}
