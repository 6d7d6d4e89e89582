// Stand-in for the repository host: the namespace service and the host's namespace URIs.
package org.alfresco.service.namespace;

public interface NamespaceService extends NamespacePrefixResolver {

    String DEFAULT_URI = "";
    String CONTENT_MODEL_PREFIX = "cm";
    String CONTENT_MODEL_1_0_URI = "http://www.alfresco.org/model/content/1.0";
    String SYSTEM_MODEL_1_0_URI = "http://www.alfresco.org/model/system/1.0";
    String APP_MODEL_1_0_URI = "http://www.alfresco.org/model/application/1.0";
    String DICTIONARY_MODEL_1_0_URI = "http://www.alfresco.org/model/dictionary/1.0";
    String BPM_MODEL_1_0_URI = "http://www.alfresco.org/model/bpm/1.0";
    String WORKFLOW_MODEL_1_0_URI = "http://www.alfresco.org/model/workflow/1.0";
    String FORUMS_MODEL_1_0_URI = "http://www.alfresco.org/model/forum/1.0";
}
