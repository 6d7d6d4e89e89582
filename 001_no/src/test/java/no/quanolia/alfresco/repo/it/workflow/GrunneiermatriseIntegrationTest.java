/*
 * Integration test, run against a remote repository, that builds a private project site, two users
 * and a fresh group containing the company user, then acts as that user to create the
 * Grunneiermatrise data list and add one item to it. Setup runs as admin before each test and
 * clears the security context at the end, so each test sets its own user first. createGEMListItem
 * serves both methods below: in one new transaction it fills a landowner-matrix item with fixed
 * values, creates a document in the site's document library, and links that document to the item
 * through the attachments association.
 */
package no.quanolia.alfresco.repo.it.workflow;

import no.quanolia.alfresco.repo.it.AbstractLyseRepoIntegrationTest;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.extensions.surf.util.I18NUtil;

@RunWith(AlfrescoTestRunner.class)
@Remote(endpoint = "http://localhost:8765/alfresco")
@Ignore("Since the xml importer failes, we will ignore for now")
public class GrunneiermatriseIntegrationTest extends AbstractLyseRepoIntegrationTest {
    private final static Logger logger = Logger.getLogger(GrunneiermatriseIntegrationTest.class);

    /**
     * Static, but reassigned in every setup run, so each test works on a newly created site.
     */
    static SiteInfo EPCInternSite;

    private String contractorUser;
    private String companyUser;
    private NodeRef contractorUserNodeRef;
    private NodeRef companyUserNodeRef;

    @Before
    public void beforeClassSetup() {
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());

        // The millisecond suffix keeps site names unique across repeated runs against the same
        // repository; the "contractor-project" preset and project type decide which containers the
        // site gets.
        EPCInternSite = createSite("contractor-project", "EPCInternSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
        Assert.assertNotNull(EPCInternSite);

        // Usernames get a timestamp suffix for uniqueness; both users may get the same millisecond
        // value, but their prefixes keep them distinct.
        contractorUser = "contractor" + System.currentTimeMillis();
        contractorUserNodeRef = createUser(contractorUser);
        Assert.assertNotNull(contractorUserNodeRef);

        companyUser = "company" + System.currentTimeMillis();
        companyUserNodeRef = createUser(companyUser);
        Assert.assertNotNull(companyUserNodeRef);

        // createAuthority returns the full authority name, including the group prefix, and that
        // full name is what addAuthority and setSiteMembership below expect.
        String createAuthorityCompanyRepGroup = _authorityService.createAuthority(AuthorityType.GROUP, "companyRep" + System.currentTimeMillis());

        _authorityService.addAuthority(createAuthorityCompanyRepGroup, companyUser);

        companyUserNodeRef = _authorityService.getAuthorityNodeRef(createAuthorityCompanyRepGroup);

        // Site membership goes to the group, not the user, so companyUser gets SiteContributor
        // rights only through group membership, which testGEM relies on when it acts as that user.
        setSiteMembership(EPCInternSite.getShortName(), createAuthorityCompanyRepGroup, "SiteContributor");

        // Setup ran as admin; clearing here makes each test choose its own user instead of
        // inheriting admin rights.
        _authenticationComponent.clearCurrentSecurityContext();
    }

