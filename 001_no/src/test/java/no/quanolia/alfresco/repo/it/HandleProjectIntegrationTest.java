/*
 * Integration tests that run against a live Alfresco repository and check what happens when
 * project-type sites are created and linked to each other by project associations. The active test
 * builds a parent site and a child site and joins a new user to the parent as SiteConsumer. It
 * expects that user to read a folder in the child's document library and to be refused when
 * writing to it. The ignored test creates a parent site and seven typed child sites and links them
 * through four association types. It then walks each child's links container, Attachments folders,
 * data lists, role group and category tree (Lyse, then Prosjekt, then the site short name),
 * checking expected content by name. Three helpers do the lookups, and each test deletes the sites
 * it created in a finally block, children before the parent.
 */
package no.quanolia.alfresco.repo.it;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.links.LinksModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.permissions.AccessDeniedException;
import org.alfresco.repo.transaction.RetryingTransactionHelper.RetryingTransactionCallback;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.CategoryService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith( AlfrescoTestRunner.class )
public class HandleProjectIntegrationTest extends AbstractLyseRepoIntegrationTest{

    @Before
    public void beforeClassSetup() {
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
    }
    
    
    /**
     * The test passes only if an AccessDeniedException leaves the method. Any other exception, or
     * none at all, fails it. The finally block below still runs first, so the sites are removed
     * before JUnit sees the exception.
     */
    @Test(expected=AccessDeniedException.class)    
    public void testThatUserAddedAsConsumerInParentProjectCanReadContentInSubProject(){
        // Site creation, the association and the folder creation below all run as admin; the
        // switch to the restricted user happens only after the content exists.
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
        
        //Create site of type project
        final SiteInfo site1 = createSite("lyse-project", "site1" + System.currentTimeMillis(), SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
        // This file never adds the supplementary-information aspect, so this check relies on
        // creating a site of LyseProjectModel.TYPE_PROJECT to apply it.
        Assert.assertNotNull(site1);
        Assert.assertTrue(this._nodeService.hasAspect(site1.getNodeRef(), LyseProjectModel.ASPECT_SUPPLEMENTARY_PROJECT_INFORMATION));        
       
        //Create site of type project 
        final SiteInfo site2 = createSite("contractor-project", "site2" + System.currentTimeMillis(), SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
        Assert.assertNotNull(site2);
       
        // Everything after site creation is wrapped so that both sites are deleted whether the
        // steps succeed, fail an assertion or throw the expected AccessDeniedException.
        try{
            
            // With readOnly false and requiresNew true, the callback runs in its own read-write
            // transaction, which commits when execute returns. The association is therefore stored
            // before the container and folder are created below.
            transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
                @Override
                public Void execute() throws Throwable {
                    // site1 is the source and site2 the target of ASSOC_SUB_PROJECT, making site2
                    // the sub-project whose content the consumer of site1 later reads.
                    _nodeService.createAssociation(site1.getNodeRef(), site2.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);
                    return null;
                }
            },false,true);
            
            // getContainer returns null when the site has no documentLibrary yet; in that case the
            // next step creates one as a plain cm:folder so the test can go on either way.
            NodeRef documentLibrary = _siteService.getContainer(site2.getShortName(), "documentLibrary");
            
            if(documentLibrary == null) {
                documentLibrary = _siteService.createContainer(site2.getShortName(), "documentLibrary", ContentModel.TYPE_FOLDER, null);
            }
            
            Assert.assertNotNull(documentLibrary);
            
            //Create Folder
            HashMap<QName, Serializable> props = new HashMap<QName, Serializable>();
            // The name is the value later read back as the restricted user. The title is the
            // property the user then tries to overwrite. The description uses Unicode escapes for
            // the non-ASCII letters.
            props.put(ContentModel.PROP_NAME, "testfolder");
            props.put(ContentModel.PROP_TITLE, "testfolder");
            props.put(ContentModel.PROP_DESCRIPTION, "En folder f\u00f6r test av beh\u00f6righeter.");
            // The folder sits directly under site2's document library through cm:contains. Its
            // association QName is in the content model namespace, with the same local name as its
            // cm:name.
            NodeRef testFolderRef = _nodeService.createNode(documentLibrary, ContentModel.ASSOC_CONTAINS, 
                        QName.createQName("http://www.alfresco.org/model/content/1.0", "testfolder"), 
                        ContentModel.TYPE_FOLDER, props).getChildRef();
            
            //Add user as SiteConsumer in the project site
            final String siteConsumerUser = "siteconsumer" + System.currentTimeMillis();
            // The timestamp suffix gives a user name unused by earlier runs, so createUser does
            // not meet an existing account.
            createUser(siteConsumerUser);
                 
            // The user becomes a member of site1 only, the parent project, and gets no membership
            // in site2 where the folder lives.
            this._siteService.setMembership(site1.getShortName(), siteConsumerUser, "SiteConsumer");
            
            //Set currentuser
            _authenticationComponent.setCurrentUser(siteConsumerUser);
            
            // Reading cm:name must succeed as the consumer, or the assertion below fails. The
            // setProperty call that follows is the write expected to throw AccessDeniedException.
            String property = (String)_nodeService.getProperty(testFolderRef, ContentModel.PROP_NAME);
            Assert.assertEquals(property, "testfolder");
            
            //Try to change the title on the folder
            this._nodeService.setProperty(testFolderRef, ContentModel.PROP_TITLE, "ny titel");            
                    
        }finally{
            // The sub-project site is deleted before its parent.
            deleteSite(site2);
            deleteSite(site1);
        }    
    }
    
