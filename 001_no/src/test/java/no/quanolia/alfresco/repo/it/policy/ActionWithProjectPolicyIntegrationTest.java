/*
 * Integration test for the rules the repository applies to action-with-project datalist items.
 * Before each test, two private project sites are created: a project site, and a contractor site
 * that gets an "Actions (forprosjekt)" datalist and is linked to the project site as a
 * sub-project. The test then adds an action item to that list as the system user. It checks that
 * the stored review status is replaced by "draft" and that later review status changes are copied
 * to the HSE status property.
 */
package no.quanolia.alfresco.repo.it.policy;

import java.util.Date;
import java.util.List;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class ActionWithProjectPolicyIntegrationTest extends AbstractLyseRepoIntegrationTest {
    
    /**
     * Static, but reassigned by every run of the before-test setup, so each test sees the sites
     * created just before it.
     */
    private static SiteInfo contractorSite;
    private static SiteInfo projectSite;
    
    /**
     * Runs before each test, not once per class, so every test gets fresh sites; the millisecond
     * suffix keeps each site short name unique between runs.
     */
    @Before
    public void beforeClassSetup()
    {
        // Site creation and association changes need an authenticated user, so admin is set here
        // and cleared at the end.
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

        projectSite = createSite ("lyse-project", "projectSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
        Assert.assertNotNull(projectSite);
        
        // The final two arguments ask for a read-write transaction that is new even if one is
        // already open, so the contractor site is committed on its own.
        contractorSite = transactionHelper
                .doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<SiteInfo>()
                {
                    @Override
                    public SiteInfo execute() throws Throwable
                    {
                        return createSite("contractor-project", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
                    }
                }, false, true);
        
        Assert.assertNotNull(contractorSite);
        
        // The datalist container must already exist on a freshly created site; if it does not, the
        // rest of the setup cannot link the action list, so the test stops early.
        if(!_siteService.hasContainer(contractorSite.getShortName(), "dataLists")){
            Assert.fail("Datalist container gone missing!");
        }
        NodeRef datalistContainer = _siteService.getContainer(contractorSite.getShortName(), "dataLists"); 
        // Registers the list under the name later looked up by getDataListByName; the item type
        // string must match the type that createActionItem creates.
        projectService.createDatalistAndCategoryAndLink(
                datalistContainer, 
                "Actions (forprosjekt)", 
                "Actions (forprosjekt)", 
                "",
                "lysedl:actionWithProject", 
                contractorSite, 
                ""); 
        
        // Makes the contractor site a sub-project of the project site.
        _nodeService.createAssociation(projectSite.getNodeRef(), contractorSite.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);
        
        _authenticationComponent.clearCurrentSecurityContext();
        
    }
    
    /**
     * Removes every child of the action list one at a time through deleteNode; an empty list
     * leaves nothing to do.
     */
    private void deleteAllActionItems(){
        NodeRef datalistContainer = _siteService.getContainer(contractorSite.getShortName(), "dataLists"); 
        NodeRef actionList = projectService.getDataListByName(datalistContainer, "Actions (forprosjekt)");
        
        List<ChildAssociationRef> childAssocs = _nodeService.getChildAssocs(actionList);
        
        for(ChildAssociationRef actionAssoc : childAssocs){
            NodeRef actionNodeRef = actionAssoc.getChildRef();
            deleteNode(actionNodeRef);
        }
    }
    
    private NodeRef getActionDocumentsList(){
        if(!_siteService.hasContainer(contractorSite.getShortName(), "dataLists")){
            Assert.fail("Datalist container gone missing!");
        }
        NodeRef datalistContainer = _siteService.getContainer(contractorSite.getShortName(), "dataLists");
        NodeRef nodeRef = projectService.getDataListByName(datalistContainer, "Actions (forprosjekt)");
        return nodeRef;
    }
    
    /**
     * Creates one action item in its own new transaction, so the item is committed before the test
     * reads it back.
     */
    private NodeRef createActionItem(final NodeRef actionDocumentList)
    {
        final PropertyMap properties = new PropertyMap();
  
        NodeRef newActionItemNodeRef = transactionHelper
                .doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>()
                {
                    @Override
                    public NodeRef execute() throws Throwable
                    {
                        // The map is filled inside the callback; if the transaction is retried,
                        // the same keys are simply overwritten.
                        properties.put(LyseModel.PROP_ACTION_WITH_PROJECT_AREA,"Area");
                        properties.put(LyseModel.PROP_ACTION_WITH_PROJECT_CONCLUSION,"consodslduign");
                        properties.put(LyseModel.PROP_ACTION_WITH_PROJECT_DESCRIPTION,"dewscription");
                        properties.put(LyseModel.PROP_ACTION_WITH_PROJECT_DUE_DATE,new Date());
                        properties.put(LyseModel.PROP_ACTION_WITH_PROJECT_HEADING,"heading123");
                        properties.put(LyseModel.PROP_ACTION_WITH_PROJECT_PROJECT,"project");
                        properties.put(LyseModel.PROP_ACTION_WITH_PROJECT_PURPOSE,"action");
                        // "Status" is the value sent in, but the test expects "draft" to be
                        // stored, so a create rule must replace it.
                        properties.put(LyseModel.PROP_ACTION_WITH_PROJECT_REVIEW_STATUS,"Status");
                                                
                        NodeRef actionNodeRef = _nodeService.createNode(
                                actionDocumentList,
                                ContentModel.ASSOC_CONTAINS,
                                QName.createQName(GUID.generate()),
                                LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST,
                                properties
                        ).getChildRef();
                        
                        return actionNodeRef;
                    }
                    
                }, false, true);
        
        return newActionItemNodeRef;
    }
    
    @Test
    public void onUpdateNodeTest() {
    	// Runs as the system user because the setup cleared the security context.
    	_authenticationComponent.setSystemUserAsCurrentUser();

        NodeRef actionItem = createActionItem(getActionDocumentsList());
        Assert.assertNotNull(actionItem);
        
        //Assert status is "draft"
        Assert.assertEquals("draft", _nodeService.getProperty(actionItem, LyseModel.PROP_ACTION_WITH_PROJECT_REVIEW_STATUS));
        
        //Update status to "done", observe hse status=Done
        _nodeService.setProperty(actionItem, LyseModel.PROP_ACTION_WITH_PROJECT_REVIEW_STATUS, "done");
        // Review status "done" is expected to set HSE status to "Done", with a capital first
        // letter.
        Assert.assertEquals("Done", _nodeService.getProperty(actionItem, LyseModel.PROP_HSE_STATUS));
        
        //Reset review status to null, observe hse status is null
       _nodeService.setProperty(actionItem, LyseModel.PROP_ACTION_WITH_PROJECT_REVIEW_STATUS, null);
       // Setting the review status to null is expected to clear the HSE status as well, not leave
       // "Done".
       Assert.assertEquals(null, _nodeService.getProperty(actionItem, LyseModel.PROP_HSE_STATUS));

       // Adds a document with a GUID name to the contractor site's document library and links it
       // to the item as an attachment; this step passes as long as neither call throws.
       NodeRef attachment = createDocument(_siteService.getContainer(contractorSite.getShortName(), "documentLibrary"), GUID.generate());
       _nodeService.createAssociation(actionItem, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
    }
    
}
