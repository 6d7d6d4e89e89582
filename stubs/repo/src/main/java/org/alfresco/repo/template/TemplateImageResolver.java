// Stand-in for the repository host: resolves the icon path for a file name in templates.
package org.alfresco.repo.template;

public interface TemplateImageResolver {

    String resolveImagePathForName(String filename);
}