    @Test
    @Ignore
    public void testDatalistsLinksAndRulesAndCategoriesExists(){
        // Each site below is created in its own new read-write transaction (readOnly false,
        // requiresNew true), so each is committed before the next one is created and before the
        // associations are added.
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
        //Create site
        final SiteInfo projectSite = transactionHelper.doInTransaction(new RetryingTransactionCallback<SiteInfo>() {
            @Override
            public SiteInfo execute() throws Throwable {
                // If the helper retries the transaction, execute runs again and
                // System.currentTimeMillis gives a new short name, so a retry never reuses the
                // name of a half-created site.
                SiteInfo projectSite = createSite("lyse-project", "projectSite" + System.currentTimeMillis(), SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
                return projectSite;
            }
        },false,true);
        Assert.assertNotNull(projectSite);
        // As in the first test, the aspect is expected to be present right after creation, since
        // this file never adds it.
        Assert.assertTrue(this._nodeService.hasAspect(projectSite.getNodeRef(), LyseProjectModel.ASPECT_SUPPLEMENTARY_PROJECT_INFORMATION));
        
        // The first argument passed to createSite differs for every site below, while the type
        // argument is always LyseProjectModel.TYPE_PROJECT. The per-site links, folders, lists and
        // categories checked later are asserted per site.
        SiteInfo epcSite = transactionHelper.doInTransaction(new RetryingTransactionCallback<SiteInfo>() {
            @Override
            public SiteInfo execute() throws Throwable {
                SiteInfo epcSite = createSite("contractor-project", "contractorSite" + System.currentTimeMillis(), SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
                return epcSite;
            }
        },false,true);
        Assert.assertNotNull(epcSite);
        
        SiteInfo interfaceSite = transactionHelper.doInTransaction(new RetryingTransactionCallback<SiteInfo>(){
            @Override
            public SiteInfo execute() throws Throwable {
                // HandleProjectIntegrationTest.this names the enclosing test instance from inside
                // the anonymous callback; it calls the same createSite as the unqualified calls
                // above.
                SiteInfo site = HandleProjectIntegrationTest.this.createSite("interface-site", "interfaceSite" + System.currentTimeMillis(), SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
                return site;
            }
            
        },false,true);
        Assert.assertNotNull(interfaceSite);
        
        SiteInfo hseSite = transactionHelper.doInTransaction(new RetryingTransactionCallback<SiteInfo>(){
            @Override
            public SiteInfo execute() throws Throwable {
                SiteInfo site = HandleProjectIntegrationTest.this.createSite("hse-site", "interfaceSite" + System.currentTimeMillis(), SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
                return site;
            }
        },false,true);
        Assert.assertNotNull(hseSite);
        
        SiteInfo mccSite = transactionHelper.doInTransaction(new RetryingTransactionCallback<SiteInfo>(){
            @Override
            public SiteInfo execute() throws Throwable {
                SiteInfo site = HandleProjectIntegrationTest.this.createSite("mcc-site", "mccSite" + System.currentTimeMillis(), SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
                return site;
            }
        },false,true);
        Assert.assertNotNull(mccSite);
        
        SiteInfo civilSite = transactionHelper.doInTransaction(new RetryingTransactionCallback<SiteInfo>(){
            @Override
            public SiteInfo execute() throws Throwable {
                SiteInfo site = HandleProjectIntegrationTest.this.createSite("civil-site", "civilSite" + System.currentTimeMillis(), SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
                return site;
            }
        },false,true);
        Assert.assertNotNull(civilSite);
        
        SiteInfo engineeringSite = transactionHelper.doInTransaction(new RetryingTransactionCallback<SiteInfo>(){
            @Override
            public SiteInfo execute() throws Throwable {
                SiteInfo site = HandleProjectIntegrationTest.this.createSite("epc-engineering-site", "engineeringSite" + System.currentTimeMillis(), SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
                return site;
            }            
        },false,true);
        Assert.assertNotNull(engineeringSite);
        
        SiteInfo psSite = transactionHelper.doInTransaction(new RetryingTransactionCallback<SiteInfo>(){
            @Override
            public SiteInfo execute() throws Throwable {
                SiteInfo site = HandleProjectIntegrationTest.this.createSite("ps-site", "psSite" + System.currentTimeMillis(), SiteVisibility.MODERATED, LyseProjectModel.TYPE_PROJECT, null);
                return site;
            }            
        },false,true);
        Assert.assertNotNull(psSite);
       
       
        try{
            //Set the dependency from the parent site
            _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
            // The current user is set to admin again before the associations are written, and all
            // seven are created in one new transaction that commits as a unit. Four children use
            // ASSOC_SUB_PROJECT (epc, hse, engineering, ps); interface, mcc and civil each use
            // their own association type.
            transactionHelper.doInTransaction(new RetryingTransactionCallback<Void>() {
                @Override
                public Void execute() throws Throwable {
                    HandleProjectIntegrationTest.this._nodeService.createAssociation(projectSite.getNodeRef(), epcSite.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);
                    HandleProjectIntegrationTest.this._nodeService.createAssociation(projectSite.getNodeRef(), interfaceSite.getNodeRef(), LyseProjectModel.ASSOC_INTERFACE_PROJECT);
                    HandleProjectIntegrationTest.this._nodeService.createAssociation(projectSite.getNodeRef(), hseSite.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);
                    HandleProjectIntegrationTest.this._nodeService.createAssociation(projectSite.getNodeRef(), mccSite.getNodeRef(), LyseProjectModel.ASSOC_MCC_PROJECT);
                    HandleProjectIntegrationTest.this._nodeService.createAssociation(projectSite.getNodeRef(), civilSite.getNodeRef(), LyseProjectModel.ASSOC_CIVIL_PROJECT);
                    HandleProjectIntegrationTest.this._nodeService.createAssociation(projectSite.getNodeRef(), engineeringSite.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);
                    HandleProjectIntegrationTest.this._nodeService.createAssociation(projectSite.getNodeRef(), psSite.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);
                    return null;
                }
            },false,true);
            
            //Parent site tests
            //Check that we have the link for project site
            Assert.assertTrue(linkExists(projectSite, "Stakeholders"));            
            //Check that we have the folders for project site
            NodeRef documentLibrary = _siteService.getContainer(projectSite.getShortName(), "documentLibrary");
            
            // Folder checks go two levels deep: the site's documentLibrary container, then an
            // Attachments folder, then named subfolders, each found by exact cm:name through
            // getChildByName.
            NodeRef attachmentsFolder = _nodeService.getChildByName(documentLibrary, ContentModel.ASSOC_CONTAINS, "Attachments");
            Assert.assertNotNull(attachmentsFolder);
            
            NodeRef stakeholdersFolder = _nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, "Stakeholders");
            Assert.assertNotNull(stakeholdersFolder);
            
            // Data lists live under the site's dataLists container, and
            // projectService.getDataListByName looks a list up by name inside that container.
            NodeRef datalistContainer = _siteService.getContainer(projectSite.getShortName(), "dataLists");
            
            //Check that we have the datalist for the project site
            Assert.assertNotNull(projectService.getDataListByName(datalistContainer, "Stakeholders"));
            
            //EPC Site test. Check that we have the links, folder and datalists for the EPC site.
            Assert.assertTrue(linkExists(epcSite, "NCR"));
            // linkExists matches the link title property, not cm:name, so these strings must equal
            // the titles of the link nodes.
            Assert.assertTrue(linkExists(epcSite, "Correspondence"));
            Assert.assertTrue(linkExists(epcSite, "Milestones and Invoicing"));
            
            // documentLibrary and attachmentsFolder are reused variables; from here on they point
            // to the EPC site, not the project site.
            documentLibrary = _siteService.getContainer(epcSite.getShortName(), "documentLibrary");
            
            attachmentsFolder = _nodeService.getChildByName(documentLibrary, ContentModel.ASSOC_CONTAINS, "Attachments");
            Assert.assertNotNull(attachmentsFolder);
            
            NodeRef documentListFolder = _nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, "Contractors Documents");
            Assert.assertNotNull(documentListFolder);
            
            NodeRef correspondenceFolder = _nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, "Correspondence");
            Assert.assertNotNull(correspondenceFolder);
            
            NodeRef contractFolder = _nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, "Contract");
            Assert.assertNotNull(contractFolder);
            
            NodeRef monthlyReportsFolder = _nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, "Monthly Reports");
            Assert.assertNotNull(monthlyReportsFolder);
            
            NodeRef invoicesFolder = _nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, "Invoices");
            Assert.assertNotNull(invoicesFolder);
            
            NodeRef milestonesFolder = _nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, "Milestones and invoicing");
            Assert.assertNotNull(milestonesFolder);
            
            NodeRef ncrFolder = _nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, "NCR");
            Assert.assertNotNull(ncrFolder);
            
            NodeRef voVorFolder = _nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, "VO-VOR");
            Assert.assertNotNull(voVorFolder);
            
