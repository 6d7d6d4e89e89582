/*
 * Resolves a target node for a list item, starting from the site document library found by the
 * parent DocLibNodeLocator. getNode runs as the system user and, in this order, returns the first
 * target of the attachment-folder association when that flag is set, then the first target of the
 * linked doclib-folder association when that flag is set, then the deepest existing node on the
 * given name path. Otherwise it falls back to the document library itself, or Company Home when
 * there is none. getChildByNamePath walks the path one name at a time.
 */
package no.quanolia.alfresco.repo.service;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.model.Repository;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.site.DocLibNodeLocator;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.log4j.Logger;

/**
 * Custom extension of {@link org.alfresco.repo.site.DocLibNodeLocator} allowing you to pass in a 'namepath' parameter.
 * It resolves the node at the given name path below the document library.
 *
 */
public class DoclibNamedNodeLocatorService extends DocLibNodeLocator {

	private static final Logger LOG = Logger.getLogger(DoclibNamedNodeLocatorService.class);

	public static final String NAME = "doclib-folder";
	public static final String PARAM_NAMEPATH = "namepath";
	public static final String PARAM_ATTACHMENT_FOLDER = "attachment-folder";
	public static final String PARAM_LINKED_DOCLIB_FOLDER = "linked-doclib-folder";

	protected NodeService nodeService;

	protected Repository repositoryHelper;

	@Override
	public NodeRef getNode(final NodeRef source, final Map<String, Serializable> params) {

		if (LOG.isTraceEnabled()) {

			LOG.trace("Trying to find doclib container, source=" + source);
		}

		// The whole lookup runs as system, so the caller's own permissions do not hide the
		// document library or the association targets; the node found is returned to the caller as
		// is.
		NodeRef node = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<NodeRef>() {

			@Override
			public NodeRef doWork() throws Exception {

				NodeRef doclibRef = DoclibNamedNodeLocatorService.super.getNode(source, params);

				// These overrides apply only when both the source and its document library are
				// known; otherwise control drops straight to the fallback at the end.
				if (null != source && null != doclibRef) {

					String containerName = (String) params.get(PARAM_NAMEPATH);

					// Flags arrive as strings, and BooleanUtils.toBoolean reads "true", "on" or
					// "yes" in any case as true, and null or anything else as false. A flag that
					// is set but has no association falls through to the next option.
					boolean attachmentFolder = BooleanUtils.toBoolean((String) params.get(PARAM_ATTACHMENT_FOLDER));
					if (attachmentFolder) {

						List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(source, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);

						if (CollectionUtils.isNotEmpty(targetAssocs)) {

							// With several associated folders only the first in the returned list
							// is used.
							return targetAssocs.get(0).getTargetRef();
						}
					}

					boolean linkedDoclibFolder = BooleanUtils.toBoolean((String) params.get(PARAM_LINKED_DOCLIB_FOLDER));
					if (linkedDoclibFolder) {

						List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(source, LyseDatalistModel.ASSOC_LINKED_DOCLIB_FOLDER);

						if (CollectionUtils.isNotEmpty(targetAssocs)) {

							return targetAssocs.get(0).getTargetRef();
						}
					}

					if (LOG.isTraceEnabled()) {

						LOG.trace(String.format("Doclib: %s, container name: %s", doclibRef, containerName));
					}

					if (null != containerName) {

						return getChildByNamePath(doclibRef, containerName);
					}
				}

				// Reached with no name path or without a usable source; Company Home stands in
				// when the parent locator finds no document library.
				return (null != doclibRef) ? doclibRef : repositoryHelper.getCompanyHome();
			}
		});

		return node;
	}

	/**
	 * Walks the slash separated name path below the container and returns the
	 * deepest node that exists on that path.
	 */
	protected NodeRef getChildByNamePath(NodeRef containerNodeRef, String namePath) {

		// Example: with "a/b/c" where a and b exist but c does not, the walk stops at c and
		// returns b. A path of only slashes such as "/" splits into no elements, so the loop never
		// runs and the container itself is returned.
		String[] pathElements = namePath.split("/");

		NodeRef parent = containerNodeRef;
		NodeRef child = null;

		for (String childName : pathElements) {

			child = nodeService.getChildByName(parent, ContentModel.ASSOC_CONTAINS, childName);

			if (null == child) {

				return parent;
			}

			parent = child;
		}

		// child is still null only when the path had no elements; in every other case the loop
		// either returned early or left child set to the last node found.
		if (null == child) {

			return parent;
		}

		return child;
	}

	public void setNodeService(NodeService nodeService) {

		this.nodeService = nodeService;
	}

	public void setRepositoryHelper(Repository repositoryHelper) {

		this.repositoryHelper = repositoryHelper;
	}

	@Override
	public List<ParameterDefinition> getParameterDefinitions() {

		return null;
	}

	/**
	 * The locator's identifier, the value of NAME.
	 */
	@Override
	public String getName() {

		return NAME;
	}
}
