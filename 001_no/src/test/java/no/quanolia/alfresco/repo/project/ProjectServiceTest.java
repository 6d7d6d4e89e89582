/*
 * Unit-tests ProjectServiceImpl in isolation by injecting jMock mocks for its collaborators
 * through its setters. Before each test, setUp creates a fresh Mockery, fresh mocks and a fresh
 * service, so expectations never carry over between tests. Each test records expectations on the
 * mocks, calls one service method, asserts its result and then checks that every expectation was
 * met. The project-site tests stub the node type and dictionary lookups. The site-and-user tests
 * fix how often the site service may be called.
 */
package no.quanolia.alfresco.repo.project;

import no.quanolia.alfresco.repo.TestFixture;
import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;
import no.quanolia.alfresco.repo.utils.LyseAuthenticationUtil;

import org.alfresco.repo.admin.SysAdminParams;
import org.alfresco.repo.model.Repository;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.repo.security.authentication.AuthenticationComponent;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.action.ActionService;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.links.LinksService;
import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.CopyService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.rule.RuleService;
import org.alfresco.service.cmr.search.CategoryService;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.jmock.Expectations;
import org.jmock.Mockery;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * This class aims to test class "ProjectService". Unit tests (using jMock) are made for methods of ProjectService.
 * The methods of ProjectService are tested indirectly using different test cases, giving expected return values for
 * the different methods.
 * 
 * <p>
 * General explanation of how to use jMock can be found from
 * <a href=
 * "http://www.ibm.com/developerworks/java/library/j-jmock1/index.html">http://www.ibm.com/developerworks/java/library/j-jmock1/index.html
 * </a>
 * . Testing with JMock is further explained in the following <a href=
 * "http://www.jmock.org/example-authors.html">http://www.jmock.org/example-authors.html</a>
 * 
 */
public class ProjectServiceTest {

    /**
     * Creates every mock and checks their expectations. It is replaced in setUp, so each test
     * verifies only the expectations it recorded itself.
     */
    private Mockery m;

    // Mocks used by Project Service
    SiteInfo siteInfo;
    NodeService nodeService;
    DictionaryService dictionaryService;
    AuthorityService authorityService;
    BehaviourFilter behaviourFilter;
    SiteService siteService;
    SearchService searchService;
    LyseWorkflowService lyseWorkflowService;
    NamespaceService namespaceService;
    CategoryService categoryService;
    PermissionService permissionService;
    PersonService personService;
    LockService lockService;
    ResultSet resultSet;
    AuthenticationComponent authenticationComponent;
    LyseAuthenticationUtil lyseAuthenticationUtil;
    Repository repositoryHelper;
    FileFolderService fileFolderService;
    LinksService linksService;
    RuleService ruleService;
    ActionService actionService;
    CopyService copyService;
    SysAdminParams sysAdminParams;

    ProjectServiceImpl ps;

    // Constants used in the tests.
    final NodeRef projectNodeRef = TestFixture.createNodeRef("projectNodeRef");
    final NodeRef siteNodeRef = TestFixture.createNodeRef("siteNodeRef");
    final NodeRef docLibNodeRef = TestFixture.createNodeRef("docLib");
    final NodeRef dataListContainer = TestFixture.createNodeRef("dataListContainer");
    final String SITE_SHORT_NAME = "aSite";
    final String DATA_LIST_CONTAINER_NAME = "dataLists";
    final String USER_NAME = "userName";

    @SuppressWarnings("unchecked")
    @Before
    public void setUp() throws Exception {
        // A new Mockery per test discards the mocks and expectations of the previous test.
        m = new Mockery();

        siteInfo = m.mock(SiteInfo.class);
        nodeService = m.mock(NodeService.class);
        dictionaryService = m.mock(DictionaryService.class);
        authorityService = m.mock(AuthorityService.class);
        siteService = m.mock(SiteService.class);
        searchService = m.mock(SearchService.class);
        lyseWorkflowService = m.mock(LyseWorkflowService.class);
        namespaceService = m.mock(NamespaceService.class);
        permissionService = m.mock(PermissionService.class);
        personService = m.mock(PersonService.class);
        resultSet = m.mock(ResultSet.class);
        authenticationComponent = m.mock(AuthenticationComponent.class);
        lyseAuthenticationUtil = m.mock(LyseAuthenticationUtil.class);
        // The repository helper is a real object, not a mock, and none of its own dependencies are
        // set here. Any call the service makes to it runs real code and is not checked by the
        // Mockery.
        repositoryHelper = new Repository();
        fileFolderService = m.mock(FileFolderService.class);
        linksService = m.mock(LinksService.class);
        ruleService = m.mock(RuleService.class);
        actionService = m.mock(ActionService.class);
        copyService = m.mock(CopyService.class);
        sysAdminParams = m.mock(SysAdminParams.class);
        categoryService = m.mock(CategoryService.class);

        // afterPropertiesSet runs the service's initialisation only after every setter has been
        // called, in the same order a container would use after injection.
        ps = setupProjectService(lyseAuthenticationUtil);
        ps.afterPropertiesSet();
    }

