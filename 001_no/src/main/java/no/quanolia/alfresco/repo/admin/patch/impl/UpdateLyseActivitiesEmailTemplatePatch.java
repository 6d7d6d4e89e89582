/*
 * Replaces the stock activities email template with the module's own version. getBaseTemplate
 * resolves the existing template node by XPath from the repository root. The other overrides
 * supply the classpath folder, the base file name and an English-only locale list to the inherited
 * updateTemplates. applyInternal runs updateTemplates and then returns the localized result
 * message.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.List;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.admin.patch.impl.GenericEMailTemplateUpdatePatch;
import org.alfresco.repo.model.Repository;
import org.alfresco.service.cmr.repository.NodeRef;
import org.springframework.extensions.surf.util.I18NUtil;

public class UpdateLyseActivitiesEmailTemplatePatch extends GenericEMailTemplateUpdatePatch {

    private Repository repository;
    /**
     * Only the English variant is listed.
     */
    protected static final String[] LOCALES = {"en"};
    private static final String PATH = "alfresco/module/lyse-repo/templates/activities-email-templates/";
    private static final String BASE_FILE = "activities-email.ftl";
    private static final String XPATH = "/app:company_home/app:dictionary/app:email_templates/cm:activities/cm:activities-email.ftl";

    @Override
    protected NodeRef getBaseTemplate() {
        List<NodeRef> refs = searchService.selectNodes(repository.getRootHome(), XPATH, null, namespaceService, false);
        // Exactly one match is required; no match or several matches abort the patch with a
        // localized AlfrescoRuntimeException.
        if (refs.size() != 1) {
            throw new AlfrescoRuntimeException(I18NUtil.getMessage("patch.updateLyseActivitiesEmailTemplates.error"));
        }
        return refs.get(0);
    }

    @Override
    protected String getPath() {
        return PATH;
    }

    @Override
    protected String getBaseFileName() {
        return BASE_FILE;
    }

    @Override
    protected String[] getLocales() {
        return LOCALES;
    }

    @Override
    protected String applyInternal() throws Exception {
        updateTemplates();
        return I18NUtil.getMessage("patch.updateLyseActivitiesEmailTemplates.result");
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }
}
