// Stand-in for the repository host: base class of a patch applied once to the repository's data.
package org.alfresco.repo.admin.patch;

import java.util.Collections;
import java.util.List;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.transaction.TransactionService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

public abstract class AbstractPatch implements ApplicationEventPublisherAware, BeanNameAware {

    private static final Log LOGGER = LogFactory.getLog(AbstractPatch.class);

    protected NodeService nodeService;
    protected NamespaceService namespaceService;
    protected SearchService searchService;
    protected TransactionService transactionService;
    protected ApplicationEventPublisher applicationEventPublisher;

    private String id;
    private String description;
    private int fixesFromSchema = -1;
    private int fixesToSchema = -1;
    private int targetSchema = -1;
    private List<AbstractPatch> dependsOn = Collections.emptyList();

    private boolean applied;
    private String result;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    public void setSearchService(SearchService searchService) {
        this.searchService = searchService;
    }

    public void setTransactionService(TransactionService transactionService) {
        this.transactionService = transactionService;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Override
    public void setBeanName(String name) {
        if (id == null) {
            id = name;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getFixesFromSchema() {
        return fixesFromSchema;
    }

    public void setFixesFromSchema(int fixesFromSchema) {
        this.fixesFromSchema = fixesFromSchema;
    }

    public int getFixesToSchema() {
        return fixesToSchema;
    }

    public void setFixesToSchema(int fixesToSchema) {
        this.fixesToSchema = fixesToSchema;
    }

    public int getTargetSchema() {
        return targetSchema;
    }

    public void setTargetSchema(int targetSchema) {
        this.targetSchema = targetSchema;
    }

    public List<AbstractPatch> getDependsOn() {
        return dependsOn;
    }

    public void setDependsOn(List<AbstractPatch> dependsOn) {
        this.dependsOn = dependsOn;
    }

    public boolean isApplied() {
        return applied;
    }

    public String getResult() {
        return result;
    }

    /** Throws if a required property has not been set. */
    protected void checkPropertyNotNull(Object value, String name) {
        if (value == null) {
            throw new AlfrescoRuntimeException("Property '" + name + "' has not been set on patch " + id);
        }
    }

    /** Checks the properties every patch needs; subclasses add their own and call this first. */
    protected void checkProperties() {
        checkPropertyNotNull(nodeService, "nodeService");
        checkPropertyNotNull(namespaceService, "namespaceService");
        checkPropertyNotNull(searchService, "searchService");
        checkPropertyNotNull(transactionService, "transactionService");
    }

    /** The patch's work; returns the result message. */
    protected abstract String applyInternal() throws Exception;

    /**
     * Applies the patch once: first the patches it depends on, then its own work, as the system user
     * inside a transaction. Returns the result message; a second call returns the first result.
     */
    public synchronized String apply() {
        // In this stub a repeated call gives back the stored result, whereas Alfresco's
        // AbstractPatch throws when apply is called on a patch that has already been applied.
        if (applied) {
            return result;
        }
        for (AbstractPatch dependency : dependsOn) {
            dependency.apply();
        }
        checkProperties();
        LOGGER.info("Applying patch " + id);
        result = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<String>() {
            @Override
            public String doWork() throws Exception {
                RetryingTransactionHelper txnHelper = transactionService.getRetryingTransactionHelper();
                return txnHelper.doInTransaction(new RetryingTransactionHelper.RetryingTransactionCallback<String>() {
                    @Override
                    public String execute() throws Throwable {
                        return applyInternal();
                    }
                }, false, true);
            }
        });
        applied = true;
        LOGGER.info("Patch " + id + " applied: " + result);
        return result;
    }
}
