/*
 * Handles a POST that creates a generic document list or action list inside an existing container
 * node. The JSON body supplies title, description, type and container. The type must match one of
 * two allowed prefixed names, the container must exist, and the calling user must hold
 * CreateChildren on it. Creation runs as the system user through ProjectService, and aspects are
 * then added according to the type. Failures become HTTP 400, 403 or 404 errors, and
 * setter-injected services are checked once by afterPropertiesSet.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class CreateDataListWebScript extends DeclarativeWebScript implements InitializingBean { 
    public static final String PARAM_DATALIST_TYPE = "datalistType";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_DESCRIPTION = "description";
    public static final String PARAM_DATALIST_CONTAINER = "datalistContainer";

    protected ProjectService projectService;
    protected NodeService nodeService;
    protected SiteService siteService;
    protected NamespaceService namespaceService;
    protected PermissionService permissionService;
    
    /**
     * Spring calls this after the setters, so startup fails if any of the five services is missing
     * and executeImpl can use them without null checks.
     */
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(this.projectService, "You have to provide an instance of ProjectService");
        Assert.notNull(this.nodeService, "You have to provide an instance of NodeService");
        Assert.notNull(this.siteService, "You have to provide an instance of SiteService");
        Assert.notNull(this.namespaceService, "You have to provide an instance of NamespaceService");
        Assert.notNull(this.permissionService, "You have to provide an instance of PermissionService");
    }

    @Override
    protected Map<String, Object> executeImpl(final WebScriptRequest req, Status status, Cache cache) {
    	// Everything below runs as the system user, so node lookups and list creation ignore the
    	// caller's own rights; that is why the container permission is checked explicitly as the
    	// real user.
    	return AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Map<String, Object>>() {
			@Override
			public Map<String, Object> doWork() throws Exception {
				// On success the model holds a single entry.
				Map<String, Object> model = new HashMap<String, Object>(7, 1.0f);
				
				// Fetch JSON from POST request
				String json = null;
				
				// The body must be a JSON object: a parse error or a non-object value such as an
				// array throws out of doWork before any check.
				JSONObject obj=(JSONObject) JSONValue.parseWithException(req.getContent().getContent());
				String title = (String )obj.get(PARAM_TITLE);
				String description = (String) obj.get(PARAM_DESCRIPTION);
				// Missing keys come back as null. A null type fails both equality checks below, so
				// it is rejected with 400.
				String datalistType = (String) obj.get(PARAM_DATALIST_TYPE);
				
				// Checking to make sure it's one of the allowed types.
				if (!LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.toPrefixString(namespaceService).equals(datalistType) && 
						!LyseDatalistModel.TYPE_GENERIC_ACTION_LIST.toPrefixString(namespaceService).equals(datalistType)) {
					// For example, any type other than the two generic list types gets a 400
					// before the container is even looked at.
					throw new WebScriptException(400,
	                        "The supplied datalist type is not allowed to be created from this webscript");
				}
				
				NodeRef datalistContainer = new NodeRef((String) obj.get(PARAM_DATALIST_CONTAINER));
				if (nodeService.exists(datalistContainer)) {
					// The list is made as system, so the calling user must be allowed to add to the container.
					AccessStatus access = AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<AccessStatus>() {
						@Override
						public AccessStatus doWork() throws Exception {
							// This runs as the fully authenticated caller, not as system, so the
							// answer reflects that user's rights on the container.
							return permissionService.hasPermission(datalistContainer, "CreateChildren");
						}
					}, AuthenticationUtil.getFullyAuthenticatedUser());
					// Any status other than ALLOWED, including DENIED or UNDETERMINED, is refused.
					if (access != AccessStatus.ALLOWED) {
						throw new WebScriptException(403, "Permission denied!");
					}
					try {
						// The site is passed on as returned, even when the container is not inside
						// a site.
						SiteInfo site = siteService.getSite(datalistContainer);
						// The title is passed for both of the first two text arguments, and null
						// is passed as the last argument.
						NodeRef datalistRef = projectService.createDatalistAndCategoryAndLink(datalistContainer, title, title, description, datalistType, site, null);
						// The document list type gets its metadata through a separate aspect.
						if (StringUtils.equals(LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.toPrefixString(namespaceService), datalistType)) {
							// Both allowed types receive the generic properties aspect.
							nodeService.addAspect(datalistRef, LyseModel.ASPECT_GENERIC_PROPERTIES_METADATA,
									null);
						} else if (StringUtils.equals(LyseDatalistModel.TYPE_GENERIC_ACTION_LIST.toPrefixString(namespaceService), datalistType)) {
							// The action list also receives the workflow metadata aspect and the
							// meeting aspect, three aspects in total.
							nodeService.addAspect(datalistRef, LyseModel.ASPECT_GENERIC_PROPERTIES_METADATA,
									null);
							// The action list is also marked as a meeting
							nodeService.addAspect(datalistRef, LyseModel.ASPECT_GENERIC_ACTION_WORKFLOW_METADATA, null);
							nodeService.addAspect(datalistRef, LyseModel.ASPECT_IS_MEETING, null);
						}
					} catch (Exception e) {
						// A failure in the site lookup, the creation or any aspect addition ends
						// here as a 400 that keeps the cause.
						throw new WebScriptException(400,
		                        "An exception occurred when trying to create datalist of type: " + datalistType, e);
					}
					// The value is the string "true", not a Boolean.
					model.put("success", "true");
				} else {
					throw new WebScriptException(404, "The supplied datalist container does not exist.");
				}
				return model;
			}
    	});
    }
    
    /**
     * @param projectService
     *            the projectService to set
     */
    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }

    /**
     * @param nodeService
     *            the nodeService to set
     */
    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }
    
    /**
     * @param siteService	Set the siteService-object.
     */
    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }
    
    /**
     * @param namespaceService	Set the namespaceService-object. 
     */
    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    /**
     * @param permissionService	Set the permissionService-object.
     */
    public void setPermissionService(PermissionService permissionService) {
        // Used only for the CreateChildren check made as the calling user.
        this.permissionService = permissionService;
    }
}
