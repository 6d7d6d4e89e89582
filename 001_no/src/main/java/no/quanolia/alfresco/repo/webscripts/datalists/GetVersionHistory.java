/*
 * Builds a web script model listing the versions of one node, or, when onlyMajorVersions is true,
 * only the major ones plus the current version. After validating the nodeRef parameter it reads
 * the history once from VersionService and keeps the getAllVersions order. Each kept version
 * becomes a map of labels, node refs, first comment, current flag, start and end dates and a
 * status label read from the frozen node.
 */
package no.quanolia.alfresco.repo.webscripts.datalists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.version.VersionDoesNotExistException;
import org.alfresco.service.cmr.version.VersionHistory;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.cmr.version.VersionType;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class GetVersionHistory extends DeclarativeWebScript
		implements InitializingBean {

	private static final Logger LOGGER = Logger.getLogger(GetVersionHistory.class);
	private NodeService nodeService;
	private VersionService versionService;
	private LyseNodeUtils lyseNodeUtils;

	@Override
	public Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Entered executeImpl");
		}
		
		Map<String, Object> result = new HashMap<String, Object>();

		ArrayList<Object> versionObject = new ArrayList<Object>(); 
		// Registered before validation, so error returns still carry a "versions" list.
		result.put("versions", versionObject);

		String nodeRefStr = req.getParameter("nodeRef");
		if (nodeRefStr == null || !NodeRef.isNodeRef(nodeRefStr)) {
			status.setCode(Status.STATUS_BAD_REQUEST);
			status.setMessage("Invalid or missing nodeRef");
			return result;
		}
		NodeRef nodeRef = new NodeRef(nodeRefStr);
		// Boolean.valueOf yields true only for "true" in any letter case; a missing parameter or
		// "yes" gives false.
		boolean onlyMajorVersions = Boolean.valueOf(req.getParameter("onlyMajorVersions")).booleanValue();
		
		if (!nodeService.exists(nodeRef)) {
			status.setCode(Status.STATUS_NOT_FOUND);
			status.setMessage("Requested node does not exist");
			return result;
		}		
		
		VersionHistory history = versionService.getVersionHistory(nodeRef);
		// An unversioned node has no history, so the empty list is returned with the status
		// unchanged.
		if (history == null) {
			return result;
		}
		Collection<Version> versions = history.getAllVersions();
		Version currentVersion = versionService.getCurrentVersion(nodeRef);
		
		if (!versions.isEmpty()) {
			for (Version version : versions) {

				// Find if this is the current Version object
				boolean isCurrentVersion = currentVersion
						.getFrozenStateNodeRef().equals(
								version.getFrozenStateNodeRef());
				// The current version is kept even when it is minor. If 1.0 and 2.0 are major, 1.1
				// and 2.1 are minor, and 2.1 is current, the filter keeps 1.0, 2.0 and 2.1.
				if (onlyMajorVersions && !isCurrentVersion && version.getVersionType() != VersionType.MAJOR){
					continue;
				}
				Map<String, Object> versionMap = new HashMap<String, Object>();
				String versionLabel = version.getVersionLabel();
				versionMap.put("version", versionLabel);
				versionMap.put("versionRef", version.getFrozenStateNodeRef()
						.toString());
				versionMap.put("nodeRef", version.getVersionedNodeRef()
						.toString());
				List<ChildAssociationRef> comments = nodeService.getChildAssocs(version.getFrozenStateNodeRef());
				// Reports only the first child of the frozen node as a node ref string, or null
				// when it has none.
				versionMap.put("comments", comments.isEmpty() ? null : comments.get(0).getChildRef().toString());
				versionMap.put("currentVersion", isCurrentVersion);

				// The current version ends now, in epoch milliseconds; the others end at their
				// created date.
				if (isCurrentVersion)
					versionMap.put("endDate", new Date().getTime());
				else
					versionMap.put("endDate",
							((Date) version
									.getVersionProperty(ContentModel.PROP_CREATED
											.getLocalName())).getTime());

				// The start date is the created date of the ".0" version with the same major
				// number, so "3.2" looks up "3.0". When that label is absent, the root version is
				// used.
				Version lowestVersion = null;
				try {
					lowestVersion = history.getVersion(
							versionLabel.substring(0, versionLabel.indexOf("."))
									+ ".0");
				} catch (VersionDoesNotExistException e) {
					// No whole-number version; use the root version below
				}
				if (lowestVersion == null) {
					lowestVersion = history.getRootVersion();
				}

				versionMap.put(
						"startDate",
						((Date) lowestVersion
								.getVersionProperty(ContentModel.PROP_CREATED
										.getLocalName())).getTime());
				
				// The frozen node names the status property. Its value in the version properties
				// is turned into a label by the node utilities, and the label stays "(none)" when
				// no name is set.
				QName statusPropertyName = (QName) nodeService.getProperty(version.getFrozenStateNodeRef(), LyseDatalistModel.PROP_STATUS_PROPERTY_NAME);
				String statusLabel = "(none)";
				if (statusPropertyName!=null) {
					statusLabel = lyseNodeUtils.getConstraintLabelFromPropertyDefinition(statusPropertyName, (String) version.getVersionProperty(statusPropertyName.getLocalName()));
				}
				versionMap.put("status", statusLabel);
				
				versionObject.add(versionMap);
			}
		}
		
		return result;
	}
	
	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}
	
	public void setVersionService(VersionService versionService) {
		this.versionService = versionService;
	}
	
	/**
	 * Bean property name is "nodeUtils".
	 */
	public void setNodeUtils(LyseNodeUtils lyseNodeUtils) {
		this.lyseNodeUtils = lyseNodeUtils;
	}

	/**
	 * Spring calls this after injection; Assert.notNull throws IllegalArgumentException for a
	 * missing collaborator, failing bean creation.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(lyseNodeUtils, "You have to provide a nodeUtils");
		Assert.notNull(versionService, "You have to provide a versionService");
		Assert.notNull(nodeService, "You have to provide a nodeService");
	}
	


}
