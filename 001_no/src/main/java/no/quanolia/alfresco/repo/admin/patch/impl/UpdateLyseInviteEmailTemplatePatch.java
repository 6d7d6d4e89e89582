/*
 * Replaces the stock invite email template with the module's copy. getBaseTemplate finds the
 * current template node by XPath under the repository root. The remaining overrides give the
 * classpath folder, the base file name and an English-only locale list to the inherited
 * updateTemplates, which applyInternal calls before returning the localized result text.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.List;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.admin.patch.impl.GenericEMailTemplateUpdatePatch;
import org.alfresco.repo.model.Repository;
import org.alfresco.service.cmr.repository.NodeRef;
import org.springframework.extensions.surf.util.I18NUtil;

public class UpdateLyseInviteEmailTemplatePatch extends GenericEMailTemplateUpdatePatch {

    private Repository repository;
    /**
     * The list holds a single English entry.
     */
    protected static final String[] LOCALES = {"en"};
    private static final String PATH = "alfresco/module/lyse-repo/templates/invite-email-templates/";
    private static final String BASE_FILE = "invite-email.html.ftl";
    private static final String XPATH = "/app:company_home/app:dictionary/app:email_templates/cm:invite/cm:invite-email.html.ftl";

    @Override
    protected NodeRef getBaseTemplate() {
        List<NodeRef> refs = searchService.selectNodes(repository.getRootHome(), XPATH, null, namespaceService, false);
        // If the path matches no node or more than one node, the patch stops with a localized
        // AlfrescoRuntimeException.
        if (refs.size() != 1) {
            throw new AlfrescoRuntimeException(I18NUtil.getMessage("patch.updateLyseInviteEmailTemplatesPatch.error"));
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
        return I18NUtil.getMessage("patch.updateLyseInviteEmailTemplatesPatch.result");
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }

}
