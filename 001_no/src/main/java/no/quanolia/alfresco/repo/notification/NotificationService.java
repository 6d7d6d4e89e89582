package no.quanolia.alfresco.repo.notification;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

/**
 * Contract for reporting property changes on a node as activity feed entries.
 */
public interface NotificationService 
{
	/**
	 * Method responsible for posting a notification event in the Alfresco activity log   
	 * 
	 * @param nodeRef
	 * @param metaData
	 */
	void postMetaDataChanges(NodeRef nodeRef, Map<QName, Serializable> metaData);
}
