/*
 * Remote integration test that checks that creating report data list items with attachments does
 * not add report folders to a site's document library. setUp logs in as admin and creates two
 * private project sites with fresh GUID-suffixed names. The test adds a monthly report in one site
 * and a civil reporting item in the other, and links a new document to each as an attachment. It
 * then looks up a folder by name directly under each site's document library and expects none.
 */
package no.quanolia.alfresco.repo.it.policy;

import java.util.Date;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The tests run against a repository that is already running at the given endpoint, not inside
 * this JVM.
 */
@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class ReportPolicyIntegrationTest extends AbstractLyseRepoIntegrationTest {
	
	/**
	 * These fields are static, but setUp reassigns them before every test, so each test works on
	 * new sites.
	 */
	private static SiteInfo epcSite;
	private static SiteInfo engineeringSite;


	@Before
	public void setUp() {
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		
		// The GUID suffix keeps site short names unique across tests and runs.
		epcSite = createSite("contractor-project", "EPC" + GUID.generate(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
		Assert.assertNotNull(epcSite);

		engineeringSite = createSite("epc-engineering-site", "ENGINEERING" + GUID.generate(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
		Assert.assertNotNull(engineeringSite);
	}

	@Test
	public void onCreatNodePolicy() {
		_authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
		
		PropertyMap properties = new PropertyMap();
		// Report date, year, month and week give the item values for its report fields; the same
		// set is built again for the second item.
		properties.put(LyseDatalistModel.PROP_REPORT_DATE, new Date());
		properties.put(LyseModel.PROP_YEAR, 2013);
		properties.put(LyseModel.PROP_MONTH, "January");
		properties.put(LyseModel.PROP_WEEK, 1);
		
		NodeRef epcReporting = createDatalistItem(epcSite, "Monthly Reports", properties, LyseDatalistModel.TYPE_MONTHLY_REPORT);
		Assert.assertNotNull(epcReporting);
		
		NodeRef attachment = createDocument(_siteService.getContainer(epcSite.getShortName(), "documentLibrary"), GUID.generate());
		Assert.assertNotNull(attachment);
		
		// Linking the document as an attachment is the step whose side effects are checked: no
		// Monthly Reports folder should appear under the document library.
		_nodeService.createAssociation(epcReporting, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);
		
		//check the root folder
		NodeRef docLib = _siteService.getContainer(epcSite.getShortName(), "documentLibrary");
		Assert.assertNotNull(docLib);
		
		//Check that the monthly reports folder does not exist
		NodeRef mrFolder = _fileFolderService.searchSimple(docLib, "Monthly Reports");
		// searchSimple returns null when no direct child has that name, so this assertion means no
		// folder was created for the report.
		Assert.assertNull(mrFolder);
		
		//Create the datalist item in the engineering site
		properties = new PropertyMap();
		properties.put(LyseDatalistModel.PROP_REPORT_DATE, new Date());
		properties.put(LyseModel.PROP_YEAR, 2013);
		properties.put(LyseModel.PROP_MONTH, "January");
		properties.put(LyseModel.PROP_WEEK, 1);
		
		// Same check for the engineering site, using the civil reporting type; here the folder
		// name looked for is Reporting.
		NodeRef engineeringEpcReporting = createDatalistItem(engineeringSite, "Monthly Reports", properties, LyseDatalistModel.TYPE_CIVIL_REPORTING);
		Assert.assertNotNull(engineeringEpcReporting);
		
		NodeRef attachment2 = createDocument(_siteService.getContainer(engineeringSite.getShortName(), "documentLibrary"), GUID.generate());
		Assert.assertNotNull(attachment2);
		
		_nodeService.createAssociation(engineeringEpcReporting, attachment2, LyseDatalistModel.ASSOC_ATTACHMENTS);
		
		//check the root folder
		NodeRef docLib2 = _siteService.getContainer(engineeringSite.getShortName(), "documentLibrary");
		Assert.assertNotNull(docLib2);
		
		//Check that the reporting folder does not exist
		NodeRef mrFolder2 = _fileFolderService.searchSimple(docLib2, "Reporting");
		Assert.assertNull(mrFolder2);
	}


}
