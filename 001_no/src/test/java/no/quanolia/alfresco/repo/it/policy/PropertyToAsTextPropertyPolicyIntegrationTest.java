/*
 * Integration test that checks the Logistic Schedule datalist item keeps losContractPropAsText
 * equal to the title of the site whose short name is in losContractProp. Setup creates three
 * private project sites once per class: an interface site holding the datalist and two contractor
 * sites with different titles. The tests create items directly through the node service. One
 * checks the copy on creation and one after the contract value changes. The third checks that
 * changing an unrelated property leaves a manually set text value alone.
 */
package no.quanolia.alfresco.repo.it.policy;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.it.InitClassHelper;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.apache.commons.lang3.StringUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint = "http://localhost:8765/alfresco")
// TODO externalize the endpoint
@RunWith(AlfrescoTestRunner.class)
public class PropertyToAsTextPropertyPolicyIntegrationTest extends
		AbstractLyseRepoIntegrationTest {

	/**
	 * Namespace used to build the QNames of the list properties read and written by the tests.
	 */
	public static final String URI = "http://ns.quanolia.no/model/1.0";
	
	/**
	 * Two contractor sites with different titles let the change test tell whether the text value
	 * was recomputed.
	 */
	private static SiteInfo epc1;
	private static SiteInfo epc2;
	/**
	 * Only this site's dataLists container is used to create items.
	 */
	private static SiteInfo interfaceSite;
	
	/**
	 * Static so the sites are created once and reused across the per-method test instances.
	 */
	private static final InitClassHelper initClassHelper = new InitClassHelper(PropertyToAsTextPropertyPolicyIntegrationTest.class);
	

	@Before
	public void setUp() {
		_authenticationComponent.setCurrentUser(AuthenticationUtil
				.getAdminUserName());
		
		// Only the first test instance creates the sites; later ones reuse the static fields.
		if (!initClassHelper.isClassInitialzed()) {
			// create site
			interfaceSite = createSite("interface-site",
					"interface" + System.currentTimeMillis(),
					SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
			Assert.assertNotNull(interfaceSite);
			
			// epc1
			epc1 = createSite("contractor-project",
					"epc1" + System.currentTimeMillis(),
					SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
			Assert.assertNotNull(epc1);
			// Titles are set explicitly because they are the values the text property is expected
			// to copy.
			_nodeService.setProperty(epc1.getNodeRef(), ContentModel.PROP_TITLE, "EPC1 Title");
			
			// epc2
			epc2 = createSite("contractor-project",
					"epc2" + System.currentTimeMillis(),
					SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
			Assert.assertNotNull(epc2);
			_nodeService.setProperty(epc2.getNodeRef(), ContentModel.PROP_TITLE, "EPC2 Title");					
			
			initClassHelper.disableNotNeededInBeforeClass();
		}
	}

	
	@Test
	public void testNewItem() throws Exception {		
		NodeRef item = createLosListItem(epc1);
		Assert.assertNotNull(item);
		
		String asText = (String) _nodeService.getProperty(item, QName.createQName(URI , "losContractPropAsText"));
		String title = (String) _nodeService.getProperty(epc1.getNodeRef(), ContentModel.PROP_TITLE);
		
		// StringUtils.equals compares null-safely, so a missing property fails the check unless
		// the title is also absent.
		Assert.assertTrue("New item: asText property is not set to site title?", StringUtils.equals(asText, title));				
	}
	
	@Test
	public void testChangeContractor() throws Exception {		
		NodeRef item = createLosListItem(epc2);
		Assert.assertNotNull(item);
		
		String asText = (String) _nodeService.getProperty(item, QName.createQName(URI , "losContractPropAsText"));
		String title = (String) _nodeService.getProperty(epc2.getNodeRef(), ContentModel.PROP_TITLE);
		
		Assert.assertTrue("New item: asText property is not set to site title?", StringUtils.equals(asText, title));				
		
		
		// Points the item at epc1 by short name, which should make the text property follow to
		// "EPC1 Title".
		_nodeService.setProperty(item, QName.createQName(URI , "losContractProp"), epc1.getShortName());
		
		String asText2 = (String) _nodeService.getProperty(item, QName.createQName(URI , "losContractPropAsText"));
		String title2 =(String) _nodeService.getProperty(epc1.getNodeRef(), ContentModel.PROP_TITLE);
		
		Assert.assertTrue("Updated item: asText property is not set to site title after update?", StringUtils.equals(asText2, title2));				
		// The two titles differ ("EPC2 Title" vs "EPC1 Title"), so inequality proves the value was
		// recomputed and not left stale.
		Assert.assertFalse("Updated item: asText property is not updated", StringUtils.equals(asText, asText2));				
	}	
	
	
	@Test
	public void testOtherProperty() throws Exception {		
		NodeRef item = createLosListItem(epc1);
		Assert.assertNotNull(item);
		
		String asText = (String) _nodeService.getProperty(item, QName.createQName(URI , "losContractPropAsText"));
		String title = (String) _nodeService.getProperty(epc1.getNodeRef(), ContentModel.PROP_TITLE);
		
		Assert.assertTrue("New item: asText property is not set to site title?", StringUtils.equals(asText, title));				
		
		
		// The text property is overwritten by hand first, so a recompute triggered by the next
		// write would be visible.
		_nodeService.setProperty(item, QName.createQName(URI , "losContractPropAsText"), "watwat");

		// Changing only the equipment property must leave the hand-set text value untouched.
		_nodeService.setProperty(item, QName.createQName(URI , "losEquipmentProp"), "watwat");

		
		String asText2 = (String) _nodeService.getProperty(item, QName.createQName(URI , "losContractPropAsText"));
		String title2 =(String) _nodeService.getProperty(epc1.getNodeRef(), ContentModel.PROP_TITLE);
		
		Assert.assertFalse("Updated wrong property: asText property is updated?", StringUtils.equals(asText2, title2));				
		// The expected outcome: the hand-set value survives the unrelated update.
		Assert.assertTrue("Updated wrong property: asText should not be updated?", StringUtils.equals(asText2, "watwat"));				
	}	
	
	/**
	 * The item always goes into the interface site's list; the site argument only supplies the
	 * contractor short name.
	 */
	private NodeRef createLosListItem(SiteInfo site) {
		if (!_siteService.hasContainer(interfaceSite.getShortName(), "dataLists")) {
			Assert.fail("Datalist container gone missing!");
		}
	    NodeRef datalistContainer = _siteService.getContainer(interfaceSite.getShortName(), "dataLists");
	    NodeRef losList = projectService.getDataListByName(datalistContainer, "Logistic Schedule");
	    
		NodeRef item = createItem(losList, site.getShortName());
		return item;
	}

	
	/**
	 * Contract holds the site short name; equipment and status get fixed values so the node has
	 * all three list properties.
	 */
	private NodeRef createItem(NodeRef losList, String contractor) {
		PropertyMap properties = new PropertyMap();
		properties.put(QName.createQName(URI, "losContractProp"), contractor);
		properties.put(QName.createQName(URI, "losEquipmentProp"), "Herman");
		properties.put(QName.createQName(URI, "losStatusProp"), "Planned");
		
        // Created without an explicit transaction wrapper, under whatever user and transaction the
        // runner provides.
        ChildAssociationRef childNodeAssoc = _nodeService.createNode(losList, ContentModel.ASSOC_CONTAINS, QName
                .createQName(GUID.generate()), LyseDatalistModel.TYPE_LOS_LIST, properties);
        NodeRef ret = childNodeAssoc.getChildRef();
		return ret;
	}
}
