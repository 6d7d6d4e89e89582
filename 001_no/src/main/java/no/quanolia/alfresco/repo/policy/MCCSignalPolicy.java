/*
 * Keeps the permissions of MCC signal nodes in step with the contracts linked to their
 * commissioning package. Four association behaviours run at transaction commit. Two fire when a
 * signal is linked to or unlinked from a package, and two fire when a package is linked to or
 * unlinked from a contract. Each handler runs as system, checks that both ends still exist and
 * then calls allowPermission or revokePermissions for every signal/contract pair involved.
 * allowPermission maps the contract's authority name to a site and grants that site's
 * SiteContractorComm role group SiteCollaborator on the signal. It also stores the contract site
 * and its title on the signal; revokePermissions removes the permissions set on the signal for
 * that same group.
 */
package no.quanolia.alfresco.repo.policy;

import java.util.List;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public class MCCSignalPolicy extends AbstractPolicy implements NodeServicePolicies.OnDeleteAssociationPolicy,
		NodeServicePolicies.OnCreateAssociationPolicy, InitializingBean {

	private static final Logger LOGGER = Logger.getLogger(MCCSignalPolicy.class);

	/**
	 * Required collaborator: afterPropertiesSet asserts it is non-null before any behaviour is
	 * bound, and both permission helpers depend on it to turn a contract group into a site and its
	 * role group.
	 */
	private SiteService siteService;

	/**
	 * Bound on the signal type for the commissioning-package association, so the source is always
	 * the signal and the target the package. It grants the signal to the contractor group of every
	 * contract the package points at.
	 */
	@Override
	public void onCreateAssociation(final AssociationRef nodeAssocRef) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("onCreateAssociation: " + nodeAssocRef);
		}
		// Runs as system so the node lookups and permission writes do not depend on the rights of
		// the user who made the association.
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
			public Object doWork() throws Exception {
				NodeRef signalNodeRef = nodeAssocRef.getSourceRef();
				NodeRef mccPackageNodeRef = nodeAssocRef.getTargetRef();

				// Because the behaviour fires at commit, either node may already have been deleted
				// in the same transaction, in which case nothing is granted.
				if (nodeService.exists(signalNodeRef) && nodeService.exists(mccPackageNodeRef)) {
					List<AssociationRef> contractAssocRefs = nodeService.getTargetAssocs(mccPackageNodeRef,
							LyseModel.ASSOC_MCC_PACKAGES_CONTRACT);

					if (!CollectionUtils.isEmpty(contractAssocRefs)) {
						for (AssociationRef contractAssocRef : contractAssocRefs) {
							allowPermission(signalNodeRef, contractAssocRef.getTargetRef());
						}
					} else {
						if (LOGGER.isTraceEnabled())
							LOGGER.trace("No contract associations found");
					}
				} else {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("Signal or MC Package node did not exist!");
					}
				}
				return null;
			}
		});
	}

	/**
	 * Reverse of onCreateAssociation: for each contract of the package the signal was unlinked
	 * from, the contractor group's permissions on the signal are removed. The refs are copied into
	 * final locals so the anonymous RunAsWork can read them.
	 */
	@Override
	public void onDeleteAssociation(AssociationRef nodeAssocRef) {
		final NodeRef mccSignalNodeRef = nodeAssocRef.getSourceRef();
		final NodeRef mccPackageNodeRef = nodeAssocRef.getTargetRef();

		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
			public Object doWork() throws Exception {
				if (nodeService.exists(mccSignalNodeRef) && nodeService.exists(mccPackageNodeRef)) {
					List<AssociationRef> packageContractAssocs = nodeService.getTargetAssocs(mccPackageNodeRef,
							LyseModel.ASSOC_MCC_PACKAGES_CONTRACT);
					for (AssociationRef packageContractAssoc : packageContractAssocs) {
						revokePermissions(mccSignalNodeRef, packageContractAssoc.getTargetRef());
					}
				}
				return null;
			}
		});
	}

	/**
	 * Binds the four behaviours after the injected services are checked. JavaBehaviour finds
	 * handlers by method name, so the names passed here must match the public method names exactly
	 * or the binding fails.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
		Assert.notNull(siteService, "You need to provide an instance of SiteService!");

		policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME,
				LyseDatalistModel.TYPE_MCC_SIGNAL, LyseModel.ASSOC_MCC_SIGNAL_COMMISSIONING_PACKAGE,
				new JavaBehaviour(this, "onCreateAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

		policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnDeleteAssociationPolicy.QNAME,
				LyseDatalistModel.TYPE_MCC_SIGNAL, LyseModel.ASSOC_MCC_SIGNAL_COMMISSIONING_PACKAGE,
				new JavaBehaviour(this, "onDeleteAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

		policyComponent.bindAssociationBehaviour(NodeServicePolicies.OnCreateAssociationPolicy.QNAME,
				LyseDatalistModel.TYPE_MCC_PACKAGES, LyseModel.ASSOC_MCC_PACKAGES_CONTRACT, new JavaBehaviour(this,
						"onCreateMccPackageContractAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

		policyComponent.bindAssociationBehaviour(NodeServicePolicies.BeforeDeleteAssociationPolicy.QNAME,
				LyseDatalistModel.TYPE_MCC_PACKAGES, LyseModel.ASSOC_MCC_PACKAGES_CONTRACT, new JavaBehaviour(this,
						"beforeDeleteMccPackageContractAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
	}

	/**
	 * Fires when a package gains a contract: every signal pointing at that package through the
	 * commissioning-package association is granted to the new contract's contractor group. For
	 * example, two signals linked to the package give two allowPermission calls with the same
	 * contract.
	 */
	public void onCreateMccPackageContractAssociation(final AssociationRef nodeAssocRef) {
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("Entered onCreateMccPackageContractAssociation");

		final NodeRef mccPackageNodeRef = nodeAssocRef.getSourceRef();
		final NodeRef contractNodeRef = nodeAssocRef.getTargetRef();

		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
			public Object doWork() throws Exception {
				if (nodeService.exists(mccPackageNodeRef) && nodeService.exists(contractNodeRef)) {

					// Source associations of the package are the signals that reference it; the
					// package is nodeAssocRef's source, the same node as mccPackageNodeRef.
					List<AssociationRef> signalPackageAssocs = nodeService.getSourceAssocs(nodeAssocRef.getSourceRef(),
							LyseModel.ASSOC_MCC_SIGNAL_COMMISSIONING_PACKAGE);
					if (LOGGER.isTraceEnabled())
						LOGGER.trace("Associations: " + signalPackageAssocs.size());

					for (AssociationRef signalPackageAssoc : signalPackageAssocs) {
						NodeRef mccSignalNodeRef = signalPackageAssoc.getSourceRef();
						// A signal may have been deleted in the same transaction; it is skipped
						// and only traced.
						if (nodeService.exists(mccSignalNodeRef)) {
							allowPermission(mccSignalNodeRef, contractNodeRef);
						} else if (LOGGER.isTraceEnabled())
							LOGGER.trace("MCC Signal did not exist: " + mccSignalNodeRef);

					}
				} else {
					if (LOGGER.isTraceEnabled())
						LOGGER.trace("beforeDeleteAssociation: node did not exist anymore: " + mccPackageNodeRef);
				}
				return null;
			}
		});
	}

	/**
	 * Counterpart of onCreateMccPackageContractAssociation: revokes the unlinked contract's
	 * contractor group from every signal that references the package.
	 */
	public void beforeDeleteMccPackageContractAssociation(final AssociationRef nodeAssocRef) {
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("Entered beforeDeleteAssociation");

		final NodeRef mccPackageNodeRef = nodeAssocRef.getSourceRef();
		final NodeRef contractNodeRef = nodeAssocRef.getTargetRef();

		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
			public Object doWork() throws Exception {
				if (nodeService.exists(mccPackageNodeRef) && nodeService.exists(contractNodeRef)) {

					List<AssociationRef> signalPackageAssocs = nodeService.getSourceAssocs(nodeAssocRef.getSourceRef(),
							LyseModel.ASSOC_MCC_SIGNAL_COMMISSIONING_PACKAGE);
					if (LOGGER.isTraceEnabled())
						LOGGER.trace("Associations: " + signalPackageAssocs.size());

					for (AssociationRef signalPackageAssoc : signalPackageAssocs) {
						NodeRef mccSignalNodeRef = signalPackageAssoc.getSourceRef();
						if (nodeService.exists(mccSignalNodeRef)) {
							revokePermissions(mccSignalNodeRef, contractNodeRef);
						} else if (LOGGER.isTraceEnabled())
							LOGGER.trace("MCC Signal did not exist: " + mccSignalNodeRef);

					}
				} else {
					if (LOGGER.isTraceEnabled())
						LOGGER.trace("beforeDeleteAssociation: node did not exist anymore: " + mccPackageNodeRef);
				}
				return null;
			}
		});
	}

	/**
	 * Finds the contractor group the same way allowPermission does. It then deletes every
	 * permission set directly on the signal for exactly that authority, whatever the permission
	 * name. The contract properties written by allowPermission are left unchanged.
	 */
	private void revokePermissions(NodeRef mccSignalNodeRef, NodeRef contractNodeRef) {
		String contractGroup = (String) nodeService.getProperty(contractNodeRef, ContentModel.PROP_AUTHORITY_NAME);
		Set<AccessPermission> setPermissions = permissionService.getAllSetPermissions(mccSignalNodeRef);

		SiteInfo signalSite = siteService.getSite(mccSignalNodeRef);
		// Site group names share this prefix; for a signal in site "abc" it is "GROUP_site_abc_".
		String signalSiteGroupPrefix = "GROUP_site_" + signalSite.getShortName() + "_";

		// Contractor comm group
		String contractSite = siteService.resolveSite(contractGroup);
		SiteInfo contractSiteInfo = siteService.getSite(contractSite);
		// If the group cannot be tied to a site, no contractor group can be derived, so the method
		// logs and changes nothing.
		if (contractSiteInfo == null) {
			LOGGER.error("Could not resolve site for group " + contractGroup);
			return;
		}
		// The group for the SiteContractorComm role in the contract's site; this is the only
		// authority whose entries get deleted below.
		String contractorComm = siteService.getSiteRoleGroup(contractSiteInfo.getShortName(), "SiteContractorComm");

		 if(LOGGER.isTraceEnabled()) LOGGER.trace(String.format("Contract: %s, site group prefix: %s, contractor group: %s", contractGroup, signalSiteGroupPrefix, contractorComm));

		for (AccessPermission setPermission : setPermissions) {
			if (LOGGER.isTraceEnabled())
				LOGGER.trace("Set permission: " + ReflectionToStringBuilder.toString(setPermission));
			if (setPermission.getAuthority().startsWith(signalSiteGroupPrefix) && LOGGER.isTraceEnabled()) {
				LOGGER.trace("Skipping: " + setPermission.getAuthority());
				continue;
			}
			// Exact match on the authority, so permissions held by any other group or user remain
			// on the signal.
			if (setPermission.getAuthority().equals(contractorComm)) {
				if (LOGGER.isTraceEnabled())
					LOGGER.trace("Removing permission: " + contractorComm);
				permissionService.deletePermission(mccSignalNodeRef, contractorComm, setPermission.getPermission());
			}
		}
	}

	/**
	 * Grants the contract site's SiteContractorComm group SiteCollaborator on the signal and
	 * records which contract site the signal belongs to. Nothing changes when the contract's group
	 * resolves to no site.
	 */
	private void allowPermission(NodeRef signalNodeRef, NodeRef contractNodeRef) {
		String contractGroup = (String) nodeService.getProperty(contractNodeRef, ContentModel.PROP_AUTHORITY_NAME);
		String requiredPermission = "SiteCollaborator";
		// Contractor comm group
		String contractSite = siteService.resolveSite(contractGroup);
		SiteInfo contractSiteInfo = siteService.getSite(contractSite);
		if (contractSiteInfo == null) {
			LOGGER.error("Could not resolve site for group " + contractGroup);
			return;
		}
		String contractorComm = siteService.getSiteRoleGroup(contractSiteInfo.getShortName(), "SiteContractorComm");
		 if(LOGGER.isTraceEnabled()) LOGGER.trace(String.format("Giving permissions to contractor group %s (contract %s, site: %s, siteinfo: %s)", contractorComm, contractGroup, contractSite, contractSiteInfo));

		
		// Each call overwrites these two properties, so a signal whose package has several
		// contracts ends with the values of the last contract processed.
		nodeService.setProperty(signalNodeRef, LyseModel.PROP_MCC_SIGNAL_CONTRACT, contractSite);
		nodeService.setProperty(signalNodeRef, LyseModel.PROP_MCC_SIGNAL_CONTRACT_DISPLAY_NAME, contractSiteInfo.getTitle());
		
		// The final true makes this an allow entry rather than a deny.
		permissionService.setPermission(signalNodeRef, contractorComm, requiredPermission, true);
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}
}
