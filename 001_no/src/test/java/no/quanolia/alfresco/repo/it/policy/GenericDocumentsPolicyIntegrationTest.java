/*
 * Integration tests for what the repository does when generic document items are created in a
 * contractor site's data list, checked by asserting on the nodes and permissions that exist
 * afterwards. Setup runs a one-time part per class: it builds a project site, links a contractor
 * site to it as a sub-project and makes sure the data list exists. On every test it then creates
 * three fresh users and places them in the site and in its contractor-rep and company-rep role
 * groups. Each test switches the current user before creating nodes or checking permissions, so
 * every hasPermission result depends on which user was set last.
 */
package no.quanolia.alfresco.repo.it.policy;

import java.util.List;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.it.InitClassHelper;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.model.FileInfo;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint="http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class GenericDocumentsPolicyIntegrationTest extends AbstractLyseRepoIntegrationTest{
	
	
	/**
	 * Static so the sites made on the first setup call survive into later test instances, which
	 * skip site creation.
	 */
	private static SiteInfo contractorSite;
	private static SiteInfo projectSite;
	/**
	 * Set anew before every test with a millisecond suffix; cleanUp and cleanUserAndSite delete
	 * users by these names.
	 */
	private String siteManagerUser;
	private String contractorUser;
	private String companyUser;
	private NodeRef companyUserNodeRef;
	private NodeRef siteManagerUserNodeRef;
	private NodeRef contractorUserNodeRef;
	/**
	 * Records per class whether the one-time setup has run: setup checks isClassInitialzed and
	 * marks it done with disableNotNeededInBeforeClass.
	 */
	private final static InitClassHelper initClassHelper = new InitClassHelper(GenericDocumentsPolicyIntegrationTest.class);
	
	
	
	/**
	 * Runs before every test despite its name; only the guarded block is once per class, while
	 * users and memberships are recreated each time. It starts as admin because site, user and
	 * group changes need those rights, and it ends by clearing the security context, so each test
	 * must set its own user.
	 */
	@Before
	public void beforeClassSetup() {
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		if(!initClassHelper.isClassInitialzed()){
			projectSite = createSite("lyse-project",
									"projectSite"+System.currentTimeMillis(),
									SiteVisibility.PRIVATE,
									LyseProjectModel.TYPE_PROJECT,
									null);
			Assert.assertNotNull(projectSite);
			 
			// Created in its own writable transaction (readOnly false, requiresNew true), so the
			// site is committed before its containers are queried below.
			contractorSite = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<SiteInfo>() {

				@Override
				public SiteInfo execute() throws Throwable {
					return createSite("contractor-project",
							"firstSite"+System.currentTimeMillis(),
							SiteVisibility.PRIVATE,
							LyseProjectModel.TYPE_PROJECT,
							null);
				}
			},false,true);
			Assert.assertNotNull(contractorSite);
			
			// A missing dataLists container fails the whole setup rather than a single test.
			if(!_siteService.hasContainer(contractorSite.getShortName(), "dataLists")){
				Assert.fail("Datalist container gone missing!");
			}
			NodeRef datalistContainer = _siteService.getContainer(contractorSite.getShortName(), "dataLists");
			// The generic document list is created only when no list named Documents is found, so
			// setup never adds a second one.
			NodeRef genericDocList = projectService.getDataListByName(datalistContainer, "Documents");
			if(genericDocList == null){
				projectService.createDatalistAndCategoryAndLink(datalistContainer,
															"Generic Documents",
															"Generic Documents",
															"Das verklauringenungen",
															"lysedl:genericDocumentList",
															contractorSite,
															"");
			}
			// The project site is the source and the contractor site the target of the sub-project
			// association.
			_nodeService.createAssociation(projectSite.getNodeRef(), contractorSite.getNodeRef(), LyseProjectModel.ASSOC_SUB_PROJECT);
			initClassHelper.disableNotNeededInBeforeClass();
			
		}
		
		// Each name is a role prefix plus the current time in milliseconds, so users made in the
		// same millisecond still differ by prefix.
		siteManagerUser = "sitemanager"+System.currentTimeMillis();
		siteManagerUserNodeRef = createUser(siteManagerUser);
		
		contractorUser = "contractor"+System.currentTimeMillis();
		contractorUserNodeRef = createUser(contractorUser);
		
		companyUser = "company"+System.currentTimeMillis();
		companyUserNodeRef = createUser(companyUser);
		
		// Contractor and company users get the same site role here; the two group memberships
		// below are the only setup difference between them.
		setSiteMembership(contractorSite.getShortName(), siteManagerUser,"SiteManager");
		setSiteMembership(contractorSite.getShortName(), contractorUser,"SiteContributor");
		setSiteMembership(contractorSite.getShortName(), companyUser,"SiteContributor");
		
		// getSiteRoleGroup gives the group name for a role on this site; the contractor joins the
		// contractor-rep group and the company user the company-rep group.
		String siteContractorRepGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteContractorRep");
		_authorityService.addAuthority(siteContractorRepGroupShortName, contractorUser);
		
		String siteCompanyRepGroupShortName = _siteService.getSiteRoleGroup(contractorSite.getShortName(), "SiteCompanyRep");
		_authorityService.addAuthority(siteCompanyRepGroupShortName, companyUser);
		
		
		_authenticationComponent.clearCurrentSecurityContext();
	}
	
	/**
	 * Deletes the three per-test users through the base class.
	 */
	@Override
	protected void cleanUp() {
		deleteUser(siteManagerUser);
		deleteUser(contractorUser);
		deleteUser(companyUser);
	}
	
	/**
	 * Removes only authentication records, each guarded by authenticationExists, so users already
	 * gone are skipped; no site is touched.
	 */
	@Override
	protected void cleanUserAndSite() {
		if(_authenticationService.authenticationExists(siteManagerUser)){
			getServiceRegistry().getAuthenticationService().deleteAuthentication(siteManagerUser);
		}
		if(_authenticationService.authenticationExists(contractorUser)){
			getServiceRegistry().getAuthenticationService().deleteAuthentication(contractorUser);
		}
		if(_authenticationService.authenticationExists(companyUser)){
			getServiceRegistry().getAuthenticationService().deleteAuthentication(companyUser);
		}
	}
	
	
	/**
	 * Creates one generic document item under the given list as the current user, in a new
	 * writable transaction, so whatever node creation triggers is committed when this returns. The
	 * values are fixed: number 111, type 123, revision 0 and a constant revision date. The final
	 * properties map is filled inside the callback, so a retry puts the same keys and values
	 * again.
	 */
	private NodeRef createGdItem(final NodeRef genericDocumentList){
		final PropertyMap properties = new PropertyMap();
		NodeRef gdNodeRef = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {

			@Override
			public NodeRef execute() throws Throwable {
				properties.put(LyseModel.PROP_GENERIC_DOCUMENT_AREA, "Area");
				properties.put(LyseModel.PROP_GENERIC_DOCUMENT_STATUS, "Status");
				properties.put(LyseModel.PROP_GENERIC_TEXT_PROPERTY1, "textprop1");
				
				properties.put(LyseModel.PROP_DOCUMENT_NUMBER, "111");
				properties.put(LyseModel.PROP_DOCUMENT_TYPE, "123");
				properties.put(LyseModel.PROP_REV_NUMBER, "0");
				properties.put(LyseModel.PROP_REV_DATE, new DateTime(2014, 9, 24, 11, 0, 0, 0).toDate());
				
				// A random GUID association name keeps items from clashing; the map supplies all
				// property values at creation.
				NodeRef gdNodeRef = _nodeService.createNode(genericDocumentList, 
						ContentModel.ASSOC_CONTAINS,
						QName.createQName(GUID.generate()),
						LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST,
						properties).getChildRef();
				return gdNodeRef;
			}
		}, false, true);
		return gdNodeRef;
	}
	
	/**
	 * Fails the test when the dataLists container is missing; otherwise returns whatever list
	 * named Documents is found, which createGdItem then uses as the parent.
	 */
	private NodeRef getGenericDocumentsList(){
		if(!_siteService.hasContainer(contractorSite.getShortName(), "dataLists")){
			Assert.fail("Datalist container gone missing!");
		}
		NodeRef datalistContainer = _siteService.getContainer(contractorSite.getShortName(), "dataLists");
		NodeRef nodeRef = projectService.getDataListByName(datalistContainer, "Documents");
		
		return nodeRef;
	}
	
	/**
	 * Expects item creation to produce a child folder named Attachments, an attachment-folder
	 * association pointing at that same folder, and non-inherited permissions on the folder and on
	 * a file nested two folders below it.
	 */
	@Test
	public void test() {
		_authenticationComponent.setCurrentUser(contractorUser);
		
		NodeRef gdItem = createGdItem(getGenericDocumentsList());
		Assert.assertNotNull(gdItem);
		
		
		
		NodeRef childAttachmentsFolder = _nodeService.getChildByName(gdItem, LyseDatalistModel.ASSOC_CHILD_ATTACHMENTS, "Attachments");
		Assert.assertNotNull(childAttachmentsFolder);
		
		List<AssociationRef> targetAssocs = _nodeService.getTargetAssocs(gdItem, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);
		
		Assert.assertNotNull(targetAssocs);
		// Compares only the first target of the association with the child folder.
		Assert.assertEquals(childAttachmentsFolder, targetAssocs.get(0).getTargetRef());
		
		
		Assert.assertFalse(_permissionService.getInheritParentPermissions(childAttachmentsFolder));
		
		
		// These folders are created as contractorUser, inside the folder whose inheritance was
		// just shown to be off.
		FileInfo folder1 = _fileFolderService.create(childAttachmentsFolder, "Folder1", ContentModel.TYPE_FOLDER);
		FileInfo folder11 = _fileFolderService.create(folder1.getNodeRef(), "folder1-1", ContentModel.TYPE_FOLDER);
		
		PropertyMap properties = new PropertyMap();
		properties.put(ContentModel.PROP_NAME, "file1.txt");
		// The association name is the valid local name built from 1 in the content model
		// namespace, while the node's display name is file1.txt.
		NodeRef gdDocumentNodeRef =
		_nodeService.createNode(folder11.getNodeRef(),
				ContentModel.ASSOC_CONTAINS,
				QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, QName
						.createValidLocalName(String.valueOf(1))),
						ContentModel.TYPE_CONTENT, properties).getChildRef();
		
		
		// Content is written as contractorUser with update true, so the write is applied to the
		// node's content property.
		ContentWriter contentWriter = _contentService.getWriter(gdDocumentNodeRef, 
				ContentModel.PROP_CONTENT, true);
		contentWriter.setMimetype("text/plain");
		contentWriter.putContent("This is a placeholder file for a generic document. Use upload new revision in the Generic Document list to update the content");
		
		
		// Inheritance is expected off on the nested file as well, not only on the Attachments
		// folder.
		Assert.assertFalse(_permissionService.getInheritParentPermissions(gdDocumentNodeRef));
	}
	
	/**
	 * Each of the contractor and company users is expected to write its own item and that item's
	 * generic document, but not the other user's. Both may write the attachment container, yet
	 * folders and content created inside it are writable only by the user who created them.
	 */
	@Test
	public void permissions(){
		_authenticationComponent.setCurrentUser(contractorUser);

		NodeRef gdItem1 = createGdItem(getGenericDocumentsList());
		Assert.assertNotNull(gdItem1);
		
		//creater kan skrive til sitt eget item
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(gdItem1, PermissionService.WRITE));
		// hasPermission is evaluated for the current user, so switching users here changes the
		// result for the same node.
		_authenticationComponent.setCurrentUser(companyUser);
		//can ikke skrive til kontraktørs item
		Assert.assertEquals(AccessStatus.DENIED, _permissionService.hasPermission(gdItem1, PermissionService.WRITE));
		
		// Created as companyUser, so this item is the company user's own.
		NodeRef gdItem2 = createGdItem(getGenericDocumentsList());
		Assert.assertNotNull(gdItem2);
		//creater kan skrive til sitt eget item
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(gdItem2, PermissionService.WRITE));
		_authenticationComponent.setCurrentUser(contractorUser);
		//kan ikke skrive til et annet item
		Assert.assertEquals(AccessStatus.DENIED, _permissionService.hasPermission(gdItem2, PermissionService.WRITE));

		_authenticationComponent.setCurrentUser(contractorUser);
		// Expects item creation to have linked a document by the generic document association;
		// only the first target is checked.
		NodeRef gdDocumentNodeRef1 = _nodeService.getTargetAssocs(gdItem1, LyseModel.ASSOC_GENERIC_DOCUMENT).get(0).getTargetRef();
		//kan skrive eller oppdatere dokumentet
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(gdDocumentNodeRef1, PermissionService.WRITE));
		_authenticationComponent.setCurrentUser(companyUser);
		Assert.assertEquals(AccessStatus.DENIED, _permissionService.hasPermission(gdDocumentNodeRef1, PermissionService.WRITE));
		
		
		NodeRef gdDocumentNodeRef2 = _nodeService.getTargetAssocs(gdItem2, LyseModel.ASSOC_GENERIC_DOCUMENT).get(0).getTargetRef();
		//kan skrive eller oppdatere dokumentet
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(gdDocumentNodeRef2, PermissionService.WRITE));
		_authenticationComponent.setCurrentUser(contractorUser);
		Assert.assertEquals(AccessStatus.DENIED, _permissionService.hasPermission(gdDocumentNodeRef2, PermissionService.WRITE));
		
		
		
		_authenticationComponent.setCurrentUser(contractorUser);
		
		//contractor as creator of the gdnode
		//can write to the attachment container
		NodeRef attachmentContainer = _nodeService.getTargetAssocs(gdItem1, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER).get(0).getTargetRef();
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(attachmentContainer, PermissionService.WRITE));
		
		//the company user can write as well
		_authenticationComponent.setCurrentUser(companyUser);
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(attachmentContainer, PermissionService.WRITE));
		
		_authenticationComponent.setCurrentUser(companyUser);
		// Company user creates a folder, a subfolder and content both at the container root and
		// one level down.
		FileInfo folder1 = _fileFolderService.create(attachmentContainer, 
				"Folder1",
				ContentModel.TYPE_FOLDER);
		FileInfo folder11 = _fileFolderService.create(folder1.getNodeRef(), "folder1-1", ContentModel.TYPE_FOLDER);
		
		FileInfo content1 = _fileFolderService.create(attachmentContainer, 
				"content1",
				ContentModel.TYPE_CONTENT);
		FileInfo content11 = _fileFolderService.create(folder1.getNodeRef(), 
				"content1-1", ContentModel.TYPE_CONTENT);
		
		// All four nodes are writable by their creator, the company user.
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(folder1.getNodeRef(), PermissionService.WRITE));
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(folder11.getNodeRef(), PermissionService.WRITE));
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(content1.getNodeRef(), PermissionService.WRITE));
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(content11.getNodeRef(), PermissionService.WRITE));
		
		//contractor users cannot write to folders and content uploaded by the company user
		_authenticationComponent.setCurrentUser(contractorUser);
		
		Assert.assertEquals(AccessStatus.DENIED, _permissionService.hasPermission(folder1.getNodeRef(), PermissionService.WRITE));
		Assert.assertEquals(AccessStatus.DENIED, _permissionService.hasPermission(folder11.getNodeRef(), PermissionService.WRITE));
		Assert.assertEquals(AccessStatus.DENIED, _permissionService.hasPermission(content1.getNodeRef(), PermissionService.WRITE));
		Assert.assertEquals(AccessStatus.DENIED, _permissionService.hasPermission(content11.getNodeRef(), PermissionService.WRITE));
		
		// Mirror case: the contractor creates its own set and the company user is then expected to
		// be denied.
		_authenticationComponent.setCurrentUser(contractorUser);
		
		FileInfo folder2 = _fileFolderService.create(attachmentContainer, 
				"Folder2",
				ContentModel.TYPE_FOLDER);
		FileInfo folder22 = _fileFolderService.create(folder2.getNodeRef(), "folder2-2", ContentModel.TYPE_FOLDER);
		
		FileInfo content2 = _fileFolderService.create(attachmentContainer, 
				"content2",
				ContentModel.TYPE_CONTENT);
		FileInfo content22 = _fileFolderService.create(folder2.getNodeRef(), 
				"content2-2", ContentModel.TYPE_CONTENT);
		
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(folder2.getNodeRef(), PermissionService.WRITE));
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(folder22.getNodeRef(), PermissionService.WRITE));
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(content2.getNodeRef(), PermissionService.WRITE));
		Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(content22.getNodeRef(), PermissionService.WRITE));
		
		_authenticationComponent.setCurrentUser(companyUser);
		
		Assert.assertEquals(AccessStatus.DENIED, _permissionService.hasPermission(folder2.getNodeRef(), PermissionService.WRITE));
		Assert.assertEquals(AccessStatus.DENIED, _permissionService.hasPermission(folder22.getNodeRef(), PermissionService.WRITE));
		Assert.assertEquals(AccessStatus.DENIED, _permissionService.hasPermission(content2.getNodeRef(), PermissionService.WRITE));
		Assert.assertEquals(AccessStatus.DENIED, _permissionService.hasPermission(content22.getNodeRef(), PermissionService.WRITE));
		
		
	}
	
	/**
	 * Deletes every child of the Documents list one by one through the base class deleteNode,
	 * without the container check getGenericDocumentsList makes.
	 */
	private void deleteAllGenericDocs() {
		
		NodeRef datalistContainer = _siteService.getContainer(contractorSite.getShortName(), "dataLists");
		NodeRef gdList = projectService.getDataListByName(datalistContainer, "Documents");
		

		List<ChildAssociationRef> childAssocs = _nodeService.getChildAssocs(gdList);
		
		for(ChildAssociationRef gdAssoc:childAssocs){
			NodeRef gdNodeRef = gdAssoc.getChildRef();
			
			deleteNode(gdNodeRef);
		}
		
	}

}
