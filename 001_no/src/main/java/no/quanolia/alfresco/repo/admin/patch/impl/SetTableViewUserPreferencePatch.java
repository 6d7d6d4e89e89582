/*
 * Sets the Share document list view preference to table for every user whose person node sits
 * under the system people folder. getUserFolderLocation walks from the workspace store root to the
 * sys:system child and then to its sys:people child, failing if either is absent. applyInternal
 * reads each person's username and loads that user's preferences. It then either overwrites an
 * existing viewRendererName entry or adds one, writing the whole map back.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.service.cmr.admin.PatchException;
import org.alfresco.service.cmr.preference.PreferenceService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * 
 * This patch sets all user preferences, within the tenant/domain for the
 * key: org.alfresco.share.documentList.viewRendererName to table
 * 
 **/
public class SetTableViewUserPreferencePatch extends AbstractPatch {

	private static final String MSG_SUCCESS = "patch.setTableViewUserPreferencePatch.result";
	
	private PreferenceService preferenceService;
	
	/**
	 * Counts only users whose entry already existed and was overwritten; users who get a newly
	 * added entry do not raise it.
	 */
	private int count = 0;
	
	public void setPreferenceService(PreferenceService preferenceService)
	{
		this.preferenceService = preferenceService;
	}
	
	/**
	 * Check properties
	 */
	protected void checkProperties() {
	     super.checkProperties();
	     
	     checkPropertyNotNull(preferenceService, "preferenceService");
	}

	/**
	 * When several children match a name, the first one is used; a missing level throws instead of
	 * returning null.
	 */
	private NodeRef getUserFolderLocation() {
        
		NodeRef rootNode = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        
        QName qnameAssocSystem = QName.createQName("sys", "system", namespaceService);
        
        QName qnameAssocUsers = QName.createQName("sys", "people", namespaceService);
        
        // Matches children under the root whose association name is sys:system; MATCH_ALL leaves
        // the association type unrestricted.
        List<ChildAssociationRef> results = nodeService.getChildAssocs(rootNode, RegexQNamePattern.MATCH_ALL, qnameAssocSystem);
        NodeRef sysNodeRef = null;
        if (results.size() == 0)
        {
            throw new AlfrescoRuntimeException("Required authority system folder path not found: " + qnameAssocSystem);
        }
        else
        {
        	sysNodeRef = results.get(0).getChildRef();
        }
        
        // The same lookup one level down finds the people folder, whose children are the person
        // nodes processed in applyInternal.
        results = nodeService.getChildAssocs(sysNodeRef, RegexQNamePattern.MATCH_ALL, qnameAssocUsers);
        if (results.size() == 0)
        {
            throw new AlfrescoRuntimeException("Required user folder path not found: " + qnameAssocUsers);
        }
        
        return results.get(0).getChildRef();
	}
	
	@Override
	protected String applyInternal() throws Exception {
		StoreRef storeRef = StoreRef.STORE_REF_WORKSPACE_SPACESSTORE;
        if (storeRef == null)
        {
            throw new PatchException(" ------------- storeRef empty --------------- ");
        }

        NodeRef userFolderNodeRef = getUserFolderLocation();
        List<ChildAssociationRef> toProcess = nodeService.getChildAssocs(userFolderNodeRef);
        
        for (ChildAssociationRef childAssoc : toProcess)
        {
        	boolean found = false;
        	NodeRef user = childAssoc.getChildRef();

	        String userName = (String) this.nodeService.getProperty(user, ContentModel.PROP_USERNAME);
	        Map<String, Serializable> values = preferenceService.getPreferences(userName);
	        
	        // The value is replaced inside the map itself, so the following setPreferences call
	        // writes back the full preference map with table in place.
	        for(Map.Entry<String, Serializable> entry : values.entrySet()) {
	        	if (entry.getKey().equals("org.alfresco.share.documentList.viewRendererName")) {
	        		entry.setValue("table");
	        		preferenceService.setPreferences(userName, values);
	        		count++;
	        		found = true;
	        	}
	        }

	        // Users without the key get it added, so each processed user ends with the view set to
	        // table whether or not the key existed before.
	        if (!found) {
	        	values.put("org.alfresco.share.documentList.viewRendererName", "table");
	        	preferenceService.setPreferences(userName, values);
	        }
        }
        
        return I18NUtil.getMessage(MSG_SUCCESS, count);
	}	
	
}
