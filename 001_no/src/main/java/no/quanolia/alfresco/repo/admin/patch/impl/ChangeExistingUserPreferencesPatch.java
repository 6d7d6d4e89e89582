/*
 * Sets the task dashlet date filter to "all" in the stored preferences of every user. The people
 * folder is found by walking from the workspace store root through the system folder to the people
 * folder. Each child there is taken as a person node: its user name is read, its preferences are
 * fetched, and every matching dashlet date-filter key is rewritten and saved. The number of keys
 * changed is kept in a field and passed to the result message.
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

public class ChangeExistingUserPreferencesPatch extends AbstractPatch 
{
    private static final String MSG_SUCCESS = "patch.ChangeExistingUserPreferences.result";
    
    private PreferenceService preferenceService;
    
    /**
     * Running total of rewritten preference keys, shared between applyInternal and the result
     * message; it starts at 0 and is only ever incremented.
     */
    private int count = 0;
    
    public void setPreferenceService(PreferenceService preferenceService)
    {
        this.preferenceService = preferenceService;
    }
    
    @Override
    protected void checkProperties()
    {
        super.checkProperties();

        checkPropertyNotNull(preferenceService, "preferenceService");
    }

    /**
     * Resolves the people folder by association name: root, then the child named system, then its
     * child named people, taking the first match at each step. A missing step throws instead of
     * returning null, so the caller never gets a null folder.
     */
    private NodeRef getUserFolderLocation()
    {
        NodeRef rootNode = nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
        
        // Create paths to authority folders
        
        QName qnameAssocSystem = QName.createQName("sys", "system", namespaceService);
        
        QName qnameAssocUsers = QName.createQName("sys", "people", namespaceService);
        
        // MATCH_ALL on the association type, so only the association name picks out the system
        // folder.
        List<ChildAssociationRef> results = nodeService.getChildAssocs(rootNode, RegexQNamePattern.MATCH_ALL, qnameAssocSystem);
        
        NodeRef sysNodeRef = null;
        if(results.size() == 0) 
        {    
            throw new AlfrescoRuntimeException("Required authority system folder path not found: " + qnameAssocSystem);
        }
        else 
        {
            sysNodeRef = results.get(0).getChildRef();
        }
        results = nodeService.getChildAssocs(sysNodeRef, RegexQNamePattern.MATCH_ALL, qnameAssocUsers);
        
        if(results.size() == 0)
        {    
            throw new AlfrescoRuntimeException("Required user folder path not found: " + qnameAssocUsers);
        }
        return results.get(0).getChildRef();
    }
    

    @SuppressWarnings("unchecked")
    @Override
    protected String applyInternal() throws Exception
    {
        StoreRef storeRef = StoreRef.STORE_REF_WORKSPACE_SPACESSTORE;
        if (storeRef == null)
        {
            throw new PatchException(" ------------- storeRef empty --------------- ");
        }
        
        NodeRef userFolderNodeRef = getUserFolderLocation();
        
        // Every child of the people folder is processed, without a type filter.
        List<ChildAssociationRef> toProcess = nodeService.getChildAssocs(userFolderNodeRef);
        
        for (ChildAssociationRef childAssoc : toProcess)
        {
            NodeRef user = childAssoc.getChildRef();
            // The user name property, not the node name, is the key the preference service is
            // looked up by.
            String userName = (String) nodeService.getProperty(user, ContentModel.PROP_USERNAME);
            
            // Retrieve all preferences in java.util.Map
            
            Map<String, Serializable> values = preferenceService.getPreferences(userName);
            
            for (Map.Entry<String, Serializable> entry : values.entrySet())
            {
                // Matches keys with this prefix and suffix, for example
                // "org.alfresco.share.tasks.dashlet.dashboard.dateFilter"; other dashlet keys are
                // left as they are.
                if (entry.getKey().startsWith("org.alfresco.share.tasks.dashlet") &&
                        entry.getKey().endsWith(".dateFilter"))
                {
                    entry.setValue("all");
                    // The whole preference map is saved again, once for each matching key, so a
                    // user with 2 matching keys is written twice and adds 2 to the count.
                    preferenceService.setPreferences(userName, values);
                    count++;
                }
            }
        }
        
        // The message argument is the number of keys changed, not the number of users.
        return I18NUtil.getMessage(MSG_SUCCESS, new Object[] { Integer.valueOf(count) });
    }
}