    /**
     * Adds one item with fixed landowner data to the given list and attaches a new document to it;
     * the list must already exist.
     */
    private NodeRef createGEMListItem(NodeRef GEMList) {

        // Declared outside the callback and final so the anonymous class can use it; if the helper
        // retries, the puts simply overwrite the same keys.
        final PropertyMap properties = new PropertyMap();
        // The flags mean read-write and requires-new, so the item and its attachment are committed
        // before this method returns.
        NodeRef GEMListItemNodeRef = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef>() {

            @Override
            public NodeRef execute() throws Throwable {

                properties.put(LyseModel.PROP_EPC_GEM_GNR, "1234"); // "Gardsnummer:"
                properties.put(LyseModel.PROP_EPC_GEM_BNR, "4321"); // "Bruksnummer:"
                properties.put(LyseModel.PROP_EPC_GEM_FESTE_DEL, "fest del test"); // "Festenummer:"
                properties.put(LyseModel.PROP_EPC_GEM_TYPE_GRUNNEIER, "Privatperson"); // "Type grunneier:"
                properties.put(LyseModel.PROP_EPC_GEM_KONTAKT, "Kari"); // "Kontakt:"
                properties.put(LyseModel.PROP_EPC_GEM_FORNAVN, "Kari"); // "Fornavn:"
                properties.put(LyseModel.PROP_EPC_GEM_ETTERNAVN, "Testesen"); // "Etternavn:"
                properties.put(LyseModel.PROP_EPC_GEM_MOBIL, "9999999"); // "Mobilnummer:"
                properties.put(LyseModel.PROP_EPC_GEM_EPOST, "kari@testesen.example"); // "Epost:"
                properties.put(LyseModel.PROP_EPC_GEM_SKRIFTLIG_AVTALE, "Sendt grunneier"); // "Skriftlig avtale:"
                properties.put(LyseModel.PROP_EPC_GEM_MUNTLIG_AVTALE, "ok"); // "Muntlig avtale:"
                properties.put(LyseModel.PROP_EPC_GEM_AVTALE_KOMPENSASJON, "Ja"); // "Avtale om Kompensasjon:"
                properties.put(LyseModel.PROP_EPC_GEM_KOMENTAR_GRUNNEIER_FORHOLD, "kommentar"); // "Kommentar ang. Grunneierforhold:"
                properties.put(LyseModel.PROP_EPC_GEM_TYPE_KOMPENSASJON, "Annet"); // "Type kompensasjon:"

                // Each item gets a random GUID as its child name, so repeated calls never clash on
                // the association name.
                NodeRef GEMListItemNodeRef = _nodeService.createNode(GEMList, ContentModel.ASSOC_CONTAINS,
                        QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_EPC_GRUNN_EIER_MATRISE_LIST, properties).getChildRef();

                // create a new attachment
                NodeRef attachment = createDocument(_siteService.getContainer(EPCInternSite.getShortName(), "documentLibrary"), GUID.generate());

                // The attachment is created inside the same transaction, so a failure here rolls
                // back the item as well.
                Assert.assertNotNull(attachment);

                // The attachment lives in documentLibrary, not under the data list; only this
                // association ties it to the item.
                _nodeService.createAssociation(GEMListItemNodeRef, attachment, LyseDatalistModel.ASSOC_ATTACHMENTS);

                return GEMListItemNodeRef;
            }
        }, false, true);

        return GEMListItemNodeRef;
    }

    @Test
    public void testGEM() throws Exception {
        Assert.assertNotNull(companyUser);

        // Runs as companyUser so list and item creation go through the contributor rights granted
        // to its group.
        _authenticationComponent.setCurrentUser(companyUser);

        // The dataLists container is expected to come from site creation; without it nothing below
        // can find a list.
        if (!_siteService.hasContainer(EPCInternSite.getShortName(), "dataLists")) {
            Assert.fail("Datalist container gone missing!");
        }

        NodeRef datalistContainer = _siteService.getContainer(EPCInternSite.getShortName(), "dataLists");

        // The list name given here is the one looked up on the next line; the type string picks
        // the grunneiermatrise list type.
        projectService.createAttachmentsFolderDataListAndLink(datalistContainer, "Grunneiermatrise", "Grunneiermatrise",
                I18NUtil.getMessage("epc.grunneiermatrise.description"), "lysedl:grunnEierMatriseDataList", EPCInternSite.getShortName());

        NodeRef GEMList = projectService.getDataListByName(datalistContainer, "Grunneiermatrise");

        NodeRef GEMListItemNodeRef = createGEMListItem(GEMList);

        Assert.assertNotNull(GEMListItemNodeRef);

    }

    /**
     * Creates an item the same way testGEM does and removes it through the base-class deleteNode
     * helper.
     */
    public void testDeleteDatalistItem() throws JSONException {
        _authenticationComponent.setCurrentUser(companyUser);

        if (!_siteService.hasContainer(EPCInternSite.getShortName(), "dataLists")) {
            Assert.fail("Datalist container gone missing!");
        }

        NodeRef datalistContainer = _siteService.getContainer(EPCInternSite.getShortName(), "dataLists");

        NodeRef gemList = projectService.getDataListByName(datalistContainer, "Grunneiermatrise");

        // Create grunneiermatrise datalist items
        NodeRef datalistItemNodeRef = createGEMListItem(gemList);

        deleteNode(datalistItemNodeRef);
    }

}
