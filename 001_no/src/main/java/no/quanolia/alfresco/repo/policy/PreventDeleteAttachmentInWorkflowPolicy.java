/*
 * Blocks the deletion of content files that are attachments of datalist items still under review
 * or in a workflow. A single beforeDeleteNode behaviour on cm:content, bound once per class load,
 * first checks the caller: when a fully authenticated user is present, admins and code running as
 * the system user skip all checks. Otherwise the first datalist item that links to the file
 * through the attachments association decides, either by its status or through the workflow
 * service. A refusal throws an AlfrescoRuntimeException, and a file that no item links to can be
 * deleted.
 */
package no.quanolia.alfresco.repo.policy;

import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class PreventDeleteAttachmentInWorkflowPolicy extends AbstractPolicy implements InitializingBean, NodeServicePolicies.BeforeDeleteNodePolicy {

	private static final Logger logger = Logger.getLogger(PreventDeleteAttachmentInWorkflowPolicy.class);

	/**
	 * Static, so the behaviour is bound only once per class load even if several beans of this
	 * class exist.
	 */
	private static boolean isInitialized = false;
	
	protected LyseWorkflowService lyseWorkflowService;

	private AuthorityService authorityService;

	@Override
	public void afterPropertiesSet() throws Exception {
		if (logger.isTraceEnabled()) {
			logger.trace("Entered afterPropertiesSet");
		}
		if (!isInitialized) {
			// FIRST_EVENT calls the check as soon as the delete starts rather than at commit, so
			// its exception reaches the caller that is deleting.
			policyComponent.bindClassBehaviour(NodeServicePolicies.BeforeDeleteNodePolicy.QNAME, ContentModel.TYPE_CONTENT, new JavaBehaviour(this, "beforeDeleteNode", Behaviour.NotificationFrequency.FIRST_EVENT));
			isInitialized = true;
		}
	}

	@Override
	public void beforeDeleteNode(NodeRef nodeRef) {
		// With no fully authenticated user, the admin and system exemptions are not checked and
		// the attachment rules below apply.
		String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();
		if (currentUser != null) {
			if (authorityService.isAdminAuthority(currentUser) || AuthenticationUtil.isRunAsUserTheSystemUser()) {
				if (logger.isTraceEnabled()) {
					logger.trace("Admin user is allowed to delete");
				}
				return;
			}
		}
		
		NodeRef datalistItem = null;
		List<AssociationRef> sourceAssocs = nodeService.getSourceAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
		if (sourceAssocs != null && sourceAssocs.size() > 0) {
			// Only the first referencing datalist item is considered
			datalistItem = sourceAssocs.get(0).getSourceRef();
		}
		
		if (datalistItem != null) {

			QName type = nodeService.getType(datalistItem);
			// For these four item types, the decision rests on the status property that belongs to
			// each type.
			if (LyseDatalistModel.TYPE_ISSUE_LIST.equals(type) || LyseDatalistModel.TYPE_INTERFACE_ACTION.equals(type) ||
					LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES.equals(type) || LyseDatalistModel.TYPE_MCC_PACKAGES.equals(type)) {
				// Only allow deletion while the item is still in its initial status
				String reviewStatus = null;
				if (LyseDatalistModel.TYPE_ISSUE_LIST.equals(type)) {
					reviewStatus = (String) nodeService.getProperty(datalistItem, LyseDatalistModel.PROP_ISSUE_STATUS);
				} else if (LyseDatalistModel.TYPE_INTERFACE_ACTION.equals(type)) {
					reviewStatus = (String) nodeService.getProperty(datalistItem, LyseDatalistModel.PROP_INTERFACE_ACTION_STATUS);
				} else if (LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES.equals(type)) {
					reviewStatus = (String) nodeService.getProperty(datalistItem, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_STATUS);
				} else if (LyseDatalistModel.TYPE_MCC_PACKAGES.equals(type)) {
					reviewStatus = (String) nodeService.getProperty(datalistItem, LyseModel.PROP_MCC_PACKAGES_STATUS);
				}
				// Any of the three initial values is accepted whatever the item's type. For
				// example, an issue with no status gives null, matches none of them and is
				// refused.
				if (!LyseDatalistModel.IssueStatus.DRAFT.getValue().equals(reviewStatus) && 
						!LyseModel.MCCCommissioningPackagesStatus.START.getValue().equals(reviewStatus) &&
						!LyseModel.MCCPackagesStatus.NEW.getValue().equals(reviewStatus)) {
					throwAttachmentNotPartOfWfError();
				}
			} else if (LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY.equals(type)) {
				// Attachments of civil measured quantity items may be deleted in any status.
				return;
			} else {
				// Any other item type defers to the workflow service: the delete goes ahead only
				// while canEdit returns true for the item.
				if (!lyseWorkflowService.canEdit(datalistItem)){
					throwAttachmentNotPartOfWfError();
				}
			}
		}
	}
	
	private void throwAttachmentNotPartOfWfError() {
		logger.error("This attachment is part of an ongoing workflow and could therefore not be deleted.");
		// The message is a key, not readable text, and the exception aborts the delete that is in
		// progress.
		throw new AlfrescoRuntimeException("error.not_ok_to_delete");
	}

	public void setLyseWorkflowService(
			LyseWorkflowService lyseWorkflowService) {
		this.lyseWorkflowService = lyseWorkflowService;
	}

	public void setAuthorityService(AuthorityService authorityService) {
		this.authorityService = authorityService;
	}
}
