// Stand-in for the repository host: a patch that replaces an email template's content with a classpath file.
package org.alfresco.repo.admin.patch.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.io.IOUtils;

public abstract class GenericEMailTemplateUpdatePatch extends AbstractPatch {

    protected ContentService contentService;

    public void setContentService(ContentService contentService) {
        this.contentService = contentService;
    }

    /** The template node whose content is replaced. */
    protected abstract NodeRef getBaseTemplate();

    /** Classpath folder of the template files, ending with '/'. */
    protected abstract String getPath();

    /** File name of the template without locale, e.g. "invite-email.html.ftl". */
    protected abstract String getBaseFileName();

    /** Locales of the localised variants ("en" gives "invite-email_en.html.ftl"); may be empty. */
    protected abstract String[] getLocales();

    @Override
    protected void checkProperties() {
        super.checkProperties();
        checkPropertyNotNull(contentService, "contentService");
    }

    /**
     * Writes the base file into the base template node, and each locale's file into the sibling
     * node of that name, creating the sibling when it is missing.
     */
    protected void updateTemplates() {
        NodeRef baseTemplate = getBaseTemplate();
        String baseContent = readResource(getPath() + getBaseFileName());
        if (baseContent == null) {
            throw new AlfrescoRuntimeException("Template file not found on the classpath: " + getPath() + getBaseFileName());
        }
        writeContent(baseTemplate, baseContent);

        String[] locales = getLocales();
        if (locales == null) {
            return;
        }
        NodeRef folder = nodeService.getPrimaryParent(baseTemplate).getParentRef();
        for (String locale : locales) {
            String fileName = localisedName(getBaseFileName(), locale);
            String content = readResource(getPath() + fileName);
            if (content == null) {
                continue;
            }
            NodeRef template = nodeService.getChildByName(folder, ContentModel.ASSOC_CONTAINS, fileName);
            if (template == null) {
                template = nodeService.createNode(folder, ContentModel.ASSOC_CONTAINS,
                        QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, fileName), ContentModel.TYPE_CONTENT).getChildRef();
                nodeService.setProperty(template, ContentModel.PROP_NAME, fileName);
            }
            writeContent(template, content);
        }
    }

    private static String localisedName(String baseFileName, String locale) {
        int dot = baseFileName.indexOf('.');
        if (dot < 0) {
            return baseFileName + "_" + locale;
        }
        return baseFileName.substring(0, dot) + "_" + locale + baseFileName.substring(dot);
    }

    private void writeContent(NodeRef template, String content) {
        ContentWriter writer = contentService.getWriter(template, ContentModel.PROP_CONTENT, true);
        writer.setMimetype("text/plain");
        writer.setEncoding("UTF-8");
        writer.putContent(content);
    }

    private String readResource(String path) {
        InputStream in = getClass().getClassLoader().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read template file " + path, e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
