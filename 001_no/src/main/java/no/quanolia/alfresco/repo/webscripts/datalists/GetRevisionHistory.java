/*
 * Builds a web script model that lists the points in one node's version history where a property
 * named by the caller changed value. It validates the nodeRef and revisionProperty request
 * parameters, reads the history through VersionService and each version's frozen state through
 * NodeService, and turns each kept version into a map. That map holds the revision, version
 * labels, node refs, first comment, current flag, start and end dates and a status label. Versions
 * are walked from the end of the history array to its start, and the list is reversed afterwards.
 */
package no.quanolia.alfresco.repo.webscripts.datalists;

import java.util.ArrayList;
import java.util.Collections;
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
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class GetRevisionHistory extends DeclarativeWebScript
		implements InitializingBean {

	private static final Logger LOGGER = Logger.getLogger(GetRevisionHistory.class);
	private NodeService nodeService;
	private VersionService versionService;
	private NamespaceService namespaceService ;
	private LyseNodeUtils lyseNodeUtils;

	@Override
	public Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Entered executeImpl");
		}
		
		// The "revisions" key is registered before any check, so every return path, error ones
		// included, gives the template a list.
		Map<String, Object> result = new HashMap<String, Object>();

		ArrayList<Object> revisionsObject = new ArrayList<Object>(); 
		result.put("revisions", revisionsObject);

		String nodeRefStr = req.getParameter("nodeRef");
		if (nodeRefStr == null || !NodeRef.isNodeRef(nodeRefStr)) {
			status.setCode(Status.STATUS_BAD_REQUEST);
			status.setMessage("Invalid or missing nodeRef");
			return result;
		}
		NodeRef nodeRef = new NodeRef(nodeRefStr);
		if (!nodeService.exists(nodeRef)) {
			status.setCode(Status.STATUS_NOT_FOUND);
			status.setMessage("Requested node does not exist");
			return result;
		}		
		
		String revisionPropertyName = req.getParameter("revisionProperty");
		if (StringUtils.isEmpty(revisionPropertyName)) {
			status.setCode(Status.STATUS_BAD_REQUEST);
			status.setMessage("Invalid or missing revisionProperty");
			return result;
		}
		QName revisionProperty = QName.createQName(revisionPropertyName, namespaceService);
		
		// A node that was never versioned has no history, so the empty list is returned and the
		// status code is left unchanged.
		if (versionService.getVersionHistory(nodeRef) == null) {
			return result;
		}
		Version[] versions = versionService.getVersionHistory(nodeRef).getAllVersions().toArray(new Version[] {});
		Version currentVersion = versionService.getCurrentVersion(nodeRef);
		
		if (versions.length > 0) {
			// Holds the value of the last version added, so a version is skipped only when its
			// value equals the one just before it in the walk. Values A, A, B, A in walk order
			// keep A, B, A. Because the check needs a non-null last value, consecutive null values
			// are all kept.
			Object lastRevision = null; 
			// Walking down from the highest index keeps the higher-index entry of each run;
			// Collections.reverse at the end restores array order.
			for (int i = versions.length - 1; i >= 0; i--) {
				Version version = versions[i];
				// Find if this is the current Version object
				boolean isCurrentVersion = currentVersion
						.getFrozenStateNodeRef().equals(
								version.getFrozenStateNodeRef());

				Map<String, Object> versionMap = new HashMap<String, Object>();
				String versionLabel = version.getVersionLabel();
				
				// Get the revision
				Object revision = nodeService.getProperty(version.getFrozenStateNodeRef(), revisionProperty);
				
				if (lastRevision != null && lastRevision.equals(revision)) {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace(String.format("Skipping revision %s / version %s", revision, versionLabel));
					}
					continue;
				}
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(String.format("Adding revision %s / version %s", revision, versionLabel));
				}
				lastRevision = revision;
				versionMap.put("revision", revision);
				versionMap.put("version", versionLabel);
				versionMap.put("versionRef", version.getFrozenStateNodeRef()
						.toString());
				versionMap.put("nodeRef", version.getVersionedNodeRef()
						.toString());
				List<ChildAssociationRef> comments = nodeService.getChildAssocs(version.getFrozenStateNodeRef());
				// Only the first child association of the frozen node is reported, as a node ref
				// string, or null when there is none.
				versionMap.put("comments", comments.isEmpty() ? null : comments.get(0).getChildRef().toString());
				versionMap.put("currentVersion", isCurrentVersion);

				// The current version ends at the present time, in epoch milliseconds; every other
				// version ends at its own created date.
				if (isCurrentVersion)
					versionMap.put("endDate", new Date().getTime());
				else
					versionMap.put("endDate",
							((Date) version
									.getVersionProperty(ContentModel.PROP_CREATED
											.getLocalName())).getTime());

				// The start date is taken from the whole-number version of the same major number,
				// so "2.3" looks up "2.0". When that label does not exist, the history's root
				// version is used instead.
				Version lowestVersion = null;
				try {
					lowestVersion = versionService.getVersionHistory(
							nodeRef).getVersion(
							versionLabel.substring(0, versionLabel.indexOf("."))
									+ ".0");
				} catch (VersionDoesNotExistException e) {
					// No whole-number version; use the root version below
				}
				if (lowestVersion == null) {
					lowestVersion = versionService.getVersionHistory(nodeRef).getRootVersion();
				}

				versionMap.put(
						"startDate",
						((Date) lowestVersion
								.getVersionProperty(ContentModel.PROP_CREATED
										.getLocalName())).getTime());
				
				// The frozen node names which property holds its status. That property's raw value
				// is read from the version properties by local name and turned into a label by the
				// node utilities; "(none)" stays when no name is set.
				QName statusPropertyName = (QName) nodeService.getProperty(version.getFrozenStateNodeRef(), LyseDatalistModel.PROP_STATUS_PROPERTY_NAME);
				String statusLabel = "(none)";
				if (statusPropertyName!=null) {
					statusLabel = lyseNodeUtils.getConstraintLabelFromPropertyDefinition(statusPropertyName, (String) version.getVersionProperty(statusPropertyName.getLocalName()));
				}
				versionMap.put("status", statusLabel);
				
				revisionsObject.add(versionMap);
			}
			
		}
		Collections.reverse(revisionsObject);
		
		return result;
	}
	
	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}
	
	public void setVersionService(VersionService versionService) {
		this.versionService = versionService;
	}
	
	/**
	 * Spring wires this under the bean property name "nodeUtils", since the name comes from the
	 * setter.
	 */
	public void setNodeUtils(LyseNodeUtils lyseNodeUtils) {
		this.lyseNodeUtils = lyseNodeUtils;
	}

	
	public void setNamespaceService(NamespaceService namespaceService) {
		this.namespaceService = namespaceService;
	}
	

	/**
	 * Spring calls this after the setters; Assert.notNull throws IllegalArgumentException for a
	 * missing collaborator, which fails bean creation.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(lyseNodeUtils, "You have to provide a nodeUtils");
		Assert.notNull(versionService, "You have to provide a versionService");
		Assert.notNull(namespaceService, "You have to provide a namespaceService");
		Assert.notNull(nodeService, "You have to provide a nodeService");
	}
	


}
