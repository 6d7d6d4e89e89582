/*
 * Integration test for permissions on rows of the Contractors Documents datalist in a civil-site
 * preset site. It creates one site per class, guarded by a static helper, and three new users
 * before every test: a site manager, a contractor who is SiteContributor and in the
 * SiteContractorRep group, and a company user in the SiteCompanyRep group. Each test has one user
 * create a draft row through createCdl, then switches to the other user and asks the permission
 * service for Read or Write. The row also links the company user as company review responsible.
 */
package no.quanolia.alfresco.repo.it;

import junit.framework.TestCase;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.rad.test.AlfrescoTestRunner;
import org.alfresco.rad.test.Remote;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteVisibility;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyMap;
import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@Remote(endpoint = "http://localhost:8765/alfresco")
@RunWith(AlfrescoTestRunner.class)
public class CivilDocsPermissionsIntegrationTest extends AbstractLyseRepoIntegrationTest {

    /**
     * The field is static so the site made on the first setup is reused by later test instances.
     */
    private static SiteInfo civilSite;
    private String siteManagerUser;

    private String contractorUser;
    private String companyUser;
    private NodeRef contractorUserNodeRef;
    private NodeRef siteManagerUserNodeRef;
    private NodeRef companyUserNodeRef;

    /**
     * This helper flags whether the site-creation block in setUp has already run for this class.
     */
    private static final InitClassHelper initClassHelper = new InitClassHelper(CivilDocsPermissionsIntegrationTest.class);
    @Before
    public void setUp() throws Exception {

        // Admin rights are needed to create the site and users and to change group membership.
        _authenticationComponent.setCurrentUser(AuthenticationUtil.getAdminUserName());
        if (!initClassHelper.isClassInitialzed()) {
            civilSite = createSite("civil-site", "firstSite" + System.currentTimeMillis(), SiteVisibility.PRIVATE, LyseProjectModel.TYPE_PROJECT, null);
            TestCase.assertNotNull(civilSite);
            initClassHelper.disableNotNeededInBeforeClass();
        }

        siteManagerUser = "sitemanager" + System.currentTimeMillis();
        siteManagerUserNodeRef = createUser(siteManagerUser);

        contractorUser = "contractor" + System.currentTimeMillis();
        contractorUserNodeRef = createUser(contractorUser);

        companyUser = "company" + System.currentTimeMillis();
        companyUserNodeRef = createUser(companyUser);

        _siteService.setMembership(civilSite.getShortName(), siteManagerUser, "SiteManager");
        _siteService.setMembership(civilSite.getShortName(), siteManagerUser, "SiteManager");
        _siteService.setMembership(civilSite.getShortName(), contractorUser, "SiteContributor");
        // getSiteRoleGroup returns the authority name of the site's group for the given role.
        // addAuthority then puts the user into that group directly, on top of any setMembership
        // role.
        String siteContractorRepGroupShortName = _siteService.getSiteRoleGroup(civilSite.getShortName(), "SiteContractorRep");
        _authorityService.addAuthority(siteContractorRepGroupShortName, contractorUser);
        String siteCompanyRepGroupShortName = _siteService.getSiteRoleGroup(civilSite.getShortName(), "SiteCompanyRep");
        _authorityService.addAuthority(siteCompanyRepGroupShortName, companyUser);
        // Clearing the admin context leaves each test to set its own user before it acts.
        _authenticationComponent.clearCurrentSecurityContext();

    }

    /**
     * This removes the contractor and company users made in setUp.
     */
    @Override
    protected void cleanUp() {
        deleteUser(contractorUser);
        deleteUser(companyUser);
    }

    /**
     * The company user creates the row, which names that user as review responsible. The
     * contractor must then get Write on it.
     */
    @Test
    public void contractorHasPermission() throws Exception {
        AuthenticationUtil.setFullyAuthenticatedUser(companyUser);
        NodeRef ref = createCdl();
        AuthenticationUtil.setFullyAuthenticatedUser(contractorUser);
        Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(ref, "Write"));
    }

    /**
     * The contractor creates the row. The company user, though linked as review responsible, must
     * get Read but be denied Write while the row is in draft status.
     */
    @Test
    public void companyHasPermission() throws Exception {
        AuthenticationUtil.setFullyAuthenticatedUser(contractorUser);
        NodeRef ref = createCdl();
        AuthenticationUtil.setFullyAuthenticatedUser(companyUser);
        Assert.assertEquals(AccessStatus.ALLOWED, _permissionService.hasPermission(ref, "Read"));
        Assert.assertEquals(AccessStatus.DENIED, _permissionService.hasPermission(ref, "Write"));
    }

    private NodeRef createCdl() {
        NodeRef datalistContainer = _siteService.getContainer(civilSite.getShortName(), "dataLists");
        // The list is looked up by name in the site's dataLists container. The assertion stops the
        // test before any node is created if the list is missing.
        NodeRef cdlList = projectService.getDataListByName(datalistContainer, "Contractors Documents");
        TestCase.assertNotNull(cdlList);
        // The map is final so the anonymous callback can capture it. A retried execute puts the
        // same keys again, so a retry leaves the map unchanged.
        final PropertyMap properties = new PropertyMap();

        NodeRef cdrNodeRef = transactionHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<NodeRef> () {

            @Override
            public NodeRef execute() throws Throwable {
                // The row starts in draft review status, and both tests check permissions in that
                // state.
                properties.put(LyseModel.PROP_CIVIL_CDL_REVIEW_STATUS, LyseModel.CdlReviewStatus.DRAFT.getValue());
                properties.put(LyseModel.PROP_CIVIL_TITLE1, "Lysebotn II Kraftverk");
                properties.put(LyseModel.PROP_CIVIL_TITLE4, "øversiktsplan");
                properties.put(LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_TYPE, "Technical Specification");
                properties.put(LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_NUMBER, "123");
                properties.put(LyseModel.PROP_CDL_REV_NUMBER, "A");
                // The revision date comes from fixed Joda DateTime fields in the JVM default zone
                // and is stored as a java.util.Date.
                properties.put(LyseModel.PROP_CDL_REV_DATE, new DateTime(2014,9,24, 11, 0, 0, 0).toDate());


                // A random QName as the child association name keeps rows in the same list from
                // clashing. getChildRef takes the new node from the returned association.
                NodeRef cdlNodeRef = _nodeService.createNode(cdlList, ContentModel.ASSOC_CONTAINS,
                        QName.createQName(GUID.generate()), LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT, properties).getChildRef();
                // This association makes the company user the review-responsible person for the
                // row.
                _nodeService.createAssociation(cdlNodeRef, companyUserNodeRef, LyseDatalistModel.ASSOC_CIVIL_CDL_COMPANY_REVIEW_RESPONSIBLE);

                return cdlNodeRef;
            }
        },false, true);

        return cdrNodeRef;
    }
}
