/*
 * Contract for data list templates: finding them by list node type, testing a type for one,
 * rendering one for a node to bytes, and listing a list's generated files.
 */
package no.quanolia.alfresco.repo.service;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface DatalistTemplateService {

    List<String> getTemplatesByDatalistNodeType(String nodeType);

    boolean hasTemplate(QName type);

    byte[] applyTemplate(NodeRef nodeRef, String name, List<String> result, Map<String, Object> model) throws IOException;
    
    List<NodeRef> getGeneratedFilesForList(String listId);
}
