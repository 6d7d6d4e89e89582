// Stand-in for the repository host: access to the public services.
package org.alfresco.service;

import org.alfresco.repo.admin.SysAdminParams;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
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

public interface ServiceRegistry {

    NodeService getNodeService();

    MutableAuthenticationService getAuthenticationService();

    SiteService getSiteService();

    PersonService getPersonService();

    WorkflowService getWorkflowService();

    NamespaceService getNamespaceService();

    DictionaryService getDictionaryService();

    AuthorityService getAuthorityService();

    LockService getLockService();

    CategoryService getCategoryService();

    RetryingTransactionHelper getRetryingTransactionHelper();

    TransactionService getTransactionService();

    VersionService getVersionService();

    ActionService getActionService();

    ContentService getContentService();

    FileFolderService getFileFolderService();

    PermissionService getPermissionService();

    SearchService getSearchService();

    SysAdminParams getSysAdminParams();

    CopyService getCopyService();

    TemplateService getTemplateService();
}
