// Stand-in for the repository host: renders templates.
package org.alfresco.service.cmr.repository;

public interface TemplateService {

    String processTemplate(String engine, String template, Object model);

    String processTemplateString(String engine, String template, Object model);
}
