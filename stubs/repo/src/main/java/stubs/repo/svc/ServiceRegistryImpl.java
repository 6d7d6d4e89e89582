// Stand-in for the repository host: the service registry, looking each service up by its bean id when asked.
package stubs.repo.svc;

import org.alfresco.repo.admin.SysAdminParams;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.action.ActionService;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.CopyService;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.TemplateService;
import org.alfresco.service.cmr.search.CategoryService;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.MutableAuthenticationService;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.version.VersionService;
import org.alfresco.service.cmr.workflow.WorkflowService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.transaction.TransactionService;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ServiceRegistryImpl implements ServiceRegistry, ApplicationContextAware {

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    private <T> T bean(String id, Class<T> type) {
        return applicationContext.getBean(id, type);
    }

    @Override
    public NodeService getNodeService() {
        return bean("NodeService", NodeService.class);
    }

    @Override
    public MutableAuthenticationService getAuthenticationService() {
        return bean("AuthenticationService", MutableAuthenticationService.class);
    }

    @Override
    public SiteService getSiteService() {
        return bean("SiteService", SiteService.class);
    }

    @Override
    public PersonService getPersonService() {
        return bean("PersonService", PersonService.class);
    }

    @Override
    public WorkflowService getWorkflowService() {
        return bean("WorkflowService", WorkflowService.class);
    }

    @Override
    public NamespaceService getNamespaceService() {
        return bean("NamespaceService", NamespaceService.class);
    }

    @Override
    public DictionaryService getDictionaryService() {
        return bean("DictionaryService", DictionaryService.class);
    }

    @Override
    public AuthorityService getAuthorityService() {
        return bean("AuthorityService", AuthorityService.class);
    }

    @Override
    public LockService getLockService() {
        return bean("LockService", LockService.class);
    }

    @Override
    public CategoryService getCategoryService() {
        return bean("CategoryService", CategoryService.class);
    }

    @Override
    public RetryingTransactionHelper getRetryingTransactionHelper() {
        return getTransactionService().getRetryingTransactionHelper();
    }

    @Override
    public TransactionService getTransactionService() {
        return bean("TransactionService", TransactionService.class);
    }

    @Override
    public VersionService getVersionService() {
        return bean("VersionService", VersionService.class);
    }

    @Override
    public ActionService getActionService() {
        return bean("ActionService", ActionService.class);
    }

    @Override
    public ContentService getContentService() {
        return bean("ContentService", ContentService.class);
    }

    @Override
    public FileFolderService getFileFolderService() {
        return bean("FileFolderService", FileFolderService.class);
    }

    @Override
    public PermissionService getPermissionService() {
        return bean("PermissionService", PermissionService.class);
    }

    @Override
    public SearchService getSearchService() {
        return bean("SearchService", SearchService.class);
    }

    @Override
    public SysAdminParams getSysAdminParams() {
        return bean("sysAdminParams", SysAdminParams.class);
    }

    @Override
    public CopyService getCopyService() {
        return bean("CopyService", CopyService.class);
    }

    @Override
    public TemplateService getTemplateService() {
        return bean("TemplateService", TemplateService.class);
    }
}
