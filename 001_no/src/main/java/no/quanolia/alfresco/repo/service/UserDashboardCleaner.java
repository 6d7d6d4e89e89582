/*
 * Deletes the Surf dashboard configuration files of one user, reusing the remote store's helpers
 * and its inherited services. It finds the global components folder, lists the config files that
 * match the user's pattern and deletes each one.
 */
package no.quanolia.alfresco.repo.service;

import java.util.List;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.web.scripts.bean.ADMRemoteStore;
import org.alfresco.service.cmr.model.FileInfo;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserDashboardCleaner extends ADMRemoteStore {

	private static final Log logger = LogFactory.getLog(UserDashboardCleaner.class);

	public void resetUserDashboard(String userName) {

		if (logger.isDebugEnabled())
			logger.debug("Deleting surf config for user: " + userName);

		// If the components folder does not exist, the method does nothing.
		NodeRef componentsRef = getGlobalComponentsNodeRef();
		if (componentsRef != null) {
			// Find configurations for the specified username
			List<FileInfo> configNodes = getFileNodes(
					fileFolderService.getFileInfo(componentsRef),
					buildUserConfigSearchPattern(userName), true).getPage();
			// The temporary aspect is added before deleteNode, so each config file is removed
			// outright instead of being archived.
			for (FileInfo fileInfo : configNodes) {
				// Delete nodes
				nodeService.addAspect(fileInfo.getNodeRef(),
						ContentModel.ASPECT_TEMPORARY, null);

				if (logger.isTraceEnabled())
					logger.trace("Deleting surf config file with name: "
							+ fileInfo.getName());

				nodeService.deleteNode(fileInfo.getNodeRef());
			}
		}
	}

}
