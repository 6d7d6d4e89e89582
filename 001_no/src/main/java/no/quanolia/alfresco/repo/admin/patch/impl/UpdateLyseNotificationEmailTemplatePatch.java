/*
 * Replaces the workflow notification email template with the module's copy from the classpath. If
 * the template is missing, getBaseTemplate logs an error and returns null instead of throwing.
 * applyInternal checks for that null first, so the patch reports a failure string and does not run
 * the inherited updateTemplates. getLocales returns an empty array, so no locale variants are
 * listed.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.List;

import org.alfresco.repo.admin.patch.impl.GenericEMailTemplateUpdatePatch;
import org.alfresco.repo.model.Repository;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.log4j.Logger;

public class UpdateLyseNotificationEmailTemplatePatch extends GenericEMailTemplateUpdatePatch {

    private Logger logger = Logger.getLogger(UpdateLyseNotificationEmailTemplatePatch.class);

    private Repository repository;
    private static final String PATH = "alfresco/module/lyse-repo/templates/wf-email-templates/";
    private static final String BASE_FILE = "wf-email.html.ftl";
    private static final String XPATH = "/app:company_home/app:dictionary/app:email_templates/cm:workflownotification/cm:wf-email.html.ftl";

    @Override
    protected NodeRef getBaseTemplate() {
        List<NodeRef> refs = searchService.selectNodes(repository.getRootHome(), XPATH, null, namespaceService, false);
        // No match and several matches are both treated as not found and yield null.
        if (refs.size() != 1) {
            logger.error(String.format("Could not find %s template in xpath: %s to update", BASE_FILE, XPATH));
            return null;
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
        return new String[0];
    }

    @Override
    protected String applyInternal() throws Exception {
        // The lookup runs here, before updateTemplates, so a missing template ends with the plain
        // failure message.
        NodeRef baseTemplate = getBaseTemplate();
        if (baseTemplate != null) {
            updateTemplates();
            return "Executed successfully";
        }
        return "Failed - could not find base template";
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }
}
