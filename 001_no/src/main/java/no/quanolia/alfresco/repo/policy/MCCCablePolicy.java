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

/**
 * Grants the contractor committee group of a contract site access to MC Cables nodes that are associated with an
 * MC Package having a contract association, and revokes it again when the associations are removed.
 */
public class MCCCablePolicy extends AbstractPolicy implements NodeServicePolicies.OnDeleteAssociationPolicy,
        NodeServicePolicies.OnCreateAssociationPolicy, InitializingBean {
    private static final Logger LOGGER = Logger.getLogger(MCCCablePolicy.class);
    private SiteService siteService;

    public void onCreateAssociation(final AssociationRef nodeAssocRef) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("onCreateAssociation: " + nodeAssocRef);
        }
        // This runs as system, so the user who changed the association needs no permission to
        // change permissions on the cables.
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
            public Object doWork() throws Exception {
                NodeRef cablesNodeRef = nodeAssocRef.getSourceRef();
                NodeRef mccPackageNodeRef = nodeAssocRef.getTargetRef();

                // the source and target may have been removed by now
                if (nodeService.exists(cablesNodeRef) && nodeService.exists(mccPackageNodeRef)) {
                    // check whether we have an association between the mcc package and a contract group...
                    List<AssociationRef> contractAssocRefs =
                        nodeService.getTargetAssocs(mccPackageNodeRef, LyseModel.ASSOC_MCC_PACKAGES_CONTRACT);
                    // A package with no contract association grants nothing here. Access is
                    // granted later, when a contract is linked to the package.
                    if (!CollectionUtils.isEmpty(contractAssocRefs)) {
                        for (AssociationRef contractAssocRef : contractAssocRefs) {
                            allowPermission(cablesNodeRef, contractAssocRef.getTargetRef());
                        }
                    }
                    else if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("No contract associations found");
                    }
                }
                else {
                    if(LOGGER.isTraceEnabled())
                        LOGGER.trace("Cables or MC Package node did not exist!");
                }
                return null;
            }
        });
    }

    /**
     * Runs when a cables node is unlinked from a commissioning package, and revokes the contractor
     * access that package granted.
     */
    public void onDeleteAssociation(final AssociationRef nodeAssocRef) {
        final NodeRef mccCablesNodeRef = nodeAssocRef.getSourceRef();
        final NodeRef mccPackageNodeRef = nodeAssocRef.getTargetRef();
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
            public Object doWork() throws Exception {
                if (nodeService.exists(mccCablesNodeRef) && nodeService.exists(mccPackageNodeRef)) {
                    // revoke the contractor permissions of every contract linked to the package
                    List<AssociationRef> packageContractAssocs =
                        nodeService.getTargetAssocs(mccPackageNodeRef, LyseModel.ASSOC_MCC_PACKAGES_CONTRACT);
                    // Revocation covers every contract still linked to the package, including
                    // contracts also reachable through another package the cables belong to.
                    for (AssociationRef packageContractAssoc : packageContractAssocs) {
                        revokePermissions(mccCablesNodeRef, packageContractAssoc.getTargetRef());
                    }
                }
                return null;
            }
        });
    }

    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();

        // The site service must be injected before the behaviours are bound, because every
        // permission change resolves sites through it.
        Assert.notNull(siteService, "You need to provide an instance of SiteService!");

        // The cable handlers are bound on commit, so they see the final state of the transaction;
        // this is why each one checks that both nodes still exist.
        policyComponent.bindAssociationBehaviour(
                NodeServicePolicies.OnCreateAssociationPolicy.QNAME, LyseDatalistModel.TYPE_MCC_CABLES, LyseModel.ASSOC_MCC_CABLES_COMMISSIONING_PACKAGE,
                new JavaBehaviour(this, "onCreateAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

        policyComponent.bindAssociationBehaviour(
                NodeServicePolicies.OnDeleteAssociationPolicy.QNAME, LyseDatalistModel.TYPE_MCC_CABLES, LyseModel.ASSOC_MCC_CABLES_COMMISSIONING_PACKAGE,
                new JavaBehaviour(this, "onDeleteAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));


        // Policies reacting to contract associations being added to or removed from a commissioning package:

        policyComponent.bindAssociationBehaviour(
                NodeServicePolicies.OnCreateAssociationPolicy.QNAME, LyseDatalistModel.TYPE_MCC_PACKAGES, LyseModel.ASSOC_MCC_PACKAGES_CONTRACT,
                new JavaBehaviour(this, "onCreateMccPackageContractAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

        // This binds before delete, so the contract association still exists while the cables are
        // visited. The contractor group to revoke can then still be derived from it.
        policyComponent.bindAssociationBehaviour(
                NodeServicePolicies.BeforeDeleteAssociationPolicy.QNAME, LyseDatalistModel.TYPE_MCC_PACKAGES, LyseModel.ASSOC_MCC_PACKAGES_CONTRACT,
                new JavaBehaviour(this, "beforeDeleteMccPackageContractAssociation", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
    }

    /**
     * Runs when a package gets a contract. Every cables node linked to the package gains access
     * for that contract's contractor group.
     */
    public void onCreateMccPackageContractAssociation(final AssociationRef nodeAssocRef) {
        if (LOGGER.isTraceEnabled())
            LOGGER.trace("Entered onCreateMccPackageContractAssociation");

        // when a package gets a new association to a contract, loop through all the mcc cables
        // linked to this package and give the contractor committee group of the contract site access to them

        final NodeRef mccPackageNodeRef = nodeAssocRef.getSourceRef();
        final NodeRef contractNodeRef = nodeAssocRef.getTargetRef();
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
            public Object doWork() throws Exception {
                if (nodeService.exists(mccPackageNodeRef) && nodeService.exists(contractNodeRef)) {

                    // Cables reach the package through the cables-to-package association, so the
                    // cables are the sources of that association with the package as target.
                    List<AssociationRef> cablesPackageAssocs = nodeService.getSourceAssocs(nodeAssocRef.getSourceRef(), LyseModel.ASSOC_MCC_CABLES_COMMISSIONING_PACKAGE);
                    if (LOGGER.isTraceEnabled()) LOGGER.trace("Associations: " + cablesPackageAssocs.size());

                    // get the assoc refs between the two "managed" nodes, MCC Package AND MCC Cables
                    for (AssociationRef cablesPackageAssoc : cablesPackageAssocs) {
                        final NodeRef mccCablesNodeRef = cablesPackageAssoc.getSourceRef();
                        // Cables that were deleted during the transaction are skipped instead of
                        // failing the whole commit.
                        if (nodeService.exists(mccCablesNodeRef)) {
                            allowPermission(mccCablesNodeRef, contractNodeRef);

                        }
                        else {
                            if (LOGGER.isTraceEnabled()) {
                                LOGGER.trace("MCC Cables did not exist: " + mccCablesNodeRef);
                            }
                        }
                    }
                }
                else {
                    if (LOGGER.isTraceEnabled()) LOGGER.trace("beforeDeleteAssociation: node did not exist anymore: " + mccPackageNodeRef);
                }
                return null;
            }
        });
    }

    /**
     * Runs before a package loses a contract, and removes that contractor group's access from
     * every cables node linked to the package.
     */
    public void beforeDeleteMccPackageContractAssociation(final AssociationRef nodeAssocRef) {
        if (LOGGER.isTraceEnabled()) LOGGER.trace("Entered beforeDeleteAssociation");

        // before a package loses its association to a contract, loop through all the mcc cables
        // linked to this package and revoke the permissions of the contract site's contractor committee group

        final NodeRef mccPackageNodeRef = nodeAssocRef.getSourceRef();
        final NodeRef contractNodeRef = nodeAssocRef.getTargetRef();
        AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {
            public Object doWork() throws Exception {
                if (nodeService.exists(mccPackageNodeRef) && nodeService.exists(contractNodeRef)) {

                    List<AssociationRef> cablesPackageAssocs = nodeService.getSourceAssocs(nodeAssocRef.getSourceRef(), LyseModel.ASSOC_MCC_CABLES_COMMISSIONING_PACKAGE);
                    if (LOGGER.isTraceEnabled()) LOGGER.trace("Associations: " + cablesPackageAssocs.size());

                    // get the assoc refs between the two "managed" nodes, MCC Package AND MCC Cables
                    for (AssociationRef cablesPackageAssoc : cablesPackageAssocs) {
                        NodeRef mccCablesNodeRef = cablesPackageAssoc.getSourceRef();
                        if (nodeService.exists(mccCablesNodeRef)) {
                                revokePermissions(mccCablesNodeRef, contractNodeRef);
                        }
                        else {
                            if (LOGGER.isTraceEnabled()) {
                                LOGGER.trace("MCC Cables did not exist: " + mccCablesNodeRef);
                            }
                        }
                    }
                }
                else {
                    if (LOGGER.isTraceEnabled()) LOGGER.trace("beforeDeleteAssociation: node did not exist anymore: " + mccPackageNodeRef);
                }
                return null;
            }
        });
    }

    /**
     * Revoke the permissions of the contract site's contractor committee group on the cables, leaving the groups
     * of the cables' own site untouched
     * @param mccCablesNodeRef The Cables to change
     * @param contractNodeRef The Contract group defining the contract site whose contractor group loses its permissions
     */
    private void revokePermissions(NodeRef mccCablesNodeRef, NodeRef contractNodeRef) {
        String contractGroup = (String) nodeService.getProperty(contractNodeRef, ContentModel.PROP_AUTHORITY_NAME);
        Set<AccessPermission> setPermissions = permissionService.getAllSetPermissions(mccCablesNodeRef);
        {
            SiteInfo cablesSite = siteService.getSite(mccCablesNodeRef);
            String cablesSiteGroupPrefix = "GROUP_site_" + cablesSite.getShortName() + "_";
            String contractSite = siteService.resolveSite(contractGroup);
            SiteInfo contractSiteInfo = siteService.getSite(contractSite);
            // If the contract group does not resolve to an existing site, nothing is revoked; the
            // error is logged and the cables keep whatever permissions they already have.
            if (contractSiteInfo == null) {
                LOGGER.error("Could not resolve site for group " + contractGroup);
                return;
            }
            String contractorComm = siteService.getSiteRoleGroup(contractSiteInfo.getShortName(), "SiteContractorComm");

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Contract: %s, site group prefix: %s, contractor group: %s",
                        contractGroup, cablesSiteGroupPrefix, contractorComm));
            }

            // Only permissions set directly on the cables node are listed here, so revoking cannot
            // touch access inherited from parent nodes.
            for (AccessPermission setPermission : setPermissions) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Set permission: " + ReflectionToStringBuilder.toString(setPermission));
                }
                // Authorities starting with the cables' own site group prefix are skipped, so the
                // cables site's own groups keep their access even if one of them were also the
                // contractor group.
                if (setPermission.getAuthority().startsWith(cablesSiteGroupPrefix)) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Skipping: " + setPermission.getAuthority());
                    }
                }
                else if (setPermission.getAuthority().equals(contractorComm)) {
                    if (LOGGER.isTraceEnabled()){
                        LOGGER.trace("Removing permission: " + contractorComm);
                    }
                    // Every permission the contractor group holds directly on the cables is
                    // deleted, not only SiteCollaborator, so access set on the cables by hand is
                    // removed as well.
                    permissionService.deletePermission(mccCablesNodeRef, contractorComm, setPermission.getPermission());
                }
            }
        }
    }

    /**
     * Give the contractor committee group of the contract site SiteCollaborator access to the cables and record
     * the contract on the cables
     * @param cablesNodeRef The cables node to change
     * @param contractNodeRef The contract group defining which permission to set
     */
    private void allowPermission(NodeRef cablesNodeRef, NodeRef contractNodeRef) {
        String contractGroup = (String) nodeService.getProperty(contractNodeRef, ContentModel.PROP_AUTHORITY_NAME);
        // A role name, not a group: it is granted to the contractor committee group of the
        // contract site.
        String requiredPermission = "SiteCollaborator";

        String contractSite = siteService.resolveSite(contractGroup);
        SiteInfo contractSiteInfo = siteService.getSite(contractSite);
        // If the contract group does not resolve to an existing site, the cables are left
        // unchanged: neither the contract properties nor the permission are written.
        if (contractSiteInfo == null) {
            LOGGER.error("Could not resolve site for group " + contractGroup);
            return;
        }
        String contractorComm = siteService.getSiteRoleGroup(contractSiteInfo.getShortName(), "SiteContractorComm");

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Giving permissions to contractor group %s (contract %s, site: %s, siteinfo: %s)",
                    contractorComm, contractGroup, contractSite, contractSiteInfo));
        }

        // The contract site short name and title are stored on the cables. With several contracts
        // on one package, each call overwrites them, so the last contract handled wins.
        nodeService.setProperty(cablesNodeRef, LyseModel.PROP_MCC_CABLES_CONTRACT, contractSite);
        nodeService.setProperty(cablesNodeRef, LyseModel.PROP_MCC_CABLES_CONTRACTOR_AS_TEXT, contractSiteInfo.getTitle());

        // The contractor group is granted access directly on the cables node, so the grant stays
        // there until it is deleted explicitly.
        permissionService.setPermission(cablesNodeRef, contractorComm, requiredPermission, true);
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }
}
