/*
 * Declares the checks on whether the current user counts as a civil, engineering or interface user
 * for a list item, and the permission setup for that item's attachments.
 */
package no.quanolia.alfresco.repo.service;

import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface EngineeringDocumentService {

	boolean isCivilUser(NodeRef engListItem);

	boolean isEngineeringUser(NodeRef engListItem);

	boolean isInterfaceUser(NodeRef engListItem);

	void setInternalPermissionsOnAttachments(List<NodeRef> attachments);

	void setInterfacePermissionsOnAttachments(NodeRef relatedDataListItem, List<NodeRef> attachments);

	boolean hasReadableTargetAssocs(NodeRef nodeRef, QName targetAssocQName);
}