            NodeRef variousDocumentsFolder = _nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, "Various Documents and Presentations");
            Assert.assertNotNull(variousDocumentsFolder);
            
            NodeRef meetingMinutesFolder = _nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, "Meetings");
            Assert.assertNotNull(meetingMinutesFolder);
            
            // The EPC data lists are checked by comparing the stored item type with literal
            // prefixed strings, for example "lysedl:ncrList". This is unlike assertDatalistExists,
            // which derives the expected string from a QName.
            NodeRef contractorDatalistContainer = _siteService.getContainer(epcSite.getShortName(), "dataLists");
            
            // DataListModel.PROP_DATALIST_ITEM_TYPE holds the item type as a prefixed string,
            // which is why the property is cast to String and compared as text.
            NodeRef actionListNodeRef = projectService.getDataListByName(contractorDatalistContainer, "Actions");            
            String datalistItemType = (String)_nodeService.getProperty(actionListNodeRef, DataListModel.PROP_DATALIST_ITEM_TYPE);
            Assert.assertEquals("lysedl:genericActionList", datalistItemType);
                       
            NodeRef cdlListNodeRef = projectService.getDataListByName(contractorDatalistContainer, "Contractors Documents");
            datalistItemType = (String)_nodeService.getProperty(cdlListNodeRef, DataListModel.PROP_DATALIST_ITEM_TYPE);
            Assert.assertEquals("lysedl:cdlDataList", datalistItemType);
             
            NodeRef ncrListNodeRef = projectService.getDataListByName(contractorDatalistContainer, "NCR");
            datalistItemType = (String)_nodeService.getProperty(ncrListNodeRef, DataListModel.PROP_DATALIST_ITEM_TYPE);
            Assert.assertEquals("lysedl:ncrList", datalistItemType);
            
            NodeRef correspondenceListNodeRef = projectService.getDataListByName(contractorDatalistContainer, "Correspondence");
            datalistItemType = (String)_nodeService.getProperty(correspondenceListNodeRef, DataListModel.PROP_DATALIST_ITEM_TYPE);
            Assert.assertEquals("lysedl:correspondenceItem", datalistItemType);
                        
            NodeRef milestonesListNodeRef = projectService.getDataListByName(contractorDatalistContainer, "Milestones and invoicing");
            datalistItemType = (String)_nodeService.getProperty(milestonesListNodeRef, DataListModel.PROP_DATALIST_ITEM_TYPE);
            Assert.assertEquals("lysedl:milestoneItem", datalistItemType);
            
            NodeRef contractListNodeRef = projectService.getDataListByName(contractorDatalistContainer, "Contract");
            datalistItemType = (String)_nodeService.getProperty(contractListNodeRef, DataListModel.PROP_DATALIST_ITEM_TYPE);
            Assert.assertEquals("lysedl:contractDataList", datalistItemType);
            
            NodeRef monthlyReportListNodeRef = projectService.getDataListByName(contractorDatalistContainer, "Monthly Reports");
            datalistItemType = (String)_nodeService.getProperty(monthlyReportListNodeRef, DataListModel.PROP_DATALIST_ITEM_TYPE);
            Assert.assertEquals("lysedl:monthlyReport", datalistItemType);
            
            NodeRef varioutDocsAndPresentationsListNodeRef = projectService.getDataListByName(contractorDatalistContainer, "Various Documents and Presentations");
            datalistItemType = (String)_nodeService.getProperty(varioutDocsAndPresentationsListNodeRef, DataListModel.PROP_DATALIST_ITEM_TYPE);
            Assert.assertEquals("lysedl:document", datalistItemType);
            
            NodeRef meetingMinutesListNodeRef = projectService.getDataListByName(contractorDatalistContainer, "Meetings");
            datalistItemType = (String)_nodeService.getProperty(meetingMinutesListNodeRef, DataListModel.PROP_DATALIST_ITEM_TYPE);
            Assert.assertEquals("lysedl:hseMeetingList",datalistItemType);           
            
            //EPC categories test
            _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
            // The root categories of the general classification aspect in the workspace
            // SpacesStore are fetched; this only asserts that the call returns a collection.
            Collection<ChildAssociationRef> rootCategories = this.categoryService.getRootCategories(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, ContentModel.ASPECT_GEN_CLASSIFIABLE);
            Assert.assertNotNull(rootCategories);
            
            // Site categories are expected under the path Lyse, then Prosjekt, then a category
            // named exactly after each site's short name.
            NodeRef lyseRootCategory = getCategory("Lyse");
            Assert.assertNotNull(lyseRootCategory);
            
            // Subcategories hang off their parent through cm:subcategories, so getChildByName uses
            // that association type rather than cm:contains.
            NodeRef projectRoot = _nodeService.getChildByName(lyseRootCategory, ContentModel.ASSOC_SUBCATEGORIES, "Prosjekt");
            Assert.assertNotNull(projectRoot);
            
            // The EPC category root is named after epcSite's generated short name, including its
            // timestamp suffix, so it is unique to this run.
            NodeRef epcCategoryRoot = _nodeService.getChildByName(projectRoot, ContentModel.ASSOC_SUBCATEGORIES, epcSite.getShortName());
            Assert.assertNotNull(epcCategoryRoot);
            Assert.assertNotNull("EPC category root not found",epcCategoryRoot);
            
            // Depth.IMMEDIATE returns only direct subcategories of the site root; nested
            // categories below them are not included in the comparison.
            Collection<ChildAssociationRef> epcCategoriesAssoc = this.categoryService.getChildren(epcCategoryRoot, CategoryService.Mode.SUB_CATEGORIES, CategoryService.Depth.IMMEDIATE);
            
            List<String> actualCategories = new ArrayList<String>();
            
            // Category nodes are compared by cm:name, so the list holds one name per immediate
            // subcategory, in whatever order the service returns them.
            for(ChildAssociationRef childAssoc : epcCategoriesAssoc){
                actualCategories.add((String)_nodeService.getProperty(childAssoc.getChildRef(), ContentModel.PROP_NAME));
            }
            
            List<String> expectedCategories = Arrays.asList(
                    "Actions-Documents-type-listbox1",
                    "Actions-Documents-type-listbox2",
                    "Actions-Documents-type-listbox3",
                    "Actions-Documents-type-listbox4",
                    "contract-Area-system",
                    "contract-Title-1",
                    "contract-Title-2",
                    "ContractorDocs-Area-system",
                    "ContractorDocs-Document-type",
                    "ContractorDocs-Title-1",
                    "Documents-area",
                    "Documents-Documents-area",
                    "Documents-Documents-status",
                    "Documents-Documents-type",
                    "Documents-Documents-type-listbox1",
                    "Documents-Documents-type-listbox2",
                    "Documents-Documents-type-listbox3",
                    "Documents-Documents-type-listbox4",
                    "Documents-status",
                    "Documents-type",
                    "EPC-Meeting-types",
                    "MC-Package",
                    "Milestones-Milestone",
                    "PO-Numre",
                    "SiteQueries-Type",
                    "VariousDocs-Document-type"
            );

            // The interface site checks use the helpers, which look up the container by short name
            // and assert at each level with a message.
            assertAttachmentsFolderExists(interfaceSite.getShortName(), "Interface Requirement list");
            assertAttachmentsFolderExists(interfaceSite.getShortName(), "Meetings");
            assertAttachmentsFolderExists(interfaceSite.getShortName(), "Various Documents and Presentations");
            assertAttachmentsFolderExists(interfaceSite.getShortName(), "Master Equipment list");
            assertAttachmentsFolderExists(interfaceSite.getShortName(), "Logistic Schedule");
            
            // Each call asserts that the list exists and that its stored item type equals the
            // given QName in prefixed form, for example "lysedl:contactType" if that were the
            // prefix string of the QName.
            assertDatalistExists(interfaceSite.getShortName(), "Contact list", LyseDatalistModel.TYPE_CONTACT);
            assertDatalistExists(interfaceSite.getShortName(), "Interface Requirement List", LyseDatalistModel.TYPE_IRL_LIST);
            assertDatalistExists(interfaceSite.getShortName(), "Actions", LyseDatalistModel.TYPE_GENERIC_ACTION_LIST);
            // The returned ref of the interface site's Meetings list replaces the EPC Meetings ref
            // held in this variable and is used for the permission check below.
            meetingMinutesListNodeRef = assertDatalistExists(interfaceSite.getShortName(), "Meetings", LyseDatalistModel.TYPE_HSE_MEETING_LIST);
            assertDatalistExists(interfaceSite.getShortName(), "Various Documents and Presentations", LyseDatalistModel.TYPE_DOCUMENT);
            assertDatalistExists(interfaceSite.getShortName(), "Master Equipment List", LyseDatalistModel.TYPE_MEL_LIST);
            assertDatalistExists(interfaceSite.getShortName(), "Logistic Schedule", LyseDatalistModel.TYPE_LOS_LIST);
            
            //interface site roles
            String siteCompanyRepRoleGroup = this._siteService.getSiteRoleGroup(interfaceSite.getShortName(), "SiteCompanyRep");
            // The SiteCompanyRep role is looked up on the interface site, and the check requires
            // only that a group name comes back.
            Assert.assertNotNull(siteCompanyRepRoleGroup);
            
            // The interface site's Meetings data list must inherit its parent's permissions rather
            // than carry broken inheritance.
            Assert.assertTrue(_permissionService.getInheritParentPermissions(meetingMinutesListNodeRef));
            
            //Interface categories test
            NodeRef interfaceCategoryRoot = _nodeService.getChildByName(projectRoot, ContentModel.ASSOC_SUBCATEGORIES, interfaceSite.getShortName());
            // Interface categories sit under the same Prosjekt node, keyed by the interface site's
            // short name.
            Assert.assertNotNull("Interface category root not found", interfaceCategoryRoot);
           
            
            // The interface, HSE and MCC blocks repeat the same pattern: find the site's category
            // root, list its immediate subcategories, collect their cm:name values into a fresh
            // list and compare them with an expected list.
            Collection<ChildAssociationRef> interfaceCategories = this.categoryService.getChildren(interfaceCategoryRoot, CategoryService.Mode.SUB_CATEGORIES, CategoryService.Depth.IMMEDIATE);
            
            actualCategories = new ArrayList<String>();
            
            for(ChildAssociationRef childAssoc : interfaceCategories){
                actualCategories.add((String)_nodeService.getProperty(childAssoc.getChildRef(), ContentModel.PROP_NAME));
            }
            
            expectedCategories = Arrays.asList(
                    "Actions-Documents-type-listbox1",
                    "Actions-Documents-type-listbox2",
                    "Actions-Documents-type-listbox3",
                    "Actions-Documents-type-listbox4",
                    "Area-Layout",
                    "Areas",
                    "EPC-Meeting-types",
                    "Occupied-Area",
                    "Occupied-Quay",
                    "Revision-no"
            );
            
            // containsInAnyOrder requires the two lists to match one-for-one, so a missing name,
            // an extra name or a duplicate fails the test, while the order does not matter. With
            // ten expected names, exactly ten subcategories must exist.
            Assert.assertThat(actualCategories, Matchers.containsInAnyOrder(expectedCategories.toArray()));
            
            Assert.assertNotNull("Interface categories not found", interfaceCategories);
            
            //HSE site folders
            assertAttachmentsFolderExists(hseSite.getShortName(), "SJA");
            // The HSE folders are checked under the HSE site's own Attachments folder; the
            // expected names differ from the data list names below in some cases, such as "Various
            // Documents" for both but "Natural environment control" only for the folder.
            assertAttachmentsFolderExists(hseSite.getShortName(), "Risks and Risk Reducing Measures");
            assertAttachmentsFolderExists(hseSite.getShortName(), "Various Documents");
            assertAttachmentsFolderExists(hseSite.getShortName(), "Natural environment control");
            
            //Hse site datalists
            assertDatalistExists(hseSite.getShortName(), "Risks and Risk Reducing Measures", LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES);
            // The HSE site is expected to hold seven data lists, each with its own item type;
            // "Actions" and "Meetings" use the same item types as the lists of those names on the
            // interface site.
            assertDatalistExists(hseSite.getShortName(), "SJA", LyseDatalistModel.TYPE_HSE_SJA_LIST);
            assertDatalistExists(hseSite.getShortName(), "RUI", LyseDatalistModel.TYPE_RUI_LIST);
            assertDatalistExists(hseSite.getShortName(), "Meetings", LyseDatalistModel.TYPE_HSE_MEETING_LIST);
            assertDatalistExists(hseSite.getShortName(), "Actions", LyseDatalistModel.TYPE_GENERIC_ACTION_LIST);
            assertDatalistExists(hseSite.getShortName(), "Natural Environment Control", LyseDatalistModel.TYPE_NEC_LIST);
            assertDatalistExists(hseSite.getShortName(), "Various Documents", LyseDatalistModel.TYPE_HSE_VARIOUS_DOCUMENTS_LIST);
            
            //HSE categories test
            NodeRef hseCategoryRoot = _nodeService.getChildByName(projectRoot, ContentModel.ASSOC_SUBCATEGORIES, hseSite.getShortName());
            // The message is reported when the HSE site has no category root under Prosjekt.
            Assert.assertNotNull("HSE category root not found",hseCategoryRoot);
            
            Collection<ChildAssociationRef> hseCategories = this.categoryService.getChildren(hseCategoryRoot, CategoryService.Mode.SUB_CATEGORIES, CategoryService.Depth.IMMEDIATE);
            
            actualCategories = new ArrayList<String>();
            
            for(ChildAssociationRef childAssoc : hseCategories){
                actualCategories.add((String)_nodeService.getProperty(childAssoc.getChildRef(), ContentModel.PROP_NAME));
            }
            
            expectedCategories = Arrays.asList(
                    "Actions-Documents-type-listbox1",
                    "Actions-Documents-type-listbox2",
                    "Actions-Documents-type-listbox3",
                    "Actions-Documents-type-listbox4",
                    "Category",
                    "company-comment",
                    "Language",
                    "Meeting-type",
                    "nec-form",
                    "Risk-phases",
                    "RRM-Area",
                    "RRM-Category",
                    "RRM-Phase",
                    "RUI-area",
                    "RUI-generic-listbox1",
                    "RUI-generic-listbox2",
                    "RUI-generic-listbox3",
                    "RUI-severity",
                    "RUI-type",
                    "VariousDocumentType"
            );
            
            // As with the interface site, the HSE subcategory names must match the twenty expected
            // names exactly, in any order.
            Assert.assertThat(actualCategories, Matchers.containsInAnyOrder(expectedCategories.toArray()));
            
            Assert.assertNotNull("HSE categories not found", hseCategories);
            
            //PS site folders
            assertAttachmentsFolderExists(psSite.getShortName(), "Meetings");
            
            //PS site datalists
            assertDatalistExists(psSite.getShortName(), "Documents", LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST);
            
            // The PS Documents list is looked up a second time so the test can check that it also
            // carries the generic properties metadata aspect, beyond the item-type check done by
            // the helper.
            NodeRef datalistContainerRef = this._siteService.getContainer(psSite.getShortName(), "dataLists");
            NodeRef genericDocsRef = projectService.getDataListByName(datalistContainerRef, "Documents");
            Assert.assertTrue(_nodeService.hasAspect(genericDocsRef, LyseModel.ASPECT_GENERIC_PROPERTIES_METADATA));

            assertDatalistExists(psSite.getShortName(), "Actions", LyseDatalistModel.TYPE_GENERIC_ACTION_LIST);
            assertDatalistExists(psSite.getShortName(), "Meetings", LyseDatalistModel.TYPE_HSE_MEETING_LIST);
            
            //MCC folders
            assertAttachmentsFolderExists(mccSite.getShortName(), "MC packages");
            // Folder names here are matched as written, with "Various documents" in lower case
            // after the first word.
            assertAttachmentsFolderExists(mccSite.getShortName(), "Various documents");
            
            //MCC datalists
            assertDatalistExists(mccSite.getShortName(), "Actions", LyseDatalistModel.TYPE_GENERIC_ACTION_LIST);
            // The MCC site is expected to have an Actions list with the shared generic action type
            // and an MC packages list with its own type.
            assertDatalistExists(mccSite.getShortName(), "MC packages", LyseDatalistModel.TYPE_MCC_PACKAGES);
            
            //CIVIL links, folders and datalists
            Assert.assertTrue(linkExists(civilSite, "Correspondence"));
            // The civil site gets one link, three Attachments subfolders and three data lists
            // whose names match the folders.
            assertAttachmentsFolderExists(civilSite.getShortName(), "Correspondence");
            assertAttachmentsFolderExists(civilSite.getShortName(), "Milestones and invoicing");
            assertAttachmentsFolderExists(civilSite.getShortName(), "Quality control");

            // The civil Correspondence and Milestones lists use civil-specific item types, not the
            // correspondence and milestone types asserted for the EPC site.
            assertDatalistExists(civilSite.getShortName(), "Correspondence", LyseDatalistModel.TYPE_CIVIL_CORRESPONDENCE_ITEM);
            assertDatalistExists(civilSite.getShortName(), "Milestones and invoicing", LyseDatalistModel.TYPE_CIVIL_MILESTONE);
            assertDatalistExists(civilSite.getShortName(), "Quality control", LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL);
            
            
            //MCC categories
            NodeRef mccCategoryRoot = _nodeService.getChildByName(projectRoot, ContentModel.ASSOC_SUBCATEGORIES, mccSite.getShortName());
            // The MCC category root is found under Prosjekt by the MCC site's short name, like the
            // other sites.
            Assert.assertNotNull("MCC category root not found",mccCategoryRoot);
            
            Collection<ChildAssociationRef> mccCategories = this.categoryService.getChildren(mccCategoryRoot, CategoryService.Mode.SUB_CATEGORIES, CategoryService.Depth.IMMEDIATE);
            
            actualCategories = new ArrayList<String>();
            
            for(ChildAssociationRef childAssoc : mccCategories){
                actualCategories.add((String)_nodeService.getProperty(childAssoc.getChildRef(), ContentModel.PROP_NAME));
            }
            
            expectedCategories = Arrays.asList(
                    "Actions-Documents-type-listbox1",
                    "Actions-Documents-type-listbox2",
                    "Actions-Documents-type-listbox3",
                    "Actions-Documents-type-listbox4",
                    "MCC-Packages-Area",
                    "Safe-Work-Permit-Areas",
                    "Safe-Work-Permit-Rooms",
                    "Signal-Control-System",
                    "Signal-Test-Status-Local",
                    "Signal-Test-Status-Remote",
                    "Signal-Type",
                    "VariousDocumentType"
            );
            
            // The MCC site must have exactly these twelve immediate subcategories, in any order.
            Assert.assertThat(actualCategories, Matchers.containsInAnyOrder(expectedCategories.toArray()));
            
            Assert.assertNotNull("MCC categories not found", mccCategories);
            
        }finally{
            //Delete the sites that have been created
            deleteSite(epcSite);
            // The remaining child sites are deleted here, each created in its own transaction
            // above, and the parent project site is deleted last.
            deleteSite(hseSite);
            deleteSite(civilSite);
            deleteSite(engineeringSite);
            deleteSite(psSite);
            deleteSite(interfaceSite);
            deleteSite(mccSite);
            deleteSite(projectSite);
        }
         
    }
    
    /**
     * Fails with an AssertionError at the first missing level: the site's documentLibrary
     * container, its Attachments folder, or the named subfolder. Names are matched by cm:name
     * through cm:contains children.
     */
    private void assertAttachmentsFolderExists(String siteName, String folderName) {
        NodeRef documentLibrary = _siteService.getContainer(siteName, "documentLibrary");
        Assert.assertNotNull(documentLibrary);
        
        // Every site is expected to keep its folders under one Attachments folder rather than
        // directly in the document library.
        NodeRef attachmentsFolder = _nodeService.getChildByName(documentLibrary, ContentModel.ASSOC_CONTAINS, "Attachments");
        Assert.assertNotNull("Attachments folder does not exist", attachmentsFolder);
        
        // Only the existence of the folder is checked; its type and contents are not.
        NodeRef folder = _nodeService.getChildByName(attachmentsFolder, ContentModel.ASSOC_CONTAINS, folderName);
        Assert.assertNotNull(folder);
    }
    
    /**
     * Asserts that the site has a dataLists container and a list of the given name, and that the
     * list's stored item type equals datalistType in prefixed form. It returns the list's NodeRef
     * so callers can make further checks on it.
     */
    private NodeRef assertDatalistExists(String siteName, String datalistName, QName datalistType) {
        NodeRef datalistContainerRef = this._siteService.getContainer(siteName, "dataLists");
        
        Assert.assertNotNull("Data list container not found for site " + siteName, datalistContainerRef);
        
        NodeRef datalistRef = this.projectService.getDataListByName(datalistContainerRef, datalistName);
        
        Assert.assertNotNull(String.format("Data list '%s' does not exist for site '%s'", datalistName, siteName), datalistRef);
        
        String datalistTypeString = (String) _nodeService.getProperty(datalistRef, DataListModel.PROP_DATALIST_ITEM_TYPE);
        // toPrefixString converts the QName with the namespace service's prefix mappings, so a
        // QName whose namespace maps to lysedl and whose local name is ncrList is compared as
        // "lysedl:ncrList", the same form the property holds.
        Assert.assertEquals(datalistType.toPrefixString(_namespaceService), datalistTypeString);
        
        // Returning the ref lets a caller reuse the list node without another lookup, as done for
        // the interface site's Meetings list.
        return datalistRef;
    }
    
    /**
     * Returns true only when the site's links container has a cm:contains child whose link title
     * equals linkTitle exactly. A null site or title, a missing links container, or no matching
     * child all give false, and no assertion is made here.
     */
    public boolean linkExists(SiteInfo site, String linkTitle) {
        if(site != null && linkTitle != null) {
            // The container is looked up by the site's short name; a site with no links container
            // yields null here.
            NodeRef linksContainer = this._siteService.getContainer(site.getShortName(), "links");
            
            // Without this check the next call would receive a null parent; an absent container is
            // treated as "no such link".
            if(linksContainer == null) {
                return false;
            }
            
            // RegexQNamePattern.MATCH_ALL accepts every child association name, so all cm:contains
            // children are scanned regardless of their QNames.
            List<ChildAssociationRef> linksAssocs = _nodeService.getChildAssocs(linksContainer, ContentModel.ASSOC_CONTAINS, RegexQNamePattern.MATCH_ALL);
            
            for(ChildAssociationRef childAssoc : linksAssocs){
                // The comparison uses LinksModel.PROP_TITLE, not cm:name, so a link whose node
                // name differs from its title is still found by its title.
                String name = (String)_nodeService.getProperty(childAssoc.getChildRef(), LinksModel.PROP_TITLE);
                // linkTitle is known to be non-null here, so calling equals on it is safe even
                // when a link node has no title; the scan stops at the first match.
                if(linkTitle.equals(name)) {
                    return true;
                }
            }
            
            return false;
            
        } else {
            return false;
        }
    }
    
    
}