    /**
     * The anonymous subclass overrides getAuthenticationUtil to return the util passed in. Service
     * code that reaches the util through that getter therefore gets the mock, and a test could
     * build a service with a different util.
     */
    private ProjectServiceImpl setupProjectService(final LyseAuthenticationUtil authenticationUtil) {

        // The local variable shadows the field; setUp assigns the returned instance to the field.
        ProjectServiceImpl ps = new ProjectServiceImpl() {
            public LyseAuthenticationUtil getAuthenticationUtil() {
                return authenticationUtil;
            }
        };

        ps.setNodeService(nodeService);
        ps.setDictionaryService(dictionaryService);
        ps.setAuthorityService(authorityService);
        ps.setSiteService(siteService);
        ps.setSearchService(searchService);
        ps.setPersonService(personService);
        ps.setActionService(actionService);
        ps.setRepositoryHelper(repositoryHelper);
        ps.setPermissionService(permissionService);
        ps.setRuleService(ruleService);
        ps.setLinksService(linksService);
        ps.setLyseWorkflowService(lyseWorkflowService);
        ps.setFileFolderService(fileFolderService);
        ps.setCopyService(copyService);
        // Role names are plain strings here. A change to the service's role handling may need
        // matching values in these setters.
        ps.setConsumerRoleName("consumer");
        ps.setContributorRoleName("contributor");
        ps.setCollaboratorRoleName("collaborator");
        ps.setManagerRoleName("manager");
        ps.setSysAdminParams(sysAdminParams);
        ps.setCategoryService(categoryService);
        ps.setNamespaceService(namespaceService);
        return ps;
    }

    @Test
    public void siteIsProjectTest() {
        // With the project type, the isSubClass stub in setUpSiteInfo returns true, so
        // isProjectSite is expected to report a project site.
        final QName nodeTypeIsProject = LyseProjectModel.TYPE_PROJECT;
        setUpSiteInfo(nodeTypeIsProject);
        Assert.assertTrue(ps.isProjectSite(siteInfo));
        m.assertIsSatisfied();
    }

    @Test
    public void siteIsNotProjectTest() {
        // The generic site type makes the isSubClass stub return false, so the site must not be
        // treated as a project.
        final QName nodeTypeIsNotProject = SiteModel.TYPE_SITE;
        setUpSiteInfo(nodeTypeIsNotProject);
        Assert.assertFalse(ps.isProjectSite(siteInfo));
        m.assertIsSatisfied();
    }

    /**
     * allowing permits any number of calls, including none, so assertIsSatisfied cannot fail on
     * these stubs. Only the asserted result checks the behaviour. A call with arguments other than
     * the stubbed ones, such as isSubClass against a different type, is unexpected and fails the
     * test.
     */
    private void setUpSiteInfo(final QName nodeType) {
        m.checking(new Expectations() {
            {
                allowing(siteInfo).getNodeRef();
                will(returnValue(projectNodeRef));
                allowing(nodeService).getType(projectNodeRef);
                will(returnValue(nodeType));

                allowing(dictionaryService).isSubClass(nodeType, LyseProjectModel.TYPE_PROJECT);
                // The stub returns true only when the node type equals the project type exactly.
                // For example, TYPE_PROJECT gives true and TYPE_SITE gives false, so no deeper
                // subclass is covered.
                will(returnValue(LyseProjectModel.TYPE_PROJECT.equals(nodeType)));
            }
        });

    }

    @Test
    public void testIsValidSiteAndUser_OK() {
        // oneOf requires exactly one call. A repeated or missing hasSite or isMember call fails
        // the test, either at the call or in assertIsSatisfied.
        m.checking(new Expectations() {
            {
                oneOf(siteService).hasSite(SITE_SHORT_NAME);
                will(returnValue(true));
                oneOf(siteService).isMember(SITE_SHORT_NAME, USER_NAME);
                will(returnValue(true));

            }
        });

        // Both lookups return true, so the combined check must return true.
        Assert.assertTrue(ps.isValidSiteAndUser(SITE_SHORT_NAME, USER_NAME));
        // This confirms that both single calls were actually made, not just that the result was
        // right.
        m.assertIsSatisfied();
    }

    @Test
    public void testIsValidSiteAndUser_fail() {
        // This differs from the success case only in the membership answer. hasSite is still
        // expected exactly once, so the implementation must check the site before asking about
        // membership.
        m.checking(new Expectations() {
            {
                oneOf(siteService).hasSite(SITE_SHORT_NAME);
                will(returnValue(true));
                oneOf(siteService).isMember(SITE_SHORT_NAME, USER_NAME);
                will(returnValue(false));

            }
        });

        // The site exists but the user is not a member, so the combined check must return false.
        Assert.assertFalse(ps.isValidSiteAndUser(SITE_SHORT_NAME, USER_NAME));
        m.assertIsSatisfied();
    }
}
